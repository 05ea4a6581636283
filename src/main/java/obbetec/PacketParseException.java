package obbetec;

/**
 * Runtime Exception occurred parsing incoming Packet
 */
class PacketParseException extends RuntimeException
{
  PacketParseException(String error, String function, int offset)
  {
    // The function and offset are only placed into the message text; they are not kept as separate
    // fields.
    super(error + " Exception parsing packet in method " + function + " at offset " + offset);
  }
}
