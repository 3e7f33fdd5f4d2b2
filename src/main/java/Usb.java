/**
 * Issues vendor commands to a USB device through the inherited UsbDriverCaller calls and decodes
 * the replies. Most queries branch on getUsbVer(). Version 10 sends the command with
 * executeCommand and then reads the reply with readCommandData, while other versions fetch it in
 * one executeCommandGetData call. The outer class provides the product specification and a
 * recovery entry point. Usb17 and Usb00 each wrap a Handle and offer command sets that use
 * different request codes for the same operations, and failed transfers come back as null, false
 * or -1.
 */
class Usb extends UsbDriverCaller {
  /**
   * Start-bulk request code shared by both nested classes.
   */
  private static final int VENDOR_START_BULK = 0x00;
  private static final int VENDOR_GET_PRODUCT_SPECIFICATION = 0x01;

  public static final int ERROR_NO = 0;
  public static final int ERROR_TIMEOUT = 1;
  public static final int ERROR_UNKNOWN = 2;

  /**
   * Returns three values, each built by bytesToInt from one byte pair of the 6-byte reply with its
   * upper two bytes set to zero. Returns null if a command fails or the reply is not exactly 6
   * bytes.
   */
  public static int[] getProductSpecification(Handle handle) {
    final byte[] data = new byte[6];

    // Version 10 needs two transfers: send the request, then read its data separately with a
    // shorter timeout.
    if (Usb.getUsbVer() == 10) {
      if (executeCommand(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, 1000) < 0) return null;
      if (readCommandData(handle, data, 6, 500) != 6) return null;
    } else {
      if (executeCommandGetData(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, data, 6, 1000) != 6) return null;
    }

    return new int[] {bytesToInt(data[0], data[1], 0, 0),
                      bytesToInt(data[2], data[3], 0, 0),
                      bytesToInt(data[4], data[5], 0, 0)};
  }

  public static boolean recover(Handle handle) {
    // Only version 20 runs the recovery handshake. Version 0 means no usable connection and fails;
    // any other version is reported as success here.
    if (Usb.getUsbVer() == 20) return Usb17.recover(handle);
    return Usb.getUsbVer() != 0;
  }

  /**
   * Command set bound to one Handle, with vendor codes for device availability, base and config
   * addresses and a flash-changed flag.
   */
  static class Usb17 {
    private static final int VENDOR_GET_AVAILABLE_DEVICES = 0x03;
    private static final int VENDOR_SET_BULK_SIZE = 0x0D;
    private static final int VENDOR_GET_FLASH_CHANGED = 0x0B;
    private static final int VENDOR_CLEAR_FLASH_CHANGED = 0x0C;

    private static final int VENDOR_GET_BASE_ADDRESS = 0x0A;
    private static final int VENDOR_GET_CFG_ADDRESS = 0x14;

    private static final int USB_VENDOR_RESTORE = 0x32;

    /**
     * Device numbers are bit positions in the mask returned by getAvailableDevices.
     */
    public static final int ONYX_AG = 0;
    public static final int ONYX_OS = 1;
    public static final int ONYX_NK = 2;

    public static final int[] DEVICES = new int[] {ONYX_AG, ONYX_OS, ONYX_NK};

    private Handle handle = null;

    public Usb17(Handle handle) {
      this.handle = handle;
    }

    public boolean startBulk(int bufferSize) {
      // Splits the size across the two request fields, the low 16 bits as value and the high 16
      // bits as index. For example, 0x12345 is sent as 0x2345 and 0x1.
      if (executeCommand(handle, VENDOR_START_BULK, bufferSize&0xFFFF, bufferSize>>>16, 500)<0) return false;
      return true;
    }
    /**
     * Returns the device mask decoded from 4 reply bytes, or -1 when a transfer fails or the reply
     * length is not 4.
     */
    public int getAvailableDevices() {
      byte[] data = new byte[4];

      if (Usb.getUsbVer() == 10) {
        if (executeCommand(handle, VENDOR_GET_AVAILABLE_DEVICES, 0, 0, 1000) < 0) return -1;
        if (readCommandData(handle, data, 4, 500) != 4) return -1;
      } else {
        if (executeCommandGetData(handle, VENDOR_GET_AVAILABLE_DEVICES, 0, 0, data, 4, 1000) != 4)
          return -1;
      }

      return bytesToInt(data[0], data[1], data[2], data[3]);
    }

    public boolean isDeviceAvailable(int device) {
      int devices = getAvailableDevices();
      if (devices < 0) return false;
      // Tests bit number device; for ONYX_NK (2), the mask checked is 1<<2 = 4.
      return (devices & (1<<device)) != 0;
    }

    public boolean isDeviceAvailable() {
      int devices = getAvailableDevices();
      if (devices < 0) return false;
      // True as soon as any bit listed in DEVICES (bits 0, 1 or 2) is set; a failed query also
      // gives false.
      for (int i=0;i<DEVICES.length;i++)
        if ((devices & (1<<DEVICES[i])) != 0) return true;
      return false;
    }

