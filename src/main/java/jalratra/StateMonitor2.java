/*
 * Enables and disables components from boolean client states. register records a state and
 * operator pair for a component and lists the component as interested in that state. setState
 * stores a value and, only when it changes, re-evaluates every component interested in that state
 * and calls setEnabled with the result. A state that was never set reads as false.
 */
package jalratra;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import obbetec.Debug;

// Linking components to State changes in the overall State
// When client state changes, then re-evaluate the component state (enabled or not)

class StateMonitor2
{
  /**
   * Maps each SMState to its current Boolean.
   */
  Hashtable states =  new Hashtable();
  /**
   * Maps each component to a flat Vector of alternating state and op, in registration order.
   */
  Hashtable comps =   new Hashtable();
  /**
   * Maps each state to the components whose rule mentions it, each listed once.
   */
  Hashtable interest =  new Hashtable();
  
  public void setState(SMState state, boolean value)
  {
    Boolean st = (Boolean)states.get(state);
    Debug.TRACE(new StringBuffer("setState: ").append(state).append(" - ").append(value).append(", current: ").append(st).toString());
    // The first set counts as a change even when false, so interested components are evaluated
    // then too.
    if (st == null || st.booleanValue() != value) {
      states.put(state, new Boolean(value));
      stateChanged(state);
    }
  }
  
  public boolean getState(SMState state)
  {
    Boolean st = (Boolean)states.get(state);
    Debug.TRACE(new StringBuffer("getState: ").append(state).append(" = ").append(st).toString());
    if (st == null) {
      return false;
    }
    return st.booleanValue();
  }
    
  public void register(Component c, SMState state, SMOp op)
  {
    Vector v = (Vector)comps.get(c);
    if (v == null) {
      v = new Vector();
      comps.put(c, v);
    }
    v.addElement(state);
    v.addElement(op);
    
    v = (Vector)interest.get(state);
    if (v == null) {
      v = new Vector();
      interest.put(state, v);
    }
    if (!v.contains(c))
      v.addElement(c);
  }
  
  private final void stateChanged(SMState state)
  {
    Vector v = (Vector)interest.get(state);
    
    if (v == null)  // No one interested
      return;
    
    Enumeration e = v.elements();
    while(e.hasMoreElements()) {
      Component c = (Component)e.nextElement();
      if (c == null)
        throw new IllegalArgumentException();
      Vector vops = (Vector)comps.get(c);
      if (vops == null)
        throw new IllegalArgumentException();
      
      // Evaluate result (loop allows state negation)
      boolean result = false;
      boolean done;
      // Pairs are read in order, and the result is the value of the last pair read: NOP stops, NOT
      // negates and moves on, AND stops on false, and OR stops on true. Example: register(c,
      // INCONF, AND) then register(c, MODERATOR, NOP) enables c only when both are true.
      for (int i=0, n=vops.size(); i<n; i+=2) {
        Object s = vops.elementAt(i);
        SMOp op = (SMOp)vops.elementAt(i+1);
        
        Boolean b = ((Boolean)states.get(s));
        if (b == null)
          result = false;
        else
          result = b.booleanValue();
        
        done = true;  // stop here unless the op says otherwise
        
        if (op == SMOp.NOP)
          ;
        else if (op == SMOp.NOT) {
          result = !result;
          done = false;
        }
        else if (op == SMOp.AND)
          done = !result;
        else if (op == SMOp.OR)
          done = result;
        else
          throw new IllegalArgumentException();
        
        if (done)
          break;
      }
      c.setEnabled(result);
    }
  }
  
}
