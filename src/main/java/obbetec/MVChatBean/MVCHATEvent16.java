package obbetec.MVChatBean;

import java.util.EventObject;

// when the user is automatically registered
public class MVCHATEvent16 extends EventObject {
   private String m_name = null;

   /**
    * Package-private constructor. The name is stored as passed and may be null.
    */
   MVCHATEvent16(Object source, String name) {
      super(source);
      m_name = name;
   }

   // Methods to get/set information from the incoming event
   public String getname() {return m_name; }
   public void setname(String name) { m_name = name; }
}
