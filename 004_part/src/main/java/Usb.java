//----------------------------------------------------------------------

class Usb extends UsbDriverCaller
{
    /**
     * Vendor command code for the product specification request.
     */
    private static final int VENDOR_GET_PRODUCT_SPECIFICATION = 1;
    public static final int ERROR_NO = 0;
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_UNKNOWN = 2;

    //----------------------------------------------------------------------

    public static int[] getProductSpecification(Handle handle)
    {
        // Six reply bytes, which the caller reads as three two-byte fields: id, version and model.
        byte[] data = new byte[6];

        // When getUsbVer returns 10, the command is sent first and the reply is read in a second
        // call with its own 500 ms timeout. Otherwise a single call sends the command and reads
        // the reply. Any short reply gives null.
        if (getUsbVer() == 10)
        {
            if (executeCommand(handle, VENDOR_GET_PRODUCT_SPECIFICATION,
                0, 0, 1000) < 0)
            {
                return null;
            }

            if (readCommandData(handle, data, 6, 500) != 6)
            {
                return null;
            }
        }
        else
        {
            if (executeCommandGetData(handle,
                VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, data, 6, 1000) != 6)
            {
                return null;
            }
        }

        // Each field is built by bytesToInt from one pair of reply bytes and two zero bytes.
        return new int[]
        {
            bytesToInt(data[0], data[1], 0x00, 0x00),
            bytesToInt(data[2], data[3], 0x00, 0x00),
            bytesToInt(data[4], data[5], 0x00, 0x00)
        };
    }

    public static boolean recover(Handle handle)
    {
        // Only getUsbVer 20 needs the signature handshake; other values count as recovered.
        return (getUsbVer() == 20) ? Usb17.recover(handle) : true;
    }

    //----------------------------------------------------------------------

    static class Usb17
    {
        /**
         * Vendor command codes for this device family. The width, height and dot codes match
         * Usb00, but clear-flash is 12 here and 18 there.
         */
        private static final int VENDOR_GET_AVAILABLE_DEVICES = 3;
        private static final int VENDOR_CLEAR_FLASH_CHANGED = 12;
        private static final int USB_VENDOR_RESTORE = 50;
        private static final int VENDOR_GET_SCREEN_WIDTH = 100;
        private static final int VENDOR_GET_SCREEN_HEIGHT = 101;
        private static final int VENDOR_GET_SCREEN_DOT = 102;

        public static final int ERROR_NO = 0;
        public static final int ERROR_TIMEOUT = 1;
        public static final int ERROR_UNKNOWN = 2;

        /**
         * Bit positions checked in the available-devices mask.
         */
        public static final int DEVICES[] = new int[] { 0, 1, 2 };

        private Handle handle;

        /**
         * Keeps the handle for every command. This class neither opens nor closes it.
         */
        public Usb17(Handle handle)
        {
            this.handle = handle;
        }

        /**
         * Returns the 4-byte mask reported by the device, or -1 when the command or its reply
         * fails.
         */
        public int getAvailableDevices()
        {
            byte data[] = new byte[6];

            if (getUsbVer() == 10)
            {
                if (executeCommand(handle, VENDOR_GET_AVAILABLE_DEVICES,
                    0, 0, 1000) < 0)
                {
                    return -1;
                };
                if (readCommandData(handle, data, 4, 500) != 4)
                {
                    return -1;
                }
            }
            else
            {
                if (executeCommandGetData(handle, VENDOR_GET_AVAILABLE_DEVICES,
                    0, 0, data, 4, 1000) != 4)
                {
                    return -1;
                };
            }

            return bytesToInt(data[0], data[1], data[2], data[3]);
        }

        public boolean isDeviceAvailable(int deviceNumber)
        {
            int result = getAvailableDevices();
            if (result < 0) return false;
            // For example, mask 5 (binary 101) reports devices 0 and 2, so device 1 gives false.
            return (result & (1 << deviceNumber)) != 0;
        }

        public boolean isDeviceAvailable()
        {
            int result = getAvailableDevices();
            if (result < 0) return false;
            // True when any listed bit is set. Mask 8 (binary 1000) has none of bits 0 to 2 set
            // and gives false.
            for (int i = 0; i < DEVICES.length; i++)
            {
                if ((result & (1 << DEVICES[i])) != 0) return true;
            }
            return false;
        }

        /**
         * Returns true when the command was accepted and null on failure. It never returns false,
         * so callers test for null.
         */
        public Boolean clearFlashChanged()
        {
            if (executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, 1000) < 0)
            {
                return null;
            }

            return new Boolean(true);
        }

