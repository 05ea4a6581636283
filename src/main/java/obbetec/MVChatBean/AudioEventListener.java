package obbetec.MVChatBean;

import java.util.EventListener;

/*
#############################################
########## - AudioEventListener - ###########
#############################################
*/
public abstract interface AudioEventListener extends EventListener {

// Allows the handler at the top level to handle incoming audio data
// so that it may be played by javax sound (or other means)
// @param uid : uid of person who sent the audio data
// @param audiodata: the array of bytes to be played

   public  abstract void handleIncomingAudio(int uid, byte[] audiodata);

}
