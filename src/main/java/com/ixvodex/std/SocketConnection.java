package com.ixvodex.std;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP connection to an instrument: one ASCII command line out, one reply line back.
 */
public class SocketConnection
{
   /** The instrument's port */
   public static final int  PORT    = 5025;
   /** Milliseconds to wait for a connection or a reply */
   private static final int TIMEOUT = 5000;

   private final String    m_host;
   private Socket          m_socket;
   private BufferedReader  m_in;
   private OutputStream    m_out;

   public SocketConnection(String host)
   {
      m_host = host;
   }

   public void open() throws IOException
   {
      Socket s = new Socket();
      try
      {
         s.connect(new InetSocketAddress(m_host, PORT), TIMEOUT);
         s.setSoTimeout(TIMEOUT);
         m_in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
         m_out = s.getOutputStream();
         m_socket = s;
      }
      catch (IOException e)
      {
         s.close();
         throw e;
      }
   }

   public boolean isOpen()
   {
      return m_socket != null;
   }

   public void close()
   {
      try
      {
         m_socket.close();
      }
      catch (IOException e)
      {
         // closing anyway
      }
      m_socket = null;
   }

   /**
    * Send a command and read its reply line
    */
   public String query(String cmd) throws IOException
   {
      m_out.write((cmd + "\n").getBytes(StandardCharsets.US_ASCII));
      m_out.flush();
      String line = m_in.readLine();
      if (line == null)
         throw new EOFException("Connection closed by " + this);
      return line;
   }

   @Override
   public String toString()
   {
      return m_host + ":" + PORT;
   }
}
