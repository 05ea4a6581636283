package obbetec.MVChatBean;

import obbetec.Audio.Audio;
import obbetec.Audio.AudioException;
import obbetec.ObbeTec;

import java.awt.Component;
import java.util.Vector;

import mycrypto.MyCrypto;

public class MVCHAT extends Component {
  public static final int SETUSERDATABASE_SYSMSG = 0;
  public static final int AUTHENTICATE_SYSMSG    = 1;
  public static final int CHECKUSER_SYSMSG       = 2;
  public static final int GETUSERID_SYSMSG       = 9;
  public static final int GETPUBLICKEY_SYSMSG    = 8;
  private ObbeTec ftc;               // This is our Freetel client.
  private Audio audio;                // This is our audio system.
  private byte[] publicKey = null;
  private byte[] curvePoint = null;
    private static final String[] emptyStringArray  = new String[0];


////
// Connect this session to the FTServer at hostname:port
    public boolean connect(String hostname, int port) {
	return ftc.connect(hostname, port, null, 0);
    }

////
// Setup MVCHAT to do a reflected connection.
// This client will sent notification of an incoming connection
// to relayHost:relayPort.  When the client receives
// a connection from the server, it will forward that connection
// to realhostname:realport.
    public boolean connect(String realHostname, int realPort, String relayHostname, int relayPort) {
	return ftc.connect(relayHostname, relayPort, realHostname, realPort);
    }

///
// Disconnect from the FTServer.
    public boolean disconnect() {
	return ftc.disconnect();
    }

////
// Get my IP address string.
    public String getMyIPAddress() {
	return ftc.getIPAddress();
    }

////
// Login to the FT Server.
// username - the user name to login with.
// password - the password of the user name.
// buddylist - comma separated list of user names to watch.
// Returns: true - if logged in, false if not.
    public boolean login(String username, String password, String buddylist) {
	return ftc.login(username, password, buddylist);
    }

////
// Set the UID of the client.
// uid - the user id string to set.
    public void setUID(String uid) {
	m_UID = uid;
	ftc.setUID(m_UID);
    }

////
// Set the Alias of the client.  This is what everyone else
// will know your name as logged in.
// alias - alias string to set.
    public void setAlias(String alias) {
	m_alias = alias;
	ftc.setAlias(m_alias);
    }

////
// Get the active conference list.
// mask - the mask of the conferences to return.  Use "1" to get all, no mask.
// returns: true if request sent, false if not.
    public boolean getGroups(String mask) {
	return ftc.getGroups(mask);
    }

////
// Send a message to one other user.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - a string of the message.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String to, int kind, int flags, String message) {
	byte[] data=null;
	int len=0;
	// A null or empty message sends null data with length 0 instead of an empty array.
	if (message != null && message.length() > 0) {
	    data = message.getBytes();
	    len = data.length;
	}
	return ftc.sendUserMessage(to, kind, flags, data, 0, len);
    }

////
// Send a message to a set of other users.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - a string of the message.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String[] to, int kind, int flags, String message) {
	byte[] data=null;
	int len=0;
	if (message != null && message.length() > 0) {
	    data = message.getBytes();
	    len = data.length;
	}
	return ftc.sendUserMessage(to, kind, flags, data, 0, len);
    }

////
// Send a message to a user with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// len - how many bytes in the byte array we want to send.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String to, int kind, int flags, byte[] message, int len) {
	return ftc.sendUserMessage(to, kind, flags, message, 0, len);
    }

////
// Send a message to a user with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// offset - starting position in byte array
// len - how many bytes in the byte array we want to send.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String to, int kind, int flags, byte[] message, int offset, int len) {
	return ftc.sendUserMessage(to, kind, flags, message, offset, len);
    }

////
// Send a message to a set of users with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// len - how many bytes in the byte array we want to send.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String[] to, int kind, int flags, byte[] message, int len) {
	return ftc.sendUserMessage(to, kind, flags, message, 0, len);
    }

////
// Send a message to a set of users with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// offset - starting position in byte array
// len - how many bytes in the byte array we want to send.
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String[] to, int kind, int flags, byte[] message, int offset, int len) {
	return ftc.sendUserMessage(to, kind, flags, message, offset, len);
    }

////
// Send a message to a user with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String to, int kind, int flags, byte[] message) {
	// message must not be null here; its length is read directly.
	return ftc.sendUserMessage(to, kind, flags, message, 0, message.length);
    }

