/*
 * Holds one message's ID, date text and subject, and converts them to and from a single
 * tab-separated line in that order, so read parses what write produces. The date stays as text
 * here, and callers convert it when needed.
 */
package jalratra;

class MessageHeader {
  
  public static MessageHeader read(String ln) {
    // e.g. ID\tDATE\tSUBJ
    String[] toks = MyUtils.readTokens(ln,"\t");
            // Any line whose tokens, as split by MyUtils.readTokens, are not exactly three is
            // rejected with IllegalStateException.
            if (toks.length != 3) {
              throw new IllegalStateException("line does not have 3 fields");
            }
    return new MessageHeader(toks[0],toks[1],toks[2]);
  }
  
  public String write() {
    StringBuffer sb = new StringBuffer();
    sb.append(msgid).append('\t').append(date).append('\t').append(subject);
    return sb.toString();
  }
  
  public String getID() {
    return msgid;
  }
  
  public String getDate() {
    return date;
  }
  
  public String getSubject() {
    return subject;
  }
  
  public void setID(String id) {
    msgid = id;
  }
  
  public void setDate(String d) {
    date = d;
  }
  
  public void setSubject(String subj) {
    subject = subj;
  }
  
  public MessageHeader() {
  }
  
  private String msgid;
  private String date;
  private String subject;
  
  private MessageHeader(String id, String d, String subj) {
    msgid = id;
    date = d;
    subject = subj;
  }
}
