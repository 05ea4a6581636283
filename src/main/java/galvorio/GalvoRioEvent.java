/*
 * Carries a command, a message and a numeric code for an event from a source object, and prints
 * them as "command: message (code)".
 */
package galvorio;

import java.util.EventObject;

public class GalvoRioEvent extends EventObject {
	private String command;
	private String message;
	private int code;

	public GalvoRioEvent(Object source,String command,String message,int code) {
		super(source);
		this.command=command;
		this.message=message;
		this.code=code;
	}

	public String toString() {
		return command+": "+message+" ("+code+")";
	}
}
