package obbetec.MVChatBean;

import java.util.EventListener;

/*
#############################################
############## - Listener- ##################
#############################################
*/

public abstract interface MVCHATListener extends EventListener {

/**
 * Allows the handler at the top level to handle user list updates
*/
   public abstract void handleUserListUpdate(MVCHATUserEvent e);
   
/**
 * Allows the handler at the top level to handle can talk state changes
 */
     public abstract void handleCanTalkEvent(MVCHATEvent2 e);
     
/**
 * Allows the handler at the top level to handle mike active state changes
 */
     public abstract void handleMikeActive(MVCHATEvent3 e);
     
/**
 * Allows the handler at the top level to handle system messages
 */
     public abstract void handleServerMessage(MVCHATEvent4 e);
     
/**
 * Allows the handler at the top level to handle talk text and other messages from a particular user
 */
     public abstract void handleUserMessage(MVCHATUserMessageEvent e);

/**
 * Allows the handler at the top level to handle group member information updates
 */
     public abstract void handleGroupListUpdate(MVCHATGroupEvent e);
     
/**
 * Allows the handler at the top level to handle connection related events
 */
     public abstract void handleConnectionEvent(MVCHATEvent7 e);
     
 /**
   * Allows the handler at the top level to handle when someone joined a group
   */
     public abstract void handleJoinedGroup(MVCHATEvent8 e);

 /**
   * Allows the handler at the top level to handle when a user is found to be online
   */
     public abstract void handleFoundOnline(String uid, boolean canSeeUser);

 /**
   * Allows the handler at the top level to handle when a user is found in the database
   */
     public abstract void handleFoundInDatabase(String uid, boolean found);
   
 /**
   * Allows the handler at the top level to handle when a user is found in the database
   */
     public abstract void handleFoundInDatabase(String alias, String uid, boolean found);
     
 /**
   * Allows the handler at the top level to handle when a watched user changes status.
   */
     public abstract void handleWatch(MVCHATWatchEvent e);

  /**
   * Allows the handler at the top level to handle when someone in a group changes their name
   */
     public abstract void handleUserChange(MVCHATEvent11 e);

 /**
   * Allows the handler at the top level to handle when a user joins a conference
   */
     public abstract void handleJoinedConference(MVCHATEvent12 e);

 /**
   * Allows the handler at the top level to handle when a conference invitation is made
   */
     public abstract void handleInvitation(MVCHATInvitationEvent e);

 /**
   * Allows the handler at the top level to handle when a conference invitation is accepted
   */
     public abstract void handleAcceptedConference(MVCHATEvent14 e);
     
 /**
   * Allows the handler at the top level to handle conference messages
   */
     public abstract void handleConferenceMessage(MVCHATEvent15 e);
     
 /**
   * Allows the handler at the top level to handle when a conference invitation is cancelled
   */
     public abstract void handleInvitationCancel(MVCHATInvitationEvent e);
     
 /**
   * Allows the handler at the top level to handle the registered event
   */
     public abstract void handleRegistered(MVCHATEvent16 e);
     
 /**
   * Allows the handler at the top level to handle the firewall notify event
   */
     public abstract void handleFirewallNotify(boolean myFirewall);
     
 /**
   * Allows the handler at the top level to handle the lost heartbeat event
   */
     public abstract void handleLostHeartbeat(long millis);
     
 /**
   * Allows the handler at the top level to handle the moderator update event
   */
     public abstract void handleModeratorListEvent(MVCHATEvent18 e);
     
 /**
   * Allows the handler at the top level to handle the group topic update event
   */
     public abstract void handleGroupListTopicUpdate(MVCHATEvent19 e);
     
 /**
   * Allows the handler at the top level to handle the group url update event
   */
     public abstract void handleGroupListURLUpdate(MVCHATEvent20 e);
     
 /**
   * Allows the handler at the top level to handle incoming voicemail data
   */
     public abstract void handleVoicemailRecording(int uid, byte[] voiceData);
     
 /**
   * Allows the handler at the top level to handle incoming System messages
   */
     public abstract void handleSystemMessage(String uid, int msgID, Object[] inserts);
      

   }
