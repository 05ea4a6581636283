/*
 * Shows read-only chat text in one of two modes: a styled JTextPane when the constructor gets
 * true, or a plain word-wrapping JTextArea. In pane mode the append methods go through appendi and
 * insertString, which colour the text and trim the document once it passes 100000 characters. They
 * also pass the document offsets of any detected link to MyLinkController. That controller keeps
 * link ranges sorted, shifts them when text is trimmed, and turns a click on a link into a
 * HyperlinkEvent that the constructor's listener hands to BrowserControl. saveText and restoreText
 * swap whole documents and link lists through a static table.
 */
package jalratra;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class MyTextArea {

  /**
   * The constructor sets exactly one of ep and ta, and every method branches on which one is
   * non-null.
   */
  private JTextPane  ep = null;
  private JTextArea  ta = null;
  /**
   * Holds whichever of the two components was created, so callers can place it without knowing the
   * mode.
   */
  private JTextComponent tc;
  private MyLinkController linkHandler = new MyLinkController();
  
  SimpleAttributeSet textat;
  /**
   * Base attributes that every styled insert copies; they are filled with black, sansserif and the
   * UI text-area size only in pane mode.
   */
  SimpleAttributeSet BLACK = new SimpleAttributeSet();
  
  /**
   * Static, so all instances share the same keys; the values are SavedContext objects in pane mode
   * and Strings in area mode.
   */
  static Hashtable saved = new Hashtable();
  
  JTextComponent getComponent() {
    return tc;
  }
  
  static class SavedContext {
    Document doc;
    Vector   hyperlinks;
    SavedContext(Document d, Vector h) { doc = d; hyperlinks = h; }
  }
  
  /**
   * The pane branch stores the live document and the current link vector, then gives the pane a
   * new empty document. clearHyperlinks assigns a new Vector rather than emptying the old one, so
   * the saved list keeps its contents.
   */
  public void saveText(String key) {
    if (ep != null) {
      saved.put(key, new SavedContext(ep.getDocument(), linkHandler.getHyperlinks()));
      ep.setDocument(new DefaultStyledDocument());
      // Clear the links
      linkHandler.clearHyperlinks();
    } else {
      saved.put(key, ta.getText());
      ta.setText("");
    }
  }
  
  /**
   * Restoring consumes the entry, so each save can be restored once. In pane mode a missing key
   * leaves the current document as it is, but the caret is still moved to the end.
   */
  public void restoreText(String key) {
  
    if (ep == null) {
      String rs = (String)saved.get(key);
      ta.setText(rs);
    } else {
      SavedContext sd = (SavedContext)saved.get(key);
      if (sd != null) {
        ep.setDocument(sd.doc);
        linkHandler.setHyperlinks(sd.hyperlinks);
      }
      setEndSelection();
    }
    saved.remove(key);
  }
  
  public void removeSaved(String key) {
    saved.remove(key);
  }
  
  public void clear() {
    if (ep != null) {
      // JTextPane implementation:
      try {
        ep.getDocument().remove(0, ep.getDocument().getLength()-1);
      } catch (Exception ex) {
        System.err.println(ex);
      }
      // The link list is dropped together with the text, since its offsets would no longer match
      // the document.
      linkHandler.clearHyperlinks();
    }
    else
      ta.setText("");
  }

  /**
   * An empty selection at the end moves the caret there, which scrolls the pane to the newest
   * text.
   */
  private final void setEndSelection() {
    // Scroll to the end of the document
    ep.setSelectionStart(ep.getDocument().getLength());
    ep.setSelectionEnd(ep.getDocument().getLength());
  }
  
  private final void appendi(String newtxt, Color color) {
  
    // See if we have to insert a hypertext link!
    //
    StringBuffer url = new StringBuffer();
    Point p = findLink(newtxt, url);
    SimpleAttributeSet a = new SimpleAttributeSet(BLACK);
    if (color != null)
      StyleConstants.setForeground(a, color);
    
    // Now insert the text
    //
    Point pos = insertString(newtxt+"\n", a);
    
    if (p != null) {
      // Format the text in a hypertext link:
      System.out.println("Found link: "+url+" at "+p);
      // pos.x is read after insertString may have trimmed the start of the document, so these
      // offsets match the current text.
      int s = pos.x + p.x;
      int e = pos.x + p.y;
      linkHandler.addHyperlink(s, e, url.toString());
      
      // Format the hyperlink
          StyleConstants.setUnderline(a, true);
      
      DefaultStyledDocument doc = (DefaultStyledDocument)ep.getDocument();
      
      // The same attribute set, now with underline added, is applied with replace false.
      doc.setCharacterAttributes(s, e-s, a, false);
      
    }
    // Scroll to the end of the document
    setEndSelection();
  }


  /**
   * In area mode color is ignored and the text is appended unstyled.
   */
  void append(String newtxt, int color) {
    Color col;
    if (ta != null) {
      ta.append(newtxt+"\n");
      return;
    }      
    
    // color is read as 0xRGB with four bits per channel, each multiplied by 16. For example, 0xf80
    // gives red 240, green 128 and blue 0, so the highest channel value is 240.
    col = new Color(((color>>8)&0xf)*16, ((color>>4)&0xf)*16, (color&0xf)*16);
    
    appendi(newtxt, col);
  }
    

  /**
   * The prompt is inserted bold and without a newline, then txt follows in the same colour through
   * appendi. As a result, only txt is searched for links, and the line ends after txt.
   */
  void append(String prompt, String txt, int color) {
    Color col;

    if (ta != null) {
      ta.append(prompt+txt+"\n");
      return;
    }      
    
    col = new Color(((color>>8)&0xf)*16, ((color>>4)&0xf)*16, (color&0xf)*16);
    SimpleAttributeSet a = new SimpleAttributeSet(BLACK);
    StyleConstants.setForeground(a, col);
    StyleConstants.setBold(a, true);
   
    // Handle Bold prompt
    insertString(prompt, a);
    
    // Handle normal Text
    appendi(txt, col);
  }
  

  /**
   * Italic lines skip findLink, so no link is recorded for them.
   */
  void appendItalic(String txt, int color) {
    Color col;

    if (ta != null) {
      ta.append(txt+"\n");
      return;
    }      
    
    col = new Color(((color>>8)&0xf)*16, ((color>>4)&0xf)*16, (color&0xf)*16);
    SimpleAttributeSet a = new SimpleAttributeSet(BLACK);
    StyleConstants.setForeground(a, col);
    StyleConstants.setItalic(a, true);
   
    insertString(txt+"\n", a);
  }
  
  /**
   * Once the document exceeds 100000 characters, the first 30000 are removed and the link offsets
   * are shifted by the same amount before inserting. The returned Point holds the document length
   * before the insert in x and after it in y.
   */
  private final Point insertString(String txt, AttributeSet atr) {
    
    final int hi = 100000;
    final int lo = 30000;
    
    if(ep.getDocument().getLength() > hi) {
      try {
        // Remove the first items:
        ep.getDocument().remove(0, lo);
      } catch (Exception ex) {
        System.out.println(ex);
      }
      
      linkHandler.updateHyperlinks(lo);
      System.out.println("Truncated text chat by "+lo);
    }
    
    Point pos = new Point(0,0);
    pos.x = ep.getDocument().getLength();
    try        {
        ep.getDocument().insertString(ep.getDocument().getLength(), txt, atr);
        } catch (Exception e) {
      System.out.println(e);
    }
    pos.y = ep.getDocument().getLength();
    return pos;
  }
  
  // See if a URL is anywhere in the text
  //
  Point findLink(String t, StringBuffer url) {
    String l = t.toLowerCase();
    Point p = new Point();
    int pos = l.indexOf("http://");
    if (pos != -1) {
      p.x = pos;
      p.y = l.indexOf(' ', pos);
      if (p.y == -1)
        p.y = l.length();
      if (url != null)
        url.append(t.substring(p.x, p.y));
      return p;
    }
    pos = l.indexOf("www.");
    if (pos != -1) {
      p.x = pos;
      p.y = l.indexOf(' ', pos);
      if (p.y == -1)
        p.y = l.length();
      if (url != null)
        url.append(t.substring(p.x, p.y));
      return p;
    }
    return null;
  }
  

  // Keep track of hyperlinks
  static class MyLinkController extends MouseAdapter {  
  
    /**
     * Holds one link's document range as a Point, with the start in x and the end in y, plus its
     * URL text.
     */
    static class Hyperlink {
      Point pos;
      String url;
      Hyperlink(Point p, String u) {
        pos = p; url = u;
      }
    }
    
    /**
     * Kept sorted by start offset; isHyperlink and updateHyperlinks rely on this order.
     */
    private Vector hyperlinks = new Vector();
    
    Vector getHyperlinks() { return hyperlinks; }
    void   setHyperlinks(Vector h) { hyperlinks = h; }
    
    void   clearHyperlinks() { hyperlinks = new Vector(); }
    
    /**
    * Shift the hyperlinks after {@code off} characters were removed from the
    * start of the document; links starting inside that range are dropped.
    */
    void updateHyperlinks(int off) {
      // Walks from the end backwards. Because the list is sorted, the first link starting before
      // off marks where every earlier link also falls inside the removed range, so only the later
      // ones are kept.
      for(int i=hyperlinks.size()-1; i>=0; --i) {
        Hyperlink h = (Hyperlink)hyperlinks.elementAt(i);
        int s = h.pos.x;
        int e = h.pos.y;
        if (s >= off) {
          h.pos.x = s-off;
          h.pos.y = e-off;
        } else {
          // We're done
          Vector v = new Vector(hyperlinks.size()-i);
          // Copies only the links after index i, which are the ones already shifted.
          for(int j=i+1; j<hyperlinks.size(); ++j) {
            v.addElement(hyperlinks.elementAt(j));
          }
          hyperlinks = v;
          break;
        }
      }
    }
    /**
    * Insert keeping the list sorted by start position.
    */
    public void addHyperlink(int s, int e, String url) {
      // A new link goes before the first one with a larger start, so links with equal starts stay
      // in insertion order.
      Hyperlink h = new Hyperlink(new Point(s,e), url);
      
      if (hyperlinks.isEmpty()) {
        System.out.println("Added hyperlink: "+url+" at: " + s + ", " + e);
        hyperlinks.addElement(h);
        return;
      }
      
      boolean inserted = false;
      for(int i=0; i<hyperlinks.size(); ++i) {
        if (s < ((Hyperlink)hyperlinks.elementAt(i)).pos.x) {
          hyperlinks.insertElementAt(h, i);
          inserted = true;
          System.out.println("Added hyperlink: "+url+" at: " + s + ", " + e);
          break;
        }
      }
      if (!inserted) {
        System.out.println("Added hyperlink: "+url+" at: " + s + ", " + e);
        hyperlinks.addElement(h);
      }
    }
    
    /**
     * Scans in start order and stops at the first link that starts beyond pos; a position from
     * start to end, both inclusive, matches.
     */
    private final String isHyperlink(int pos) {
      System.out.println("Looking for hyperlink at: " + pos);
      for(int i=0; i<hyperlinks.size(); ++i) {
        int s = ((Hyperlink)hyperlinks.elementAt(i)).pos.x;
        int e = ((Hyperlink)hyperlinks.elementAt(i)).pos.y;
        System.out.println("Checking at: " + s + ", " + e);
        if (pos < s)
          break;
        if (pos <= e) {
          String url = ((Hyperlink)hyperlinks.elementAt(i)).url;
          System.out.println("Found hyperlink: "+url+" at pos " + pos);
          return url;
        }
      }
      return null;
    }
    
    public void mouseClicked(MouseEvent e) {
      JTextPane editor = (JTextPane)e.getSource();
      
      Point pt = new Point(e.getX(), e.getY());
      int pos = editor.viewToModel(pt);
      
      System.out.println("Mouse clicked at doc pos: "+pos);
      
      if (pos >= 0) {
        String url = isHyperlink(pos);
        if(url != null) {
          if (!url.toLowerCase().startsWith("http://"))
            url = "http://" + url;
          URL u=null;
          try {
            u = new URL(url);
          } catch (MalformedURLException m) {
          }
          if (u != null) {
          
            HyperlinkEvent linkEvent = new HyperlinkEvent(editor,
                          HyperlinkEvent.EventType.ACTIVATED, u, url);
            editor.fireHyperlinkUpdate(linkEvent); 
          }
        }
      }
    }
  }  

  
  /**
   * true builds the styled pane with link handling, and false builds a plain text area with word
   * wrap; both end up read-only with the same tooltip.
   */
  MyTextArea(boolean col) {
    if (col) {
      ep = new JTextPane();
      tc = ep;
      
      UIDefaults uid = UIManager.getDefaults();
      Font   f = uid.getFont("TextArea.font");
      String family = "sansserif";
      // The family is fixed; only the size comes from the look-and-feel's TextArea.font, with 14
      // used when no such font is defined.
      int    size = 14;
      
      if (f != null)
          size   = f.getSize();
      System.out.println("MyTextArea using font: "+family+", size: "+size);
      
      // Set the default font
      StyleConstants.setForeground(BLACK, Color.black);
      StyleConstants.setFontFamily(BLACK, family);
      StyleConstants.setFontSize(BLACK, size);
      textat = new SimpleAttributeSet(BLACK);
      
      // Hook up a mouselistener to handle hyperlinks to WWW browser
      // We use our own way of finding links, since getCharacterElement 
      // does a lock on the Document read and is quite slow!!!
      //
      ep.addMouseListener(linkHandler);
      // Reacts only to ACTIVATED events, which mouseClicked fires; exceptions from opening the URL
      // are printed to stderr.
      ep.addHyperlinkListener(new HyperlinkListener() {
        public final void hyperlinkUpdate(HyperlinkEvent r) {
          try {
            if (r.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              // Open the URL in the browser
              System.out.println(new StringBuffer("Clicked on hyperlink: ").append(r.getURL()).toString());
              BrowserControl.displayURL(r.getURL().toString());
            }
          } catch (Exception e) {
            System.err.println(e);
          }
        }
      });
    }
    else {
      ta = new JTextArea();
      tc = ta;
      ta.setLineWrap(true);
      ta.setWrapStyleWord(true);
    }
    tc.setToolTipText("Shows text chat");
    tc.setEditable(false);
  }

}
