package obbetec.MVChatBean;

import java.util.EventObject;

/**
Generated when a conference invitation is made or cancelled.
*/
public class MVCHATInvitationEvent extends EventObject {

   private int m_id;
   private String m_fromalias;
   private String m_fromuid;
   private int m_msgnum;
   private String m_msgtext;

/**
 * Generates an MVCHATInvitationEvent using the specified data.
 * @param source The object on which the Event initially occurred.
*/
   MVCHATInvitationEvent(Object source, int id, String fromalias, String fromuid, int msgnum, String msgtext) {
      // Package-private constructor. It serves both invitation and cancellation events, which
      // share this one type.
      super(source);
      m_id = id;
      m_fromalias = fromalias;
      m_fromuid = fromuid;
      m_msgnum = msgnum;
      m_msgtext = msgtext;
   }

   public int getID() { return m_id; }

   public String getFromAlias() { return m_fromalias; }

   public String getFromUID() { return m_fromuid; }

   public int getMsgNum() { return m_msgnum; }

   public String getMsgText() { return m_msgtext; }

   /**
    * Example: id 5 from "bob" with uid "42" gives "Id: 5, from: bob(42), msgnum: ..."; a null
    * field prints as "null".
    */
   public String toString() { 
		return "Id: " + m_id
				+ ", from: " + m_fromalias + "(" + m_fromuid + ")"
				+ ", msgnum: " + m_msgnum
				+ ", msgtext: " + m_msgtext;
   }

}
