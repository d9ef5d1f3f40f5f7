/*
 * Reads card records through a CardReader into a 6500-byte buffer and turns fixed regions of it
 * into '#'-joined text fields or a photo byte stream. The call order is connect, then
 * readCardVersion, then readCardInfo, readCardDetails or getPhotoStream. connect keeps the device
 * only after a CardOpener check, using paths from ReaderConfig, returns 0. readCardVersion selects
 * the application by aid and stores a 4-byte version text. That version ("0002" or "0003") decides
 * which file numbers, card offsets and lengths readCardData and readPhotoData request, and any
 * other version makes both fail.
 */
package app.device;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import card.CardOpener;
import card.CardProtocol;
import app.ValtaVel.MyService;
import app.ValtaVel.ReaderConfig;

public class ThaiIdCard {

	CardProtocol protocol = new CardProtocol();
	ReaderConfig reader;
	String serial;
	String deviceAddress = null;
	Context context = null;
	CardReader device = null;
	String charset = "Cp874";
	String aid = "A000000054480001";

	/**
	 * These are buffer positions: photo bytes at 0–5119, a 377-byte record at 5120, text at 5497
	 * (150 or 160 bytes), and address at 5657 (270 bytes), which ends at 5927 within the buffer.
	 */
	final int photoOffset = 5120, photoLength = 377, startOffset = 0, photoStart = 5120, textOffset = 5497, addressOffset = 5657, issueOffset = 5671;
	private byte[] buffer = new byte[6500];
	/**
	 * The default "0000" matches neither known version, so every read fails until readCardVersion
	 * succeeds.
	 */
	private String cardVersion = "0000";

	public ThaiIdCard() {
		aid = "A000000054480001";
	}

