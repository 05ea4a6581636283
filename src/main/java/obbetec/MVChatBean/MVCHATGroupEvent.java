package obbetec.MVChatBean;

import java.util.EventObject;

/**
This class is used to encapsulate the list of all the groups
and avatars currently in the room.
*/
public class MVCHATGroupEvent extends EventObject {

   /**
    * This holds the caller's array itself, not a copy, and every method below throws if it is
    * null.
    */
   private MVCHAT.Forum [] m_grplist;

/**
 * Generates an MVCHATGroupEvent using the specified list.
 * @param source The object on which the Event initially occurred.
 * @param grplist The array of Forum objects that represents
 *  	the groups and avatars in the room.
*/
   MVCHATGroupEvent(Object source, MVCHAT.Forum [] grplist) {
      super(source);
      m_grplist = grplist;
   }

/**
 * Returns the Forum objects.
 * @return Forum array containing a group listing. It contains
 * each group and user in the room.
 */
   public MVCHAT.Forum [] getGroupList() {
      // Returns the internal array, so changes a caller makes to it are visible through this
      // event.
      return m_grplist;
   }

/**
 * Returns the group listing as a series of strings.
 * @return String array containing a group listing. Each entry holds
 * a group's name, count and flags, separated by ':'. The strings
 * are compiled from the Forum classes created in the MVCHAT class
 */
   public String [] getGroupListAsString() {
      // Example: a group "lobby" with count 3 and flags "x" gives "lobby:3:x". An empty list gives
      // an empty array.
      String [] out = new String[m_grplist.length];
      for (int i = 0; i < m_grplist.length; i++) {
         out[i] = m_grplist[i].getName() + ":" +
            m_grplist[i].getCount() + ":" + m_grplist[i].getFlags();
      }
      return out;
   }

/**
 * Returns the group listing as a string.
 * @return String containing a human-readable list of all the groups,
 * one per line, with each group's name, count and flags.
 * The string is compiled from the Forum classes created in the MVCHAT class
 */

   public String toString() {
      // String concatenation inside a loop copies the text on every pass, so cost grows
      // quadratically with the number of groups. An empty list returns "".
      String out = "";
      for (int i = 0; i < m_grplist.length; i++) {
         out += m_grplist[i].getName() + " " + m_grplist[i].getCount() + " " +
            m_grplist[i].getFlags() + "\n";
      }
      return out;
   }


   public int getLength() {
      return m_grplist.length;
   }

   /**
    * Index must lie from 0 to getLength()-1, otherwise the array access throws.
    */
   public String getName(int index) {
      return m_grplist[index].getName();
   }

   public int getCount(int index) {
      return m_grplist[index].getCount();
   }

   public String getFlags(int index) {
      return m_grplist[index].getFlags();
   }
}
