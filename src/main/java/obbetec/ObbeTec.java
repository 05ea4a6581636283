/*
 * Drives a chat-server connection through a reader thread. Outgoing commands are framed with a
 * length, a command byte and a size, and incoming commands are decoded in the do* handlers, each
 * becoming an MVCHAT event. connect starts the reader thread, which reports through doConnected;
 * on success a PollThread starts, and its heartbeats go out through doHeartbeatSend. On close
 * every connection state field is reset. Microphone frames go to a voicemail buffer while
 * recording, otherwise over UDP once doServerAddr has opened a socket, else over TCP, and received
 * audio from either path reaches audioEventHandler through doAudio.
 */
package obbetec;

import obbetec.MVChatBean.AudioEventListener;
import obbetec.MVChatBean.MVCHAT;
import obbetec.MVChatBean.MicrophoneEventListener;
import obbetec.MVChatBean.ParticipantList;
import obbetec.MVChatBean.WatchList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The core client: sends the FTProtocol commands to the server and handles
 * the commands the reader thread receives, firing the MVCHAT events.
 */

public class ObbeTec implements FTProtocolHandler, FTProtocolCommands, MicrophoneEventListener {

  private MVCHAT mvc;
  /**
   * Non-null from connect until the reader thread reports a close, so only one connection exists
   * at a time; volatile because the reader thread clears it.
   */
  private volatile ObbeTecRXThread rx;
  private PollThread poll;
  /**
   * send refuses while this is false, so no command is queued before doConnected(1).
   */
  private volatile boolean connected = false;
  private int appVersion = 0;
  private String uid;
  private String alias;
  private Hashtable parameters = new Hashtable();
  /**
   * Replaced with a new Vector on each list update, join or close; readers take the reference into
   * a local first.
   */
  private Vector users = new Vector();	// obbetec.User, the participants of our group
  private volatile boolean cantalk = false;
  private boolean mikeActive = false;
  /**
   * Non-null only while recording; handleMicrophoneEvent appends to it instead of sending.
   */
  private Pack voicemail = null;	// frames collected while recording a voicemail
  private DatagramSocket udp;
  private InetAddress udpHost;
  private int udpPort;

  String myIP;
  int myclientid;
  /**
   * Times in milliseconds of the last heartbeat reply on each path; 0 means none yet.
   */
  volatile long lastTCPHB = 0;
  volatile long lastUDPHB = 0;
  volatile boolean usetcp = true;

  public int clientVersion = -1;
  public int controlVersion = 0;
  public AudioEventListener audioEventHandler = null;

  /** Flag letters for the USER_FLG_ bits 0 to 9 (bit 7 is unused). */
  private static final String FLAGLETTERS = "HIBMOTP UR";

  public ObbeTec(MVCHAT mvc) {
    this.mvc = mvc;
  }

  /**
   * Connect to host:port, or with realHost set, through the HTTP proxy at
   * host:port to realHost:realPort. The result arrives as a connection event.
   */

  public boolean connect(String host, int port, String realHost, int realPort) {
    // rx is cleared only when doConnected reports a close, so after disconnect a new connect
    // succeeds only once the thread has finished closing.
    if (rx != null) return false;
    ObbeTecRXThread r;
    if (realHost == null) {
      r = new ObbeTecRXThread(host, port, this, appVersion);
    } else {
      r = new ObbeTecRXThread(realHost, realPort, this, appVersion);
      r.setProxy(host, port);
    }
    // Assigned before start, so a close reported at once by the thread sets rx to null afterwards
    // rather than being overwritten.
    rx = r;
    r.start();
    return true;
  }

  public boolean disconnect() {
    ObbeTecRXThread r = rx;
    if (r == null) return false;
    // Only asks the thread to stop; the connection state is reset later, when doConnected runs.
    r.doStop();
    return true;
  }

  /**
   * Called by the reader thread: 1 when connected, else why it closed.
   */

  void doConnected(int state, String message) {
    // Any state other than 1 is a close.
    if (state == 1) {
      connected = true;
      lastTCPHB = 0;
      poll = new PollThread(this, mvc);
      poll.start();
    } else {
      connected = false;
      // Everything per-connection is reset here so the next connect starts clean.
      rx = null;
      if (poll != null) {
        poll.running = false;
        poll.interrupt();
        poll = null;
      }
      setUDP(0);
      // Closing the socket makes the UDP thread's receive fail, which ends its loop.
      if (udp != null) udp.close();
      udp = null;
      users = new Vector();
      cantalk = false;
      clientVersion = -1;
    }
    // Fired after the state change, so listeners already see the new state.
    mvc.fireConnectionEvent(state, message);
  }

