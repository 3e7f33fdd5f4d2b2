/*
 * Wraps vendor USB requests that read a product specification, a device-availability bitmask and
 * encoded text objects, using the static transport calls inherited from UsbDriverCaller. Each
 * query picks its transport by getUsbVer(): at 0x0A it sends executeCommand and then a separate
 * readCommandData, otherwise one executeCommandGetData returns the data directly. Writes stage a
 * length-prefixed buffer through VENDOR_SET_COMMAND_DATA and writeCommandData before the
 * set-object command, so those three calls must run in that order. Usb17 and Usb00 each hold one
 * Handle, while recover is static and reaches Usb17 only for version 0x14.
 */
import java.io.UnsupportedEncodingException;

class Usb extends UsbDriverCaller {

	private final static int VENDOR_GET_PRODUCT_SPECIFICATION = 0x01;
	private final static int VENDOR_SET_COMMAND_DATA          = 0x02;

	public final static int ERROR_NO      = 0;
	public final static int ERROR_TIMEOUT = 1;
	public final static int ERROR_UNKNOWN = 2;

	/**
	 * Builds a little-endian value, and the 0xff mask stops sign extension; for example {0x34,
	 * 0x12} gives 0x1234, and more than four bytes would shift past the int's width.
	 */
	private static int makeInt(final byte[] b) {
		int v = 0;
		for (int i = 0; i < b.length; i++)
			v |= ((int)b[i] & 0xff) << 8*i;
		return v;
	}

	/**
	 * Reads six bytes and passes pairs 0-1, 2-3 and 4-5 to bytesToInt with zero upper arguments,
	 * giving three values; a failed command or a short read returns null.
	 */
	public static int[] getProductSpecification(Handle handle) {

		byte[] Buffer = new byte[6];
		if (getUsbVer() == 0x0A) {
			if(executeCommand(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, 1000) < 0)
				return null;
			if (readCommandData(handle, Buffer, 6, 500) != 6)
				return null;
		}
		else {
			if(executeCommandGetData(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, Buffer, 6, 1000) != 6)
				return null;
		}

		return new int[] {
			bytesToInt(Buffer[0], Buffer[1], 0, 0),
			bytesToInt(Buffer[2], Buffer[3], 0, 0),
			bytesToInt(Buffer[4], Buffer[5], 0, 0)
		};

	}

	public static boolean recover(Handle handle) {
		// Versions other than 0x14 report success without any device traffic.
		if (getUsbVer() == 0x14)
			return Usb17.recover(handle);
		else
			return true;
	}

	static class Usb17 {

		private final static int VENDOR_GET_AVAILABLE_DEVICES           = 0x03;
		private final static int VENDOR_GET_OBJECT_LENGTH               = 0x07;
		private final static int VENDOR_GET_OBJECT                      = 0x08;
		private final static int VENDOR_SET_OBJECT                      = 0x09;
		private final static int USB_VENDOR_RESTORE                     = 0x32;

		public final static int DEVICE                                  = 0;

		private Handle handle = null;

		public Usb17(final Handle handle) {
			this.handle = handle;
		}

		public int getAvailableDevices() {
			byte[] Buffer = new byte[6];
			if (getUsbVer() == 0x0A) {
				if(executeCommand(handle,VENDOR_GET_AVAILABLE_DEVICES, 0, 0, 1000) < 0)
					return -1;
				if (readCommandData(handle, Buffer, 4, 500) != 4)
					return -1;
			}
			else {
				if(executeCommandGetData(handle, VENDOR_GET_AVAILABLE_DEVICES, 0, 0, Buffer, 4, 1000) != 4)
					return -1;
			}
			return bytesToInt(Buffer[0], Buffer[1], Buffer[2], Buffer[3]);
		}

		/**
		 * Tests bit deviceid of the mask, so a mask of 0b101 with deviceid 2 gives true; a failed
		 * query (negative result) also gives false, so failure and absence look the same.
		 */
		public boolean isDeviceAvailable(int deviceid) {
			int res = getAvailableDevices();
			if (res < 0)
				return false;
			return ((res & (1<<deviceid)) != 0);
		}

