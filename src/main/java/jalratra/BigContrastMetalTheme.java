/*
 * Keeps every colour of ContrastMetalTheme and overrides only the font getters. Controls, menus
 * and window titles share one bold 18-point Dialog font, system and user text share one plain
 * 18-point SansSerif font, and sub text gets a 15-point Dialog font.
 */
package jalratra;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

/**
 * The "large fonts" theme: the high contrast colours with every font half as big again.
 */
class BigContrastMetalTheme extends ContrastMetalTheme {
  /**
   * Each font is built once per theme object, so every call returns the same instance.
   */
  private final FontUIResource controlFont = new FontUIResource("Dialog", Font.BOLD, 18);
  private final FontUIResource userFont = new FontUIResource("SansSerif", Font.PLAIN, 18);
  private final FontUIResource smallFont = new FontUIResource("Dialog", Font.PLAIN, 15);

  public String getName() {
    return "Large Fonts";
  }

  public FontUIResource getControlTextFont() {
    return controlFont;
  }

  public FontUIResource getSystemTextFont() {
    return userFont;
  }

  public FontUIResource getUserTextFont() {
    return userFont;
  }

  public FontUIResource getMenuTextFont() {
    return controlFont;
  }

  public FontUIResource getWindowTitleFont() {
    return controlFont;
  }

  public FontUIResource getSubTextFont() {
    return smallFont;
  }
}
