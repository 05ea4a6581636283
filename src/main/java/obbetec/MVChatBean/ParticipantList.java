/*
 * Keeps an ordered list of users, each an alias, UID and flag string, in a Vector in the order add
 * was called. MVCHATUserEvent reads it by position through getLength and the three index getters.
 */
package obbetec.MVChatBean;

import java.util.Vector;

/*
#############################################
########## - ParticipantList - ##############
#############################################
*/

public class ParticipantList {

/*
 * User class which supports the creation of user object
 */
   private class User {
      private String alias;
      private String uid;
      private String flag;

      public User(String a, String u, String f) {
         flag = f;
         alias = a;
         uid = u;
      }

      public String getAlias() { return alias; }
      public String getFlag() { return flag; }
      public String getUID() { return uid; }
   }

   /**
    * Only add writes to it, so every element is a User and the getters' casts always hold.
    */
   private Vector pl;

   public ParticipantList() {
      this.pl = new Vector(10);
   }

   public ParticipantList(int capacity) {
      this.pl = new Vector(capacity);
   }

   /**
    * Appends without checking for duplicates, so adding the same UID twice gives two entries.
    */
   public void add(String a, String u, String f) {
      pl.addElement(new User(a, u, f));
   }

   /**
    * The index must be 0..getLength()-1, otherwise Vector.elementAt throws
    * ArrayIndexOutOfBoundsException.
    */
   public String getAlias(int i) {
      return ((User)pl.elementAt(i)).getAlias();
   }

   public String getUID(int i) {
      return ((User)pl.elementAt(i)).getUID();
   }

   public String getFlag(int i) {
      return ((User)pl.elementAt(i)).getFlag();
   }

   public int getLength() {
      return pl.size();
   }
}
