/*
 * Drives a USB reader through interface 0, using 10-byte message headers: a type byte, a
 * little-endian length at 1-4, the slot at 5, a sequence number at 6 and status or parameter bytes
 * at 7-9. open must run first, because it finds the bulk endpoints, opens and claims the device
 * and caches the product and manufacturer names. powerOn then reads an ATR, parses it into the
 * shared atr field and sends the derived parameters, and transceive routes later exchanges by that
 * ATR's protocol. Exchanges on channel 1 frame data and strip reply headers. Other channels send
 * and return raw messages. close releases the connection.
 */
package codec;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class ReaderDevice {
	
	/**
	 * Written into header byte 6 by nextSequence, which wraps it to 0 after 255 so it fits in one
	 * byte.
	 */
	private int sequence = 0;
	
	/**
	 * Null until open succeeds and again after close; every transfer method dereferences it.
	 */
	public UsbDeviceConnection connection = null;
	private UsbDevice device = null;
	private UsbManager usbManager;
	
    /**
     * Set by open when interface 0 exposes an interrupt IN endpoint.
     */
    public UsbEndpoint interruptEndpoint;
    private UsbInterface usbInterface;
	private UsbEndpoint bulkInEndpoint;
	private UsbEndpoint bulkOutEndpoint;
	
	private String productName = "";
	private String manufacturerName = "";
	
	private int reserved = 1;
	
	private HashMap<String, Object> cache;	
	
	/**
	 * Replaced on each powerOn and read by getProtocol.
	 */
	private Frame atr;
	
	/**
	 * Set true by powerOn and cleared by the next transceive.
	 */
	private boolean ifsRequestPending = false;
	
	public ReaderDevice(UsbManager usbManager, UsbDevice device){
		this.usbManager = usbManager;
        this.device = device;    
        cache = new HashMap<String, Object>();
	}
	
	/**
	 * Writes the first iDataLen bytes with a 3-second timeout and returns 0 unless bulkTransfer
	 * throws.
	 */
	private int sendBulk(int iDataLen, byte[] pbData) {
		try
		{
			connection.bulkTransfer(bulkOutEndpoint, pbData, iDataLen, 3000);
			return 0;
		}
		catch (Exception ex) {
			return -1;
		}
	}
	
	/**
	 * Sends a bare type 0x63 header on the raw channel and reads the reply back into the same
	 * buffer. It copies the first 10 bytes to pbStatus even if the exchange failed. It returns 612
	 * when the exchange fails, when the reply is under 8 bytes or when bit 0x40 of reply byte 7 is
	 * set, and 0 otherwise.
	 */
	private int sendStatusCommand(byte[] pbStatus) 
	{
			
		int ret = 0;

		byte[] pbSndCmd = new byte[10];
		int[]iRecv = new int[2];
		// create command
		pbSndCmd[0] = (byte)0x63;
		pbSndCmd[4] = (byte)0;
		pbSndCmd[3] = (byte)0;
		pbSndCmd[2] = (byte)0;
		pbSndCmd[1] = (byte)0;
		pbSndCmd[5] = (byte)0;			//slot
		pbSndCmd[6] = (byte)nextSequence();
		pbSndCmd[9] = (byte)0x00;
		pbSndCmd[8] = (byte)0x00;
		pbSndCmd[7] = (byte)0x00;
		
		// Channel 2 does not read this value, because readBulk overwrites it with the byte count
		// received.
		iRecv[0] = pbSndCmd.length;
		//send command, the reply is read back into the command buffer
		ret = exchange(pbSndCmd, pbSndCmd.length, pbSndCmd, iRecv, 2);
		
		System.arraycopy(pbSndCmd, 0, pbStatus, 0, 10);
		
		if(ret != 0){
	    	return 612;
	    }
		
	    if(iRecv[0]<8){
	    	return 612;
	    }
	    
	    //check is slot error
	    if( (pbSndCmd[7] & 0x40) != 0 )
	    	return 612;				
	    		
	    return 0;
	}
	
	/**
	 * Prefixes pbSndData with a type 0x61 header. Only the low byte of iDataLen reaches the length
	 * field, since bytes 2-4 stay zero, so the payload must stay under 256 bytes. Reply checks
	 * match sendStatusCommand.
	 */
	private int sendData(byte[] pbSndData, int iDataLen) 
	{
		int ret = 0;
	    
		byte[] pbSndCmd = new byte[10 + iDataLen];
		int[]iRecv = new int[2];
		// create command
		pbSndCmd[0] = (byte)0x61;
		pbSndCmd[1] = (byte)iDataLen;
		pbSndCmd[4] = (byte)0;
		pbSndCmd[3] = (byte)0;
		pbSndCmd[2] = (byte)0;
		pbSndCmd[5] = (byte)0;			//slot
		pbSndCmd[6] = (byte)nextSequence();
		pbSndCmd[7] = (byte)0x00;
		pbSndCmd[9] = (byte)0x00;
		pbSndCmd[8] = (byte)0x00;
		
		System.arraycopy(pbSndData, 0, pbSndCmd, 10, iDataLen);
		
		iRecv[0] = iDataLen;
		byte[] pbRecv = new byte[256];
		//send command
		ret =  exchange(pbSndCmd, pbSndCmd.length, pbRecv, iRecv, 2);
		
		if(ret != 0){
	    	return 612;
	    }
		
	    if(iRecv[0]<8){
	    	return 612;
	    }
	    
	    //check is slot error
	    if( (pbRecv[7] & 0x40) != 0 )
	    	return 612;				
	    		
	    return 0;
	}
	/**
	 * Reads up to pbRecvData.length bytes with a 3-second timeout and stores the count in
	 * iRecvLen[0]. The count is negative when bulkTransfer fails. Only an exception yields -1.
	 */
	private int readBulk(int[] iRecvLen, byte[] pbRecvData)
	{
		try
		{ 
			 iRecvLen[0] =connection.bulkTransfer(bulkInEndpoint, pbRecvData, pbRecvData.length, 3000);
			 return 0;
		}
		catch (Exception e) {
			return -1;
		}
		
	}
	
	/**
	 * Sends a type 0x62 header with iChannel in byte 7. powerOn calls it with 0 and takes the ATR
	 * from reply byte 10 onward.
	 */
	private int sendReadRequest(int[] iRecvLen, byte[] pbRecvData, int iChannel) 
	{
		int ret = 0;
	    
		byte[] pbSndCmd = new byte[10];
		// create command
		pbSndCmd[0] = (byte)0x62;
		pbSndCmd[4] = (byte)0;
		pbSndCmd[3] = (byte)0;
		pbSndCmd[2] = (byte)0;
		pbSndCmd[1] = (byte)0;
		pbSndCmd[5] = (byte)0;			//slot
		pbSndCmd[6] = (byte)nextSequence();
		pbSndCmd[7] = (byte)(iChannel & 0xFF);
		pbSndCmd[9] = (byte)0x00;
		pbSndCmd[8] = (byte)0x00;
		
		iRecvLen[0] = 64;
		//send command
		ret =  exchange(pbSndCmd, pbSndCmd.length, pbRecvData, iRecvLen, 2);
		
		if(ret != 0){
	    	return 612;
	    }
		
	    if(iRecvLen[0]<8){
	    	return 612;
	    }
	    
	    //check is slot error
	    if( (pbRecvData[7] & 0x40) != 0 )
	    	return 612;				
	    		
	    return 0;
	}
	/**
	 * Synchronized, so concurrent callers never get the same value. Example: at 255 it returns 255
	 * and resets the counter to 0.
	 */
	public synchronized int nextSequence()
	{
	    int oldSequence = sequence; // save value
	    sequence++; // update

	    if(sequence >= 256){
	        sequence = 0;
	    }
	    return oldSequence;
	}
	
	
	/**
	 * Builds a type 0x6F message with the payload length at bytes 1-4, pwResult split low byte
	 * then high at 8-9, and the payload from byte 10. The 65556-byte buffer fits a 10-byte header
	 * plus at most 65546 payload bytes.
	 */
	public int sendFrame(int pwLen, byte[] pbRawData, short pwResult, byte pbSW2)
	{
		int dwRet = 0;
	    byte[] pbTxBuf = new byte[65556];

	    pbTxBuf[0] = (byte)0x6F;
		ByteUtils.putIntLE(pwLen, pbTxBuf, 1); // Length
		pbTxBuf[5] = (byte)0;
	    pbTxBuf[6] = (byte)nextSequence();
	    pbTxBuf[7] = (byte)0;
		pbTxBuf[8] = (byte)(pwResult & 0xFF);
		pbTxBuf[9] = (byte)((pwResult >> 8) & 0xFF);
		
		// This test runs before the copy, so a longer pwLen returns 614 and never writes past
		// pbTxBuf.
		if(pwLen > 65546)
		{
			return 614;
		}
		System.arraycopy(pbRawData, 0, pbTxBuf, 10, pwLen);
		dwRet = sendBulk(10 + pwLen, pbTxBuf);

	    return dwRet;
	}

	/**
	 * Routes by the protocol of the last ATR. 0 uses a framed exchange, 1 goes through
	 * PacketCodec, and any other value returns 1 without sending. powerOn must have run, or
	 * getProtocol reads a null ATR.
	 */
	public synchronized int transceive(int wLenSnd, byte[] pbSnd, int[] pwLenRcv, byte[] pbRcv)
	{
		int protocol = getProtocol();
		int iRet = 1;
		
		if (protocol == 0)
		{
			iRet = exchange(pbSnd, wLenSnd, pbRcv, pwLenRcv, 1);
		}
		else if (protocol == 1)
		{ 
			iRet = PacketCodec.exchange(this, pbSnd, wLenSnd, pbRcv, pwLenRcv, 0, ifsRequestPending);
			
			// The pending flag is passed as true only on the first call after powerOn.
			ifsRequestPending = false;
		}
		
		return iRet;
	}
	
	/**
	 * Channel 1 wraps the data through sendFrame and returns only the reply payload from
	 * receiveResponse. Any other channel writes pbSendData as-is and returns the raw reply with
	 * its header, with iRecvLen[0] set to the received count, or 612 if the write throws.
	 */
	public synchronized int exchange(byte[] pbSendData, int iSendLen, byte[] pbRecvData, int[]iRecvLen, int iChannel)
	{
		int iRet = 0;
		
		if (iChannel == 1)
		{
			// Holds 512 bytes; receiveResponse returns 612 for a payload larger than this.
			byte[] resData = new byte[512];
			byte sw2 = (byte) 0;
			iRet = sendFrame(iSendLen, pbSendData, (short) 0, sw2);
			if (iRet != 0)
			{
				return iRet;
			}
			iRet = receiveResponse(iRecvLen, resData, (byte) 0);
			if (iRet != 0) 
			{
				return iRet;
			}
			
			// A reply that fits resData but not the caller's buffer is rejected, not truncated.
			if (iRecvLen[0] > pbRecvData.length)
			{
				return 612;
			}
			
			if (iRecvLen[0] > 0)
			{	
				System.arraycopy(resData, 0, pbRecvData, 0, iRecvLen[0]);
			}
			else
			{
				// An empty payload is reported as -1 even though both transfers succeeded.
				iRet = -1;
			}
			
			return iRet;


		}
		else
		{
			int iRet1 = sendBulk(iSendLen, pbSendData);
			if (iRet1 ==0)
			{
				int iRet2 = readBulk(iRecvLen, pbRecvData);
				
				return iRet2;
			}
		}
		
		 return 612;
	
	}
	
	/**
	 * Reads packets while bit 0x80 of byte 7 is set and keeps only the last packet's payload. When
	 * bit 0x40 is set, byte 8 decides the result: 0xFD returns 699, 0xEF and 0xF0 write 0x64 0x01
	 * or 0x64 0x00 as a two-byte reply and return 0, and any other value returns 612.
	 */
	public int receiveResponse(int[] iRecvLen, byte[] pbRecvData, byte bSW1) 
	{
		int iRet;
		byte[] pbRes = new byte[65556];
		int[] iLengthTemp = new int[2];
		
		do {
			iRet = 612;
			iLengthTemp[0] = pbRes.length;
			// A negative count from a failed transfer is caught by the length test below.
			readBulk(iLengthTemp, pbRes);

			if (iLengthTemp[0] < 8) {
				return 612;
			}

			// check valid bulk packet
			if (pbRes[7] == 0) {
				// Example: an 18-byte packet yields an 8-byte payload.
				iRecvLen[0] = iLengthTemp[0] - 10;
				iRecvLen[1] = 0;
			}

			if ((pbRes[7] & 0x40) != 0) {
				switch (pbRes[8]) {
				case (byte) 0xFD:
					return 699;

				case (byte) 0xEF:
					// This packet had byte 7 nonzero, so iRecvLen[0] still holds the caller's
					// value or an earlier packet's length.
					if (iRecvLen[0] < 2) {
						return 612;
					}
					pbRecvData[0] = (byte) 0x64;
					pbRecvData[1] = (byte) 0x01;
					iRecvLen[0] = 2;
					return 0;

				case (byte) 0xF0:
					if (iRecvLen[0] < 2) {
						return 612;
					}
					pbRecvData[0] = (byte) 0x64;
					pbRecvData[1] = (byte) 0x00;
					iRecvLen[0] = 2;
					return 0;
				}
				return 612;
			}

		} while ((pbRes[7] & 0x80) != 0);

		// Returns 0 only when the declared length equals the bytes received minus 10. Otherwise
		// the payload is still copied, but 612 is returned.
		int inputLen = ByteUtils.getIntLE(pbRes, 1);

		if (iLengthTemp[0] - 10 == inputLen) {
			iRet = 0;
		}
		
		if (bSW1 != 0) {
			byte sw2 = pbRes[9];
		}

		// The length must be non-negative, fit pbRecvData and lie within the bytes actually
		// received.
		if (iRecvLen[0] < 0 || iRecvLen[0] > pbRecvData.length
				|| 10 + iRecvLen[0] > iLengthTemp[0]) {
			return 612;
		}

		System.arraycopy(pbRes, 10, pbRecvData, 0,
				iRecvLen[0]);

		return iRet;
	}
	
	/**
	 * Sends a fixed type 0x6B message with a four-byte payload on the raw channel and returns the
	 * reply payload as text. It returns an empty string on failure, when bit 0x80 of byte 7 is
	 * set, or when the reply is under 20 bytes.
	 */
	public String readText()
	{
		byte[] pbData = new byte[1024];
		int[] pwLen = new int[2];

		int uiReturnCode;
		
		String temp = "";
		String temp1 = "";
		
		byte[] bCommand = {0x6B, 0x04, 0x00, 0x00,
				0x00, 0x00, (byte) this.nextSequence(),
				0x00, 0x00, 0x00, 0x5A, (byte) 0xA5, 0x31, 0x31};
				
		// A 74-byte buffer caps the text at 64 characters after the 10-byte header.
		byte[] pbRecv = new byte[74];
		int[] wLenRcv = new int[2];
		
		
		uiReturnCode = exchange(bCommand, bCommand.length, pbRecv, wLenRcv, 2);
		
		if (uiReturnCode != 0) {
			return "";
		}

		if (wLenRcv[0] < 8) {
			return "";
		}

		if ((pbRecv[7] & 0x80) != 0) {
			return "";
		}
		
		if (wLenRcv[0] < 20)
		{
			return "";
		}
		
		wLenRcv[0] -= 10;
		System.arraycopy(pbRecv, 10, pbData, 0, wLenRcv[0]);
		pwLen[0] = wLenRcv[0];
		
		for (int i = 0; i < pwLen[0]; i++) {
			// Casting a signed byte to char maps bytes 0x80-0xFF to U+FF80-U+FFFF, not to Latin-1.
			temp1 += (char) pbData[i];
		}
		temp += temp1;
		
		return temp;
	}	
	
	/**
	 * Uses raw descriptor bytes 27 and 28, low then high and both signed, as wIndex, and byte 16
	 * as the string index, then fetches that string descriptor. It returns a fixed fallback string
	 * when the descriptors are null, when the reply is under 2 bytes, or when the reply's type
	 * byte is not 3.
	 */
	public String readSerialNumber()
	{
		String m_szSerial = "";
		String temp_m_szSerial = m_szSerial;
		
        int size = 256;
        byte[] pbText = new byte[size];
		
		byte[] pbDes = connection.getRawDescriptors();
        int wIndex;
        int uiReturnCode= -1;

        if (pbDes == null) {

            temp_m_szSerial += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
            return temp_m_szSerial;
        }
        else {
          
            wIndex = pbDes[27] + (pbDes[28] << 8);

            // A standard GET_DESCRIPTOR request, with descriptor type 3 in the high byte of wValue
            // and the index in the low byte.
            uiReturnCode = connection.controlTransfer(0x80, 0x06,
                    (0x03 << 8) | pbDes[16], wIndex, pbText,
                    pbText.length, 2000);

            // Device disconnect
            if (uiReturnCode < 2) {
                temp_m_szSerial += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
                return temp_m_szSerial;
            }
            
            if ((pbText[1] & 0xff) == 0x03) {
            	 temp_m_szSerial = "";
                // Byte 0 holds the descriptor's total length and UTF-16LE code units start at byte
                // 2. Taking every second byte keeps only the low bytes. Example: a length of 8
                // reads the bytes at 2, 4 and 6.
                for (int i = 2; i < (pbText[0] & 0xff); i += 2) {
                            temp_m_szSerial += (char) pbText[i];
                }
            } else {
            	temp_m_szSerial = "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25"; }
        }
        
		return temp_m_szSerial;
		
	}
	
	/**
	 * Decodes the same way as readSerialNumber but always asks for string index 2, and also stores
	 * the result in productName.
	 */
	public String readProductName()
	{
        int size = 256;
        
        byte[] pbText = new byte[size];
        productName = "";
		byte[] pbDes = connection.getRawDescriptors();
        int wIndex;
        int uiReturnCode = -1;
        
        String temp_product = "";
        if (pbDes == null) {
        	productName += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
            return productName;
        }
        else{       
            wIndex = pbDes[27] + (pbDes[28] << 8);

            uiReturnCode = connection.controlTransfer(0x80, 0x06,
                    0x0302, wIndex, pbText,
                    pbText.length, 2000);

            if (uiReturnCode < 2) {
            	productName += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";

                return productName;
            }

            if ((pbText[1] & 0xff) == 0x03) {
            	temp_product = "";
            	
                for (int i = 2; i < (pbText[0] & 0xff); i += 2) {
                	temp_product += (char) pbText[i];
                }
                productName = temp_product;
            	
            }
            else
            {
            	productName = "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
            }
        }   
        
        return productName;
        
	}
	
	/**
	 * Returns -1 when nothing is open. Otherwise it releases interface 0, closes the connection
	 * and clears it.
	 */
	public int close()
	{
		if (connection != null) {
            // release interface
			connection.releaseInterface(usbInterface);
			// close
			connection.close();
            connection = null;
            return 0;
        } else {
            return -1;
        }
	}
	
	/**
	 * Closes any earlier connection first. It keeps the last bulk OUT, bulk IN and interrupt IN
	 * endpoint found on interface 0. It then opens and claims the device and caches the product
	 * name (index 2) and manufacturer name (index 1), using the fallback string when either can't
	 * be read.
	 */
	public int open()
	{
		close();
		usbInterface = device.getInterface(0);
		
		int uiEndPointCount = usbInterface.getEndpointCount();
	   
	    for(int i=0; i < uiEndPointCount; i++)
	    {	    	
	        UsbEndpoint ep = usbInterface.getEndpoint(i);
	        
	        int iDir     = ep.getDirection();
	        int iEPType  = ep.getType();
	        
	        if(UsbConstants.USB_ENDPOINT_XFER_BULK == iEPType){
	            if(UsbConstants.USB_DIR_OUT == iDir){
	                bulkOutEndpoint = ep;
	            }else if(UsbConstants.USB_DIR_IN == iDir){
	                bulkInEndpoint = ep;
	            }
	        }else if(UsbConstants.USB_ENDPOINT_XFER_INT == iEPType &&
	                UsbConstants.USB_DIR_IN == iDir){
	            interruptEndpoint = ep;
	        }
	    }
		
		// The endpoint fields are not reset above, so they can still hold values from an earlier
		// open.
		if (bulkInEndpoint == null) {
			return -1;
		}
		if (bulkOutEndpoint==null) {
			return -1;
		}
		
		connection = usbManager.openDevice(device);
		
	    
	    if (connection == null){
	        return -1;
	    }
	    
	    // Passing true lets Android detach a kernel driver bound to the interface.
	    connection.claimInterface(usbInterface, true); // claim
		
        int size = 256;
        
        byte[] pbText = new byte[size];
	    byte[] pbDes = connection.getRawDescriptors();
        int wIndex;
        int uiReturnCode;

        if (pbDes == null) {

            return -1;
        }

        wIndex = pbDes[27] + (pbDes[28] << 8);

        uiReturnCode = connection.controlTransfer(0x80, 0x06,
                0x0302, wIndex, pbText,
                pbText.length, 2000);

        productName = "";
        if (uiReturnCode < 2) {
                productName += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
        } else {
            if ((pbText[1] & 0xff) == 0x03) {

                for (int i = 2; i < (pbText[0] & 0xff); i += 2) {
                            productName += (char) pbText[i];
                }
            } else
            	productName = "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
        }

        // Reuses pbText; only its first pbText[0] bytes from this new reply are read.
        uiReturnCode = connection.controlTransfer(0x80, 0x06,
                0x0301, wIndex, pbText,
                pbText.length, 2000);

        manufacturerName = "";
        if (uiReturnCode < 2) {
            manufacturerName += "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
        } else {
            if ((pbText[1] & 0xff) == 0x03) {

                for (int i = 2; i < (pbText[0] & 0xff); i += 2) {
                    manufacturerName += (char) pbText[i];
                }
            } else
            	manufacturerName = "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25";
        }
		
        return 0;
	}
	
	/**
	 * Reads the protocol that parseAtr stored in the ATR from the last powerOn.
	 */
	public int getProtocol()
	{
		return FrameParser.getProtocol(atr);
	}
	
	/**
	 * Sends a type 0x65 header on the raw channel and returns the low three bits of reply byte 7,
	 * from 0 to 7. It returns 612 when the exchange fails, when the reply is under 8 bytes or when
	 * bit 0x40 is set.
	 */
	public synchronized int getStatus()
	{
		int iRet = 0;
		byte[] pbSnd = new byte[] {0x65, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) nextSequence(), 0x00, 0x00, 0x00};
		byte[] pbRec = new byte[512];
		int[] pwLenRcv = new int[2];
		
		iRet = exchange(pbSnd, pbSnd.length, pbRec, pwLenRcv, 2); 
	    
	    if (iRet != 0) {
	    	return 612;
		}
		
		if (pwLenRcv[0] < 8) {
			return 612;
		}
	    	    
		if ((pbRec[7] & 0x40) != 0) {
			return 612;
		}
		
	    return pbRec[7] & 0x07;
	}
	
	/**
	 * Reads the ATR on channel 0, strips the header, parses it, sends the derived parameters and
	 * marks an IFS request as pending. Results of parseAtr and sendData are not checked.
	 */
	public int powerOn()
	{	
		byte[] pbData = new byte[256];
		int[] pwLen = new int[2];
		    
		int iRet = sendReadRequest(pwLen, pbData, 0);
		    
		if (iRet != 0) {
			return 612;
		}
		
		// A reply of 10 bytes or fewer is only a header and carries no ATR.
		if (pwLen[0] <= 10) {
			return 612;
		}
		
		// Example: a 30-byte reply yields a 20-byte ATR taken from byte 10 onward.
		byte[] pbRaw = new byte[pwLen[0] - 10];
		System.arraycopy(pbData, 10, pbRaw, 0, pbRaw.length);
		
		// Replaces the ATR that getProtocol and transceive read.
		atr = new Frame();
		
		FrameParser.parseAtr(pbRaw, pbRaw.length, atr);
		
		// Protocol 1 yields a six-byte parameter block and protocol 0 a four-byte one.
		byte[] pbCmd = FrameParser.buildParameters(atr);
		
		// The IFSC, which defaults to 0x20 when no later group gives one, sets the PacketCodec
		// payload limit before any protocol 1 exchange.
		PacketCodec.setMaxPayload(FrameParser.getIfsc(atr));

        sendData(pbCmd, pbCmd.length);
        
        ifsRequestPending = true;
        
		return 0;
	}
		
	/**
	 * Returns the sendStatusCommand result, 0 or 612, and discards the status bytes.
	 */
	public int ping()
	{
		byte[] status = new byte[10];
		return sendStatusCommand(status);
	}
	
	
}
