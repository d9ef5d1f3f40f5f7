/*
 * Opens a USB reader by its device-list name and exposes it as a CardLink. The constructor does
 * all the setup and throws when the device, a bulk endpoint pair or the connection is missing.
 * transmit, receive and close then forward to the UsbReader, which holds the interface, endpoints
 * and connection.
 */
package reader.link;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * USB link to the reader named by deviceName: interface 0 is claimed and its bulk endpoints are
 * handed to the UsbReader (device) that does the transfers.
 */
public class UsbSession implements CardLink
{
	public UsbReader device;

	public UsbSession(String deviceName, Context context) throws Exception
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = usbManager.getDeviceList().get(deviceName);
		if(usbDevice==null)
			throw new Exception("USB device not found: "+deviceName);

		device = new UsbReader();
		device.deviceName = deviceName;
		device.usbInterface = usbDevice.getInterface(0);
		for(int i=0; i<device.usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint ep = device.usbInterface.getEndpoint(i);
			// Only bulk endpoints count; when there are several in one direction, the last one
			// wins.
			if(ep.getType()!=UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if(ep.getDirection()==UsbConstants.USB_DIR_IN)
				device.inEndpoint = ep;
			else
				device.outEndpoint = ep;
		}
		if(device.inEndpoint==null || device.outEndpoint==null)
			throw new Exception("No bulk endpoints on "+deviceName);

		device.connection = usbManager.openDevice(usbDevice);
		if(device.connection==null)
			throw new Exception("Can't open "+deviceName);
		// Force is true, so a kernel driver bound to the interface is detached.
		device.connection.claimInterface(device.usbInterface, true);
	}

	@Override
	public int transmit(byte[]buff,int buffLen)
	{
		return device.transmit(buff, buffLen);
	}

	@Override
	public int receive(byte[]buff, int[]buffLen)
	{
		return device.receive(buff, buffLen);
	}

	@Override
	public int close()
	{
		return device.close();
	}
}
