/*
 * Wraps a SocketConnection so that command failures come back as InstrumentResponse values rather
 * than exceptions, and reports connection changes to the console. Only connect throws; sendCmd
 * answers "Not connected" until connect has succeeded, and turns a reply starting with "ERROR "
 * into an error response.
 */
package com.ixvodex.std;

import java.io.IOException;

/**
 * An instrument reached over a socket connection, reporting to a console.
 */
public class RemoteInstrument
{
   private static final String ERROR = "ERROR ";

   private final SocketConnection m_conn;
   private final IQDConsole       m_console;

   public RemoteInstrument(SocketConnection conn, IQDConsole console)
   {
      m_conn = conn;
      m_console = console;
   }

   public void connect() throws InstrumentException
   {
      try
      {
         m_conn.open();
         m_console.println("Connected to " + m_conn);
      }
      catch (IOException e)
      {
         m_console.println("Connection to " + m_conn + " failed: " + e);
         // The failure is printed first and then thrown with the IOException's text, so the
         // console and the caller both see it.
         throw new InstrumentException(e.toString());
      }
   }

   public void disconnect()
   {
      if (m_conn.isOpen())
      {
         m_conn.close();
         m_console.println("Disconnected from " + m_conn);
      }
   }

   /**
    * Send a command; an error response tells why it failed.
    */
   public InstrumentResponse sendCmd(String cmd)
   {
      // Without this check, query on a connection never opened would write to a null output
      // stream.
      if (!m_conn.isOpen())
         return new InstrumentResponse(true, "Not connected");
      try
      {
         String reply = m_conn.query(cmd);
         // A reply of "ERROR No display attached" becomes an error response whose text is "No
         // display attached".
         if (reply.startsWith(ERROR))
            return new InstrumentResponse(true, reply.substring(ERROR.length()));
         return new InstrumentResponse(false, reply);
      }
      catch (IOException e)
      {
         m_console.println(cmd + " failed: " + e);
         return new InstrumentResponse(true, e.toString());
      }
   }
}
