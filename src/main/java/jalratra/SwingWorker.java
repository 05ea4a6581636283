package jalratra;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread once start() is called, then finished() on the event
 * thread; get() waits for construct() and returns its value.
 */
abstract class SwingWorker {
  private Object value;
  private Thread thread;

  public abstract Object construct();

  public void finished() {
  }

  public Object get() {
    Thread t = thread;
    // Called before start(), or from construct() itself, this returns value at once, since a join
    // on itself would never end.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the caller.
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return value;
  }

  public void start() {
    thread = new Thread("SwingWorker") {
      public final void run() {
        try {
          value = construct();
        } finally {
          // finished() runs even when construct() throws, and value is then left as it was.
          SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
              finished();
            }
          });
        }
      }
    };
    thread.start();
  }
}
