package obbetec;

import java.io.UnsupportedEncodingException;

class Pack
{
   /**
    * arr- array of bytes
    * count - Amount of bytes written into Array
    */
   private byte[] arr;
   private int count;

   /** Clears out previous content / packet
    */
   public void clear()
   {
      // Only the count is reset. The array keeps its capacity and old bytes, which later writes
      // overwrite.
      count = 0;
   }
   /**
    * @return int size of encoded packet in array
    */
   public int size() { return count; }

   /**
    * Checks size of internal array and increases if needed.
    * @param sz Size to increase the array by
    */
   final private void checksize(int sz)
   {
      // Growth leaves 256 bytes of headroom past the request, so a run of small appends does not
      // reallocate each time. Existing bytes up to count are kept.
      if (arr.length <= (count + sz)) {
         byte[] temp = new byte[count+sz+256];
         System.arraycopy(arr, 0, temp, 0, count);
         arr = temp;
      }
   }

   /**
    * add a packet to an existing packet
    * @param p packet to append to end of packet
    * @return Pack returns Packet object, to be able to chain functions.
    */
   public Pack add(Pack p) {
      int len = p.size();
      checksize(len);
      System.arraycopy(p.asByteArray(), 0, arr, count, len);
      count+=len;
      return this;
   }

   /**
    * adds a single byte to array
    * @return the class itself.
    */
   public Pack addByte(byte v)
   {
      checksize(1);
      arr[count++] = v;
      return this;
   }

   /**
    * @param ba input array
    * @return this class
    */
   public Pack addByteArray(byte[] ba)
   {
      checksize(ba.length);
      System.arraycopy(ba, 0, arr, count, ba.length);
      count += ba.length;
      return this;
   }


   /**
    * Checks size of internal array and increases if needed.
    * Converts Byte[] to simple byte[]
    * @param BA input array
    * @return this class
    */
   public Pack addByteArray(Byte[] BA)
   {
      checksize(BA.length);
      for (int i = 0; i < BA.length; i++) {
         arr[count + i] = BA[i].byteValue();
      }
      count += BA.length;
      return this;
   }
   /**
    * Checks size of internal array and increases if needed.
    * Adds a byte array, offset marks where to start, and len how many elements to add
    * @param ba Byte array to add
    * @param offset Offset to start adding from
    * @param len Number of elements to add
    * @return this class
    */
   public Pack addByteArray(byte[] ba, int offset, int len)
   {
      checksize(len);
      System.arraycopy(ba, offset, arr, count, len);
      count += len;
      return this;
   }
   /**
    * Adds a short value (usually unsigned)
    * @param sh short to add
    * @return this class
    */
   public Pack addShort(short sh)
   {
      // Low byte first. For example 0x1234 is written as 34 12.
      addByte((byte)(sh&0xFF));
      addByte((byte)(sh>>>8));
      return this;
   }
   /**
    * Adds an integer / 4 bytes, low short first
    * @return this class
    */
   public Pack addInt(int ui)
   {
      // Low short first, so the int is little-endian. For example 0x11223344 is written as 44 33
      // 22 11.
      addShort((short)(ui&0xFFFF));
      addShort((short) ((ui>>16)&0xFFFF));
      return this;
   }

   /**
    * Adds a String, length built in  (i.e. not null terminated)
    * @param str String to add
    * @return this class
    */
   public Pack addCountedString(String str)
   {
      byte[] arr2add = null;
      int len = 0;
      // A null string is written as a zero length with no data.
      if (str !=null)
      {
         try {
            arr2add = str.getBytes("UTF8");
            len = arr2add.length;
         } catch(UnsupportedEncodingException e) {
            throw new PacketParseException("Unsupported encoding", e.toString(),0);
         }
         // Only strings whose UTF-8 byte count equals their char count are accepted, so any
         // non-ASCII text throws here.
         if (len != str.length())
         {
            throw new PacketParseException("Byte length is not same length as String", str, len);
         }
      }
      // 0xFFFF and above cannot fit the two-byte length, so they are refused before anything is
      // written.
      if (len >= 0xFFFF)
         throw new IndexOutOfBoundsException("Counted String is too long");
      // The length prefix is one byte below 255, else 0xFF then a two-byte length, low byte first.
      // So 300 bytes become FF 2C 01 followed by the data.
      if (len < 255) {addByte((byte) len);}
      else {addByte((byte)0xFF); addShort((short) len);}
      if (len > 0)
         addByteArray(arr2add);
      return this;
   }

