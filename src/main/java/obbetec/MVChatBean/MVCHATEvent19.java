package obbetec.MVChatBean;

import java.util.EventObject;

// when the group list topic has changed on the server
public class MVCHATEvent19 extends EventObject {
   private String m_newTopic = null;

   /**
    * Package-private constructor. The new topic is stored as passed and may be null.
    */
   MVCHATEvent19(Object source, String newTopic) {
      super(source);
      m_newTopic = newTopic;
   }

   // Methods to get/set information from the incoming event
   public String getnewTopic() {return m_newTopic; }
   public void setnewTopic(String newTopic) { m_newTopic = newTopic; }
}