////
// Send a message to a set of users with data.
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// flags - message flags, currently unused, set to 0.
// message - byte array with data in it
// Returns: true if message sent, false if not.
    public boolean sendUserMessage(String[] to, int kind, int flags, byte[] message) {
	// message must not be null here; its length is read directly.
	return ftc.sendUserMessage(to, kind, flags, message, 0, message.length);
    }

////
// Send a system message
// to - who we are sending this data to.
// kind - the kind of data, set to 0 for now.
// message - array of objects in the message
// Returns: true if message sent, false if not.
    public boolean sendSystemMessage(String to, int kind, Object[] message) {
	return ftc.sendSystemMessage(to, kind, message);
    }


///
// Join to conference group.
// group - name of the group we are joining.
// groupauth - group authentication ID string, this should be "".
// password - password for group if needed, else "".
    public boolean joinGroup(String group, String groupauth, String password) {
	return ftc.joinGroup(group, groupauth, password);
    }


////
// Poll some value from the control system.
// param - param number to poll.
// Returns: the value of the polled param, return zero if unknown or not valid.
    public int getParameter(int param) {
	return ftc.getParameter(param);
    }

////
// Set some MVCHAT parameter.
// param - param number to set.
// value = value to set the parameter to.
// Returns: the value input if it can be used, zero if not valid, or the
// previous value.
    public int setParameter(int param, int value) {
	return ftc.setParameter(param, value);
    }


////
// Set a user flag for the group we are currently in, useful
// when running a group.
// If running in a group, set the flag of a user to 0 to 9.
// flag - new flag value
//	  0 normal
//	  1 moderator
//	  2 administrator
//	  9 disable all client input
    public boolean setUserGroupFlag(int flag) {
	return ftc.moderatorCommandUserFlag((byte)flag);
    }

////
// Set the busy status.
// When running in a group, if set to true, all users other than the
// current user and asministrators are prevented from talking.
    public boolean setUserGroupBusy(boolean busy) {
	return ftc.moderatorCommandBusy(busy);
    }

////
// Raise hand to talk in group.
// If running in a group, ask for permission to talk.  The administrator
// can give permission to talk by clicking on the user in the list
// and selecting 'Can Talk'.
    public boolean raiseHand(boolean raise) {
	return ftc.moderatorCommandRaiseHand(raise);
    }

////
// Disband group.
// Disband the current group ( we must be an administrator )
    public boolean disbandGroup() {
	return ftc.moderatorCommandDisband();
    }


////
// Encrypt the username and password
// and send to the authorization server to setup a userid and login name.
// Returns: true if messages sent, false if not (probably caused by no
// public key available for the passwrod server)
    public boolean setUserDatabase(String username, String password) {
      if (publicKey == null) return false;
      // Each call builds a fresh shared secret from the server key and curve point; its message
      // part travels first so the receiver can derive the same secret.
      MyCrypto.MyCryptoSecret s = MyCrypto.makeSecret(publicKey, curvePoint);
      MyCrypto c = new MyCrypto(s.getSecret());
      // getBytes uses the platform default charset, so the receiver must decode with the same
      // charset.
      byte[] encryptedUsername = c.encrypt(username.getBytes());
      byte[] encryptedPassword = c.encrypt(password.getBytes());
      byte[] id = s.getMessage();
      // The id is fetched before this check but nothing is sent when either field fails to
      // encrypt.
      if (encryptedUsername == null || encryptedPassword == null) return false;
      // put the ID first in the array
      Object[] message = new Object[3];
      message[0] = id;
      message[1] = encryptedUsername;
      message[2] = encryptedPassword;
      return ftc.sendSystemMessage("authbot1", SETUSERDATABASE_SYSMSG, message);
    }



////
// Send a system message with encrypted data to the FTServer.
// id - server id string
// type - message type.
// idata - string of strings, the data to put in the message, it will be encrypted.
    public boolean sendEncryptedSystemMessage(String id, int type, String[] idata) {
      // Only "authbot1" has a stored key, so any other id is refused without sending anything.
      if (id.equals("authbot1")) {
	if (publicKey == null) {
	  System.out.println("No publickey for authbot1");
	  return false;
	}
	MyCrypto.MyCryptoSecret s = MyCrypto.makeSecret(publicKey, curvePoint);
	MyCrypto c = new MyCrypto(s.getSecret());

	// One slot more than idata for the secret's message at index 0; element i of idata goes to
	// slot i+1.
	Object[] message = new Object[idata.length+1];
	message[0] = s.getMessage();
	for (int i=0; i<idata.length; i++) {
	  String d = idata[i];
	  // A null entry is sent as an encrypted empty string so the slot count still matches idata.
	  if (d == null) d = "";
	  byte[] data = c.encrypt(d.getBytes());
	  if (data == null) {
	    System.out.println("error in encryption");
	    // A single encryption failure aborts the whole message; nothing partial is sent.
	    return false;
	  }
	  message[i+1] = data;
	}
	return ftc.sendSystemMessage(id, type, message);
      } else {
        System.out.println("No publickey for " + id);
	return false;
      }
    }


