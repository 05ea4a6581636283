/*
 * Swaps DefaultMetalTheme's palette for black, a light grey and white, and makes focus and text
 * highlights black. Only primary1 to primary3 and secondary2 and secondary3 are overridden; the
 * other palette colours stay as DefaultMetalTheme gives them.
 */
package jalratra;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The "high contrast" theme: black on white, with grey only where Metal needs a middle tone.
 */
class ContrastMetalTheme extends DefaultMetalTheme {
  private final ColorUIResource primary1 = new ColorUIResource(0, 0, 0);
  /**
   * The same grey serves as the primary and the secondary middle tone, so the two colour families
   * look alike.
   */
  private final ColorUIResource primary2 = new ColorUIResource(204, 204, 204);
  private final ColorUIResource primary3 = new ColorUIResource(255, 255, 255);
  private final ColorUIResource secondary2 = new ColorUIResource(204, 204, 204);
  private final ColorUIResource secondary3 = new ColorUIResource(255, 255, 255);

  public String getName() {
    return "High Contrast";
  }

  protected ColorUIResource getPrimary1() {
    return primary1;
  }

  protected ColorUIResource getPrimary2() {
    return primary2;
  }

  protected ColorUIResource getPrimary3() {
    return primary3;
  }

  protected ColorUIResource getSecondary2() {
    return secondary2;
  }

  protected ColorUIResource getSecondary3() {
    return secondary3;
  }

  public ColorUIResource getFocusColor() {
    return getBlack();
  }

  /**
   * With getHighlightedTextColor returning white, selected text shows white on black.
   */
  public ColorUIResource getTextHighlightColor() {
    return getBlack();
  }

  public ColorUIResource getHighlightedTextColor() {
    return getWhite();
  }
}
