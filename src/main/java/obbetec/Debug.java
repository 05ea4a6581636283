/*
 * Static switches for trace output and assertions, read once from the "debug" system property.
 * Every method here does nothing unless that level is above zero.
 */
package obbetec;

/**
 * Routines for checking debug states...
 */

public class Debug {
  static boolean debug = false;
  static int level = 0;
  static {
    String strlvl = System.getProperty("debug");
    if (strlvl != null) {
      // A value that is not an integer throws here, which fails initialization of the whole class.
      level = Integer.parseInt(strlvl);
      if (level > 0) debug = true; else debug = false;
    }
    if (debug)
      System.out.println("Debug level set to: " + level);
  }

  public static void TRACE(String s) {
    if (debug) System.out.println(s);
  }

  /**
   * With level 2, calls at levels 1 and 2 print and a call at level 3 does not.
   */
  public static void TRACE(int level2, String s) {
    if (debug && level2 <= level) System.out.println(s);
  }

  public static void ASSERT (boolean test, String s) {
    if (debug && !test) throw new AssertionError(s);
  }

  public static void ASSERT (boolean test) {
    if (debug && !test) throw new AssertionError("ASSERTION ERROR");
  }
}
