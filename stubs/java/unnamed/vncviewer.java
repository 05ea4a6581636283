/*
 * A replacement for the outside VNC viewer class unnamed.vncviewer, which can't be had; not the real thing.
 * Written from its only caller, jalratra.VNCViewer, with just the members it calls.
 * It speaks RFB (RFC 6143) over the piped streams handed to setIO: protocol 3.8 (3.3 for older servers),
 * security None or VNC authentication, 32bpp true colour, Raw encoding; it paints the desktop into the
 * Frame it was given and sends mouse buttons/position and printable keys, Enter and Backspace back.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives a VNC session: setFrame, setPassword and setIO must come before init and start, since
 * init adds a canvas to the frame and the thread that start launches reads the stream setIO built.
 * That thread does the handshake, publishes the desktop image, then loops over server messages,
 * copying Raw rectangles into the image's pixel array and asking for an incremental update after
 * each FramebufferUpdate; an exception or a cleared running flag ends it through doStop. Mouse and
 * key listeners on the AWT thread share the synchronized send with it, so their messages do not
 * interleave, and input is dropped until the image exists.
 */
public class vncviewer implements Runnable {
	Frame frame;
	String password;
	DataInputStream in;
	OutputStream out;
	Thread thread;
	volatile boolean running;
	Canvas canvas;
	volatile BufferedImage image;
	int width,height;

	public void setFrame(Frame f) {
		frame=f;
	}

	public void setPassword(String pw) {
		password=pw;
	}

	// the server's bytes arrive through tovnc; ours go out through fromvnc
	public void setIO(PipedOutputStream tovnc,PipedInputStream fromvnc) throws IOException {
		in=new DataInputStream(new PipedInputStream(tovnc,65536));
		out=new PipedOutputStream(fromvnc);
	}

