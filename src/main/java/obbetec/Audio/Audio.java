/*
 * Wraps a native audio library for Java callers. A static initializer loads a platform-specific
 * shared library from the home directory once, when the class is loaded, and records success in a
 * static flag that isLoaded reports. Audio arriving through the listener interface goes straight
 * to native playback, and every other operation is a native method.
 */
package obbetec.Audio;

import obbetec.MVChatBean.AudioEventListener;
import obbetec.MVChatBean.MicrophoneEventListener;

/**
 * Audio Native library methods.
 */
public class Audio implements AudioEventListener
{
   private static boolean libloaded=false;
   public boolean isLoaded() {
      return libloaded;
   }
   /**
    * The sender's UID is passed as the first native argument, which the native signature names
    * playFlag.
    */
   public void handleIncomingAudio(int UID, byte[] data)
   {
      audioPlayback(UID, data);
   }

   /**
    * Audio Initialisation code.  Attempts to load the library.
    */
   static
   {
      boolean isWindows=false;
      String path;
      // The HOME system property takes precedence; user.home is used only when HOME is unset or
      // empty.
      String prefix  = System.getProperty("HOME","");
      if (prefix.length() == 0) {
         prefix = System.getProperty("user.home");
      }
      if (System.getProperty("os.name").startsWith("Windows")) { isWindows=true;}
      // System.load needs an absolute path, so the file name is joined to the home prefix, for
      // example /home/a/libe4audio.so on a non-Windows system.
      path = prefix+(isWindows?"/AudioDLL.dll":"/libe4audio.so");
      try
      {
         System.out.println("Attempting to Load "+path+" library");
         System.load(path);
         libloaded =true;
         System.out.println("Loaded "+path+" library");
      } catch (UnsatisfiedLinkError UE) {
         // Catching the error lets the class still load, with isLoaded then reporting false.
         System.out.println("Cannot load "+path+" library: "+UE.toString());
         libloaded=false;
      }
   }
   public native boolean isStarted();
   public native boolean audioPlayback(int playFlag, byte[] data);
   public native boolean audioPlaybackClosedown(int uid, int value);
   public native int startAudio(MicrophoneEventListener listener) throws AudioException;
   public native boolean stopAudio();
   public native int playWave(String filename, int repeat);
   public native int playWave(byte[] wavebytes, int repeat);
   public native boolean talk(boolean on);
   public native boolean setCodec(int i);
   public native int getVoxLevel();
   public native int setVoxLevel(int level);
   public native int getRecordingLevel();
   public native int setRecordingLevel(int level);
   public native boolean recordVoiceFile(String fname, int seconds);
   public native int playVoiceFile(String fname, int loops);
   public native boolean stopVoiceFile(int appid);
   public native boolean pauseVoiceFile(int appid, boolean pause_state);
   public native boolean isVoiceFilePlaying(int appid);
   public native int[] whoisTalking();
   public native boolean isMikeActive();
   public native int getRecordStatus();
   public native int getPlaybackTime();
   public native int getPacketTime();
   public native void pausePlayback(boolean playbackflag);
   public native int getVersion();
}
