/*
 * Routes each received protocol command to the matching callback on an FTProtocolHandler. The
 * command number indexes commandTable directly, and each filled slot holds a small adapter that
 * forwards the unpacked packet and its length to one handler method. Empty slots are commands with
 * no receive handler. The adapters are inner classes, so they read the enclosing handler field
 * each time they run rather than copying it when the table is built.
 */
package obbetec;

/**
 * CommandHandlers - A Table of Handlers for the FTProtocol Commands
 */


class CommandHandlers {

  /**
   * Assigned in the constructor after the table's adapters exist; the adapters still see it
   * because they read it at call time.
   */
  FTProtocolHandler handler;

  /**
   * Slot index equals the command number, 0 through 30, so an entry must not be moved or removed
   * without shifting every later command. Null slots are rejected by dispatch.
   */
  CommandHandlerInterface[] commandTable = {
    new AudioCmd(),	// 0
    null,	// 1 - Quit
    new RegisteredCmd(),
    null,	// 3 - setUid
    null,	// 4 - SetEchoBack
    new GetNamesCmd(),
    null,	// 6 - userid
    new JoinedGroupCmd(),
    new GroupListCmd(),
    new UserMessageCmd(),
    new ServerMsgCmd(),	// 10
    new FoundCmd(),
    new HeartbeatReplyCmd(),
    new WatchCmd(),
    null,	// 14
    null,	// 15
    null,	// 16
    null,	// 17
    new JoinedConfCmd(),
    new InvitationCmd(),
    new AcceptedCmd(),	// 20
    new ConferenceMsgCmd(),
    null,	// 22
    null,	// 23
    new ModeratorCmd(),	// 24
    null,	// 25
    new CanTalkCmd(),	// 26
    null,		// 27
    null,		// 28
    new ServerAddrCmd(),	// 29
    new SystemMessageCmd()	// 30
  };

  /**
   * A negative, out-of-range or unhandled number is only logged to standard error and returns
   * normally, so the caller carries on. Exceptions thrown by a handler method are not caught here
   * and reach the caller.
   */
  void dispatch(int cmd, Unpack pack, int packlen) {
    // For example, cmd 12 reaches HeartbeatReplyCmd, cmd 14 finds null and prints "Invalid
    // Command: 14", and cmd 31 fails the length test.
    if (cmd < 0 || cmd >= commandTable.length || commandTable[cmd] == null) {
      System.err.println("Invalid Command: " + cmd);
    }
    else commandTable[cmd].doAction(pack, packlen);
  }

  /**
   * One method per adapter; pack is positioned after the command byte and length, and packlen is
   * the payload size.
   */
  interface CommandHandlerInterface {
    // call the handler...
    public void doAction(Unpack pack, int packlen);
  }

  /**
   * Each adapter below has the same form: it forwards both arguments unchanged to one handler
   * method and returns what that method returns, nothing.
   */
  class AudioCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doAudio(pack, packlen);
    }
  }

  class RegisteredCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doRegistered(pack, packlen);
    }
  }

  class GetNamesCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doGetNames(pack, packlen);
    }
  }

  class JoinedGroupCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doJoinedGroup(pack, packlen);
    }
  }

  class GroupListCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doGroupList(pack, packlen);
    }
  }

  class UserMessageCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doUserMessage(pack, packlen);
    }
  }

  class ServerMsgCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) { 
      handler.doServerMsg(pack, packlen);
    }
  }

  class FoundCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doFound(pack, packlen);
    }
  }

  class HeartbeatReplyCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doHeartbeatReply(pack, packlen);
    }
  }

  class WatchCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doWatch(pack, packlen);
    }
  }

  class JoinedConfCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doJoinedConf(pack, packlen);
    }
  }

  class InvitationCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doInvitation(pack, packlen);
    }
  }

  class AcceptedCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doAccepted(pack, packlen);
    }
  }

  class ConferenceMsgCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doConferenceMsg(pack, packlen);
    }
  }

  class ModeratorCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doModerator(pack, packlen);
    }
  }

  class CanTalkCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doCanTalk(pack, packlen);
    }
  }

  class ServerAddrCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doServerAddr(pack, packlen);
    }
  }

  class SystemMessageCmd implements CommandHandlerInterface {
    public void doAction(Unpack pack, int packlen) {
      handler.doSystemMessage(pack, packlen);
    }
  }

  /**
   * Constructor- remember the handler the commands are dispatched to
   */

  CommandHandlers(FTProtocolHandler h) {
    handler = h;
  }
}
