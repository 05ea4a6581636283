/*
 * Swing dialog that collects a login alias and password or, in change-password mode, a new
 * password typed twice. The constructor builds the widgets through jbInit and packs the window.
 * Setters let the caller preset the alias, password and save flag, and setChangePassword switches
 * the mode. The Ok handler checks the input for the mode held in cp and sets ok only when it
 * passes, then disposes the dialog. Cancel and closing the window dispose it without setting ok,
 * and Enter anywhere in the window runs the same Ok listener.
 */
package jalratra;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

// The authentication dialog

public class LoginDialog extends JDialog 
{
  /**
   * Becomes true only when the Ok handler's checks pass, so it stays false after Cancel or closing
   * the window.
   */
  boolean ok = false;
  /**
   * Set only by setChangePassword; it makes the Ok handler compare the two password fields instead
   * of requiring alias and password.
   */
  boolean cp = false;
  
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JLabel jLabel1 = new JLabel();
  VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  JTextField aliasField = new JTextField(20);
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JPasswordField passwordField1 = new JPasswordField(16);
  JLabel rpLabel = new JLabel();
  JPasswordField passwordField2 = new JPasswordField(16);
  JPanel jPanel2 = new JPanel();
  JButton jButton1 = new JButton();
  JButton jButton2 = new JButton();
  JCheckBox rememberCheck = new JCheckBox();
  JCheckBox savePWCheck = new JCheckBox();
  
