/*
 * Gathers stderr output in a read-only text area inside a frame. catchStderr hands this window to
 * RedirectStderr as a MyTextListener. Each string that reaches textValueChanged is appended on the
 * Swing event thread, and the window opens if it is hidden. Save and Close act only on this window
 * and its text.
 */
package jalratra;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window collecting everything written to stderr once catchStderr(true) is called. It shows
 * itself when text arrives, and "Save" writes the text to stderr.log in the user's home folder.
 */
class ErrorConsole extends JFrame implements MyTextListener {
  JTextArea textArea = new JTextArea(20, 60);
  JScrollPane jScrollPane1 = new JScrollPane();
  JPanel jPanel1 = new JPanel();
  JButton saveButton = new JButton();
  JButton closeButton = new JButton();

  /**
   * pack runs after jbInit, so the frame is sized to the 20 by 60 text area and the button row. A
   * failure in either step is only printed.
   */
  public ErrorConsole() {
    try {
      jbInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    setTitle("Error Console");
    textArea.setEditable(false);
    saveButton.setText("Save");
    saveButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // The FileWriter replaces any earlier stderr.log with the whole current text on each save.
        save(new File(System.getProperty("user.home"), "stderr.log"));
      }
    });
    closeButton.setText("Close");
    closeButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    jScrollPane1.getViewport().add(textArea, null);
    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    jPanel1.add(saveButton, null);
    jPanel1.add(closeButton, null);
    getContentPane().add(jPanel1, BorderLayout.SOUTH);
  }

  /** true: copy stderr into this window from now on; false: give stderr back. */
  public void catchStderr(boolean on) {
    // The RedirectStderr object is not kept here, so switching off goes through its static stop().
    if (on)
      new RedirectStderr(this);
    else
      RedirectStderr.stop();
  }

  public void textValueChanged(final String s) {
    // Posting to the event thread keeps the append and setVisible calls there, whichever thread
    // writes to stderr.
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {
        textArea.append(s);
        if (!isVisible())
          setVisible(true);
      }
    });
  }

  void save(File f) {
    try {
      FileWriter w = new FileWriter(f);
      w.write(textArea.getText());
      w.close();
      JOptionPane.showMessageDialog(this, "Saved to " + f);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(this, "Could not save " + f + ": " + ex.getMessage());
    }
  }
}
