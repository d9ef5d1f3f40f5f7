/*
 * Reads a smart card through a BleReader by building ISO 7816-style command frames, exchanging
 * them, and keeping the last status word and response data in lastStatus and lastResponse. In
 * readData, a byte count is split into 248-byte chunks. Each chunk goes through readBinary, then
 * transmit, then BleReader.exchange, and getResponse collects its bytes into one array while
 * progress is pushed to MyService notifications. sendHex selects an application and follows a 61xx
 * status with GET RESPONSE. Because getResponse decides what to do from lastStatus, it has to run
 * right after the command whose status it reads. Most methods use reader without a null check, so
 * connect must succeed first.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import codec.ByteUtils;
import app.ValtaVel.MyService;

/**
 * CardReader backed by a BleReader and always reported as BTLE_DEVICE. The socket and stream
 * fields are only closed in close.
 */
public class BluetoothCardReader2 implements CardReader {
	private static final UUID sppUuid = UUID.fromString(
			"00001101-0000-1000-8000-00805F9B34FB");
	protected BleReader reader;
	private int lastStatus;
	private byte[] lastResponse;
	BluetoothDevice bluetoothDevice;
	BluetoothSocket socket;
	InputStream inputStream;
	OutputStream outputStream;
	
	/**
	 * Sends one frame and wraps the reply bytes; only the first element of responseLength is used
	 * as the reply length, and the reply buffer holds at most 256 bytes. A ReaderException becomes
	 * null, and every caller treats null as a transport failure.
	 */
	private ResponseApdu transmit(CommandFrame cmd) {
		byte[] array = cmd.toBytes();
		int dataLength = array.length;
		byte[] byteBuffer = new byte[256];
		ResponseApdu response;
		int[] responseLength = new int[2];
		try {
			/** Send command via I/O , return response back **/
			reader.exchange(dataLength, array,responseLength, byteBuffer);
		}catch(ReaderException e){
			e.printStackTrace();
			return null;
		}
		response = new ResponseApdu(byteBuffer, responseLength[0]);
		response.getStatus();
		return response;
	}
	
