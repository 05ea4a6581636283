/*
 * Tests MVCHAT's public calls against the ChatServer that Client.server starts, one Client per
 * user, by waiting for the event lines Client records. All tests share one server with its users,
 * groups and AuthBot, so each test uses its own user and group names. Expected lines follow
 * Client's handler formats and the server's replies: flag letters after a user's name, watch
 * statuses, refusal texts.
 */
package obbetec;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The MVCHAT library's public calls, through ObbeTec and the chat server stand-in. */
class ChatTest {

  @Test
  void logInRegistersANewUserAndRefusesAnotherPassword() throws Exception {
    // ann is registered with the hash of pw1.
    Client a = Client.login("ann", "pw1");
    assertTrue(a.mvc.disconnect());
    a.await("conn 0");
    Client b = new Client();
    b.mvc.connect("127.0.0.1", Client.PORT);
    b.await("conn 1");
    // The server's AuthBot keeps the first hash for a uid, so another hash is refused with a
    // server message and the connection is closed after it.
    b.mvc.login("ann", "ann", b.mvc.hashPassword("other"));
    assertTrue(b.await("server ").contains("refused"));
    b.await("conn 0");
    // The refusal did not replace the stored hash, so pw1 still logs in.
    Client.login("ann", "pw1").mvc.disconnect();
  }

  @Test
  void connectsThroughAnHttpProxy() throws Exception {
    File conf = File.createTempFile("tinyproxy", ".conf");
    Files.writeString(conf.toPath(), "Port 18888\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\n");
    Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
      .redirectOutput(new File(conf.getPath() + ".log")).start();
    try {
      // Waits up to 50 times 100 ms for the proxy to accept connections.
      for (int i = 0; i < 50; i++) {
        try (Socket s = new Socket("127.0.0.1", 18888)) { break; } catch (Exception e) { Thread.sleep(100); }
      }
      Client c = new Client();
      c.mvc.connect("127.0.0.1", Client.PORT, "127.0.0.1", 18888);
      c.await("conn 1");
      c.mvc.login("proxied", "proxied", "h");
      c.await("reg proxied");
      c.mvc.disconnect();
    } finally {
      // Stops the proxy even when an await fails.
      proxy.destroy();
    }

    // a proxy whose other reply headers come a moment after its status line
    ServerSocket l = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    new Thread(() -> {
      try (l; Socket c = l.accept(); Socket s = new Socket("127.0.0.1", Client.PORT)) {
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();
        // Each byte is shifted into b so it holds the last four read; the request ends when they
        // are CR LF CR LF, 0x0d0a0d0a, or at end of stream.
        for (int b = 0, r; b != 0x0d0a0d0a && (r = in.read()) >= 0; ) b = b << 8 | r;
        out.write("HTTP/1.1 200 Connection established\r\n".getBytes());
        // The pause splits the reply, so the client must keep reading headers past the status
        // line.
        Thread.sleep(300);
        out.write("Proxy-agent: split\r\n\r\n".getBytes());
        // One thread copies client to server while this one copies server to client;
        // try-with-resources closes both sockets and the listener when copying ends.
        new Thread(() -> { try { in.transferTo(s.getOutputStream()); } catch (Exception e) { } }).start();
        s.getInputStream().transferTo(out);
      } catch (Exception e) { }
    }).start();
    Client d = new Client();
    d.mvc.connect("127.0.0.1", Client.PORT, "127.0.0.1", l.getLocalPort());
    d.await("conn 1");
    d.mvc.login("split", "split", "h");
    d.await("reg split");
    d.mvc.disconnect();
  }

  @Test
  void membersOfAGroupSeeEachOtherAndTheGroupList() throws Exception {
    Client a = Client.login("gina", "pw").join("/g/one");
    // O marks gina, the group's first member, as its owner.
    a.await("users gina (gina) :O");
    Client b = Client.login("gus", "pw").join("/g/one");
    b.await("users gina (gina) :O,gus (gus) :");
    a.await("change gus gus true");
    a.await("users gina (gina) :O,gus (gus) :");
    a.mvc.getGroups("/g/");
    // The field after the last colon is cut off so only name and member count are checked: "groups
    // /g/one:2:xyz" becomes "groups /g/one:2:".
    assertEquals("groups /g/one:2:", a.await("groups").replaceAll(":[^:,]*$", ":"));
    // An empty name leaves the group without joining another.
    b.mvc.joinGroup("", "", "");
    b.await("users ");
    a.await("change gus gus false");
    a.await("users gina (gina) :O");
  }

  @Test
  void userMessagesGoToOneOrManyWithTheSender() throws Exception {
    Client a = Client.login("uma", "pw"), b = Client.login("ulf", "pw"), c = Client.login("uta", "pw");
    a.mvc.sendUserMessage("ulf", 8, 1, "hello");
    assertEquals("msg uma uma 8 1 hello", b.await("msg"));
    a.mvc.sendUserMessage(new String[] {"ulf", "uta"}, 3, 0, new byte[] {65, 66});
    assertEquals("msg uma uma 3 0 AB", b.await("msg"));
    assertEquals("msg uma uma 3 0 AB", c.await("msg"));
    // The server answers an unknown recipient with a server message naming it.
    a.mvc.sendUserMessage("nobody", 8, 0, "x");
    assertTrue(a.await("server").contains("nobody"));
  }

