/*
 * Wraps vendor-specific USB control requests, sent through the inherited UsbDriverCaller static
 * helpers, to read a device's product specification, its available-device bitmask and text
 * material strings, and to write those strings back. For reads, the request style depends on
 * UsbDriverCaller.getUsbVer(): version 10 sends the request with executeCommand and fetches the
 * reply separately with readCommandData, while other versions get the reply in one
 * executeCommandGetData call. Usb17 and Usb00 each keep the handle given to their constructor and
 * use their own request codes, and Usb00 always uses the two-step style. Material text travels as
 * a length byte followed by bytes in Cp1251 when langId is 0 and Cp1250 otherwise, with 0xFF in
 * the length byte marking an empty string. Failed transfers are reported as null, -1 or false.
 */
import java.io.UnsupportedEncodingException;

class Usb extends UsbDriverCaller {

  private static final int VENDOR_GET_PRODUCT_SPECIFICATION = 1;
  private static final int VENDOR_SET_COMMAND_DATA          = 2;

  public static final int ERROR_NO      = 0;
  public static final int ERROR_TIMEOUT = 1;
  public static final int ERROR_UNKNOWN = 2;

  /**
   * Assembles the bytes little-endian, so b[0] is the lowest byte: {0x34, 0x12} gives 0x1234. Only
   * the first four bytes are meaningful, since a shift of 32 or more wraps around in Java.
   */
  private static int makeInt(byte[] b) {
    int result = 0;
    for (int i = 0; i < b.length; i++) {
      result |= ((int) b[i] & 0xFF) << (8 * i);
    }
    return result;
  }



  /**
   * Reads three 16-bit values from a 6-byte reply and returns null unless the whole reply arrives.
   * Each pair of bytes, low byte first, is passed to bytesToInt together with two zero bytes.
   */
  public static int[] getProductSpecification(UsbDriverCaller.Handle handle) {
    byte[] inBuffer = new byte[6];
    if (UsbDriverCaller.getUsbVer() == 10) {
      if (UsbDriverCaller.executeCommand(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, 1000) < 0) {
        return null;
      }
      if (UsbDriverCaller.readCommandData(handle, inBuffer, 6, 500) != 6) {
        return null;
      }
    } else {
      if (UsbDriverCaller.executeCommandGetData(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, inBuffer, 6, 1000) != 6) {
        return null;
      }
    }
    // The array holds reply bytes 0-1, 2-3 and 4-5, in that order.
    return new int[] {
     bytesToInt(inBuffer[0], inBuffer[1], 0, 0),
     bytesToInt(inBuffer[2], inBuffer[3], 0, 0),
     bytesToInt(inBuffer[4], inBuffer[5], 0, 0)
    };
  }



  /**
   * Only version 20 runs the signature handshake. Every other version, including 0, reports
   * success here without contacting the device.
   */
  public static boolean recover(UsbDriverCaller.Handle handle) {
    if (UsbDriverCaller.getUsbVer() == 20) {
      return Usb17.recover(handle);
    } else {
      return true;
    }
  }



  static class Usb17 {
    private static final int VENDOR_GET_AVAILABLE_DEVICES = 3;
    private static final int VENDOR_GET_MATERIAL_LENGTH   = 4;
    private static final int VENDOR_GET_MATERIAL          = 5;
    private static final int VENDOR_SET_MATERIAL          = 6;
    private static final int USB_VENDOR_RESTORE           = 50;

    public  static final int DEVICE = 1;

    private UsbDriverCaller.Handle handle = null;

    public Usb17(UsbDriverCaller.Handle handle_) {
      handle = handle_;
    }

    /**
     * Returns the device's 4-byte availability bitmask, or -1 if the request or the read fails or
     * comes back short.
     */
    public int getAvailableDevices() {
      byte[] inBuffer = new byte[6];
      if (UsbDriverCaller.getUsbVer() == 10) {
        if (UsbDriverCaller.executeCommand(handle, VENDOR_GET_AVAILABLE_DEVICES, 0, 0, 1000) < 0) {
          return -1;
        }
        if (UsbDriverCaller.readCommandData(handle, inBuffer, 4, 500) != 4) {
          return -1;
        }
      } else {
        if (UsbDriverCaller.executeCommandGetData(handle, VENDOR_GET_AVAILABLE_DEVICES, 0, 0, inBuffer, 4, 1000) != 4) {
          return -1;
        }
      }
      return UsbDriverCaller.bytesToInt(inBuffer[0], inBuffer[1], inBuffer[2], inBuffer[3]);
    }

    public boolean isDeviceAvailable (int device) {
      int devs = getAvailableDevices();
      // This check is needed because -1 has every bit set and would otherwise mark every device as
      // available. On success, devs 0b10 with device 1 gives true.
      if (devs < 0) {
        return false;
      } else {
        return (devs & (1 << device)) != 0;
      }
    }

