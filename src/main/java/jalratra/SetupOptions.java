package jalratra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The client's options; here, the custom themes the user keeps beside the settings file.
 */
class SetupOptions {

  /**
   * Maps each theme's name to its file, for every "*.theme" file in inipath. The name is the
   * file's "name" property (see PropertiesMetalTheme), else the file name without ".theme".
   * Unreadable files are left out.
   */
  static Hashtable getAllThemes(String inipath) {
    Hashtable ht = new Hashtable();
    // list() returns null when inipath is not a readable directory, and there are no themes then.
    String[] fns = new File(inipath).list();
    if (fns == null)
      return ht;
    for (int i = 0; i < fns.length; ++i) {
      String fn = fns[i];
      if (!fn.endsWith(".theme"))
        continue;
      Properties p = new Properties();
      try {
        InputStream in = new FileInputStream(new File(inipath, fn));
        try {
          p.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        continue;
      }
      // The 6 cuts off ".theme". When two files give the same name, the one listed later wins, and
      // list() order is not fixed.
      ht.put(p.getProperty("name", fn.substring(0, fn.length() - 6)), fn);
    }
    return ht;
  }
}
