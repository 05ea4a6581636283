package jalratra;

import java.io.IOException;
import java.io.OutputStream;

import galvorio.CircularBuffer;
import obbetec.Debug;

/**
* Class that maintains a thread which takes data from FIFO and writes to
* an OuptutStream
*/
public class OutputFifo
{
  // Fifo buffer of data to be written
  private CircularBuffer myq;
  private Thread wt;
  private String name;
  volatile OutputStream os;
  
  /**
   * Cleared by stop(); the writer thread checks it only between writes.
   */
  volatile boolean running = true;
  
  public void start()
  {
    final String nm = new StringBuffer("OuputFifo Thread: ").append(name).toString();
    
    // Output thread
    wt = new Thread(nm) {
      public final void run()
      {
        Debug.TRACE(new StringBuffer("Running ").append(nm).toString());
        
        // The loop ends on stop, a null from the queue, a cleared stream or the first write error;
        // buffered data left in the queue is not written afterwards.
        while (running) {
          byte a[] = deq();
          OutputStream o = os;
          if (a == null || o == null)
            break;
          try {
            o.write(a, 0, a.length);
            o.flush();
          } catch (IOException ex) {
            System.err.println(new StringBuffer(nm).append(": IOError writing: ").append(ex.getMessage()).toString());
            break;
          }
        }
      Debug.TRACE(new StringBuffer("Leaving ").append(nm).toString());
      }
    };
    wt.start();
  }  
  
  /**
   * Closes the stream before interrupting, so a thread blocked in write or in deq is woken;
   * start() must have run, because wt is used here.
   */
  public void stop()
  {
    running = false;
    try {
      os.close();
    } catch (IOException ex) {
    }
    os = null;
    wt.interrupt();
    wt = null;
  }
  
  /**
  * Add to buffer
  */
  public void add(byte[] a)
  {
    if (a != null)
      myq.put(a);
  }

  /**
  * Take one single object from the buffer
  */
  final byte[] deq()
  {
    return (byte[])myq.get();
  }
  
  public boolean isEmpty()
  {
    return myq.size() == 0;
  }
  
  public int available()
  {
    return myq.available();
  }
  
 
  /**
  * Constructor
  * size is the number of elements in the queue
  * name is the name of this OutputFifo for debugging purposes.
  * os is the outputstream where the data in the Fifo will be written to.
  */
  
  public OutputFifo(OutputStream os, int size, String name)
  {
    myq = new CircularBuffer(size);
    this.name = name;
    this.os = os;
  }

}
