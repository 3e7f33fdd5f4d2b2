/*
 * Shows a modal progress dialog while a worker thread copies a device's whole memory into
 * Global.memory over USB or RS232. It also records in Global the product and which devices are
 * connected. The constructor builds the UI, starts a 100 ms timer and opens the connection.
 * Opening the window starts the thread, whose run method calls read and then posts a
 * WINDOW_CLOSING event. The closing handler sets the shared abort flag, joins the thread, closes
 * the connection and hides the dialog. After that, isJobDone and getError report the outcome.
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

class ReadDialog extends JDialog
{
  /**
   * Codes stored in error; 0 means no error was set, so a finished read leaves error at 0 and
   * jobDone true.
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
   * Swing timer that runs on the event thread and copies the worker's progress into the bar every
   * 100 ms.
   */
  private Timer timer = null;

  /**
   * Percentage from 0 to 100, written only by the read thread and read by the timer.
   */
  private int progress = 0;

  /**
   * Holds read's return value; it stays false when the connection never opened or the read stopped
   * early.
   */
  private boolean jobDone = false;

  private ReadThread readThread = null;
  private int error = 0;

  /**
   * Set on the event thread by the closing handler and polled by the read loops, which end the
   * transfer when it becomes true.
   */
  private volatile boolean abort = false;

/**
 * Close requests are left to dialog_windowClosing, so the read thread is always stopped and joined
 * before the dialog hides. The connection is opened here, before the dialog is shown, so a caller
 * can check isConnectionOpened first.
 */
public ReadDialog(Frame owner) throws HeadlessException
{
  super(owner);

  // dialog initialization
  setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  setModal(true);
  setResizable(false);
  setContentPane(mainPanel);
  createMainPanel();
  // Enter triggers Cancel, the dialog's only button.
  getRootPane().setDefaultButton(cancelButton);
  useLanguage();

  // dialog events (processed by default handler)
  this.addWindowListener(new WindowAdapter() {
    public void windowOpened(WindowEvent e) { dialog_windowOpened(e); }
    public void windowClosing(WindowEvent e) { dialog_windowClosing(e); }} );

  // dialog packing and centering on screen
  pack();
  java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
  // Centers the packed dialog; a 1920-pixel-wide screen and a 300-pixel dialog give x = (1920 -
  // 300) / 2 = 810.
  setLocation((int)(d.getWidth() - getWidth()) / 2, (int)(d.getHeight() - getHeight()) / 2);

  // creating the read thread
  createTimer();
  // Any connection interface other than RS232 falls back to USB.
  if (Global.CONNECTION_INTERFACE_RS232.equals(Global.connectionInterface)) readThread = new Rs232ReadThread();
  else readThread = new UsbReadThread();

  readThread.openConnection();
}

// initialization methods
/////////////////////////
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
  progressPanel.setBorder(new javax.swing.border.EmptyBorder(16, 16, 16, 16));
  progressPanel.setLayout(new BzCenterLayout());
  progressPanel.add(progressBar);

  createProgressBar();
}

private void createProgressBar()
{
  progressBar.setPreferredSize(new Dimension(240, 20));
  progressBar.setMinimum(0);
  progressBar.setMaximum(100);
  progressBar.setStringPainted(true);
}

