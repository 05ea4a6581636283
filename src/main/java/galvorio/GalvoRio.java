/*
 * Runs a robot user on a LordeRel server that shares a VNC server with group members. LordeRel
 * callbacks drive it: invitations are filtered by inviterList, and participant updates keep
 * participantList and re-subscribe or unsubscribe tracked users. SUBSCRIBE_MESSAGE and VNC_MESSAGE
 * messages start, stop or feed a VNCServerConnection for each subscribed alias. start probes the
 * VNC server and only then connects, and a joinGroup made before connected is held until then.
 * stop leaves the group, stops all VNC connections, waits for subscribers to clear and
 * disconnects.
 */
package galvorio;

import lorderel.LordeRel;
import lorderel.LordeRelAdapter;

import java.util.Hashtable;

public class GalvoRio extends LordeRelAdapter {

	/**
	 * Created in the constructor; every send, join, leave and accept goes through it.
	 */
	LordeRel ftr;
	private GalvoRioListener listener;
	/**
	 * Null means accept every invitation; once created, only aliases present as keys are accepted,
	 * even after it has been emptied.
	 */
	private Hashtable inviterList=null;
	/**
	 * Alias to Boolean: TRUE while subscribed, FALSE after an unsubscribe caused by the user
	 * leaving, so that rejoining re-subscribes them; an unsubscribe sent by the user removes the
	 * entry.
	 */
	Hashtable subscriberList=null;
	/**
	 * Aliases currently in the group as reported by participantUpdate; subscribe refuses aliases
	 * not in it.
	 */
	private Hashtable participantList=new Hashtable(20);
	private boolean connected=false;
	/**
	 * Only the latest join requested before connecting is kept; connected issues it and clears it.
	 */
	private String qjoingroup=null;
	private String qjoingrouppw=null;

	// the user of this robot should have defined the following
	// 100-? for robot local stuff
	static final int SUBSCRIBE_MESSAGE=50;
	static final int SUBSCRIBED_MESSAGE=51;
	static final int VNC_MESSAGE=60;

	public GalvoRio(String vserver,String robotalias,String pw) {
		super();
		ftr=new LordeRel(vserver,robotalias,robotalias+"@share",pw);
		try {// XXX
			ftr.addListener(this);
		} catch (Exception e) {
			System.out.println("addlistner returned error:"+e.getMessage());
		}
	}

	public void connected() {
		System.out.println("Connected to vserver");
		connected=true;
		if(qjoingroup!=null) {
			ftr.joinGroup(qjoingroup,qjoingrouppw,"");
			qjoingroup=null;
		}
		if(listener!=null) {
			listener.handleServerStarted(new GalvoRioEvent(this,"start","Started",1));
		}
	}

	public void disconnected(String reason,int state,int code) {
		System.out.println("Disconnected from vserver: "+reason);
		connected=false;
		if(listener!=null) {
			// XXX check reason vs state ?
			listener.handleServerStopped(new GalvoRioEvent(this,"stop","Stopped",2));
		}
	}

	public void userMessage(String from, String uid, int type, int param,byte[] data) {
		if(from==null)
			return;
		// Any nonzero param subscribes, so param 1 subscribes and 0 unsubscribes; passing true as
		// implicit makes an unsubscribe remove the alias entirely.
		if(type==SUBSCRIBE_MESSAGE) {
			// zero param says UNsubscribe
			boolean flg=param!=0;
			subscribe(from,flg,true);
		} else if(type==VNC_MESSAGE) {
			// zero param indicates data from the client for the VNC server
			if(param==0) {
				// Dropped if no connection is registered under the sender's alias.
				VNCServerConnection.add(from,data);
			}
		}
	}

	public void invitation(int id,String alias) {
		if(inviterList==null || inviterList.containsKey(alias)) {
			ftr.accept(id,true);
		} else {
			ftr.accept(id,false);	// reject
		}
	}

	public void participantUpdate(String alias,boolean flg) {
		System.out.println("User: "+alias+", "+(flg?"Entered":"Left"));
		// If we are unsubscribed and user leaves, 
		// then leave group if no-one left
		if(!flg) {
			participantList.remove(alias);
			if(subscriberList!=null) {
				if(subscriberList.containsKey(alias)) {
					subscribe(alias,false,false);
				}
			}
			// When only one participant remains after a departure, the robot leaves the group.
			if(participantList.size()==1) {
				System.out.println("Leaving as no-one else in here");
				ftr.leaveGroup();
			}
		} else {
			participantList.put(alias,Boolean.TRUE);
			if(subscriberList!=null) {
				if(subscriberList.containsKey(alias)) {
					subscribe(alias,true,false);
				}
			}
		}
	
	}

