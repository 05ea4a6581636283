/*
 * Drives LordeRel users (Bot) and plain MVCHAT users (Chat) against the in-process ChatServer that
 * Client.server starts on Client.PORT, and checks the events each side records. Each listener
 * callback turns an event into one space-separated line in its Q, and the tests wait for those
 * lines by prefix, so line formats and awaited prefixes must change together. A Bot has to exist
 * before a Chat, because only Bot's constructor starts the server.
 */
package lorderel;

import obbetec.Client;
import obbetec.MVChatBean.*;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** LordeRel against the chat server stand-in; the helpers serve GalvoRioTest too. */
public class LordeRelTest {
  /** Events as lines; await takes the first one starting with p. */
  public static class Q {
    final List<String> l = new ArrayList<>();
    /**
     * add needs at least one value: each part is joined with a leading space and substring(1)
     * drops the first space, so ("sys", "x", 7) gives "sys x 7" and ("+a") gives "+a".
     */
    synchronized void add(Object... v) { String s = ""; for (Object o : v) s += " " + o; l.add(s.substring(1)); notifyAll(); }
    public synchronized String await(String p) throws InterruptedException {
      // Rescans every 100 ms for up to 10 s; wait releases the monitor so add can append, and its
      // notifyAll wakes the scan early. Unlike Client.await, lines that do not match stay in l for
      // later calls and for direct checks of l.
      for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; wait(100))
        for (int i = 0; i < l.size(); i++) if (l.get(i).startsWith(p)) return l.remove(i);
      // fail throws, so this return only satisfies the compiler.
      return fail("no event " + p + " in " + l);
    }
  }

  /** A LordeRel user (uid = alias; pw null: alias@system). */
  public static class Bot extends LordeRelAdapter {
    public final Q q = new Q();
    public final LordeRel r;
    public Bot(String alias, String pw) throws Exception {
      Client.server();
      String h = "127.0.0.1";
      // With pw null the two-argument constructor is used; sendFormsAndAliasAtSystem expects such
      // a user's uid to arrive as alias@system.
      r = pw == null ? new LordeRel(h, alias) : new LordeRel(h, alias, alias, pw);
      r.addListener(this);
      r.connect();
      // Tests rely on the connection being up once the constructor returns.
      assertTrue(r.waitForConnect(10000));
    }
    public void systemMessage(String from, int type, Object[] p) { q.add("sys", from, type, Arrays.toString(p)); }
    public void userMessage(String from, String uid, int type, int param, byte[] d) {
      q.add("msg", from, uid, type, param, new String(d));
    }
    public void participantUpdate(String a, boolean in) { q.add((in ? "+" : "-") + a); }
    public void invitation(int id, String a) { q.add("invite", a, id); }
    public void watch(String n, boolean on) { q.add("watch", n, on); }
    public void found(String n, boolean found) { q.add("found", n, found); }
  }

  /** An MVCHAT user in a group (a Bot starts the server), for invite, hold, group list. */
  public static class Chat extends MVCHATAdapter {
    public final Q q = new Q();
    public final MVCHAT m = new MVCHAT();
    public Chat(String uid, String group) throws Exception {
      m.addMVCHATListener(this);
      m.connect("127.0.0.1", Client.PORT);
      // Login is sent only after the connected event; the hash "h" registers the uid with the
      // server's AuthBot on first use.
      q.await("conn 1");
      m.login(uid, uid, "h");
      m.joinGroup(group, "", "");
    }
    public void handleConnectionEvent(MVCHATEvent7 e) { q.add("conn", e.getstate()); }
    public void handleAcceptedConference(MVCHATEvent14 e) { q.add("accepted", e.getflag(), e.getfromalias()); }
    public void handleGroupListUpdate(MVCHATGroupEvent e) { q.add("groups", e.getLength()); }
  }

  @Test
  void participantDifferencesAcceptReject() throws Exception {
    Bot a = new Bot("lpa", "pw"), b = new Bot("lpb", "pw");
    Chat host = new Chat("lph", "/lr/p");
    a.r.joinGroup("/lr/p", "", "");
    a.q.await("+lpa");
    host.m.invite("lpb", 0, "");
    // The prefix "invite lph " is 11 characters, so substring(11) leaves the id: "invite lph 5"
    // gives 5.
    int id = Integer.parseInt(b.q.await("invite lph ").substring(11));
    b.r.accept(id, false);
    host.q.await("accepted false lpb");
    host.m.invite("lpb", 0, "");
    // The second invitation to the same group carries the same id, because the server uses the
    // group's id as the conference id.
    b.q.await("invite lph " + id);
    b.r.accept(id, true);
    host.q.await("accepted true lpb");
    b.r.leaveGroup();
    a.q.await("-lpb");
    host.m.putOnHold(id, 0, "");
    a.q.await("-lph");
    a.r.leaveGroup();
    a.q.await("-lpa");
    // Every awaited line was removed from l, so only the unawaited joins remain; sorting makes the
    // check independent of arrival order.
    a.q.l.sort(null);
    assertEquals(List.of("+lpb", "+lph"), a.q.l); // no invitee nor held one counted
  }

  @Test
  void watchAndDisconnect() throws Exception {
    Bot w = new Bot("lwa", "pw");
    w.r.addWatch("lwb");
    w.q.await("watch lwb false");
    Bot v = new Bot("lwb", "pw");
    w.q.await("watch lwb true");
    v.r.disconnect();
    w.q.await("watch lwb false");
    w.r.removeWatch("lwb");
    w.r.addWatch("lwc");
    // The first watch line after removing lwb must be about lwc, so no late lwb event may be
    // queued ahead of it.
    assertEquals("watch lwc false", w.q.await("watch"));
  }

  @Test
  void sendFormsAndAliasAtSystem() throws Exception {
    Bot a = new Bot("lsa", "pw"), b = new Bot("lsb", "pw"), c = new Bot("lsc", null);
    c.r.send("lsb", 8, 1, "hi");
    b.q.await("msg lsc lsc@system 8 1 hi");
    byte[] abc = "ABC".getBytes();
    a.r.send(new String[] {"lsb", "lsc"}, 3, 1, "many");
    a.r.send(new String[] {"lsb"}, 4, 2, abc, 2);
    a.r.send("lsb", 5, 3, abc, 1);
    a.r.send("lsb", 6, 4, abc);
    a.r.send("lsb", 7, 5);
    c.q.await("msg lsa lsa 3 1 many");
    // Q.await takes the earliest match, so this also checks that b receives the sends in the order
    // made; the lengths cut the data to "AB" and "A", and the last send carries no data.
    for (String m : new String[] {"3 1 many", "4 2 AB", "5 3 A", "6 4 ABC", "7 5 "})
      assertEquals("msg lsa lsa " + m, b.q.await("msg lsa"));
  }

  @Test
  void systemMessagesAndUserCheck() throws Exception {
    Bot a = new Bot("lya", "pw"), b = new Bot("lyb", "pw");
    String[] secret = {"secret", "two"};
    b.r.sendEncryptedSystemMessage("authbot1", 7, secret);
    b.q.await("sys authbot1 7 [OK]");
    a.r.checkUserExists("lyb");
    a.q.await("found lyb true");
    a.r.sendSystemMessage("lyb", 42, new Object[] {"x", 5});
    b.q.await("sys lya 42 [x, 5]");
    // decrypted is shared by every test on the server, so any entry equal to the sent strings is
    // enough.
    assertTrue(Client.server().authbot.decrypted.stream().anyMatch(x -> Arrays.equals(x, secret)));
  }
}
