package obbetec;

/**
 * FTProtocol Command Definitions
 */

interface FTProtocolCommands {

  /**
   * Application Protocol Version
   */

  static final byte PROTOCOL_VERSION = 15;		// current version 
  /**
   * CLIENT_VERSIONL is defined alongside the high byte, but only CLIENT_VERSIONH is sent in the
   * handshake.
   */
  static final byte CLIENT_VERSIONL = 0;		// lo stack ver
  static final byte CLIENT_VERSIONH = 4;		// hi stack ver

  /**
   * Application Protocol Commands
   */

  static final byte	AUDIO_CMD = 0;
  /**
   * These values index CommandHandlers.commandTable, so renumbering one means moving its table
   * entry as well.
   */
  static final byte	QUIT_CMD = 1;
  static final byte	SETNAME_CMD = 2;
  static final byte	SETUID_CMD = 3;
  static final byte	SETECHOBACK_CMD = 4;
  static final byte	GETNAMES_CMD = 5;
  static final byte	USERID_CMD = 6;
  static final byte	JOINGROUP_CMD = 7;
  static final byte	GETGROUPS_CMD = 8;
  static final byte	USERMSG_CMD = 9;
  static final byte	SERVERMSG_CMD = 10;
  static final byte	USERSEARCH_CMD = 11;
  static final byte	HEARTBEAT_CMD = 12;
  static final byte	WATCH_CMD = 13;
  /**
   * VERSION_CMD is handled only during the handshake and has no entry in the dispatch table.
   */
  static final byte	VERSION_CMD = 14;
  static final byte	XOFF_CMD = 15;
  static final byte	XON_CMD = 16;
  static final byte 	CALLSETUP_CMD = 17;
  static final byte 	JOINEDCONF_CMD = 18;
  static final byte 	INVITATION_CMD = 19;
  static final byte 	ACCEPTED_CMD = 20;
  static final byte 	CONFMSG_CMD = 21;
  static final byte 	BLOCK_CMD = 22;		// block user
  static final byte 	USERSTATUS_CMD = 23; // set user status (away)
  static final byte  	MODERATOR_CMD = 24;
  static final byte 	MODERATORLIST_CMD = 25; // request moderator list for the conference
  static final byte 	CANTALK_CMD = 26;
  static final byte 	LOGIN_CMD = 27;
  static final byte 	SETOPTION_CMD = 28;
  static final byte	SERVERADDR_CMD = 29;
  static final byte	SYSMSG_CMD = 30;

  /**
   * More Flags - Note - Care must be taken so these are not clobbered
   */
 
  static final int  	USER_FLG_ONHOLD		    = 0x01;
  static final int  	USER_FLG_INVITED	    = 0x02;
  static final int  	USER_FLG_BROADBAND	    = 0x04;
  static final int  	USER_FLG_MODERATOR	  = 0x08;
  static final int 	  USER_FLG_OWNER		    = 0x10;
  static final int 	  USER_FLG_TALKER		    = 0x20;
  static final int    USER_FLG_PAYING       = 0x40;
  static final int 	  USER_FLG_BUSY		      = 0x0100;

  /* this bit is toggled when the user presses the "raise hand"
   * button, and is shown next to the user name 
   */

  static final int    USER_FLG_HAND         = 0x0200;

  // reserved for use by the app
  static final int   	USER_FLG_USERMASK	    = 0xf000;
  static final int   	USER_FLG_USERSHIFT	    = 12;

  // "flags" used in JoinedGroup Msg class
  static final int   JG_HIDDEN		        =	1;
  static final int   JG_NOCREATE			=	2;
  static final int   JG_MODERATED			=	4;
  static final int   JG_TALKCONTROLLED	=	8;
  static final int   JG_BROADCAST		  =	16;

  // moderator sub commands
  static final byte  MD_RENAME			        = 1;
  static final byte  MD_DISBAND			        = 2;	
  static final byte  MD_PTTMODE			        = 3;
  static final byte  MD_GETMODERATORLIST      = 4;
  static final byte  MD_SET_TOPIC             = 5;
  static final byte  MD_SET_URL               = 6;
  static final byte  MD_GET_TOPIC             = 7;
  static final byte  MD_GET_URL               = 8;
  static final byte  MD_SET_BUSY              = 9;
  static final byte  MD_RAISE_HAND            = 10;
  static final byte  MD_SET_USERFLAGS         = 11;

  // setOption id's
  static final byte SO_SPEED                  = 1;
  static final byte SO_NOAUDIO                = 2;
  static final byte SO_TCPAUDIO               = 3;

}