		public boolean isDeviceAvailable() {
			return isDeviceAvailable(DEVICE);
		}

		public int getObjLength() {
			byte[] Buffer = new byte[1];

			if (getUsbVer() == 0x0A) {
				if(executeCommand(handle, VENDOR_GET_OBJECT_LENGTH, 0, 0, 1000) < 0)
					return -1;
				if (readCommandData(handle, Buffer, Buffer.length, 500) != 1)
					return -1;
			}
			else {
				if(executeCommandGetData(handle, VENDOR_GET_OBJECT_LENGTH, 0, 0, Buffer, 1, 1000) != 1)
					return -1;
			}
			return bytesToInt(Buffer[0], 0, 0, 0);
		}

		/**
		 * The reply's first byte is a marker, and 0xFF means an empty object; otherwise the
		 * payload starts at byte 1. Encoding 0 selects Cp1251 and every other value selects
		 * Cp1250.
		 */
		public String getObj(final int encoding, final int objectId, final int n) {
			byte[] Buffer = new byte[n];
			int result = 0;
			if (getUsbVer() == 0x0A) {
				if(executeCommand(handle, VENDOR_GET_OBJECT, encoding, objectId, 1000) < 0)
					return null;

				// This branch accepts any byte count from 1 up. The other branch requires
				// exactly n.
				if ((result = readCommandData(handle, Buffer, Buffer.length, 500)) < 1)
					return null;
			}
			else {
				result = executeCommandGetData(handle, VENDOR_GET_OBJECT, encoding, objectId, Buffer, n, 1000);
				if ( result != n)
					return null;
			}

			if (Buffer[0] == (byte)0xFF)
				return "";
			final String s_encoding;
			switch (encoding) {
				case 0: s_encoding = "Cp1251"; break;
				default: s_encoding = "Cp1250"; break;
			}
			String result_string = "";
			try {
				// result counts received bytes including the marker, so shifting left by one and
				// decoding result - 1 bytes gives a reply of 5 bytes 4 decoded bytes; an
				// unsupported charset leaves the result as "".
				for (int i = 0; i < result - 1; i++)
					Buffer[i] = Buffer[i+1];
				result_string = new String(Buffer, 0, result - 1, s_encoding).trim();
			}
			catch (UnsupportedEncodingException ex){}
			return result_string;
		}

		/**
		 * Frames the text as byte 0 = length (0xFF for blank text) and bytes 1..n = data padded
		 * with spaces, then sends n + 1 bytes; "ab" with n = 4 becomes [2, 'a', 'b', ' ', ' '].
		 * Because the buffer holds 256 bytes, n must stay at or below 255.
		 */
		public boolean setObj(final String str, final int n, final int encoding, final int objectId) {
			byte[] Buffer = new byte[256];

			if(executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, 1000) < 0)
				return false;

			String str_trimmed = str.trim();

			if (str_trimmed.length() == 0) Buffer[0] = (byte)0xFF;
			else {
				int str_length = 0;
				final String s_encoding;
				switch (encoding) {
					case 0: s_encoding = "Cp1251"; break;
					default: s_encoding = "Cp1250"; break;
				}

				byte[] data = null;
				try {
					data = str_trimmed.getBytes(s_encoding);
				}
				catch (final UnsupportedEncodingException ex){}
				// Encoded data longer than n is cut to n bytes, and the length byte then holds n.
				if ((data == null ? 0 : data.length) > n) str_length = n;
				else str_length = (data == null ? 0 : data.length);
				for (int i = 0; i < str_length; i++)
					Buffer[i+1] = data[i];
				// Padding starts at the full encoded length, so truncated data gets no padding.
				for (int i = data.length; i < n; i++)
					Buffer[i+1] = (byte) 32;
				Buffer[0] = (byte) str_length;
			}

			if(writeCommandData(handle, Buffer, n + 1, 500) < 0)
				return false;

			if(executeCommand(handle, VENDOR_SET_OBJECT, encoding, objectId, 1000) < 0)
				return false;
			return true;
		}

