package jalratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import obbetec.Debug;

/**
 * A cheap and dirty class to take care of transforming a mail-style message
 * to and from a set of headers and a body. No support for MIME mail messages.
 */
 class TextMessage {
 	/** static date formatter used for the Date header */
 	static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
		"MM/dd/yyyy HH:mm z");

 	/**
 	 * Holds the whole message text, headers included once read from a file or parsed; bodyo marks
 	 * where the body starts inside it.
 	 */
 	private String fullmessage;
 	private Hashtable headers=new Hashtable(5);
 	/**
 	 * Keeps header names in insertion order so toString writes them back in the order they were
 	 * added; the Hashtable alone has no order.
 	 */
 	private Vector headerkeys=new Vector(5);
 	private int bodyo; // offset of body

	private final void addHeaders(String from, String to, String subj) {
		headers.put("From",from);
		headerkeys.addElement("From");
		headers.put("To",to);
		headerkeys.addElement("To");

		// set Date to now
		String date=dateFormatter.format(new Date());
		headers.put("Date",date);
		headerkeys.addElement("Date");

		// set Subject if provided
		if (subj != null && subj.length()>0) {
			headers.put("Subject",subj);
			headerkeys.addElement("Subject");
		}
	}

	public String getFrom(){ return (String)headers.get("From");}
	public String getUid(){ return (String)headers.get("UID");}
        public String getNickname(){ return (String)headers.get("Nickname");}
	public String getTo(){ return (String)headers.get("To");}
	public String getCC(){ return (String)headers.get("CC");}
	public String getSubject(){ return (String)headers.get("Subject");}
	public String getDate(){ return (String)headers.get("Date");}
	public String getMessageID(){ return (String)headers.get("MessageID");}
    public String getStatus(){ return (String)headers.get("Status");}
    public int getVoicemailLength()
    {
        String s = (String)headers.get("VoicemailLength");
        return (s ==null)?0:Integer.parseInt(s);
    }
	public String getHeader(String hdr) {
		return (String)headers.get(hdr);
	}
	public void setHeader(String hdr, String value) {
		// put returns null only for a new key, so a replaced header keeps its place and is not
		// listed twice.
		if (headers.put(hdr,value)==null) {
			headerkeys.addElement(hdr);
		}
	}
	public String getBody(){ return fullmessage!=null? fullmessage.substring(bodyo) : null;}

	public void setFrom(String from){
		if (headers.put("From",from)==null) headerkeys.addElement("From");}
        public void setNickname(String nick){
                if (headers.put("Nickname",nick)==null) headerkeys.addElement("Nickname");}

	public void setTo(String to){
		if (headers.put("To",to)==null) headerkeys.addElement("To");}
	public void setCC(String cc){
		if (headers.put("CC",cc)==null) headerkeys.addElement("CC");}
    public void setStatus(String stat){
        if (headers.put("Status",stat)==null) headerkeys.addElement("Status");}
	public void setSubject(String s){
		if (headers.put("Subject",stripNL(s))==null) headerkeys.addElement("Subject");}
	public void setBody(String msg) {fullmessage=msg;bodyo=0;}
	public void setMessageID(String s){
		if (headers.put("MessageID",s)==null) headerkeys.addElement("MessageID");}

	public int getPriority() {String s=(String)headers.get("Priority");return s==null?0:Integer.parseInt(s);}
	public boolean getReceiptRequest(){
		String s=(String)headers.get("ReceiptRequested");
		return s==null?false:Boolean.valueOf(s).booleanValue();
	}
	public boolean isVoicemail(){
	    String s = (String)headers.get("VoicemailLength");
	    return (s != null);
	}
	public void setPriority(int pri){if (headers.put("Priority",String.valueOf(pri))==null) headerkeys.addElement("Priority");}
	public void setVoicemailLength(int len){if (headers.put("VoicemailLength",String.valueOf(len))==null) headerkeys.addElement("VoicemailLength");}
	public void setReceiptRequest(boolean b){ if (headers.put("ReceiptRequested",String.valueOf(b))==null) headerkeys.addElement("ReceiptRequested");}

	/** Return the length of the headers, from the start of the message to the first body char */
	public int getHeaderLength(){return bodyo;}

	// convenience function to replace NL etc with spaces
	public static String stripNL(String s){
		if (s==null) return null;
		StringBuffer sb=new StringBuffer(s);
		for (int i=0;i<sb.length();i++){
			if(sb.charAt(i)=='\n' || sb.charAt(i)=='\r') sb.setCharAt(i,' ');
		}
		return sb.toString();
	}
	// look for the blank line marking the end of headers
	private final int findEndOfHeaders(byte []ba){
		// Latin-1 maps each byte to one char, so the offset found is a byte offset.
		String ts=new String(ba,StandardCharsets.ISO_8859_1);
    // Returns the offset just past the blank line, so the headers and the blank line are kept; -1
    // means no blank line was found and the constructor leaves fullmessage null.
    int n=ts.indexOf("\n\n");
    if (n>0) return n+2;
    else return n;
	}

	/** fetches a Date from the string with Date header,
	and converts to a Date object, return null if error */
	public Date getDateAsDate() {
		String d=getDate();
		return dateFormatter.parse(d, new ParsePosition(0));
	}

	/** converts a string to a Date object, return null if error */
	public static Date asDate(String d) {
		return dateFormatter.parse(d, new ParsePosition(0));
	}

	/** parse the fullmessage buffer into headers and body,
	return false if can't seperate them */
	public boolean parse(){
		StringTokenizer t;
		bodyo=0;
		int or,cnt=0,nlcnt=0;
		// Newlines are returned as tokens so cnt counts every character, letting bodyo point at
		// the exact offset after the second consecutive empty token.
		t=new StringTokenizer(fullmessage,"\n",true);
		while(t.hasMoreTokens()){
			String s=t.nextToken();
			cnt+=s.length();
			s=s.trim();
			// A lone "\n" token trims to empty, so one line break gives nlcnt 1 and a blank line
			// (two in a row) gives 2; a line holding only spaces also counts as empty.
			if (s.length()==0) {
				nlcnt++;
				if (nlcnt>=2) {
					bodyo=cnt;
					break;
				}
			}
			else {
				nlcnt=0;
				or=s.indexOf(':');
				// The value is taken from or+2, which assumes ": " with one space; "Key:Value"
				// loses its first value character, and a line ending in ':' is skipped.
				if (or>0 && s.length()>or+1) {
					String key=s.substring(0,or).trim();
					headers.put(key,s.substring(or+2).trim());
					// Parsing appends keys even if already present, so a repeated header name is
					// written twice by toString, each time with the last value.
					headerkeys.addElement(key);
				}
			}
		}
		// did it parse correctly?
		if (bodyo>0 && getFrom()!=null && getMessageID()!=null) return true;
		else return false;
	}

	/** return a string representation of the message as it would
	look in a file */
	public String toString(){
		StringBuffer buf=new StringBuffer();
		Enumeration e=headerkeys.elements();
		while(e.hasMoreElements()){
			String key=(String)e.nextElement();
			buf.append(key);
			buf.append(": ");
			buf.append(headers.get(key));
			buf.append('\n');
		}
		buf.append('\n');
		if (fullmessage!=null){
			// The body is trimmed on output, so leading and trailing blank lines or spaces are not
			// preserved across a write and read.
			buf.append(fullmessage.substring(bodyo).trim());
		}
		return buf.toString();
	}

	/** generate a MD5 hashcode using the contents of the message and the
	current time the message was sent to create a UID to make this message
	unique */
	public String createID(){
		MessageDigest md=null;
		try {
	    		md=MessageDigest.getInstance("MD5");
	  	} catch (NoSuchAlgorithmException ex) {
	    		Debug.TRACE("Could not load MD5 algorithm");
		    	md=null;
	  	}
	  	md.update(toString().getBytes());
		// Mixing in the current time in binary text form makes two identical messages built at
		// different milliseconds get different IDs.
		byte rba[]=Long.toBinaryString(System.currentTimeMillis() ).getBytes();
		md.update(rba);
		byte out[]=md.digest();
		// The digest may have its top bit set and read as negative, so abs() keeps the hex ID free
		// of a minus sign; leading zero digits are dropped, so the length can vary.
		BigInteger bi=new BigInteger(out);
		return bi.abs().toString(16);
	}

	/** write message to disk file */
	public boolean write(File f){
		BufferedWriter output=null;
		try {
			output=new BufferedWriter(new FileWriter(f));
			output.write(toString());
			output.close();
		}
		catch (IOException e){
		    	Debug.TRACE("Unable to open or write: "+f+": "+e.getMessage());
		    	return false;
		}
		finally {
			if (output!=null) try{ output.close();} catch(Exception e2){}
		}
		return true;
	}

	/** read message from file and parse into headers and body */
	public boolean read(File f){
		// The buffer is sized from the file length in bytes; with a multi-byte charset fewer chars
		// are read, which is why only off chars are used below.
		int len=(int)f.length();
		if (len<=0) return false;
		char buf[]=new char[len];
		int n,size=len,off=0;
		BufferedReader input=null;
			try {
				input=new BufferedReader(new FileReader(f));
				// Reading stops when ready() reports no more buffered input or read returns
				// nothing, and never reads past len chars.
				while (input.ready()){
					n=input.read(buf,off,size);
					if (n<=0) break;
					off+=n;
					size-=n;
				}
			}
			catch (IOException e){
		    	Debug.TRACE("Unable to open or read: "+f+": "+e.getMessage());
		    	return false;
			}
			finally
			{
		    	try{ if (input != null) input.close ();} catch(IOException e2){};
			}
		fullmessage=new String(buf,0,off);
		return parse();
	}



	/** append to a simple text file */
	public boolean saveAppend(String fn){
		BufferedWriter output=null;
		try {
			output=new BufferedWriter(new FileWriter(fn,true));
			output.write(toString());
			output.write("\n\n\n");
			output.close();
		}
		catch (IOException e){
		    	Debug.TRACE("Unable to open or write: "+fn+": "+e.getMessage());
		    	return false;
		}
		finally {
			if (output!=null) try{ output.close();} catch(Exception e2){}
		}
		return true;
	}
	public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof TextMessage)) return false;
		TextMessage m=(TextMessage)o;

		// Compares whole trimmed text, so headers added only through setters and not present in
		// fullmessage are not compared.
		if (fullmessage==null || m.fullmessage==null) return fullmessage==m.fullmessage;
		return m.fullmessage.trim().equals(fullmessage.trim());
	}

	// constructors
	public TextMessage(){}
	/** constructor that takes string that will be parsed into
	header and body */
	public TextMessage(String msg) {fullmessage=msg;}

	public TextMessage(byte[] buf){
		int n=findEndOfHeaders(buf);
		if (n>=0)  fullmessage=new String(buf,0,n);
	}

	/** constructor that takes From, To, Subj and Msg. Sets Date and MessageID */
	public TextMessage(String from,String to,String subj,String body){
		// The subject has line breaks replaced with spaces so it cannot break the
		// one-line-per-header format.
		addHeaders(from, to, stripNL(subj));
		bodyo=0;
		fullmessage=body;
		// The ID is computed after From, To, Date and Subject are set and the body is assigned,
		// since createID hashes toString().
		headers.put("MessageID",createID());
		headerkeys.addElement("MessageID");
	}
	/** basic constructor */
	public TextMessage(String from,String to,String subj){
		// With no body, the ID is hashed over the headers and the blank line alone.
		addHeaders(from, to, stripNL(subj));
		bodyo=0;
		fullmessage=null;
		headers.put("MessageID",createID());
		headerkeys.addElement("MessageID");
	}
}
