package obbetec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This is the protocol handler main loop, the reader thread.
 */

class ObbeTecRXThread extends Thread implements FTProtocolCommands {

  private Socket sock;
  private InputStream in;
  private OutputStream out;
  private volatile ObbeTecTXThread txt;
  private String server;
  private int port;
  private String errmsg;
  private int errcode;
  private boolean useHttpProxy;
  private String proxyIP;
  private int proxyPort;
  private volatile boolean running;
  private ObbeTec parent;
  private CommandHandlers commandHandler;
  private int appVersion = 0;

  /**
   * Enable proxy operation with the given info.
   */

  public void setProxy(String ip, int port) {
    useHttpProxy = true;
    proxyIP = ip;
    proxyPort = port;
  }
    
  /**
   * Passing true turns on TCP_NODELAY, so small packets are sent without waiting to coalesce.
   */
  void disableNagle(boolean val) {
    if (sock != null) try {
      sock.setTcpNoDelay(val);
    } catch (Exception e) { /* ignore any exception */ }
  }

  /**
   * Connect through an HTTP proxy server
   */

  private final Socket connectThroughHttpProxy(String proxyserver, int proxyport,
      String httpServer, int httpPort) throws IOException {
    Debug.TRACE("Connecting to Proxy: " + proxyserver + ":" + proxyport);
    // 1. open the socket to the proxyserver
    Socket s = null;

    s = new Socket(proxyserver, proxyport);

    // 2. get the input and output streams ...
    // The reply is read a byte at a time, so nothing past its blank line is taken from the tunnel.
    DataInputStream reader = new DataInputStream(s.getInputStream());
    PrintWriter writer = new PrintWriter(s.getOutputStream());
    // 3. send the CONNECT nnn HTTP CMD
    String remoteserver = httpServer + ":" + String.valueOf(httpPort);
    // The CONNECT request ends with a blank line, which the proxy needs before it answers.
    String cmd = "CONNECT " + remoteserver + " HTTP/1.1\r\n" + "Host: " + remoteserver + "\r\n\r\n";
    Debug.TRACE("Sending proxy: " + cmd);
    writer.print(cmd);
    writer.flush();
    // 4. read the response from the remote proxy
    String resp = reader.readLine();
    Debug.TRACE("Read from proxy: " + resp);
    int x;
    // The reply must hold a space followed by a three-character status, as in "HTTP/1.1 200 OK"; a
    // null line from a closed proxy throws and is reported as a connect failure. The socket is
    // closed on a bad reply.
    if (resp == null || (x = resp.indexOf(' ')) < 0 || resp.length() < x + 4) {
      s.close();
      throw new IOException("Bad reply from Proxy: " + resp);
    }
    String code = resp.substring(x + 1, x + 4);
    if (!code.equals("200")) {
      s.close();
      throw new IOException("received error reply from proxy: " + code);
    }
    // The reply's other header lines, up to its blank line, are read and dropped.
    for (String h = resp; h != null && h.length() > 0; h = reader.readLine()) { }
    // OK, now just use the socket for the tunnelled connection.
    return s;
  }

  /**
   * Main body of reader thread
   */

  public void run() {
    Debug.TRACE("ObbeTecRXThread Starting");
    Debug.TRACE("Connecting to " + server + ":" + port);
    boolean IO_OK = true;
    try {
      if (useHttpProxy) {
        sock = connectThroughHttpProxy(proxyIP, proxyPort, server, port);
        if (sock == null) throw new IOException("Proxy Connect failed");
      } else {
        sock = new Socket(server, port);
      }
      in = sock.getInputStream();
      out = sock.getOutputStream();
      // The handshake runs before the transmit thread starts, so its writes go straight to the
      // socket.
      IO_OK = doVersionHandshake();
    } catch (Exception e) {
      errmsg = e.getMessage();
      Debug.TRACE("got IO error " + errmsg);
      IO_OK = false;
    }
    if (IO_OK == false) {
      try {
        if (sock != null) sock.close();
      } catch (Exception ignored) { }
      parent.doConnected(-1, errmsg);
      Debug.TRACE("ObbeTecRXThread Exiting");
      return;
    }
    // fire up the tx thread
    txt = new ObbeTecTXThread(out);
    txt.start();
    // set up transmit of small packets
    disableNagle(true);
    // get our local IP address (may be a reserved one...)
    parent.myIP = sock.getLocalAddress().getHostAddress();
    Debug.TRACE("Connected OK, Local IP= " + parent.myIP);
    parent.doConnected(1, "Connected OK");
    while (running) {
      byte[] buf = readCommand();
      // A read failure or a stop request ends the loop with error code 0.
      if (buf == null || !running) {
        errcode = 0;
        break;
      }
      Unpack pack = new Unpack(buf);
      int cmdbyte = pack.getByte();
      int packlen = pack.getShort();
      // The declared length must match the remaining bytes exactly, because the frame length
      // already covers the whole packet.
      if (pack.bytesLeft() != packlen) {
        Debug.TRACE("ObbeTecRXThread: bad packet length: " + packlen + " - "
          + pack.bytesLeft()); 
        errmsg = "Received Short Packet";
        errcode = -2;
        break;
      } else {
        try {
          commandHandler.dispatch(cmdbyte, pack, packlen);
          continue;
        } catch (PacketParseException e) {
          Debug.TRACE("ObbeTecRXThread: bad packet: " + e.getMessage());
          e.printStackTrace();
          errmsg = "Received Corrupted Packet";
          errcode = -3;
        } catch (Exception e2) {
          Debug.TRACE("ObbeTecRXThread: Client Exception: " + e2.getMessage());
          e2.printStackTrace();
          errmsg = "Exception in Client processing";
          errcode = -4;
        }
        break;
      }
    }
    Debug.TRACE("ObbeTecRXThread Exiting due to: " + errmsg);
    // The parent is told why the connection closed before the transmit thread and socket are torn
    // down.
    parent.doConnected(errcode, errmsg);
    // shut down the txthread safely
    txt.running = false;
    txt.interrupt();
    txt = null;
    try {
      if (sock != null) sock.close();
    } catch (Exception ignored) { }
    Debug.TRACE("ObbeTecRXThread Exiting");
  }

