/*
 * Sends an APDU through a CardSession. Requests over 255 bytes are split into wrapped segments,
 * and 61xx chained replies are gathered into one response. Both paths finish in one read loop that
 * strips a 10-byte header from each reply and returns the first nonzero session status.
 */
package reader.exchange;

import reader.smartcard.CardSession;

/*
 * 长APDU按240字节分段发送(00 C2),
 * 返回61xx时用00 C0取回剩余数据
 */
public class SecureExchange implements ApduExchange
{
	CardSession channel = null;
	
	public SecureExchange(CardSession channel)
	{
		this.channel = channel;
	}
	
	@Override
	public int exchange(byte[] apdu, int apduLen, byte[] response, int[] responseLen)
	{
		int result=0;
		byte[] dataRcv = new byte[4096];
		byte[] dataSnd = new byte[4096];
		
		int[] rcvLen = new int[1];

		int sendLen = apduLen;
		// For example, 600 bytes go as 240, 240 and 120 inside 00 C2 00 00 Lc commands. Requests
		// of 255 bytes or less are sent unchanged.
		if(sendLen > 255)
		{
			int sendCnt = 0;
			while(true)
			{
				int packLen;
				if(sendLen<240)
				{
					packLen = sendLen;
				}
				else
				{
					packLen = 240;
				}
				dataSnd[0]=0x00;
				dataSnd[1]=(byte) 0xc2;
				dataSnd[2]=0x00;
				dataSnd[3]=0x00;
				
				dataSnd[4] = (byte) (packLen&0xff);
				System.arraycopy(apdu, sendCnt, dataSnd, 5, packLen);
				channel.sendCommand(dataSnd, 5+packLen, 0, 0);
				
				result = channel.receive();
				if(result!=0) return result;
				
				sendCnt +=packLen;
				sendLen -= packLen;
				if(sendLen <= 0)
					break;	
				
				// Replies to non-final segments are read here. A status word other than 90 00 ends
				// the exchange early, returning that reply's bytes after the header as the
				// response.
				result = channel.readRaw(dataRcv, rcvLen);
				if(result!=0) return result;

				//if return 90 00 need continue to send data
				if((dataRcv[rcvLen[0]-1] !=0 ||
						(dataRcv[rcvLen[0]-2] & 0xff) !=0x90))
				{
					if(rcvLen[0]<12)
					{
						return 61441;
					}
					
					System.arraycopy(dataRcv, 10, response, 0, rcvLen[0]-10);
					responseLen[0] = rcvLen[0] - 10;
					return 0;
				}
			}
		}
		else
		{
			System.arraycopy(apdu, 0, dataSnd, 0, sendLen);
			
			channel.sendCommand(dataSnd, sendLen, 0, 0);
			result = channel.receive();		
			if(result!=0) return result;
		}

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
			
			if(rcvLen[0]<12)
			{
				return 61441;
			}
			
			// When SW1 is not 0x61, the reply from byte 10 to the end is appended, status word
			// included, and the total length is returned.
			if(dataRcv[rcvLen[0]-2]!=0x61)
			{
				System.arraycopy(dataRcv, 10,  response, respCnt, rcvLen[0]-10);
				responseLen[0] = respCnt + rcvLen[0] - 10;
				return 0;
			}
			

			//61xx: fetch the remaining data with GET RESPONSE
			dataSnd[0] = 0x00;
			dataSnd[1] = (byte) 0xc0;
			dataSnd[2] = 0x00;
			dataSnd[3] = 0x00;
			// Le is taken from SW2 of the 61xx reply, the number of bytes the card still holds.
			dataSnd[4] = (byte) (dataRcv[rcvLen[0]-1] & 0xff);
			channel.sendCommand(dataSnd, 5, 0, 0);
			
			// The body is appended without its 10-byte header and 2 status bytes, so only the
			// final reply keeps its status word.
			System.arraycopy(dataRcv, 10, response, respCnt, rcvLen[0]-12);
			respCnt += (rcvLen[0]-12);
						
			result = channel.receive();						
		}
		while(result==0);

		return result;
	}
}