private void createButtonsPanel()
{
  BzBorder b = new BzBorder();
  b.setOuterBevelType(BzBorder.BEVEL_RAISED);
  buttonsPanel.setBorder(BorderFactory.createCompoundBorder(b,
                                                             new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
  buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
  buttonsPanel.add(cancelButton);

  createButton(cancelButton);
}

private void createButton(JButton b)
{
  b.addActionListener(new java.awt.event.ActionListener() {
    public void actionPerformed(ActionEvent e) { button_actionPerformed(e); }
  } );
}

private void button_actionPerformed(ActionEvent e)
{
  if (e.getSource() == cancelButton) cancelButton_actionPerformed(e);
}

/**
 * Records the abort first, then closes through the same WINDOW_CLOSING path as a finished read.
 */
private void cancelButton_actionPerformed(ActionEvent e)
{
  error = USER_ABORT;
  closeDialog();
}

private void useLanguage()
{
  setTitle(Global.getResourceText(2100));
  cancelButton.setText(Global.getResourceText(1001));
}

private void createTimer()
{
  timer = new Timer(100, new ActionListener() { public void actionPerformed(ActionEvent e) { timer_actionPerformed(e); } });
  timer.start();
}

private void timer_actionPerformed(ActionEvent e)
{
  // Repaints only when the value changed, since the timer fires every 100 ms whether or not
  // progress moved.
  if (progressBar.getValue() != progress) {
    progressBar.setValue(progress);
    progressBar.setString(progress + "%");
  }
}

// dialog events (processed by default handler)
//////////////////////////////////////////////

private void dialog_windowOpened(WindowEvent e)
{
  // readThread is only started once
  try { readThread.start(); } catch (Exception ex) {}
}

/**
 * The join waits for the read loop to see abort and return, so the connection is never closed
 * under a running transfer. When the thread itself posted the event, it has already returned from
 * read, so the join ends at once.
 */
private void dialog_windowClosing(WindowEvent e)
{
  abort = true;
  try { readThread.join(); } catch (Exception ex) {}
  readThread.closeConnection();
  timer.stop();
  setVisible(false);
}

/**
 * Posting the event, rather than calling the handler directly, lets the read thread request the
 * close while the handler runs on the event thread.
 */
private void closeDialog()
{
  java.awt.AWTEvent e = new java.awt.event.WindowEvent(this,
                                                       java.awt.event.WindowEvent.WINDOW_CLOSING);
  Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
}

// read methods
///////////////
public boolean isConnectionOpened()
{
  if (readThread != null) return readThread.isConnectionOpened();
  return false;
}

/**
 * Meaningful only after the dialog has closed; the value is written by the read thread.
 */
public boolean isJobDone() { return jobDone; }

public int getError() { return error; }

// USB READ THREAD (CLASS USBREADTHREAD)
////////////////////////////////////////
private class UsbReadThread extends ReadThread
{
  /**
   * The handle is obtained in openConnection and shared by the Usb00 or Usb17 helper that read
   * creates from it.
   */
  private UsbDriverCaller.Handle handle = null;
  private Usb.Usb00 usb00 = null;
  private Usb.Usb17 usb17 = null;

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
    if (isConnectionOpened()) return;
    handle = Usb.open(null);
  }

  public void closeConnection()
  {
    if (isConnectionOpened()) Usb.close(handle);
  }

  /**
   * The sequence is: recover the link, read the product specification and publish it to Global,
   * then reject unsupported ids. Next it maps the id to Global.connectedDevice, checks version and
   * model, clears the change flag and copies memory in 0x1000-byte bulks. Every failure path
   * returns false with error set.
   */
  protected boolean read()
  {
    if (!Usb.recover(handle)) return false;

    int[] productSpecification = Usb.getProductSpecification(handle);
    if (productSpecification == null) return false;
    productId = productSpecification[0];
    productVersion = productSpecification[1];
    productModel = productSpecification[2];

    // These are published before the checks below, so Global holds the id, version and model even
    // when the device is then rejected.
    Global.productId = productId;
    Global.productVersion = productVersion;
    Global.productModel = productModel;

    if ((productId != 3) && (productId != 4) && (productId != 5) && (productId != 7)
         && (productId != 8) && (productId != 9) && (productId != 10) && (productId != 17)) {
      error = WRONG_DEVICE;
      closeConnection();
      return false;
    }

    // Only id 17 uses the Usb17 helper; every other accepted id uses Usb00, and the dispatch
    // methods below pick between them by the same test.
    if (productId == 17) {
      usb17 = new Usb.Usb17(handle);
      if (!usb17.isDeviceAvailable()) {
        error = WRONG_DEVICE;
        closeConnection();
        return false;
      }
    }
    else
      usb00 = new Usb.Usb00(handle);

    // For id 17 each sub-device that answers adds its flag, so with AG and NK present
    // connectedDevice becomes DEVICE_AG | DEVICE_NK. A missing base or config address ends the
    // read with TIMEOUT_ERROR.
    if (productId == 17) {
      int connectedDevice = 0;

      // AG device
      if (usb17.isDeviceAvailable(Usb.Usb17.ONYX_AG)) {
        connectedDevice |= Global.DEVICE_AG;

        Integer agBaseAddress = usb17.getBaseAddress(Usb.Usb17.ONYX_AG);
        if (agBaseAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.agBaseAddress = agBaseAddress;


        Integer agCfgAddress = usb17.getCfgAddress(Usb.Usb17.ONYX_AG);
        if (agCfgAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.agCfgAddress = agCfgAddress;
      }

      // OS device
      if (usb17.isDeviceAvailable(Usb.Usb17.ONYX_OS)) {
        connectedDevice |= Global.DEVICE_OS;

        Integer osBaseAddress = usb17.getBaseAddress(Usb.Usb17.ONYX_OS);
        if (osBaseAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.osBaseAddress = osBaseAddress;


        Integer osCfgAddress = usb17.getCfgAddress(Usb.Usb17.ONYX_OS);
        if (osCfgAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.osCfgAddress = osCfgAddress;
      }

      // NK device
      if (usb17.isDeviceAvailable(Usb.Usb17.ONYX_NK)) {
        connectedDevice |= Global.DEVICE_NK;

        Integer nkBaseAddress = usb17.getBaseAddress(Usb.Usb17.ONYX_NK);
        if (nkBaseAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.nkBaseAddress = nkBaseAddress;


        Integer nkCfgAddress = usb17.getCfgAddress(Usb.Usb17.ONYX_NK);
        if (nkCfgAddress == null) {
          error = TIMEOUT_ERROR;
          closeConnection();
          return false;
        }
        Global.nkCfgAddress = nkCfgAddress;
      }

      Global.connectedDevice = connectedDevice;
    }
    else if (productId == 3)
      Global.connectedDevice = Global.DEVICE_AG_OS;
    else if (productId == 4)
      Global.connectedDevice = Global.DEVICE_OS;
    else if (productId == 5)
      Global.connectedDevice = Global.DEVICE_AG;
    else if (productId == 7)
      Global.connectedDevice = Global.DEVICE_NK;
    else if (productId == 8)
      Global.connectedDevice = Global.DEVICE_OS_NK;
    else if (productId == 9)
      Global.connectedDevice = Global.DEVICE_AG_NK;
    else if (productId == 10)
      Global.connectedDevice = Global.DEVICE_AG_OS_NK;

    if (productVersion != 0x0110) {
      error = WRONG_VERSION;
      return false;
    }

    if (productModel != 1) {
      error = WRONG_MODEL;
      return false;
    }

    // The change flag is cleared before the first bulk so that a later true from isFlashChanged
    // means memory changed during this copy.
    if (clearFlashChanged() == null) {
      error = TIMEOUT_ERROR;
      return false;
    }

    boolean done = false;

    Global.memory = new byte[Analyzer.getMemSize()];
    int bulkSize = 0x1000;
    int address = 0;

    while (!done) {
      byte datas[] = getBulk(address, bulkSize);

      // Abort is tested before the null check because getBulk also returns null on abort, and the
      // error must read USER_ABORT rather than TIMEOUT_ERROR.
      if (abort) {
        error = USER_ABORT;
        break;
      }

      if (datas == null) {
        error = TIMEOUT_ERROR;
        break;
      }

      Boolean flashChanged = isFlashChanged();
      if (flashChanged == null) {
        error = TIMEOUT_ERROR;
        break;
      }
      else if (flashChanged) {
        error = DATA_CHANGED_ERROR;
        break;
      }

      for (int i = 0; i < bulkSize; i++)
        Global.memory[address + i] = datas[i];
      address += bulkSize;

      // Completion needs the address to land exactly on the memory length. If the memory were
      // 0x10000 bytes, the first bulk gives progress = 4096 * 100 / 65536 = 6 after truncation.
      if (address == Global.memory.length) done = true;
      progress = (int)(address * 100.0F / Global.memory.length);
    }

    return done;
  }

  /**
   * With maxSize equal to pSize, each call sends one bulk request: set the size, start at the
   * address, then gather reads until blockSize bytes have arrived. Returns null when a command
   * fails, on abort, or on a read error other than the retried one.
   */
  public byte[] getBulk(int pAddress, int pSize)
  {
    int size = pSize;
    int maxSize = pSize;

    int address = pAddress;
    byte[] result = new byte[size];
    byte[] datas = new byte[size];
    int received = 0;

    while (received < size) {
      int blockSize = (size - received >= maxSize) ? maxSize : size - received;

      if (setBulkSize(blockSize) == false) return null;
      if (startBulk(address) == false) return null;

      int blockReceived = 0;
      while (blockReceived < blockSize) {

        if (abort) return null;

        // Each read waits up to 500 with the buffer as its limit; a return of 0 adds nothing and
        // the loop reads again.
        int r = Usb.read(handle, datas, datas.length, 500);
        if (r < 0) {
          // only a read timeout is retried
          if (Usb.getError() != 500) return null;
          continue;
        }

        for (int i = 0; i < r; i++) {
          // Bytes beyond the requested block in one read are discarded.
          if (blockReceived == blockSize) break;
          result[received + blockReceived++] = datas[i];
        }
      }

      received += blockSize;
      address += blockSize;
    }

    return result;
  }

  private Boolean clearFlashChanged()
  {
    // These helpers depend on read having already created usb17 or usb00 for the current
    // productId.
    if (productId == 17) return usb17.clearFlashChanged();
    return usb00.clearFlashChanged();
  }

  private Boolean isFlashChanged()
  {
    if (productId == 17) return usb17.isFlashChanged();
    return usb00.isFlashChanged();
  }

  private boolean setBulkSize(int size)
  {
    if (productId == 17) return usb17.setBulkSize(size);
    return usb00.setBulkSize(size);
  }

  private boolean startBulk(int address)
  {
    if (productId == 17) return usb17.startBulk(address);
    return usb00.startBulk(address);
  }
}

// RS232 READ THREAD (CLASS RS232READTHREAD)
////////////////////////////////////////////
private class Rs232ReadThread extends ReadThread
{
  /**
   * The first reply byte is CC_ANSWER and the second echoes the command it answers.
   */
  private final static int CC_CONNECT       = 0x0B;
  private final static int CC_ANSWER        = 0x0C;
  private final static int CC_MEM_READ      = 0x15;

  private final static int CV_NONE          = 0;
  private final static int CV_CONNECT_INI   = 1;
  private final static int CV_CONNECT       = 2;
  private final static int CV_CONNECT_WAIT  = 3;
  private final static int CV_READ_INI      = 4;
  private final static int CV_READ          = 5;
  private final static int CV_READ_WAIT     = 6;
  private final static int CV_STOP          = 7;

  /**
   * State of the loop in read. The INI states reset the 30-second watchdog and fall through to the
   * send state, which falls through to its wait state, so one pass can initialize, send and
   * receive.
   */
  private int verb = CV_NONE;

  private SerialPort serial = new SerialPort();

  public void openConnection()
  {
    try {
      // Setter exceptions are swallowed so that open is still attempted with whatever settings
      // were applied.
      serial.setPort(Global.rs232Port + 1);
      serial.setBaudRate(19200);
      serial.setByteSize(8);
      serial.setStopBits(0);
      serial.setParityEnabled(false);
      serial.setParity(0);
    }
    catch (Exception e) { }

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

  /**
   * Runs the connect handshake and then requests 128-byte blocks until memory is full. A state is
   * resent when its reply is late: 50 ms for connect, 500 ms for reads. The read fails with
   * TIMEOUT_ERROR after 30 seconds without progress.
   */
  public boolean read()
  {
    GregorianCalendar dateConnect = new GregorianCalendar();
    GregorianCalendar dateEnvoi = null;
    GregorianCalendar dateReceive = null;
    int address = 0;
    byte[] datas = new byte[256];
    int memAdr = 0;
    boolean done = false;

    verb = CV_CONNECT_INI;
    // An RS232 device reports no product id and always has the A00 layout, so an id left by an
    // earlier USB read (17 in particular) must not choose the memory size and layout.
    Global.productId = -1;
    Global.memory = new byte[Analyzer.getMemSize()];

    while (!done) {

      switch (verb) {
        case CV_STOP:
          done = true;
        break;

        case CV_CONNECT_INI:
          dateConnect = new GregorianCalendar();
          verb = CV_CONNECT;

        case CV_CONNECT:
          datas[0] = CC_CONNECT;
          serial.write(datas, 1);
          dateEnvoi = new GregorianCalendar();
          verb = CV_CONNECT_WAIT;

        case CV_CONNECT_WAIT:
          int n = serial.read(datas, datas.length);
          dateReceive = new GregorianCalendar();
          dateReceive.add(GregorianCalendar.MILLISECOND, -50);
          // When more than 50 ms have passed since the send, the next pass resends. The reply just
          // read is still examined in this pass.
          if (dateReceive.getTime().compareTo(dateEnvoi.getTime()) > 0) verb = CV_CONNECT;

          // A connect reply is exactly 18 bytes; bytes 8 to 17 hold a device name, and it must
          // match one of three names.
          if (n != 18) break;

          if (datas[8] == 'O' && datas[9] == 'N' && datas[10] == 'Y' && datas[11] == 'X'
              && datas[12] == '-' && datas[13] == 'A' && datas[14] == 'P' && datas[15] == ' '
              && datas[16] == ' ' && datas[17] == ' ')
            Global.connectedDevice = Global.DEVICE_AG;
          else if (datas[8] == 'O' && datas[9] == 'N' && datas[10] == 'Y' && datas[11] == 'X'
                   && datas[12] == '-' && datas[13] == 'O' && datas[14] == 'S' && datas[15] == ' '
                   && datas[16] == ' ' && datas[17] == ' ')
            Global.connectedDevice = Global.DEVICE_OS;
          else if (datas[8] == 'O' && datas[9] == 'N' && datas[10] == 'Y' && datas[11] == 'X'
                   && datas[12] == '-' && datas[13] == 'O' && datas[14] == 'S' && datas[15] == '-'
                   && datas[16] == 'A' && datas[17] == 'P')
            Global.connectedDevice = Global.DEVICE_AG_OS;
          else {
            error = WRONG_DEVICE;
            break;
          }

          // Bytes 0 and 1 must be the answer header for CONNECT, bytes 6 and 7 the version 1, 0,
          // and bytes 4 and 5 the model 0, 1. A bad header only waits for another reply.
          if (datas[0] != CC_ANSWER || datas[1] != CC_CONNECT) break;

          if (datas[6] != 1 || datas[7] != 0) {
            error = WRONG_VERSION;
            break;
          }

          if (datas[4] == 0 && datas[5] == 1) verb = CV_READ_INI;
          else error = WRONG_MODEL;
        break;

        case CV_READ_INI:
          verb = CV_READ;
          dateConnect = new GregorianCalendar();

        case CV_READ:
          datas[0] = CC_MEM_READ;
          // The address goes low byte first. For 384 that is 128, which becomes -128 as a byte,
          // then 1; the reply check casts the same way, so the comparison matches.
          datas[1] = (byte)(address % 256);
          datas[2] = (byte)(address / 256);
          serial.write(datas, 3);
          dateEnvoi = new GregorianCalendar();
          verb = CV_READ_WAIT;

        case CV_READ_WAIT:
          int nb = serial.read(datas, datas.length);
          dateReceive = new GregorianCalendar();
          dateReceive.add(GregorianCalendar.MILLISECOND, -500);
          if (dateReceive.getTime().compareTo(dateEnvoi.getTime()) > 0) verb = CV_READ;

          // Replies for any other command or address are dropped, so a late answer to an earlier
          // request cannot be stored at the wrong place. A reply shorter than the 5 header bytes
          // and 128 data bytes is dropped too, and the block is requested again.
          if (nb < 5 + 128 || datas[0] != CC_ANSWER || datas[1] != CC_MEM_READ || datas[2] != (byte)(address % 256) || datas[3] != (byte)(address / 256))
            break;

          // A nonzero status byte in an otherwise matching reply ends the read with
          // DATA_CHANGED_ERROR.
          if (datas[4] != 0) {
            error = DATA_CHANGED_ERROR;
            break;
          }

          // Every reply kept carries 128 data bytes after the 5 header bytes, so memAdr and the
          // address stay in step.
          for (int i = 5; i < nb; i++) Global.memory[memAdr++] = datas[i];
          address += 128;
          verb = (address == Global.memory.length) ? CV_STOP : CV_READ;
          // Each accepted block restarts the 30-second watchdog, so only a stall, not a long
          // transfer, times out.
          dateConnect = new GregorianCalendar();

          // With a 32768-byte memory, the first block gives 128 * 100 / 32768 = 0.39, stored as 0.
          progress = (int)(address * 100. / Global.memory.length);
        break;
      }

      // Any error set in the switch, including WRONG_DEVICE, WRONG_VERSION and WRONG_MODEL, ends
      // the loop here with done still false.
      if (abort) error = USER_ABORT;
      if (error != 0) break;

      dateReceive = new GregorianCalendar();
      dateReceive.add(GregorianCalendar.SECOND, -30);
      // The watchdog measures from dateConnect, which is reset when connecting starts, when
      // reading starts and after each block.
      if (dateReceive.getTime().compareTo(dateConnect.getTime()) > 0) {
        error = TIMEOUT_ERROR;
        break;
      }
    }

    return done;
  }
}

// READ THREAD (CLASS READTHREAD)
/////////////////////////////////
private class ReadThread extends Thread
{
  /**
   * No-op defaults that the USB and RS232 subclasses override.
   */
  public void openConnection() { }
  public boolean isConnectionOpened() { return false; }
  public void closeConnection() { }

  protected boolean read() { return false; }

  /**
   * The dialog is closed even when the connection never opened. In that case read is skipped,
   * jobDone stays false and error stays 0.
   */
  public void run()
  {
    if (isConnectionOpened()) jobDone = read();
    closeDialog();
  }
}

}
