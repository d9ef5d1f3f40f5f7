/*
 * Implements CardLink over Android USB bulk transfers on an in and an out endpoint, with optional
 * hex logging of traffic. The connection, interface and endpoints must be assigned before transmit
 * or receive. Close releases the interface and nulls the connection.
 */
package reader.link;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;
import reader.bytes.ByteOps;

public class UsbReader implements CardLink
{	
	public UsbDeviceConnection connection;
	UsbInterface usbInterface;
	UsbEndpoint inEndpoint, outEndpoint;
	String deviceName;
	boolean logEnabled=false;
	
	@Override
	public int transmit(byte[]buff,int buffLen)
	{
		try
		{
			log("usb write", ByteOps.toHexString(buff, buffLen));			
			// Success is reported whatever bulkTransfer returns; only an exception yields 65281.
			// The timeout is 2 seconds.
			connection.bulkTransfer(outEndpoint, buff, buffLen, 2000);
			return 0;
		}
		catch(Exception ex)
		{
			return 65281;
		}
	}
	
	@Override
	public int receive(byte[]buff, int[]buffLen)
	{
		try
		{
			do
			{
				int size=0;
				// Each pass overwrites buff from index 0, so only the last packet remains. A reply
				// under 10 bytes, including a negative count, gives 65281 with that count left in
				// buffLen[0].
				size = connection.bulkTransfer(inEndpoint, buff, buff.length, 6000);				
				buffLen[0] = size;
				log("usb read", ByteOps.toHexString(buff, size));
				if(size<10)
				{
					return 65281;
				}
				
				//bit 7 of byte 7 set: read the next packet
				if((buff[7]&0x80)!=0)
					continue;
				
				// After a final packet, bit 6 of byte 8 being set is reported as 65281.
				if((buff[8]&0x40)!=0)
				{
					return 65281;
				}
				break;
			}
			while(true);
			return 0;
		}
		catch(Exception ex)
		{
			buffLen[0]= 0;
			return 65281;
		}
	}

	@Override
	public int close()
	{
		// A second close returns 61441 because connection was nulled by the first.
		if(connection!=null)
		{
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
		else
			return 61441;			
		return 0;
	}
	
	public void release()
	{
		
	}
	
	void log(String task, String info)	
	{
		if (logEnabled) 
		{
			Log.d(task, info);
		}
	}
	
	/**
	 * 0 while the connection is open, 61441 once it is closed.
	 */
	public int getStatus()
	{
		return connection!=null ? 0 : 61441;
	}

	public String getDeviceName()
	{
		return this.deviceName;
	}

}
