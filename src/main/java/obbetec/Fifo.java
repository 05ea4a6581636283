package obbetec;

/**
 * Simple Circular-Buffer FIFO, one reader and one writer.
 */

class Fifo {
  /**
   * All fifo behaviour, including blocking, comes from the circular buffer underneath.
   */
  private CircularBuffer myq;

  /**
   * Add an object to the fifo
   */

  public boolean enq(Object o) { return (myq.put(o)); }

  /**
   * Remove an object from the fifo
   */

  public Object deq() {
    return myq.get();
  }

  /** 
   * Determine if there are any elements in the queue.
   * @return true if the queue is empty.
   */

  public boolean isEmpty() {
    return (myq.size() == 0);
  }

  /**
   * Initialize the fifo with a buffer of 32 slots.
   */

  public Fifo() {
    // With 32 slots, at most 31 objects are queued before enq blocks.
    myq = new CircularBuffer(32);
  }
}
