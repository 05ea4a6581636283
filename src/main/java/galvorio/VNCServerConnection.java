package galvorio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One socket to the VNC server on port 5900 per alias; vnclut maps each alias to its current
 * connection.
 */
public class VNCServerConnection {
	static Hashtable vnclut;
	static String server;
	String name;
	volatile Socket sock;
	InputStream is;
	OutputStream os;
	OutputFifo wrt;
	private VNCServerConnectionListener listener;

	static {
		vnclut=new Hashtable(10);
		server=null;
	}

	public VNCServerConnection(String username,VNCServerConnectionListener l) {
		name=username;
		listener=l;
		start();
	}

	static void setVNCServer(String host) {
		server=host;
	}

	static boolean removeUser(String name) {
		VNCServerConnection vu=(VNCServerConnection)vnclut.get(name);
		if(vu!=null) {
			vu.doStop();
		}
		return true;
	}

	/**
	 * Clearing vnclut lets each exit callback see its alias gone and force-unsubscribe, which
	 * empties subscriberList.
	 */
	static void stopAll() {
		Enumeration e=vnclut.keys();
		while(e.hasMoreElements()) {
			String a=(String)e.nextElement();
			removeUser(a);
		}
		vnclut.clear();
	}

	/**
	 * Opens a probe connection, checks the 12-byte RFB version line and closes it; errormsg[0]
	 * gets the reason if an array is given.
	 */
	static boolean test(String[] errormsg) {
		if(server==null) {
			if(errormsg!=null&&errormsg.length>0)
				errormsg[0]="VNC server hostname not set";
			return false;
		}
		Socket sock=null;
		try {
			sock=new Socket (server,5900);
			DataInputStream is=new DataInputStream(new BufferedInputStream(sock.getInputStream(),128*128));
			sock.getOutputStream();

			// Read server's protocol version
			byte[] header=new byte[12];
			is.readFully(header);
			// first three characters must be RFB (0x52 0x46 0x42)
			// header[3] must be space
			if(header[0]!=0x52||header[1]!=0x46||header[2]!=0x42||header[3]!=0x20||
			   header[4]<0x30||header[4]>0x39||header[5]<0x30||header[5]>0x39||header[6]<0x30||header[6]>0x39||header[7]!=0x2e||
			   header[8]<0x30||header[8]>0x39||header[9]<0x30||header[9]>0x39||header[10]<0x30||header[10]>0x39||header[11]!=0x0a)
				throw new IOException("Host "+server+" port 5900 "+" is not an RFB server");
			// Three ASCII digits to a number, e.g. "RFB 003.008\n" gives 3.8.
			int serverMajor=100*(header[4]-0x30)+10*(header[5]-0x30)+(header[6]-0x30);
			int serverMinor=100*(header[8]-0x30)+10*(header[9]-0x30)+(header[10]-0x30);
			System.out.println("VNC Server protocol Version: "+serverMajor+"."+serverMinor);
		} catch (IOException ex) {
			String errmsg=ex.getMessage();
			System.out.println("VNCServerTest: got IO error "+errmsg);
			if(errormsg!=null&&errormsg.length>0)
				errormsg[0]=errmsg;
			if(sock!=null) {
				try {
					sock.close();
				} catch (IOException ex1) {}
			}
			return false;
		}
		if(sock!=null) {
			try {
				sock.close();
			} catch (IOException ex1) {}
		}
		return true;
	}

	/**
	 * Closing the socket makes the blocked read fail; nulling sock makes a second call do nothing.
	 */
	final void doStop() {
		// called from removeUser or the read loop
		Socket s=sock;
		if(s==null)
			return;
		try {
			s.close();	// should exit the read loop and clean up
		} catch (IOException ex) {}
		sock=null;
	}

	void start() {
		final VNCServerConnection thisvnc=this;
		Thread t=new Thread(new Runnable() {
		public void run() {
			System.out.println("VNCUser: "+name+" Running");
			int inb;
			boolean running=true;
			String reason="";
			try {
				// A failed connect still runs the exit path, so the listener gets handleServerExit
				// with the reason.
				sock=new Socket(server,5900);
				is=sock.getInputStream();
				os=sock.getOutputStream();
			} catch (IOException ex) {
				sock=null;
				reason=ex.getMessage();
				System.out.println("VNCUser: "+name+", Connect got IO error "+reason);
				running=false;
			}
			// connected - set up to handle writes
			wrt=new OutputFifo(os,1024,"VNCUser: "+name+" Write Q");  // XXX max msg size?
			wrt.start();
			// Read from the VNC server and send stuff it says
			byte []ba=new byte[64500];  // alloc it in a loop 
						 // or lock it up with synch ?
			while(running) {
				try {
					inb=is.read(ba,0,ba.length);
				} catch (IOException ex) {
					reason=ex.getMessage();
					System.out.println("VNCUser: "+name+"Read IOException: "+reason);
					break;
				}
				if(inb<0) {
					reason="Server closed connection";
					System.out.println("VNCUser: "+name+reason);
					break;
				} else {
					// ba is reused on the next read, so the listener must use the first len bytes
					// before returning.
					fireServerData(ba,inb);
				}
			}
			// Exited - remove from our table, unless a newer connection took the name, and clean up
			vnclut.remove(name,thisvnc);
			wrt.stop();
			wrt=null;
			doStop();
			fireServerExit(reason);

			System.out.println("VNCUser: "+name+" Exiting");
		}});
		t.setName("VNCUser "+name);
		// register in the connection list
		vnclut.put(name,thisvnc);
		t.start();
	}

	private void add(byte[] ba) {
		if(wrt==null)
			return;
		// wrt.add blocks the calling thread while the write queue is full.
		if(wrt.available()<=0)
			System.err.println("VNCUser: "+name+": WARNING going to block on write");
		wrt.add(ba);
	}

	// Static called from GalvoRio to find a user object
	public static boolean add(String name,byte[] ba) {
		VNCServerConnection vu=(VNCServerConnection)vnclut.get(name);
		if(vu!=null) {
			vu.add(ba);
			return true;
		}
		return false;
	}

	void fireServerData(byte[] a,int len) {
		if(listener!=null) 
			listener.handleDataFromServer(a,len);
	}
		
	void fireServerExit(String reason) {
		if(listener!=null) 
			listener.handleServerExit(reason);
	}
}
