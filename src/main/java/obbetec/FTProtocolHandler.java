package obbetec;

/**
 * This interface defines the callbacks called by the reader
 * thread to handle the protocol packets. These methods are
 * called by the ObbeTecRXThread and all execute in that thread's
 * context.
 */

interface FTProtocolHandler {
  /**
   * All callbacks run on the reader thread, so a blocking callback stops packet processing.
   */
  public void doAudio(Unpack s, int len);
  public void doRegistered(Unpack s, int len);
  public void doGetNames(Unpack s, int len);
  public void doJoinedGroup(Unpack s, int len);
  public void doGroupList(Unpack s, int len);
  public void doUserMessage(Unpack s, int len) ;
  public void doServerMsg(Unpack s, int len) ;
  public void doFound(Unpack s, int len);
  public void doHeartbeatReply(Unpack s, int len);
  public void doWatch(Unpack s, int len);
  public void doJoinedConf(Unpack s, int len);
  public void doInvitation(Unpack s, int len);
  public void doAccepted(Unpack s, int len);
  public void doConferenceMsg(Unpack s, int len) ;
  public void doModerator(Unpack s, int len);
  public void doCanTalk(Unpack s, int len);
  public void doServerAddr(Unpack s, int len);
  public void doSystemMessage(Unpack s, int len);
}
