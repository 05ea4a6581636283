/*
 * Wraps one MVCHAT session for a single login alias. connect or connectPriv registers this object
 * with MVCHAT and opens the link, handleConnectionEvent then logs in, and only handleRegistered
 * sets connectState true. Outgoing calls pass straight through to MVCHAT, while the handle methods
 * turn incoming events into calls on the one listener through the fire methods. Callers blocked in
 * waitForConnect or waitForDisconnect share connectState with these callbacks, and participantList
 * carries the last user list forward so that each update can be compared with it.
 */
package lorderel;

import obbetec.MVChatBean.MVCHAT;
import obbetec.MVChatBean.MVCHATAdapter;
import obbetec.MVChatBean.MVCHATEvent16;
import obbetec.MVChatBean.MVCHATEvent4;
import obbetec.MVChatBean.MVCHATEvent7;
import obbetec.MVChatBean.MVCHATInvitationEvent;
import obbetec.MVChatBean.MVCHATUserEvent;
import obbetec.MVChatBean.MVCHATUserMessageEvent;
import obbetec.MVChatBean.MVCHATWatchEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TooManyListenersException;

/**
 * Bridges MVCHAT callbacks to one LordeRelListener and tracks connection state through
 * connectState, which becomes true only once registration is confirmed.
 */
public class LordeRel extends MVCHATAdapter {
  private MVCHAT mvc;
  private String loginAlias;
  /**
   * When uid and pw are both non-null the login uses uid with the hashed pw; otherwise the alias
   * logs in as alias@system with a fixed password.
   */
  private String uid;
  private String pw;
  private String vserver;
  /**
   * At most one listener is kept; addListener refuses a second, and this class has no way to
   * remove it.
   */
  private LordeRelListener listener = null;
  private BooleanStateLock connectState;
  public static final int INSTANTMESSAGE = 8;
  public static final int RETRIEVEMESSAGE = 9;
  public static final int NOSUCHUSER = 10;
  /**
   * The system message numbers overlap the user message types, since 8 and 9 each name one of
   * each, so a number alone doesn't tell which kind a message is.
   */
  public static final int SETUSERDATABASE_SYSMSG = 0;
  public static final int AUTHENTICATE_SYSMSG = 1;
  public static final int CHECKUSER_SYSMSG = 2;
  public static final int ADMIN_SYSMSG = 3;
  public static final int LISTUSERS_SYSMSG = 4;
  public static final int GETPUBLICKEY_SYSMSG = 8;
  public static final int GETUID_SYSMSG = 9;

  /**
   * Leaves uid and pw null, which selects the alias@system login in handleConnectionEvent.
   */
  public LordeRel(String vserver, String loginid) {
    System.out.println("LordeRel $Revision: 1.17 $");

    this.vserver = vserver;
    this.loginAlias = loginid;
    this.uid = null;
    this.pw = null;
    mvc = new MVCHAT();
    connectState = new BooleanStateLock(false);
  }

  public LordeRel(String vserver, String loginAlias,String uid,String pw) {
    System.out.println("LordeRel $Revision: 1.17 $");

    this.vserver = vserver;
    this.loginAlias = loginAlias;
    this.uid = uid;
    this.pw = pw;
    mvc = new MVCHAT();
    connectState = new BooleanStateLock(false);
  }

  public String hashPassword(String pw) {
    return(mvc.hashPassword(pw));
  }

  /**
   * The listener is added before connecting so that the connection event reaches
   * handleConnectionEvent. This method differs from connectPriv only in the port, 12011 against
   * 12012.
   */
  public boolean connect() {
    mvc.addMVCHATListener(this);
    return (mvc.connect(vserver, 12011));
  }

  public boolean connectPriv() {
    mvc.addMVCHATListener(this);
    return (mvc.connect(vserver, 12012));
  }

  /**
   * connectState isn't changed here; it is cleared only when MVCHAT reports state 0 back through
   * handleConnectionEvent.
   */
  public boolean disconnect() {
    return (mvc.disconnect());
  }

  public boolean joinGroup(String group, String password, String flgs) {
    return (mvc.joinGroup(group,password,flgs));
  }

