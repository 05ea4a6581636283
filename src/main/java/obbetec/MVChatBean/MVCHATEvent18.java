package obbetec.MVChatBean;

import java.util.EventObject;

// when the moderator list has been updated on the server
public class MVCHATEvent18 extends EventObject {
   private String m_moderators = null;

   /**
    * Package-private constructor. The moderator list is held as a single string, with no parsing
    * here.
    */
   MVCHATEvent18(Object source, String moderators) {
      super(source);
      m_moderators = moderators;
   }

   // Methods to get/set information from the incoming event
   public String getmoderators() {return m_moderators; }
   public void setmoderators(String moderators) { m_moderators = moderators; }
}
