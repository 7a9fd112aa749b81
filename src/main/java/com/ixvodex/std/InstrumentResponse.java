package com.ixvodex.std;

/**
 * The reply to one command: the instrument's text or, for an error, the error's message.
 */
public class InstrumentResponse
{
   private final boolean m_error;
   private final String  m_response;

   public InstrumentResponse(boolean error, String response)
   {
      m_error = error;
      m_response = response;
   }

   public boolean isError()
   {
      return m_error;
   }

   public String getResponse()
   {
      return m_response;
   }
}