////
// Take a password and return the string version used by the server.
// password - the password string to get the server version for.
    public String hashPassword(String password) {
	return ftc.hashPassword(password);
    }

/////
// Watch these users in the specified groups.
// When running as an observer, this sets which users our observer
// will be watching for all the group3 groups.
// list - array of strings of who we want to watch.
// group3 - the group3 of the group we are setting it up for.
// Returns: true if messages sent, false if not.
    public boolean watchList(String[] list, int group3) {
	return ftc.setWatchBlockList(list, group3, true);
    }

/////
// Watch these users in the specified groups.
// When running as an observer, this sets which users our observer
// will be watching for all the group3 groups.
// list - comma separated list of users we want to watch.
// group3 - the group3 of the group we are setting it up for.
// Returns: true if messages sent, false if not.
    public boolean watchList(String list, int group3) {
	// The whole string goes as a single element; commas are not split here. An empty string sends
	// null instead of an empty array.
	String l[];
	if(list.length()>0) {
	    l = new String[1];
	    l[0]=list;
	}
	else
	    l=null;
	return ftc.setWatchBlockList(l, group3, true);
    }

/////
// Block the specified users to all the groups running as group3.
// list - array of strings of who we want to block.
// group3 - the group3 of the group we are setting it up for.
// Returns: true if messages sent, false if not.
    public boolean blockList(String[] list, int group3) {
	return ftc.setWatchBlockList(list, group3, false);
    }

/////
// Block the specified users to all the groups running as group3.
// list - comma separated list of users we want to block.
// group3 - the group3 of the group we are setting it up for.
// Returns: true if messages sent, false if not.
    public boolean blockList(String list, int group3) {
	// As in watchList, the string is passed as one element and an empty string becomes null.
	String l[];
	if(list.length()>0) {
	    l = new String[1];
	    l[0]=list;
	}
	else
	    l=null;
	return ftc.setWatchBlockList(l, group3, false);
    }

/////
// Set the list of moderators and their minimum priority levels.
// list - array of names to add to the moderator list.
// group3 - the group3 of the group we are setting it up for.
// priority - the priority to assign to the users.
    public boolean moderatorList(String[] list, int group3, int priority) {
	return ftc.setModeratorList(list, group3, priority);
    }

/////
// Set the list of moderators and their minimum priority levels.
// list - comma separated list of names to add to the moderator list.
// group3 - the group3 of the group we are setting it up for.
// priority - the priority to assign to the users.
    public boolean moderatorList(String list, int group3, int priority) {
	// As in watchList, the string is passed as one element and an empty string becomes null.
	String l[];
	if(list.length()>0) {
	    l = new String[1];
	    l[0]=list;
	}
	else
	    l=null;
	return ftc.setModeratorList(l, group3, priority);
    }

////
// Set our status of online.
// status - 0 - online, 1 - away, 2 - do not disturb.
    public boolean setUserStatus(int status) {
	return ftc.setUserStatus(status);
    }


////
// Invite a set of people to a conference.
// usersToInvite - array of user IDs
// group3 - the group3 of the conference
// message - a message that goes with the invitation
    public boolean invite(String[] usersToInvite, int group3, String message) {
	return ftc.inviteToConference(usersToInvite, true, "", group3, message);
    }

////
// Invite a set of people to a conference.
// usersToInvite - comma seperated list of user IDs
// group3 - the group3 of the conference
// message - a message that goes with the invitation
    public boolean invite(String usersToInvite, int group3, String message) {
	// The string is wrapped as one element without splitting; an empty string becomes a null list.
	String []a;
	if(usersToInvite.length()>0) {
	    a = new String[1];
	    a[0]=usersToInvite;
	}
	else
	    a=null;
	return ftc.inviteToConference(a, true, "", group3, message);
    }


////
// Invite a user to a moderated conference.
// usersToInvite - user ID of user
// moderateId - user ID of the moderator
// group3 - the group3 of the conference
// message - a message that goes with the invitation
    public boolean inviteModerated(String usersToInvite, String moderateId, int group3, String message) {
	String []a;
	if(usersToInvite.length()>0) {
	    a = new String[1];
	    a[0]=usersToInvite;
	}
	else
	    a=null;
	// The second argument true means invite; cancelInvitation passes false with the same
	// arguments.
	return ftc.inviteToConference(a, true, moderateId, group3, message);
    }


