package obbetec.MVChatBean;

import java.util.EventListener;

/**
The definition of the microphone event interface.
*/
public interface MicrophoneEventListener extends EventListener {

/**
Handles a microphone event
*/
   public abstract void handleMicrophoneEvent(int mikeID, int sampleRate, int frameLength, byte[] audioData, int framesize, byte[] volumeData);
   
}
