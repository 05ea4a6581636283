/*
 * Wraps one message from a user as raw bytes, along with the sender's alias and UID, a message
 * number and a parameter. Callers can take the bytes as they are or as text decoded on demand.
 */
package obbetec.MVChatBean;

import java.util.EventObject;

public class MVCHATUserMessageEvent extends EventObject {
   private String m_alias = null;
   private String m_UID = null;
   private int m_msgnum = 0;
   private int m_msgparam = 0;
   private byte [] m_msgbuf;

   /**
    * The byte array is kept by reference, not copied.
    */
   MVCHATUserMessageEvent(Object source, String alias, String UID, int msgnum, int msgparam, byte [] msgbuf) {
      super(source);
      m_alias = alias;
      m_UID = UID;
      m_msgnum = msgnum;
      m_msgparam = msgparam;
      m_msgbuf = msgbuf;
   }

   // Methods to get information from the incoming event
   public String getalias() { return m_alias; }
   public String getUID() { return m_UID; }
   public int getmsgnum() { return m_msgnum; }
   public int getmsgparam() { return m_msgparam; }
   /**
    * Builds a new String on each call, using the platform default charset. A null buffer gives
    * null rather than an empty string.
    */
   public String getmsgtext() {
         return (m_msgbuf == null) ? null : (new String(m_msgbuf));
   }
   /**
    * Returns the stored array itself, so changes a caller makes also show up in later getmsgtext
    * results.
    */
   public byte[] getmsgbuf() {
         return m_msgbuf;
   }
}
