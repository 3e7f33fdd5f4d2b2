import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the native USB driver and for the measuring device on its far side. No real driver
 * or device is used: the "device" answers the vendor requests that Usb and ReadDialog make from a
 * file holding an image of its memory.
 *
 * System properties, read on every open():
 * <ul>
 * <li>onyx.usb.image - path of the memory image file. Without it no device is attached and open
 * returns a handle that is not valid.</li>
 * <li>onyx.usb.product - product id the device reports (default 10).</li>
 * <li>onyx.usb.version - driver interface version returned by getUsbVer (default 20, which makes
 * the host run the recovery handshake first; 10 selects the command-then-read form).</li>
 * <li>product 17 only: onyx.usb.devices - mask of available sub-devices, bit 0 AG, bit 1 OS, bit 2
 * NK (default 7); onyx.usb.agBase, onyx.usb.osBase, onyx.usb.nkBase - record area addresses
 * (default 0x2000, 0x6000, 0xA000); onyx.usb.agCfg, onyx.usb.osCfg, onyx.usb.nkCfg - config area
 * addresses (default 0x1F000, 0x1F100, 0x1F200).</li>
 * </ul>
 * Numbers may be written in decimal or as 0x... hex. The device always reports product version
 * 0x0110 and model 1, and its flash never changes during a read.
 */
class UsbDriverCaller {

	// error codes returned by getError(); private so that they do not mix with Usb.ERROR_*
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NOT_OPENED = 300;
	private static final int ERROR_STALL = 400;
	private static final int ERROR_TIMEOUT = 500;

	// vendor requests understood by every product
	private static final int START_BULK = 0x00;
	private static final int PRODUCT_SPECIFICATION = 0x01;
	private static final int RESTORE = 0x32;

	// vendor requests of product 17
	private static final int P17_AVAILABLE_DEVICES = 0x03;
	private static final int P17_BASE_ADDRESS = 0x0A;
	private static final int P17_GET_FLASH_CHANGED = 0x0B;
	private static final int P17_CLEAR_FLASH_CHANGED = 0x0C;
	private static final int P17_SET_BULK_SIZE = 0x0D;
	private static final int P17_CFG_ADDRESS = 0x14;

	// vendor requests of the other products
	private static final int P00_GET_FLASH_CHANGED = 0x11;
	private static final int P00_CLEAR_FLASH_CHANGED = 0x12;
	private static final int P00_SET_BULK_SIZE = 0x15;

	private static final int PRODUCT_VERSION = 0x0110;
	private static final int PRODUCT_MODEL = 1;
	private static final String RESTORE_STRING = "INTERPRIBOR";

	private static int usbVer = -1;
	private static int lastError = ERROR_NONE;

	/**
	 * An open connection to the device, and the device's own state.
	 */
	static class Handle {
		private boolean valid = false;

		private byte[] memory = new byte[0];
		private int productId;
		private int devices;
		private int[] baseAddress = new int[3];
		private int[] cfgAddress = new int[3];

		private boolean flashChanged = false;
		private int bulkSize = 0x1000;
		private int bulkAddress = 0;
		private int bulkRemaining = 0;
		// reply to the last executeCommand, fetched by readCommandData; null when none is waiting
		private byte[] pendingReply = null;

		public boolean isValid() {
			return valid;
		}
	}

	UsbDriverCaller() {
	}