  /**
   * Frame a command and queue it for the transmit thread.
   */

  private boolean send(byte cmd, Pack p) {
    ObbeTecRXThread r = rx;
    if (r == null || !connected) return false;
    Pack h = new Pack(7);
    // The first field counts the command byte, the two-byte size and the payload: 10 payload bytes
    // give 13, and 17 bytes go to the queue.
    h.addInt(3 + p.size()).addByte(cmd).addShort((short)p.size());
    r.txData(p.asByteArray(h));
    return true;
  }

  public String getIPAddress() { return myIP; }

  public boolean login(String uid, String alias, String password) {
    // uid and alias are kept even when send returns false because there is no connection.
    this.uid = uid;
    this.alias = alias;
    return send(LOGIN_CMD, new Pack().addCountedString(uid).addCountedString(alias)
      .addCountedString(password).addCountedString(""));
  }

  public void setUID(String uid) {
    this.uid = uid;
    send(SETUID_CMD, new Pack().addCountedString(uid));
  }

  public void setAlias(String alias) {
    this.alias = alias;
    send(SETNAME_CMD, new Pack().addCountedString(alias));
  }

  public void setAppVersion(int v) { appVersion = v; }

  public boolean getGroups(String mask) {
    return send(GETGROUPS_CMD, new Pack().addCountedString(mask));
  }

  public boolean sendUserMessage(String to, int kind, int flags, byte[] data, int offset, int len) {
    return sendUserMessage(new String[] {to}, kind, flags, data, offset, len);
  }

  public boolean sendUserMessage(String[] to, int kind, int flags, byte[] data, int offset, int len) {
    Pack p = names(new Pack(), to);
    p.addInt(kind).addInt(flags).addCountedArray(data, offset, len);
    return send(USERMSG_CMD, p);
  }

  public boolean sendSystemMessage(String to, int kind, Object[] message) {
    return send(SYSMSG_CMD, new Pack().addCountedString(to).addInt(kind).addObjectArrayWithFormat(message));
  }

  /** An empty group name leaves the current group. */
  public boolean joinGroup(String group, String groupauth, String password) {
    // Three counted strings in this order; an empty group name asks to leave.
    return send(JOINGROUP_CMD, new Pack().addCountedString(group).addCountedString(groupauth)
      .addCountedString(password));
  }

  /** Returns the previous value, 0 if never set. */
  public int setParameter(int param, int value) {
    // Kept only in this table; nothing goes to the server.
    Integer old = (Integer)parameters.put(new Integer(param), new Integer(value));
    return (old == null) ? 0 : old.intValue();
  }

  public int getParameter(int param) {
    Integer v = (Integer)parameters.get(new Integer(param));
    return (v == null) ? 0 : v.intValue();
  }

  private boolean moderatorCommand(byte sub, int arg) {
    Pack p = new Pack().addByte(sub);
    // A negative arg means no argument byte, so disband sends the subcommand alone, while busy and
    // raise-hand send 1 or 0.
    if (arg >= 0) p.addByte((byte)arg);
    return send(MODERATOR_CMD, p);
  }

  public boolean moderatorCommandUserFlag(byte flag) { return moderatorCommand(MD_SET_USERFLAGS, flag); }
  public boolean moderatorCommandBusy(boolean busy) { return moderatorCommand(MD_SET_BUSY, busy ? 1 : 0); }
  public boolean moderatorCommandRaiseHand(boolean raise) { return moderatorCommand(MD_RAISE_HAND, raise ? 1 : 0); }
  public boolean moderatorCommandDisband() { return moderatorCommand(MD_DISBAND, -1); }

