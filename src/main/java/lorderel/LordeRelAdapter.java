/*
 * A default LordeRelListener that prints connection, disconnection, server messages, system
 * messages and the uid form of user messages to standard output. It ignores every other callback,
 * so a subclass overrides only what it needs.
 */
package lorderel;

public class LordeRelAdapter implements LordeRelListener {

  public LordeRelAdapter() {
  }
  public void connected() {
    System.out.println("Connected");
  }
  public void disconnected(String reason, int state, int code) {
    System.out.println("Disconnected: " + reason);
  }
  public void serverMessage(String msg) {
    System.out.println("Server Message: " + msg);
  }
  public void systemMessage(String from, int type, Object[] params) {
    System.out.println("System Message: " + from + ", type: " + type);
  }
  /**
   * Left empty because LordeRel calls both userMessage forms for each message, and printing in
   * both would show each message twice.
   */
  public void userMessage(String from, int type,int param, byte[] data) {
  }
  public void userMessage(String from, String uid,int type,int param, byte[] data) {
    // Decodes the whole buffer with the platform default charset.
    System.out.println("Usermessage: " + from + " (" + uid + ") :" + type + ":" + param + ":" + new String(data));
  }
  public void participantUpdate(String alias, boolean flg) {
  }
  public void invitation(int id, String alias) {
  }
  public void watch(String in, boolean status) {
  }
  public void found(String in, boolean state) {
  }
  public void found(String in, String uid, boolean state) {
  }
}
