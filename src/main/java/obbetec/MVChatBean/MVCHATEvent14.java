/*
 * Holds the data for an accepted conference invitation, the type
 * MVCHATListener.handleAcceptedConference takes: a flag, the sender's alias and UID, an int user
 * code and a user message. Only code in this package can build one, since the constructor is
 * package-private. After that, every field can be read or replaced through its getter and setter.
 */
package obbetec.MVChatBean;

import java.util.EventObject;

// when a conference invitation has been accepted
public class MVCHATEvent14 extends EventObject {
   private boolean m_flag = false;
   private String m_fromalias = null;
   private String m_fromuid = null;
   private int m_usrcode = 0;
   private String m_usrmsg = null;

   /**
    * Stores each argument as passed, with no null or range checks.
    */
   MVCHATEvent14(Object source, boolean flag, String fromalias, String fromuid, int usrcode, String usrmsg) {
      super(source);
      m_flag = flag;
      m_fromalias = fromalias;
      m_fromuid = fromuid;
      m_usrcode = usrcode;
      m_usrmsg = usrmsg;
   }

   // Methods to get/set information from the incoming event
   public boolean getflag() {return m_flag; }
   public String getfromalias() {return m_fromalias; }
   public String getfromuid() {return m_fromuid; }
   public int getusrcode() {return m_usrcode; }
   public String getusrmsg() { return m_usrmsg; }
   public void setflag(boolean flag) { m_flag = flag; }
   public void setfromalias(String fromalias) { m_fromalias = fromalias; }
   public void setfromuid(String fromuid) { m_fromuid = fromuid; }
   /**
    * The short parameter widens into the int field, so codes beyond the short range can only be
    * set by the constructor.
    */
   public void setusrcode(short usrcode) { m_usrcode = usrcode; }
   public void setusrmsg(String usrmsg) { m_usrmsg = usrmsg; }
}