  /**
   * Read bytes from the input stream, until we've got enough...
   */

  private final boolean getBytes(byte[] b, int len) {
    int ptr = 0;
    int rlen = -1;

    while (len > ptr) {
      try {
        // A single read may return fewer bytes than asked, so reading repeats until len bytes have
        // arrived or end of stream.
        rlen = in.read(b, ptr, len - ptr);
      } catch (IOException ioex) {
        Debug.TRACE("getBytes: io error: " + ioex.getMessage());
        errmsg = ioex.getMessage();
        return false;
      }
      if (rlen < 0) {
        errmsg = "Error reading";
        return false;
      }
      ptr += rlen;
    }
    return true;
  }

  /**
   * Read a command packet from the input stream.
   */

  private final byte[] readCommand() {
    int len;
    byte b[] = new byte[4];
    if (!getBytes(b, 4)) return null;
    // Each frame starts with a 4-byte length; valid values run from 3 (a command byte and a length
    // of zero) to 3 + 65535.
    len = Unpack.getInt(b);
    // a packet is a command byte, a 16-bit length and that many bytes
    if (len < 3 || len > 3 + 0xFFFF) return null;
    b = new byte[len];	// get a buffer
    if (!getBytes(b, len)) return null;
    return b;
  }

  /**
   * Handle the Version Handshake
   */

  private final boolean doVersionHandshake() {
    int cver, sver, cid, ccv;
    int len, cmd;
 
    System.out.println("app ver= " + appVersion + ", stack ver= " + CLIENT_VERSIONH);
    // The client sends the protocol version, a zero byte, the application version and the stack
    // version as raw bytes with no frame header.
    byte[] outbuf = {PROTOCOL_VERSION, 0, (byte)appVersion, CLIENT_VERSIONH};
    try {
      out.write(outbuf);
    } 
    catch (Exception ioex) { errmsg = ioex.getMessage(); return false; }

    // get the version reply
    byte[] vbuf = readCommand();
    if (vbuf == null) return false;
    Unpack vpack = new Unpack(vbuf);
    cmd = vpack.getByte();		// command type
    len = vpack.getShort();		// total length
    // make sure it is at least the minimum length
    sver = ccv = 0;
    // Both versions are read only when the reply holds at least four bytes, so a short reply
    // cannot read past its end.
    if (len >= 4) {
      sver = vpack.getShort();	// server protocol version
      ccv = vpack.getShort();	// control channel protocol version
    }
    if (cmd != VERSION_CMD || len < 4 || sver != outbuf[0]) {
      errmsg = "Bad Server Protocol Version";
      return false;
    }

    // get the userid packet
    byte[] uibuf = readCommand();
    if (uibuf == null) return false;
    Unpack uinfo = new Unpack(uibuf);
    cmd = uinfo.getByte();
    len = uinfo.getShort();
    // The user-id packet must carry exactly two ints: the client id and the client version.
    if (cmd != USERID_CMD || len != 8) {
      errmsg = "Bad ClientID";
      return false;
    }
    cid = uinfo.getInt();
    cver = uinfo.getInt();
    parent.myclientid = cid;	// save the clientid
    parent.clientVersion = cver;
    parent.controlVersion = ccv;
    return true;
  }

  /**
   * Queue up a transmit packet - just add it to the tx queue.
   */

  public void txData(byte[] arg) {
    // If the transmit thread is gone, or its queue was dropped because it exited, the connection
    // is stopped.
    ObbeTecTXThread t = txt;
    if (t == null || t.add(arg) == false) {
      Debug.TRACE("ObbeTecTXThread::add() returned error, closing down");
      doStop();
    }
  }

  /**
   * Stop the connection.
   *
   * @see #run()
   */

  public void doStop() {
    errmsg = "Shutting down by request";
    running = false;
    // Closing the socket unblocks a read in progress, which then returns null and ends the loop.
    try { sock.close(); } catch (Exception ignore) { }
    interrupt();	// wake up in case blocked
  }

  /**
   * Constructor- just need location of the server
   */

  public ObbeTecRXThread(String server, int port, ObbeTec parent, int appver) {
    super("RX Thread");
    running = true;
    this.parent = parent;
    this.server = server;
    this.port = port;
    commandHandler = new CommandHandlers(this.parent);
    useHttpProxy = false;
    appVersion = appver;
  }

}
