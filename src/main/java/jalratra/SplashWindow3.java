/*
 * Shows a borderless window holding an image at the centre of the screen. It closes on the first
 * mouse press, or when a background thread has slept waitTime milliseconds, whichever comes first.
 * The constructor runs jbInit, which lays out, positions, shows and arms the timer in one pass.
 */
package jalratra;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A window showing an image in the middle of the screen; it closes after the given time, or
 * sooner when clicked.
 */
class SplashWindow3 extends JWindow {
  JLabel imageLabel = new JLabel();
  int waitTime;

  public SplashWindow3(ImageIcon image, Frame f, int waitTime) {
    super(f);
    this.waitTime = waitTime;
    imageLabel.setIcon(image);
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    getContentPane().add(imageLabel, BorderLayout.CENTER);
    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension labelSize = imageLabel.getPreferredSize();
    // Centred from the label's preferred size after pack; for example, a 400x300 image on a
    // 1920x1080 screen lands at (760, 390).
    setLocation(screenSize.width / 2 - labelSize.width / 2,
      screenSize.height / 2 - labelSize.height / 2);
    final Runnable closer = new Runnable() {
      public final void run() {
        setVisible(false);
        dispose();
      }
    };
    addMouseListener(new MouseAdapter() {
      public final void mousePressed(MouseEvent e) {
        closer.run();
      }
    });
    Thread waiter = new Thread("SplashThread") {
      public final void run() {
        try {
          // An interrupt ends the wait early and closes the window at once.
          Thread.sleep(waitTime);
        } catch (InterruptedException e) {
        }
        // Posted to the event thread so that hiding and disposing run there. The thread is a
        // daemon, so a pending wait does not keep the JVM alive.
        SwingUtilities.invokeLater(closer);
      }
    };
    waiter.setDaemon(true);
    setVisible(true);
    waiter.start();
  }
}
