package obbetec.MVChatBean;

import java.util.EventObject;

// when the state of the mike active flag changes
public class MVCHATEvent3 extends EventObject {
   private int m_state = 0;

   /**
    * Package-private constructor. The state is an int rather than a boolean, so it may hold more
    * than two values.
    */
   MVCHATEvent3(Object source, int state) {
      super(source);
      m_state = state;
   }

   // Methods to get/set information from the incoming event
   public int getstate() { return m_state; }
   public void setstate(int state) { m_state = state; }
}
