package obbetec.MVChatBean;

import java.util.EventObject;

// when a server message has been received
public class MVCHATEvent4 extends EventObject {
   private int m_type = 0;
   private int m_msgnum = 0;
   private String m_msgtext = null;

   /**
    * Package-private constructor. The class has no setters, so type, number and text are fixed
    * once built.
    */
   MVCHATEvent4(Object source, int type, int msgnum, String msgtext) {
      super(source);
      m_type = type;
      m_msgnum = msgnum;
      m_msgtext = msgtext;
   }

   // Methods to get information from the incoming event
   public int gettype() { return m_type; }
   public int getmsgnum() {return m_msgnum; }
   public String getmsgtext() { return m_msgtext; }
}