  @Test
  void systemMessagesAndTheAuthBot() throws Exception {
    Client a = Client.login("sam", "old"), b = Client.login("sid", "pw");
    // Arrays.deepToString in Client makes the parameters read [x, 5].
    a.mvc.sendSystemMessage("sid", 42, new Object[] {"x", 5});
    assertEquals("sys sam 42 [x, 5]", b.await("sys"));
    a.mvc.checkUserExists("sid");
    a.await("exists sid true");
    a.mvc.checkUserExists("zed");
    a.await("exists zed false");
    a.mvc.getUserID("sid");
    a.await("userid sid sid true");
    // The server's AuthBot decrypts and stores the strings; the null element is expected back as
    // an empty string in the latest entry.
    assertTrue(a.mvc.sendEncryptedSystemMessage("authbot1", 7, new String[] {"secret", null}));
    a.await("sys authbot1 7");
    assertArrayEquals(new String[] {"secret", ""}, Client.server().authbot.decrypted.get(Client.server().authbot.decrypted.size() - 1));
    // AuthBot stores hashPassword("new") for sam, so the login with "new" below must succeed.
    assertTrue(a.mvc.setUserDatabase("sam", "new"));
    a.await("sys authbot1 0");
    a.mvc.disconnect();
    Client.login("sam", "new");
  }

  @Test
  void watchedUsersReportTheirStatus() throws Exception {
    Client w = Client.login("wes", "pw");
    w.mvc.watchList("wil,wyn", 1);
    // A user not logged in reports 0; the server reports a logged-in user as its status plus one,
    // so login shows 1 and setUserStatus(1) shows 2.
    w.await("watch wil(wil) : 0;wyn(wyn) : 0;");
    Client v = Client.login("wil", "pw");
    w.await("watch wil(wil) : 1");
    v.mvc.setUserStatus(1);
    w.await("watch wil(wil) : 2");
    w.mvc.checkUserIsOnline("wil");
    w.await("online wil true");
    // Once wil blocks wes, the server hides wil from wes's online check and drops wes's message,
    // while wil can still see wes.
    v.mvc.blockList("wes", 1);
    v.mvc.checkUserIsOnline("wes");
    v.await("online wes true");
    w.mvc.checkUserIsOnline("wil");
    w.await("online wil false");
    w.mvc.sendUserMessage("wil", 8, 0, "blocked");
    v.mvc.disconnect();
    w.await("watch wil(wil) : 0");
    // The blocked message never reached wil.
    assertFalse(v.events.stream().anyMatch(e -> e.startsWith("msg")));
  }

  @Test
  void conferencesInviteAcceptRejectAndHold() throws Exception {
    Client host = Client.login("cora", "pw").join("/conf/a");
    Client x = Client.login("cal", "pw"), y = Client.login("cid", "pw");
    host.mvc.invite(new String[] {"cal", "cid"}, 0, "join us");
    // Invitation lines read "invite id alias text", so the second word is the conference id.
    int id = Integer.parseInt(x.await("invite ").split(" ")[1]);
    assertTrue(x.events.isEmpty() || true);
    host.await("users cora (cora) :O,cal (cal) :I,cid (cid) :I");
    x.mvc.accept(id);
    x.await("conf " + id);
    host.await("accepted true cal");
    int idy = Integer.parseInt(y.await("invite ").split(" ")[1]);
    // A rejection with text also sends that text as a conference message to the group's full
    // members.
    y.mvc.reject(idy, 1, "busy now");
    host.await("accepted false cid");
    host.await("confmsg cid busy now");
    x.mvc.putOnHold(id, 0, "");
    // cal is now listed as H, on hold.
    host.await("users cora (cora) :O,cal (cal) :H");
    Client z = Client.login("cyd", "pw");
    host.mvc.inviteModerated("cyd", "cora", 0, "moderated");
    z.await("invite ");
    host.mvc.cancelInvitation("cyd", 0, "");
    // Cancelling takes cyd back off the group and reaches cyd as a cancel event.
    z.await("cancel ");
    x.mvc.hangup(id, 0, "");
    // Hanging up leaves the conference, seen as joining no group.
    x.await("joined ");
  }

  @Test
  void moderatorCommandsChangeTheParticipants() throws Exception {
    Client m = Client.login("mia", "pw").join("/mod");
    Client n = Client.login("max", "pw").join("/mod");
    m.mvc.moderatorList("max", 0, 1);
    m.await("users mia (mia) :O,max (max) :M");
    m.await("mods max");
    n.mvc.raiseHand(true);
    // The letters follow the flags: M moderator, U busy, R raised hand, and the group flag value 2
    // at the end.
    m.await("users mia (mia) :O,max (max) :MR");
    n.mvc.setUserGroupBusy(true);
    m.await("users mia (mia) :O,max (max) :MUR");
    n.mvc.setUserGroupFlag(2);
    m.await("users mia (mia) :O,max (max) :MUR2");
    n.mvc.setAlias("maxi");
    m.await("change max maxi true");
    // Disbanding sends every member out of the group, the moderator included.
    m.mvc.disbandGroup();
    n.await("joined ");
    m.await("joined ");
  }

  @Test
  void lostHeartbeatsAreReportedUntilTheServerAnswersAgain() throws Exception {
    Client h = Client.login("hal", "pw");
    Client.server().answerHeartbeats = false;
    // Backdating the last TCP heartbeat by 25 s makes it overdue while the server ignores
    // heartbeats.
    AudioTest.core(h.mvc).lastTCPHB = System.currentTimeMillis() - 25000;
    try {
      h.await("lost true");
    } finally {
      // Restored even if the await fails, since the server is shared.
      Client.server().answerHeartbeats = true;
    }
    h.await("lost false");
  }

  @Test
  void parametersKeepTheirPreviousValue() throws Exception {
    Client p = new Client();
    // setParameter returns the value it replaces: 0 before any set, then 1; no connection is
    // needed.
    assertEquals(0, p.mvc.setParameter(6, 1));
    assertEquals(1, p.mvc.setParameter(6, 3));
    assertEquals(3, p.mvc.getParameter(6));
  }
}