  /**
   * Leaves by joining an empty group name with an empty password and empty flags.
   */
  public boolean leaveGroup() {
    return (mvc.joinGroup("","",""));
  }

  public boolean accept(int id, boolean flg) {
    boolean stat;

    if (flg)
      stat = mvc.accept(id);
    else
      stat = mvc.reject(id, 0, "Sorry");
    return (stat);
  }

  public boolean addWatch(String name) {
    return (mvc.watchList(name,1));
  }

  public boolean removeWatch(String name) {
    return (mvc.watchList(name,2));
  }

  /**
   * The wait's result is discarded and the current state is returned, so true means connected even
   * if the wait timed out.
   */
  public boolean waitForConnect(int tmo) {
    connectState.waitForState(true, tmo);
    return (connectState.getState());
  }

  public boolean waitForDisconnect(int tmo) {
    connectState.waitForState(false, tmo);
    return (connectState.getState());
  }

  public boolean isConnected() {
    return (connectState.getState());
  }

  public void send(String[] dest, int type, int param, byte[] data, int len) {
    if (mvc!=null)
      mvc.sendUserMessage(dest,type,param,data,len);
  }

  public void send(String dest, int type, int param, byte[] data, int len) {
    if (mvc!=null)
      mvc.sendUserMessage(dest,type,param,data,len);
  }

  public void send(String dest, int type, int param, byte[] data) {
    if (mvc!=null)
      mvc.sendUserMessage(dest,type,param,data);
  }

  public void send(String dest, int type, int param, String msg) {
    if (mvc!=null)
      mvc.sendUserMessage(dest,type,param,msg);
  }

  public void send(String[] list, int type, int param, String msg) {
    if (mvc!=null)
      mvc.sendUserMessage(list,type,param,msg);
  }

  public void send(String dest,int type, int param) {
    if (mvc!=null)
      mvc.sendUserMessage(dest,type,param,"");
  }

  public void sendSystemMessage(String dest,int msgnum,Object[] msgdata) {
    if (mvc!=null)
      mvc.sendSystemMessage(dest,msgnum,msgdata);
  }

  public void sendEncryptedSystemMessage(String dest,int msgnum,String[] msgdata) {
    if (mvc!=null)
      mvc.sendEncryptedSystemMessage(dest,msgnum,msgdata);
  }

  public void checkUserExists(String alias){
    if (mvc!=null)
      mvc.checkUserExists(alias);
  }

  /**
   * State 1 means the link is up: parameter 6 is set to 1 and a login is sent, but connectState
   * stays false until handleRegistered. State 0 and every other value clear connectState, notify
   * the listener and unregister this object, so a later connect call must add it again.
   */
  public void handleConnectionEvent(MVCHATEvent7 evt) {
    if (evt.getstate()==1) {
      mvc.setParameter(6,1);
      if(uid!=null && pw!=null)
	mvc.login(uid, loginAlias, hashPassword(pw));
      else
	mvc.login(loginAlias + "@system", loginAlias,
		  "nopassword");
      System.out.println(loginAlias + ": Connected");
    } else if (evt.getstate()==0) {
      System.out.println(loginAlias + ": Disconnected");
      connectState.setState(false);
      fireDisconnected("Normal disconnection", 0, 0);
      mvc.removeMVCHATListener(this);
    } else {
      System.out.println(loginAlias + ": Error connecting: " + evt.getmsg());
      // No error code is derived here; the raw event state goes out as the second argument
      // instead.
      int errcode = 0;
      connectState.setState(false);
      fireDisconnected(evt.getmsg(), evt.getstate(), errcode);
      mvc.removeMVCHATListener(this);
    }
  }
  public void handleRegistered(MVCHATEvent16 evt) {
    System.out.println("Registered as: " + evt.getname());
    // The state is set before firing, so a listener that calls isConnected sees true; this also
    // wakes callers in waitForConnect.
    connectState.setState(true);
    fireConnected();
  }
  public void handleServerMessage(MVCHATEvent4 evt) {
    System.out.println(evt.getmsgtext());
    fireServerMessage(evt.getmsgtext());
  }
  public void handleUserMessage(MVCHATUserMessageEvent evt) {
    fireUserMessage(evt.getalias(), evt.getUID(),
		    evt.getmsgnum(), evt.getmsgparam(), evt.getmsgbuf());
  }
  public void handleSystemMessage(String from, int type, Object[] params) {
    fireSystemMessage(from, type, params);
  }
  public void handleInvitation(MVCHATInvitationEvent evt) {
    fireInvitation(evt.getID(), evt.getFromAlias());
  }

