package obbetec.MVChatBean;

import java.util.EventObject;

// when a connection event has been received
public class MVCHATEvent7 extends EventObject {
   private int m_state = 0;
   private String m_msg = null;

   /**
    * Package-private constructor. The state is stored as an int.
    */
   MVCHATEvent7(Object source, int state, String msg) {
      super(source);
      m_state = state;
      m_msg = msg;
   }

   // Methods to get/set information from the incoming event
   public int getstate() { return m_state; }
   public String getmsg() { return m_msg; }
   /**
    * Takes a short, so a state set after construction is limited to the short range.
    */
   public void setstate(short state) { m_state = state; }
   public void setmsg(String msg) { m_msg = msg; }
}