////
// Cancel an invitation.
// This takes the same parameters as invite.
    public boolean cancelInvitation(String[] usersToInvite, int group3, String message) {
	return ftc.inviteToConference(usersToInvite, false, "", group3, message);
    }

////
// Cancel an invitation.
// This takes the same parameters as invite.
    public boolean cancelInvitation(String usersToInvite, int group3, String message) {
	String []a;
	if(usersToInvite.length()>0) {
	    a = new String[1];
	    a[0]=usersToInvite;
	}
	else
	    a=null;
	return ftc.inviteToConference(a, false, "", group3, message);
    }


////
// Accept an invitation.
    public boolean accept(int userConferenceID) {
      // The second argument selects the action: 0 accept, 1 reject, 3 hold.
      return ftc.conferenceControl(userConferenceID, 0, 0, null);
    }

////
// Reject an invitation.
    public boolean reject(int userConferenceID, int reason, String message) {
      return ftc.conferenceControl(userConferenceID, 1, reason, message);
    }

////
// Hangup an invitation.
// Currently this is functionaly the same as reject.
    public boolean hangup(int userConferenceID, int reason, String message) {
        // Delegates to reject, so a hangup sends action 1.
        return reject(userConferenceID, reason, message);
    }

////
// Put an invitation on-hold.
// This will temporarily disconnect audio from the connection
// without hanging up or rejecting the call.
    public boolean putOnHold(int userConferenceID, int reason, String message) {
      return ftc.conferenceControl(userConferenceID, 3, reason, message);
    }


////
// This looks up to see if a userID is on line on our server.
// UserID - the ID of the user we are looking for.
    public boolean checkUserIsOnline(String userID) {
	return ftc.findUser(userID);
    }


////
// This looks up to see if a user name exists in the password server database.
// The answer is passed to the listeners through handleFoundInDatabase.
// username - the user name to check for.
// returns true if message sent, false if not.
    public boolean checkUserExists(String username) {
	Object[] data = new Object[1];
	data[0]=username;
	return ftc.sendSystemMessage("authbot1", CHECKUSER_SYSMSG, data);
    }


////
// This looks up to see a user is found in the database
// and will send GETUSERID_SYSMSG back with the name of the user
// and their user id.
// username - the user name to check for.
// returns true if message sent, false if not.
    public boolean getUserID(String username) {
	Object[] data = new Object[1];
	data[0]=username;
	return ftc.sendSystemMessage("authbot1", GETUSERID_SYSMSG, data);
    }



////
// Mute a user.
// NOTE: - User must be in your buddy list.
// Mute a user from your system perspective, again
// for both your inboud and outbound audio.
// alias - the alias of the user.
// enable - true for mute, false to unmute.
    public boolean muteUser(String alias, boolean enable) {
	return ftc.muteUser(alias, enable);
    }


////
// Get our Client Version.
// Returns the version number of the client that we are talking to.
// For server protocol version.
// Returns: version, -1 if not connected.
    public int getClientVersion() {
	return ftc.clientVersion;
    }

////
// Get our Control Version.
// Returns the version number of the control templates that we use.
// For user protocol version (user packets...)
// Returns: version, 0 if no control file available.
    public int getControlVersion() {
	return ftc.controlVersion;
    }


////
// Get our Audio Version.
// Returns the version number of the audio system we use.
// Returns: version.
    public int getAudioVersion() {
	// A throwaway Audio is built just to query the version; the running audio field is left alone.
	Audio a = new Audio();
	int version;

	try {
	    version = a.getVersion();
	} catch (UnsatisfiedLinkError e) {
	    // When the native library cannot be linked, version 1 is reported instead of failing.
	    version = 1;
	}

	return version;
    }

////
// Start the audio system.
// Returns - 0 - if already started.
// Returns - the result of starting the audio system otherwise.
// Throws AudioException if audio cannot be started.
    public int startAudio() throws AudioException {
	int value = 0;
	if(audio == null)
	    audio = new Audio();

	// startAudio runs only once per Audio instance; a second call while started returns 0 without
	// re-registering the event handler.
	if(audio.isLoaded()) {
	    if(audio.isStarted()==false) {
		value = audio.startAudio(ftc);
		// The handler is set after startAudio, so ftc only routes audio events once the system
		// reports started.
		ftc.audioEventHandler = audio;
	    }
	} else {
	    System.err.println("AudioDLL.DLL is not loaded");
	    // Clearing the field lets the next call retry with a fresh Audio; value -1 is never
	    // returned because the exception is thrown.
	    audio = null;
	    ftc.audioEventHandler = null;
	    value = -1;
	    throw new AudioException("Cannot load JNI Audio library");
	}
	return value;
    }