    public boolean isDeviceAvailable() {
      return isDeviceAvailable(DEVICE);
    }

    /**
     * Sends wValue 0x100 and expects exactly one reply byte, so a valid length is one byte wide.
     * Failure gives -1.
     */
    public int getMaterialLength() {
      byte[] inBuffer = new byte[1];
      if (UsbDriverCaller.getUsbVer() == 10) {
        if (UsbDriverCaller.executeCommand(handle, VENDOR_GET_MATERIAL_LENGTH, 0x100, 0, 1000) < 0) {
          return -1;
        }
        if (UsbDriverCaller.readCommandData(handle, inBuffer, 1, 500) != 1) {
          return -1;
        }
      } else {
        if (UsbDriverCaller.executeCommandGetData(handle, VENDOR_GET_MATERIAL_LENGTH, 0x100, 0, inBuffer, 1, 1000) != 1) {
          return -1;
        }
      }
      return UsbDriverCaller.bytesToInt(inBuffer[0], 0, 0, 0);
    }

    /**
     * size must be at least 1 so that the length byte fits. The request's wValue is langId with
     * bit 8 set, so langId 0 is sent as 0x100.
     */
    public String getMaterial(int langId, int materialId, int size) {
      byte[] inBuffer = new byte[size];
      int r;
      if (UsbDriverCaller.getUsbVer() == 10) {
        if (UsbDriverCaller.executeCommand(handle, VENDOR_GET_MATERIAL, langId | 0x100, materialId, 1000) < 0) {
          return null;
        }
        // On this path a short read of at least the length byte is accepted, and r counts the
        // length byte too. The other path needs exactly size bytes.
        if ((r = UsbDriverCaller.readCommandData(handle, inBuffer, inBuffer.length, 500)) < 1) {
          return null;
        }
      } else {
        r = UsbDriverCaller.executeCommandGetData(handle, VENDOR_GET_MATERIAL, langId | 0x100, materialId, inBuffer, size, 1000);
        if (r != size) {
          return null;
        }
      }
      // A first byte of 0xFF is the empty-string marker that setMaterial writes for blank text.
      if (inBuffer[0] == -1) {
        return "";
      }
      String encoding = "Cp1250";
      switch (langId) {
        case 0: encoding = "Cp1251"; break;
      }
      String result = "";
      try {
        // skip the leading length byte
        for (int n = 0; n < r - 1; n++) {
          inBuffer[n] = inBuffer[n + 1];
        }
        // trim removes the space padding added by setMaterial. If the encoding is unsupported, the
        // method returns "".
        result = new String(inBuffer, 0, r - 1, encoding).trim();
      } catch (UnsupportedEncodingException e) {
      }
      return result;
    }

    /**
     * Requests must go in this order: arm the data transfer, write maxLength + 1 bytes, then send
     * VENDOR_SET_MATERIAL to apply them. Each step returns false if it fails. maxLength must not
     * exceed 255 because the buffer holds 256 bytes.
     */
    public boolean setMaterial(String material, int maxLength, int langId, int materialId) {
      byte[] outBuffer = new byte[256];

      if (UsbDriverCaller.executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, 1000) < 0) {
        return false;
      }

      material = material.trim();
      if (material.length() == 0) {
        outBuffer[0] = (byte) 0xFF;
      } else {
        String encoding = "Cp1250";
        switch (langId) {
          case 0: encoding = "Cp1251"; break;
        }
        byte[] buf = null;
        try {
          buf = material.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
        }
        int length = (buf == null) ? 0 : buf.length;
        // Encoded text longer than maxLength is cut, so the length byte never exceeds maxLength.
        if (length > maxLength) {
          length = maxLength;
        }
        for (int i = 0; i < length; i++) {
          outBuffer[i + 1] = buf[i];
        }
        // pad the rest with spaces
        for (int i = buf.length; i < maxLength; i++) {
          outBuffer[i + 1] = (byte) '\40';
        }
        // Example: "abc" with maxLength 5 gives the bytes [3,'a','b','c',' ',' '], six in all.
        outBuffer[0] = (byte) length;
      }

      if (UsbDriverCaller.writeCommandData(handle, outBuffer, maxLength + 1, 500) < 0) {
        return false;
      }

      // Uses the same wValue scheme as getMaterial, so text written here can be read back with the
      // same langId and materialId.
      if (UsbDriverCaller.executeCommand(handle, VENDOR_SET_MATERIAL, langId | 0x100, materialId, 1000) < 0) {
        return false;
      }
      return true;
    }

