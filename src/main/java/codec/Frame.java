/*
 * Holds one parsed ATR: its raw copy, TS, T0, seven groups of four interface slots with present
 * flags, historical and check bytes, and the derived protocol and IFSC.
 */
package codec;

/**
 * Parsed ATR with 7 groups of 4 interface bytes.
 */
public class Frame {

	public byte ts;
	
	public byte t0;  
	public int historicalLength;  
	public Slot interfaceBytes[][] = new Slot[7][];     
	public byte[] historicalBytes;  
	private static final int R_ICCD_EXTRA_BYTES_SIZE = 15;
	public  byte[] checkBytes;  
	public int length; 
	public byte[] raw; 
	
	public int ifsc;
	public int protocol;
	
	class Slot {
		public byte value;
		public boolean present;
	}

	/**
	 * Pre-allocates all 28 slots and the 15-byte historical buffer, so parsing only fills them.
	 */
	public Frame()
	{
		for (int i = 0; i < 7; i++)
		{
			interfaceBytes[i] = new Slot[4];

			for (int j = 0; j < 4; j++)
			{
				interfaceBytes[i][j] = new Slot();
			}
		}

		historicalBytes =  new byte[R_ICCD_EXTRA_BYTES_SIZE];
	} 
}
