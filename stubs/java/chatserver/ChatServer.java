/*
 * Stand-in for the chat server (a small replacement, not the real server): speaks the wire protocol of
 * obbetec.ObbeTec (framing and Pack/Unpack encodings) over TCP (one thread per client) and UDP on 127.0.0.1. Keeps users, groups,
 * watch and block lists, statuses, conferences and moderator lists in memory; holds the authbot1 and
 * billing1 stand-ins. Run: java -cp target/classes chatserver.ChatServer [port] (default 12011).
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ChatServer {
  static final int AUDIO = 0, QUIT = 1, SETNAME = 2, SETUID = 3, GETNAMES = 5, USERID = 6, JOINGROUP = 7,
    GETGROUPS = 8, USERMSG = 9, SERVERMSG = 10, USERSEARCH = 11, HEARTBEAT = 12, WATCH = 13, VERSION = 14,
    JOINEDCONF = 18, INVITATION = 19, ACCEPTED = 20, CONFMSG = 21, BLOCK = 22, USERSTATUS = 23,
    MODERATOR = 24, MODERATORLIST = 25, CANTALK = 26, LOGIN = 27, SERVERADDR = 29, SYSMSG = 30;
  static final int F_ONHOLD = 1, F_INVITED = 2, F_MODERATOR = 8, F_OWNER = 0x10, F_BUSY = 0x100, F_HAND = 0x200;

  /** Test switch: false leaves TCP and UDP heartbeats unanswered. */
  public volatile boolean answerHeartbeats = true;
  public final AuthBot authbot = new AuthBot();
  public final Billing billing = new Billing();

  private final int port;
  private ServerSocket ss;
  private DatagramSocket udp;
  private final List<Client> clients = new ArrayList<>();
  private final Map<String, Group> groups = new LinkedHashMap<>();
  private int nextClient = 1, nextGroup = 1;

  public ChatServer(int port) { this.port = port; }

  public static void main(String[] args) throws Exception {
    ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 12011);
    s.start();
    System.out.println("chat server stand-in on 127.0.0.1:" + s.getPort() + ", UDP " + s.udp.getLocalPort());
    Thread.currentThread().join(); // serve until killed
  }

  /** Binds TCP port (0: any free one) and a free UDP port on 127.0.0.1, serves on daemon threads. */
  public void start() throws IOException {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    ss = new ServerSocket(port, 50, lo);
    udp = new DatagramSocket(0, lo);
    daemon(() -> {
      try {
        while (true) {
          Socket s = ss.accept();
          synchronized (this) { daemon(new Client(nextClient++, s)); }
        }
      } catch (IOException e) { /* stopped */ }
    });
    daemon(this::udpLoop);
  }

  public int getPort() { return ss.getLocalPort(); }

  public void stop() {
    try { ss.close(); } catch (IOException e) { }
    udp.close();
    synchronized (this) { for (Client c : clients) c.close(); }
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r, "chatserver");
    t.setDaemon(true);
    t.start();
  }

  static class Group {
    final String name;
    final int id;
    final Map<Client, Integer> members = new LinkedHashMap<>(); // full members and invitees, with flags
    Set<String> mods = new HashSet<>();
    Client inviter;
    Group(String name, int id) { this.name = name; this.id = id; }
  }

  class Client implements Runnable {
    final int id;
    final Socket sock;
    final OutputStream out;
    String uid = "", alias = "";
    int status;
    boolean refused;
    Group group;
    SocketAddress udpAddr;
    final Set<String> watch = new LinkedHashSet<>(), block = new LinkedHashSet<>();

    Client(int id, Socket sock) throws IOException {
      this.id = id;
      this.sock = sock;
      out = sock.getOutputStream();
    }

    boolean is(String name) { return name.length() > 0 && (name.equals(alias) || name.equals(uid)); }

    void send(int cmd, W w) {
      byte[] p = w == null ? new byte[0] : w.bytes();
      byte[] f = new W().d(p.length + 3).b(cmd).s(p.length).raw(p).bytes();
      synchronized (out) {
        try { out.write(f); out.flush(); } catch (IOException e) { }
      }
    }

    void sendSys(String from, int kind, Object... params) { send(SYSMSG, new W().C(from).d(kind).F(params)); }

    void close() { try { sock.close(); } catch (IOException e) { } }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(sock.getInputStream());
        byte[] hs = new byte[4];
        in.readFully(hs);
        if (hs[0] != 15) throw new IOException("bad protocol version " + hs[0]);
        synchronized (ChatServer.this) { clients.add(this); }
        send(VERSION, new W().s(15).s(1));
        send(USERID, new W().d(id).d(4));
        while (true) {
          int len = Integer.reverseBytes(in.readInt());
          if (len < 3 || len > 3 + 0xFFFF) break;
          byte[] f = new byte[len];
          in.readFully(f);
          R r = new R(f);
          int cmd = r.b();
          r.s();
          if (cmd == QUIT) break;
          synchronized (ChatServer.this) {
            try { handle(this, cmd, r); } catch (RuntimeException e) { System.err.println("chatserver: bad command " + cmd + ": " + e); }
          }
          if (refused) { // let the refusal arrive, then close
            sock.shutdownOutput();
            sock.setSoTimeout(2000);
            while (in.read() >= 0) ;
            break;
          }
        }
      } catch (IOException e) { /* gone */ }
      synchronized (ChatServer.this) { if (clients.remove(this)) gone(this); }
      close();
    }
  }

  // ---- command handling, always under the server's lock ----

  private void handle(Client c, int cmd, R r) {
    Group g = c.group;
    switch (cmd) {
      case SETNAME: c.alias = r.C(); if (g != null) names(g); break;
      case SETUID: c.uid = r.C(); break;
      case JOINGROUP: join(c, r.C()); break;
      case GETGROUPS: {
        String mask = r.C();
        StringBuilder sb = new StringBuilder();
        for (Group x : groups.values())
          if (mask.equals("1") || x.name.contains(mask)) sb.append(x.name).append('\t').append(full(x).size()).append("\t0\n");
        c.send(GETGROUPS, new W().C(sb.toString()));
        break;
      }
      case USERMSG: {
        List<String> to = new ArrayList<>();
        for (int n = r.s(); n > 0; n--) to.add(r.C());
        int kind = r.d(), flags = r.d();
        byte[] data = r.A();
        for (String t : to) {
          Client x = find(t);
          if (x == null) c.send(SERVERMSG, new W().d(1).d(0).C("No such user: " + t));
          else if (!blocks(x, c)) x.send(USERMSG, new W().C(c.alias).C(c.uid).d(kind).d(flags).A(data));
        }
        break;
      }
      case USERSEARCH: {
        String n = r.C();
        Client x = find(n);
        c.send(USERSEARCH, new W().C(n).b(x != null && !blocks(x, c) ? 1 : 0));
        break;
      }
      case HEARTBEAT: if (answerHeartbeats) c.send(HEARTBEAT, new W().raw(r.rest())); break;
      case WATCH: case BLOCK: {
        int g3 = r.d();
        Set<String> set = cmd == WATCH ? c.watch : c.block;
        List<String> n = r.names();
        if (g3 == 2) set.removeAll(n);
        else { if (g3 != 1) set.clear(); set.addAll(n); }
        if (cmd == WATCH) watchReply(c);
        break;
      }
      case USERSTATUS: c.status = r.d(); tellWatchers(c, c.status + 1); break;
      case MODERATOR: moderator(c, r.b(), r); break;
      case MODERATORLIST: {
        r.d(); r.d();
        List<String> n = r.names();
        if (g != null) {
          g.mods = new HashSet<>(n);
          for (Map.Entry<Client, Integer> e : g.members.entrySet()) {
            Client x = e.getKey();
            boolean m = g.mods.contains(x.alias) || g.mods.contains(x.uid);
            e.setValue(m ? e.getValue() | F_MODERATOR : e.getValue() & ~F_MODERATOR);
          }
          names(g);
        }
        c.send(MODERATOR, new W().b(4).C(String.join(",", n)));
        break;
      }
      case INVITATION: invitation(c, r.b(), r.C(), r.d(), r.C(), r.names()); break;
      case ACCEPTED: accepted(c, r.d(), r.b(), r.d(), r.C()); break;
      case SYSMSG: {
        String to = r.C();
        int kind = r.d();
        byte[] raw = r.rest();
        if (to.equals("authbot1")) authbot.handle(c, kind, new R(raw).F());
        else if (to.equals("billing1")) billing.handle(c, kind);
        else {
          Client x = find(to);
          if (x != null && !blocks(x, c)) x.send(SYSMSG, new W().C(c.alias).d(kind).raw(raw));
        }
        break;
      }
      case AUDIO: relay(c, r.rest()); break;
      case LOGIN: {
        String uid = r.C(), alias = r.C(), hash = r.C(), buddies = r.C();
        if (!authbot.login(uid, alias, hash)) {
          c.send(SERVERMSG, new W().d(2).d(1).C("Login refused: wrong password"));
          c.refused = true;
          break;
        }
        c.uid = uid;
        c.alias = alias;
        authbot.sendKey(c);
        c.send(SETNAME, new W().C(alias));
        c.watch.addAll(split(buddies));
        watchReply(c);
        tellWatchers(c, c.status + 1);
        c.send(SERVERADDR, new W().C("127.0.0.1").d(udp.getLocalPort()));
        break;
      }
      default: // other commands (options, echo back) need no answer
    }
  }

  private Client find(String name) {
    for (Client x : clients) if (name.length() > 0 && name.equals(x.alias)) return x;
    for (Client x : clients) if (x.is(name)) return x;
    return null;
  }

  private static boolean blocks(Client x, Client from) {
    return x.block.contains(from.alias) || x.block.contains(from.uid);
  }

  private static List<Client> full(Group g) {
    List<Client> l = new ArrayList<>();
    for (Client x : g.members.keySet()) if (x.group == g) l.add(x);
    return l;
  }

  /** Sends the participant list (with invitees) to the group's members. */
  private void names(Group g) {
    W w = new W().s(g.members.size());
    for (Map.Entry<Client, Integer> e : g.members.entrySet())
      w.d(e.getKey().id).d(e.getValue()).C(e.getKey().alias).C(e.getKey().uid);
    for (Client x : full(g)) x.send(GETNAMES, w);
  }

  /** Leaves the current group, then joins name (created if new) unless it is empty. */
  private void join(Client c, String name) {
    drop(c, c.group);
    if (name.length() == 0) { c.send(JOINGROUP, new W().C("").d(0)); return; }
    Group g = groups.get(name);
    if (g == null) groups.put(name, g = new Group(name, nextGroup++));
    Integer f = g.members.get(c);
    int flags = f != null ? f & ~F_INVITED : full(g).isEmpty() ? F_OWNER : 0;
    if (g.mods.contains(c.alias) || g.mods.contains(c.uid)) flags |= F_MODERATOR;
    g.members.put(c, flags);
    c.group = g;
    c.send(JOINGROUP, new W().C(name).d(0));
    boolean busy = false;
    for (Client x : full(g)) busy |= x != c && (g.members.get(x) & F_BUSY) != 0;
    c.send(CANTALK, new W().b(busy ? 0 : 1));
    names(g);
  }

  /** Takes c off g's list; a group without full members is removed. */
  private void drop(Client c, Group g) {
    if (g == null || g.members.remove(c) == null) return;
    if (c.group == g) c.group = null;
    if (full(g).isEmpty()) groups.remove(g.name);
    else names(g);
  }

  private void gone(Client c) {
    drop(c, c.group);
    for (Group g : new ArrayList<>(groups.values())) drop(c, g);
    tellWatchers(c, 0);
  }

  private static W watchEntry(W w, Client x, String name, int st) {
    return x != null ? w.C(x.alias).C(x.uid).d(st) : w.C(name).C(name).d(0);
  }

  private void watchReply(Client c) {
    W w = new W().s(c.watch.size());
    for (String n : c.watch) { Client x = find(n); watchEntry(w, x, n, x == null ? 0 : x.status + 1); }
    c.send(WATCH, w);
  }

  private void tellWatchers(Client c, int st) {
    for (Client x : clients)
      if (x.watch.contains(c.alias) || x.watch.contains(c.uid)) x.send(WATCH, watchEntry(new W().s(1), c, null, st));
  }

  private void moderator(Client c, int sub, R r) {
    Group g = c.group;
    if (g == null) return;
    int f = g.members.get(c);
    if (sub == 2) { // disband
      if ((f & (F_OWNER | F_MODERATOR)) == 0) return;
      for (Client x : full(g)) { x.group = null; x.send(JOINGROUP, new W().C("").d(0)); }
      groups.remove(g.name);
      return;
    }
    int on = r.b();
    if (sub == 11) f = f & ~0xf000 | (on & 0xf) << 12;
    else if (sub == 9) {
      f = on != 0 ? f | F_BUSY : f & ~F_BUSY;
      for (Client x : full(g)) if (x != c) x.send(CANTALK, new W().b(on != 0 ? 0 : 1));
    } else if (sub == 10) f = on != 0 ? f | F_HAND : f & ~F_HAND;
    else return;
    g.members.put(c, f);
    names(g);
  }

  private void invitation(Client c, int invite, String modId, int prio, String msg, List<String> users) {
    if (c.group == null) {
      if (invite == 0) return;
      join(c, "conf" + nextGroup);
    }
    Group g = c.group;
    if (invite != 0) g.inviter = c;
    W w = new W().b(invite).d(g.id).C(c.alias).C(c.uid).d(prio).C(modId).C(msg);
    for (String u : users) {
      Client x = find(u);
      if (x == null || x.group == g) continue;
      if (invite != 0) g.members.put(x, F_INVITED);
      else if (g.members.remove(x) == null) continue;
      x.send(INVITATION, w);
    }
    names(g);
  }

  private void accepted(Client c, int confId, int action, int reason, String msg) {
    Group g = null;
    for (Group x : groups.values()) if (x.id == confId) g = x;
    if (g == null || !g.members.containsKey(c)) return;
    W ans = new W().b(action == 0 ? 1 : 0).C(c.alias).C(c.uid).d(confId).d(reason).C(msg);
    if (action == 0) {
      join(c, g.name);
      c.send(JOINEDCONF, new W().d(confId).b(0).b(1));
    } else if (action == 1) {
      boolean wasFull = c.group == g;
      drop(c, g);
      if (wasFull) {
        c.send(JOINGROUP, new W().C("").d(0));
        c.send(JOINEDCONF, new W().d(confId).b(0).b(0));
      }
    } else if (action == 3) {
      g.members.put(c, g.members.get(c) ^ F_ONHOLD);
      names(g);
    } else return;
    if (action != 3 && g.inviter != null && g.inviter != c && clients.contains(g.inviter)) g.inviter.send(ACCEPTED, ans);
    if (msg.length() > 0)
      for (Client x : full(g)) if (x != c) x.send(CONFMSG, new W().C(c.alias).C(c.uid).d(reason).C(msg));
  }

  /** Audio to the other members of c's group: over UDP where a member's address is known, else TCP. */
  private void relay(Client c, byte[] audio) {
    if (c.group == null) return;
    byte[] tcp = new W().d(c.id).raw(audio).bytes();
    byte[] dg = new W().d(c.id).b(AUDIO).raw(tcp).bytes();
    for (Client x : full(c.group)) {
      if (x == c) continue;
      if (x.udpAddr == null) x.send(AUDIO, new W().raw(tcp));
      else try { udp.send(new DatagramPacket(dg, dg.length, x.udpAddr)); } catch (IOException e) { }
    }
  }

  /** Datagrams: d clientid, b cmd, payload. Heartbeats are echoed, audio relayed. */
  private void udpLoop() {
    byte[] b = new byte[0x10000];
    while (true) {
      DatagramPacket p = new DatagramPacket(b, b.length);
      try { udp.receive(p); } catch (IOException e) { return; }
      R r = new R(Arrays.copyOf(b, p.getLength()));
      try {
        int id = r.d(), cmd = r.b();
        synchronized (this) {
          Client c = null;
          for (Client x : clients) if (x.id == id) c = x;
          if (c == null) continue;
          c.udpAddr = p.getSocketAddress();
          if (cmd == HEARTBEAT && answerHeartbeats) udp.send(new DatagramPacket(r.a, r.a.length, c.udpAddr));
          else if (cmd == AUDIO) relay(c, r.rest());
        }
      } catch (IOException | RuntimeException e) { /* short or lost datagram */ }
    }
  }

  static List<String> split(String s) {
    List<String> l = new ArrayList<>();
    for (String n : s.split(",")) if (n.trim().length() > 0) l.add(n.trim());
    return l;
  }

  /** Writer of the little-endian encodings (b s d C A F). */
  static class W {
    private final ByteArrayOutputStream o = new ByteArrayOutputStream();
    W b(int v) { o.write(v); return this; }
    W s(int v) { return b(v).b(v >> 8); }
    W d(int v) { return s(v).s(v >> 16); }
    W raw(byte[] a) { o.write(a, 0, a.length); return this; }
    W A(byte[] a) { return (a.length < 255 ? b(a.length) : b(255).s(a.length)).raw(a); }
    W C(String x) { return A(x.getBytes(ISO_8859_1)); }
    W F(Object... v) {
      StringBuilder f = new StringBuilder();
      W p = new W();
      for (Object x : v) {
        if (x instanceof String) { f.append('C'); p.C((String) x); }
        else if (x instanceof byte[]) { f.append('A'); p.A((byte[]) x); }
        else { f.append('d'); p.d((Integer) x); }
      }
      return C(f.toString()).raw(p.bytes());
    }
    byte[] bytes() { return o.toByteArray(); }
  }

  /** Reader of the same encodings; overruns throw. */
  static class R {
    final byte[] a;
    int p;
    R(byte[] a) { this.a = a; }
    int b() { return a[p++] & 255; }
    int s() { return b() | b() << 8; }
    int d() { return s() | s() << 16; }
    byte[] A() {
      int n = b();
      if (n == 255) n = s();
      if (p + n > a.length) throw new IndexOutOfBoundsException("counted field overruns the packet");
      p += n;
      return Arrays.copyOfRange(a, p - n, p);
    }
    String C() { return new String(A(), ISO_8859_1); }
    byte[] rest() { byte[] r = Arrays.copyOfRange(a, p, a.length); p = a.length; return r; }
    /** [C name]*, each possibly a comma list. */
    List<String> names() {
      List<String> l = new ArrayList<>();
      for (int n = s(); n > 0; n--) l.addAll(split(C()));
      return l;
    }
    Object[] F() {
      String f = C();
      Object[] v = new Object[f.length()];
      for (int i = 0; i < v.length; i++)
        switch (f.charAt(i)) {
          case 's': v[i] = s(); break;
          case 'd': v[i] = d(); break;
          case 'b': v[i] = b(); break;
          case 'A': case 'a': v[i] = A(); break;
          default: v[i] = C();
        }
      return v;
    }
  }
}