////
// Stop the audio system.
// Returns - true if successful.
// Returns - false if unsuccessful.
    public boolean stopAudio() {
	if(audio == null)
	    return true;
	// The handler is detached before stopping so ftc sends no events into an audio system being
	// shut down.
	ftc.audioEventHandler = null;
	boolean rv = audio.stopAudio();
	// The instance is dropped even when stopAudio returns false; a later startAudio builds a new
	// one.
	audio = null;
	return rv;
    }

////
// Return if the audio system has been started.
// Returns - true if the audio system has been started.
// Reutnrns - false if the audio system has not been started.
    public boolean isAudioStarted() {
	return (audio!=null && audio.isStarted());
    }

////
// Play a wav voicefile.
// fileName - name of the raw wav file to play.
// repetitions - how many times to play, 1 - play once.
// Returns - voice id <0 if unsuccessful, >0 if sucessful.
    public int playWave(String fileName, int repetitions) {
	// Without a running audio system a temporary Audio plays the file; 0 is returned if the native
	// library is not loaded.
	if(audio==null) {
	    int rv=0;
	    Audio a = new Audio();
	    if(a.isLoaded())
		rv = a.playWave(fileName, repetitions);
	    a=null;
	    return rv;
	}
	return audio.playWave(fileName, repetitions);
    }


////
// Play a wav voicefile from a byte array.
// buf - byte array that conatins the wav file to play.
// repetitions - how many time to repeat playback
// Returns - voice id <0 if unsuccessful, >0 if sucessful.
    public int playWave(byte[] buf, int repetitions) {
	// Same temporary-instance fallback as the file version, returning 0 when the library is not
	// loaded.
	if(audio==null) {
	    int rv=0;
	    Audio a = new Audio();
	    if(a.isLoaded())
		rv = a.playWave(buf, repetitions);
	    a=null;
	    return rv;
	}
	return audio.playWave(buf, repetitions);
    }

////
// Check if a voicemail file is playing or not.
// this is useful when audio is interuppted.
// voiceid - id of voice file to check.
// returns true if the voice file is still playing.
    public boolean isWavePlaying(int voiceid) {
	return audio!=null && audio.isVoiceFilePlaying(voiceid);
    }

////
// Turn our client talking on/off.
// NOTE: - We must have successfully done a reqtalk on the
// connection in order to turn talking on.  This is normally
// handled by the conferencing server when doing Castanet style
// conferencing.
// enable - true for talking, false for mute.
// Returns: true if talking is enabled/disables, false if done
// some other way (we never reqtalked)
    public boolean talk(boolean enable) {
	return (audio!= null && audio.talk(enable));
    }

////
// See if the users of the current conference can talk.
// Returns true if we can right now, false if not.
    public boolean canTalk() {
	// Reports false until audio is started, whatever ftc.canTalk would answer.
	if(audio==null || audio.isStarted()==false)
	    return false;
	return ftc.canTalk();
    }

////
// Start/stop recording of a voicemail.
// Starts/stops recording of a data to be sent to another
// client as a 'voicemail' message.  It will encode this
// message to the current codec.
// enable - starts recording when true, stops when false.
// Returns true if successful, false if not.
    public boolean recordVoicemail(boolean enable) {
	return ftc.recordVoicemail(enable);
    }

////
// Playback a voicemail.
// data - bytes to playback
// Returns - true if playing, false otherwise.
    public boolean playbackVoicemail(byte[] data) {
	return ftc.playbackVoicemail(data);
    }


// The following are pass throughs to the audio system.
////
// Set the audio codec.
// codec - index of codec to use, see Audio.java for a list.
// NOTE: - Both parties need to use the same codec to talk.
    public boolean setCodec(int codec) {
	// The codec is remembered even when audio is not running, so getCodec reflects the last
	// request, but the return is false in that case.
	m_codec = codec;
	return (audio != null && audio.setCodec(codec));
    }

////
// Set the activation level at which the microphone
// should deactivate.
// level - the energy level value for the vox
// Level should be number between 0 and 100, the higher the
// value, the harder you have to yell to get it to activate.
//
// NOTE: level 0 means that the mike is always open and we are
// in open loop talk, most people will want to have the audio
// access button ( middle mouse button or control key on
// double mouse button systems ) act as a PTT (push to talk) or
// TTT (toggle to talk).
    public void setVoxLevel(int level) {
	// The level is stored even with no audio running; it is not re-applied when audio starts
	// later.
	m_voxlevel = level;
	if(audio != null)
	    audio.setVoxLevel(level);
    }


