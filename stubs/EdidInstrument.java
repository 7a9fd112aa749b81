/*
 * STAND-IN for the remote test instrument that EDID Compare talks to; it is not the instrument.
 * It lets the program run on a machine with no instrument: it listens on SocketConnection's port,
 * takes one connection at a time, and answers each command line with one reply line.
 * "EDID?" answers the bytes of the file named on the command line, read at each query, as
 * upper-case hex; replacing the file is plugging in another display.
 *
 * Start it without a build: java stubs/EdidInstrument.java stubs/sample.edid
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

public class EdidInstrument
{
   /** Same number as com.ixvodex.std.SocketConnection.PORT */
   static final int PORT = 5025;

   public static void main(String args[]) throws IOException
   {
      Path edid = Path.of(args[0]);
      try (ServerSocket server = new ServerSocket(PORT))
      {
         System.out.println("Instrument stand-in listening on port " + PORT);
         while (true)
         {
            try (Socket s = server.accept())
            {
               BufferedReader in = new BufferedReader(
                     new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
               OutputStream out = s.getOutputStream();
               String cmd;
               while ((cmd = in.readLine()) != null)
               {
                  out.write((reply(cmd.trim(), edid) + "\n").getBytes(StandardCharsets.US_ASCII));
                  out.flush();
               }
            }
            catch (IOException e)
            {
               System.out.println("Connection lost: " + e);
            }
         }
      }
   }

   static String reply(String cmd, Path edid)
   {
      if (!cmd.equals("EDID?"))
         return "ERROR Unknown command " + cmd;
      try
      {
         return HexFormat.of().withUpperCase().formatHex(Files.readAllBytes(edid));
      }
      catch (IOException e)
      {
         System.out.println("EDID? failed: " + e);
         return "ERROR No display attached";
      }
   }
}