	/**
	 * Opens the first device; the name is not used. Never returns null: without a device the
	 * handle is not valid.
	 */
	static synchronized Handle open(String name) {
		Handle handle = new Handle();
		usbVer = intProperty("onyx.usb.version", 20);

		String image = System.getProperty("onyx.usb.image");
		if ((image == null) || (image.trim().length() == 0)) {
			lastError = ERROR_NOT_OPENED;
			return handle;
		}
		try {
			handle.memory = Files.readAllBytes(Paths.get(image.trim()));
		} catch (IOException e) {
			System.err.println("USB stand-in: cannot read memory image " + image + ": " + e);
			lastError = ERROR_NOT_OPENED;
			return handle;
		}

		handle.productId = intProperty("onyx.usb.product", 10);
		handle.devices = intProperty("onyx.usb.devices", 7);
		handle.baseAddress[0] = intProperty("onyx.usb.agBase", 0x2000);
		handle.baseAddress[1] = intProperty("onyx.usb.osBase", 0x6000);
		handle.baseAddress[2] = intProperty("onyx.usb.nkBase", 0xA000);
		handle.cfgAddress[0] = intProperty("onyx.usb.agCfg", 0x1F000);
		handle.cfgAddress[1] = intProperty("onyx.usb.osCfg", 0x1F100);
		handle.cfgAddress[2] = intProperty("onyx.usb.nkCfg", 0x1F200);
		handle.valid = true;
		lastError = ERROR_NONE;
		return handle;
	}

	static synchronized void close(Handle handle) {
		if (handle != null) {
			handle.valid = false;
			handle.pendingReply = null;
			handle.bulkRemaining = 0;
		}
	}

	/**
	 * Interface version of the driver found at the last open.
	 */
	static synchronized int getUsbVer() {
		if (usbVer < 0)
			usbVer = intProperty("onyx.usb.version", 20);
		return usbVer;
	}

	static synchronized int getError() {
		return lastError;
	}

	/**
	 * Vendor control request without IN data. A reply the request produces waits for
	 * readCommandData.
	 */
	static synchronized int executeCommand(Handle handle, int request, int value, int index, int timeoutMs) {
		if (!isOpen(handle))
			return -1;
		byte[] reply = answer(handle, request, value & 0xFFFF, index & 0xFFFF);
		if (reply == null) {
			handle.pendingReply = null;
			return fail(ERROR_STALL);
		}
		handle.pendingReply = reply;
		lastError = ERROR_NONE;
		return 0;
	}

	/**
	 * Copies the reply to the previous executeCommand and returns its length (at most len).
	 */
	static int readCommandData(Handle handle, byte[] buf, int len, int timeoutMs) {
		synchronized (UsbDriverCaller.class) {
			if (!isOpen(handle))
				return -1;
			byte[] reply = handle.pendingReply;
			handle.pendingReply = null;
			if (reply != null) {
				int n = Math.min(Math.min(len, buf.length), reply.length);
				System.arraycopy(reply, 0, buf, 0, n);
				lastError = ERROR_NONE;
				return n;
			}
		}
		return timeout(timeoutMs);
	}

	/**
	 * Vendor control request with IN data in one transfer; returns the number of bytes received.
	 * The version 10 driver has no such call.
	 */
	static synchronized int executeCommandGetData(Handle handle, int request, int value, int index, byte[] buf, int len, int timeoutMs) {
		if (!isOpen(handle))
			return -1;
		if (usbVer == 10)
			return fail(ERROR_STALL);
		handle.pendingReply = null;
		byte[] reply = answer(handle, request, value & 0xFFFF, index & 0xFFFF);
		if (reply == null)
			return fail(ERROR_STALL);
		int n = Math.min(Math.min(len, buf.length), reply.length);
		System.arraycopy(reply, 0, buf, 0, n);
		lastError = ERROR_NONE;
		return n;
	}

	/**
	 * Bulk IN read: the memory bytes of the transfer started by START_BULK. With nothing to send
	 * the call waits timeoutMs and fails with ERROR_TIMEOUT.
	 */
	static int read(Handle handle, byte[] buf, int len, int timeoutMs) {
		synchronized (UsbDriverCaller.class) {
			if (!isOpen(handle))
				return -1;
			int n = Math.min(Math.min(len, buf.length), handle.bulkRemaining);
			if (n > 0) {
				for (int i = 0; i < n; i++)
					buf[i] = memoryByte(handle, handle.bulkAddress + i);
				handle.bulkAddress += n;
				handle.bulkRemaining -= n;
				lastError = ERROR_NONE;
				return n;
			}
		}
		return timeout(timeoutMs);
	}

