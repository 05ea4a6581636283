package obbetec;

import java.io.OutputStream;

/**
 * This is the protocol handler transmitter thread.
 */

class ObbeTecTXThread extends Thread {

  private OutputStream out;
  private volatile Fifo txq;

  public volatile boolean running = true;

  /**
   * Add an object (a byte array) to the tx fifo.
   * <p>Note - we take whatever buffer is passed to us..
   */

  public boolean add(byte[] b) {
    // The buffer is queued as it is, so the caller must not change it after handing it over.
    if (b == null) throw new NullPointerException("arg is null in ObbeTecTXThread add()");
    Fifo q = txq;
    if (q == null) return false;
    // Blocks while the queue is full, so callers can stall behind a slow socket.
    return q.enq(b);
  }

  public void run() {
    Debug.TRACE("ObbeTecTXThread Starting");
    while (running) { 
      // An interrupt makes deq return null, which ends the thread.
      byte[] b = (byte[])txq.deq();
      if (b == null) {
        Debug.TRACE("ObbeTecTXThread deq returned null");
        break;
      }
      try {
        out.write(b);
      } catch (Exception e) {
        Debug.TRACE("ObbeTecTXThread exception: " + e);
        break;
      }
    }
    // Dropping the queue makes later add calls return false instead of blocking forever.
    txq = null;	// kill the queue also
    Debug.TRACE("ObbeTecTXThread Exiting");
  }

  public ObbeTecTXThread(OutputStream out) {
    super("TX Thread");
    txq = new Fifo();
    this.out = out;
    // allow transmit thread to be killed cleanly
    running = true;
  }

}
