package obbetec;

/**
 * A second user in its own process, so with its own audio device: with "nolib" it tries to start
 * audio without the library, else it logs in as args[0], joins args[1] and talks its microphone
 * file twice, two seconds apart.
 */
public class AudioPeer {
  public static void main(String[] args) throws Exception {
    if (args[0].equals("nolib")) {
      try {
        // AudioTest starts this branch with HOME set to a directory that does not exist, so
        // starting audio is expected to throw.
        new obbetec.MVChatBean.MVCHAT().startAudio();
      } catch (obbetec.Audio.AudioException e) {
        System.out.println("AudioException " + e.getMessage());
      }
      // Exits explicitly so the parent's waitFor returns whatever threads remain.
      System.exit(0);
    }
    Client c = Client.login(args[0], "pw").join(args[1]);
    c.mvc.startAudio();
    c.await("cantalk true");
    for (int i = 0; i < 2; i++) {
      c.mvc.talk(true);
      c.await("mike 0");
      c.mvc.talk(false);
      Thread.sleep(2000);
    }
    System.exit(0);
  }
}
