/*
 * Runs the client's main window. MVCHAT callbacks arrive in chatListener and are mostly posted to
 * the Swing event thread with later(). They update shared fields (group, plUids, viewer, password)
 * and the StateMonitor2 flags, and those flags enable the menu items and buttons registered in
 * jbInit. A session runs connect, then the connection event that logs in, then loggedIn,
 * joinedGroup and chat or instant messages, and ends in disconnected. Settings come from
 * readProperties in the constructor and are written back after login and after a password change.
 */
package jalratra;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import lorderel.LordeRel;
import obbetec.Audio.AudioException;
import obbetec.MVChatBean.MVCHAT;
import obbetec.MVChatBean.MVCHATAdapter;
import obbetec.MVChatBean.MVCHATEvent16;
import obbetec.MVChatBean.MVCHATEvent2;
import obbetec.MVChatBean.MVCHATEvent4;
import obbetec.MVChatBean.MVCHATEvent7;
import obbetec.MVChatBean.MVCHATEvent8;
import obbetec.MVChatBean.MVCHATUserEvent;
import obbetec.MVChatBean.MVCHATUserMessageEvent;

// The main window: joins the chat (MVCHAT), the mailbox (MBoxPane), the shared desktop
// viewer (VNCViewer), the dialogs and the StateMonitor2 that enables the actions.

public class JalraTraFrame extends JFrame implements VNCViewerListener {
  // user message kinds: a line of group chat; instant messages are LordeRel.INSTANTMESSAGE,
  // the desktop share ones VNCViewer's
  static final int CHATMESSAGE = 0;
  // the system message asking billing1 for the payment history
  static final int PAYMENTS_SYSMSG = 5;
  // the header that marks an instant message as a receipt
  static final String RECEIPT = "Receipt";
  // a user message's data is a counted array, shorter than 0xFFFF bytes
  static final int MAXMESSAGE = 65000;

  /**
   * Holds the bundled defaults underneath the user's own entries. Only the user's entries are
   * changed and stored.
   */
  Properties props;
  String inipath = JalraTraClass.inipath;
  /**
   * password is what was typed at login. newPassword holds a requested new password until the
   * authbot reply arrives in systemMessage.
   */
  String alias, ip, port, password, newPassword;
  /**
   * These are taken from the login dialog in connect and only applied in loggedIn, once the server
   * has accepted the login.
   */
  boolean remember, savePW;
  String group;   // the group we are in, null when none
  String share;   // the robot whose desktop we view
  /**
   * volatile because userMessage reads it outside the event thread, while viewShare and
   * handleViewerExit set and clear it.
   */
  volatile VNCViewer viewer;
  /**
   * At most one compose dialog is tracked. compose disposes the old one, and ComposeDlg.dispose
   * clears this field.
   */
  ComposeDlg composeDlg;
  /**
   * The last value passed to mvc.talk from the Talk button, so that repeated change events do not
   * resend the same state.
   */
  boolean talking;

  MVCHAT mvc = new MVCHAT();
  StateMonitor2 sm = new StateMonitor2();
  MyTextArea chatText = new MyTextArea(true);
  DefaultListModel plModel = new DefaultListModel();
  JList plList = new JList(plModel);
  /**
   * Parallel to plModel by index. Both are replaced together in handleUserListUpdate, so viewShare
   * can map a selected row to its uid.
   */
  String[] plUids = new String[0];
  JTextField inputField = new JTextField();
  JButton sendButton = new JButton();
  JButton talkButton = new JButton();
  JLabel statusBar = new JLabel();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JPanel chatPanel = new JPanel();
  JPanel inputPanel = new JPanel();
  JSplitPane jSplitPane1 = new JSplitPane();
  JScrollPane jScrollPane1 = new JScrollPane();
  JScrollPane jScrollPane2 = new JScrollPane();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu fileMenu = new JMenu();
  JMenu groupMenu = new JMenu();
  JMenu messageMenu = new JMenu();
  VMPlayPane vmPlayPane = new VMPlayPane(mvc);
  MBoxPane mBoxPane;
  JPopupMenu editPopup = new JPopupMenu();

  /**
   * Dispatches on the item's text, so the strings in doAction must match the texts given to
   * addItem exactly.
   */
  ActionListener menuListener = new ActionListener() {
    public final void actionPerformed(ActionEvent e) {
      doAction(e.getActionCommand());
    }
  };

