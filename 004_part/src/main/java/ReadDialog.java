/*
 * Shows a modal progress dialog while a background thread reads a screen image from a device on
 * RS232 or USB, chosen from Global.connectionInterface. The constructor opens the connection, and
 * the thread starts only once the window opens. The thread writes progress, error, jobDone and the
 * screen fields, and the dialog reads them back. A Swing timer copies the shared progress value
 * into the bar every 100 ms on the event thread. Cancel, the window close box and the thread
 * finishing all post a WINDOW_CLOSING event. Its handler sets abort, joins the thread, closes the
 * connection and hides the dialog, after which isJobDone, getError and the screen getters hold the
 * outcome.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

//----------------------------------------------------------------------

class ReadDialog extends JDialog
{
    /**
     * Error codes kept in error and returned by getError, where 0 means no error. The read threads
     * set them, and the cancel button sets USER_ABORT.
     */
    public static final int TIMEOUT_ERROR = 1;
    public static final int WRONG_DEVICE = 2;
    public static final int WRONG_VERSION = 3;
    public static final int WRONG_MODEL = 4;
    public static final int USER_ABORT = 5;
    public static final int DATA_CHANGED_ERROR = 6;

    private JPanel mainPanel = new JPanel();
    private JPanel progressPanel = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private JPanel buttonsPanel = new JPanel();
    private JButton cancelButton = new JButton();

    /**
     * The read thread only writes progress and never touches the bar itself; the timer copies the
     * value into the bar.
     */
    private Timer timer = null;
    private int progress = 0;
    /**
     * Holds what the thread's read() returned. It stays false when the connection was not open or
     * the read failed.
     */
    private boolean jobDone = false;
    private ReadThread readThread = null;
    private int error = 0;
    /**
     * Set by the closing handler and polled by the read loops, so they stop before join returns.
     * Volatile makes the write visible to the read thread.
     */
    private volatile boolean abort = false;

    /**
     * Filled by UsbReadThread.read. screenData has one byte per pixel, 0x00 or 0xff, row by row,
     * width*height long.
     */
    private int screenWidth;
    private int screenHeight;
    private byte[] screenData;

    //----------------------------------------------------------------------
    // Create

    public ReadDialog(Frame frame) throws HeadlessException
    {
        super(frame);
        // Closing the window does not hide it directly. It runs dialog_windowClosing, which first
        // stops the read thread and closes the connection.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        // Enter triggers cancel.
        getRootPane().setDefaultButton(cancelButton);
        useLanguage();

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

        // pack() must come before centering so that getWidth and getHeight hold the real size. For
        // example, on a 1920x1080 screen a 300x120 dialog is placed at (810, 480).
        pack();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int)(dim.getWidth() - getWidth()) / 2,
            (int)(dim.getHeight() - getHeight()) / 2);

        createTimer();
        // Any setting other than the RS232 one selects USB.
        if (Global.CONNECTION_INTERFACE_RS232.equals(Global.connectionInterface))
        {
            readThread = new Rs232ReadThread();
        }
        else
        {
            readThread = new UsbReadThread();
        }
        // The connection is made here, before the dialog is shown, so isConnectionOpened can be
        // asked before setVisible. The thread itself starts only in windowOpened.
        readThread.openConnection();
    }

    private void createMainPanel()
    {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(progressPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        createProgressPanel();
        createButtonsPanel();
    }

    private void createProgressPanel()
    {
        progressPanel.setBorder(new EmptyBorder(
            16, 16, 16, 16));
        progressPanel.setLayout(new BzCenterLayout());
        progressPanel.add(progressBar);
        createProgressBar();
    }

    private void createProgressBar()
    {
        // The range 0..100 matches the percentage the read loop stores in progress.
        progressBar.setPreferredSize(new Dimension(240, 20));
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setStringPainted(true);
    }

    private void createButtonsPanel()
    {
        BzBorder border = new BzBorder();
        border.setOuterBevelType(BzBorder.BEVEL_RAISED);
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(
            border, new EmptyBorder(8, 8, 8, 8)));

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(cancelButton);
        createButton(cancelButton);
    }

    private void createButton(JButton button)
    {
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                button_actionPerformed(event);
            }
        });
    }

    private void button_actionPerformed(ActionEvent event)
    {
        if (event.getSource() == cancelButton)
        {
            cancelButton_actionPerformed(event);
        }
    }

    private void cancelButton_actionPerformed(ActionEvent event)
    {
        // Set before posting the close so that getError reports USER_ABORT. The read thread also
        // sets USER_ABORT once it sees abort.
        error = USER_ABORT;
        closeDialog();
    }

    private void useLanguage()
    {
        setTitle(Global.getResourceText(2100));
        cancelButton.setText(Global.getResourceText(1001));
    }

    //----------------------------------------------------------------------
    // Threads

    private void createTimer()
    {
        // Fires every 100 ms on the event thread and is stopped in dialog_windowClosing.
        timer = new Timer(100, new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                timer_actionPerformed(event);
            }
        });
        timer.start();
    }

    private void timer_actionPerformed(ActionEvent event)
    {
        // The bar is updated only on change. For example, progress 37 with the bar at 37 does
        // nothing, while 38 sets the value 38 and the text "38%".
        if (progressBar.getValue() != progress)
        {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
        }
    }

    //----------------------------------------------------------------------
    // Close

    private void dialog_windowOpened(WindowEvent event)
    {
        try
        {
            // Starting here means the thread's own close event is posted only after the modal
            // dialog is on screen. Exceptions from start, such as IllegalThreadStateException for
            // an already started thread, are ignored.
            readThread.start();
        }
        catch (Exception e)
        {
        }
    }

    private void dialog_windowClosing(WindowEvent event)
    {
        // abort must be set before join. Otherwise join would wait until the read loop finishes or
        // times out on its own.
        abort = true;

        try
        {
            // Blocks the event thread until run returns, so the connection is closed only after
            // the thread has stopped using it.
            readThread.join();
        }
        catch (Exception e)
        {
        }

        readThread.closeConnection();
        timer.stop();
        // Hiding the modal dialog returns control from setVisible(true) to the code that showed
        // it.
        setVisible(false);
    }

    private void closeDialog()
    {
        // The close is posted through the system event queue rather than called directly. That
        // lets the read thread call it while the shutdown still runs on the event thread.
        WindowEvent event = new WindowEvent(this,
            WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    //----------------------------------------------------------------------
    // Public

    public boolean isConnectionOpened()
    {
        if (readThread != null)
        {
            return readThread.isConnectionOpened();
        }
        return false;
    }

    public boolean isJobDone()
    {
        return jobDone;
    }

    public int getError()
    {
        return error;
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Returns the array itself. It stays null until UsbReadThread.read gets past the width and
     * height queries.
     */
    public byte[] getScreenData()
    {
        return screenData;
    }

    //----------------------------------------------------------------------
    // ReadThread

    private class ReadThread extends Thread
    {
        /**
         * The base implementation has no connection. isConnectionOpened is false, so run skips
         * read, only closes the dialog and leaves jobDone false.
         */
        public void openConnection()
        {
        }

        public boolean isConnectionOpened()
        {
            return false;
        }

        public void closeConnection()
        {
        }

        protected boolean read()
        {
            return false;
        }

        public void run()
        {
            // Reads only on an open connection and then always posts the close event, so the
            // dialog closes on success, failure and abort alike.
            if (isConnectionOpened())
            {
            jobDone = read();
            }

            closeDialog();
        }
    }

    //----------------------------------------------------------------------
    // RS232ReadThread

    private class Rs232ReadThread extends ReadThread
    {
        private static final int CV_NONE = 0;
        private int verb = CV_NONE;
        private SerialPort serial = new SerialPort();

        public void openConnection()
        {
            // The settings are applied inside try, so an exception from one of them is ignored and
            // open is still attempted. isConnectionOpened reports whether the port opened.
            try
            {
            serial.setPort(Global.rs232Port + 1);
            serial.setBaudRate(19200);
            serial.setByteSize(8);
            serial.setStopBits(0);
            serial.setParityEnabled(false);
            serial.setParity(0);
            }
            catch (Exception e)
            {
            }

            serial.open();
        }

        public boolean isConnectionOpened()
        {
            return serial.isOpened();
        }

        public void closeConnection()
        {
            serial.close();
        }

        public boolean read()
        {
            GregorianCalendar startTime = new GregorianCalendar();
            Integer id = null;
            boolean result = false;

            // Polls until abort sets USER_ABORT or 30 seconds pass, which sets TIMEOUT_ERROR. An
            // error set beforehand also stops it.
            while (!result)
            {
                if (abort) error = USER_ABORT;
                if (error != 0) break;
                GregorianCalendar currentTime = new GregorianCalendar();
                // Taking 30 s off the current time and comparing it with the start asks whether
                // more than 30 s have elapsed. For example, a start of 12:00:00 and a current time
                // of 12:00:31 gives 12:00:01, later than the start, so the read times out.
                currentTime.add(GregorianCalendar.SECOND, -30);
                if (currentTime.getTime().compareTo(startTime.getTime()) > 0)
                {
                    error = TIMEOUT_ERROR;
                    break;
                }
            }

            return result;
        }
    }

    //----------------------------------------------------------------------
    // USBReadThread

    private class UsbReadThread extends ReadThread
    {
        /**
         * productId picks the wrapper: usb17 for id 17 and usb00 otherwise. The private helpers
         * below test the same condition, so they use whichever wrapper was created.
         */
        private UsbDriverCaller.Handle handle = null;
        private Usb.Usb00 usb00 = null;
        private Usb.Usb17 usb17 = null;
        /**
         * Each stays -1 until the product specification has been read.
         */
        private int productId = -1;
        private int productVersion = -1;
        private int productModel = -1;

        public boolean isConnectionOpened()
        {
            if (handle == null) return false;
            return handle.isValid();
        }

        public void openConnection()
        {
            // Does nothing when a valid handle already exists, so a second call keeps the current
            // connection.
            if (isConnectionOpened()) return;
            handle = Usb.open(null);
        }

        public void closeConnection()
        {
            if (isConnectionOpened())
            {
                Usb.close(handle);
            }
        }

        protected boolean read()
        {
            // recover must succeed before any other command. When getUsbVer returns 20 it runs the
            // signature handshake; otherwise it returns true.
            if (!Usb.recover(handle)) return false;

            // spec holds id, version and model in that order.
            int[] spec = Usb.getProductSpecification(handle);
            if (spec == null) return false;

            productId = spec[0];
            productVersion = spec[1];
            productModel = spec[2];

            // Supported product ids
            if (productId != 3 && productId != 4 &&
                productId != 5 && productId != 7 &&
                productId != 8 && productId != 9 &&
                productId != 10 && productId != 17)
            {
                // An unsupported id closes the connection here. Later failures leave it open for
                // dialog_windowClosing to close.
                error = WRONG_DEVICE;
                closeConnection();
                return false;
            }

            // Id 17 also needs at least one device from Usb17.DEVICES to be reported available.
            if (productId == 17)
            {
                usb17 = new Usb.Usb17(handle);
                if (!usb17.isDeviceAvailable())
                {
                    error = WRONG_DEVICE;
                    closeConnection();
                    return false;
                }
            }
            else
            {
                usb00 = new Usb.Usb00(handle);
            }

            // The version and model checks run after the wrapper is created and do not close the
            // connection.
            if (productVersion != 272)
            {
                error = WRONG_VERSION;
                return false;
            }

            if (productModel != 1)
            {
                error = WRONG_MODEL;
                return false;
            }

            // The flash-changed flag is cleared before reading. A failed command is reported as
            // TIMEOUT_ERROR, like every null reply below.
            if (clearFlashChanged() == null)
            {
                error = TIMEOUT_ERROR;
                return false;
            }

            Integer w = getScreenWidth();
            if (w == null)
            {
                error = TIMEOUT_ERROR;
                return false;
            }
            Integer h = getScreenHeight();
            if (h == null)
            {
                error = TIMEOUT_ERROR;
                return false;
            }

            screenWidth = w.intValue();
            screenHeight = h.intValue();

            boolean result = false;
            // Each reply word covers 16 vertically stacked pixels, so a 128x64 screen needs
            // 128*64/16 = 512 words.
            int[] words = new int[screenWidth * screenHeight / 16];
            int iX = 0;
            int iY = 0;
            int iP = 0;

            // Walks the screen band by band: iX runs across the width, then iY moves down 16 rows.
            // With width 128, the 129th request is (0, 16) and is stored in words[128].
            while (!result)
            {
                Integer value = getScreenDot(iX, iY);
                if (value == null)
                {
                    error = TIMEOUT_ERROR;
                    break;
                }
                // abort is checked after each reply, so a cancel waits for at most one dot
                // request.
                if (abort)
                {
                    error = USER_ABORT;
                    break;
                }

                words[iP++] = value.intValue();

                if (++iX == screenWidth)
                {
                    iX = 0;
                    iY += 16;
                }
                if (iP == words.length) result = true;
                // Float arithmetic keeps fractions until the cast. For example, 256 of 512 words
                // gives 50, and 1 of 512 gives 0.
                progress = (int)(100F * iP / words.length);
            }

            // Each read word holds a column of 16 vertical pixels
            int k;
            // Runs even when the loop stopped early. Words that were never read are still 0, so
            // their pixels stay 0x00.
            screenData = new byte[screenWidth * screenHeight];
            for (k = 0; k < screenData.length; k++)
            {
                screenData[k] = (byte)0x00;
            }
            for (int j = 0; j < words.length; j++)
            {
                for (k = 0; k < 16; k++)
                {
                    // Bit k of word j is pixel row 16*band+k in column j%width. For example, width
                    // 128, j = 130 and k = 3 give band 1, column 2 and row 19, at index 128*19+2 =
                    // 2434.
                    if ((words[j] & (1 << k)) != 0)
                    {
                        int band = j / screenWidth;
                        int column = j % screenWidth;
                        screenData[screenWidth * (16 * band + k) + column] =
                            (byte)0xff;
                    }
                }
            }

            // True only when every word was read.
            return result;
        }

        /**
         * Each helper forwards to the wrapper matching productId. A null result means the command
         * or its reply failed.
         */
        private Integer getScreenWidth()
        {
            return (productId == 17) ?
                usb17.getScreenWidth() : usb00.getScreenWidth();
        }

        private Integer getScreenHeight()
        {
            return (productId == 17) ?
                usb17.getScreenHeight() : usb00.getScreenHeight();
        }

        private Integer getScreenDot(int horOffset, int vertOffset)
        {
            return (productId == 17) ?
                usb17.getScreenDot(horOffset, vertOffset) :
                usb00.getScreenDot(horOffset, vertOffset);
        }

        private Boolean clearFlashChanged()
        {
            return (productId == 17) ?
                usb17.clearFlashChanged() : usb00.clearFlashChanged();
        }
    }
}
