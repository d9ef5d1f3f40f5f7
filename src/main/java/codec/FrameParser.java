package codec;

/**
 * A frame is a header byte, then a flag byte. Its low nibble counts the extra bytes; its high
 * nibble selects which of four slot bytes follow. A present slot 3 byte supplies the next group's
 * flags.
 */
public class FrameParser {
	/*
	  ** Translate from number of 4 blocks present to its length in bytes
	  ** i.e. decimal 0-15 =>  0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4
	 */
	static byte sLenTable[] =  { 0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4 };	
	static int sFrameSizeTableA[] = {372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1 };
	static int sFrameSizeTableB[] = {-1, 1, 2, 4, 8, 16, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1 };

	/**
	 * Always returns second.
	 */
	private static byte selectSecond(byte first, byte second)
	{
		return second;
	}
	
	public static int parseFrame(byte[] bytes, int length, Frame frame)
	{
		// Needs at least the header and the flag byte.
		if (length < 2 || length > bytes.length)
		{
			return -1;
		}
		
		byte[] currentFrame = new byte[length];
		System.arraycopy(bytes, 0, currentFrame, 0, length);
		
		byte[] rawData = new byte[length];
		
		System.arraycopy(bytes, 0, rawData, 0, length);
		
		frame.raw = rawData;

		frame.length = currentFrame.length;
		int pos = 0;

		frame.header = currentFrame[pos++];
		frame.flagByte = currentFrame[pos];

		frame.sizeField = frame.flagByte & 0x0F;

		int iBlock = 0;
		// Shifting a byte sign-extends. Only bits 0 to 3 are ever tested, so the high bits do not
		// matter.
		byte flagByte = (byte)(frame.flagByte >> 4); // high 4 bits
		while (pos < currentFrame.length)
		{
			if (iBlock >= frame.slots.length)
			{
				return -1;
			}

			// The group's slot bytes must fit with at least one byte after them. High nibble 0x3
			// means two slot bytes, so with pos 1 the frame needs more than 3 bytes.
			if (sLenTable[flagByte & 0x0F] + pos >= currentFrame.length)
			{
				return -1;
			}

			if ((flagByte & 0x01) != 0)
			{
				frame.slots[iBlock][0].value = currentFrame[++pos];
				frame.slots[iBlock][0].present = true;
			}
			else
			{
				frame.slots[iBlock][0].present = false;
			}

			if ((flagByte & 0x02) != 0)
			{
				frame.slots[iBlock][1].value = currentFrame[++pos];
				frame.slots[iBlock][1].present = true;
			}
			else
			{
				frame.slots[iBlock][1].present = false;
			}

			if ((flagByte & 0x04) != 0)
			{
				frame.slots[iBlock][2].value = currentFrame[++pos];
				frame.slots[iBlock][2].present = true;
			}
			else
			{
				frame.slots[iBlock][2].present = false;
			}
			
			if ((flagByte & 0x08) != 0)
			{
				frame.slots[iBlock][3].value = currentFrame[++pos];
				frame.slots[iBlock][3].present = true;

				// The slot 3 byte doubles as the flag byte for the next group.
				flagByte = currentFrame[pos];
				flagByte >>= 4; // high 4 bits
				iBlock++;
			}
			else
			{
				frame.slots[iBlock][3].present = false;
				break;
			}
		}

		// Group count is the low nibble of the first group's slot 3. It is 0 when that slot is
		// absent.
		if (frame.slots[0][3].present) {
			frame.groupCount = frame.slots[0][3].value & 0X0F;
		} else {
			frame.groupCount = 0;
		}
		
		int iPC;
		// Takes slot 0 of the first later group that has one, and falls back to 0x20.
		for (iPC = 1; iPC <= iBlock; iPC++) {
			if (frame.slots[iPC][0].present) {
				frame.firstValue = frame.slots[iPC][0].value & 0XFF;
				break;
			}
		}

		if(iPC > iBlock) {
			frame.firstValue = 0x20;
		}
		// pos still points at the last slot byte read.
		pos++; // beginning RAW bytes after Flag Block

		// Extra bytes are limited to the 15-byte extra array.
		if (frame.sizeField > frame.extra.length || pos + frame.sizeField > currentFrame.length)
		{
			return -1;
		}

		// store extra bytes
		System.arraycopy(currentFrame, pos, frame.extra, 0, frame.sizeField);
		pos += frame.sizeField; // beginning payload

		// if payload exist
		if (pos < currentFrame.length)
		{
			// store payload
			frame.payload = new byte[currentFrame.length - pos];
			System.arraycopy(currentFrame, pos, frame.payload, 0, frame.payload.length);
		}
		else
		{
			frame.payload = null;
		}

		return 0;		
	}
	
	public static byte[] buildCommand(Frame frame)
	{
		if (1 == getGroupCount(frame))
		{
			byte[] command = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20};
			if (frame.slots[0][0].present) {
				command[0] = selectSecond(command[0], frame.slots[0][0].value);
			}
			
			if (frame.slots[2][0].present) {
				command[5] = frame.slots[2][0].value;
			}
			
			if (frame.slots[2][1].present) {
				command[3] = frame.slots[2][1].value;
			}
			return command;
		}else if(getGroupCount(frame) == 0) {
			byte[] command = {0x11, 0x00, 0x00, 0x0A};
			if (frame.slots[0][0].present) {
				command[0] = selectSecond(command[0], frame.slots[0][0].value);
			}
			return command;
		}
		
		return null;
	}

	public static int getFirstValue(Frame frame)
	{
		return frame.firstValue;
	}

	public static int getGroupCount(Frame frame)
	{
		return frame.groupCount;
	}
}