//
// Set the recording level/volume.  This effects the microphone
// input volume. (Pass through to audio system)
    public void setRecordingVolume(int level) {
	// Stored like the vox level and likewise not pushed to an audio system started afterwards.
	m_recordingVolume = level;
	if(audio != null)
	    audio.setRecordingLevel(level);
    }


    public int getRecordingLevel() {
	return audio==null?0:audio.getRecordingLevel();
    }

    public int getRecordingVolume() {
        return m_recordingVolume;
    }

////
// Get the record status.
// Returns the status of the recording.
// 0 = not recording
// 1 = recording 
// 2 = mike test 
// 3 = mike fake test 
// 4 = get calibration
// 5 = get silence level
    public int getRecordStatus() {
        return audio==null?0:audio.getRecordStatus();
    }

//
// Get the current playback level or time. (Pass through to audio system)
    public int getPlaybackTime() {
	return audio==null?0:audio.getPlaybackTime();
    }


    public void pausePlayback(boolean enabled) {
	if(audio != null)
	    audio.pausePlayback(enabled);
    }

    public int getPacketTime() { return audio==null?0:audio.getPacketTime(); };

////
// Is the user currently talking?
// Returns - true if user is currently talking, this means that
// if we are running vox and the microphone level is above the vox
// threshold or if we are running ptt, then the microphone is active.
    public boolean isMikeActive() {
	return audio!=null && audio.isMikeActive();
    }


////
// Return string array of who is talking.
// These need to look up in the participant list to get this.
    public String []whoIsTalking() {
	if(audio == null)
	    return emptyStringArray;
	int []idlist = audio.whoisTalking();
	// A null or empty id list from the audio layer yields the shared empty array, never null.
	if(idlist == null || idlist.length<1)
	    return emptyStringArray;
	String []rv = new String[idlist.length];
	for(int i =0; i < idlist.length; i++) {
	    // Each native client id is mapped to an alias; the order follows the audio layer's list.
	    rv[i] = ftc.lookupClientIDAsAlias(idlist[i]);
	}
	return rv;
    }


    // These are stubs and dont do anything ...
    public int numberOfUsers() { return 0; }
    public boolean hasUserListChanged() { return false; }
    public boolean isControlCurrent() { return false; }
    public int pingTime() { return 0; }
    public float localPacketLoss() { return 0.0f; }
    public boolean banList(String list, int group3) { return false; }
    public boolean mikeList(String list, int group3) { return false; }
    public boolean renameGroup(String newName) { return false; }
    public boolean startRawMode(int direction, int inputChannels,
          int inputSampleRate, int outputChannels, int outputSampleRate) { return false; }
    public boolean stopRawMode() { return false; }
    public boolean rawIn(int inputMode, int inputController, int mapped16BitSound, int inputSize) { return false; }
    public boolean getModeratorList() { return false; }
    public int     getWaveOutVolume() { return 0; }
    public void    setWaveOutVolume(int _waveOutVolume) { return; }
    public int     getMasterVolume() { return 0; }
    public void    setMasterVolume(int _masterVolume) { return; }
    public int     getWaveInManId() { return 0; }
    public void    setWaveInManId(int _waveInManId) { return; }
    public int     getWaveOutManId() { return 0; }
    public void    setWaveOutManId(int _waveOutManId) { return; }
    public void    setVoiceFileCodec(int _voiceFileCodec) { return; }
    public boolean getGroupTopic() { return false; }
    public boolean getGroupURL() { return false; }
    public boolean setGroupTopic(String newName) { return false; }
    public boolean setGroupURL(String newName) { return false; }
    public void    aboutBox() { return; }



    private String m_alias; // The alias of the user.
    private int appVersion;
    private int m_codec; // What audio codec we are currently using.
    private int m_voxlevel; // The current vox level, if 0 we are PTT or TTT
    private int m_recordingVolume; // the recording volume (0-100)
    private int m_packetLoss;
    private String m_UID;  // User ID of this user.
    private int m_muteVolume;

    private int m_receivedBytesPerSecond; // Bytes per second received.
    private int m_packets;


    public String getAlias() { return m_alias; }
    public int getAppVersion() { return appVersion; }
    public void setAppVersion(int appVersion) { 
	this.appVersion=appVersion; 
	ftc.setAppVersion(appVersion);
    }
    public int     getCodec() { return m_codec; }
    public int     getVoxLevel() { return m_voxlevel; }
    public int     getPacketLoss() { return m_packetLoss; }
    public String getUID() { return m_UID; }
    public int     getMuteVolume() { return m_muteVolume; }
    public int getReceivedBytesPerSecond() { return m_receivedBytesPerSecond; }
    public int getPackets() { return m_packets; }
    public int getplaybackLevel() {return 0; }



    public void setMuteVolume(int _muteVolume) { m_muteVolume = _muteVolume; }

    //////