  void jbInit() throws Exception 
  {
    jPanel1.setLayout(new DialogLayout());
    jPanel1.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED),
      new EmptyBorder(5,5,5,5)));
    jLabel1.setText("Login Alias");
    jLabel3.setText("Password");
    rpLabel.setText("Repeat Password");
    // The repeat-password row starts hidden and disabled until setChangePassword reveals it.
    rpLabel.setEnabled(false);
    rpLabel.setVisible(false);
    jButton1.setText("Cancel");
    jButton1.addActionListener(new java.awt.event.ActionListener() 
    {
      public final void actionPerformed(ActionEvent e) 
      {
        jButton1_actionPerformed(e);
      }
    });
    jButton2.setText("Ok");
    // The listener is kept in a variable so the same instance serves both the Ok button and the
    // window-wide Enter binding below.
    ActionListener okal = new java.awt.event.ActionListener() 
    {
      public final void actionPerformed(ActionEvent e) 
      {
        jButton2_actionPerformed(e);
      }
    };
    jButton2.addActionListener(okal);
    rememberCheck.setSelected(true);
    rememberCheck.setText("Save Login Information");
    rememberCheck.addActionListener(new java.awt.event.ActionListener() 
    {
      public final void actionPerformed(ActionEvent e) 
      {
        rememberCheck_actionPerformed(e);
      }
    });
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setResizable(false);
    passwordField2.setEnabled(false);
    passwordField2.setVisible(false);
    savePWCheck.setText("Save Password");

    jPanel1.add(jLabel1);
    jPanel1.add(aliasField);
    jPanel1.add(jLabel3);
    jPanel1.add(passwordField1);
    jPanel1.add(rpLabel);
    jPanel1.add(passwordField2);
    jPanel1.add(rememberCheck);
    jPanel1.add(savePWCheck);

    jPanel2.setLayout(new DialogLayout());
    jPanel2.setBorder(new EmptyBorder(10,10,10,10));
    jPanel2.add(jPanel1);
    jPanel2.add(jButton2);
    jPanel2.add(jButton1);
    
    // Removing the fields' own Enter binding keeps them from consuming the key, so Enter reaches
    // the Ok action registered on the root pane.
    aliasField.getKeymap().removeKeyStrokeBinding
      (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));
    passwordField1.getKeymap().removeKeyStrokeBinding
      (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));
    passwordField2.getKeymap().removeKeyStrokeBinding
      (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));
    
    getRootPane().setDefaultButton(jButton2);
    // WHEN_IN_FOCUSED_WINDOW fires Ok on Enter even when a checkbox or button holds focus.
    getRootPane().registerKeyboardAction
      (okal, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), 
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    getContentPane().add(jPanel2, BorderLayout.CENTER);
  }

  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    
    // On every activation, focus moves to the first empty field: alias first, then password.
    if(e.getID() == WindowEvent.WINDOW_ACTIVATED)
    {
      setFocus();
    }
  }

  boolean isOK()
  {
    return ok;
  }

  boolean getRemember()
  {
    return rememberCheck.isSelected();
  }

  boolean getSavePassword()
  {
    return savePWCheck.isSelected();
  }

  String getAlias()
  {
    return aliasField.getText().trim();
  }

  /**
   * Both password fields are cleared after reading, so a second call returns an empty string;
   * surrounding spaces are trimmed away.
   */
  String getPassword()
  {
    String pw = getPassword1();
    setPassword("");
    return pw;
  }

  private final String getPassword1()
  {
    return passwordField1.getText().trim();
  }

  private final String getPassword2()
  {
    return passwordField2.getText().trim();
  }
  
  void setAlias(String alias)
  {
    aliasField.setText(alias);
  }

  void setPassword(String pw)
  {
    passwordField1.setText(pw);
    passwordField2.setText(pw);
  }

  void setSavePassword(boolean flg)
  {
    savePWCheck.setSelected(flg);
  }

  /**
   * Clears both fields, shows the repeat row, locks the alias, hides the two checkboxes and
   * relabels the password row; pack then resizes the dialog for the extra row.
   */
  void setChangePassword()
  {
    cp = true;
    setPassword("");
    passwordField2.setEnabled(true);
    passwordField2.setVisible(true);
    rpLabel.setEnabled(true);
    rpLabel.setVisible(true);
    aliasField.setEnabled(false);
    rememberCheck.setVisible(false);
    savePWCheck.setVisible(false);
    rememberCheck.setEnabled(false);
    savePWCheck.setEnabled(false);
    jLabel3.setText("Change Password");
    pack();
  }
  
  /**
   * If both alias and password are filled, focus is left where it is.
   */
  void setFocus()
  {
    if (getAlias().length() == 0)
      aliasField.requestFocus();
    else if(getPassword1().length() == 0)
      passwordField1.requestFocus();
  }

  /**
   * For example, "abcdEFG1" has 4 lowercase, 3 uppercase and 1 other character and passes, while
   * "abcdefgh" fails for lack of an uppercase letter. A letter that is not lowercase counts as
   * uppercase, and any non-letter, including a space, counts toward nccnt.
   */
  boolean checkForGoodPassword(String pw)
  {
    int n = pw.length();
    if (n < 8) 
      return false;

    int lccnt = 0, uccnt = 0, nccnt = 0;
    for (int i = 0; i < n; ++i)
    {
      char c = pw.charAt(i);
      if (Character.isLetter(c))
      {
        if (Character.isLowerCase(c))
          ++lccnt;
        else
          ++uccnt;
      }
      else
      {
        ++nccnt;
      }
    }
    if (nccnt == 0 || lccnt == 0 || uccnt == 0)
      return false;
    return true;
  }
  
  void jButton2_actionPerformed(ActionEvent e) 
  {
    if(cp)
    {
      // When both fields are empty, all checks are skipped and the dialog still closes with ok
      // set.
      if(getPassword1().length() > 0 || getPassword2().length() > 0)
      {
        if(!getPassword1().equals(getPassword2()))
        {
          JOptionPane.showMessageDialog(null, "Passwords do not match");
          passwordField1.setText("");
          passwordField2.setText("");
          passwordField1.requestFocus();
          return;
        }

        // A weak password only triggers a warning; execution falls through and the password is
        // accepted.
        if(!checkForGoodPassword(getPassword1()))
          JOptionPane.showMessageDialog(null, (
            "WARNING, Passwords should be at least 8 characters," +
            "\na mixture of upper and lowercase" +
            "\nand contain punctuation and/or numbers." +
            "\nIt is recommended you use a better password"));
      }
    }
    else
    {
      String alias = getAlias();
      // Login mode needs both alias and password to be non-empty after trimming, and it keeps the
      // dialog open otherwise.
      if (alias.length() == 0 || getPassword1().length() == 0)
      {
        JOptionPane.showMessageDialog(null, "All fields must be filled out");
        setFocus();
        return;
      }
    }
    ok = true;
    dispose();
  }

  void jButton1_actionPerformed(ActionEvent e) 
  {
    dispose();
  }

  /**
   * Only the enabled state of savePWCheck follows rememberCheck; its selection is left unchanged,
   * so getSavePassword can still return true while it is disabled.
   */
  void rememberCheck_actionPerformed(ActionEvent e) 
  {
    if(getRemember())
      savePWCheck.setEnabled(true);
    else
      savePWCheck.setEnabled(false);
  }

  public LoginDialog(Frame frame, String title, boolean modal) 
  {
    super(frame, title, modal);
    // If jbInit throws, the stack trace is printed and the dialog is still constructed, possibly
    // with an incomplete layout.
    try 
    {
      jbInit();
      pack();
    }
    catch(Exception ex) 
    {
      ex.printStackTrace();
    }
  }
}
