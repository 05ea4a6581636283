package jalratra;

import java.io.IOException;

/**
 * Opens a URL in the host's browser: "rundll32 url.dll,FileProtocolHandler" on Windows,
 * "xdg-open" elsewhere. A failure to start it is reported on stderr.
 */
class BrowserControl {

  public static void displayURL(String url) {
    String[] cmd;
    if (System.getProperty("os.name").startsWith("Windows"))
      cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
    else
      cmd = new String[] {"xdg-open", url};
    try {
      // exec does not wait for the browser, so only a failure to start the command is reported,
      // never how it ends.
      Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
      System.err.println("Could not start the browser for " + url + ": " + e.getMessage());
    }
  }
}
