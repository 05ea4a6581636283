/*
 * Receives VNCViewer's subscribe request, each block the viewer sends, and its exit.
 */
package jalratra;

import java.util.EventListener;

interface VNCViewerListener extends EventListener {
	public void handleSubscribeRequest();
	public void handleViewerExit(String reason);
	public void handleDataFromViewer(byte[] buf,int len);
}
