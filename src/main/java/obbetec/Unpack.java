package obbetec;

/**
 * The unpack class can be use :
 *   a) To unpack an existing packet
 *   b) To format  an existing packet
 */
class Unpack {
   /**
    * Array of unpacked bytes
    */
   private byte[] inparr;
   /**
    * Position of getter in array
    */
   private int pos;

   int bytesLeft()
   {
      return inparr.length - pos;
   }

   /** debugging routine to print an array
    * @return Array contents
    */
   public String toString()
   {
      return inparr.toString() + " : "+String.valueOf(pos);
   }


   /**
    * Read an integer / 4 bytes from a byte array, low byte first
    * @param ba array to read from
    * @return Integer value
    */
   static int getInt(byte[] ba)
   {
      if (ba.length < 4){ throw new PacketParseException("Overran input array" , "getInt(byte[]ba)",0); }
      // The four bytes are read low byte first. Each is masked with 0xFF so sign extension does
      // not corrupt the higher bits.
      return ((ba[0]&0xFF) + (((ba[1]&0xFF)<<8) + ((ba[2]&0xFF)<<16) + ((ba[3]&0xFF)<<24)));
   }

   /**
    * Read an integer / 4 bytes from stream
    * @return Integer value
    */
   int getInt()
   {
      // Every reader checks the remaining length before moving pos, so a short packet throws
      // PacketParseException rather than ArrayIndexOutOfBoundsException.
      if (pos+4 > inparr.length){  throw new PacketParseException("Overran input array" , "getInt()",pos); }
      return ((inparr[pos++]&0xFF) + (((inparr[pos++]&0xFF)<<8) + ((inparr[pos++]&0xFF)<<16) + ((inparr[pos++]&0xFF)<<24)));
   }


   /**
    * Read an integer/ 4 bytes from stream
    * @return Integer value
    */
   Integer getInteger()
   {
      return new Integer(this.getInt());
   }

   int getShort()
   {
      if (pos+2 > inparr.length){  throw new PacketParseException("Overran input array" , "getShort()",pos);  }
      return ((inparr[pos++]&0xFF) + ((inparr[pos++]&0xFF)<<8));
   }

   /**
    * Retrieve a byte from stream
    * @return int
    */
   int getByte()
   {
      if (pos+1 > inparr.length){  throw new PacketParseException("Overran input array" , "getByte()",pos);  }
      return (inparr[pos++] & 0xFF);
   }

   /**
    * Retrieve a byte array from stream
    * @param len number of bytes to read
    * @return byte[]
    */
   byte[] getByteArray(int len)
   {
      if (pos+len > inparr.length){  throw new PacketParseException("Overran input array" , "getByteArray(len)",pos);  }
      byte[] ret = new byte[len];
      System.arraycopy(inparr,pos,ret,0,len);
      pos+=len;
      return ret;
   }
   /**
    * Retrieve a counted string  (i.e. Initial value is length)
    * @return String
    */
   String getCountedString()
   {
      int len=0, first=0;
      first = getByte();
      // This mirrors Pack.addCountedString: a first byte of 0xFF means a two-byte length follows.
      len = first!= 0xFF ? first : getShort();

      if (pos+len > inparr.length){  throw new PacketParseException("Overran input array" , "getCountedString()",pos);  }
      // The bytes are decoded with the platform default charset, not the UTF-8 that Pack uses.
      // They agree only for the ASCII text Pack accepts.
      return (new String(getByteArray(len) ));
   }
   /**
    * Retrieve a byte array, with known length.
    * <p>This value is limited in length to short, not integer</P>
    * @return byte[]
    */
   byte[] getCountedArray()
   {
      int len=0,first=0;
      first = getByte();
      len = (first==0xFF)?getShort(): first;
      if (pos+len > inparr.length){  throw new PacketParseException("Overran input array" , "getCountedArray()",pos);  }
      return getByteArray(len);
   }

   /**
    * Takes a 'format' string, and reads one value per format character
    * @param format format characters
    * @return object array
    */
   Object[] format(String format)
   {
      int len = format.length();
      Object ret[] = new Object[len];
      for (int i = 0; i < len; i++) {
         switch (format.charAt(i)) {
            // Shorts and bytes come back as unsigned Integer values, not Short or Byte.
            case 's': ret[i] = new Integer(getShort());  break;
            case 'd': ret[i] = new Integer(getInt());    break;
            case 'b': ret[i] = new Integer(getByte());   break;
            case 'c':          // Counted String fall through intentional
            case 'C': ret[i] = getCountedString();       break;
            case 'a':          // Counted Array fall through intentional
            case 'A': ret[i] = getCountedArray(); break;
            default:
               Debug.TRACE("Unknown format: "+format.charAt(i));
               ret[i] = null;
               throw (new IllegalArgumentException("Unknown format: "+format.charAt(i)));
         }
      }
      return ret;
   }


   /**
    * Packer instance, read from existing array
    * @param arr array to read from
    */
   Unpack(byte[] arr)
   {
      // The caller's array is used as is, not copied, so later changes to it show up here.
      inparr=arr;
      pos=0;
   }


   Unpack(byte[] arr, int len)
   {
      // Only the first len bytes are copied, so the reader sees exactly len bytes even if the
      // buffer is larger.
      inparr=new byte[len];
      System.arraycopy(arr,0,inparr,0,len);
      pos=0;
   }

}