    public Integer getBaseAddress(int device) {
      byte[] baseaddr = new byte[4];

      if (Usb.getUsbVer() == 10) {
        // The device number goes into the high byte of the request value, so device 2 is sent as
        // 0x200. Null means the query failed.
        if (executeCommand(handle, VENDOR_GET_BASE_ADDRESS, device<<8, 0, 1000) < 0) return null;
        if (readCommandData(handle, baseaddr, 4, 500) != 4) return null;
      } else {
        if (executeCommandGetData(handle, VENDOR_GET_BASE_ADDRESS, device<<8, 0, baseaddr, 4, 1000) != 4)
          return null;
      }

      return new Integer(bytesToInt(baseaddr[0], baseaddr[1], baseaddr[2], baseaddr[3]));
    }

    public Integer getCfgAddress(int device) {
      byte[] cfgaddr = new byte[4];

      if (Usb.getUsbVer() == 10) {
        if (executeCommand(handle, VENDOR_GET_CFG_ADDRESS, device<<8, 0, 1000) < 0) return null;
        if (readCommandData(handle, cfgaddr, cfgaddr.length, 500) != 4) return null;
      } else {
        if (executeCommandGetData(handle, VENDOR_GET_CFG_ADDRESS, device<<8, 0, cfgaddr, 4, 1000) != 4)
          return null;
      }

      return new Integer(bytesToInt(cfgaddr[0], cfgaddr[1], cfgaddr[2], cfgaddr[3]));
    }

    /**
     * Only the low 16 bits of size are sent, so 70000 goes out as 4464.
     */
    public boolean setBulkSize(int size) {
      if (executeCommand(handle, VENDOR_SET_BULK_SIZE, (size&0xFFFF), 0, 500)<0) return false;
      return true;
    }

    public Boolean isFlashChanged() {
      byte[] data = new byte[1];

      if (Usb.getUsbVer() == 10) {
        if (executeCommand(handle, VENDOR_GET_FLASH_CHANGED, 0, 0, 1000) < 0) return null;
        if (readCommandData(handle, data, 1, 500) != 1) return null;
      } else {
        if (executeCommandGetData(handle, VENDOR_GET_FLASH_CHANGED, 0, 0, data, 1, 1000) != 1)
          return null;
      }

      // Any nonzero reply byte counts as changed; a failed query gives null.
      return new Boolean(data[0] != 0);
    }

    /**
     * Returns TRUE once the command is accepted and null on failure; it never returns FALSE.
     */
    public Boolean clearFlashChanged() {
      if (executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, 1000) < 0) return null;
      return new Boolean(true);
    }

    public static boolean recover(Handle handle) {
      int usbVer = getUsbVer();
      // Version 0 fails and version 10 succeeds without any transfer; other versions run the
      // handshake below.
      if (usbVer == 0) return false;
      if (usbVer == 10) return true;

      final String USB_RECOVERY_STRING = "INTERPRIBOR";
      byte[] data = new byte[256];
      int pos = 0;

      // Reads one byte per request until the device has returned the whole recovery string in sequence
      for (int i=0;i<data.length;i++) {
        // The current match position is passed as the request index. Any transfer that does not
        // return exactly one byte aborts with false.
        if (executeCommandGetData(handle, USB_VENDOR_RESTORE, 0, pos, data, 1, 1000) != 1) return false;
        // A mismatch resets the count to zero without rechecking that byte. With the 11-character
        // string, 11 matches in a row are needed within at most 256 requests.
        if (USB_RECOVERY_STRING.charAt(pos) == (char) data[0]) pos++;
        else pos = 0;
        if (pos == USB_RECOVERY_STRING.length()) break;
      }

      // A partial match reaches this point only when all 256 reads are used up.
      if (pos != USB_RECOVERY_STRING.length()) return false;
      return true;
    }

  }

  /**
   * Same operations as Usb17 for a command set with different codes for the flash flag and bulk
   * size; its own methods do not branch on the version.
   */
  static class Usb00 {
    private static final int VENDOR_GET_FLASH_CHANGED = 0x11;
    private static final int VENDOR_CLEAR_FLASH_CHANGED = 0x12;
    private static final int VENDOR_SET_BULK_SIZE = 0x15;

    private Handle handle = null;

    public Usb00(Handle handle) {
      this.handle = handle;
    }

    public boolean startBulk(int bufferSize) {
      if (executeCommand(handle, VENDOR_START_BULK, bufferSize&0xFFFF, bufferSize>>>16, 500)<0) return false;
      return true;
    }

    public boolean setBulkSize(int size) {
      if (executeCommand(handle, VENDOR_SET_BULK_SIZE, (size&0xFFFF), 0, 500)<0) return false;
      return true;
    }

    public Boolean isFlashChanged() {
      byte[] data = new byte[256];

      if (executeCommand(handle, VENDOR_GET_FLASH_CHANGED, 0, 0, 1000) < 0) return null;
      // Reads into a 256-byte buffer but accepts only a reply of exactly one byte; any other
      // length gives null.
      if (readCommandData(handle, data, data.length, 500) != 1) return null;

      return new Boolean(data[0] != 0);
    }

    public Boolean clearFlashChanged() {
      if (executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, 1000) < 0) return null;
      return new Boolean(true);
    }

  }

}