   /** Converts a StringBuffer to String, returns class.
    * @param sb StringBuffer to add
    * @return this class
    */
   public Pack addCountedString(StringBuffer sb)
   {
      String str = null;
      if (sb != null){ str = sb.toString(); }
      return addCountedString(str);
   }

   /**
    * Add a counted array  (i.e. Initial value is length)
    * @param arr byte array added
    * @param offset integer offset in the input array
    * @param len length of array to add
    * @return this class
    */
   public Pack addCountedArray(byte[] arr, int offset, int len)
   {

      if (len >= 0xFFFF)
         throw new IndexOutOfBoundsException("Counted Array is too long");
      // Lengths 0 to 254 take one byte; a leading 0xFF means a two-byte length follows, low byte
      // first. For example 300 is written as FF 2C 01.
      if (len < 255) {addByte((byte) len);}
      else {addByte((byte)0xFF); addShort((short) len);}
      if (len > 0)
         addByteArray(arr, offset, len);
      return this;
   }
   /**
    * Add a counted array  (i.e. Initial value is length)
    * @param arr byte array added
    * @return this class
    */
   public Pack addCountedArray(byte[] arr)
   {
      return addCountedArray(arr, 0, (arr==null)?0:arr.length);
   }

   /**
    * adds object arrays, useful for functions, and constructors
    * @param objarr Object array to add to packet
    * @return this class
    */
   public Pack addObjectArrayWithFormat(Object objarr[])
   {
      // The format string is written first as a counted string, one letter per element, and the
      // packed values follow it. The letters match what Unpack.format reads.
      StringBuffer sb = new StringBuffer();
      Pack arrpkt = new Pack(); //Array Packet, this one holds parameters
      for (int i = 0; i < objarr.length; i++)
      {
         Object o = objarr[i];
         if (o instanceof String)
         {  sb.append('C'); arrpkt.addCountedString((String) o); }
         else if (o instanceof Short)
         {  sb.append('s'); arrpkt.addShort(((Short) o).shortValue()); }
         else if (o instanceof Integer)
         {  sb.append('d'); arrpkt.addInt(((Integer) o).intValue());}
         else if (o instanceof Byte)
         {  sb.append('b'); arrpkt.addByte(((Byte) o).byteValue());}
         else if (o instanceof byte[])
         {  sb.append('A'); arrpkt.addCountedArray((byte[]) o);}
         else
         {  throw new IllegalArgumentException("Unknown or unhandled format"); }

      }
      // An empty input array still writes the format string, as a single zero length byte.
      addCountedString(sb);
      //Check here to ensure we actually need to add this to the packet.
      if ( arrpkt.size() > 0)
         add(arrpkt);
      return this;
   }

   /** Return a pack as a byte array
    * @return array of bytes.
    *
    */
   public byte[] asByteArray()
   {
      byte[] output = new byte[count];
      System.arraycopy(arr,0,output,0,count);
      return output;
   }
   /** Returns a byte array value created by pre-pending p before this class
    * @param p - pack to pre-pend
    * @return array of bytes.
    */
   public byte[] asByteArray(Pack p)
   {
      int psize = p.size();
      byte[] output = new byte[psize+count];
      System.arraycopy(p.asByteArray(),0,output,0,psize );
      System.arraycopy(arr,0,output,psize,count);
      return output;
   }

   /**
    * Packer instance, call to clear array
    */
   public Pack()
   {
      arr = new byte[256];
      count = 0;
   }
   /**
    * Packer instance, call to clear array
    * @param sz size of packet
    */
   public Pack(int sz)
   {
      // A size of 0 still works, because checksize grows the array on the first append.
      arr = new byte[sz];
      count=0;
   }
}
