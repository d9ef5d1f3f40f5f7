/*
 * Formats bytes as uppercase hex text and converts 32-bit ints to and from four little-endian
 * bytes. ReaderDevice uses the int pair for the message length field at offset 1.
 */
package codec;

public class ByteUtils {
	
	/**
	 * Each byte becomes two hex digits followed by a space, and trim removes the final space.
	 * Example: {0x0A, 0xFF} gives "0A FF".
	 */
	public static String toHexString(byte[] bytes, int length)
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String data = Integer.toHexString((0xFF & ((byte)bytes[i])));
            if(data.length() == 1){
            	data = "0" + data;
            }
            buff.append( data + " ");
        }
        
        return buff.toString().toUpperCase().trim();
    }
	
	/**
	 * Writes the low byte first at pos, so pos through pos+3 must be in bounds.
	 */
	public static void putIntLE(int value, byte[] buf, int pos)
	{
		buf[pos + 0] = (byte)((value >> 0) & 0xFF);
		buf[pos + 1] = (byte)((value >> 8) & 0xFF);
		buf[pos + 2] = (byte)((value >> 16) & 0xFF);
		buf[pos + 3] = (byte)((value >> 24) & 0xFF);
	}
	
	/**
	 * Masking each byte with 0xFF stops sign extension. Example: {0x10, 0, 0, 0x80} reads as
	 * 0x80000010.
	 */
	public static int getIntLE(byte[] buf, int pos)
	{
		return ( (((buf[pos + 3] & 0xFF) << 24) & 0xFF000000) 
			   + (((buf[pos + 2] & 0xFF) << 16) & 0x00FF0000) 
			   + (((buf[pos + 1] & 0xFF) << 8) & 0x0000FF00) 
			   + ((buf[pos] & 0xFF) & 0x000000FF));
	}
	

}
