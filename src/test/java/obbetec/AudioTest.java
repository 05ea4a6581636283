/*
 * Tests voice and voicemail end to end: the file named by E4AUDIO_MIC feeds the microphone, and
 * played audio is appended to the file named by E4AUDIO_PLAYBACK as records of sender id, length
 * and data. played reads those records back, core reaches the ObbeTec inside an MVCHAT so tests
 * can read and force its state, and peer runs AudioPeer in a second JVM as the other talker.
 */
package obbetec;

import obbetec.MVChatBean.MVCHAT;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Voice and voicemail through MVCHAT, ObbeTec and the audio stand-in (target/native). */
class AudioTest {
  /**
   * new File(null) throws, so both variables must be set or the class fails to load.
   */
  static final File MIC = new File(System.getenv("E4AUDIO_MIC"));
  static final File PLAYED = new File(System.getenv("E4AUDIO_PLAYBACK"));
  static final byte[] SOUND = new byte[1000];

  static {
    // A repeating byte ramp: i = 37 gives 259, stored as 3.
    for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte)(i * 7);
  }

  /** The audio of a playback file's records from sender id (or from all others), in order. */
  static byte[] played(File f, int id, boolean fromId) throws Exception {
    // A missing file reads as no records and so gives an empty result.
    Unpack u = new Unpack(f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0]);
    Pack out = new Pack();
    while (u.bytesLeft() > 0) {
      int from = u.getInt();
      byte[] data = u.getByteArray(u.getInt());
      // fromId true keeps only id's records; false keeps every other sender, e.g. id 3 with
      // records from 3 and 5 keeps only 5's.
      if (fromId == (from == id)) out.addByteArray(data);
    }
    return out.asByteArray();
  }

  static ObbeTec core(MVCHAT m) throws Exception {
    // The field is looked up by name, so renaming it in MVCHAT makes getDeclaredField throw
    // NoSuchFieldException.
    Field f = MVCHAT.class.getDeclaredField("ftc");
    f.setAccessible(true);
    return (ObbeTec)f.get(m);
  }

  /** Start AudioPeer with args; its own playback file must stay empty. */
  static Process peer(File out, String home, String... args) throws Exception {
    String[] cmd = {System.getProperty("java.home") + "/bin/java", "-DHOME=" + home,
      "-cp", System.getProperty("java.class.path"), "obbetec.AudioPeer"};
    cmd = Arrays.copyOf(cmd, cmd.length + args.length);
    // copyOf pads with nulls and arraycopy fills them: 5 base entries plus "tim" and "/talk" give
    // 7, with the arguments at 5 and 6.
    System.arraycopy(args, 0, cmd, cmd.length - args.length, args.length);
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    // The peer plays into out.raw, so its playback never mixes with this process's PLAYED file.
    pb.environment().put("E4AUDIO_PLAYBACK", out + ".raw");
    return pb.start();
  }

  @Test
  void startStopAndNoLibrary() throws Exception {
    MVCHAT m = new MVCHAT();
    assertEquals(0, m.startAudio());
    assertTrue(m.isAudioStarted());
    assertTrue(m.stopAudio());
    assertFalse(m.isAudioStarted());
    File out = File.createTempFile("peer", ".txt");
    // With HOME pointing nowhere, the peer's startAudio is expected to fail to load the library
    // and print the exception.
    peer(out, "/nonexistent", "nolib").waitFor();
    assertTrue(Files.readString(out.toPath()).contains("AudioException Cannot load JNI Audio library"));
  }

  @Test
  void theTalkersMicrophoneReachesTheOthersUntilMutedAndUdpFallsBack() throws Exception {
    Files.write(MIC.toPath(), SOUND);
    // Cleared so played sees only this test's records.
    PLAYED.delete();
    Client b = Client.login("lou", "pw").join("/talk");
    b.mvc.startAudio();
    b.await("cantalk true");
    assertTrue(b.mvc.canTalk());
    ObbeTec core = core(b.mvc);
    assertFalse(core.usetcp);
    File out = File.createTempFile("peer", ".txt");
    Process p = peer(out, System.getProperty("HOME"), "tim", "/talk");
    // Polls up to 100 times 50 ms, 5 s in all, for tim to appear as talking.
    for (int i = 0; i < 100 && !Arrays.asList(b.mvc.whoIsTalking()).contains("tim"); i++) Thread.sleep(50);
    assertTrue(Arrays.asList(b.mvc.whoIsTalking()).contains("tim"));
    Thread.sleep(500);
    assertTrue(b.mvc.muteUser("tim", true));
    p.waitFor();
    // tim talks the file twice, but after the mute exactly one copy is expected among the records
    // not from b.
    assertArrayEquals(SOUND, played(PLAYED, core.myclientid, false));
    assertEquals(0, new File(out + ".raw").length());
    // A last UDP heartbeat 1 ms after the epoch looks long overdue, which should make the client
    // report the firewall and switch to TCP.
    core.lastUDPHB = 1;
    b.await("firewall true");
    assertTrue(core.usetcp);
    b.mvc.stopAudio();
  }

  @Test
  void aRecordedVoicemailPlaysBack() throws Exception {
    Files.write(MIC.toPath(), SOUND);
    PLAYED.delete();
    Client b = Client.login("val", "pw");
    b.mvc.startAudio();
    assertTrue(b.mvc.recordVoicemail(true));
    b.mvc.talk(true);
    // mike 1 then mike 0 mark the whole microphone file being recorded.
    b.await("mike 1");
    b.await("mike 0");
    b.mvc.talk(false);
    assertTrue(b.mvc.recordVoicemail(false));
    b.await("voicemail");
    assertTrue(b.mvc.playbackVoicemail(b.voicemail));
    // Voicemail playback is recorded under the client's own id, unlike peer audio.
    assertArrayEquals(SOUND, played(PLAYED, core(b.mvc).myclientid, true));
    b.mvc.stopAudio();
  }

  @Test
  void settingsPassThroughToTheLibrary() throws Exception {
    MVCHAT m = new MVCHAT();
    m.startAudio();
    int id = m.playWave("ring.raw", 1);
    assertTrue(id > 0 && m.isWavePlaying(id));
    assertTrue(m.setCodec(3));
    m.setRecordingVolume(40);
    assertEquals(40, m.getRecordingLevel());
    assertEquals(20, m.getPacketTime());
    m.stopAudio();
    // Settings are refused once audio is stopped.
    assertFalse(m.setCodec(3));
  }
}
