/*
 * Exercises DiskMessageStore against a temporary folder: messages are written with the static
 * addMessage, and each open builds a new store whose init must succeed. The tests list names and
 * headers, read and delete by ID, stop a header load through the progress callback, and check
 * recovery after the name index is deleted or damaged. TextMessage's subject handling and equality
 * are checked directly.
 */
package jalratra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailboxTest {
  @TempDir Path dir;

  TextMessage add(String from, String subj, String body) {
    TextMessage m = new TextMessage(from, "me", subj, body);
    // The subject is set again after construction, so the stored header keeps it, even when empty.
    m.setSubject(subj);
    assertTrue(DiskMessageStore.addMessage(dir.toString(), m, true));
    return m;
  }

  DiskMessageStore open() {
    DiskMessageStore s = new DiskMessageStore(dir.toString());
    assertTrue(s.init(true, null));
    return s;
  }

  @Test
  void addListReadDelete() {
    add("bob", "first", "hello");
    open(); // no index yet: init builds it from the message files
    TextMessage a = add("Alice", "", "no subject here");
    add("carol", "x", "y");
    DiskMessageStore s = open();
    // Names come back sorted, one per sender.
    assertArrayEquals(new String[] {"Alice", "bob", "carol"}, s.getMessageNames(null));
    MessageHeader[] h = s.getMessageHeaders("Alice", null);
    assertEquals(1, h.length);
    assertEquals(a.getMessageID(), h[0].getID());
    // An empty subject stays empty here, while an index rebuilt from the files gives the body as
    // subject.
    assertEquals("", h[0].getSubject());
    assertEquals(a.getDate(), h[0].getDate());
    assertEquals("hello", s.getMessages("bob", null)[0].getBody());

    assertTrue(s.deleteMessage(a.getMessageID()));
    assertEquals(0, s.getMessageHeaders("Alice", null).length);
    // After deletion the message is gone both from the headers and from lookup by ID.
    assertNull(s.getMessageByID(a.getMessageID()));
  }

  @Test
  void cancelledLoadKeepsTheIndex() {
    add("amy", "x", "y");
    open(); // the index exists, so bob's headers are appended in order
    TextMessage gone = add("bob", "gone", "a");
    add("bob", "kept", "b");
    DiskMessageStore s = open();
    s.deleteMessage(gone.getMessageID());
    assertEquals(0, s.getMessageHeaders("bob", new MyProgressInterface() {
      int n;
      public void init(int min, int max) { }
      public boolean update(int val) { return ++n > 1; } // cancels at the second header
      public void setNote(String note) { }
      public void done() { }
    }).length);
    // The cancelled load returns nothing, yet the index is kept and a full load still finds the
    // remaining message.
    assertEquals("kept", s.getMessageHeaders("bob", null)[0].getSubject());
  }

  @Test
  void messagesWithoutSubjectOrText() {
    TextMessage m = new TextMessage("bob", "me", null, "hi");
    assertNull(m.getSubject());
    assertEquals("bob", m.getFrom());
    assertFalse(new TextMessage("bob", "me", "s").equals(m));
    assertTrue(new TextMessage().equals(new TextMessage()));
  }

  @Test
  void indexRebuiltWhenLostOrCorrupt() throws Exception {
    add("bob", "first", "hello");
    add("Alice", "", "body as subject");
    open();
    File names = new File(dir.toFile(), DiskMessageStore.nameindex);
    assertTrue(names.delete());
    DiskMessageStore s = open();
    assertArrayEquals(new String[] {"Alice", "bob"}, s.getMessageNames(null));
    assertEquals("body as subject", s.getMessageHeaders("Alice", null)[0].getSubject());

    FileWriter w = new FileWriter(names);
    w.write("one field only\n");
    w.close();
    // init returns false for the damaged index but rebuilds it, so a fresh store lists both names
    // again.
    assertFalse(s.init(true, null)); // reports the damage and rebuilds
    assertArrayEquals(new String[] {"Alice", "bob"}, open().getMessageNames(null));
  }
}