	static int bytesToInt(int b0, int b1, int b2, int b3) {
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}

	// the device
	/////////////

	/**
	 * The device's answer to a vendor request: the reply bytes (empty when the request has no
	 * data), or null when the device does not know the request (stall).
	 */
	private static byte[] answer(Handle h, int request, int value, int index) {
		boolean p17 = (h.productId == 17);

		switch (request) {
			case PRODUCT_SPECIFICATION:
				return concat(le16(h.productId), le16(PRODUCT_VERSION), le16(PRODUCT_MODEL));

			case RESTORE:
				// one character of the recovery string per request, at the position asked for
				if (index >= RESTORE_STRING.length())
					return null;
				return new byte[] { (byte) RESTORE_STRING.charAt(index) };

			case START_BULK:
				h.bulkAddress = value | (index << 16);
				h.bulkRemaining = h.bulkSize;
				return new byte[0];
		}

		if (p17) {
			switch (request) {
				case P17_AVAILABLE_DEVICES:
					return le32(h.devices);
				case P17_BASE_ADDRESS:
				case P17_CFG_ADDRESS: {
					int device = value >> 8;
					if ((device > 2) || ((h.devices & (1 << device)) == 0))
						return null;
					return le32(request == P17_BASE_ADDRESS ? h.baseAddress[device] : h.cfgAddress[device]);
				}
				case P17_SET_BULK_SIZE:
					return setBulkSize(h, value);
				case P17_GET_FLASH_CHANGED:
					return new byte[] { (byte) (h.flashChanged ? 1 : 0) };
				case P17_CLEAR_FLASH_CHANGED:
					h.flashChanged = false;
					return new byte[0];
			}
		} else {
			switch (request) {
				case P00_SET_BULK_SIZE:
					return setBulkSize(h, value);
				case P00_GET_FLASH_CHANGED:
					return new byte[] { (byte) (h.flashChanged ? 1 : 0) };
				case P00_CLEAR_FLASH_CHANGED:
					h.flashChanged = false;
					return new byte[0];
			}
		}
		return null;
	}

	private static byte[] setBulkSize(Handle h, int value) {
		// a 16-bit size field, where 0 stands for 0x10000
		h.bulkSize = (value == 0) ? 0x10000 : value;
		h.bulkRemaining = 0;
		return new byte[0];
	}

	/**
	 * Memory past the end of the image file reads as zero.
	 */
	private static byte memoryByte(Handle h, int address) {
		if ((address < 0) || (address >= h.memory.length))
			return 0;
		return h.memory[address];
	}

	// helpers
	//////////

	private static boolean isOpen(Handle handle) {
		if ((handle == null) || !handle.valid) {
			lastError = ERROR_NOT_OPENED;
			return false;
		}
		return true;
	}

	private static int fail(int error) {
		lastError = error;
		return -1;
	}

	/**
	 * Waits out the timeout (without holding the lock) and fails with ERROR_TIMEOUT.
	 */
	private static int timeout(int ms) {
		try {
			Thread.sleep(Math.max(0, Math.min(ms, 1000)));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (UsbDriverCaller.class) {
			return fail(ERROR_TIMEOUT);
		}
	}

	private static byte[] le16(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	private static byte[] le32(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] result = new byte[n];
		int pos = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, result, pos, p.length);
			pos += p.length;
		}
		return result;
	}

	private static int intProperty(String name, int defaultValue) {
		String s = System.getProperty(name);
		if ((s == null) || (s.trim().length() == 0))
			return defaultValue;
		try {
			return Integer.decode(s.trim());
		} catch (NumberFormatException e) {
			System.err.println("USB stand-in: " + name + "=" + s + " is not a number, using " + defaultValue);
			return defaultValue;
		}
	}
}
