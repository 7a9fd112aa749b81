/*
 * Runs EdidCompare end to end against a separate Java process that answers EDID? from a file in a
 * temporary folder, clicking the panel's buttons and checking the status field, its colour and the
 * XML files written. Each test builds the panel through create, which captures console lines into
 * m_console and points the file field into the temporary folder. startWithStub must run before
 * create when a live connection is wanted. Components are found by walking the container tree:
 * buttons by label, text fields by whether they are editable.
 */
package com.ixvodex.edid.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the panel as main builds it, against the instrument stand-in from stubs/.
 */
public class EdidCompareTest
{
   @Rule
   public TemporaryFolder     m_tmp     = new TemporaryFolder();
   private final List<String> m_console = new ArrayList<>();
   private EdidCompare        m_app;
   private Process            m_stub;
   private Path               m_display;

   @After
   public void tearDown() throws Exception
   {
      m_app.stop();
      // Only startWithStub starts the process, so it is null in the refused-connection test;
      // waitFor lets the process exit and free port 5025 before the next test binds it.
      if (m_stub != null)
      {
         m_stub.destroy();
         m_stub.waitFor();
      }
   }

   @Test
   public void captureThenCompareSavesReferenceAndNumberedCaptures() throws Exception
   {
      startWithStub();
      // Upper-case hex, as the instrument replies; bytes 0x00 0xFF would give "00FF".
      String hex = HexFormat.of().withUpperCase().formatHex(Files.readAllBytes(m_display));

      button("Capture Reference").doClick();
      assertStatus("Reference Successfully Captured", Color.GREEN);
      assertTrue(button("Compare to Reference").isEnabled());
      String ref = read("Ref.xml");
      // The captured block is expected in BLOCK0, followed by an empty BLOCK1 after a CRLF and
      // four spaces of indentation.
      assertTrue(ref.contains("<BLOCK0>" + hex + "</BLOCK0>\r\n    <BLOCK1></BLOCK1>"));

      button("Compare to Reference").doClick();
      assertStatus("The EDID's Matched", Color.GREEN);
      // A matching compare writes a numbered capture beside the reference, identical to it.
      assertEquals(ref, read("Ref_Compare_1.xml"));

      byte[] other = Files.readAllBytes(m_display);
      // The file is reread on every EDID? query, so bumping byte 10 makes the next reply differ
      // from the reference.
      other[10]++;
      Files.write(m_display, other);
      button("Compare to Reference").doClick();
      assertStatus("Mis-Matched EDID's: ", Color.RED);
      assertTrue(read("Ref_Compare_2.xml").contains(HexFormat.of().withUpperCase().formatHex(other)));
      // A mismatch must leave the reference file unchanged.
      assertEquals(ref, read("Ref.xml"));
   }

   @Test
   public void browseSetsAbsoluteNameAndRestartsNumbering() throws Exception
   {
      startWithStub();
      button("Capture Reference").doClick();
      button("Compare to Reference").doClick();

      File chosen = new File(m_tmp.getRoot(), "Other");
      // Clicked through invokeLater so the test thread stays free to find and answer the chooser
      // dialog.
      SwingUtilities.invokeLater(() -> button("Browse").doClick());
      JFileChooser jfc = find(awaitDialog(), JFileChooser.class).get(0);
      SwingUtilities.invokeAndWait(() ->
      {
         jfc.setSelectedFile(chosen);
         jfc.approveSelection();
      });
      // An empty task flushes the event queue, so the field update made after approval is visible
      // before the check.
      SwingUtilities.invokeAndWait(() -> {});
      assertEquals(chosen.getAbsolutePath(), field(true).getText());

      button("Compare to Reference").doClick();
      // Numbering restarts at 1 under the new name, with no extension added, although a compare
      // was already made under Ref.
      assertTrue(new File(m_tmp.getRoot(), "Other_Compare_1").exists());
   }

   @Test
   public void errorReplyShowsItsMessageAndLeavesCompareAsItWas() throws Exception
   {
      startWithStub();
      // With the file gone the instrument replies "ERROR No display attached", which sendCmd turns
      // into an error response.
      Files.delete(m_display);

      button("Capture Reference").doClick();
      assertStatus("Error: No display attached", Color.RED);
      assertFalse(button("Compare to Reference").isEnabled());
      assertFalse(new File(m_tmp.getRoot(), "Ref.xml").exists());
   }

   @Test
   public void refusedConnectionIsReportedAndPanelStaysUsable() throws Exception
   {
      create();
      // start stays blocked while its failure dialog is up, so it runs on its own thread and is
      // joined after the dialog is disposed.
      Thread start = new Thread(m_app::start);
      start.start();
      JDialog dialog = awaitDialog();
      String mesg = (String) find(dialog, JOptionPane.class).get(0).getMessage();
      assertTrue(mesg, mesg.startsWith("*** CONNECTION FAILED: ") && mesg.contains("Connection refused"));
      SwingUtilities.invokeAndWait(dialog::dispose);
      start.join(10000);
      assertStatus("No Connection", Color.RED);

      button("Capture Reference").doClick();
      // After a refused connection, sendCmd answers "Not connected" without touching the socket.
      assertStatus("Error: Not connected", Color.RED);
   }

   private void create()
   {
      // Console lines are collected instead of shown, so startWithStub can assert on them.
      m_app = new EdidCompare()
      {
         private static final long serialVersionUID = 1L;

         @Override
         public void println(String mesg)
         {
            m_console.add(mesg);
         }
      };
      m_app.create("localhost");
      field(true).setText(new File(m_tmp.getRoot(), "Ref.xml").getPath());
   }

   /**
    * Start the stand-in on a copy of the sample display, then the program connected to it
    */
   private void startWithStub() throws Exception
   {
      m_display = m_tmp.getRoot().toPath().resolve("display.edid");
      // Copied so tests can change or delete the display file freely; the relative paths mean the
      // tests must run from the project root.
      Files.copy(Path.of("stubs", "sample.edid"), m_display);
      String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
      m_stub = new ProcessBuilder(java, "stubs/EdidInstrument.java", m_display.toString())
            .redirectErrorStream(true).start();
      // The process prints this line only after binding the port, so waiting for it keeps the
      // connect below from being refused.
      String line = new BufferedReader(new InputStreamReader(m_stub.getInputStream())).readLine();
      assertTrue(line, line.contains("listening"));
      create();
      m_app.start();
      assertEquals(List.of("Connected to localhost:5025"), m_console);
   }

   private void assertStatus(String text, Color color)
   {
      assertEquals(text, field(false).getText());
      assertEquals(color, field(false).getForeground());
   }

   private String read(String name) throws Exception
   {
      return Files.readString(m_tmp.getRoot().toPath().resolve(name));
   }

   private JButton button(String text)
   {
      return find(m_app, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
   }

   private JTextField field(boolean editable)
   {
      // false picks the read-only status field, true the file name field; the first match is used.
      return find(m_app, JTextField.class).stream().filter(f -> f.isEditable() == editable).findFirst().get();
   }

   private static JDialog awaitDialog() throws InterruptedException
   {
      // 200 polls of 50 ms wait about 10 seconds.
      for (int i = 0; i < 200; i++)
      {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
               return (JDialog) w;
         Thread.sleep(50);
      }
      throw new AssertionError("no dialog shown");
   }

   /**
    * Depth-first search through nested containers, so components inside panels are found too.
    */
   private static <T> List<T> find(Container c, Class<T> type)
   {
      List<T> found = new ArrayList<>();
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child))
            found.add(type.cast(child));
         if (child instanceof Container)
            found.addAll(find((Container) child, type));
      }
      return found;
   }
}