	public void init() {
		canvas=new Canvas() {
			public void update(Graphics g) {
				paint(g);
			}
			public void paint(Graphics g) {
				if(image!=null)
					g.drawImage(image,0,0,null);
			}
		};
		canvas.setFocusable(true);
		MouseAdapter ma=new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				canvas.requestFocus();
				pointer(e);
			}
			public void mouseReleased(MouseEvent e) { pointer(e); }
			public void mouseMoved(MouseEvent e) { pointer(e); }
			public void mouseDragged(MouseEvent e) { pointer(e); }
		};
		canvas.addMouseListener(ma);
		canvas.addMouseMotionListener(ma);
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { key(e,1); }
			public void keyReleased(KeyEvent e) { key(e,0); }
		});
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { doStop(); }
		});
	}

	public void start() {
		running=true;
		thread=new Thread(this,"vncviewer");
		thread.start();
	}

	// closing our output ends VNCViewer's read thread, which closes the input and so ends ours
	public void doStop() {
		running=false;
		if(thread!=null&&thread!=Thread.currentThread())
			thread.interrupt();
		try {
			out.close();
		} catch (IOException ex) {}
		frame.dispose();
	}

	public void run() {
		try {
			byte[] v=new byte[12];
			in.readFully(v);
			boolean v33=new String(v,"ISO-8859-1").compareTo("RFB 003.008\n")<0;
			send((v33?"RFB 003.003\n":"RFB 003.008\n").getBytes("ISO-8859-1"));
			int sec=0;
			if(v33) {
				sec=in.readInt();
			} else {
				byte[] t=new byte[in.readUnsignedByte()];
				in.readFully(t);
				if(t.length>0) {
					for(byte b:t)
						if(b==1||b==2&&sec!=1)
							sec=b;
					if(sec==0)
						throw new IOException("no supported security type");
					send(new byte[]{(byte)sec});
				}
			}
			if(sec==0)
				throw new IOException(readString());
			if(sec==2) {
				byte[] ch=new byte[16];
				in.readFully(ch);
				byte[] k=new byte[8];
				byte[] p=password==null?new byte[0]:password.getBytes("ISO-8859-1");
				for(int i=0;i<8&&i<p.length;i++)
					k[i]=(byte)(Integer.reverse(p[i]&0xff)>>>24);
				Cipher c=Cipher.getInstance("DES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(k,"DES"));
				send(c.doFinal(ch));
			}
			if((sec==2||!v33)&&in.readInt()!=0)
				throw new IOException(v33?"authentication failed":readString());
			send(new byte[]{1});	// ClientInit, shared
			width=in.readUnsignedShort();
			height=in.readUnsignedShort();
			skip(16);
			readString();	// desktop name
			// SetPixelFormat 32bpp depth 24 little-endian true colour, shifts 16/8/0; SetEncodings [Raw]
			send(new byte[]{0,0,0,0,32,24,0,1,0,(byte)255,0,(byte)255,0,(byte)255,16,8,0,0,0,0,
					2,0,0,1,0,0,0,0});
			BufferedImage img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			int[] px=((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			image=img;
			EventQueue.invokeLater(() -> {
				canvas.setPreferredSize(new Dimension(width,height));
				frame.pack();
				frame.setVisible(true);
				canvas.requestFocus();
			});
			request(0);
			while(running) {
				int type=in.readUnsignedByte();
				switch(type) {
				case 0:	// FramebufferUpdate
					skip(1);
					for(int n=in.readUnsignedShort();n>0;n--) {
						int x=in.readUnsignedShort(),y=in.readUnsignedShort();
						int w=in.readUnsignedShort(),h=in.readUnsignedShort();
						int enc=in.readInt();
						if(enc!=0)
							throw new IOException("unsupported encoding "+enc);
						byte[] row=new byte[w*4];
						for(int j=0;j<h;j++) {
							in.readFully(row);
							for(int i=0,o=(y+j)*width+x;i<w;i++,o++)
								px[o]=(row[4*i]&0xff)|(row[4*i+1]&0xff)<<8|(row[4*i+2]&0xff)<<16;
						}
						canvas.repaint(x,y,w,h);
					}
					request(1);
					break;
				case 1:	// SetColourMapEntries
					skip(3);
					skip(6*in.readUnsignedShort());
					break;
				case 2:	// Bell
					break;
				case 3:	// ServerCutText
					skip(3);
					skip(in.readInt());
					break;
				default:
					throw new IOException("unknown server message "+type);
				}
			}
		} catch (Exception ex) {
			if(running)
				System.err.println("vncviewer: "+ex);
		}
		doStop();
	}

	String readString() throws IOException {
		byte[] b=new byte[in.readInt()];
		in.readFully(b);
		return new String(b,"ISO-8859-1");
	}

	void skip(int n) throws IOException {
		in.readFully(new byte[n]);
	}

	void request(int incremental) throws IOException {
		send(new byte[]{3,(byte)incremental,0,0,0,0,(byte)(width>>8),(byte)width,(byte)(height>>8),(byte)height});
	}

	synchronized void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	// PointerEvent and KeyEvent, once the desktop is shown
	void event(byte[] b) {
		if(image==null||!running)
			return;
		try {
			send(b);
		} catch (IOException ex) {}
	}

	void pointer(MouseEvent e) {
		int m=e.getModifiersEx();
		int b=((m&InputEvent.BUTTON1_DOWN_MASK)!=0?1:0)|((m&InputEvent.BUTTON2_DOWN_MASK)!=0?2:0)
				|((m&InputEvent.BUTTON3_DOWN_MASK)!=0?4:0);
		int x=Math.max(0,Math.min(e.getX(),width-1)),y=Math.max(0,Math.min(e.getY(),height-1));
		event(new byte[]{5,(byte)b,(byte)(x>>8),(byte)x,(byte)(y>>8),(byte)y});
	}

	void key(KeyEvent e,int down) {
		char c=e.getKeyChar();
		int ks=e.getKeyCode()==KeyEvent.VK_ENTER?0xff0d:e.getKeyCode()==KeyEvent.VK_BACK_SPACE?0xff08
				:c<32||c==127||c==KeyEvent.CHAR_UNDEFINED?0:c<256?c:0x1000000|c;
		if(ks!=0)
			event(new byte[]{4,(byte)down,0,0,(byte)(ks>>24),(byte)(ks>>16),(byte)(ks>>8),(byte)ks});
	}
}