	/**
	 * Turns each pair of hex digits into one byte, high digit first, so "A0" becomes 0xA0; the
	 * input needs an even length, since an odd one reads past the last character.
	 */
	private byte[] hexToBytes(String str) {
		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
					+ Character.digit(str.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Sends a class-0x80 read with the offset split over P1/P2 and the file number plus requested
	 * length as data; for example, offset 5497 (0x1579) gives P1 0x15 and P2 0x79. It returns the
	 * status word, or 0 on transport failure, and readData rejects that 0 because it is neither
	 * 61xx nor 90xx.
	 */
	protected int readBinary(byte fidSfi, int offset, int length){
		int ins = 0xb0;
		byte lc = (byte) length;
		byte p1 = (byte) (offset >> 8);
		byte p2 = (byte) (offset & 0xff);
		byte cmdBuffer[] = { fidSfi, lc };
		/* Build command frame */
		CommandFrame cmd = new CommandFrame(0x80, ins, p1, p2, cmdBuffer);
		/* Send command to chip interface */
		ResponseApdu response = transmit(cmd);
		if (response == null) {
			return 0;
		}
		lastStatus = response.getStatus();
		/* Response Apdu */
		lastResponse = response.getData();
		return lastStatus;
		
	}

	/**
	 * Sends SELECT by name (00 A4 04 00) with the hex as data and returns 0xFFFF if the exchange
	 * fails. A 61xx status means xx bytes are waiting, so GET RESPONSE is issued for xx bytes and
	 * lastStatus then holds that command's status.
	 */
	@Override
	public int sendHex(String hex) {
		byte[] data = hexToBytes(hex);
		/* Build Command Frame 	*/
		CommandFrame cmd = new CommandFrame(0x00, 0xa4, 0x04, 0x00, data);
		ResponseApdu response = transmit(cmd);
		if (response == null){
			return 0xFFFF;
		}
		lastStatus = response.getStatus();
		if ((lastStatus & 0xff00) != 0x6100) {
			return lastStatus;
		}
		/* Read Data */
		getResponse(lastStatus & 0xFF);
		return lastStatus;
	}

	@Override
	public ConnectionType getType() {
		return ConnectionType.BTLE_DEVICE;
	}
	
	/**
	 * Builds a new BleReader from the device address and resets lastStatus; any exception during
	 * construction gives false and leaves the earlier reader in place.
	 */
	public boolean connect(BluetoothDevice device, Context context) {
		try {
			reader = new BleReader(device.getAddress(), context);
			bluetoothDevice = device;
			lastStatus = 0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * On 0x90xx the data already came with the last response, so no GET RESPONSE (00 C0) is sent.
	 * Otherwise lastStatus is replaced by the new status; a failed exchange returns null and leaves it.
	 */
	protected byte[] getResponse(int length) {
		if ((lastStatus & 0xff00) == 0x9000) {
			return lastResponse;
		}
		
		CommandFrame cmd = new CommandFrame(0x00,
				0xc0, 0, 0, length);
		ResponseApdu response = transmit(cmd);
		if (response == null)
			return null;
		lastStatus = response.getStatus();
		return response.getData();
	}
	
	/**
	 * Reads length bytes from offset in chunks of up to 248 bytes, advancing offset and pos by the
	 * bytes each chunk yields. It returns null as soon as one chunk fails. For example, 377 bytes
	 * gives fullPackets 1 and remainder 129, so the loop runs twice: 248 bytes, then 129.
	 */
	@Override
	public byte[] readData(int fidSfi, int offset, int length, MyService myService) {
		Date begin = new Date();
		byte[] data = new byte[length];
		int fullLength = 248;
		int fullPackets = length / fullLength;
		int remainder = length % fullLength;
		int pos = 0;
		// The chunk count rounds up, so 5120 bytes becomes 20 full chunks plus one 160-byte chunk,
		// giving 21 passes.
		int packet = fullPackets;
		if (remainder > 0)
			packet++;
		while (packet-- > 0) {
			int len = fullLength;
			// The counter reaches 0 on the last pass, which reads the remainder if there is one.
			if (packet == 0 && remainder > 0)
				len = remainder;
			int ret = readBinary((byte) fidSfi, offset, len);
			// Only the high byte of the status word decides the outcome: 90xx means the data came
			// with the reply, 61xx means it must be fetched, and anything else aborts the whole
			// read.
			int status = ret & 0xFF00;
			if (status != 0x6100 && status != 0x9000)
				return null;

			byte rdata[];
			// On 90xx, getResponse hands back lastResponse, which readBinary stored from this same
			// reply.
			if (status == 0x9000) {
				rdata = getResponse(len);
				System.arraycopy(rdata, 0, data, pos, len);
				pos += len;
				offset += len;
			} else {
				// On 61xx the card's reported count replaces the requested length, so pos and
				// offset advance by what the card actually has waiting.
				len = ret & 0xFF;
				rdata = getResponse(len);
				if (rdata == null)
					return null;
				System.arraycopy(rdata, 0, data, pos, len);
				pos += len;
				offset += len;
			}

			// fullPackets is nonzero only when length is at least 248, so these progress blocks
			// report for long reads only. The value runs from 0 up to 46 here; for 377 it is 0 on
			// the first pass (notification 200) and 46 on the last (250).
			if (length == 377 && fullPackets != 0) {
				int val = ((fullPackets - packet) * 46) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
			// one text
			if (length == 160 && fullPackets != 0) {
				// This uses the same scale as above, shifted by 19 so reporting carries on from
				// the 377-byte read.
				int val = ((fullPackets - packet) * 46 + 19) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
			if (length == 14 && fullPackets != 0) {
				int val = ((fullPackets - packet) * 46 + 19 + 1) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
			// The offset of 51 places this read further along the shared scale; for 256 bytes (one
			// full chunk plus 8), the passes give 51 (notification 260) and then 97 (300).
			if (length == 256 && fullPackets != 0) {
				int val = ((fullPackets - packet) * 46 + 19 + 1 + 31) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
			// Address
			if (length == 270 && fullPackets != 0) {
				int val = ((fullPackets - packet) * 46 + 19 + 1 + 31) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
			// For the 5120-byte read the full 0–100 range is used: 0 on the first of 21 passes,
			// and (20·100)/20 = 100 on the last, which gives notification 300.
			if (length == 5120 && fullPackets != 0) {
				int val = ((fullPackets - packet) * 100) / fullPackets;
				if (val == 0) {
					myService.showNotification(200, 1);
				} else if (val > 0 && val <= 10) {
					myService.showNotification(210, 1);
				} else if (val > 10 && val <= 20) {
					myService.showNotification(220, 1);
				} else if (val > 20 && val <= 30) {
					myService.showNotification(230, 1);
				} else if (val > 30 && val <= 40) {
					myService.showNotification(240, 1);
				} else if (val > 40 && val <= 50) {
					myService.showNotification(250, 1);
				} else if (val > 50 && val <= 60) {
					myService.showNotification(260, 1);
				} else if (val > 60 && val <= 70) {
					myService.showNotification(270, 1);
				} else if (val > 70 && val <= 80) {
					myService.showNotification(280, 1);
				} else if (val > 80 && val <= 90) {
					myService.showNotification(290, 1);
				} else if (val > 90 && val <= 100) {
					myService.showNotification(300, 1);
				}
			}
		}
		if (packet >= 0)
			return null;
		// The elapsed milliseconds are formatted as seconds.millis by treating the difference as a
		// date; this is logged only for the listed lengths.
		DateFormat format = new SimpleDateFormat("ss.SSS");
		Date end = new Date();

		if (length == 5118 || length == 5120) {
			Log.i("Read",
					"ReadPhoto : "
							+ format.format(end.getTime() - begin.getTime()));
		}

		else if (length == 160) {
			Log.i("Read",
					"ReadText : "
							+ format.format(end.getTime() - begin.getTime()));
		}

		else if (length == 150) {
			Log.i("Read",
					"ReadText : "
							+ format.format(end.getTime() - begin.getTime()));
		}

		return data;
	}

	@Override
	public void disconnect() {
		try{
			reader.disconnect();
		}catch(ReaderException e){
			e.printStackTrace();
		}
	}

	/**
	 * Any non-negative card status counts as open; a ReaderException gives false.
	 */
	@Override
	public boolean isOpen() {
		try {
			return reader.getCardStatus() >= 0;
		} catch (ReaderException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isReady() {
		return (reader.isConnected());
	}

	/**
	 * Returns a fixed text when connect has not yet created a reader.
	 */
	@Override
	public String getVersion() {
		if (reader == null)
			return "ไม่มีข้อมูล";
		return reader.getVersion();
	}

	/**
	 * The reader's return code is only logged. The hex string is built from the first
	 * outputLength[0] bytes of a 128-byte buffer, whatever that code was.
	 */
	@Override
	public String getSerialNumber() {
		Log.i("athai","getSerialNum");
		byte[] outputSerial = new byte[128];
		int[] outputLength = new int[1];
		Log.i("athai","before getSerialNum()");
		int rev = reader.getSerialNumber(outputSerial,outputLength);
		Log.i("athai","after getSerialNum() = "+rev);
	
		return (ByteUtils.toHexString(outputSerial, outputLength[0]));
	
	}

	/**
	 * Returns -1 when the reader throws.
	 */
	@Override
	public int getBatteryLevel() {
		try {
			return reader.getBatteryLevel();
		} catch (ReaderException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public BluetoothDevice getDevice() {
		return bluetoothDevice;
	}

	public void shutdown() {
		if(reader != null)
			reader.stop();
	}
	
	/**
	 * Each stream and the socket is closed on its own with errors ignored, then set to null, so
	 * one failing close does not stop the others.
	 */
	public void close() {
		reader.close();
		if(inputStream != null)
			try {inputStream.close();} catch (Exception e) {} 
		inputStream = null;
		
		if(outputStream != null)
			try {outputStream.close();} catch (Exception e) {} 
		outputStream = null;
			
		if(socket != null)
			try {socket.close();} catch (Exception e) {} 
		socket = null;
	}
}
