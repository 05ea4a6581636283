package obbetec.MVChatBean;

import java.util.EventObject;

// when a user joins a conference
public class MVCHATEvent12 extends EventObject {
   private int m_id = 0;
   private boolean m_joined = false;
   private boolean m_deleted = false;

   /**
    * Package-private constructor. The id, joined and deleted flags are stored exactly as given.
    */
   MVCHATEvent12(Object source, int id, boolean joined, boolean deleted) {
      super(source);
      m_id = id;
      m_joined = joined;
      m_deleted = deleted;
   }

   // Methods to get information from the incoming event
   public int getID() {return m_id; }
   public boolean getJoined() {return m_joined; }
   public boolean getDeleted() { return m_deleted; }
}
