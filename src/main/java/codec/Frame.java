package codec;

/**
 * Parsed frame with 7 groups of 4 slots.
 */
public class Frame {

	public byte header;
	
	public byte flagByte;  
	public int sizeField;  
	/**
	 * Every Slot is allocated in the constructor, so the parser writes without null checks.
	 */
	public Slot slots[][] = new Slot[7][];     
	public byte[] extra;  
	private static final int R_ICCD_EXTRA_BYTES_SIZE = 15;
	public  byte[] payload;  
	public int length; 
	public byte[] raw; 
	
	public int firstValue;
	public int groupCount;
	
	class Slot {
		public byte value;
		public boolean present;
	}

	public Frame()
	{
		for (int i = 0; i < 7; i++)
		{
			slots[i] = new Slot[4];

			for (int j = 0; j < 4; j++)
			{
				slots[i][j] = new Slot();
			}
		}

		extra =  new byte[R_ICCD_EXTRA_BYTES_SIZE];
	} 
}
