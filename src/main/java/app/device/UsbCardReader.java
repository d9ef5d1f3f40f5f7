/*
 * Drives a smart card through a USB reader by building command APDUs, sending them over a
 * UsbSession and reading back status words. open must run first: it creates the session through
 * connect and starts it, and every later command goes through that session. sendHex sends a SELECT
 * built from hex text, while readData fetches a file in chunks by pairing readBinary with
 * getResponse whenever the card answers 0x61xx. Each successful exchange records its status word
 * in lastStatus. readData also reports progress through MyService notifications for a few fixed
 * read sizes.
 */
package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ValtaVel.MyService;

/**
 * Card reader attached over USB, exchanging APDU commands through a UsbSession.
 */
public class UsbCardReader implements CardReader {

    /**
     * Created by connect and replaced on every open, and null until then. isReady,
     * getBatteryLevel, reset and disconnect use it without a null check, so they need open to have
     * been called first.
     */
    protected UsbSession session;
    /**
     * Most recent status word from the card. connect resets it to 0, and readBinary, sendHex and
     * getResponse write it. It is left unchanged when an exchange brings no response.
     */
    private int lastStatus;
    
    /**
     * Set by connect even when the session then fails to start, so getDevice returns it after an
     * unsuccessful open as well.
     */
    UsbDevice device = null;
    
    
    /**
     * Returns null when the transceive fails, so every caller must treat null as "no answer". The
     * reply is read into a 1024-byte buffer, and recvLength[0] carries the number of bytes the
     * session reports as received.
     */
    private ResponseApdu sendCommand(CommandFrame commandFrame) {
        byte[] buffer = commandFrame.toBytes();
        int len = buffer.length;
        byte[] recvData = new byte[1024];
        int[] recvLength = new int[2];
        try{
            session.transceive(len, buffer, recvLength, recvData);
        }catch(ReaderException e) {
            e.printStackTrace();
            return null;
        }
        return new ResponseApdu(recvData, recvLength[0]);
    }
    
    /**
     * Stores the device, wraps it in a fresh UsbSession and clears lastStatus. It does not start
     * the session; open does that right after.
     */
    private void connect(UsbManager usbManager, UsbDevice device){
        this.device = device;
        session = new UsbSession(usbManager, device);
        lastStatus = 0x0000;
    }
    
    /**
     * Converts hex text to bytes, two characters per byte, high nibble first. For example, "A4"
     * gives digits 10 and 4, and (10<<4)+4 = 164, which casts to byte 0xA4. Each step reads
     * charAt(i+1), so an odd-length string makes the last step read past the end and throw.
     */
    private byte[] hexToBytes(String hexStr) {
        int len = hexStr.length();
        byte[] bytes = new byte[len/2];
        int bufferIndex = 0;
        for(int i=0;i<len;i+=2) {
            bytes[bufferIndex] = (byte)((Character.digit(hexStr.charAt(i), 16)<<4) + Character.digit(hexStr.charAt(i+1), 16));
            bufferIndex++;
        }
        return bytes;
    }
    
	/**
	 * Sends a read command with CLA 0x80 and INS 0xB0, putting the high byte of offset in P1 and
	 * the low byte in P2, with sfi and le as a two-byte data field. For example, offset 300 =
	 * 0x012C gives P1 0x01 and P2 0x2C, and le 248 goes out as 0xF8. The data itself arrives later
	 * through getResponse. Without a response this returns 0 and leaves lastStatus as it was.
	 */
	protected int readBinary(byte sfi, int offset, int le) {
		byte[] data = new byte[2];
		data[0] = sfi;
		data[1] = (byte)le;

		CommandFrame cf = new CommandFrame(0x80, 0xB0, (byte)(offset >> 8), (byte)(offset & 0x00FF), data);
		ResponseApdu response = this.sendCommand(cf);

		if (response == null)
			return 0;

		this.lastStatus = response.getStatus();
		return lastStatus;
	}
	
	/**
	 * Sends a SELECT (INS 0xA4, P1 0x04, P2 0x00) whose data is the decoded hex, and returns
	 * 0xFFFF when nothing comes back. On a 0x61xx answer it issues GET RESPONSE for xx bytes and
	 * drops the data, so the result is the status of that second exchange. For example, 0x6110
	 * leads to getResponse(0x10), and a reply ending 0x9000 makes this return 0x9000. If that
	 * second exchange gets no answer, 0x6110 is returned.
	 */
	@Override
	public int sendHex(String hex) {
        byte[] data = hexToBytes(hex);
        CommandFrame cf = new CommandFrame(0x00, 0xA4, 0x04, 0x00, data);
        ResponseApdu response = this.sendCommand(cf);
        int status = 0xFFFF;

        if (response == null)
            return status;
        
    	status = response.getStatus();
    	lastStatus = status;
    	
    	// 0x61xx: more data available, fetch it with GET RESPONSE
    	if ((status & 0xFF00) == 0x6100) {
    		this.getResponse(status & 0x00FF);
    	} 
    	
    	return lastStatus;   	
	}
	
