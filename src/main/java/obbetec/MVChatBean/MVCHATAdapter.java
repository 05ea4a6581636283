package obbetec.MVChatBean;

/**
 * This is an empty stubbed class which implements the MVCHATListener
 * interface so a declaration may simply override a particular event
 * of interest, and not have to implement each event handler.
 */
public class MVCHATAdapter implements MVCHATListener {

/**
 * Allows the handler at the top level to handle user list updates
 */
   public void handleUserListUpdate(MVCHATUserEvent e) {
   }

   /**
 * Allows the handler at the top level to handle can talk state changes
 */
   public void handleCanTalkEvent(MVCHATEvent2 e) {
   }
   
   /**
 * Allows the handler at the top level to handle mike active state changes
 */
   public void handleMikeActive(MVCHATEvent3 e) {
   }
   
  /**
 * Allows the handler at the top level to handle system messages
 */
   public void handleServerMessage(MVCHATEvent4 e) {
   }

  /**
 * Allows the handler at the top level to handle talk text and other messages from a particular user
 */
   public void handleUserMessage(MVCHATUserMessageEvent e) {
   }
   
  /**
 * Allows the handler at the top level to handle group member information updates
 */
   public void handleGroupListUpdate(MVCHATGroupEvent e) {
   }

  /**
 * Allows the handler at the top level to handle connection related events
 */  
   public void handleConnectionEvent(MVCHATEvent7 e) {
   }

   /**
   * Allows the handler at the top level to handle when someone joined a group
   */
   public void handleJoinedGroup(MVCHATEvent8 e) {
   }

   /**
   * Allows the handler at the top level to handle when a user is found to be online
   */
   public void handleFoundOnline(String uid, boolean online) {
   }
   
   /**
   * Allows the handler at the top level to handle when a user is found in the database
   */
   public void handleFoundInDatabase(String uid, boolean found) {
   }
   
   /**
   * Allows the handler at the top level to handle when a user is found in the database
   */
   public void handleFoundInDatabase(String alias, String uid, boolean found) {
   }
   
   /**
   * Allows the handler at the top level to handle when a watched user changes status.
   */
   public void handleWatch(MVCHATWatchEvent e) {
   }


  /**
   * Allows the handler at the top level to handle when someone in a group changes their name
   */
   public void handleUserChange(MVCHATEvent11 e) {
   }

 /**
   * Allows the handler at the top level to handle when a user joins a conference
   */
   public void handleJoinedConference(MVCHATEvent12 e) {
   }

 /**
   * Allows the handler at the top level to handle when a conference invitation is made
   */
   public void handleInvitation(MVCHATInvitationEvent e) {
   }

 /**
   * Allows the handler at the top level to handle when a conference invitation is accepted
   */
   public void handleAcceptedConference(MVCHATEvent14 e) {
   }

 /**
   * Allows the handler at the top level to handle conference messages
   */
   public void handleConferenceMessage(MVCHATEvent15 e) {
   }

 /**
   * Allows the handler at the top level to handle when a conference invitation is cancelled
   */
   public void handleInvitationCancel(MVCHATInvitationEvent e) {
   }

 /**
   * Allows the handler at the top level to handle the registered event
   */
   public void handleRegistered(MVCHATEvent16 e) {
   }

 /**
   * Allows the handler at the top level to handle the firewall notify event
   */
   public void handleFirewallNotify(boolean myFirewall) {
   }
 /**
   * Allows the handler at the top level to handle the lost heartbeat event
   */
   public void handleLostHeartbeat(long millis) {
   }
 /**
   * Allows the handler at the top level to handle the moderator update event
   */
   public void handleModeratorListEvent(MVCHATEvent18 e) {
   }
 /**
   * Allows the handler at the top level to handle the group topic update event
   */
   public void handleGroupListTopicUpdate(MVCHATEvent19 e) {
   }
 /**
   * Allows the handler at the top level to handle the group url update event
   */
   public void handleGroupListURLUpdate(MVCHATEvent20 e) {
   }
 /**
   * Allows the handler at the top level to handle incoming voicemail data
   */
   public void handleVoicemailRecording(int uid, byte[] voiceData) {
   }
 /**
   * Allows the handler at the top level to handle incoming System messages
   */
   public void handleSystemMessage(String alias, int msgID, Object[] inserts) {
   }
   
}
