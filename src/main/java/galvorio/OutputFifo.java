/*
 * Lets many threads write to one OutputStream: add queues byte arrays in a CircularBuffer, and one
 * thread started by start writes and flushes them in order.
 */
package galvorio;

import java.io.IOException;
import java.io.OutputStream;

/**
   A queue that allows only one reader/writer on the outputStream,
   and will buffer multiple inputs.

*/

public class OutputFifo {
    private CircularBuffer myq;
    private Thread wt;
    private String name;
    OutputStream os;
    boolean running=true;

    public OutputFifo(OutputStream os,int size,String name) {
        myq=new CircularBuffer(size);
    	this.name=name;
    	this.os=os;
    }

    public void start() {
    	final String nm="OuputFifo Thread: "+name;
    	wt=new Thread(nm) {
            public void run() {
		System.out.println("Running "+nm);
		while(running) {
		    byte[] data=deq();
		    // A null item, from an interrupted get, or a closed-out stream ends the writer.
		    if(data==null||os==null)
		    	break;
                    try {
                        os.write(data,0,data.length);
                        os.flush();
                    } catch (IOException ex) {
                        System.err.println(nm+": IOError writing: "+ex.getMessage());
			// After a write error the thread exits and later adds can fill the queue and block.
			break;
                    }
                }
            	System.out.println("Leaving "+nm);
        }};
	wt.start();
    }

    /**
     * start must have been called first; interrupting wakes a writer blocked in get so the loop
     * ends.
     */
    public void stop() {
    	running=false;
    	try {
    		if(os!=null)
    			os.close();
    	} catch (IOException ex) {}
		os=null;
    	wt.interrupt();
    	wt=null;
    }

    /**
     * Blocks while the queue is full; null arrays are ignored.
     */
    public void add(byte[] data) {
	if(data!=null) {
    	    myq.put(data);
	}
    }

    final byte[] deq() {
        return (byte[]) myq.get();
    }

    public boolean isEmpty() {
        return myq.size()==0;
    }

    public int available() {
        return myq.available();
    }
}
