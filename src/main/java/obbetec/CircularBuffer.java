package obbetec;

/**
 * <p>Simple Circular-Buffer producer-consumer queue, one producer and one consumer.
 * Allows multiple producer and consumer access, but only practical if only one of each.
 */

class CircularBuffer {
  private Object[] buf;
  private volatile int inp, outp, count;
  private int size;

  /**
   * Return the current number of objects in the Queue.
   */

  public int size() { return count; }

  /**
   * Add an object to the queue.
   */

  public synchronized boolean put(Object o) {
    // One slot always stays empty so a full buffer is told apart from an empty one; a buffer of 32
    // holds at most 31 objects.
    int n = inp + 1;
    if (n >= size) n = 0;
    while (n == outp) {
      try { wait(); } catch (Exception e) {
        Debug.TRACE("CircularBuffer put: got exception: " + e.getMessage());
        return false;
      }
      // The write index is recomputed after every wake-up because another producer may have
      // advanced it meanwhile.
      n = inp + 1;
      if (n >= size) n = 0;
    }
    buf[inp] = o;
    inp = n;
    ++count;
    notifyAll();
    return true;
  }

  /**
   * Remove and return an object from the queue.
   * @return the object, or null if the wait for an object
   * was interrupted.
   */

  public synchronized Object get() {
    // Empty is judged by the indices, not by count, which is volatile but updated separately.
    while (outp == inp) {
      try { wait(); } catch (Exception e) {
        Debug.TRACE("CircularBuffer get(): got exception: " + e.getMessage());
        return null;
      }
    }
    Object r = buf[outp];
    if (r == null) {
      Debug.TRACE("CircularBuffer get null object: " +
        "o:" + outp + ", i: " + inp + ", cnt: " + count); 

    }
    // The slot is cleared so the queue holds no reference to an object already handed out.
    buf[outp] = null;
    --count;
    if (++outp >= size) outp = 0;
    notifyAll();
    return r;
  }

  /**
   * Create a new Queue with the given length.
   */

  public CircularBuffer(int queueSize) {
    // A queue size of 1 makes put block forever, because the next index always equals the read
    // index.
    buf = new Object[queueSize];
    size = queueSize;
    count = inp = outp = 0;
  }
}
