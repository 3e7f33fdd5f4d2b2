/*
 * Shows a modal progress dialog that reads the list of material names from a connected device,
 * over either USB or a serial port, and logs progress and errors into a read-only text area. The
 * constructor picks a ReadThread subclass from Global.connectionInterface and opens its
 * connection. Opening the window starts the thread. Closing the window, including through Cancel,
 * sets the shared volatile abort flag and joins the thread before hiding. The worker never touches
 * Swing components directly: it posts custom AWTEvents to the system event queue, and processEvent
 * turns them into text appends and a Cancel label change on the event dispatch thread. Outcomes
 * stay in jobDone and error for the caller to query after the modal call returns, and each stored
 * material fires the optional Changeable callback.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

class ReadDialog extends JDialog
{
    // Components
    private JPanel      mainPanel           = new JPanel();
    private JPanel      readPanel           = new JPanel();
    private JScrollPane readScrollPane      = new JScrollPane();
    private JTextArea   readTextArea        = new JTextArea();
    private JPanel      buttonsPanel        = new JPanel();
    private JButton     cancelButton        = new JButton();

    // Operation variables
    private ReadThread  readThread          = null;
    /**
     * Volatile because the event dispatch thread writes it in dialog_windowClosing while the
     * worker thread polls it inside its read loops; without it the worker might never see the
     * change and the join on close could block indefinitely.
     */
    private volatile boolean abort          = false;
    /**
     * Written by the worker in run and read through isJobDone; it is only final once the dialog
     * has closed, because closing joins the worker thread.
     */
    private boolean     jobDone             = false;
    /**
     * Zero means no error, otherwise one of the constants below; the worker may overwrite it, so
     * the last assignment wins.
     */
    private int         error               = 0;
    /**
     * Optional listener; while it is null, changed() does nothing.
     */
    private Changeable  onChange            = null;

    // Error types
    public static final int TIMEOUT_ERROR            = 1;
    public static final int WRONG_DEVICE             = 2;
    public static final int WRONG_VERSION            = 3;
    public static final int WRONG_MODEL              = 4;
    public static final int USER_ABORT               = 5;
    public static final int NOT_SUPPORTED_LANGUAGE   = 6;
    public static final int NOT_SUPPORTED_MATERIAL   = 7;

    //----------------------------------------------------------------------------------------------
    public ReadDialog(Frame frame)
    {
        super(frame);
        // Modal, so the caller's setVisible(true) blocks until dialog_windowClosing hides the
        // dialog and the worker has finished.
        setModal(true);
        // The close box must not dispose the window directly; the windowClosing handler first sets
        // abort and waits for the worker.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        setContentPane(mainPanel);
        createMainPanel();
        // Makes Enter activate Cancel, which goes through the same close path as the window's
        // close box.
        getRootPane().setDefaultButton(cancelButton);
        useLanguage();

        // Fixed size, then centred: on a 1920x1080 screen the location becomes ((1920-320)/2,
        // (1080-240)/2) = (800, 420).
        setSize(320, 240);
        validate();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(((int)(screenSize.getWidth() - getWidth())) / 2,
                    ((int)(screenSize.getHeight() - getHeight())) / 2);

        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent event)
            {
                dialog_windowOpened(event);
            }
            public void windowClosing(WindowEvent event)
            {
                dialog_windowClosing(event);
            }
        });

        // Any value other than the RS-232 constant selects the USB reader.
        if(Global.CONNECTION_INTERFACE_RS232.equals(Global.connectionInterface))
        {
            readThread = new Rs232ReadThread();
        }
        else
        {
            readThread = new UsbReadThread();
        }
        // The connection is opened here, before the dialog is shown, so isConnectionOpened already
        // gives a meaningful answer before setVisible is called.
        readThread.openConnection();
    }

    //----------------------------------------------------------------------------------------------
    private void createMainPanel()
    {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(readPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        createReadPanel();
        createButtonsPanel();
    }

    //----------------------------------------------------------------------------------------------
    private void createReadPanel()
    {
        readPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        readPanel.setLayout(new BorderLayout());
        readPanel.add(readScrollPane, BorderLayout.CENTER);

        createReadScrollPane();
    }

    //----------------------------------------------------------------------------------------------
    private void createReadScrollPane()
    {
        readScrollPane.setViewportView(readTextArea);

        createReadTextArea();
    }

    //----------------------------------------------------------------------------------------------
    private void createReadTextArea()
    {
        readTextArea.setEditable(false);
    }

    //----------------------------------------------------------------------------------------------
    private void createButtonsPanel()
    {
        BzBorder border = new BzBorder();
        border.setOuterBevelType(BzBorder.BEVEL_RAISED);
        // Compound border: a raised outer bevel around 8 pixels of empty padding on every side.
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(8, 8, 8, 8)));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(cancelButton);

        createButton(cancelButton);
    }

    //----------------------------------------------------------------------------------------------
    private void createButton(JButton button)
    {
        // Each button gets a listener that forwards to button_actionPerformed, which picks the
        // handler by event source.
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                button_actionPerformed(event);
            }
        });
    }


    //----------------------------------------------------------------------------------------------
    private void button_actionPerformed(ActionEvent event)
    {
        if(event.getSource() == cancelButton)
             cancelButton_actionPerformed(event);
    }

    //----------------------------------------------------------------------------------------------
    private void cancelButton_actionPerformed(ActionEvent event)
    {
        // Cancel does not stop the worker itself; it posts a WINDOW_CLOSING event so that the
        // close-box path runs: set abort, join the thread, hide.
        WindowEvent close = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(close);
    }

    //----------------------------------------------------------------------------------------------
    private void dialog_windowOpened(WindowEvent event)
    {
        cancelButton.requestFocus();
        // The worker starts only once the window is open, so every event it posts has a visible
        // dialog as its target.
        readThread.start();
    }

    //----------------------------------------------------------------------------------------------
    private void dialog_windowClosing(WindowEvent event)
    {
        // The flag is set before join so the worker's loops can notice it and return; join then
        // blocks the event dispatch thread until run ends. Events the worker posts in the meantime
        // wait in the queue and are handled afterwards.
        abort = true;
        try
        {
            readThread.join();
        }
        catch (InterruptedException e)
        { }
        // Runs even if join is interrupted, so the modal caller is always released.
        setVisible(false);
    }

    //----------------------------------------------------------------------------------------------
    private void useLanguage()
    {
        // Both labels come from the resource table; the Cancel label is swapped again by
        // changeCancelButtonText when the worker finishes.
        cancelButton.setText(Global.getResourceText(1001));
        setTitle(Global.getResourceText(2301));
    }

    //----------------------------------------------------------------------------------------------
    public boolean isConnectionOpened()
    {
        // Delegates to the worker: the USB reader needs a valid handle, the serial reader an
        // opened port, and the base class always answers false.
        return readThread.isConnectionOpened();
    }

    //----------------------------------------------------------------------------------------------
    public boolean isJobDone()
    {
        return jobDone;
    }

    //----------------------------------------------------------------------------------------------
    public int getError()
    {
        return error;
    }

    //----------------------------------------------------------------------------------------------
    public void processEvent(AWTEvent event)
    {
        // The worker posts its events with this dialog as the source, so they come back here on
        // the event dispatch thread and are routed by class; other events go to JDialog's normal
        // processing.
        if(event instanceof CancelButtonTextChangeEvent)
            changeCancelButtonText((CancelButtonTextChangeEvent) event);
        if(event instanceof ReadTextAreaTextAppendEvent)
            appendTextToReadTextArea((ReadTextAreaTextAppendEvent) event);
        else
            super.processEvent(event);
    }

    //----------------------------------------------------------------------------------------------
    private void changeCancelButtonText(CancelButtonTextChangeEvent event)
    {
        // The event carries no data; after the worker ends, the label is simply replaced with
        // resource text 1002.
        cancelButton.setText(Global.getResourceText(1002));
    }


    //----------------------------------------------------------------------------------------------
    private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent event)
    {
        // The payload is an Integer resource id or a literal String; null or any other type
        // appends nothing.
        if(event.resource == null)
             return;

        String text = null;
        if(event.resource instanceof Integer)
            text = Global.getResourceText(((Integer)event.resource).intValue());
        if(event.resource instanceof String)
            text = (String)event.resource;
        if(text != null)
            readTextArea.append(text);
    }

    //----------------------------------------------------------------------------------------------
    private void changed()
    {
        // Called from the worker thread inside read(), so the listener runs on that thread, not
        // the event dispatch thread.
        if(onChange != null)
        {
            onChange.changed();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void setOnChange(Changeable onChange)
    {
        this.onChange = onChange;
    }

    /**
     * Lets the inner thread classes name the outer dialog as event source, since inside them this
     * refers to the thread.
     */
    private JDialog getDialog()
    {
        return this;
    }

    /**
     * Base worker: its defaults open nothing and report the connection closed, so run skips read
     * and reports failure; the USB and serial subclasses override the connection methods and
     * read().
     */
    private class ReadThread extends Thread
    {
        public boolean isConnectionOpened()
        {
            return false;
        }

        public void openConnection()
        { }

        public void closeConnection()
        { }

        protected boolean read()
        {
            return false;
        }

        /**
         * Overload that takes an int and swallows interruption, so the wait may end early without
         * any signal to the caller.
         */
        protected void sleep(int millis)
        {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException ex)
            {
            }
        }

        /**
         * Calls read only when the connection is open, and closes the connection afterwards. If it
         * was never open, jobDone stays false and error stays 0, so only the failure and
         * interruption lines appear.
         */
        public void run()
        {
            if(isConnectionOpened())
            {
                jobDone = read();
                closeConnection();
            }

            // Posted before the summary lines, so the queue handles the label change first and the
            // result messages after it.
            Toolkit.getDefaultToolkit().getSystemEventQueue()
                   .postEvent(new CancelButtonTextChangeEvent(getDialog()));

            if(jobDone)
            {
                appendTextToReadTextArea(2315); // Job complete successfully
                appendTextToReadTextArea("\n");
            }
            else
            {
                appendTextToReadTextArea(2306); // Job failure
                appendTextToReadTextArea("\n");

                // WRONG_DEVICE and WRONG_VERSION share one message; 0 and USER_ABORT match no case
                // and add nothing between the general lines.
                switch(error)
                {
                    case TIMEOUT_ERROR:
                    {
                        appendTextToReadTextArea(2309); // Error
                        appendTextToReadTextArea(2310); // Connection timeout
                        appendTextToReadTextArea("\n");
                        break;
                    }
                    case WRONG_DEVICE:
                    case WRONG_VERSION:
                    {
                        appendTextToReadTextArea(2309); // Error
                        appendTextToReadTextArea(2311); // Wrong Board
                        appendTextToReadTextArea("\n");
                        break;
                    }
                    case WRONG_MODEL:
                    {
                        appendTextToReadTextArea(2309); // Error
                        appendTextToReadTextArea(2313); // Wrong Model
                        appendTextToReadTextArea("\n");
                        break;
                    }
                    case NOT_SUPPORTED_MATERIAL:
                    {
                        appendTextToReadTextArea(2309); // Error
                        appendTextToReadTextArea(2312); // Not supported Material
                        appendTextToReadTextArea("\n");
                        break;
                    }
                    case NOT_SUPPORTED_LANGUAGE:
                    {
                        appendTextToReadTextArea(2309); // Error
                        appendTextToReadTextArea(2307); // Not supported language
                        appendTextToReadTextArea("\n");
                        break;
                    }
                }

                appendTextToReadTextArea(2316); // Transfer interrupted
                appendTextToReadTextArea("\n");
            }
        }

        /**
         * Wraps the id in an Integer so appendTextToReadTextArea on the dialog looks up its text
         * via Global.getResourceText on the event dispatch thread.
         */
        protected void appendTextToReadTextArea(int resourceId)
        {
            ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), new
                                                                                Integer(resourceId));
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
        }

        protected void appendTextToReadTextArea(String text)
        {
            ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), text);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
        }

        /**
         * Byte 0 is a marker: 0xFF means an empty slot and yields "". Otherwise bytes 1..length-1
         * are decoded with Cp1251 for "russian" or Cp1250 for "english", and any other language
         * yields "". Example: {0x00, 'A', 'b', ' '} in English decodes "Ab " and trims to "Ab".
         */
        protected String bytesToMaterial(byte[] data, String language)
        {
            if(data[0] == (byte)0xFF)
                return "";

            String result = null;
            try
            {
                if(language.equalsIgnoreCase("russian"))
                    result = new String(data, 1, data.length-1, "Cp1251");
                if(language.equalsIgnoreCase("english"))
                    result = new String(data, 1, data.length-1, "Cp1250");
            }
            catch(UnsupportedEncodingException e) { }

            // Covers an unknown language and an unsupported charset, both of which leave result
            // null.
            if(result == null)
                result = "";
            result = result.trim();

            return result;
        }
    }

    private class UsbReadThread extends ReadThread
    {
        /**
         * The handle stays null until openConnection; the product fields stay -1 until read fills
         * them from the device.
         */
        private UsbDriverCaller.Handle handle = null;
        private Usb.Usb00 usb00 = null;
        private Usb.Usb17 usb17 = null;
        private int productId = -1;
        private int productVersion = -1;
        private int productModel = -1;

        public boolean isConnectionOpened()
        {
            // The connection counts as open only when a handle exists and reports itself valid.
            if(handle == null)
                 return false;
            return handle.isValid();
        }

        public void openConnection()
        {
            // Repeated calls are ignored while a valid handle exists.
            if(isConnectionOpened())
                 return;
            handle = Usb.open(null);
        }

        public void closeConnection()
        {
            // Closes only a valid handle, so calling it on an already closed or never opened
            // connection does nothing.
            if(isConnectionOpened())
                 Usb.close(handle);
        }

        /**
         * Steps in order: recover the binding, fetch the product specification, check id,
         * availability, version and model, then read each material slot. Any failed check returns
         * false. A failed recover or a missing specification returns without setting error, so run
         * prints only the general failure lines.
         */
        protected boolean read()
        {
            if(!isConnectionOpened())
                 return false;

            // Binding
            appendTextToReadTextArea(2302); // Binding
            boolean binded = Usb.recover(handle);
            if(!binded)
                 return false;

            // Product specification
            int[] spec = Usb.getProductSpecification(handle);
            if(spec == null)
                 return false;

            // The specification array holds id, version and model at indexes 0, 1 and 2.
            productId = spec[0];
            productVersion = spec[1];
            productModel = spec[2];

            // Check product id
            if(productId != 3 && productId != 4 && productId != 8 &&
               productId != 10 && productId != 17)
            {
                error = WRONG_DEVICE;
                closeConnection();
                return false;
            }

            // Check device available
            if(productId == 17)
            {
                // Id 17 devices must also report themselves available, and the failure is reported
                // as WRONG_DEVICE.
                usb17 = new Usb.Usb17(handle);
                if(!usb17.isDeviceAvailable())
                {
                    error = WRONG_DEVICE;
                    closeConnection();
                    return false;
                }
            }
            else
                usb00 = new Usb.Usb00(handle);

            // Check product version
            if(productVersion != 272)
            {
                error = WRONG_VERSION;
                closeConnection();
                return false;
            }

            // Check product model
            if(productModel != 1)
            {
                error = WRONG_MODEL;
                closeConnection();
                return false;
            }

            // Binding successful
            appendTextToReadTextArea(2303); // OK
            appendTextToReadTextArea("\n");

            // Language
            int language = -1;
            // Language index sent to the device: 0 for russian, 1 for english; any other name
            // stays -1 and is passed on unchanged.
            if(Global.data.language.name.equalsIgnoreCase("russian"))
                language = 0;
            if(Global.data.language.name.equalsIgnoreCase("english"))
                language = 1;

            // Material cycle
            final int count = Global.MATERIALS_COUNT;
            // The record length comes from the device; a value below 1 stops the read with error
            // still 0.
            int length = getMaterialLength();
            if(length < 1)
                return false;
            // Every one of Global.MATERIALS_COUNT slots is read in order, and a single failed slot
            // ends the whole job.
            for(int i=0; i<count; ++i)
            {
                boolean received = false;

                appendTextToReadTextArea(2314); // Receiving data
                appendTextToReadTextArea((i+1) +"... ");

                // Get materials
                String material = null;
                // At most 10 attempts per slot, where a null result counts as no answer. Abort is
                // checked only before each attempt, so a slow getMaterial call finishes first.
                // Example: nine nulls followed by a string are accepted, while ten nulls give
                // TIMEOUT_ERROR.
                for(int tries=0; tries<10; ++tries)
                {
                    if(abort)
                    {
                        error = USER_ABORT;
                        return false;
                    }
                    material = getMaterial(language, i, length);
                    if(material != null)
                    {
                        received = true;
                        break;
                    }
                }

                // Timeout reached
                if(!received)
                {
                    error = TIMEOUT_ERROR;
                    return false;
                }

                // Received
                if(material == null)
                     material = "";
                material = material.trim();
                // A name whose first character has low byte 0xFF is stored as empty, the same
                // empty-slot marker that bytesToMaterial checks.
                if(material.length() > 0 && (byte)material.charAt(0) == (byte)0xFF)
                     material = "";

                // Update list
                Data.Material m = Global.data.materialList.getItem(i);
                m.name = material;

                // Notify changed
                changed();

                // Material received
                appendTextToReadTextArea(2303); // OK
                appendTextToReadTextArea("\n");
            }

            return true;
        }

        private String getMaterial(int language, int index, int length)
        {
            // Usb17 takes the record length as an extra argument; Usb00 reads by language and
            // index only.
            if(productId == 17)
                 return usb17.getMaterial(language, index, length);
            return usb00.getMaterial(language, index);
        }

        private int getMaterialLength()
        {
            if(productId == 17)
                 return usb17.getMaterialLength();
            return usb00.getMaterialLength();
        }
    }

    private class Rs232ReadThread extends ReadThread
    {
        // Communication codes
        private static final int CC_CONNECT          = 0x0B;
        private static final int CC_ANSWER           = 0x0C;
        private static final int CC_MATERIALS_WRITE  = 0x2A;
        private static final int CC_MATERIALS_READ   = 0x29;
        private static final int CC_MATERIALS_STATUS = 0x2B;

        // Verbs
        private static final int CV_NONE             = 0;
        private static final int CV_CONNECT_INI      = 1;
        private static final int CV_CONNECT          = 2;
        private static final int CV_CONNECT_WAIT     = 3;
        private static final int CV_STATUS_INI       = 4;
        private static final int CV_STATUS           = 5;
        private static final int CV_STATUS_WAIT      = 6;
        private static final int CV_READ_INI         = 7;
        private static final int CV_READ             = 8;
        private static final int CV_READ_WAIT        = 9;
        private static final int CV_STOP             = 10;

        // Variables
        private int          verb   = CV_NONE;
        private SerialPort   serial = new SerialPort();

        public boolean isConnectionOpened()
        {
            return serial.isOpened();
        }

        public void openConnection()
        {
            try
            {
                // Serial settings: port index Global.rs232Port+1, 19200 baud, 8 data bits,
                // stop-bit code 0 and parity off. Exceptions from the setters are ignored, so
                // open() is still tried with whatever settings took effect.
                serial.setPort(Global.rs232Port+1);
                serial.setBaudRate(19200);
                serial.setByteSize(8);
                serial.setStopBits(0);
                serial.setParityEnabled(false);
                serial.setParity(0);
            }
            catch(Exception e)
            { }
            serial.open();
        }

        public void closeConnection()
        {
            // Pending data is purged before the port is closed.
            serial.purge();
            serial.close();
        }

        /**
         * Loops through the connect, status and read states until CV_STOP sets ok; an error, an
         * abort or the 10-second state timeout breaks out with ok still false. Requests and
         * replies share one 256-byte buffer, so each send overwrites the previous reply.
         */
        protected boolean read()
        {
            // Variables
            GregorianCalendar state_start = new GregorianCalendar();
            GregorianCalendar write_time = null;
            GregorianCalendar read_time = null;
            byte[] buffer = new byte[256];
            boolean ok = false;

            // Initial verb
            verb = CV_CONNECT_INI;

            // Read data
            byte material = 0;
            // Makes the header print once per material, even though timed-out requests are resent.
            boolean begin_read = true;
            int language = -1;
            // Same language index as the USB path: 0 for russian, 1 for english, -1 otherwise.
            if(Global.data.language.name.equalsIgnoreCase("russian"))
            language = 0;
            if(Global.data.language.name.equalsIgnoreCase("english"))
            language = 1;
            int material_answer_length = 0;
            int material_count = 0;
            int material_length = 0;
            int tries = 0;

            // Each pass runs one case, possibly falling through several, then checks abort, error
            // and timeout in that order.
            while(!ok)
            {

                /////////////
                // Machine //
                /////////////

                switch(verb)
                {

// Connection
                    case CV_CONNECT_INI:
                    {
                        verb = CV_CONNECT;
                        state_start = new GregorianCalendar();
                        appendTextToReadTextArea(2302); // Binding
                    }


                    case CV_CONNECT:
                    {
                        // CC_CONNECT
                        buffer[0] = CC_CONNECT;
                        serial.write(buffer, 1);
                        write_time = new GregorianCalendar();
                        verb = CV_CONNECT_WAIT;
                    }
// no break

                    case CV_CONNECT_WAIT:
                    {
                        // Read
                        int count = serial.read(buffer, buffer.length);

                        // Resend request when the answer is late
                        GregorianCalendar current_time = new GregorianCalendar();
                        // Resends once more than 100 ms have passed since the write. Example:
                        // write at t=0, check at t=150 gives 50 > 0, so verb becomes CV_CONNECT. A
                        // valid reply read in the same pass still overrides that choice.
                        current_time.add(GregorianCalendar.MILLISECOND, -100);
                        if(current_time.getTime().compareTo(write_time.getTime()) > 0)
                             verb = CV_CONNECT;

                        // Only an 18-byte reply is inspected: bytes 0-1 are the header, 4-5 the
                        // model, 6-7 the version and 8-17 one of two accepted ten-character
                        // signatures that differ only in their last three bytes. Replies of any
                        // other length or header are ignored and waiting continues.
                        if(count == 18)
                        {
                            if(buffer[0] == CC_ANSWER && buffer[1] == CC_CONNECT)
                            {
                                if( buffer[8] == 'O'  &&
                                    buffer[9] == 'N'  &&
                                    buffer[10] == 'Y' &&
                                    buffer[11] == 'X' &&
                                    buffer[12] == '-' &&
                                    buffer[13] == 'O' &&
                                    buffer[14] == 'S' &&
                                    buffer[15] == '-' &&
                                    buffer[16] == 'A' &&
                                    buffer[17] == 'P' ||
                                    buffer[8] == 'O'  &&
                                    buffer[9] == 'N'  &&
                                    buffer[10] == 'Y' &&
                                    buffer[11] == 'X' &&
                                    buffer[12] == '-' &&
                                    buffer[13] == 'O' &&
                                    buffer[14] == 'S' &&
                                    buffer[15] == ' ' &&
                                    buffer[16] == ' ' &&
                                    buffer[17] == ' ')
                                {
                                    // Checked in order signature, version, model, so the first
                                    // mismatch decides the error; any error then ends the loop at
                                    // the check after the switch.
                                    if(buffer[6] == 0x01 && buffer[7] == 0x00)
                                    {
                                        if(buffer[4] == 0x00 && buffer[5] == 0x01)
                                        {
                                            verb = CV_STATUS_INI;
                                            appendTextToReadTextArea(2303); // OK
                                            appendTextToReadTextArea("\n");
                                        }
                                        else
                                        {
                                            error = WRONG_MODEL;
                                        }
                                    }
                                    else
                                    {
                                        error = WRONG_VERSION;
                                    }
                                }
                                else
                                {
                                    error = WRONG_DEVICE;
                                }
                            }
                        }
                        break;
                    }


// Status
                    case CV_STATUS_INI:
                    {
                        // A new state, so the 10-second window starts again.
                        verb = CV_STATUS;
                        state_start = new GregorianCalendar();
                    }


                    case CV_STATUS:
                    {
                        // CC_MATERIALS_STATUS
                        buffer[0] = CC_MATERIALS_STATUS;
                        serial.write(buffer, 1);
                        write_time = new GregorianCalendar();
                        verb = CV_STATUS_WAIT;
                    }
// no break

                    case CV_STATUS_WAIT:
                    {
                        // Read
                        int count = serial.read(buffer, buffer.length);

                        // Resend request when the answer is late
                        GregorianCalendar current_time = new GregorianCalendar();
                        current_time.add(GregorianCalendar.MILLISECOND, -100);
                        if(current_time.getTime().compareTo(write_time.getTime()) > 0)
                             verb = CV_STATUS;

                        // A 4-byte status reply gives the material count and the record length. A
                        // reply is then expected to be length+6 bytes long: answer, command,
                        // language, index and flags, plus length+1 data bytes. Example: length 20
                        // means a 26-byte reply.
                        if(count == 4)
                        {
                            if(buffer[0] == CC_ANSWER && buffer[1] == CC_MATERIALS_STATUS)
                            {
                                // Save data
                                material_count = buffer[2];
                                material_length = buffer[3];
                                material_answer_length = material_length+6;
                                verb = CV_READ_INI;
                            }
                        }
                        break;
                    }


// Read
                    case CV_READ_INI:
                    {
                        verb = CV_READ;
                        state_start = new GregorianCalendar();
                    }


                    case CV_READ:
                    {
                        // CC_MATERIALS_READ
                        if(material_count <= material)
                            {
                                // Data transfer successful
                                verb = CV_STOP;
                                break;
                            }
                        else
                            {
                                buffer[0] = CC_MATERIALS_READ;
                                // Request: the command, the language index and the material index.
                                buffer[1] = (byte)language;
                                buffer[2] = material;
                                serial.write(buffer, 3);
                                write_time = new GregorianCalendar();

                                if(begin_read) // Print the header only once per material
                                {
                                    appendTextToReadTextArea(2314); // Receiving data
                                    appendTextToReadTextArea((material+1) +"... ");
                                    begin_read = false;
                                }

                                verb = CV_READ_WAIT;
                            }
                    }
// no break

                    case CV_READ_WAIT:
                    {
                        // Read
                        int count = serial.read(buffer, buffer.length);

                        // Resend request when the answer is late
                        GregorianCalendar current_time = new GregorianCalendar();
                        // Material replies are allowed 500 ms before the request is resent,
                        // compared with 100 ms for the connect and status requests.
                        current_time.add(GregorianCalendar.MILLISECOND, -500);
                        if(current_time.getTime().compareTo(write_time.getTime()) > 0)
                             verb = CV_READ;

                        // A reply is used only if its length matches exactly and it echoes the
                        // command, the language and the material index; anything else is ignored
                        // until the next resend.
                        if(count == material_answer_length)
                        {
                            if(buffer[0]==CC_ANSWER && buffer[1]==CC_MATERIALS_READ)
                            {
                                // check language
                                if(buffer[2]==language)
                                {
                                    //check material number
                                    if(buffer[3]==material)
                                    {
                                        // data received success

                                        // chek error
                                        if ((buffer[4] & 0x02)==0x02)
                                            error = NOT_SUPPORTED_MATERIAL;
                                        if ((buffer[4] & 0x01)==0x01)
                                            error = NOT_SUPPORTED_LANGUAGE;

                                        //using material
                                        if (error==0)
                                        {
                                            // extracting data
                                            byte[] data = new byte[material_length+1];
                                            for (int i=0; i<material_length+1; i++)
                                                data[i] = buffer[5+i];
                                            // and put to material list
                                            String m = bytesToMaterial(data, Global.data.language.name);
                                            // Replaces the list entry at this index with a new
                                            // Material built from the decoded name.
                                            Global.data.materialList.setItem(material, new Data.Material(m));

                                            changed();

                                            appendTextToReadTextArea(2303); // OK
                                            appendTextToReadTextArea("\n");
                                            // Re-arms the header for the next material before the
                                            // index moves on.
                                            begin_read = true;
                                            material++;
                                        }

                                        // Stops once the index reaches the list's own count;
                                        // otherwise READ_INI restarts the timer and tests the
                                        // index against the device's count.
                                        if ((error==0) && (material==Global.data.materialList.getCount()))
                                        {
                                            // Job ended success
                                            verb = CV_STOP;
                                        }
                                        else
                                        {
                                            verb = CV_READ_INI;
                                        }


                                    }
                                }
                            }
                        }
                        break;
                    }



// Stop
                    case CV_STOP:
                    {
                        // Only this state makes ok true, and the while condition ends the loop
                        // after the checks below have run.
                        ok = true;
                        break;
                    }
                }

                ///////////////////
                // Check aborted //
                ///////////////////

                if(abort)
                    error = USER_ABORT;

                if(error != 0)
                    break;

                ////////////////////
                // Check time out //
                ////////////////////

                GregorianCalendar current_time = new GregorianCalendar();
                // Times out when more than 10 s have passed since state_start. Example: the status
                // state is entered at t=0 and requests are resent every 100 ms; still no valid
                // reply at t=10.1 s gives TIMEOUT_ERROR.
                current_time.add(GregorianCalendar.SECOND, -10);
                if(current_time.getTime().compareTo(state_start.getTime()) > 0)
                {
                    error = TIMEOUT_ERROR;
                    break;
                }
            }

            return ok;
        }
    }

    //**********************************************************************************************
    private class ReadTextAreaTextAppendEvent extends AWTEvent
    {
       /**
        * The id is passed to AWTEvent, but processEvent tells the events apart by class, not by
        * id.
        */
       public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = 2019;
       /**
        * Holds an Integer resource id or a literal String, as appendTextToReadTextArea on the
        * dialog expects.
        */
       public Object resource = null;

       public ReadTextAreaTextAppendEvent(Object target, Object resource)
       {
           super(target, READ_TEXT_AREA_TEXT_APPEND_EVENT);
           this.resource = resource;
       }
    }

    //**********************************************************************************************
    private class CancelButtonTextChangeEvent extends AWTEvent
    {
       /**
        * Carries no payload; its arrival alone makes the dialog relabel Cancel.
        */
       public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = 2009;

       public CancelButtonTextChangeEvent(Object target)
       {
           super(target, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
       }
    }
}
