/*
 * Byte-level reader link offering transmit, receive (length via buffLen[0]) and close, each
 * returning a status.
 */
package reader.link;

public interface CardLink
{
	public int transmit(byte[]buff,int buffLen);
	
	public int receive(byte[]buff, int[]buffLen);
	
	public int close();
}