  // Copy / Select All on the text areas (the chat and the mailbox's message text)
  MouseAdapter editPopupAdapter = new MouseAdapter() {
    // Each event goes through myMaybeShowPopup first, so only a right-button release opens the
    // menu.
    public final void mousePressed(MouseEvent e) { maybeShowPopup(myMaybeShowPopup(e, true)); }
    public final void mouseReleased(MouseEvent e) { maybeShowPopup(myMaybeShowPopup(e, false)); }
    private final void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger())
        editPopup.show(e.getComponent(), e.getX(), e.getY());
    }
  };

  MVCHATAdapter chatListener = new MVCHATAdapter() {
    public void handleConnectionEvent(MVCHATEvent7 e) {
      // State 1 means the socket is up. Login goes out at once with the alias as both names and
      // the hashed password. Any other state is treated as a disconnect: state 0 passes null, a
      // clean close, and any other state passes the event's message as the error.
      if (e.getstate() == 1)
        mvc.login(alias, alias, mvc.hashPassword(password));
      else
        later(() -> disconnected(e.getstate() == 0 ? null : e.getmsg()));
    }
    public void handleRegistered(MVCHATEvent16 e) {
      later(() -> loggedIn());
    }
    public void handleServerMessage(MVCHATEvent4 e) {
      later(() -> {
        status(e.getmsgtext());
        JOptionPane.showMessageDialog(JalraTraFrame.this, e.getmsgtext());
      });
    }
    public void handleJoinedGroup(MVCHATEvent8 e) {
      later(() -> joinedGroup(e.getgroupname()));
    }
    public void handleUserListUpdate(MVCHATUserEvent e) {
      // Aliases and uids are copied into local arrays on the calling thread. The event thread then
      // swaps both lists in one step, which keeps their indices aligned.
      int n = e.getLength();
      String[] a = new String[n], u = new String[n];
      for (int i = 0; i < n; i++) {
        a[i] = e.getAlias(i);
        u[i] = e.getUID(i);
      }
      later(() -> {
        plModel.clear();
        for (int i = 0; i < n; i++)
          plModel.addElement(a[i]);
        plUids = u;
      });
    }
    public void handleCanTalkEvent(MVCHATEvent2 e) {
      // The server decides when talking is allowed. The Talk button follows this flag together
      // with INGROUP.
      later(() -> sm.setState(SMState.CANTALK, e.getonoff()));
    }
    public void handleUserMessage(MVCHATUserMessageEvent e) {
      // Not wrapped in later(), because desktop-share data is handled on the calling thread inside
      // userMessage.
      userMessage(e);
    }
    public void handleVoicemailRecording(int uid, byte[] voiceData) {
      later(() -> {
        // The recording lands in the compose dialog only if one is still open; otherwise it is
        // dropped.
        if (composeDlg != null)
          composeDlg.setVoicemail(voiceData);
      });
    }
    public void handleSystemMessage(String from, int kind, Object[] params) {
      later(() -> systemMessage(from, kind, params));
    }
  };

  //Construct the frame
  public JalraTraFrame() {
    // Needed so that processWindowEvent sees WINDOW_CLOSING and can route the close through
    // exit().
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // The settings are read before jbInit, so alias, ip and port are set before any dialog uses
    // them.
    props = readProperties(JalraTraClass.defaultinifile, JalraTraClass.inifile, inipath,
      JalraTraClass.windowsos);
    alias = props.getProperty("alias");
    ip = props.getProperty("server");
    port = props.getProperty("port");
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
    setTitle("JalraTra");
    setSize(700, 500);
    // Closing does nothing by itself, so exit() can disconnect before the process ends.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    mvc.addMVCHATListener(chatListener);

    fileMenu.setText("File");
    groupMenu.setText("Group");
    messageMenu.setText("Messages");
    addItem(fileMenu, "Connect...", SMState.CONNECTED, SMOp.NOT);
    addItem(fileMenu, "Disconnect", SMState.CONNECTED, SMOp.NOP);
    addItem(fileMenu, "Change Password...", SMState.CONNECTED, SMOp.NOP);
    addItem(fileMenu, "Payment History...", SMState.CONNECTED, SMOp.NOP);
    fileMenu.addSeparator();
    // Exit and Clear Chat pass null, so addItem never registers them with sm.
    addItem(fileMenu, "Exit", null, null);
    addItem(groupMenu, "Join Group...", SMState.CONNECTED, SMOp.NOP);
    addItem(groupMenu, "Leave Group", SMState.INGROUP, SMOp.NOP);
    addItem(groupMenu, "Clear Chat", null, null);
    // View Share is registered against three states: INGROUP, PLSELECTION and SUBSCRIBED. Its
    // enabling follows all three.
    JMenuItem vs = addItem(groupMenu, "View Share", SMState.INGROUP, SMOp.AND);
    sm.register(vs, SMState.PLSELECTION, SMOp.AND);
    sm.register(vs, SMState.SUBSCRIBED, SMOp.NOT);
    addItem(messageMenu, "New Message...", SMState.CONNECTED, SMOp.NOP);
    jMenuBar1.add(fileMenu);
    jMenuBar1.add(groupMenu);
    jMenuBar1.add(messageMenu);
    setJMenuBar(jMenuBar1);

    JMenuItem copy = new JMenuItem("Copy"), all = new JMenuItem("Select All");
    // getInvoker is the component the popup was shown on. The cast holds only while
    // editPopupAdapter is added to text components alone.
    copy.addActionListener(e -> ((JTextComponent)editPopup.getInvoker()).copy());
    all.addActionListener(e -> ((JTextComponent)editPopup.getInvoker()).selectAll());
    editPopup.add(copy);
    editPopup.add(all);

    // Chat tab: the transcript, the participants, an input line with Send and Talk
    chatText.getComponent().addMouseListener(editPopupAdapter);
    jScrollPane1.getViewport().add(chatText.getComponent(), null);
    plList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    plList.setToolTipText("Participants of the group");
    plList.addListSelectionListener(e ->
      sm.setState(SMState.PLSELECTION, plList.getSelectedIndex() >= 0));
    jScrollPane2.getViewport().add(plList, null);
    jSplitPane1.add(jScrollPane1, JSplitPane.LEFT);
    jSplitPane1.add(jScrollPane2, JSplitPane.RIGHT);
    // A weight of 1.0 gives all extra width to the transcript and keeps the participant list at
    // its size.
    jSplitPane1.setResizeWeight(1.0);
    jSplitPane1.setDividerLocation(520);
    inputField.setToolTipText("Type a line for the group, Enter sends it");
    inputField.addActionListener(e -> sendLine());
    sendButton.setText("Send");
    sendButton.addActionListener(e -> sendLine());
    talkButton.setText("Talk");
    talkButton.setToolTipText("Hold down to talk to the group");
    talkButton.getModel().addChangeListener(e -> {
      // The model also fires on arm and rollover changes. Only a change in the pressed state is
      // forwarded, so talking lasts exactly as long as the button is held.
      boolean p = talkButton.getModel().isPressed();
      if (p != talking) {
        talking = p;
        mvc.talk(p);
      }
    });
    sm.register(inputField, SMState.INGROUP, SMOp.NOP);
    sm.register(sendButton, SMState.INGROUP, SMOp.NOP);
    sm.register(talkButton, SMState.INGROUP, SMOp.AND);
    sm.register(talkButton, SMState.CANTALK, SMOp.NOP);
    JPanel buttons = new JPanel(new GridLayout(1, 2));
    buttons.add(sendButton);
    buttons.add(talkButton);
    inputPanel.setLayout(new BorderLayout());
    inputPanel.add(inputField, BorderLayout.CENTER);
    inputPanel.add(buttons, BorderLayout.EAST);
    chatPanel.setLayout(new BorderLayout());
    chatPanel.add(jSplitPane1, BorderLayout.CENTER);
    chatPanel.add(inputPanel, BorderLayout.SOUTH);

    // Messages tab: the mailbox, which calls back into this frame
    MBoxPane.setPointer(this);
    MBoxPane.setIniPath(inipath);
    MBoxPane.setPlayPanel(vmPlayPane);
    mBoxPane = new MBoxPane();
    mBoxPane.loadMBox();

    jTabbedPane1.add(chatPanel, "Chat");
    jTabbedPane1.add(mBoxPane, "Messages");
    getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
    getContentPane().add(statusBar, BorderLayout.SOUTH);

    // Every state is set false explicitly, so each registered component starts in its
    // not-connected state.
    SMState[] st = {SMState.CONNECTED, SMState.INGROUP, SMState.PLSELECTION, SMState.CANTALK,
      SMState.SUBSCRIBED, SMState.AUDIO_ON};
    for (int i = 0; i < st.length; i++)
      sm.setState(st[i], false);
    status("Not connected");
  }

  private final JMenuItem addItem(JMenu m, String text, SMState s, SMOp op) {
    JMenuItem mi = new JMenuItem(text);
    mi.addActionListener(menuListener);
    if (s != null)
      sm.register(mi, s, op);
    m.add(mi);
    return mi;
  }

  void doAction(String cmd) {
    if (cmd.equals("Connect...")) connect();
    else if (cmd.equals("Disconnect")) mvc.disconnect();
    else if (cmd.equals("Change Password...")) changePassword();
    else if (cmd.equals("Payment History..."))
      mvc.sendSystemMessage("billing1", PAYMENTS_SYSMSG, new Object[] {alias});
    else if (cmd.equals("Exit")) exit();
    else if (cmd.equals("Join Group...")) {
      // The dialog is prefilled with the current group. Cancel (null) and blank input send
      // nothing.
      String g = JOptionPane.showInputDialog(this, "Group to join", group == null ? "" : group);
      if (g != null && g.trim().length() > 0)
        mvc.joinGroup(g.trim(), "", "");
    }
    else if (cmd.equals("Leave Group")) mvc.joinGroup("", "", "");
    else if (cmd.equals("Clear Chat")) chatText.clear();
    else if (cmd.equals("View Share")) viewShare();
    else if (cmd.equals("New Message...")) {
      Object to = plList.getSelectedValue();
      compose(to == null ? "" : (String)to, "", "", null);
    }
  }

  /**
   * Posts the runnable to the Swing event thread. Callers running on MVCHAT's listener use it for
   * every Swing update.
   */
  static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  void status(String s) {
    statusBar.setText(s);
  }

  // The members JalraTraClass calls

  /**
   * The settings: the defaultinifile resource, overlaid by the user's file inipath+inifile when
   * there is one. Only the user's own entries are written back (writeProperties).
   */
  static Properties readProperties(String defaultinifile, String inifile, String inipath,
      boolean windowsos) {
    // If the resource is missing, the defaults stay empty and every lookup falls through to the
    // user's file or to null.
    Properties defaults = new Properties();
    try (InputStream in = JalraTraFrame.class.getResourceAsStream(defaultinifile)) {
      if (in != null)
        defaults.load(in);
    } catch (IOException ex) {
      System.err.println("Cannot read " + defaultinifile + ": " + ex);
    }
    // Defaults are chained, not copied. getProperty falls back to them, but store writes only the
    // entries loaded from or set in p.
    Properties p = new Properties(defaults);
    // inipath is joined to inifile by plain concatenation, so it must end with a separator, for
    // example "/home/u/.jalratra/" + "jalratra.ini".
    File f = new File(inipath + inifile);
    if (f.exists()) {
      try (InputStream in = new FileInputStream(f)) {
        p.load(in);
      } catch (IOException ex) {
        System.err.println("Cannot read " + f + ": " + ex);
      }
    }
    return p;
  }

  void writeProperties() {
    // Rewrites the whole file each time, replacing its earlier contents.
    try (FileOutputStream out = new FileOutputStream(inipath + JalraTraClass.inifile)) {
      props.store(out, "JalraTra settings");
    } catch (IOException ex) {
      System.err.println("Cannot write the settings: " + ex);
    }
  }

  void setAlias(String alias) {
    this.alias = alias;
  }

  void setIP(String ip) {
    this.ip = ip;
  }

  void setPort(String port) {
    this.port = port;
  }

  // The log-in dialog is offered once the window shows
  void doStartUp() {
    later(() -> connect());
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // The frame's own handling runs first. WINDOW_CLOSING then always ends in exit().
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      exit();
  }

  void exit() {
    // Disconnect is sent only while CONNECTED is set. System.exit follows in every case.
    if (sm.getState(SMState.CONNECTED))
      mvc.disconnect();
    System.exit(0);
  }

  // Connecting and logging in

  void connect() {
    // The dialog is modal, so setVisible blocks until the user closes it.
    LoginDialog dlg = new LoginDialog(this, "Login", true);
    boolean spw = Boolean.valueOf(props.getProperty("savepassword")).booleanValue();
    if (alias != null)
      dlg.setAlias(alias);
    dlg.setSavePassword(spw);
    // The stored password is offered only when savepassword reads "true". Any other value, or
    // none, parses as false.
    if (spw)
      dlg.setPassword(props.getProperty("password", ""));
    dlg.setLocationRelativeTo(this);
    dlg.setVisible(true);
    if (!dlg.isOK())
      return;
    alias = dlg.getAlias();
    remember = dlg.getRemember();
    savePW = dlg.getSavePassword();
    password = dlg.getPassword();
    status("Connecting to " + ip + ":" + port);
    try {
      // Only the socket is opened here. Login follows in handleConnectionEvent once state 1
      // arrives.
      mvc.connect(ip, Integer.parseInt(port.trim()));
    } catch (NumberFormatException ex) {
      status("Bad port: " + port);
    }
  }

  void loggedIn() {
    sm.setState(SMState.CONNECTED, true);
    setTitle("JalraTra - " + alias);
    // With remember set, the alias and the savepassword flag are stored, and the password only if
    // savePW is set. Without it, all three entries are removed. Either way the file is rewritten
    // at every login.
    if (remember) {
      props.setProperty("alias", alias);
      props.setProperty("savepassword", String.valueOf(savePW));
      if (savePW)
        props.setProperty("password", password);
      else
        props.remove("password");
    } else {
      props.remove("alias");
      props.remove("password");
      props.remove("savepassword");
    }
    writeProperties();
    try {
      mvc.startAudio();
      // An audio failure does not fail the login. AUDIO_ON stays false, which later keeps
      // ComposeDlg's Record button disabled.
      sm.setState(SMState.AUDIO_ON, true);
      status("Logged in as " + alias);
    } catch (AudioException ex) {
      status("Logged in as " + alias + " (no audio: " + ex.getMessage() + ")");
    }
  }

  void disconnected(String error) {
    if (viewer != null)
      viewer.stop();
    mvc.stopAudio();
    // Goes through joinedGroup so that the current group's transcript is saved and INGROUP is
    // cleared.
    joinedGroup("");
    plModel.clear();
    sm.setState(SMState.CONNECTED, false);
    sm.setState(SMState.CANTALK, false);
    sm.setState(SMState.AUDIO_ON, false);
    setTitle("JalraTra");
    status(error == null ? "Not connected" : "Connection error: " + error);
  }

  void changePassword() {
    LoginDialog dlg = new LoginDialog(this, "Change Password", true);
    dlg.setAlias(alias);
    dlg.setChangePassword();
    dlg.setLocationRelativeTo(this);
    dlg.setVisible(true);
    // The password is read before isOK is checked. A cancelled dialog or an empty password changes
    // nothing.
    String pw = dlg.getPassword();
    if (!dlg.isOK() || pw.length() == 0)
      return;
    // A false result means the request could not be sent. On true, the outcome arrives later as an
    // authbot system message.
    if (mvc.setUserDatabase(alias, pw)) {
      newPassword = pw;
      status("Changing the password...");
    } else
      JOptionPane.showMessageDialog(this, "The password server is not available");
  }

  void systemMessage(String from, int kind, Object[] params) {
    // Success is judged by the first parameter being the string "OK". An empty array counts as
    // failure.
    boolean ok = params.length > 0 && "OK".equals(params[0]);
    if (from.equals("billing1")) {
      PaymentsDlg dlg = new PaymentsDlg(this, params);
      dlg.setLocationRelativeTo(this);
      dlg.setVisible(true);
    } else if (from.startsWith("authbot") && kind == MVCHAT.SETUSERDATABASE_SYSMSG) {
      if (ok && newPassword != null) {
        password = newPassword;
        // The new password is written to the file only if a password was stored there before.
        if (props.getProperty("password", "").length() > 0) {
          props.setProperty("password", password);
          writeProperties();
        }
      }
      // Cleared on any authbot reply, so a later reply cannot apply a stale password.
      newPassword = null;
      status(ok ? "The password was changed" : "The password was not changed");
    }
  }

  // Group chat

  void joinedGroup(String name) {
    // Each group's transcript is saved under its name, and the new group's is restored. Leaving
    // "sales" and rejoining it later shows the earlier lines again.
    if (group != null)
      chatText.saveText(group);
    group = name.length() == 0 ? null : name;
    if (group != null)
      chatText.restoreText(group);
    sm.setState(SMState.INGROUP, group != null);
    setTitle("JalraTra - " + alias + (group == null ? "" : " - " + group));
    status(group == null ? "Not in a group" : "In group " + group);
  }

  void sendLine() {
    String t = inputField.getText().trim();
    if (t.length() == 0 || group == null)
      return;
    Vector to = new Vector();
    // Recipients are all participants except this alias. The own line is appended locally instead,
    // so when alone nothing is sent but the line still shows.
    for (int i = 0; i < plModel.size(); i++)
      if (!plModel.get(i).equals(alias))
        to.addElement(plModel.get(i));
    if (to.size() > 0)
      mvc.sendUserMessage((String[])to.toArray(new String[0]), CHATMESSAGE, 0, t);
    chatText.append(alias + ": ", t, 0x00a);
    inputField.setText("");
  }

  void userMessage(MVCHATUserMessageEvent e) {
    String from = e.getalias();
    int kind = e.getmsgnum();
    // the share's data goes straight to the viewer, off the event thread
    if (kind == VNCViewer.VNC_MESSAGE) {
      // The volatile field is read once into v, so a concurrent stop cannot null it between the
      // check and the call.
      VNCViewer v = viewer;
      if (v != null && from.equals(share))
        v.handleVNCMessage(from, e.getmsgparam(), e.getmsgbuf());
      return;
    }
    later(() -> {
      // Chat lines that arrive while not in a group are dropped.
      if (kind == CHATMESSAGE && group != null && e.getmsgtext() != null)
        chatText.append(from + ": ", e.getmsgtext(), 0x000);
      else if (kind == LordeRel.INSTANTMESSAGE && e.getmsgbuf() != null)
        receiveIM(e.getmsgbuf());
      else if (kind == VNCViewer.SUBSCRIBED_MESSAGE) {
        status(from + ": " + e.getmsgtext());
        // A SUBSCRIBED_MESSAGE with param 0 from the viewed share stops the viewer. Other values
        // only show in the status bar.
        if (e.getmsgparam() == 0 && viewer != null && from.equals(share))
          viewer.stop();
      }
    });
  }

  // Instant messages and voicemail

  /**
   * An instant message is a TextMessage as text; a voicemail is its headers (with
   * VoicemailLength) followed by that many bytes of recorded audio.
   */
  void receiveIM(byte[] buf) {
    TextMessage m = new TextMessage(buf);
    if (m.getBody() == null || !m.parse())
      return;
    if (m.isVoicemail()) {
      // The audio is the last VoicemailLength bytes. For a 1200-byte buffer with VoicemailLength
      // 1000, hl is 200 and the audio is bytes 200 to 1199.
      int hl = buf.length - m.getVoicemailLength();
      saveVoicemail(m.getMessageID(), Arrays.copyOfRange(buf, hl, hl + m.getVoicemailLength()));
    } else {
      // A plain message is parsed again from the whole buffer as a String, using the platform's
      // default charset.
      m = new TextMessage(new String(buf));
      m.parse();
    }
    Toolkit.getDefaultToolkit().beep();
    // Receipts are filed apart and never answered, so two clients cannot send receipts back and
    // forth.
    if (RECEIPT.equals(m.getStatus())) {
      DiskMessageStore.addMessage(inipath + "receiptmessages", m, true);
      status("A receipt from " + m.getFrom() + " is in Receipts");
      return;
    }
    DiskMessageStore.addMessage(inipath + "savedmessages", m, true);
    status("A new message from " + m.getFrom() + " is in Saved");
    if (m.getReceiptRequest()) {
      String subj = m.getSubject();
      TextMessage r = new TextMessage(alias, m.getFrom(), "Receipt: " + (subj == null ? "" : subj),
        "Your message of " + m.getDate() + " was received by " + alias);
      r.setStatus(RECEIPT);
      mvc.sendUserMessage(m.getFrom(), LordeRel.INSTANTMESSAGE, 0, r.toString());
    }
  }

  /**
   * The audio, if any, is appended after the text bytes, the layout receiveIM expects. A false
   * return leaves the compose dialog open.
   */
  boolean sendIM(TextMessage m, byte[] voice) {
    byte[] data = m.toString().getBytes();
    if (voice != null) {
      int n = data.length;
      data = Arrays.copyOf(data, n + voice.length);
      System.arraycopy(voice, 0, data, n, voice.length);
    }
    // For example, 64000 text bytes plus 2000 audio bytes make 66000, which exceeds 65000 and is
    // refused before anything is saved or sent.
    if (data.length > MAXMESSAGE) {
      JOptionPane.showMessageDialog(this, "The message is too long to send");
      return false;
    }
    // The sender keeps a copy of the audio under the message ID, so the sent message can be played
    // or forwarded later.
    if (voice != null)
      saveVoicemail(m.getMessageID(), voice);
    // Splits on commas with any spaces around them, so "ann , bob" becomes "ann" and "bob".
    String[] to = m.getTo().split(" *, *");
    mvc.sendUserMessage(to, LordeRel.INSTANTMESSAGE, 0, data);
    DiskMessageStore.addMessage(inipath + "sentmessages", m, false);
    status("Message sent to " + m.getTo());
    return true;
  }

  void saveVoicemail(String id, byte[] voice) {
    File f = VMPlayPane.voicemailFile(id);
    // Creates the voicemail folder on first use. Files.write then creates or replaces the file.
    f.getParentFile().mkdirs();
    try {
      Files.write(f.toPath(), voice);
    } catch (IOException ex) {
      System.err.println("Cannot write " + f + ": " + ex);
    }
  }

  void compose(String to, String subject, String body, byte[] voice) {
    // Only one compose dialog is open at a time. Opening a new one disposes the old one along with
    // its unsent text.
    if (composeDlg != null)
      composeDlg.dispose();
    composeDlg = new ComposeDlg(to, subject, body, voice);
    composeDlg.setLocationRelativeTo(this);
    composeDlg.setVisible(true);
  }

  void replyToIM(TextMessage m) {
    if (m == null)
      return;
    String subj = m.getSubject();
    compose(m.getFrom(), "Re: " + (subj == null ? "" : subj), "", null);
  }

  void forwardIM(TextMessage m) {
    if (m == null)
      return;
    String subj = m.getSubject();
    byte[] voice = null;
    if (m.isVoicemail()) {
      // The audio is read from the file saveVoicemail wrote for this message ID. If it is missing,
      // the forward stops before any dialog opens.
      try {
        voice = Files.readAllBytes(VMPlayPane.voicemailFile(m.getMessageID()).toPath());
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(this, "The voicemail was not found");
        return;
      }
    }
    compose("", "Fwd: " + (subj == null ? "" : subj),
      "From: " + m.getFrom() + "\n\n" + m.getBody(), voice);
  }

  /**
   * A right-button press or release counts as the popup trigger on release only, the same on
   * every platform, so a popup shows once per click.
   */
  MouseEvent myMaybeShowPopup(MouseEvent e, boolean pressed) {
    // For example, a right press reported as a trigger by the platform is copied with trigger
    // false, and a right release gets trigger true. Events that already match are returned
    // unchanged.
    boolean trigger = !pressed && SwingUtilities.isRightMouseButton(e);
    if (trigger == e.isPopupTrigger())
      return e;
    return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(),
      e.getX(), e.getY(), e.getClickCount(), trigger, e.getButton());
  }

  // Shared desktop: a GalvoRio robot (uid <alias>@share) among the participants

  void viewShare() {
    int i = plList.getSelectedIndex();
    // No selection, or a viewer already running, makes this a no-op. The bounds check covers a
    // list model that is longer than plUids.
    if (i < 0 || viewer != null)
      return;
    if (i >= plUids.length || !plUids[i].endsWith("@share")) {
      JOptionPane.showMessageDialog(this, plModel.get(i) + " does not share a desktop");
      return;
    }
    share = (String)plModel.get(i);
    // SUBSCRIBED is set before the viewer starts, so View Share turns off at once.
    // handleViewerExit clears the flag again.
    sm.setState(SMState.SUBSCRIBED, true);
    viewer = new VNCViewer(this, props.getProperty("vncpassword"));
    viewer.start(share);
  }

  public void handleSubscribeRequest() {
    // Param 1 asks the share to subscribe. handleViewerExit sends param 0 to end the subscription.
    mvc.sendUserMessage(share, VNCViewer.SUBSCRIBE_MESSAGE, 1, "");
  }

  public void handleDataFromViewer(byte[] buf, int len) {
    // Copies only the first len bytes, so the message carries exactly the viewer's data.
    mvc.sendUserMessage(share, VNCViewer.VNC_MESSAGE, 0, Arrays.copyOf(buf, len));
  }

  public void handleViewerExit(String reason) {
    // The unsubscribe goes out at once from the calling thread. Clearing viewer and SUBSCRIBED
    // waits for the event thread.
    mvc.sendUserMessage(share, VNCViewer.SUBSCRIBE_MESSAGE, 0, "");
    later(() -> {
      viewer = null;
      sm.setState(SMState.SUBSCRIBED, false);
      status(reason);
    });
  }

  /**
   * Writes an instant message to one or more users (comma separated); Record adds a voicemail,
   * which then takes the place of the text.
   */
  class ComposeDlg extends JDialog {
    /**
     * Set either by a recording that handleVoicemailRecording delivers or by forwardIM. While it
     * is set, the body cannot be edited.
     */
    byte[] voice;
    JPanel jPanel1 = new JPanel(new GridLayout(2, 2));
    JPanel jPanel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JTextField toField = new JTextField(30);
    JTextField subjectField = new JTextField(30);
    JTextArea bodyArea = new JTextArea(10, 40);
    JCheckBox receiptCheck = new JCheckBox("Request Receipt");
    JToggleButton recordButton = new JToggleButton("Record");
    JLabel vmLabel = new JLabel();
    JButton okButton = new JButton("Send");
    JButton cancelButton = new JButton("Cancel");

    ComposeDlg(String to, String subject, String body, byte[] voice) {
      // Non-modal, so chat and recording callbacks keep running while the dialog is open.
      super(JalraTraFrame.this, "Message", false);
      toField.setText(to);
      subjectField.setText(subject);
      bodyArea.setText(body);
      setVoicemail(voice);
      try {
        jbInit();
        pack();
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    void jbInit() throws Exception {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jPanel1.add(new JLabel("To"));
      jPanel1.add(toField);
      jPanel1.add(new JLabel("Subject"));
      jPanel1.add(subjectField);
      bodyArea.setLineWrap(true);
      bodyArea.setWrapStyleWord(true);
      recordButton.setToolTipText("Press to record a voicemail, again to stop");
      // The enabled state is read once, when the dialog is built. Record works only if audio
      // started at login.
      recordButton.setEnabled(sm.getState(SMState.AUDIO_ON));
      recordButton.addActionListener(e -> {
        boolean on = recordButton.isSelected();
        // Starting turns recording on and then opens the microphone. Stopping closes the
        // microphone first and ends the recording last. Send stays disabled while recording.
        if (on) {
          mvc.recordVoicemail(true);
          mvc.talk(true);
          vmLabel.setText("Recording...");
        } else {
          mvc.talk(false);
          mvc.recordVoicemail(false);
        }
        okButton.setEnabled(!on);
      });
      okButton.addActionListener(e -> send());
      cancelButton.addActionListener(e -> dispose());
      jPanel2.add(receiptCheck);
      jPanel2.add(recordButton);
      jPanel2.add(vmLabel);
      jPanel2.add(okButton);
      jPanel2.add(cancelButton);
      getContentPane().add(jPanel1, BorderLayout.NORTH);
      getContentPane().add(new JScrollPane(bodyArea), BorderLayout.CENTER);
      getContentPane().add(jPanel2, BorderLayout.SOUTH);
    }

    void setVoicemail(byte[] v) {
      voice = v;
      // The label shows the size of the recording or forwarded audio, and the body is disabled
      // while there is audio.
      vmLabel.setText(v == null ? "" : "Voicemail, " + v.length + " bytes");
      bodyArea.setEnabled(v == null);
    }

    void send() {
      String to = toField.getText().trim();
      if (to.length() == 0) {
        JOptionPane.showMessageDialog(this, "Enter who the message is for");
        return;
      }
      String subj = subjectField.getText().trim();
      // An empty subject becomes "Voicemail" or "No Subject", depending on whether audio is
      // attached.
      if (subj.length() == 0)
        subj = voice == null ? "No Subject" : "Voicemail";
      TextMessage m;
      if (voice == null)
        m = new TextMessage(alias, to, subj, bodyArea.getText());
      else {
        m = new TextMessage(alias, to, subj);
        // The voicemail message has no body. The length header tells the receiver where the audio
        // begins at the end of the data.
        m.setVoicemailLength(voice.length);
      }
      if (receiptCheck.isSelected())
        m.setReceiptRequest(true);
      // The dialog closes only after a successful send. A refused message stays open for editing.
      if (sendIM(m, voice))
        dispose();
    }

    public void dispose() {
      // Closing while recording shuts the microphone and ends the recording, so neither is left
      // running.
      if (recordButton.isSelected()) {
        mvc.talk(false);
        mvc.recordVoicemail(false);
      }
      // The field is cleared only if it still points to this dialog. compose may already have
      // stored a newer one.
      if (composeDlg == this)
        composeDlg = null;
      super.dispose();
    }
  }
}
