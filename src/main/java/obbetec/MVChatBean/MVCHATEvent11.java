/*
 * Carries one user-change notification, the kind MVCHATListener.handleUserChange receives: a name,
 * a UID, an int change type and an existing flag. The package-private constructor sets all four as
 * given, nulls included, and each can be read or replaced through the plain getters and setters.
 */
package obbetec.MVChatBean;

import java.util.EventObject;

// when someone in a group changes their name
public class MVCHATEvent11 extends EventObject {
   private String m_name = null;
   private String m_UID = null;
   private int m_changetype = 0;
   private boolean m_existing = false;

   MVCHATEvent11(Object source, String name, String UID, int ct, boolean e) {
      super(source);
      m_name = name;
      m_UID = UID;
      m_changetype = ct;
      m_existing = e;
   }

   // Methods to get/set information from the incoming event
   public String getname() { return m_name; }
   public String getUID() { return m_UID; }
   public int getchangetype() { return m_changetype; }
   public boolean getexisting() { return m_existing; }
   public void setname(String name) { m_name = name; }
   public void setUID(String UID) { m_UID = UID; }
   /**
    * Takes a short that widens into the int field, so values outside -32768..32767 can only come
    * in through the constructor.
    */
   public void setchangetype(short ct) { m_changetype = ct; }
   public void setexisting(boolean e) { m_existing = e; }
}
