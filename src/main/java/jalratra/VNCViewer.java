/*
 * Runs a vncviewer locally, joined to this class by pipes. A reader thread passes each block the
 * viewer writes to the listener, and VNC_MESSAGE data with param 1 is queued through an OutputFifo
 * into the viewer. Construction only stores the listener and password; start wires the pipes,
 * starts the queue and the reader, then the viewer. When the pipe closes or fails, the reader
 * stops the queue and reports handleViewerExit.
 */
package jalratra;

import java.awt.Frame;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import obbetec.Debug;
import unnamed.vncviewer;

public class VNCViewer {

	static final int SUBSCRIBE_MESSAGE=50;
	static final int SUBSCRIBED_MESSAGE=51;
	static final int VNC_MESSAGE=60;

	// VNC Viewer stuff
	PipedInputStream fromvnc;
	PipedOutputStream tovnc;
	Thread vncvrt;
	Thread vncvwt;
	vncviewer vncvwr;
	/**
	 * Read without locking by sendToVNCViewer; null before start and after the reader exits, when
	 * data is dropped.
	 */
	volatile OutputFifo vncvwrq;
	VNCViewerListener listener;
	String vncpassword;

	public void handleVNCMessage(String from, int param, byte[] buf) {
		switch(param) {
		// Only param 1, data from the VNC server, goes to the viewer; other values are ignored.
		case 1:
			sendToVNCViewer(buf);
			break;
		}
	}
	void sendToVNCViewer(byte[] data) {
		OutputFifo q=vncvwrq;
		if(q==null)
			return;
		if(q.available()<=0)
			System.err.println("sendToVNCViewer: WARNING going to block on write");
		q.add(data);
	}

	public void start(final String vncsharename) {
		fromvnc=new PipedInputStream();
		tovnc=new PipedOutputStream();
		vncvrt=new Thread("VNCViewer Read Thread") { 
			public final void run() {
				String reason="Normal Exit";
				Debug.TRACE("Running vncvrt");
				boolean running=false;
				// Without a share name or listener the loop is skipped and exit is reported at
				// once.
				if(vncsharename==null||listener==null) {
					reason="sharename not set";
				} else {
					// Subscribing is requested from the reader thread, after the write queue has
					// started.
					listener.handleSubscribeRequest();
					running=true;
				}
				byte[] buf=new byte[10000]; //XXX handle in a more optimal way
				while(running) {
					try {
						int inb=fromvnc.read(buf,0,buf.length);
						if(inb>=0) {
							if(listener!=null) 
								listener.handleDataFromViewer(buf,inb);
						} else {
							Debug.TRACE("vncvrt: closed");
							break;
						}
					} catch (IOException ex) {
						reason=ex.getMessage();
						System.err.println("vncvrt error: "+ex.getMessage());
						break;
					}
				}
				vncvwr=null;
				vncvrt=null;
				vncvwrq.stop();
				vncvwrq=null;
				if(listener!=null)
					listener.handleViewerExit("Viewer Exited: "+reason);
				Debug.TRACE("Leaving vncvrt");
			}
		};
		vncvwr=new vncviewer();
		vncvwr.setFrame(new Frame(vncsharename));
		vncvwr.setPassword(vncpassword);
		try {
			vncvwr.setIO(tovnc,fromvnc);
		} catch (IOException ex) {
			System.err.println("startvnc: Error connecting pipes"+ex.getMessage());
			return;
		}
		// start threads running
		vncvwrq=new OutputFifo(tovnc,1024,"VNCViewer Write Q");	// to handle multiple threads
		vncvwrq.start();
		vncvrt.start();
		vncvwr.init();
		vncvwr.start();
	}

	public void stop() {
		if(vncvwr!=null)
			vncvwr.doStop();
		vncvwr=null;
	}

        public VNCViewer(VNCViewerListener l,String pw) {
                listener=l;
                vncpassword=pw;
        }

}