	/**
	 * A 0002 card keeps the 377-byte record in file 1 and 150 bytes of text at card offset 4. A
	 * 0003 card keeps everything in file 0, at the same offsets as the buffer layout, and adds the
	 * 270-byte address.
	 */
	private boolean readCardData(MyService myService) {
		if (cardVersion.contentEquals("0002")) {
			byte[] data = device.readData(1, 0, photoLength, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, photoOffset, data.length);
			data = device.readData(0, 4, 150, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, textOffset, data.length);
			return true;
		} else if (cardVersion.contentEquals("0003")) {
			byte[] data = device.readData(0, 0, photoLength, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, photoOffset, data.length);
			data = device.readData(0, textOffset, 160, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, textOffset, data.length);
			data = device.readData(0, addressOffset, 270, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, addressOffset, data.length);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 on success, -1 if the CardOpener data file is missing, -2 if loading fails or the
	 * check does not pass, or whatever the check returns. A null device clears the stored device
	 * and returns 0 without any check.
	 */
	public int connect(Context context, CardReader device) {
		reader = ReaderConfig.getInstance();
		serial = reader.getDlsPath();
		if (device == null) {
			this.device = device;
			deviceAddress = null;
			return 0;
		}
		// The serial number with spaces removed serves as the device address, both for the
		// ReaderConfig paths and for the opener check.
		deviceAddress = device.getSerialNumber().replaceAll(" ", "");
		if (device.getType() == CardReader.ConnectionType.BT_DEVICE) {
			reader.setDataPath(deviceAddress);
		} else if (device.getType() == CardReader.ConnectionType.USB_DEVICE) {
			reader.setLogPath(deviceAddress);
			reader.setTemplatePath(device.getVersion());
		} else if (device.getType() == CardReader.ConnectionType.BTLE_DEVICE) {
			reader.setDataPath(deviceAddress);
		}

		CardOpener opener = new CardOpener();
		int res = -1;
		int loadResult = -1;
		try {
			loadResult = opener.load(serial, reader.getSeparator());
			// From here on a failure leaves -2, while an encoding error thrown by load itself
			// leaves the earlier -1.
			res = -2;
			if (loadResult != 0)
				return -2;
			if (device.getType() == CardReader.ConnectionType.BT_DEVICE)
				res = opener.check(deviceAddress);
			else if (device.getType() == CardReader.ConnectionType.USB_DEVICE)
				res = opener.check(deviceAddress);
			else if (device.getType() == CardReader.ConnectionType.BTLE_DEVICE)
				res = opener.check(deviceAddress);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (res == 0) {
			this.device = device;
			this.context = context;
		}
		return res;
	}

	/**
	 * Returns -3 without a device, -4 if it is not open, -7 if the select status is not 90xx, and
	 * -8 if the version read fails. A transport failure in sendHex gives 0xFFFF, whose high byte
	 * 0xFF00 lands on -7.
	 */
	public int readCardVersion(MyService myService) {
		if (device == null)
			return -3;
		if (!device.isOpen())
			return -4;
		int ret = device.sendHex(aid);
		if ((ret & 0xFF00) != 0x9000)
			return -7;
		byte[] data = device.readData(0, 0, 4, myService);
		if (data == null)
			return -8;
		cardVersion = decodeText(data);
		return 0;
	}

	/**
	 * Decodes with the Cp874 charset and trims the result; if that charset is unavailable the
	 * result is "".
	 */
	String decodeText(byte[] textbytes) {
		String text = "";
		try {
			text = new String(textbytes, charset);
		} catch (UnsupportedEncodingException e) {
		}
		return text.trim();
	}

	public boolean isConnected() {
		if (device != null)
			return device.isReady();
		return false;
	}

	public int getBatteryLevel() {
		return device.getBatteryLevel();
	}

	/**
	 * A 0002 card yields 5118 photo bytes from file 1 at offset 381, and a 0003 card yields 5120
	 * from file 0 at offset 379. Both are stored at the start of the buffer.
	 */
	protected boolean readPhotoData(MyService myService) {
		byte[] data;
		if (cardVersion.contentEquals("0002")) {
			data = device.readData(1, 381, 5118, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, startOffset, data.length);
			return true;
		} else if (cardVersion.contentEquals("0003")) {
			data = device.readData(0, 379, 5120, myService);
			if (data == null)
				return false;
			System.arraycopy(data, 0, buffer, startOffset, data.length);
			return true;
		} else {
			return false;
		}
	}

	public void release() {
		device.disconnect();
	}

	public String readCardInfo(MyService myService) {
		String result = "";

		if (!readCardData(myService))
			return null;

		// The pairs are offsets into the 377-byte record at photoOffset; for example, 4, 13 copies
		// buffer bytes 5124–5136. The -1 pair stands for the 150-byte text block, so the result
		// has 9 fields.
		int[] table = {
				// text offset, text length
				4, 13, //
				17, 100, //
				117, 100, //
				-1, -1,
				225, 1, 217, 8, 246, 100, //
				359, 8, 367, 8, //
		};
		for (int i = 0; i < table.length; i += 2) {
			int offset = table[i];
			int len = table[i + 1];
			byte[] data;
			if (offset == -1 && len == -1) {
				data = new byte[150];
				System.arraycopy(buffer, textOffset, data, 0, data.length);
			} else {
				data = new byte[len];
				System.arraycopy(buffer, photoOffset + offset, data, 0, data.length);
			}
			String detail = decodeText(data);

			if (i > 0) {
				result += "#";
			}
			result += detail;
		}

		return result;
	}

	public InputStream getPhotoStream(MyService myService) {
		if (!readPhotoData(myService))
			return null;
		// All 5120 bytes are copied even when a 0002 card supplied only 5118 of them.
		byte[] buff = new byte[5120];
		System.arraycopy(buffer, startOffset, buff, 0, buff.length);
		ByteArrayInputStream stream = new ByteArrayInputStream(buff);
		return stream;
	}

	public String readCardDetails(MyService myService) {
		String result = "";

		if (!readCardData(myService))
			return null;

		// The third column is the base the offset is added to. The last row copies 14 bytes from
		// addressOffset, which only a 0003 card fills.
		int[][] table = {
				// text offset, text length, base offset
				{ 4, 13, photoOffset }, //
				{ 17, 100, photoOffset }, //
				{ 117, 100, photoOffset }, //
				{ -1, -1, textOffset }, //
				{ 225, 1, photoOffset }, //
				{ 217, 8, photoOffset }, //
				{ 246, 100, photoOffset }, //
				{ 359, 8, photoOffset }, //
				{ 367, 8, photoOffset }, //
				{ 0, 14, addressOffset }, //
		};
		for (int i = 0; i < table.length; i++) {
			int offset = table[i][0];
			int len = table[i][1];
			int base = table[i][2];
			byte[] data;
			if (offset == -1 && len == -1) {
				data = new byte[160];
				System.arraycopy(buffer, textOffset, data, 0, data.length);
			} else {
				data = new byte[len];
				// For a non-0003 card the address row's array stays unfilled, and since trim
				// strips NUL characters, that field decodes to an empty string.
				if (base == photoOffset || cardVersion.contentEquals("0003"))
					System.arraycopy(buffer, base + offset, data, 0, data.length);
			}
			String detail = decodeText(data);

			if (i > 0) {
				result += "#";
			}
			result += detail;
		}

		return result;
	}
}
