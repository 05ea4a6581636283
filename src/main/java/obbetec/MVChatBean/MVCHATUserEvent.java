package obbetec.MVChatBean;

import java.util.EventObject;

/**
This class is used to encapsulate the list of all the people
currently in the room.
*/
public class MVCHATUserEvent extends EventObject {

   /**
    * This is a reference to the caller's list, so entries added to that list later also show up
    * through this event.
    */
   private ParticipantList m_userlist;

/**
 * Generates an MVCHATUserEvent using the specified list.
 * @param source The object on which the Event initially occurred.
 * @param userlist The list of participants that represents
 *  	the users in the room.
*/
   MVCHATUserEvent(Object source, ParticipantList userlist) {
      super(source);
      m_userlist = userlist;
   }

/**
 * Returns the user listing as a series of strings.
 * @return String array containing a user listing. It contains
 * each user's alias, UID, and flag. The strings
 * are compiled from the ParticipantList classes created
 * in the MVCHAT class
 */
   public String [] getUserListAsString() {
      // getLength() is read again on each pass, so the list must not grow while this runs or
      // out[i] will overflow.
      String [] out = new String[m_userlist.getLength()];
      // One buffer is reused for every entry. setLength(0) clears it after each copy, so entries
      // do not run together.
      StringBuffer toAdd = new StringBuffer();
      for (int i = 0; i < m_userlist.getLength(); i++) {
         // Example: alias "ann", uid "7", flag "m" gives "ann (7) :m". A null part prints as
         // "null".
         toAdd.append(m_userlist.getAlias(i));
         toAdd.append(" (");
         toAdd.append(m_userlist.getUID(i));
         toAdd.append(") :");
         toAdd.append(m_userlist.getFlag(i));
         out[i] = toAdd.toString();
         toAdd.setLength(0);
      }
      return out;
   }

/**
 * Returns the user listing as a string.
 * @return String containing a human-readable list of all the users
 * within the room. It contains
 * each user's alias, UID, and flag. The string
 * is compiled from the ParticipantList classes created
 * in the MVCHAT class
 */
   public String toString() {

      // The initial capacity of 100 is only a starting size, and the buffer grows as needed. An
      // empty list returns "".
      StringBuffer out = new StringBuffer(100);
      for (int i = 0; i < m_userlist.getLength(); i++) {
         out.append(m_userlist.getAlias(i));
         out.append(" (");
         out.append(m_userlist.getUID(i));
         out.append(") :");
         out.append(m_userlist.getFlag(i));
         out.append('\n');
      }

      return out.toString();
   }

   public int getLength() {
      return m_userlist.getLength();
   }

   /**
    * Index range checking is left to ParticipantList, which throws for an index outside 0 to
    * getLength()-1.
    */
   public String getAlias(int index) {
      return m_userlist.getAlias(index);
   }

   public String getUID(int index) {
      return m_userlist.getUID(index);
   }

   public String getFlag(int index) {
      return m_userlist.getFlag(index);
   }

}
