/*
 * Callbacks that LordeRel delivers from MVCHAT events: connection changes, server, user and system
 * messages, participant joins and departures, invitations, watch status and user lookups. Both
 * userMessage forms are called for each message.
 */
package lorderel;

import java.util.EventListener;

public interface LordeRelListener extends EventListener {
  void connected();
  void disconnected(String reason, int state, int code);
  void serverMessage(String msg);
  void userMessage(String from, int type, int param, byte[] data);
  void userMessage(String from, String uid, int type, int param, byte[] data);
  void systemMessage(String from, int code, Object[] args);
  void participantUpdate(String alias, boolean flg);
  void invitation(int id, String alias);
  void watch(String name, boolean status);
  void found(String in, boolean state);
  void found(String in, String uid, boolean state);
}
