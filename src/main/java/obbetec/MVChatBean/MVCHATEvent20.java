package obbetec.MVChatBean;

import java.util.EventObject;

// when the group info URL has changed on the server
public class MVCHATEvent20 extends EventObject {
   private String m_newURL = null;

   /**
    * Package-private constructor. The new URL is stored as passed, with no checking here.
    */
   MVCHATEvent20(Object source, String newURL) {
      super(source);
      m_newURL = newURL;
   }

   // Methods to get/set information from the incoming event
   public String getnewURL() {return m_newURL; }
   public void setnewURL(String newURL) { m_newURL = newURL; }
}
