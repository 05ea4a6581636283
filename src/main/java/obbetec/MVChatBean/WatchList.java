/*
 * Holds watched users in insertion order, each an alias, UID and int status, which
 * MVCHATWatchEvent reads by index. The size comes from length(), not getLength().
 */
package obbetec.MVChatBean;

import java.util.Vector;

/*
#############################################
########### - WatchList - ###################
#############################################
*/

public class WatchList {

/*
 * WatchItem support the creation of user object
 */
    private class WatchItem {
      private String alias;
      private String uid;
      /**
       * Boxed, but the constructor always sets it, so unboxing in getStatus never meets null.
       */
      private Integer status;

      String getAlias() { return alias; }
      String getUID() { return uid; }
      int getStatus() { return status.intValue(); }

      WatchItem (String a, String u, int s) {
          alias = a;
          uid = u;
          status = new Integer(s);
      }
   }

   private Vector wl;

   public WatchList() {
      wl = new Vector(10);
   }

   /**
    * Appends every call, with no duplicate check. The new item's index is the old length().
    */
   public void add(String a, String u, int s) {
      wl.addElement (new WatchItem (a,u,s));
   }

   public String getAlias(int i) {
      return ((WatchItem)wl.elementAt(i)).getAlias();
   }

   public String getUID(int i) {
      return ((WatchItem)wl.elementAt(i)).getUID();
   }

   /**
    * The index must lie in 0..length()-1, otherwise Vector.elementAt throws.
    */
   public int getStatus(int i) {
      return ((WatchItem)wl.elementAt(i)).getStatus();
   }

   public int length() {
      return wl.size();
   }
}
