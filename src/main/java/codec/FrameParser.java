package codec;

/**
 * An ATR is TS, then T0. Its low nibble counts the historical bytes; its high nibble selects which
 * of four interface bytes follow. A present slot 3 byte (TD) supplies the next group's flags.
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
	
	public static int parseAtr(byte[] bytes, int length, Frame frame)
	{
		// Needs at least TS and T0.
		if (length < 2 || length > bytes.length)
		{
			return -1;
		}
		
		byte[] atr = new byte[length];
		System.arraycopy(bytes, 0, atr, 0, length);
		
		byte[] rawData = new byte[length];
		
		System.arraycopy(bytes, 0, rawData, 0, length);
		
		frame.raw = rawData;

		frame.length = atr.length;
		int pos = 0;

		frame.ts = atr[pos++];
		frame.t0 = atr[pos];

		frame.historicalLength = frame.t0 & 0x0F;

		int iBlock = 0;
		// Shifting a byte sign-extends. Only bits 0 to 3 are ever tested, so the high bits do not
		// matter.
		byte flagByte = (byte)(frame.t0 >> 4); // high 4 bits
		while (pos < atr.length)
		{
			if (iBlock >= frame.interfaceBytes.length)
			{
				return -1;
			}

			// The group's slot bytes must fit with at least one byte after them. High nibble 0x3
			// means two slot bytes, so with pos 1 the frame needs more than 3 bytes.
			if (sLenTable[flagByte & 0x0F] + pos >= atr.length)
			{
				return -1;
			}

			if ((flagByte & 0x01) != 0)
			{
				frame.interfaceBytes[iBlock][0].value = atr[++pos];
				frame.interfaceBytes[iBlock][0].present = true;
			}
			else
			{
				frame.interfaceBytes[iBlock][0].present = false;
			}

			if ((flagByte & 0x02) != 0)
			{
				frame.interfaceBytes[iBlock][1].value = atr[++pos];
				frame.interfaceBytes[iBlock][1].present = true;
			}
			else
			{
				frame.interfaceBytes[iBlock][1].present = false;
			}

			if ((flagByte & 0x04) != 0)
			{
				frame.interfaceBytes[iBlock][2].value = atr[++pos];
				frame.interfaceBytes[iBlock][2].present = true;
			}
			else
			{
				frame.interfaceBytes[iBlock][2].present = false;
			}
			
			if ((flagByte & 0x08) != 0)
			{
				frame.interfaceBytes[iBlock][3].value = atr[++pos];
				frame.interfaceBytes[iBlock][3].present = true;

				// The slot 3 byte doubles as the flag byte for the next group.
				flagByte = atr[pos];
				flagByte >>= 4; // high 4 bits
				iBlock++;
			}
			else
			{
				frame.interfaceBytes[iBlock][3].present = false;
				break;
			}
		}

		// The protocol is the low nibble of the first group's slot 3. It is 0 when that slot is
		// absent.
		if (frame.interfaceBytes[0][3].present) {
			frame.protocol = frame.interfaceBytes[0][3].value & 0X0F;
		} else {
			frame.protocol = 0;
		}
		
		int iPC;
		// Takes slot 0 of the first later group that has one, and falls back to 0x20.
		for (iPC = 1; iPC <= iBlock; iPC++) {
			if (frame.interfaceBytes[iPC][0].present) {
				frame.ifsc = frame.interfaceBytes[iPC][0].value & 0XFF;
				break;
			}
		}

		if(iPC > iBlock) {
			frame.ifsc = 0x20;
		}
		// pos still points at the last slot byte read.
		pos++; // beginning RAW bytes after Flag Block

		// Historical bytes are limited to the 15-byte array.
		if (frame.historicalLength > frame.historicalBytes.length || pos + frame.historicalLength > atr.length)
		{
			return -1;
		}

		// store historical bytes
		System.arraycopy(atr, pos, frame.historicalBytes, 0, frame.historicalLength);
		pos += frame.historicalLength; // beginning check bytes

		// if check bytes exist
		if (pos < atr.length)
		{
			// store check bytes
			frame.checkBytes = new byte[atr.length - pos];
			System.arraycopy(atr, pos, frame.checkBytes, 0, frame.checkBytes.length);
		}
		else
		{
			frame.checkBytes = null;
		}

		return 0;		
	}
	
	public static byte[] buildParameters(Frame frame)
	{
		if (1 == getProtocol(frame))
		{
			byte[] command = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20};
			if (frame.interfaceBytes[0][0].present) {
				command[0] = selectSecond(command[0], frame.interfaceBytes[0][0].value);
			}
			
			if (frame.interfaceBytes[2][0].present) {
				command[5] = frame.interfaceBytes[2][0].value;
			}
			
			if (frame.interfaceBytes[2][1].present) {
				command[3] = frame.interfaceBytes[2][1].value;
			}
			return command;
		}else if(getProtocol(frame) == 0) {
			byte[] command = {0x11, 0x00, 0x00, 0x0A};
			if (frame.interfaceBytes[0][0].present) {
				command[0] = selectSecond(command[0], frame.interfaceBytes[0][0].value);
			}
			return command;
		}
		
		return null;
	}

	public static int getIfsc(Frame frame)
	{
		return frame.ifsc;
	}

	public static int getProtocol(Frame frame)
	{
		return frame.protocol;
	}
}
