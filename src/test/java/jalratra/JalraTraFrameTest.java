/*
 * Drives the client through its Swing window. Each test starts it through JalraTraClass.main with
 * user.home on a fresh temporary folder, then clicks menu items, fills dialogs and reads the
 * window's fields, while obbetec Client peers log in to the local chat server and exchange
 * messages with it. Clicks that may open modal dialogs are queued with later so the test thread is
 * not blocked, component access goes through edt, and until polls a condition before asserting it.
 * end undoes what each test changes: the connection, peer logins, open windows, System.err and
 * user.home.
 */
package jalratra;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import obbetec.Client;
import obbetec.ObbeTec;
import obbetec.MVChatBean.MVCHAT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's features through its window, started as JalraTraClass.main starts it (test mode), each
 * user with its own user.home, against the chat server stand-in; the other side is an obbetec.Client.
 */
class JalraTraFrameTest {
  /**
   * Audio files named by the environment: tests write SOUND to MIC for the client to record, and
   * read what the client plays from PLAYED; both variables must be set, or Path.of throws and the
   * class fails to initialise.
   */
  static final Path MIC = Path.of(System.getenv("E4AUDIO_MIC")), PLAYED = Path.of(System.getenv("E4AUDIO_PLAYBACK"));
  static final byte[] SOUND = new byte[1000];
  static {
    // A fixed pattern (0, 5, 10, … wrapping as a byte) so recorded, sent and played audio can be
    // compared byte for byte.
    for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte)(i * 5);
  }
  /**
   * Kept so end can put them back, since main redirects standard error to its console and start
   * moves user.home.
   */
  static final PrintStream ERR = System.err;
  static final String HOME = System.getProperty("user.home");
  @TempDir Path home;
  JalraTraFrame f;
  List<Client> peers = new ArrayList<>();

  @AfterEach
  void end() throws Exception {
    // Checked first so tests that never connected skip the disconnect; the action is queued and
    // the test waits for the state to drop.
    if (f != null && f.sm.getState(SMState.CONNECTED)) {
      later(() -> f.doAction("Disconnect"));
      until(() -> !f.sm.getState(SMState.CONNECTED));
    }
    for (Client c : peers) c.mvc.disconnect();
    // Disposing every window, splash and error console included, keeps later dialog and find
    // lookups from matching leftovers of this test.
    edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    System.setErr(ERR); // main's error console caught it
    System.setProperty("user.home", HOME);
  }

  static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  static void later(Runnable r) { SwingUtilities.invokeLater(r); }

  static void until(BooleanSupplier c) throws InterruptedException {
    // Up to 100 checks, 100 ms apart, about 10 s; the final assert evaluates the condition again
    // so a timeout fails the test.
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(c.getAsBoolean());
  }

  Client peer(String uid, String group) throws Exception {
    Client c = Client.login(uid, "pw");
    peers.add(c);
    // A null group leaves the peer logged in without joining any group.
    return group == null ? c : c.join(group);
  }

  static String await(Client c, String prefix) throws Exception { return c.await(prefix); }

  /** The labels and table headings in c. */
  static String text(Component c) {
    // Collects depth-first, so a JTable with columns Date and Amount contributes "DateAmount", the
    // text paymentHistoryFromBilling looks for.
    String s = c instanceof JLabel ? ((JLabel)c).getText() : "";
    if (c instanceof JTable) for (int i = 0; i < ((JTable)c).getColumnCount(); i++) s += ((JTable)c).getColumnName(i);
    if (c instanceof Container) for (Component x : ((Container)c).getComponents()) s += text(x);
    return s;
  }

  static JDialog dialog(String s) throws Exception {
    JDialog[] d = {null};
    // Scans all windows on each poll; if several showing dialogs match, the last one in
    // Window.getWindows order is kept.
    until(() -> {
      for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && text(w).contains(s)) d[0] = (JDialog)w;
      return d[0] != null;
    });
    return d[0];
  }

  /** The first k in c; a button or menu item: the one labelled b. */
  static <T extends Component> T find(Container c, Class<T> k, String b) {
    // A JMenu keeps its items in its popup, not as children, so its menu components are searched
    // instead.
    for (Component x : c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c.getComponents()) {
      // When b is given, the match is cast to AbstractButton, so a label only works for button and
      // menu item types.
      if (k.isInstance(x) && (b == null || b.equals(((AbstractButton)x).getText()))) return k.cast(x);
      T r = x instanceof Container ? find((Container)x, k, b) : null;
      if (r != null) return r;
    }
    return null;
  }

  /** Closes the message box that says s. */
  static void ok(String s) throws Exception {
    JDialog d = dialog(s);
    // Queued, so the test thread goes on to wait until the box hides.
    later(find(d, JButton.class, "OK")::doClick);
    until(() -> !d.isShowing());
  }

  JMenuItem item(String s) { return find(f.jMenuBar1, JMenuItem.class, s); }

  void menu(String s) {
    // A disabled item would ignore the click, so the test fails here with the item's label instead
    // of timing out later.
    assertTrue(item(s).isEnabled(), s);
    later(item(s)::doClick);
  }

  /** Starts the client as main does; alias null: with the alias of the settings. */
  void start(String alias) throws Exception {
    Client.server();
    System.setProperty("user.home", home.toString());
    System.setProperty("Testing", "1");
    // Clears the static alias left by an earlier start in the same JVM, so a null argument falls
    // back to the alias in the settings.
    JalraTraClass.alias = null;
    // With an alias, main gets alias, host and port; without one it gets no arguments.
    JalraTraClass.main(alias == null ? new String[0] : new String[] {alias, "127.0.0.1", "" + Client.PORT});
    f = MBoxPane.tcf;
  }

  LoginDialog login(String pw) throws Exception {
    LoginDialog d = (LoginDialog)dialog("Login Alias");
    edt(() -> d.passwordField1.setText(pw));
    // Queued because a refusal opens a modal box; callers then wait for the connection or for that
    // box.
    later(d.jButton2::doClick);
    return d;
  }

  boolean connected() { return f.sm.getState(SMState.CONNECTED); }

  void loggedIn(String alias) throws Exception {
    start(alias);
    login("pw");
    until(this::connected);
  }

  void join(String g) throws Exception {
    menu("Join Group...");
    JDialog d = dialog("Group to join");
    edt(() -> find(d, JTextField.class, null).setText(g));
    later(find(d, JButton.class, "OK")::doClick);
    // Waits until the frame records g as its current group.
    until(() -> g.equals(f.group));
  }

  JalraTraFrame.ComposeDlg compose(String to, String subject, String body) throws Exception {
    until(() -> f.composeDlg != null && f.composeDlg.isShowing());
    JalraTraFrame.ComposeDlg c = f.composeDlg;
    edt(() -> {
      if (to != null) c.toField.setText(to);
      c.subjectField.setText(subject);
      if (body != null) c.bodyArea.setText(body);
    });
    return c;
  }

  /** Opens folder, then name, in the Messages tab; gives the subjects shown. */
  List<Object> open(String folder, String name) throws Exception {
    MBoxPane b = f.mBoxPane;
    DefaultMutableTreeNode[] n = {null, null};
    // Clearing first makes the later selection a change even when the same path was selected, so
    // the pane reacts to it.
    edt(() -> {
      f.jTabbedPane1.setSelectedComponent(b);
      b.mBoxTree.clearSelection();
      // Only the first four children of the root are scanned, the four folders listed in
      // mailboxShowsFoldersNamesNewestFirstAndDeletesIntoTrash.
      for (int i = 0; i < 4; i++) if (((DefaultMutableTreeNode)b.top.getChildAt(i)).getUserObject().equals(folder)) n[0] = (DefaultMutableTreeNode)b.top.getChildAt(i);
      b.mBoxTree.setSelectionPath(new TreePath(n[0].getPath()));
    });
    // The folder's name nodes may fill in after selection, so the name is polled for.
    until(() -> {
      for (int i = 0; i < n[0].getChildCount(); i++) if (((DefaultMutableTreeNode)n[0].getChildAt(i)).getUserObject().equals(name)) n[1] = (DefaultMutableTreeNode)n[0].getChildAt(i);
      return n[1] != null;
    });
    edt(() -> b.mBoxTree.setSelectionPath(new TreePath(n[1].getPath())));
    until(() -> b.mBoxMessageTable.getRowCount() > 0);
    List<Object> s = new ArrayList<>();
    // Column 1 holds the subject; rows are read in the order the table shows them, newest first.
    for (int i = 0; i < b.mBoxMessageTable.getRowCount(); i++) s.add(b.mBoxMessageTable.getValueAt(i, 1));
    return s;
  }

  /** Right-clicks a row of the message list, then the popup's item. */
  void popup(int row, String item) throws Exception {
    JTable t = f.mBoxPane.mBoxMessageTable;
    edt(() -> {
      Rectangle r = t.getCellRect(row, 1, true);
      // A button-3 MOUSE_RELEASED 5 px inside the cell, with the popup-trigger flag false; the
      // test relies on the pane's listener opening its popup for it.
      t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON3));
    });
    until(f.mBoxPane.popupMenu::isShowing);
    later(find(f.mBoxPane.popupMenu, JMenuItem.class, item)::doClick);
  }

  @Test
  void startsWithTheThemeOfItsSettingsCatchingStderrCentred() throws Exception {
    Files.writeString(home.resolve("blue.theme"), "name=Blue\nprimary1=#123456\n");
    // Each entry is setting/expected: for built-in themes the simple class name of the current
    // Metal theme, for custom the name inside the .theme file.
    for (String t : new String[] {"high contrast/ContrastMetalTheme", "large fonts/BigContrastMetalTheme", "custom/Blue"}) {
      String[] s = t.split("/");
      Files.writeString(home.resolve("e4settings.rc"), "theme=" + s[0] + "\ncustomtheme=Blue\n");
      start("amy");
      assertEquals(s[1], s[0].equals("custom") ? MetalLookAndFeel.getCurrentTheme().getName()
        : MetalLookAndFeel.getCurrentTheme().getClass().getSimpleName());
      // Cancelling login leaves the window open; the next round starts main again.
      later(find(dialog("Login Alias"), JButton.class, "Cancel")::doClick);
    }
    assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SplashWindow3 && w.isShowing()));
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // The frame must be centred: on a 1920×1080 screen an 800×600 frame sits at (560, 240).
    assertEquals(new Point((d.width - f.getWidth()) / 2, (d.height - f.getHeight()) / 2), f.getLocation());
    // Written after main redirected System.err, so the text must appear in the ErrorConsole
    // window.
    System.err.println("a trace for the console");
    until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ErrorConsole && w.isShowing()
      && ((ErrorConsole)w).textArea.getText().contains("a trace for the console")));
  }

  @Test
  void logInRefusesEmptyFieldsAndWrongPasswordsAndOffersTheSavedLogin() throws Exception {
    start("bea");
    assertFalse(item("Disconnect").isEnabled() || item("Join Group...").isEnabled());
    LoginDialog d = login("");
    // An empty password brings a message box, and the login dialog stays open.
    ok("All fields must be filled out");
    assertTrue(d.isShowing());
    // With save-password checked, the successful login writes alias, password and flag to
    // e4settings.rc in the temporary home.
    edt(() -> d.savePWCheck.setSelected(true));
    login("pw1");
    until(this::connected);
    assertFalse(item("Connect...").isEnabled());
    Properties p = new Properties();
    p.load(new StringReader(Files.readString(home.resolve("e4settings.rc"))));
    assertEquals("bea pw1 true", p.getProperty("alias") + " " + p.getProperty("password") + " " + p.getProperty("savepassword"));
    menu("Disconnect");
    until(() -> !connected());

    // A second start without an alias must fill the login dialog from those saved settings.
    start(null);
    LoginDialog e = (LoginDialog)dialog("Login Alias");
    assertEquals("bea pw1 true", e.getAlias() + " " + e.passwordField1.getText() + " " + e.getSavePassword());
    login("bad");
    ok("Login refused: wrong password");
    assertFalse(connected());
  }

  @Test
  void groupChatBothWaysKeepingEachGroupsTranscript() throws Exception {
    Client p = peer("cody", "lobby");
    loggedIn("cat");
    assertFalse(f.inputField.isEnabled() || item("Leave Group").isEnabled());
    join("lobby");
    until(() -> f.plModel.contains("cody") && f.plModel.contains("cat"));
    // View Share stays disabled until a member of the list is selected.
    assertFalse(item("View Share").isEnabled());
    edt(() -> f.plList.setSelectedValue("cody", false));
    assertTrue(item("View Share").isEnabled());
    edt(() -> {
      f.inputField.setText("see www.example.com");
      f.sendButton.doClick();
    });
    assertTrue(await(p, "msg cat").endsWith(" 0 0 see www.example.com"));
    p.mvc.sendUserMessage("cat", JalraTraFrame.CHATMESSAGE, 0, "hi back");
    String t = "cat: see www.example.com\ncody: hi back";
    until(() -> f.chatText.getComponent().getText().contains(t));
    // Each group keeps its own transcript: another group shows an empty chat, and returning to
    // lobby shows the earlier lines again.
    join("other");
    until(() -> f.chatText.getComponent().getText().trim().isEmpty());
    join("lobby");
    until(() -> f.chatText.getComponent().getText().contains(t));
    menu("Clear Chat");
    until(() -> f.chatText.getComponent().getText().trim().isEmpty());
    menu("Leave Group");
    until(() -> !f.inputField.isEnabled() && !item("Leave Group").isEnabled());
  }

  @Test
  void instantMessagesWithReceiptsRepliesAndForwards() throws Exception {
    Client p = peer("dix", null);
    loggedIn("dee");
    menu("New Message...");
    JalraTraFrame.ComposeDlg c = compose("dix", "lunch", "at noon?");
    edt(() -> {
      c.receiptCheck.setSelected(true);
      c.okButton.doClick();
    });
    String m = await(p, "msg dee dee 8 0 ");
    // The peer gets the subject and receipt request as headers, then a blank line, then the body.
    assertTrue(m.contains("Subject: lunch") && m.contains("ReceiptRequested: true") && m.endsWith("\n\nat noon?"), m);
    assertEquals(List.of("lunch"), open("Outbox", "dix"));

    // A message with RECEIPT status is filed under Receipts, with its own status bar text.
    TextMessage r = new TextMessage("dix", "dee", "Receipt: lunch", "read");
    r.setStatus(JalraTraFrame.RECEIPT);
    p.mvc.sendUserMessage("dee", 8, 0, r.toString());
    until(() -> f.statusBar.getText().equals("A receipt from dix is in Receipts"));
    assertEquals(List.of("Receipt: lunch"), open("Receipts", "dix"));

    TextMessage q = new TextMessage("dix", "dee", "yes", "see you");
    q.setReceiptRequest(true);
    p.mvc.sendUserMessage("dee", 8, 0, q.toString());
    // This message asks for a receipt, so the client answers with one before the test opens it.
    assertTrue(await(p, "msg dee dee 8 0 ").contains("Status: Receipt"));
    assertEquals("A new message from dix is in Saved", f.statusBar.getText());
    assertEquals(List.of("yes"), open("Saved", "dix"));
    popup(0, "Reply");
    edt(compose(null, "Re: yes", "fine").okButton::doClick);
    assertTrue(await(p, "msg dee dee 8 0 ").contains("Subject: Re: yes"));
    popup(0, "Forward");
    JalraTraFrame.ComposeDlg fw = compose("dix", "Fwd: yes", null);
    // Forward quotes the original sender above its body.
    assertEquals("From: dix\n\nsee you", fw.bodyArea.getText());
    edt(fw.okButton::doClick);
    assertTrue(await(p, "msg dee dee 8 0 ").endsWith("From: dix\n\nsee you"));
  }

  @Test
  void mailboxShowsFoldersNamesNewestFirstAndDeletesIntoTrash() throws Exception {
    // Dates are month first: new 03/01, mid 02/01, old 01/05, so newest first gives new, mid, old;
    // the last date cannot parse.
    String[][] ms = {{"ann", "old", "01/05"}, {"ann", "new", "03/01"}, {"ann", "mid", "02/01"}, {"bob", "hi", "someday"}};
    for (String[] a : ms) {
      TextMessage m = new TextMessage(a[0], "me", a[1], "body of " + a[1]);
      m.setHeader("Date", a[2] + "/2020 10:00 UTC");
      // Written straight into the saved messages folder before main starts, so the client finds
      // them when it loads.
      DiskMessageStore.addMessage(home + "/savedmessages", m, true);
    }
    start("me");
    later(find(dialog("Login Alias"), JButton.class, "Cancel")::doClick);
    assertEquals("[Saved, Outbox, Trash, Receipts]", Collections.list(f.mBoxPane.top.children()).toString());
    assertEquals(List.of("new", "mid", "old"), open("Saved", "ann"));
    assertEquals("[ann, bob]", Collections.list(f.mBoxPane.top.getChildAt(0).children()).toString());
    // Row 2 is the oldest message; selecting it shows its body.
    edt(() -> f.mBoxPane.mBoxMessageTable.setRowSelectionInterval(2, 2));
    assertEquals("body of old", f.mBoxPane.mBoxTextArea.getText());
    popup(2, "Delete");
    // The deleted row stays with a placeholder subject until the folder is opened again.
    until(() -> "...Message Deleted...".equals(f.mBoxPane.mBoxMessageTable.getValueAt(2, 1)));
    assertEquals(List.of("old"), open("Trash", "ann"));
    assertEquals(List.of("new", "mid"), open("Saved", "ann"));
    assertEquals(List.of("hi"), open("Saved", "bob")); // its date does not parse
    JTable t = f.mBoxPane.mBoxMessageTable;
    edt(() -> t.prepareRenderer(t.getCellRenderer(0, 0), 0, 0));
  }

  @Test
  void voicemailRecordedInComposeSentAndPlayedFromTheMailbox() throws Exception {
    Files.write(MIC, SOUND);
    loggedIn("eve");
    menu("New Message...");
    JalraTraFrame.ComposeDlg c = compose("eve", "", null);
    // Two clicks about a second apart start and stop recording from MIC.
    edt(c.recordButton::doClick);
    Thread.sleep(1000); // the microphone gives its file
    edt(c.recordButton::doClick);
    until(() -> c.vmLabel.getText().startsWith("Voicemail, "));
    edt(c.okButton::doClick);
    until(() -> f.statusBar.getText().equals("A new message from eve is in Saved"));
    assertEquals(List.of("Voicemail"), open("Saved", "eve"));
    edt(() -> f.mBoxPane.mBoxMessageTable.setRowSelectionInterval(0, 0));
    assertTrue(f.vmPlayPane.isShowing());
    Files.deleteIfExists(PLAYED);
    edt(f.vmPlayPane.playButton::doClick);
    // The played file is read as records of two little-endian ints, the second giving the length
    // of the data that follows; the data joined together must equal SOUND.
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(PLAYED)).order(ByteOrder.LITTLE_ENDIAN);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    while (b.hasRemaining()) {
      b.getInt();
      byte[] d = new byte[b.getInt()];
      b.get(d);
      o.writeBytes(d);
    }
    assertArrayEquals(SOUND, o.toByteArray());

    TextMessage v = new TextMessage("evy", "eve", "Grüße"); // headers longer in bytes than in chars
    v.setVoicemailLength(SOUND.length);
    // d is the header encoded in the default charset followed by the audio bytes; the stored
    // voicemail file must equal SOUND exactly.
    byte[] h = v.toString().getBytes(), d = Arrays.copyOf(h, h.length + SOUND.length);
    System.arraycopy(SOUND, 0, d, h.length, SOUND.length);
    peer("evy", null).mvc.sendUserMessage("eve", 8, 0, d);
    until(() -> f.statusBar.getText().equals("A new message from evy is in Saved"));
    assertArrayEquals(SOUND, Files.readAllBytes(VMPlayPane.voicemailFile(v.getMessageID()).toPath()));
  }

  @Test
  void pushToTalkReachesTheOthersWhileTheServerLetsUsTalk() throws Exception {
    Files.write(MIC, SOUND);
    loggedIn("fay");
    assertFalse(f.talkButton.isEnabled());
    join("radio");
    Client p = peer("fox", "radio");
    ByteArrayOutputStream heard = new ByteArrayOutputStream();
    // The peer's private ftc field is read by reflection to set its audio handler, so all the peer
    // hears collects in heard.
    Field ftc = MVCHAT.class.getDeclaredField("ftc");
    ftc.setAccessible(true);
    ((ObbeTec)ftc.get(p.mvc)).audioEventHandler = (id, d) -> heard.write(d, 0, d.length);
    // Talk becomes enabled once another member is in the group, turns off while the group is busy,
    // and comes back when it is cleared.
    until(f.talkButton::isEnabled);
    p.mvc.setUserGroupBusy(true);
    until(() -> !f.talkButton.isEnabled());
    p.mvc.setUserGroupBusy(false);
    until(f.talkButton::isEnabled);
    ButtonModel m = f.talkButton.getModel();
    // Arming and pressing the model holds the button down; it is released only after SOUND.length
    // bytes have arrived.
    edt(() -> {
      m.setArmed(true);
      m.setPressed(true);
    });
    until(() -> heard.size() >= SOUND.length);
    edt(() -> m.setPressed(false));
    assertArrayEquals(SOUND, heard.toByteArray());
  }

  @Test
  void viewShareSubscribesToARobotOnly() throws Exception {
    Client r = peer("desk@share", "office");
    loggedIn("ivy");
    join("office");
    until(() -> f.plModel.size() == 2);
    edt(() -> f.plList.setSelectedValue("ivy", false));
    menu("View Share");
    // On a member that is not a robot, View Share only shows a message.
    ok("ivy does not share a desktop");
    edt(() -> f.plList.setSelectedValue("desk@share", false));
    menu("View Share");
    await(r, "msg ivy ivy 50 1");
    until(() -> !item("View Share").isEnabled());
    Frame v = Arrays.stream(Frame.getFrames()).filter(x -> x.getTitle().equals("desk@share")).findAny().get();
    // Waits for the viewer to add its listener, since an earlier close event would not be handled.
    until(() -> v.getWindowListeners().length > 0);
    edt(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
    // Closing the viewer sends the peer the ending message and enables View Share again.
    await(r, "msg ivy ivy 50 0");
    until(() -> item("View Share").isEnabled());
  }

  @Test
  void changePasswordRefusesAMismatchWarnsOfAWeakOneAndNeedsTheNewOne() throws Exception {
    loggedIn("gil");
    menu("Change Password...");
    LoginDialog d = (LoginDialog)dialog("Repeat Password");
    edt(() -> {
      d.passwordField1.setText("abc");
      d.passwordField2.setText("abd");
    });
    later(d.jButton2::doClick);
    ok("Passwords do not match");
    edt(() -> {
      d.passwordField1.setText("weak");
      d.passwordField2.setText("weak");
    });
    later(d.jButton2::doClick);
    // A matching weak password passes after the warning.
    ok("WARNING");
    until(() -> f.statusBar.getText().equals("The password was changed"));
    menu("Disconnect");
    until(() -> !connected());
    menu("Connect...");
    login("pw");
    // After the change, the old password is refused and only the new one logs in.
    ok("Login refused: wrong password");
    until(() -> item("Connect...").isEnabled());
    menu("Connect...");
    login("weak");
    until(this::connected);
  }

  @Test
  void paymentHistoryFromBilling() throws Exception {
    loggedIn("hank");
    menu("Payment History...");
    // With no rows the dialog says no payments; after rows are added, the table dialog is found by
    // its headings run together.
    later(find(dialog("No Payments found"), JButton.class, "Ok")::doClick);
    Client.server().billing.addRows("hank", "Date\tAmount", "2024-05-01\t9.50");
    menu("Payment History...");
    assertEquals("9.50", find(dialog("DateAmount"), JTable.class, null).getValueAt(0, 1));
  }
}
