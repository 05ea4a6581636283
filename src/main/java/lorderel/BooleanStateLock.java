/*
 * A boolean flag that threads can wait on: setState changes it and wakes all waiters, and
 * waitForState blocks until the flag matches or tmo milliseconds pass.
 */
package lorderel;

class BooleanStateLock {
  volatile boolean state;


  public BooleanStateLock(boolean state) {
    this.state = state;
  }

  public synchronized void setState(boolean state) {
    this.state = state;
    notifyAll();
  }

  public boolean getState() {
    return state;
  }

  public synchronized boolean waitForState(boolean reqstate, int tmo) {
    long now;
    long ct = System.currentTimeMillis();

    while (state != reqstate) {
      try {
	// A tmo of zero or less waits with no limit.
	if (tmo > 0) {
	  this.wait(tmo);
	  now = System.currentTimeMillis();
	  if ((now - ct) >= tmo)
	    return false;
	} else
	  this.wait();
      } catch (Exception ex) {
	return false;
      }
    }
    return true;
  }
}
