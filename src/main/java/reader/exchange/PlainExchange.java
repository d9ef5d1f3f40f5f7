/*
 * Sends an APDU through a CardSession in chunks of at most 506 bytes, each tagged with a frame
 * mode. It then gathers the reply payloads into the caller's buffer after stripping a 10-byte
 * header from each. Any nonzero status from the session is returned at once.
 */
package reader.exchange;

import reader.smartcard.CardSession;

/*
 * 处理APDU分包,并去除返回值中的无用信息
 */
public class PlainExchange implements ApduExchange
{	
	CardSession channel;
	
	public PlainExchange(CardSession channel)
	{
		this.channel = channel;
	}
	
	@Override
	public int exchange(byte[] apdu, int apduLen, byte[] response, int[] responseLen)
	{
		int result=0,sendLen=0,dataLen=apduLen;
		byte[] dataRcv = new byte[4096];
		byte[] dataSnd = new byte[4096];
		int tpcl = 0;//single packet
		int[] rcvLen = new int[1];
		
		if(dataLen>4096)
			dataLen = 4096;
		sendLen = apduLen;
		// The tpcl modes are 0 for a single packet, 1 for the first, 3 for a middle and 2 for the
		// last. For example, 1100 bytes go as 506 (1), 506 (3) and 88 (2).
		if(sendLen>506)//a packet contains 506 byte only
		{
			sendLen = 506;
			tpcl = 1;//first packet of a frame
		}
		int sendCnt=0;
		do
		{
			System.arraycopy(apdu, sendCnt, dataSnd, 0, sendLen);
			
			channel.sendCommand(dataSnd, sendLen, tpcl, 0);
			result = channel.receive();
			if(result!=0) return result;
			
			sendCnt += sendLen;
			dataLen -= sendLen;
			
			if(tpcl==0||tpcl==2)
			{
				break;
			}
			
			// Between chunks the reply is read and discarded. After a single or last chunk the
			// loop breaks before this read, so that reply is handled below.
			result = channel.readRaw(dataRcv, rcvLen);
			if(result!=0) return result;
			
			
			if(dataLen>506)
			{
				tpcl = 3;//tpcl_passthrough_frame_mode
				sendLen = 506;
			}
			else
			{
				tpcl = 2;//tpcl_passthrough_frame_mode_end
				sendLen = dataLen;
			}
		}
		while(true);

		//read the left packet
		int respCnt=0;
		do
		{
			result = channel.readRaw(dataRcv, rcvLen);
			if(result!=0)
			{
				if(result != 612 && (dataRcv[8] & 0xff) == 0xfe)
				{
					return 61445;
				}
				return result;
			}
			if(rcvLen[0]<10)
			{
				return 61441;
			}
			
			if(rcvLen[0]>10)
			{
				System.arraycopy(dataRcv, 10,  response, respCnt, rcvLen[0]-10);
				respCnt += (rcvLen[0]-10);
			}
			
			// Byte 9 values 0x01, 0x03 and 0x10 keep the loop going, sending mode 16 to request
			// the next part. Any other value ends the exchange with the gathered length.
			switch(dataRcv[9])
			{
			case 0x03:
			case 0x01:
			case 0x10:
				break;
			default:
				responseLen[0] = respCnt;
				return 0;
			}
			
			channel.sendCommand(null, 0, 16, 0);//0x10;tpcl_passthrough_continue_framelen
			result = channel.receive();			
		}
		while(result==0);

		return result;
	}
}