  /** The password as the server keeps it: the hex SHA-256 of its bytes. */
  public String hashPassword(String password) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF8"));
      StringBuffer sb = new StringBuffer();
      // OR with 0x100 gives three hex digits and substring(1) drops the leading 1, so each byte
      // yields two digits: 0x0A becomes "10a", then "0a", for 64 characters in all.
      for (int i = 0; i < d.length; i++) sb.append(Integer.toHexString((d[i] & 0xFF) | 0x100).substring(1));
      return sb.toString();
    } catch (Exception e) {
      // Any failure of the digest or the encoding is rethrown unchecked.
      throw new IllegalStateException(e.toString());
    }
  }

  /** Add a count and the names; a null list is an empty one. */
  private static Pack names(Pack p, String[] list) {
    // The count goes out as a short ahead of the names.
    int n = (list == null) ? 0 : list.length;
    p.addShort((short)n);
    for (int i = 0; i < n; i++) p.addCountedString(list[i]);
    return p;
  }

  public boolean setWatchBlockList(String[] list, int group3, boolean watch) {
    // Watch and block lists share one layout and differ only in the command.
    return send(watch ? WATCH_CMD : BLOCK_CMD, names(new Pack().addInt(group3), list));
  }

  public boolean setModeratorList(String[] list, int group3, int priority) {
    return send(MODERATORLIST_CMD, names(new Pack().addInt(group3).addInt(priority), list));
  }

  public boolean setUserStatus(int status) {
    return send(USERSTATUS_CMD, new Pack().addInt(status));
  }

  public boolean inviteToConference(String[] users, boolean invite, String moderatorId, int group3, String message) {
    // The names come last, after the flag byte, the moderator id, group3 and the message.
    Pack p = new Pack().addByte((byte)(invite ? 1 : 0)).addCountedString(moderatorId).addInt(group3)
      .addCountedString(message);
    return send(INVITATION_CMD, names(p, users));
  }

  /** action: 0 accept, 1 reject, 3 hold. */
  public boolean conferenceControl(int userConferenceID, int action, int reason, String message) {
    return send(ACCEPTED_CMD, new Pack().addInt(userConferenceID).addByte((byte)action).addInt(reason)
      .addCountedString(message));
  }

  public boolean findUser(String userID) {
    return send(USERSEARCH_CMD, new Pack().addCountedString(userID));
  }

  /**
   * Linear search by client id over the current list; null when absent.
   */
  private User findUser(int clientid) {
    Vector v = users;
    for (int i = 0; i < v.size(); i++) {
      User u = (User)v.elementAt(i);
      if (u.clientid == clientid) return u;
    }
    return null;
  }

  public boolean muteUser(String alias, boolean enable) {
    Vector v = users;
    for (int i = 0; i < v.size(); i++) {
      User u = (User)v.elementAt(i);
      // The first alias match is marked; muting is local and takes effect in doAudio, which drops
      // that user's audio.
      if (u.alias.equals(alias)) {
        u.setMuted(enable);
        return true;
      }
    }
    return false;
  }

  public String lookupClientIDAsAlias(int clientid) {
    User u = findUser(clientid);
    return (u == null) ? null : u.alias;
  }

  public boolean canTalk() { return cantalk; }

  /**
   * true: microphone frames are collected instead of sent; false: the
   * collected frames are handed to the listeners as a voicemail.
   */

  public boolean recordVoicemail(boolean enable) {
    if (enable) {
      // A second call with true discards the frames collected so far.
      voicemail = new Pack();
      return true;
    }
    Pack vm = voicemail;
    if (vm == null) return false;
    // Cleared before the event fires, so microphone frames go back to the network at once.
    voicemail = null;
    mvc.fireVoicemailRecording(myclientid, vm.asByteArray());
    return true;
  }

  /** Play a recorded voicemail through the audio system. */
  public boolean playbackVoicemail(byte[] data) {
    AudioEventListener h = audioEventHandler;
    if (h == null || data == null) return false;
    Unpack u = new Unpack(data);
    while (u.bytesLeft() > 0) h.handleIncomingAudio(myclientid, u.getCountedArray());
    return true;
  }

  /**
   * A frame from the microphone; a null frame says the microphone stopped.
   */

  public void handleMicrophoneEvent(int mikeID, int sampleRate, int frameLength, byte[] audioData,
      int framesize, byte[] volumeData) {
    if (audioData == null) {
      // The events fire only on a change: 1 on the first frame after a stop, 0 on the first null.
      if (mikeActive) mvc.fireMikeActive(0);
      mikeActive = false;
      return;
    }
    if (!mikeActive) mvc.fireMikeActive(1);
    mikeActive = true;
    Pack vm = voicemail;
    // Recording wins over sending, so nothing reaches the server while a voicemail is recorded;
    // only the first frameLength bytes are used.
    if (vm != null) {
      vm.addCountedArray(audioData, 0, frameLength);
    } else if (!usetcp) {
      sendUDP(AUDIO_CMD, new Pack().addByteArray(audioData, 0, frameLength));
    } else {
      send(AUDIO_CMD, new Pack().addByteArray(audioData, 0, frameLength));
    }
  }

  private void sendUDP(byte cmd, Pack p) {
    DatagramSocket s = udp;
    if (s == null) return;
    // Each datagram starts with our client id and the command; the datagram's own size bounds the
    // payload.
    byte[] b = p.asByteArray(new Pack(5).addInt(myclientid).addByte(cmd));
    try {
      s.send(new DatagramPacket(b, b.length, udpHost, udpPort));
    } catch (Exception e) {
      // A failed send drops that frame and is only traced.
      Debug.TRACE("UDP send failed: " + e.getMessage());
    }
  }

  /** Called by PollThread every period. */
  void doHeartbeatSend() {
    // The time is truncated to an int; it goes out on TCP always, and on UDP as well when UDP is
    // in use.
    Pack p = new Pack().addInt((int)System.currentTimeMillis());
    send(HEARTBEAT_CMD, p);
    if (!usetcp) sendUDP(HEARTBEAT_CMD, p);
  }

  /** 0 sends audio and heartbeats over TCP, else over UDP. */
  void setUDP(int on) {
    if (on != 0 && udp != null) {
      // Switches only when a socket exists, and starts the UDP heartbeat time at now.
      lastUDPHB = System.currentTimeMillis();
      usetcp = false;
    } else {
      usetcp = true;
    }
  }

  // ---- handlers of the received commands, called on the reader thread ----

  public void doAudio(Unpack s, int len) {
    // The first int names the sender and the rest is audio. It is called from both the reader
    // thread and the UDP thread. Senders not in users are played, and muted ones are dropped.
    int id = s.getInt();
    byte[] data = s.getByteArray(s.bytesLeft());
    User u = findUser(id);
    AudioEventListener h = audioEventHandler;
    if (h != null && (u == null || !u.getMuted())) h.handleIncomingAudio(id, data);
  }

  public void doRegistered(Unpack s, int len) {
    mvc.fireRegistered(s.getCountedString());
  }

  static String flagLetters(int flags) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < FLAGLETTERS.length(); i++) {
      // Letters go in bit order, and a space letter is skipped: bits 0 and 3 give "HM".
      if ((flags & (1 << i)) != 0 && FLAGLETTERS.charAt(i) != ' ') sb.append(FLAGLETTERS.charAt(i));
    }
    int uf = (flags & USER_FLG_USERMASK) >> USER_FLG_USERSHIFT;
    // The user field is appended in decimal when it is not zero.
    if (uf != 0) sb.append(uf);
    return sb.toString();
  }

  public void doGetNames(Unpack s, int len) {
    int n = s.getShort();
    Vector old = users;
    Vector nu = new Vector(n);
    ParticipantList pl = new ParticipantList(n);
    for (int i = 0; i < n; i++) {
      int id = s.getInt();
      int flags = s.getInt();
      User u = new User(id, flags, s.getCountedString(), s.getCountedString());
      // Each entry that matches an old client id keeps that entry's muted state and is removed
      // from old. A new id, or a changed alias, fires a join.
      User o = findUser(id);
      if (o != null) {
        u.setMuted(o.getMuted());
        old.removeElement(o);
      }
      if (o == null || !o.alias.equals(u.alias)) mvc.fireUserChange(u.uid, u.alias, id, true);
      nu.addElement(u);
      pl.add(u.alias, u.uid, flagLetters(flags));
    }
    users = nu;
    // Entries still in old have left, and each fires a leave after users is swapped.
    for (int i = 0; i < old.size(); i++) {
      User o = (User)old.elementAt(i);
      mvc.fireUserChange(o.uid, o.alias, o.clientid, false);
    }
    mvc.fireUserListUpdate(pl);
  }

  public void doJoinedGroup(Unpack s, int len) {
    String group = s.getCountedString();
    int flags = s.getInt();
    // An empty name means the group was left, so the list is emptied and announced.
    if (group.length() == 0) {
      users = new Vector();
      mvc.fireUserListUpdate(new ParticipantList(0));
    }
    // The flags are passed as decimal text.
    mvc.fireJoinedGroup(group, String.valueOf(flags));
  }

  public void doGroupList(Unpack s, int len) {
    ForumList fl = new ForumList(s.getCountedString());
    // The array is sized from fl.size(), and then filled from its elements in order.
    MVCHAT.Forum[] groups = new MVCHAT.Forum[fl.size()];
    Enumeration e = fl.elements();
    for (int i = 0; e.hasMoreElements(); i++) {
      ForumList.Forum f = (ForumList.Forum)e.nextElement();
      groups[i] = new MVCHAT.Forum(f.name, f.count, f.flags);
    }
    mvc.fireGroupListUpdate(groups);
  }

  public void doUserMessage(Unpack s, int len) {
    String from = s.getCountedString();
    String fromuid = s.getCountedString();
    int kind = s.getInt();
    int flags = s.getInt();
    mvc.fireUserMessage(from, fromuid, kind, flags, s.getCountedArray());
  }

  public void doServerMsg(Unpack s, int len) {
    int type = s.getInt();
    int subtype = s.getInt();
    mvc.fireServerMessage(type, subtype, s.getCountedString());
  }

  public void doFound(Unpack s, int len) {
    String name = s.getCountedString();
    // The third argument is always false here.
    mvc.fireFound(name, s.getByte() != 0, false);
  }

  public void doHeartbeatReply(Unpack s, int len) {
    // The payload is ignored; only the arrival time is kept.
    lastTCPHB = System.currentTimeMillis();
  }

  public void doWatch(Unpack s, int len) {
    int n = s.getShort();
    WatchList wl = new WatchList();
    for (int i = 0; i < n; i++) {
      String a = s.getCountedString();
      String u = s.getCountedString();
      // Each entry carries an alias, a uid and an int, read in that order.
      wl.add(a, u, s.getInt());
    }
    mvc.fireWatch(wl);
  }

  public void doJoinedConf(Unpack s, int len) {
    int id = s.getInt();
    boolean moderator = s.getByte() != 0;
    mvc.fireJoinedConference(id, moderator, s.getByte() != 0);
  }

  public void doInvitation(Unpack s, int len) {
    boolean invite = s.getByte() != 0;
    int id = s.getInt();
    String from = s.getCountedString();
    String fromuid = s.getCountedString();
    int priority = s.getInt();
    // Read only to move on to the message.
    s.getCountedString();	// moderator id
    String message = s.getCountedString();
    if (invite) mvc.fireInvitation(id, from, fromuid, priority, message);
    else mvc.fireInvitationCancel(id, from, fromuid, priority, message);
  }

  public void doAccepted(Unpack s, int len) {
    boolean accepted = s.getByte() != 0;
    String from = s.getCountedString();
    String fromuid = s.getCountedString();
    int id = s.getInt();
    // Read only to reach the message.
    s.getInt();	// reason
    mvc.fireAcceptedConference(accepted, from, fromuid, id, s.getCountedString());
  }

  public void doConferenceMsg(Unpack s, int len) {
    String from = s.getCountedString();
    String fromuid = s.getCountedString();
    int reason = s.getInt();
    mvc.fireConferenceMessage(from, fromuid, reason, s.getCountedString());
  }

  public void doModerator(Unpack s, int len) {
    // Only the list subcommand is handled; any other is ignored and the rest is left unread.
    if (s.getByte() == MD_GETMODERATORLIST) mvc.fireModeratorListEvent(s.getCountedString());
  }

  public void doCanTalk(Unpack s, int len) {
    // Stored so that canTalk reports the last value received.
    cantalk = s.getByte() != 0;
    mvc.fireCanTalkEvent(cantalk);
  }

  /**
   * The server's UDP address: audio and heartbeats go over UDP from now on.
   */

  public void doServerAddr(Unpack s, int len) {
    try {
      udpHost = InetAddress.getByName(s.getCountedString());
      udpPort = s.getInt();
      // Closing any earlier socket ends its receive thread before the new one starts.
      if (udp != null) udp.close();
      final DatagramSocket ds = new DatagramSocket();
      udp = ds;
      new Thread("UDP Thread") {
        public void run() {
          // One 64 KiB buffer is reused for every datagram; Unpack is given the received length,
          // so bytes left from a longer datagram are not read.
          byte[] b = new byte[0x10000];
          while (true) {
            DatagramPacket dp = new DatagramPacket(b, b.length);
            try {
              ds.receive(dp);
            } catch (Exception e) {
              break;
            }
            Unpack u = new Unpack(b, dp.getLength());
            u.getInt();	// sender's client id
            int cmd = u.getByte();
            // Only heartbeats and audio are handled; other commands are ignored.
            if (cmd == HEARTBEAT_CMD) lastUDPHB = System.currentTimeMillis();
            else if (cmd == AUDIO_CMD) doAudio(u, u.bytesLeft());
          }
        }
      }.start();
      // UDP is switched on only after the socket and thread exist, and then an immediate heartbeat
      // is sent over it.
      setUDP(1);
      sendUDP(HEARTBEAT_CMD, new Pack().addInt((int)System.currentTimeMillis()));
    } catch (Exception e) {
      Debug.TRACE("No UDP: " + e.getMessage());
      // Any failure, such as an unknown host or a socket error, is traced and audio stays on TCP.
      setUDP(0);
    }
  }

  public void doSystemMessage(Unpack s, int len) {
    String from = s.getCountedString();
    int kind = s.getInt();
    // The counted string is handed to format, and its result is passed on as the message.
    mvc.fireSystemMessage(from, kind, s.format(s.getCountedString()));
  }
}
