/*
 * Fixed-size blocking queue for threads: put waits while full, get waits while empty, and each
 * wakes the other. An interrupted wait makes put return false or get return null.
 */
package galvorio;

public class CircularBuffer {
	private Object[] items;
	private int count;
	private int inp;
	private int outp;
	private int size;

	public CircularBuffer(int size) {
		items=new Object[size];
		this.size=size;
		count=0;
		inp=0;
		outp=0;
	}

	public int available() {
		// One slot always stays empty, so a size of 1024 holds at most 1023 items.
		return size-count-1;
	}

	public int size() {
		return count;
	}

	public synchronized boolean put(Object o) {
		int tinp=inp+1;
		if(tinp>=size)
			tinp=0;
		while(tinp==outp) {
			try {
				wait();
			} catch (Exception e) {
				return false;
			}
			tinp=inp+1;
			if(tinp>=size)
				tinp=0;
		}
		items[inp]=o;
		inp=tinp;
		count++;
		notify();
		return true;
	}

	public synchronized Object get() {
		while(outp==inp) {
			try {
				wait();
			} catch (Exception e) {
				return null;
			}
		}
		Object o=items[outp];
		items[outp]=null;	// GC
		count--;
		outp++;
		if(outp>=size)
			outp=0;
		notify();
		return o;
	}
}
