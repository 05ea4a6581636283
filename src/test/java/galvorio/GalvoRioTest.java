/*
 * Tests GalvoRio against a real x11vnc server on a private Xvfb display. The test class is the
 * robot's listener, so each started, stopped or error event lands as a string in q. The display is
 * started once for the class, while x11vnc is switched per test through vnc. started is the common
 * setup: it needs x11vnc up, starts the robot and joins it to a group, then waits for the started
 * event and for the peer bot to see the robot arrive.
 */
package galvorio;

import lorderel.LordeRelTest.*;
import org.junit.jupiter.api.*;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.*;

import static java.lang.ProcessBuilder.Redirect.DISCARD;
import static org.junit.jupiter.api.Assertions.*;

/** GalvoRio against x11vnc on Xvfb (127.0.0.1:5900) and the chat server stand-in. */
class GalvoRioTest implements GalvoRioListener {
  /**
   * Shared by all tests; vnc is null exactly when x11vnc is not running, which vnc(boolean) relies
   * on.
   */
  static Process x, vnc;
  /**
   * First display number tried; display() raises it past each number whose X lock file exists, so
   * a busy :77 moves the server to :78.
   */
  static int d = 77;
  final BlockingQueue<String> q = new LinkedBlockingQueue<>();

  static Process run(String... cmd) throws Exception {
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(DISCARD).start();
  }

  @BeforeAll
  static void display() throws Exception {
    while (new File("/tmp/.X" + d + "-lock").exists()) d++;
    x = run("Xvfb", ":" + d);
    // Waits up to 100 × 50 ms, about 5 s, for the display's socket file, but does not fail if it
    // never appears.
    for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + d).exists(); i++) Thread.sleep(50);
  }

  @AfterAll
  static void end() throws Exception { vnc(false); x.destroy(); }

  /** Starts x11vnc and waits for its port, or stops it. */
  static void vnc(boolean on) throws Exception {
    // Already in the wanted state, so repeated calls do nothing.
    if (on == (vnc != null)) return;
    if (!on) { vnc.destroyForcibly().waitFor(); vnc = null; return; } // x11vnc may hang on SIGTERM
    vnc = run("x11vnc", "-display", ":" + d, "-forever", "-shared", "-nopw", "-rfbport", "5900", "-localhost");
    // Polls up to 100 times, 100 ms apart, for a TCP connection to the port; the first success
    // returns, and after about 10 s the test fails.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      try (Socket s = new Socket("127.0.0.1", 5900)) { return; } catch (Exception e) { }
    fail("no VNC server");
  }

  GalvoRio robot(String alias) {
    GalvoRio g = new GalvoRio("127.0.0.1", alias, "pw");
    g.addGalvoRioListener(this);
    return g;
  }

  public void handleServerStarted(GalvoRioEvent e) { q.add("started"); }
  public void handleServerStopped(GalvoRioEvent e) { q.add("stopped"); }
  public void handleServerError(GalvoRioEvent e) { q.add(e.toString()); }

  /** A robot started with x11vnc up, in group /gr/alias with p. */
  GalvoRio started(String alias, Bot p) throws Exception {
    String group = "/gr/" + alias;
    vnc(true);
    GalvoRio g = robot(alias);
    assertTrue(g.start("127.0.0.1"));
    g.joinGroup(group, "");
    assertEquals("started", q.poll(30, TimeUnit.SECONDS));
    p.r.joinGroup(group, "", "");
    p.q.await("+" + alias);
    return g;
  }

  @Test
  void startsOrReportsNoVncServer() throws Exception {
    vnc(false);
    assertFalse(robot("gfail").start("127.0.0.1"));
    // With x11vnc off, start returns false and the listener queues an error event; the same setup
    // then succeeds once the server is up.
    assertTrue(q.poll(30, TimeUnit.SECONDS).startsWith("error: VNC server"));
    started("gstart", new Bot("gsa", "pw"));
  }

  @Test
  void sharesTheVncServer() throws Exception {
    Bot p = new Bot("gsp", "pw");
    started("gshare", p);
    String from = "msg gshare gshare@share ";
    p.r.send("gshare", GalvoRio.SUBSCRIBE_MESSAGE, 1);
    p.q.await(from + "51 1");
    p.q.await(from + "60 1 RFB 003.00");
    p.r.send("gshare", GalvoRio.VNC_MESSAGE, 0, "RFB 003.008\n");
    assertEquals(from + "60 1 \1\1", p.q.await(from + "60 1")); // security types: None
    p.r.send("gshare", GalvoRio.SUBSCRIBE_MESSAGE, 0);
    p.q.await(from + "51 0");
    Chat c = new Chat("gsc", "/gr/c");
    p.r.leaveGroup(); // the robot, alone, leaves: its group ends
    for (int i = 50; c.m.getGroups("/gr/gshare") && !c.q.await("groups").equals("groups 0"); Thread.sleep(100))
      assertTrue(--i > 0);
  }

  @Test
  void acceptsListedInviters() throws Exception {
    GalvoRio g = started("ginv", new Bot("gir", "pw"));
    Chat a = new Chat("gia", "/gi/a"), b = new Chat("gib", "/gi/b");
    a.m.invite("ginv", 0, "");
    a.q.await("accepted true ginv");
    g.addInviterToList("gib", true);
    b.m.invite("ginv", 0, "");
    b.q.await("accepted true ginv");
    a.m.invite("ginv", 0, "");
    a.q.await("accepted false ginv");
  }

  @Test
  void stopEndsAll() throws Exception {
    Bot p = new Bot("gtp", "pw");
    GalvoRio g = started("gstop", p);
    p.r.send("gstop", GalvoRio.SUBSCRIBE_MESSAGE, 1);
    p.q.await("msg gstop gstop@share 60 1 RFB");
    g.stop();
    p.q.await("msg gstop gstop@share 51 0");
    p.q.await("-gstop");
    assertEquals("stopped", q.poll(30, TimeUnit.SECONDS));
  }
}
