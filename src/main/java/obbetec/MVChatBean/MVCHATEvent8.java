package obbetec.MVChatBean;

import java.util.EventObject;

// when someone joins a group
public class MVCHATEvent8 extends EventObject {
   private String m_groupname = null;
   private String m_flags = null;

   /**
    * Package-private constructor. The class has no setters, so the group name and flags are fixed
    * once built.
    */
   MVCHATEvent8(Object source, String groupname, String flags) {
      super(source);
      m_groupname = groupname;
      m_flags = flags;
   }

   // Methods to get information from the incoming event
   public String getgroupname() { return m_groupname; }
   public String getflags() {return m_flags; }
}
