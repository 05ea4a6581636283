/*
 * Tees stderr: the constructor installs itself with System.setErr. Every write is passed to the
 * listener as a String and then forwarded to the previous stream, and stop restores that stream.
 */
package jalratra;

import java.io.PrintStream;

class RedirectStderr extends PrintStream
{
  static PrintStream oldStderr;
  private MyTextListener l;
  
  
  public static void stop()
  {
    System.setErr(oldStderr);
  }
  
  public void write(int b)
  {
    byte[] bb = new byte[] {(byte)b};
    String s = new String(bb);
    if (l != null)
      l.textValueChanged(s);
    super.write(b);
  }
  
  public void write(byte buf[], int off, int len)
  {
    String s = new String(buf, off, len);
    if (l != null)
      l.textValueChanged(s);
    super.write(buf, off, len);
  }
  
  RedirectStderr(MyTextListener l)
  {
    super(System.err);
    this.l = l;
    oldStderr = System.err;
    System.setErr(this);
  }
  
}