    /**
     * Version 0 fails and version 10 succeeds at once. Other versions take part in a byte-by-byte
     * signature handshake capped at 256 requests.
     */
    public static boolean recover(UsbDriverCaller.Handle handle) {
      int ver = UsbDriverCaller.getUsbVer();
      if (ver == 0) {
        return false;
      } else if (ver == 10) {
        return true;
      }
      byte[] buf = new byte[256];
      // polls the device until it returns the whole signature string in sequence
      int k = 0, n = 0;
      while (n < 256) {
        // Each request asks for one byte, passing the current match position k as wIndex. Any
        // transfer failure ends the handshake with false.
        if (UsbDriverCaller.executeCommandGetData(handle, USB_VENDOR_RESTORE, 0, k, buf, 1, 1000) != 1) {
          return false;
        }
        if (buf[0] == (byte) "INTERPRIBOR".charAt(k)) {
          k++;
        } else {
          // On a mismatch the match starts over from the first character. If every answer is
          // correct, success comes after as many requests as the signature has characters.
          k = 0;
        }
        if (k == "INTERPRIBOR".length()) {
          return true;
        }
        n++;
      }
      return false;
    }
  }



  /**
   * Uses its own request codes and always reads in two steps. langId is sent without bit 8 set.
   */
  static class Usb00 {
    private static final int VENDOR_OS_GET_MATERIAL_LENGTH = 3;
    private static final int VENDOR_OS_GET_MATERIAL        = 4;
    private static final int VENDOR_OS_SET_MATERIAL        = 5;
    private static final int VENDOR_CLEAR_FLASH_CHANGED    = 18;

    private UsbDriverCaller.Handle handle = null;

    public Usb00(UsbDriverCaller.Handle handle_) {
      handle = handle_;
    }

    public int getMaterialLength() {
      byte[] inBuffer = new byte[6];
      if (UsbDriverCaller.executeCommand(handle, VENDOR_OS_GET_MATERIAL_LENGTH, 0, 0, 1000) < 0) {
        return -1;
      }
      // The buffer holds six bytes, but the reply counts only if exactly one byte arrives.
      if (UsbDriverCaller.readCommandData(handle, inBuffer, inBuffer.length, 500) != 1) {
        return -1;
      }
      return UsbDriverCaller.bytesToInt(inBuffer[0], 0, 0, 0);
    }

    public String getMaterial(int langId, int materialId) {
      byte[] inBuffer = new byte[256];
      if (UsbDriverCaller.executeCommand(handle, VENDOR_OS_GET_MATERIAL, langId, materialId, 1000) < 0) {
        return null;
      }
      int r = UsbDriverCaller.readCommandData(handle, inBuffer, inBuffer.length, 500);
      if (r < 1) {
        return null;
      }
      if (inBuffer[0] == -1) {
        return "";
      }
      String encoding = "Cp1250";
      switch (langId) {
        case 0: encoding = "Cp1251"; break;
      }
      String result = "";
      try {
        // skip the leading length byte
        for (int n = 0; n < r - 1; n++) {
          inBuffer[n] = inBuffer[n + 1];
        }
        result = new String(inBuffer, 0, r - 1, encoding).trim();
      } catch (UnsupportedEncodingException e) {
      }
      return result;
    }

    public boolean setMaterial(String material, int maxLength, int langId, int materialId) {
      byte[] outBuffer = new byte[256];

      // Arms the data transfer with the outer class's VENDOR_SET_COMMAND_DATA code, the same one
      // Usb17 uses.
      if (UsbDriverCaller.executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, 1000) < 0) {
        return false;
      }

      material = material.trim();
      if (material.length() == 0) {
        outBuffer[0] = (byte) 0xFF;
      } else {
        String encoding = "Cp1250";
        switch (langId) {
          case 0: encoding = "Cp1251"; break;
        }
        byte[] buf = null;
        try {
          buf = material.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
        }
        int length = (buf == null) ? 0 : buf.length;
        if (length > maxLength) {
          length = maxLength;
        }
        for (int i = 0; i < length; i++) {
          outBuffer[i + 1] = buf[i];
        }
        // pad the rest with spaces
        for (int i = buf.length; i < maxLength; i++) {
          outBuffer[i + 1] = (byte) '\40';
        }
        outBuffer[0] = (byte) length;
      }

      if (UsbDriverCaller.writeCommandData(handle, outBuffer, maxLength + 1, 500) < 0) {
        return false;
      }

      // Uses the same langId and materialId that getMaterial of this class reads back.
      if (UsbDriverCaller.executeCommand(handle, VENDOR_OS_SET_MATERIAL, langId, materialId, 1000) < 0) {
        return false;
      }
      return true;
    }

    /**
     * Returns Boolean.TRUE-valued object on success and null if the request fails, never false.
     */
    public Boolean clearFlashChanged() {
      if (UsbDriverCaller.executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, 1000) < 0) {
        return null;
      }
      return new Boolean(true);
    }
  }
}
