package jalratra;

import java.util.Vector;

/**
 * Small helpers for the message store and the dialogs.
 */
class MyUtils {

  /**
   * Splits s at every character of delim. Empty fields are kept, a trailing one included, so
   * "a\t\tb\t" gives four fields; index lines with an empty subject read back with three.
   */
  static String[] readTokens(String s, String delim) {
    Vector v = new Vector();
    int start = 0;
    int n = s.length();
    for (int i = 0; i < n; ++i) {
      if (delim.indexOf(s.charAt(i)) >= 0) {
        v.addElement(s.substring(start, i));
        start = i + 1;
      }
    }
    // The field after the last delimiter is always added, so n delimiters give n+1 fields, and an
    // empty s gives one empty field.
    v.addElement(s.substring(start));
    String[] toks = new String[v.size()];
    v.copyInto(toks);
    return toks;
  }

  /**
   * Sorts the strings in place, ignoring case, so names differing only in case sit together.
   */
  static void qsort(String[] a) {
    // An empty array gives hi = -1, and the sort returns at once.
    qsort(a, 0, a.length - 1);
  }

  private static void qsort(String[] a, int lo, int hi) {
    if (lo >= hi) return;
    // The unsigned shift keeps the middle index right even if lo + hi overflows an int.
    String p = a[(lo + hi) >>> 1];
    int i = lo, j = hi;
    while (i <= j) {
      while (a[i].compareToIgnoreCase(p) < 0) ++i;
      while (a[j].compareToIgnoreCase(p) > 0) --j;
      if (i <= j) {
        String t = a[i];
        a[i++] = a[j];
        a[j--] = t;
      }
    }
    qsort(a, lo, j);
    qsort(a, i, hi);
  }
}
