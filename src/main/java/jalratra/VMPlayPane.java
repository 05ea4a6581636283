/*
 * A row holding a label and a Play button. setParams records which message is shown and its size.
 * Pressing Play reads that message's file whole and hands the bytes to MVCHAT for playback, and
 * any failure is reported in the label.
 */
package jalratra;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import obbetec.MVChatBean.MVCHAT;

// Shown by MBoxPane in place of the text of a voicemail message: plays that message's voicemail,
// kept as <inipath>voicemail/<messageID>.vm, through MVCHAT.

public class VMPlayPane extends JPanel {
  MVCHAT mvc;
  String messageID;
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
  JLabel vmLabel = new JLabel();
  JButton playButton = new JButton();

  public VMPlayPane(MVCHAT mvc) {
    this.mvc = mvc;
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    setLayout(flowLayout1);
    playButton.setText("Play");
    playButton.setToolTipText("Play the voicemail");
    playButton.addActionListener(new java.awt.event.ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        play();
      }
    });
    add(vmLabel);
    add(playButton);
  }

  static File voicemailFile(String messageID) {
    // "voicemail" is appended to inipath with no separator, so inipath has to end with one.
    return new File(MBoxPane.inipath + "voicemail", messageID + ".vm");
  }

  void setParams(String messageID, int length) {
    this.messageID = messageID;
    // The length is only displayed; play reads the whole file, whatever its size.
    vmLabel.setText("Voicemail, " + length + " bytes");
  }

  void play() {
    try {
      byte[] data = Files.readAllBytes(voicemailFile(messageID).toPath());
      // A false result and a failed read each replace the label text instead of throwing, so the
      // pane stays usable.
      if (!mvc.playbackVoicemail(data))
        vmLabel.setText("The voicemail could not be played (no audio)");
    } catch (IOException ex) {
      vmLabel.setText("The voicemail was not found");
    }
  }
}