		/**
		 * Version 0 fails and 0x0A succeeds with no traffic; every other version asks for one byte
		 * per request and passes the current match position as the request index.
		 */
		public static boolean recover(final Handle handle) {
			final int ver = getUsbVer();
			if (ver == 0)
				return false;
			if (ver == 0x0A)
				return true;

			final String s = "INTERPRIBOR";
			final byte[] buffer = new byte[256];
			int pos = 0;
			// match the device's replies against the sync word, restarting on a mismatch
			for (int i = 0; i < buffer.length; i++) {
				if (executeCommandGetData(handle, USB_VENDOR_RESTORE, 0, pos, buffer, 1, 1000) != 1)
					return false;
				// A matching byte moves pos forward and any mismatch resets it to 0, so all
				// characters of s must arrive in a row within 256 requests.
				if (s.charAt(pos) == (char)buffer[0])
					pos++;
				else
					pos = 0;
				if (pos == s.length())
					return true;
			}
			return false;
		}

	}

	/**
	 * Always uses executeCommand followed by readCommandData, whatever getUsbVer() returns.
	 */
	static class Usb00 {

		private final static int VENDOR_AG_GET_OBJECT_LENGTH = 6;
		private final static int VENDOR_AG_GET_OBJECT = 7;
		private final static int VENDOR_AG_SET_OBJECT = 8;

		private Handle handle = null;

		public Usb00(final Handle handle) {
			this.handle = handle;
		}

		public int getObjectLength() {
			byte[] Buffer = new byte[6];

			if(executeCommand(handle, VENDOR_AG_GET_OBJECT_LENGTH, 0, 0, 1000) < 0)
				return -1;

			// Asks for up to six bytes but accepts a reply of exactly one.
			if (readCommandData(handle, Buffer, Buffer.length, 500) != 1)
				return -1;

			return bytesToInt(Buffer[0], 0, 0, 0);
		}

		public String getObject(final int encoding, final int objectId) {
			byte[] Buffer = new byte[256];

			if(executeCommand(handle, VENDOR_AG_GET_OBJECT, encoding, objectId, 1000) < 0)
				return null;

			int result = 0;
			if ((result = readCommandData(handle, Buffer, Buffer.length, 500)) < 0)
				return null;

			// Both 0xFF and 0x00 mean empty here; a zero-byte read leaves Buffer[0] at zero, so it
			// also returns "".
			if (Buffer[0] == (byte)0xFF || Buffer[0] == (byte)0x00)
				return "";

			final String s_encoding;
			switch (encoding) {
				case 0: s_encoding = "Cp1251"; break;
				default: s_encoding = "Cp1250"; break;
			}

			String result_string = "";
			try {
				for (int i = 0; i < result - 1 ; i++)
					Buffer[i] = Buffer[i+1];
				result_string = new String(Buffer , 0, result - 1, s_encoding).trim();
			}
			catch (UnsupportedEncodingException ex){}
			return result_string;
		}

		/**
		 * Uses the same framing and truncation as Usb17.setObj but commits the data with
		 * VENDOR_AG_SET_OBJECT.
		 */
		public boolean setObject(final String str, final int n, final int encoding, final int objectId) {
			byte[] Buffer = new byte[256];

			if(executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, 1000) < 0)
				return false;

			String str_trimmed = str.trim();

			if (str_trimmed.length() == 0) Buffer[0] = (byte)0xFF;
			else {
				int totlen = 0;
				final String s_encoding;
				switch (encoding) {
					case 0: s_encoding = "Cp1251"; break;
					default: s_encoding = "Cp1250"; break;
				}

				byte[] data = null;
				try {
					data = str_trimmed.getBytes(s_encoding);
				}
				catch (final UnsupportedEncodingException ex){}
				if ((data == null ? 0 : data.length) > n) totlen = n;
				else totlen = (data == null ? 0 : data.length);
				for (int i = 0; i < totlen; i++)
					Buffer[i+1] = data[i];
				for (int i = data.length; i < n; i++)
					Buffer[i+1] = (byte) 32;
				Buffer[0] = (byte) totlen;
			}

			if(writeCommandData(handle, Buffer, n + 1, 500) < 0)
				return false;

			if(executeCommand(handle, VENDOR_AG_SET_OBJECT, encoding, objectId, 1000) < 0)
				return false;
			return true;
		}

	}

}
