/*
 * Swing applet, also runnable as a desktop window through main, that reads an EDID string from a
 * remote instrument over a socket and checks later reads against a captured reference. create
 * builds the instrument link and the UI, start opens the connection and stop closes it, so create
 * must run before start. The reference capture stores the string, enables comparison and writes it
 * to the file named in the text field. Each comparison capture shows a green or red verdict and is
 * written to a numbered variant of that file name.
 */
package com.ixvodex.edid.compare;

import com.ixvodex.std.IQDConsole;
import com.ixvodex.std.InstrumentException;
import com.ixvodex.std.InstrumentResponse;
import com.ixvodex.std.RemoteInstrument;
import com.ixvodex.std.SocketConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EdidCompare extends JApplet implements IQDConsole
{
   private static final long serialVersionUID = 1L;
   private RemoteInstrument m_instrument;
   private JTextField       m_refName;
   private JTextField       m_results;
   private RefAction        m_refAction;
   private CompareAction    m_compAction;

   private String           m_refEdid;
   private String           m_edid;
   /**
    * Number inserted into comparison file names; it starts at 1, rises by one per numbered save
    * and is reset to 1 when a new reference name is browsed.
    */
   private int              m_capCnt = 1;

   @Override
   public void init()
   {
      create("");
   }

   /**
    * create panel
    */
   public void create(String ip)
   {
      // Outside a browser there is no applet stub, so getCodeBase throws NullPointerException and
      // the user is asked for an address instead; cancelling that prompt leaves the address empty.
      if (ip.equals(""))
      {
         try
         {
            ip = getCodeBase().getHost();
         }
         catch (NullPointerException e)
         {
            ip = getNewIP();
         }
      }

      SocketConnection sc = new SocketConnection(ip);
      m_instrument = new RemoteInstrument(sc, this);

      Font f = new Font("Monospaced", Font.BOLD, 16);

      Container content = getContentPane();
      content.setLayout(new BorderLayout());

      JPanel pnl1 = new JPanel();
      pnl1.setLayout(new BorderLayout());

      // panel 1
      JPanel pnl11 = new JPanel();
      pnl11.add(new JLabel("Capture Reference To: "));
      pnl11.add(new JButton(new BrowseAction()));
      pnl1.add(pnl11, BorderLayout.NORTH);
      m_refName = new JTextField("RefEdid.xml");
      pnl1.add(m_refName, BorderLayout.SOUTH);
      content.add(pnl1, BorderLayout.NORTH);

      // panel 2
      JPanel pnl2 = new JPanel(new BorderLayout());
      m_refAction = new RefAction();
      m_compAction = new CompareAction();
      // Compare stays disabled until a reference capture succeeds, which guarantees m_refEdid is
      // set before compareEdids runs.
      m_compAction.setEnabled(false);

      m_results = new JTextField();
      m_results.setEditable(false);
      // showMsg writes to m_results, so it can only be called after the field is created above.
      showMsg("No Data");
      m_results.setFont(f);
      m_results.setBackground(Color.DARK_GRAY);
      m_results.setHorizontalAlignment(JTextField.CENTER);

      JPanel pnl21 = new JPanel();
      pnl21.add(new JButton(m_refAction));
      pnl21.add(new JLabel("      "));
      pnl21.add(new JButton(m_compAction));
      pnl2.add(pnl21, BorderLayout.NORTH);
      pnl2.add(m_results, BorderLayout.CENTER);
      content.add(pnl2, BorderLayout.CENTER);
   }

   @Override
   public void start()
   {
      try
      {
         m_instrument.connect();
      }
      catch (InstrumentException e)
      {
         // A failed connection is reported both in a dialog and in the status field; no retry is
         // made here.
         JOptionPane.showMessageDialog(this, "*** CONNECTION FAILED: " + e.getMessage() + " ***");
         showError("No Connection");
      }
   }

   @Override
   public void stop()
   {
      m_instrument.disconnect();
   }

   protected String getNewIP()
   {
      String answer = JOptionPane.showInputDialog(this, "Enter an IP Address:", "Connect to?",
            JOptionPane.QUESTION_MESSAGE);

      if (answer == null)
         return "";

      return answer;
   }

   @Override
   public void println(String mesg)
   {
      System.out.println(mesg);
   }

   public static void main(String args[])
   {
      // create applet and its frame
      EdidCompare applet = new EdidCompare();

      JFrame frame = new JFrame("Edid Compare: ");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.getContentPane().add(applet);
      frame.setSize(400, 600);
      // With no host from a code base, create falls through to the address prompt before the
      // window is shown.
      applet.create("");
      frame.pack();
      frame.setVisible(true);
      frame.setLocationRelativeTo(null);

      // must call start on the applet
      applet.start();
   }

   /**
    * Compare two EDID strings
    */
   private void compareEdids()
   {
      // compareTo returns 0 only for identical strings, so the match is exact, including case and
      // whitespace.
      if (m_refEdid.compareTo(m_edid) == 0)
      {
         showMsg("The EDID's Matched");
      }
      else
      {
         showError("Mis-Matched EDID's: ");
      }
   }

   /**
    * Save an edid to a file
    * 
    * @param data
    * @param seq
    */
   private void saveEdid(String data, boolean seq)
   {
      // Without sequencing, the reference name is used as typed and an existing file is
      // overwritten.
      String fName = m_refName.getText();

      // append if sequence appending enabled
      if (seq)
      {
         int i = m_refName.getText().lastIndexOf('.');
         // A file name with no dot, or only a leading dot, gets the number at its end, so the
         // reference file is never overwritten.
         if (i <= m_refName.getText().lastIndexOf(File.separatorChar) + 1)
         {
            i = m_refName.getText().length();
         }
         // i is 0 only for an empty name, which is then used unchanged and the counter is not
         // advanced. Example: "RefEdid.xml" gives "RefEdid_Compare_1.xml" and "ref" gives
         // "ref_Compare_1".
         if (i > 0)
         {
            fName = m_refName.getText().substring(0, i) + "_Compare_" + m_capCnt
                  + m_refName.getText().substring(i);
            m_capCnt++;
         }
      }

      File f = new File(fName);
      // The writer is closed on every path; an I/O failure replaces whatever status was shown with
      // the exception message.
      try (FileWriter fw = new FileWriter(f))
      {
         fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
         fw.write("<DATAOBJ>\r\n");
         fw.write("  <HEADER TYPE=\"DID\" VERSION=\"1.0\" ></HEADER>\r\n");
         fw.write("  <DATA>\r\n");

         // write blocks in 256 character (1 line) breaks
         int len = data.length();
         // Four 256-character blocks are always emitted, but a block gets text only when the data
         // covers it completely. Example: 300 characters fill BLOCK0 with characters 0 to 255,
         // leave BLOCK1 to BLOCK3 empty and drop the last 44; anything past 1024 is never written.
         for (int i = 0; i < 4; i++)
         {
            fw.write("    <BLOCK" + i + ">");
            if (len >= (i * 256 + 256))
            {
               fw.write(data.substring(i * 256, i * 256 + 256));
            }
            fw.write("</BLOCK" + i + ">\r\n");
         }

         fw.write("  </DATA>\r\n");
         fw.write("</DATAOBJ>\r\n");
      }
      catch (IOException e)
      {
         showError(e.getMessage());
      }
   }

   /**
    * Show an info message
    * 
    * @param mesg
    */
   private void showMsg(String mesg)
   {
      m_results.setForeground(Color.GREEN);
      m_results.setText(mesg);
   }

   /**
    * Show an error message
    * 
    * @param mesg
    */
   private void showError(String mesg)
   {
      m_results.setForeground(Color.RED);
      m_results.setText(mesg);
   }

   /*************************************************************************
    * Capture Reference
    ************************************************************************/
   class RefAction extends AbstractAction
   {
      private static final long serialVersionUID = 1L;

      public RefAction()
      {
         super("Capture Reference");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // An error response leaves the previous reference and the Compare button state unchanged.
         InstrumentResponse resp = m_instrument.sendCmd("EDID?");
         if (resp.isError())
         {
            showError("Error: " + resp.getResponse());
         }
         else
         {
            m_refEdid = resp.getResponse();
            showMsg("Reference Successfully Captured");
            m_compAction.setEnabled(true);
            // Saving comes after the success message, so a write failure replaces that message in
            // the status field.
            saveEdid(m_refEdid, false);
         }
      }
   }

   /*************************************************************************
    * Compare To Reference
    ************************************************************************/
   class CompareAction extends AbstractAction
   {
      private static final long serialVersionUID = 1L;

      public CompareAction()
      {
         super("Compare to Reference");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         InstrumentResponse resp = m_instrument.sendCmd("EDID?");
         if (resp.isError())
         {
            // Unlike a reference capture, the error text is shown without an "Error: " prefix, and
            // the stored comparison EDID is kept.
            showError(resp.getResponse());
         }
         else
         {
            m_edid = resp.getResponse();
            // The verdict is shown before the numbered save, so a write failure replaces the
            // verdict with the I/O error.
            compareEdids();
            saveEdid(m_edid, true);
         }
      }
   }

   /*************************************************************************
    * Browse for a reference file name
    ************************************************************************/
   class BrowseAction extends AbstractAction
   {
      private static final long serialVersionUID = 1L;

      public BrowseAction()
      {
         super("Browse");
      }

      public void actionPerformed(ActionEvent e)
      {
         JFileChooser jfc = new JFileChooser();
         // The chooser opens on the current name; approving sets an absolute path and restarts
         // comparison numbering at 1 for the new reference.
         jfc.setSelectedFile(new File(m_refName.getText()));
         if (jfc.showSaveDialog(EdidCompare.this) == JFileChooser.APPROVE_OPTION)
         {
            m_refName.setText(jfc.getSelectedFile().getAbsolutePath());
            m_capCnt = 1;
         }
      }
   }

}