	/**
	 * Starts or ends a user's VNC session and tells the user with SUBSCRIBED_MESSAGE, param 1 on
	 * subscribe and 0 on unsubscribe. A request for the state already held returns early. On
	 * unsubscribe, implicit true removes the alias and false keeps it as FALSE.
	 */
	void subscribe(final String alias,boolean flg,boolean implicit) {
		if(subscriberList==null) {
			subscriberList=new Hashtable(20);
		}
		Boolean subscribed=(Boolean)subscriberList.get(alias);
		if(flg) {
			if(subscribed!=null && subscribed.booleanValue())
				return;
			// Only current participants can subscribe.
			if(!participantList.containsKey(alias)) {
				return;
			}
			System.out.println("Subscribed: "+alias);
			// There might be an outstanding VNCServerConnection
			// with the state of the subscriberList value set to false
			// -- create the connection anyway as we have no synchronous notification
			// of the connection actually going away.
			subscriberList.put(alias,Boolean.TRUE);
			// Server output goes to the user as VNC_MESSAGE with param 1, the value
			// VNCViewer.handleVNCMessage forwards to its viewer.
			VNCServerConnectionListener vnclistener=new VNCServerConnectionListener() {
				public void handleDataFromServer(byte[] data,int len) {
					ftr.send(alias,VNC_MESSAGE,1,data,len);
				}
				public void handleServerExit(String reason) {
					Boolean state=(Boolean)subscriberList.get(alias);
					// if this is still marked subscribed, and no newer connection took the alias, then servergone
					if(state!=null&&state.booleanValue()&&!VNCServerConnection.vnclut.containsKey(alias)) {
						subscriberList.remove(alias);
						ftr.send(alias,SUBSCRIBED_MESSAGE,0,"Force UnSubscribe from VNC Share: "+reason);
					}
				}
			};
			// The constructor registers the connection by alias and starts its reader thread, so
			// this returns at once.
			new VNCServerConnection(alias,vnclistener);
			ftr.send(alias,SUBSCRIBED_MESSAGE,1,"Subscribed to VNC Share");
		} else {
			if(subscribed==null || !subscribed.booleanValue())
				return;
			System.out.println("Unsubscribed: "+alias);
			if(implicit) {
				subscriberList.remove(alias);
			} else {
				subscriberList.put(alias,Boolean.FALSE);
			}
			// Closing the socket ends the reader thread, whose handleServerExit then finds the
			// alias removed or FALSE and sends no forced unsubscribe.
			VNCServerConnection.removeUser(alias);
			ftr.send(alias,SUBSCRIBED_MESSAGE,0,"UnSubscribed from VNC Share");
		}
	}

	/**
	 * errmsg is a one-element out parameter filled by the probe; on failure its message is
	 * reported through handleServerError and the LordeRel connection is not opened.
	 */
	public boolean start(String vncserver) {
		VNCServerConnection.setVNCServer(vncserver);
		String[] errmsg=new String[1];
		if(!VNCServerConnection.test(errmsg)) {
			if(listener!=null) {
				listener.handleServerError(new GalvoRioEvent(this,"error","VNC server connection failed: "+errmsg[0],3));
			}
			return false;
		}
		ftr.connect();
		return true;
	}

	public void stop() {
		// leave group first
		ftr.leaveGroup();
		VNCServerConnection.stopAll();
		int cnt;	// try max 20 seconds
		// Polls every 200 ms, at most 100 times (about 20 seconds), for subscriberList to empty,
		// then disconnects either way.
		for(cnt=100;cnt>0&&(subscriberList!=null)&&subscriberList.size()>0;cnt--) {
			try {
				Thread.sleep(200);
			} catch (Exception ex) {}
		}
		if(cnt<=0)
			System.err.println("Timed out waitng for subscriberList to be empty");
		ftr.disconnect();
	}

	public void addGalvoRioListener(GalvoRioListener l) {
		listener=l;
	}

	/**
	 * Clears the listener whatever is passed.
	 */
	public void removeGalvoRioListener(GalvoRioListener l) {
		listener=null;
	}

	public boolean joinGroup(String group,String password) {
		if(!connected) {
			// queue up join until connected
			qjoingroup=group;
			qjoingrouppw=password;
		} else {
			ftr.joinGroup(group,password,"");
		}
		return true;
	}

	/**
	 * Returns false only for a null or empty alias; removing keeps the list, so an emptied list
	 * rejects every invitation.
	 */
	public boolean addInviterToList(String inviter,boolean addflg) {
		if(inviter==null||inviter.length()==0)
			return false;
		if(inviterList==null) {
			inviterList=new Hashtable(10);
		}
		if(addflg) {
			inviterList.put(inviter,Boolean.TRUE);
		} else {
			inviterList.remove(inviter);
		}
		return true;
	}

	/**
	 * Demo entry point; both server hosts come from system properties with built-in defaults.
	 */
	public static void main(String[] args) {
		GalvoRio rob=new GalvoRio(System.getProperty("galvorio.server","192.168.2.100"),"Share1","PASSWORD");
		rob.addGalvoRioListener(new GalvoRioListener() {
			public void handleServerStarted(GalvoRioEvent evt) {
				System.out.println("Robot Server Started: "+evt);
			}
			public void handleServerStopped(GalvoRioEvent evt) {
				System.out.println("Robot Server Stopped: "+evt);
			}
			public void handleServerError(GalvoRioEvent evt) {
				System.out.println("Robot Server Error: "+evt);
			}
		});
		rob.start(System.getProperty("galvorio.vncserver","192.168.3.7"));
		rob.joinGroup("/ft/General/test","");
	}

}
