package obbetec.MVChatBean;

import java.util.EventObject;

/**
This class is used to encapsulate the list of all the watched users
and their status.
*/
public class MVCHATWatchEvent extends EventObject {

   /**
    * This is a reference to the caller's WatchList, so later changes to that list appear here.
    */
   private WatchList m_watchlist;
/**
 * Generates an MVCHATWatchEvent using the specified list.
 * @param source The object on which the Event initially occurred.
 * @param watchlist The list of watched users.
*/
   MVCHATWatchEvent(Object source, WatchList watchlist) {
      super(source);
      m_watchlist = watchlist;
   }

/**
 * Returns the watch listing as a string.
 * @return String containing a human-readable list of all the watched
 * users. It contains each user's alias, UID, and status. The string
 * is compiled from the WatchList classes created
 * in the MVCHAT class
 */
   public String toString() {

      // Example: "ann", "7", status 2 gives "ann(7) : 2\n". The loop concatenates each time, which
      // is quadratic for long lists.
      String out = "";
      for (int i = 0; i < m_watchlist.length(); i++) {
         out = out + m_watchlist.getAlias(i) + "(" + m_watchlist.getUID(i) + ") : " + m_watchlist.getStatus(i) + "\n";
      }

      return out;
   }

   public int getLength() {
      return m_watchlist.length();
   }

   public String getAlias(int index) {
      return m_watchlist.getAlias(index);
   }

   public String getUID(int index) {
      return m_watchlist.getUID(index);
   }

   /**
    * The status is returned as a raw int. Its meaning is defined by whoever filled the WatchList.
    */
   public int getStatus(int index) {
      return m_watchlist.getStatus(index);
   }

}
