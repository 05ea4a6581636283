/*
 * Fixed set of client-state flags. The private constructor allows only these constants, and equals
 * and hashCode are not overridden, so StateMonitor2 keys its tables on their identity and compares
 * them with ==.
 */
package jalratra;

class SMState
{
  public static final SMState CONNECTED =  new SMState("connected");
  public static final SMState SUBSCRIBED =  new SMState("subscribed");
  public static final SMState INFORUM =    new SMState("in forum");
  public static final SMState INCONF =     new SMState("in conference");
  public static final SMState INGROUP =    new SMState("in group");
  public static final SMState ONHOLD =    new SMState("on hold");
  public static final SMState RUNNINGSHARE = new SMState("running share");
  public static final SMState PLSELECTION = new SMState("participant selected");
  public static final SMState HANDRAISED = new SMState("participants hand raised");
  public static final SMState MODERATOR =  new SMState("moderator");
  public static final SMState OWNER =  new SMState("owner");
  public static final SMState TALKCONTROLLED =  new SMState("talk controlled");
  public static final SMState MODERATED =  new SMState("moderated");
  public static final SMState CLSELECTION = new SMState("Contactlist selected");
  public static final SMState CLMULTISELECTION = new SMState("Contactlist multiple selected");
  public static final SMState CLSELECTEDONLINE = new SMState("Contactlist selected online");
  public static final SMState IMSELECTION = new SMState("IM selected");
  public static final SMState IMFIRST = new SMState("First IM selected");
  public static final SMState IMLAST = new SMState("Last IM selected");
  public static final SMState CANTALK =  new SMState("Can Talk");
  public static final SMState AUDIO_ON = new SMState("Audio on");
  public static final SMState T120STARTED = new SMState("started T120");
  public static final SMState SHARINGALLOWED = new SMState("allow sharing enabled");
  
  /**
   * Used only by toString, so the text shows in trace output and has no effect on lookups.
   */
  private final String name;

  public String toString() {
    return name;
  }

  private SMState(String name) {
    this.name = name;
  }
}