// Event Listeners for MVCHAT
    private Vector m_MVCHATListeners = new Vector();

    /**
     * Synchronized on this, matching the lock used when the fire methods copy the list.
     */
    public synchronized void addMVCHATListener(MVCHATListener l) {
	m_MVCHATListeners.addElement(l);
    }
    public synchronized void removeMVCHATListener(MVCHATListener l) {
	m_MVCHATListeners.removeElement(l);
    }




    //////////
    //////////   fireEvent functions
    //////////

    public void fireUserListUpdate(ParticipantList participants) {
	MVCHATUserEvent e = new MVCHATUserEvent(this, participants);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleUserListUpdate(e);
	}
    }

    public void fireCanTalkEvent(boolean canTalk) {
	MVCHATEvent2 e = new MVCHATEvent2(this, canTalk);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleCanTalkEvent(e);
	}
    }

    public void fireMikeActive(int on) {
	MVCHATEvent3 e = new MVCHATEvent3(this, on);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleMikeActive(e);
	}
    }

    public void fireServerMessage(int type, int subtype, String message) {
	MVCHATEvent4 e = new MVCHATEvent4(this, type, subtype, message);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleServerMessage(e);
	}
    }

    public void fireUserMessage(String from, String to, int kind, int flags, byte[] userdata) {
	MVCHATUserMessageEvent e = new MVCHATUserMessageEvent(this, from, to, kind, flags, userdata);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleUserMessage(e);
	}
    }

