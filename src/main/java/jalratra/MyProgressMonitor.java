/*
 * Adapts Swing's ProgressMonitor to MyProgressInterface, creating the dialog only in init. Calls
 * to update, setNote and done before init do nothing to the display.
 */
package jalratra;

import java.awt.Component;

import javax.swing.ProgressMonitor;

class MyProgressMonitor implements MyProgressInterface {
  
  
  public void init(int min, int max) {
    // A second init closes the previous dialog before creating a new one.
    if (pm != null) pm.close();
    pm = new ProgressMonitor(parent,message,"",min,max);
    // The popup is decided on at once and shown after 100 ms.
    pm.setMillisToDecideToPopup(0);
    pm.setMillisToPopup(100);
  }
  
  
  public boolean update(int val) {
    boolean stat = true;
    if (pm != null) {
      pm.setProgress(val);
      // Returns true once the user has pressed Cancel.
      stat = pm.isCanceled();
    }
    
    return stat;
  }

  public void setNote(String note) {
    if ( pm != null) pm.setNote(note);
  }

  public void done() {
    if ( pm != null) pm.close();
  }
  
  MyProgressMonitor(Component parent, String message) {
    
    this.parent = parent;
    this.message = message;
  }
  
  private ProgressMonitor pm;
  private Component parent;
  private String message;
}