  /**
   * Maps each alias from the last update to TRUE, or is null when that update listed nobody.
   */
  Hashtable participantList = null;

  /**
   * Compares the new list with the previous one. Example: the old table holds a and b, and the
   * update lists a and c. c is reported as joined, a is struck from the old table, and b, still
   * left there, is reported as gone.
   */
  public void handleUserListUpdate(MVCHATUserEvent ev) {
    Hashtable oldpl = participantList;

    // An empty update leaves the table null, so every alias in the old table is reported as gone.
    if (ev.getLength() > 0)
      participantList = new Hashtable(ev.getLength());
    else
      participantList = null;

    for (int i = 0; i < ev.getLength(); i++) {
      String a = ev.getAlias(i);
      String flags = ev.getFlag(i);
      if (flags.indexOf('I') == -1 && flags.indexOf('H') == -1) {
	participantList.put(a, Boolean.TRUE);
	if (oldpl != null) {
	  if (oldpl.containsKey(a) == false)
	    fireParticipantUpdate(a, true);
	  else
	    oldpl.remove(a);
	} else
	  fireParticipantUpdate(a, true);
      }
    }

    // whoever is still left in the old list has gone
    if (oldpl != null && oldpl.size() != 0) {
      Enumeration e = oldpl.keys();

      while (e.hasMoreElements()) {
	String a = (String)e.nextElement();

	fireParticipantUpdate(a, false);
      }
    }
  }

  public void handleWatch(MVCHATWatchEvent wl) {
    int len = wl.getLength();
    
    for (int i = 0; i < len; i++) {
      String name = wl.getAlias(i);
      int status = wl.getStatus(i);
      fireWatch(name, status!=0);
    }
  }

  public void handleFoundInDatabase(String alias, boolean flg) {
    fireUserExists(alias, flg);
  }

  public void handleFoundInDatabase(String alias, String uid, boolean flg) {
    fireUserExists(alias, uid, flg);
  }

  public void addListener(LordeRelListener l)
    throws TooManyListenersException
    {
      if(listener == null)
	listener = l;
      else
	throw new TooManyListenersException();
    }

  /**
   * Each fire method does nothing while no listener is set, so events that arrive before
   * addListener are dropped.
   */
  void fireConnected() {
    if (listener != null)
      listener.connected();
  }

  void fireDisconnected(String reason, int state, int code) {
    if (listener != null)
      listener.disconnected(reason, state, code);
  }

  void fireServerMessage(String msg) {
    if (listener != null)
      listener.serverMessage(msg);
  }

  /**
   * Both forms are called, in this order, and only the second receives uid.
   */
  void fireUserMessage(String from, String uid,
		       int type, int param, byte[] data) {
    if (listener != null) {
      listener.userMessage(from, type, param, data);
      listener.userMessage(from, uid, type, param, data);
    }
  }

  void fireSystemMessage(String from, int type, Object[] params) {
    if (listener != null)
      listener.systemMessage(from, type, params);
  }

  void fireParticipantUpdate(String alias, boolean flg) {
    if (listener != null) {
      listener.participantUpdate(alias, flg);
    }
  }

  void fireInvitation(int id, String alias) {
    if (listener != null) {
      listener.invitation(id, alias);
    }
  }

  void fireWatch(String name, boolean status) {
    if (listener != null) {
      listener.watch(name,status);
    }
  }

  void fireUserExists(String alias, boolean status) {
    if (listener != null) {
      listener.found(alias,status);
    }
  }

  void fireUserExists(String alias, String uid, boolean status) {
    if (listener != null) {
      listener.found(alias, uid, status);
    }
  }

}