    @Override
    public ConnectionType getType() {
    	return ConnectionType.USB_DEVICE;
    }
    
    /**
     * Returns true only when session.start reports a non-negative status. A negative status or a
     * ReaderException gives false. connect has already run by then, so session and device are
     * replaced even on failure, and isOpen afterwards asks that new session.
     */
    public boolean open(UsbManager usbManager, UsbDevice device) {
    	boolean rtn = false;

        try {
            connect(usbManager, device);
            int status = session.start();
            if(status >= 0) {
                rtn = true;
            }

        } catch (ReaderException e) {
            e.printStackTrace();
        }

        return rtn;
    }

	/**
	 * le is the length taken from the low byte of a 0x61xx status. This also updates lastStatus,
	 * except when no response arrived: then null is returned.
	 */
	protected byte[] getResponse(int le) {
		// GET RESPONSE (INS 0xC0) carries no data field; le is handed to CommandFrame as the
		// expected reply length.
		CommandFrame cf = new CommandFrame(0x00, 0xC0, 0x00, 0x00, le);
		ResponseApdu response = this.sendCommand(cf);
		if (response == null)
			return null;
		lastStatus = response.getStatus();
		return response.getData();
	}
	
	/**
	 * Reads size bytes of file sfi from offset in requests of at most 248 bytes, and returns them,
	 * or null when a block fails or anything throws. Each block is a readBinary followed, on a
	 * 0x61xx status, by getResponse for the xx bytes announced. For example, size 377 splits into
	 * 377/248 = 1 full block and 377%248 = 129 leftover bytes, so two passes ask for 248 and then
	 * 129.
	 */
	@Override
	public byte[] readData(int sfi, int offset, int size, MyService myService) {
        try {
        	Date sTime = new Date();
            byte[] allBuffer = null;
            byte[] blockBuffer = null;
            int status = 0;
            int fullBlocks = 0;
            int lastBlock = 0;
            int timesread = 0;
            int bufferIndex = 0;
            int chblock = 248;

            allBuffer = new byte[size];
            fullBlocks = size / chblock;
            lastBlock = size % chblock;
            // The pass count is the number of full blocks plus one for any partial block. Size 496
            // gives exactly 2 passes of 248, and size 0 gives no passes and an empty array.
            timesread = fullBlocks;

            if(lastBlock > 0)
            {
                timesread = timesread + 1;
            }
            int i;
            // i counts down, so remaining is how many passes are still to come after this one; it
            // is 0 on the final pass.
            for(i = timesread; i > 0; i--) {
                int remaining = i - 1;
                // The final pass asks only for the leftover bytes, if there are any.
                if(remaining == 0 && lastBlock > 0){
                	chblock = lastBlock;
                }
                    
                int requestByteCount = chblock;
                status = readBinary((byte) sfi, offset, requestByteCount);	
                int status1 =  status & 0xFF00;

                if(status1 == 0x6100)
                {               	
                	// The copy length is the xx announced by the card, not the count requested,
                	// and offset moves forward by the same amount. A null blockBuffer, or an xx
                	// larger than the room left in allBuffer, makes arraycopy throw, and the outer
                	// catch then returns null.
                	blockBuffer = getResponse(status & 0xFF);
                	int le = (status & 0xFF);
                    System.arraycopy(blockBuffer, 0, allBuffer, bufferIndex, le);
                    bufferIndex += le;
                    offset += le;
                }
                else
                {
                    // Any other status stops reading, including 0 for no response and 0x9000
                    // arriving without the 0x61 prompt, and the check after the loop then returns
                    // null.
                    break;
                }
                //SET MESSAGE READ PROGESS BAR
                if (size == 377) {
                	// The fullBlocks check keeps the division below from dividing by zero when
                	// size is under 248.
                	if (fullBlocks != 0) {
	                    int percent = ((fullBlocks - remaining)*46)/fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }                
                if (size == 160) {
                	if (fullBlocks != 0) {
	                    int percent = ((fullBlocks - remaining)*46 +19) /fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }
                if (size == 14) {
                	if (fullBlocks != 0) {
	                    int percent = ((fullBlocks - remaining)*46 +19 +1)/fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }

                // For 256 and 270, fullBlocks is 1 and remaining goes from 1 to 0. That gives
                // (0*46+51)/1 = 51, code 460, and then 97, code 500.
                if (size == 256) {
                	if (fullBlocks != 0) {
	                    int percent = ((fullBlocks - remaining)*46 +19 +1 +31)/fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }

                if (size == 270) {
                	if (fullBlocks != 0) {
	                    int percent = ((fullBlocks - remaining)*46 +19 +1 +31)/fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }

                // For 5120 bytes, fullBlocks is 20 and 5120-20*248 = 160 bytes are left over, so
                // 21 passes run. remaining starts at 20, giving 0 (code 400) on the first pass, 5
                // (code 410) on the next, and 100 (code 500) on the last.
                if (size == 1024*5) {
                	if (fullBlocks != 0) {
	                    int percent = (fullBlocks - remaining)*100 /fullBlocks;

	                    if (percent == 0) {
	                        myService.showNotification(400,0);
	                    } else if ((percent > 0) && (percent <= 10)) {
	                        myService.showNotification(410,0);
	                    } else if ((percent > 10) && (percent <= 20)) {
	                        myService.showNotification(420,0);
	                    } else if ((percent > 20) && (percent <= 30)) {
	                        myService.showNotification(430,0);
	                    } else if ((percent > 30) && (percent <= 40)) {
	                        myService.showNotification(440,0);
	                    } else if ((percent > 40) && (percent <= 50)) {
	                        myService.showNotification(450,0);
	                    } else if ((percent > 50) && (percent <= 60)) {
	                        myService.showNotification(460,0);
	                    } else if ((percent > 60) && (percent <= 70)) {
	                        myService.showNotification(470,0);
	                    } else if ((percent > 70) && (percent <= 80)) {
	                        myService.showNotification(480,0);
	                    } else if ((percent > 80) && (percent <= 90)) {
	                        myService.showNotification(490,0);
	                    } else if ((percent > 90) && (percent <= 100)) {
	                        myService.showNotification(500,0);
	                    }
                	}
                }
            }

            // Loop left early: a block could not be read
            if (i > 0){
                return null;
            }

        	// The elapsed milliseconds are formatted as a date, so the pattern prints the seconds
        	// and milliseconds fields of the elapsed time. Only sizes 5118, 5120, 160 and 150 are
        	// logged.
        	DateFormat formatter = new SimpleDateFormat("ss.SSS");
        	Date fTime = new Date();
        	if (size == 1024*5-2 || size == 1024*5) {
        		Log.i("Read", "ReadPhoto : " + formatter.format(fTime.getTime() - sTime.getTime()));
        	} else if (size == 160) {
        		Log.i("Read", "ReadText : " + formatter.format(fTime.getTime() - sTime.getTime()));
        	} else if (size == 150) {
        		Log.i("Read", "ReadText : " + formatter.format(fTime.getTime() - sTime.getTime()));
        	}

            return allBuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
	}
	
	/**
	 * Closes the session. A ReaderException is printed and not rethrown, so callers get no signal
	 * that closing failed.
	 */
	@Override
	public void disconnect() {
        try{
            session.close();
        }catch(ReaderException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public boolean isOpen() {
        // A non-negative session status means open. An exception, or no session yet, reports false.
        boolean rtn = false;
        if(this.session==null) return rtn;
        try {
            int status = session.getStatus();
            if(status >= 0) {
                rtn = true;
            }
        } catch (ReaderException e) {
            e.printStackTrace();
        }
        return rtn;
	}
	
    /**
     * Asks the session directly, so it needs a session created by open.
     */
    @Override
    public boolean isReady(){
        return session.isReady();
    }
	
	/**
	 * Returns "N/A" before open has created a session, and otherwise whatever the session reports.
	 */
	@Override
	public String getVersion() {
		if(this.session==null) return "N/A";
		return this.session.getVersion();
	}
	
    /**
     * Same fallback as getVersion: "N/A" until a session exists.
     */
    @Override
	public String getSerialNumber() {
		if(this.session==null) return "N/A";
		return this.session.getSerialNumber();
	}

    /**
     * Unlike getVersion, this reads session without a null check, so open must run first.
     */
    @Override
	public int getBatteryLevel() {
		return session.getBatteryLevel();
	}

    /**
     * Null until connect runs from open.
     */
    public UsbDevice getDevice() {
    	return this.device;
    }

    /**
     * Passes straight through to the session, which must already exist from open.
     */
    public void reset() {
        session.reset();
    }
}
