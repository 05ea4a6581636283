package obbetec.MVChatBean;

import java.util.EventObject;

// when a chat message has been received from another user in a conference room
public class MVCHATEvent15 extends EventObject {
   private String m_fromalias = null;
   private String m_fromuid = null;
   private int m_usrcode = 0;
   private String m_usrmsg = null;

   /**
    * Package-private constructor. The alias, uid and message are kept as passed, including null.
    */
   MVCHATEvent15(Object source, String fromalias, String fromuid, int usrcode, String usrmsg) {
      super(source);
      m_fromalias = fromalias;
      m_fromuid = fromuid;
      m_usrcode = usrcode;
      m_usrmsg = usrmsg;
   }

   // Methods to get/set information from the incoming event
   public String getfromalias() {return m_fromalias; }
   public String getfromuid() {return m_fromuid; }
   public int getusrcode() {return m_usrcode; }
   public String getusrmsg() { return m_usrmsg; }
   public void setfromalias(String fromalias) { m_fromalias = fromalias; }
   public void setfromuid(String fromuid) { m_fromuid = fromuid; }
   /**
    * Takes a short while the field is an int, so codes set here stay within the short range.
    */
   public void setusrcode(short usrcode) { m_usrcode = usrcode; }
   public void setusrmsg(String usrmsg) { m_usrmsg = usrmsg; }
}
