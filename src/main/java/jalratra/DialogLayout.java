package jalratra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Lays a dialog out in rows, top to bottom: a label and the field after it share a row, the
 * labels lined up in one column; a run of buttons shares one centred row, all of one width; any
 * other component takes a row of its own. Hidden components are left out.
 */
class DialogLayout implements LayoutManager {
  int gap = 5;

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return layout(parent, false);
  }

  public Dimension minimumLayoutSize(Container parent) {
    // The minimum is the preferred size, so the dialog is never laid out with squeezed rows.
    return layout(parent, false);
  }

  public void layoutContainer(Container parent) {
    layout(parent, true);
  }

  /**
   * A label pairs only with a next component that is neither a label nor a button; a label before
   * a button or at the end takes a row of its own.
   */
  private static boolean pairs(Component[] cs, int i) {
    return cs[i] instanceof JLabel && i + 1 < cs.length
      && !(cs[i + 1] instanceof JLabel) && !(cs[i + 1] instanceof JButton);
  }

  /** Places the components when place is set; returns the size they need. */
  private Dimension layout(Container parent, boolean place) {
    int n = 0;
    Component[] all = parent.getComponents();
    Component[] cs = new Component[all.length];
    for (int i = 0; i < all.length; ++i)
      if (all[i].isVisible()) cs[n++] = all[i];
    Component[] vis = new Component[n];
    System.arraycopy(cs, 0, vis, 0, n);
    cs = vis;

    int lw = 0, bw = 0;
    for (int i = 0; i < n; ++i) {
      // Only paired labels set the label column, so a lone label doesn't widen it; the widest
      // button sets the width of every button.
      if (pairs(cs, i)) lw = Math.max(lw, cs[i].getPreferredSize().width);
      if (cs[i] instanceof JButton) bw = Math.max(bw, cs[i].getPreferredSize().width);
    }
    Insets in = parent.getInsets();
    // The inner width is used only to place components; the returned size comes from preferred
    // sizes alone.
    int width = parent.getWidth() - in.left - in.right;
    int w = 0, y = in.top;
    for (int i = 0; i < n; ) {
      Component c = cs[i];
      Dimension d = c.getPreferredSize();
      int h;
      if (pairs(cs, i)) {
        Component f = cs[i + 1];
        Dimension fd = f.getPreferredSize();
        h = Math.max(d.height, fd.height);
        w = Math.max(w, lw + gap + fd.width);
        if (place) {
          c.setBounds(in.left, y, lw, h);
          f.setBounds(in.left + lw + gap, y, width - lw - gap, h);
        }
        i += 2;
      }
      else if (c instanceof JButton) {
        int j = i;
        h = 0;
        while (j < n && cs[j] instanceof JButton)
          h = Math.max(h, cs[j++].getPreferredSize().height);
        // k buttons take k widths plus k-1 gaps: three of 80 with a gap of 5 make 250.
        int rw = (j - i) * (bw + gap) - gap;
        w = Math.max(w, rw);
        // When not placing, this loop doesn't run and i = j below still skips the run of buttons.
        for (int x = in.left + (width - rw) / 2; place && i < j; x += bw + gap)
          cs[i++].setBounds(x, y, bw, h);
        i = j;
      }
      else {
        h = d.height;
        w = Math.max(w, d.width);
        if (place) c.setBounds(in.left, y, width, h);
        ++i;
      }
      y += h + gap;
    }
    // Drops the gap after the last row; with nothing visible the size is just the insets.
    if (n > 0) y -= gap;
    return new Dimension(w + in.left + in.right, y + in.bottom);
  }
}
