/*
 * Checks the byte-level encodings of Pack and Unpack, the ForumList text parser, and the client's
 * handling of a malformed frame from a hand-driven server socket. Frames are little-endian: a
 * four-byte length, a command byte, a two-byte payload length and the payload, as frame builds
 * them.
 */
package obbetec;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the wire encoding and framing that every command rests on. */
class WireTest {

  @Test
  void countedStringsAndArraysTakeALongLengthFrom255() {
    // "abc" takes bytes 0 to 3 with count 3; the 300-character string starts at 4 with 255 and a
    // two-byte count.
    byte[] b = new Pack().addCountedString("abc").addCountedString("x".repeat(300)).asByteArray();
    assertEquals(3, b[0]);
    assertEquals((byte)0xFF, b[4]);
    // 300 is 0x012C: 0x2C plus 0x01 shifted by 8 gives 44 + 256.
    assertEquals(300, (b[5] & 0xFF) + ((b[6] & 0xFF) << 8));
    Unpack u = new Unpack(b);
    assertEquals("abc", u.getCountedString());
    assertEquals(300, u.getCountedString().length());
    // A non-ASCII character is refused.
    assertThrows(PacketParseException.class, () -> new Pack().addCountedString("caf\u00e9"));
    assertThrows(IndexOutOfBoundsException.class, () -> new Pack().addCountedArray(new byte[0xFFFF]));
    // The count says 5 but only one byte follows.
    assertThrows(PacketParseException.class, () -> new Unpack(new byte[] {5, 'a'}).getCountedString());
  }

  @Test
  void formattedArraysComeBackWithNumbersAsIntegers() {
    Object[] in = {"s", (short)-2, 7, (byte)3, new byte[] {1, 2}};
    Unpack u = new Unpack(new Pack().addObjectArrayWithFormat(in).asByteArray());
    String fmt = u.getCountedString();
    // One letter per element: C String, s short, d int, b byte, A byte array.
    assertEquals("CsdbA", fmt);
    Object[] out = u.format(fmt);
    assertEquals("s", out[0]);
    // Numbers come back as unsigned Integers, so short -2 reads as 0xFFFE, 65534.
    assertEquals(0xFFFE, out[1]);
    assertEquals(7, out[2]);
    assertEquals(3, out[3]);
    assertArrayEquals(new byte[] {1, 2}, (byte[])out[4]);
    assertThrows(IllegalArgumentException.class, () -> new Pack().addObjectArrayWithFormat(new Object[] {1.5}));
  }

  @Test
  void forumListSkipsShortLinesAndKeepsOrder() {
    ForumList fl = new ForumList("a\t2\tM\nbad\nb\t0\na\t5\n");
    // "bad" has no tab and is skipped while the repeated "a" is kept, leaving 3 entries; find is
    // expected to return the later "a".
    assertEquals(3, fl.size());
    assertEquals("M", ((ForumList.Forum)fl.elements().nextElement()).flags);
    assertEquals(5, fl.find("a").count);
    assertEquals("", fl.find("b").flags);
    assertThrows(NumberFormatException.class, () -> new ForumList("c\tx\n"));
  }

  /** A server that does the handshake, then sends one frame whose inner length is wrong. */
  @Test
  void aFrameWithAWrongLengthEndsTheConnection() throws Exception {
    try (ServerSocket ss = new ServerSocket(0)) {
      Client c = new Client();
      c.mvc.connect("127.0.0.1", ss.getLocalPort());
      try (Socket s = ss.accept()) {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] hello = in.readNBytes(4);
        // The first handshake byte is the protocol version 15, which ChatServer also requires.
        assertEquals(15, hello[0]);
        out.write(frame(14, new Pack().addShort((short)15).addShort((short)1)));
        // After the version frame, client id 9 and version 4 are sent, and then the client is
        // expected to report conn 1.
        out.write(frame(6, new Pack().addInt(9).addInt(4)));
        c.await("conn 1");
        assertEquals(4, c.mvc.getClientVersion());
        byte[] bad = frame(10, new Pack().addInt(1));
        bad[5] = 9;	// declares 9 bytes where 4 follow
        out.write(bad);
        assertEquals("conn -2 Received Short Packet", c.await("conn"));
      }
    }
  }

  static byte[] frame(int cmd, Pack p) {
    // The outer length counts the command byte and the two-byte payload length besides the
    // payload: a four-byte payload gives 7.
    return p.asByteArray(new Pack().addInt(3 + p.size()).addByte((byte)cmd).addShort((short)p.size()));
  }
}
