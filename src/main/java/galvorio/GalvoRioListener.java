/*
 * Callbacks through which GalvoRio reports that its server connection started, stopped or failed.
 */
package galvorio;

import java.util.EventListener;

public interface GalvoRioListener extends EventListener {
	public void handleServerStarted(GalvoRioEvent evt);
	public void handleServerStopped(GalvoRioEvent evt);
	public void handleServerError(GalvoRioEvent evt);
}
