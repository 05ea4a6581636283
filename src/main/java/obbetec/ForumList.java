package obbetec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ForumList
 * <p>
 * Maintain a List of Forums and attributes
 */

class ForumList {

  class Forum {
    public String name;
    public int count;
    public String flags;

    public Forum(String name, int count, String flags) {
      this.name = name;
      this.count = count;
      this.flags = flags;
    }
  }

  /**
   * The list keeps the input order, and the hash gives lookup by name.
   */
  private Vector forums = new Vector(100);
  private Hashtable forumhash = new Hashtable(100);

  /**
   * Return the size (number of forums in the list).
   */

  public int size() {
    return forums.size();
  }

  /**
   * Return the length (number of forums in the list).
   */

  public int length() {
    return size();
  }

  /**
   * Lookup a forum by "name".
   */

  public Forum find(String name) {
    return((Forum)forumhash.get(name));
  }

  /**
   * Allow enumeration through the forums in the list
   */

  public Enumeration elements() {
    return forums.elements();
  }

  /**
   * Create the list from the given string- one forum per line,
   * with \t separated name, count and optional flags.
   */

  public ForumList(String s) {
    StringTokenizer lines = new StringTokenizer(s, "\n");
    while (lines.hasMoreTokens()) {
      StringTokenizer fields = new StringTokenizer(lines.nextToken(), "\t");
      // Lines with fewer than two tab-separated fields are skipped.
      if (fields.countTokens() < 2) continue;
      String name = fields.nextToken();
      String xcount = fields.nextToken();
      String flags = "";
      if (fields.hasMoreTokens()) flags = fields.nextToken();
      // A count that is not a decimal integer throws NumberFormatException and aborts building the
      // whole list.
      Forum forum = new Forum(name, Integer.parseInt(xcount, 10), flags);
      forums.addElement(forum);
      // A duplicate name appears twice in the list, but find returns only the last entry.
      forumhash.put(name, forum);
    }
  }

}
