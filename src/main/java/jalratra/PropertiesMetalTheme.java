/*
 * Builds a Metal look-and-feel theme whose name, colours and fonts come from a properties stream,
 * falling back to DefaultMetalTheme's value for each key that is absent. The constructor reads the
 * stream once and fills every field. The overriding getters then only return those fields, so the
 * theme does not change after construction.
 */
package jalratra;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A theme read from a properties file. Keys: name; the colours primary1, primary2, primary3,
 * secondary1, secondary2, secondary3, black, white (as Color.decode reads them, e.g. #666699);
 * the fonts controlFont, systemFont, userFont, smallFont (as Font.decode reads them, e.g.
 * Dialog-BOLD-14). A missing key keeps Metal's default.
 */
class PropertiesMetalTheme extends DefaultMetalTheme {
  /**
   * Kept as getName's value when the stream has no name key.
   */
  private String name = "Custom";
  private ColorUIResource primary1, primary2, primary3;
  private ColorUIResource secondary1, secondary2, secondary3;
  private ColorUIResource black, white;
  private FontUIResource controlFont, systemFont, userFont, smallFont;

  public PropertiesMetalTheme(InputStream in) throws IOException {
    Properties p = new Properties();
    try {
      p.load(in);
    } finally {
      // Closed in finally, so the stream is released even when load throws; the caller cannot read
      // it again afterwards.
      in.close();
    }
    name = p.getProperty("name", name);
    // The super. calls reach DefaultMetalTheme's own getters, because the overrides below would
    // return these still-unset fields. A colour that Color.decode rejects throws
    // NumberFormatException out of the constructor, unchecked.
    primary1 = color(p, "primary1", super.getPrimary1());
    primary2 = color(p, "primary2", super.getPrimary2());
    primary3 = color(p, "primary3", super.getPrimary3());
    secondary1 = color(p, "secondary1", super.getSecondary1());
    secondary2 = color(p, "secondary2", super.getSecondary2());
    secondary3 = color(p, "secondary3", super.getSecondary3());
    black = color(p, "black", super.getBlack());
    white = color(p, "white", super.getWhite());
    controlFont = font(p, "controlFont", super.getControlTextFont());
    systemFont = font(p, "systemFont", super.getSystemTextFont());
    userFont = font(p, "userFont", super.getUserTextFont());
    smallFont = font(p, "smallFont", super.getSubTextFont());
  }

  private static ColorUIResource color(Properties p, String key, ColorUIResource dflt) {
    String s = p.getProperty(key);
    // trim drops trailing blanks, which Properties.load keeps in a value; "#666699 " would
    // otherwise fail to decode.
    return s == null ? dflt : new ColorUIResource(Color.decode(s.trim()));
  }

  private static FontUIResource font(Properties p, String key, FontUIResource dflt) {
    String s = p.getProperty(key);
    return s == null ? dflt : new FontUIResource(Font.decode(s.trim()));
  }

  public String getName() { return name; }
  protected ColorUIResource getPrimary1() { return primary1; }
  protected ColorUIResource getPrimary2() { return primary2; }
  protected ColorUIResource getPrimary3() { return primary3; }
  protected ColorUIResource getSecondary1() { return secondary1; }
  protected ColorUIResource getSecondary2() { return secondary2; }
  protected ColorUIResource getSecondary3() { return secondary3; }
  protected ColorUIResource getBlack() { return black; }
  protected ColorUIResource getWhite() { return white; }
  public FontUIResource getControlTextFont() { return controlFont; }
  /**
   * Menus reuse the controlFont key and window titles reuse the systemFont key; neither has a key
   * of its own.
   */
  public FontUIResource getMenuTextFont() { return controlFont; }
  public FontUIResource getSystemTextFont() { return systemFont; }
  public FontUIResource getWindowTitleFont() { return systemFont; }
  public FontUIResource getUserTextFont() { return userFont; }
  public FontUIResource getSubTextFont() { return smallFont; }
}
