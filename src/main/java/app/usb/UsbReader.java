package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;
import app.util.ByteOps;

public class UsbReader implements CardLink
{	
	public UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	UsbEndpoint inEndpoint, outEndpoint;
	private String deviceName;
	boolean logEnabled=false;
	
	@Override
	public int write(byte[]buff,int buffLen)
	{
		try
		{
			log("usb write", ByteOps.toHexString(buff, buffLen));			
			connection.bulkTransfer(outEndpoint, buff, buffLen, 2000);
			return 0;
		}
		catch(Exception ex)
		{
			return 65281;
		}
	}
	
	@Override
	public int read(byte[]buff, int[]buffLen)
	{
		try
		{
			do
			{
				int size=0;
				// bulkTransfer returns a negative count on failure, which the under-10 check turns
				// into 65281.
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
				
				// Bit 6 of byte 8 is reported as 65281 while buffLen still holds the size.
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

	/**
	 * Clearing connection makes a second call return 61441 instead of closing again.
	 */
	public int disconnect()
	{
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
	
	@Override
	public void release()
	{
		
	}
	
	/**
	 * Silent unless logEnabled, which starts false.
	 */
	void log(String task, String info)	
	{
		if (logEnabled) 
		{
			Log.d(task, info);
		}
	}
	
	public String getDeviceName()
	{
		return this.deviceName;
	}

}
