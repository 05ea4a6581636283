package obbetec.MVChatBean;

import java.util.EventObject;

// when the state of canTalk changes
public class MVCHATEvent2 extends EventObject {
   private boolean m_onoff = false;

   /**
    * Package-private constructor. It holds the new can-talk flag, which defaults to false.
    */
   MVCHATEvent2(Object source, boolean onoff) {
      super(source);
      m_onoff = onoff;
   }

   // Methods to get/set information from the incoming event
   public boolean getonoff() { return m_onoff; }
   public void setonoff(boolean onoff) { m_onoff = onoff; }
}
