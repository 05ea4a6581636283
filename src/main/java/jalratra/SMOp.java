/*
 * Four fixed operators, compared by identity, that StateMonitor2 uses to chain a component's
 * registered states.
 */
package jalratra;

class SMOp
{
  public static final SMOp NOP = new SMOp("nop");
  public static final SMOp NOT = new SMOp("not");
  public static final SMOp AND = new SMOp("and");
  public static final SMOp OR =  new SMOp("or");
  
  private final String name;

  public String toString() {
    return name;
  }

  private SMOp(String name) {
    this.name = name;
  }
}
