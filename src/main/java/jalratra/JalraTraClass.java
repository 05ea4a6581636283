/*
 * Starts the application: it captures stderr, shows a splash screen, and finds the settings file
 * in the user's home directory. It reads the properties to choose a Metal theme, installs the
 * Metal look and feel, and then builds the main frame. The static fields carry values from main to
 * the constructor, which creates, sizes, centres and shows the frame. The theme has to be chosen
 * before the look and feel is installed.
 */
package jalratra;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import obbetec.Debug;

public class JalraTraClass {
  /**
   * alias, ip and port stay null unless the Testing system property is set, and the constructor
   * passes only the non-null ones to the frame.
   */
  static String alias=null;
  static String ip=null;
  static String port=null;
  static boolean windowsos;
  static String inipath;
  static String inifile;
  static String defaultinifile;

  /**
   * Because this is false, the constructor calls validate instead of pack, so the frame keeps its
   * own size rather than its preferred size.
   */
  boolean packFrame = false;
  public static void main(String[] args) {

    new ErrorConsole().catchStderr(true); // catch output to stderr for debugging

    // show the splash screen
    new SplashWindow3(new ImageIcon(
      loadClass("jalratra.JalraTraClass")
      .getResource("splash.gif")),
      null,10000);

      String osname = System.getProperty("os.name");
      Debug.TRACE("OS= "+osname);
      if (osname.startsWith("Windows")) {
        Debug.TRACE("A windows OS");
        windowsos = true;
      } else {
        Debug.TRACE("a unix OS");
        windowsos = false;
      }
      String home;
      if (windowsos)
      {
        // On Windows a HOME system property wins, and if it is missing or empty the user.home
        // directory is used instead.
        home = System.getProperty("HOME","");
        if (home.length() == 0)
          home = System.getProperty("user.home");
      }
      else
        home = System.getProperty("user.home");
      String sep = System.getProperty("file.separator");
      inipath = home + sep;
      // Windows reads an .ini settings file and every other OS reads an .rc file, both in the home
      // directory.
      inifile = (windowsos) ? "e4settings.ini" : "e4settings.rc";
      defaultinifile = "/default.properties";

	// pick the theme from the settings
    	Properties myprops=JalraTraFrame.readProperties(defaultinifile,inifile,inipath, windowsos);
	String theme=myprops.getProperty("theme");
	if (theme!=null) {
		if (theme.equals("high contrast")) {
			System.out.println("Loading High Contrast Theme");
		    	MetalLookAndFeel.setCurrentTheme(new ContrastMetalTheme());
		} else if (theme.equals("large fonts")) {
			System.out.println("Loading Large Fonts Theme");
		    	MetalLookAndFeel.setCurrentTheme(new BigContrastMetalTheme());
                } else if (theme.equals("custom")) {
                        String customtheme = myprops.getProperty("customtheme");
			if (customtheme!=null) {
				// The custom theme name is looked up in this table to get a file name relative to
				// inipath. If there is no entry or the file can't be opened, a dialog is shown and
				// the current theme is kept.
				Hashtable ht=SetupOptions.getAllThemes(inipath);
		    		String fn=(String)ht.get(customtheme);
		    		if (fn!=null) {
					System.out.println("Loading "+theme+"("+fn+") Theme");
					MetalTheme myTheme=null;
			    		try {
			    			myTheme=new PropertiesMetalTheme(new FileInputStream(inipath+fn));
			    		}
			    		catch(IOException e) {System.out.println(e);
		    				JOptionPane.showMessageDialog(null,"No theme file found for "+customtheme);
		    				myTheme=null;
		    			}
			    		if (myTheme!=null) {
					    	MetalLookAndFeel.setCurrentTheme(myTheme);
					}
		    		}
		    		else
		    			JOptionPane.showMessageDialog(null,"No theme file found for "+customtheme);
			}
		}
	        else if (theme.equalsIgnoreCase("metal")) {
			System.out.println("Using default theme: "+theme);
	        }
	        else
			System.out.println("Ignoring unknown theme: "+theme);
	}

	// now safe to load look and feel, after theme is set
	try {
    		UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
	} catch (Exception e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(null,"Got exception in UIManager setup, please report it and save stderr.log");
	}

	// these args so test mode is working
	if (System.getProperty( "Testing")!=null) {
	    // Arguments are positional (alias, ip, port), and any that are left out stay null.
	    if (args.length>0) alias=args[0];
	    if (args.length>1) ip=args[1];
	    if (args.length>2) port=args[2];
	}
	try {
  		new JalraTraClass();
	} catch (Exception e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(null,"Got exception in main, please report it and save stderr.log");
	}
  }


  /**
   * Turns the checked ClassNotFoundException into an Error, so callers such as the splash resource
   * lookup need no try block.
   */
  static Class loadClass(String s) {
    	try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
  }

  //Construct the frame
  public JalraTraClass() {
    JalraTraFrame frame = new JalraTraFrame();
    if (alias!=null) frame.setAlias(alias);
    if (ip!=null) frame.setIP(ip);
    if (port!=null) frame.setPort(port);
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    //Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Clamping to the screen keeps the computed location from going negative. For example, a
    // 1024x768 screen with an 800x600 frame gives (112,84).
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    frame.doStartUp();
    frame.setVisible(true);
  }
}
