/*
 * Formats bytes as hex text for logging, and packs or unpacks little-endian integers in byte
 * arrays.
 */
package reader.bytes;

public class ByteOps
{
	/**
	 * Each byte becomes two lowercase hex digits and a space, so 0x0A,0xFF gives "0a ff ". Null or
	 * empty data returns null, and a length past the array is clamped to data.length.
	 */
	public static String toHexString(byte[]data,int length)
	{
		StringBuilder sb = new StringBuilder("");
		if(data==null||data.length<=0)
			return null;
			
		if(length>data.length)
			length = data.length;
		for(int i=0; i<length; i++)
		{
			String s = Integer.toHexString(data[i] & 0xff);
			if(s.length()<2)
			{
				sb.append(0);
			}
			sb.append(s+" ");
		}
		return sb.toString();
	}
	
	/**
	 * Writes the low byte first into offset..offset+3, so 0x12345678 becomes 78 56 34 12.
	 */
	public static void writeIntLE(int value, byte[]buff,int offset)
	{
		buff[offset+0] = (byte) (value & 0xff);
		buff[offset+1] = (byte) ((value>>8) & 0xff);
		buff[offset+2] = (byte) ((value>>16) & 0xff);
		buff[offset+3] = (byte) ((value>>24) & 0xff);
	}
	
	/**
	 * Reads two bytes low first into 0..65535, so 34 12 gives 0x1234.
	 */
	public static int readUnsignedShortLe(byte[]buff,int offset)
	{
		int result = 0;
		result = ((buff[offset+0] & 0xff)) +
				((buff[offset+1] & 0xff) << 8);
		return result;
	}
}
