/*
 * Receives each block read from a VNC server connection, and its exit.
 */
package galvorio;

import java.util.EventListener;

interface VNCServerConnectionListener extends EventListener {
	public void handleDataFromServer(byte[] data,int len);
	public void handleServerExit(String reason);
}