////
// Handler for system messages from the FTServer
    public void fireSystemMessage(String From, int messagenum, Object[] params) {
      // Replies from senders whose name starts with "authbot" for public key, user check and user
      // id are consumed here; all other messages, including these numbers from other senders, go
      // to handleSystemMessage.
      Vector listeners;
      // Some messages from the password server are handled here instead of
      // being passed on to the listeners.
      // First get the public key from the password server
      if (messagenum == GETPUBLICKEY_SYSMSG && From.startsWith("authbot")) {
	// Only a two-element reply is taken as key material; any other length falls through and is
	// handed to the listeners like an ordinary system message.
	if (params.length == 2) {
	  // The key and curve point stay null until this reply arrives, so setUserDatabase and
	  // sendEncryptedSystemMessage return false before then.
	  publicKey = (byte[])params[0];
	  curvePoint = (byte[])params[1];
          return;
        }
	else
	    System.out.println("passing on GETPUBLICKEY_SYSMSG");
      } else if (messagenum == CHECKUSER_SYSMSG && From.startsWith("authbot")) {
        // tell the listeners whether the user is in the database
	if (params.length == 2) {
	  // Any first parameter other than the exact string "OK" is treated as not found.
	  boolean found = ((String)params[0]).equals("OK");
	  String user = (String)params[1];
	  fireFound(user, found, true);
	} else {
	  System.out.println("Bad parameter length on CHECKUSER_SYSMSG");
	}
        // A malformed CHECKUSER reply is dropped after logging and never reaches the listeners.
        return;
      } else if (messagenum == GETUSERID_SYSMSG && From.startsWith("authbot")) {
	if (params.length == 3) {
	  boolean found = ((String)params[0]).equals("OK");
	  String username = (String)params[1];
	  String userid = (String)params[2];
	  // Unlike the CHECKUSER branch, this uses the three-argument fireFound, so listeners get
	  // handleFoundInDatabase with the user id.
	  fireFound(username, userid, found);
	} else
	  System.out.println("Bad parameter length on GETUID_SYSMSG");
        // As with CHECKUSER, a reply of the wrong length is logged and dropped rather than passed
        // on.
        return;
      }
      // The listener list is copied under the lock so listeners can add or remove themselves
      // during dispatch without changing the loop being walked.
      synchronized(this) {
        listeners = (Vector)m_MVCHATListeners.clone();
      }
      for(int i=0; i<listeners.size(); i++) {
        MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
        l.handleSystemMessage(From, messagenum, params);
      }
    }

    public void fireGroupListUpdate(Forum[] groups) {
	MVCHATGroupEvent e = new MVCHATGroupEvent(this, groups);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleGroupListUpdate(e);
	}
    }
    public void fireConnectionEvent(int connected, String redirect) {
	MVCHATEvent7 e = new MVCHATEvent7(this, connected, redirect);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleConnectionEvent(e);
	}
    }

    public void fireJoinedGroup(String group, String message) {
	MVCHATEvent8 e = new MVCHATEvent8(this, group, message);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleJoinedGroup(e);
	}
    }

    /**
     * checking selects the callback: true for handleFoundInDatabase, false for handleFoundOnline.
     */
    public void fireFound(String user, boolean found, boolean checking) {
      Vector listeners;
      synchronized(this) {
        listeners = (Vector)m_MVCHATListeners.clone();
      }
      for(int i=0; i<listeners.size(); i++) {
        MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
        if( checking) {
          l.handleFoundInDatabase(user, found);
        } else {
          l.handleFoundOnline(user, found);
        }
      }

    }
    public void fireFound(String username, String userid, boolean found) {
      Vector listeners;
      synchronized(this) {
        listeners = (Vector)m_MVCHATListeners.clone();
      }
      for(int i=0; i<listeners.size(); i++) {
        MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
        l.handleFoundInDatabase(username, userid, found);
      }
    }

    public void fireWatch(WatchList w) {
	MVCHATWatchEvent e = new MVCHATWatchEvent(this, w);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleWatch(e);
	}
    }

    public void fireUserChange(String username, String alias, int id, boolean online) {
	MVCHATEvent11 e = new MVCHATEvent11(this, username, alias, id, online);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleUserChange(e);
	}
    }

    public void fireJoinedConference(int userConfID, boolean moderator, boolean joined) {
	MVCHATEvent12 e = new MVCHATEvent12(this, userConfID, moderator, joined);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleJoinedConference(e);
	}
    }

    public void fireInvitation(int confID, String userID, String name, int priority, String moderatorID) {
	MVCHATInvitationEvent e = new MVCHATInvitationEvent(this, confID, userID, name, priority, moderatorID);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleInvitation(e);
	}
    }

    public void fireInvitationCancel(int confID, String userID, String name, int priority, String moderatorID) {
	MVCHATInvitationEvent e = new MVCHATInvitationEvent(this, confID, userID, name, priority, moderatorID);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleInvitationCancel(e);
	}
    }

    public void fireAcceptedConference(boolean accepted, String userID, String name, int confID, String moderatorID) {
	MVCHATEvent14 e = new MVCHATEvent14(this, accepted, userID, name, confID, moderatorID);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleAcceptedConference(e);
	}
    }

    public void fireConferenceMessage(String userID, String name, int interrupt, String message) {
	MVCHATEvent15 e = new MVCHATEvent15(this, userID, name, interrupt, message);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleConferenceMessage(e);
	}
    }

    public void fireRegistered(String alias) {
	MVCHATEvent16 e = new MVCHATEvent16(this, alias);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleRegistered(e);
	}
    }

    public void fireFirewallNotify(boolean isOpen) {
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleFirewallNotify(isOpen);
	}
    }


    public void fireLostHeartbeat(long millis) {
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleLostHeartbeat(millis);
	}
    }

    public void fireModeratorListEvent(String moderatorList) {
	MVCHATEvent18 e = new MVCHATEvent18(this, moderatorList);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleModeratorListEvent(e);
	}
    }

    public void fireGroupListTopicUpdate(String group3) {
	MVCHATEvent19 e = new MVCHATEvent19(this, group3);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleGroupListTopicUpdate(e);
	}
    }

    public void fireGroupListURLUpdate(String group3) {
	MVCHATEvent20 e = new MVCHATEvent20(this, group3);
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleGroupListURLUpdate(e);
	}
    }

    public void fireVoicemailRecording(int msgID, byte[] voicemail) {
	Vector listeners;
	synchronized(this) {
	    listeners = (Vector)m_MVCHATListeners.clone();
	}
	for(int i=0; i<listeners.size(); i++) {
	    MVCHATListener l = (MVCHATListener) listeners.elementAt(i);
	    l.handleVoicemailRecording(msgID, voicemail);
	}
    }


    /////
    //// Forum class
    ////
    public static class Forum {
	private String name;
	private int count;
	private String flags;

	public String getName() {
	    return name;
	}
	public int getCount() { return count; }
	public String getFlags() { return flags; }
	public Forum(String n, int c, String f) {
	    name = n; count = c; flags = f;
	}
    };


    public MVCHAT() {
	// The client is given this bean so its events come back through the fire methods; audio starts
	// null until startAudio.
	ftc = new ObbeTec(this);
	audio = null;
    }

};