        public Integer getScreenWidth()
        {
            // Uses the same two-path exchange as getProductSpecification with a two-byte reply,
            // combined by makeInt.
            byte data[] = new byte[2];

            if (getUsbVer() == 10)
            {
                if (executeCommand(handle, VENDOR_GET_SCREEN_WIDTH, 0, 0, 1000) < 0)
                {
                    return null;
                };
                if (readCommandData(handle, data, 2, 500) != 2)
                {
                    return null;
                }
            }
            else
            {
                if (executeCommandGetData(handle, VENDOR_GET_SCREEN_WIDTH,
                    0, 0, data, 2, 1000) != 2)
                {
                    return null;
                };
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }

        public Integer getScreenHeight()
        {
            byte data[] = new byte[2];

            if (getUsbVer() == 10)
            {
                if (executeCommand(handle, VENDOR_GET_SCREEN_HEIGHT, 0, 0, 1000) < 0)
                {
                    return null;
                };
                if (readCommandData(handle, data, 2, 500) != 2)
                {
                    return null;
                }
            }
            else
            {
                if (executeCommandGetData(handle, VENDOR_GET_SCREEN_HEIGHT,
                    0, 0, data, 2, 1000) != 2)
                {
                    return null;
                };
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }

        public Integer getScreenDot(int horOffset, int vertOffset)
        {
            // The offsets are passed as the command's two parameters; the reply is one two-byte
            // word.
            byte data[] = new byte[2];

            if (getUsbVer() == 10)
            {
                if (executeCommand(handle, VENDOR_GET_SCREEN_DOT,
                    horOffset, vertOffset, 1000) < 0)
                {
                    return null;
                };
                if (readCommandData(handle, data, data.length, 500) != 2)
                {
                    return null;
                }
            }
            else
            {
                if (executeCommandGetData(handle, VENDOR_GET_SCREEN_DOT,
                    horOffset, vertOffset, data, 2, 1000) != 2)
            {
                    return null;
                };
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }

        public static boolean recover(Handle handle)
        {
            String text = "INTERPRIBOR";
            int k, pos = 0;
            byte[] data = new byte[256];

            // Returns false for 0 and true for 10 without sending any command.
            int usbVersion = getUsbVer();
            if (usbVersion == 0)
            {
                return false;
            }

            if (usbVersion == 10)
            {
                return true;
            }

            // Read bytes one by one until the device returns the whole signature
            for (k = 0; k < 256; k++)
            {
                // pos is sent as the second command parameter, so each request names the signature
                // index expected next. A matching byte advances pos, and a mismatch starts over at
                // 0.
                if (executeCommandGetData(handle,
                    USB_VENDOR_RESTORE, 0, pos, data, 1, 1000) != 1)
                {
                    return false;
                }
                if (text.charAt(pos) == (char)data[0])
                {
                    pos++;
                }
                else
                {
                    pos = 0;
                }
                // At most 256 requests are made, and the whole signature must match in a row
                // within them for recover to return true.
                if (pos == text.length()) break;
            }

            return (pos == text.length()) ? true : false;
        }
    }

    /**
     * Wrapper for the product ids other than 17. Every query sends a command and reads the reply
     * in a separate call, whatever getUsbVer returns.
     */
    static class Usb00
    {
        private static final int VENDOR_CLEAR_FLASH_CHANGED = 18;
        private static final int VENDOR_GET_SCREEN_WIDTH = 100;
        private static final int VENDOR_GET_SCREEN_HEIGHT = 101;
        private static final int VENDOR_GET_SCREEN_DOT = 102;

        private Handle handle;

        public Usb00(Handle handle)
        {
            this.handle = handle;
        }

        public Boolean clearFlashChanged()
        {
            if (executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, 1000) < 0)
            {
                return null;
            }

            return new Boolean(true);
        }

        public Integer getScreenWidth()
        {
            // Up to 256 bytes may be read, but only a reply of exactly two bytes is accepted.
            byte[] data = new byte[256];

            if (executeCommand(handle, VENDOR_GET_SCREEN_WIDTH, 0, 0, 1000) < 0)
            {
                return null;
            }

            if (readCommandData(handle, data, data.length, 500) != 2)
            {
                return null;
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }

        public Integer getScreenHeight()
        {
            byte[] data = new byte[256];

            if (executeCommand(handle, VENDOR_GET_SCREEN_HEIGHT, 0, 0, 1000) < 0)
            {
                return null;
            }

            if (readCommandData(handle, data, data.length, 500) != 2)
            {
                return null;
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }

        public Integer getScreenDot(int horOffset, int vertOffset)
        {
            byte[] data = new byte[256];

            if (executeCommand(handle, VENDOR_GET_SCREEN_DOT,
                horOffset, vertOffset, 1000) < 0)
            {
                return null;
            }

            if (readCommandData(handle, data, data.length, 500) != 2)
            {
                return null;
            }

            return new Integer(makeInt(new byte[] { data[0], data[1] }));
        }
    }

    /**
     * Little-endian: byte i goes to bits 8*i, and masking with 0xff stops a negative byte from
     * sign-extending. For example, {0x34, 0x12} gives 0x1234 = 4660, and {0xff, 0x00} gives 255,
     * not -1.
     */
    private static int makeInt(byte[] data)
    {
        int result = 0;
        for (int i = 0; i < data.length; i++)
        {
            result |= ((data[i] & 0x000000ff) << (8 * i));
        }
        return result;
    }
}
