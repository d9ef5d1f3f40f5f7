package app.usb;

public interface CardLink
{
	public int write(byte[]buff,int buffLen);
	
	/**
	 * The received length comes back through buffLen[0].
	 */
	public int read(byte[]buff, int[]buffLen);
	
	public void release();
}
