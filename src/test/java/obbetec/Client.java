/*
 * Wraps one MVCHAT as a test user: each listener callback turns an event into a one-line string in
 * a queue, and await takes lines in arrival order until one starts with a prefix. server lazily
 * starts the shared ChatServer on the fixed PORT, and login and join chain connect, login and
 * group join, each waiting for its confirming event.
 */
package obbetec;

import chatserver.ChatServer;
import obbetec.MVChatBean.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** A test user: an MVCHAT whose events are kept as lines, against the chat server stand-in. */
public class Client extends MVCHATAdapter {
  public static final int PORT = 12011;
  /**
   * One server per JVM, shared by every test class in it.
   */
  static ChatServer server;
  public final MVCHAT mvc = new MVCHAT();
  final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
  byte[] voicemail;

  /**
   * synchronized so concurrent first calls start only one server.
   */
  public static synchronized ChatServer server() throws Exception {
    if (server == null) {
      server = new ChatServer(PORT);
      try {
        // If the port is already bound, start throws before serving and the unstarted server
        // object is kept; clients then connect to whatever owns the port.
        server.start();
      } catch (java.net.BindException e) {
        // a peer process: the test's own process serves the port
      }
    }
    return server;
  }

  Client() throws Exception {
    server();
    // The listener is registered at construction, before any connect call can raise events.
    mvc.addMVCHATListener(this);
  }

  /** Connected and logged in as uid (alias the same). */
  public static Client login(String uid, String pw) throws Exception {
    Client c = new Client();
    c.mvc.connect("127.0.0.1", PORT);
    c.await("conn 1");
    // The password goes out as MVCHAT's hash, which the server's AuthBot stores on first login.
    c.mvc.login(uid, uid, c.mvc.hashPassword(pw));
    c.await("reg " + uid);
    return c;
  }

  public Client join(String group) throws Exception {
    mvc.joinGroup(group, "", "");
    await("joined " + group);
    return this;
  }

  /** The next event starting with prefix; earlier ones are dropped. */
  public String await(String prefix) throws InterruptedException {
    // Each poll waits up to 15 s, so the total wait keeps growing while unrelated events arrive;
    // lines that do not match are discarded, so tests must await events in the order they arrive.
    for (String e; (e = events.poll(15, TimeUnit.SECONDS)) != null; )
      if (e.startsWith(prefix)) return e;
    fail("no event " + prefix);
    // Never reached, since fail throws.
    return null;
  }

  void add(String e) { events.add(e); }

  public void handleConnectionEvent(MVCHATEvent7 e) { add("conn " + e.getstate() + " " + e.getmsg()); }
  public void handleRegistered(MVCHATEvent16 e) { add("reg " + e.getname()); }
  public void handleUserListUpdate(MVCHATUserEvent e) { add("users " + String.join(",", e.getUserListAsString())); }
  public void handleJoinedGroup(MVCHATEvent8 e) { add("joined " + e.getgroupname()); }
  public void handleGroupListUpdate(MVCHATGroupEvent e) { add("groups " + String.join(",", e.getGroupListAsString())); }
  public void handleUserMessage(MVCHATUserMessageEvent e) {
    add("msg " + e.getalias() + " " + e.getUID() + " " + e.getmsgnum() + " " + e.getmsgparam() + " " + e.getmsgtext());
  }
  public void handleServerMessage(MVCHATEvent4 e) { add("server " + e.gettype() + " " + e.getmsgtext()); }
  public void handleSystemMessage(String from, int id, Object[] p) { add("sys " + from + " " + id + " " + Arrays.deepToString(p)); }
  public void handleFoundInDatabase(String uid, boolean found) { add("exists " + uid + " " + found); }
  public void handleFoundInDatabase(String name, String uid, boolean found) { add("userid " + name + " " + uid + " " + found); }
  public void handleFoundOnline(String uid, boolean found) { add("online " + uid + " " + found); }
  /**
   * Watch event text spans lines; replacing newlines with ';' keeps it on one line, e.g. "watch
   * wil(wil) : 0;wyn(wyn) : 0;".
   */
  public void handleWatch(MVCHATWatchEvent e) { add("watch " + e.toString().replace('\n', ';')); }
  public void handleUserChange(MVCHATEvent11 e) { add("change " + e.getname() + " " + e.getUID() + " " + e.getexisting()); }
  public void handleJoinedConference(MVCHATEvent12 e) { add("conf " + e.getID() + " " + e.getDeleted()); }
  public void handleInvitation(MVCHATInvitationEvent e) { add("invite " + e.getID() + " " + e.getFromAlias() + " " + e.getMsgText()); }
  public void handleInvitationCancel(MVCHATInvitationEvent e) { add("cancel " + e.getID() + " " + e.getFromAlias()); }
  public void handleAcceptedConference(MVCHATEvent14 e) { add("accepted " + e.getflag() + " " + e.getfromalias() + " " + e.getusrmsg()); }
  public void handleConferenceMessage(MVCHATEvent15 e) { add("confmsg " + e.getfromalias() + " " + e.getusrmsg()); }
  public void handleModeratorListEvent(MVCHATEvent18 e) { add("mods " + e.getmoderators()); }
  /**
   * A positive ms means heartbeats are overdue, zero or less that they are answered again, giving
   * "lost true" or "lost false".
   */
  public void handleLostHeartbeat(long ms) { add("lost " + (ms > 0)); }
  public void handleFirewallNotify(boolean open) { add("firewall " + open); }
  public void handleCanTalkEvent(MVCHATEvent2 e) { add("cantalk " + e.getonoff()); }
  public void handleMikeActive(MVCHATEvent3 e) { add("mike " + e.getstate()); }
  /**
   * Keeps the latest recording for playbackVoicemail; the line records only its length.
   */
  public void handleVoicemailRecording(int id, byte[] data) { voicemail = data; add("voicemail " + data.length); }
}
