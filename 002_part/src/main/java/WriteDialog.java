/*
 * Shows a modal progress dialog while a background thread sends the names in Global.data.objList
 * to a device, over RS-232 or USB as chosen by Global.connectionInterface. The constructor opens
 * the connection, the window-opened handler starts the worker, and the closing handler sets abort,
 * waits for the worker to end and hides the dialog. The worker never touches Swing components
 * itself; it posts custom AWTEvents with the dialog as source, and processEvent handles them on
 * the event thread to append text or relabel the button. The worker leaves its outcome in jobDone
 * and error for the caller to read after the dialog closes.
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
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

@SuppressWarnings(value = {"serial", "unchecked"})

class WriteDialog extends JDialog {

  private JPanel mainPanel = new JPanel();
  private JPanel readPanel = new JPanel();
  private JScrollPane readScrollPane = new JScrollPane();
  // Read-only log that the worker fills only through append events.
  private JTextArea readTextArea = new JTextArea();
  private JPanel buttonsPanel = new JPanel();
  private JButton cancelButton = new JButton();

  // Chosen once in the constructor; the subclass decides how isConnectionOpened, openConnection,
  // closeConnection and write behave.
  private WriteThread writeThread = null;
  // Set on the event thread by the closing handler and polled by the worker between attempts,
  // hence volatile.
  private volatile boolean abort = false;
  // Written by the worker in run; callers read it through isJobDone after the modal dialog
  // returns, by which time the closing handler's join has waited for the worker.
  private boolean jobDone = false;
  // Zero means no error; otherwise one of the codes below, set by the worker and used by run to
  // pick the failure message.
  private int error = 0;

  public static final int TIMEOUT_ERROR = 1;  // таймаут
  public static final int WRONG_DEVICE = 2;  // неверный тип устройства
  public static final int WRONG_VERSION = 3;  // неверная версия устройства
  public static final int WRONG_MODEL = 4;  // неверная модель устройства
  public static final int USER_ABORT = 5;  // прервано пользователем
  public static final int NOT_SUPPORTED_LANGUAGE = 6;  // язык не поддерживается устройством
  public static final int NOT_SUPPORTED_MATERIAL = 7;  // тип материала не поддерживается устройством

  // Builds the UI, centers the dialog and opens the connection at once, so a caller can check
  // isConnectionOpened before showing it. Being modal, setVisible(true) blocks the caller until
  // the closing handler hides the dialog.
  public WriteDialog(Frame parent) {
    super(parent);

    this.setModal(true);
    // Closing is left to dialog_windowClosing, which must stop the worker before hiding.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // настройка основной панели
    this.setContentPane(mainPanel);
    this.createMainPanel();

    // настройка другого
    this.getRootPane().setDefaultButton(this.cancelButton);
    // Sets the button and title text from resource keys.
    this.useLanguage();
    this.setSize(320, 240);
    this.validate();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers on screen: with a 1920x1080 screen and the 320x240 size the top-left corner is (800,
    // 420).
    this.setLocation((int) (screenSize.getWidth() - this.getWidth()) / 2,
                (int) (screenSize.getHeight() - this.getHeight()) / 2);

    this.addWindowListener(new WindowAdapter() {

      public void windowOpened(WindowEvent e) {
        dialog_windowOpened(e);
      }

      public void windowClosing(WindowEvent e) {
        dialog_windowClosing(e);
      }

    });

    // Any value other than the RS-232 constant selects the USB worker.
    if (Global.CONNECTION_INTERFACE_RS232.equals(Global.connectionInterface)) writeThread = new Rs232WriteThread();
                                          else writeThread = new UsbWriteThread();

    // Opened before the dialog is shown; run later skips write entirely when the connection is not
    // open.
    writeThread.openConnection();
  }

  private void createMainPanel() {
    this.mainPanel.setLayout(new BorderLayout());

    this.mainPanel.add(this.readPanel, BorderLayout.CENTER);
    this.mainPanel.add(this.buttonsPanel, BorderLayout.SOUTH);

    this.createReadPanel();
    this.createButtonsPanel();
  }

  private void createReadPanel() {
    // настройка панели
    readPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    readPanel.setLayout(new BorderLayout());

    readPanel.add(this.readScrollPane, BorderLayout.CENTER);

    // настройка других компонентов
    this.createReadScrollPane();
  }

  private void createReadScrollPane() {
    this.readScrollPane.setViewportView(this.readTextArea);

    // настройка других компонентов
    this.createReadTextArea();
  }

  private void createReadTextArea() {
    readTextArea.setEditable(false);
  }

  private void createButtonsPanel() {
    BzBorder innerBevelBorder = new BzBorder();
    innerBevelBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
    buttonsPanel.setBorder(BorderFactory.createCompoundBorder(
        innerBevelBorder,
        new EmptyBorder(8, 8, 8, 8)));
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonsPanel.add(this.cancelButton);

    // настройка других компонентов
    this.createButton(this.cancelButton);
  }

  private void createButton(JButton button) {

    button.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        button_actionPerformed(e);
      }
    });
  }

  // Buttons share this listener and are told apart by event source; only the cancel button is
  // handled.
  private void button_actionPerformed(ActionEvent e) {

    if (e.getSource() == this.cancelButton) {
      this.cancelButton_actionPerformed(e);
    }
  }

  // Posts WINDOW_CLOSING instead of closing directly, so the button and the window's close control
  // both go through dialog_windowClosing.
  private void cancelButton_actionPerformed(ActionEvent e) {
    WindowEvent we = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(we);
  }

  // The worker starts only when the window opens, so everything it posts arrives while the dialog
  // is showing.
  private void dialog_windowOpened(WindowEvent e) {
    this.cancelButton.requestFocus();
    this.writeThread.start();
  }

  // Runs on the event thread. Setting abort makes the worker give up at its next check; join then
  // blocks this thread until run has returned, so jobDone and error are final when the dialog
  // hides. Events the worker posted meanwhile stay queued until this handler returns.
  private void dialog_windowClosing(WindowEvent e) {
    this.abort = true;

    try {
      this.writeThread.join();
    } catch (InterruptedException ex) {
    }

    this.setVisible(false);
  }

  private void useLanguage() {
    this.cancelButton.setText(Global.getResourceText(1001));
    this.setTitle(Global.getResourceText(2300));
  }

  public boolean isConnectionOpened() {
    return this.writeThread.isConnectionOpened();
  }

  public boolean isJobDone() {
    return this.jobDone;
  }

  public int getError() {
    return this.error;
  }

  // Receives the events the worker posts to the system event queue; their ids sit above
  // AWTEvent.RESERVED_ID_MAX, outside the range AWT uses for its own events. Append events stop
  // here, while every other event, the button text event included, also goes on to the JDialog
  // handling.
  public void processEvent(AWTEvent e) {
    if (e instanceof CancelButtonTextChangeEvent) {
      this.changeCancelButtonText((CancelButtonTextChangeEvent) e);
    }

    if (e instanceof ReadTextAreaTextAppendEvent) {
      this.appendTextToReadTextArea((ReadTextAreaTextAppendEvent) e);
    } else {
      super.processEvent(e);
    }
  }

  private void changeCancelButtonText(CancelButtonTextChangeEvent e) {
    // The event carries no data; the button always gets resource text 1002.
    this.cancelButton.setText(Global.getResourceText(1002));
  }

  // The payload is either a resource key, turned into text through Global.getResourceText, or
  // literal text; null and other types are dropped. Text is appended with no separator, so the
  // worker posts newlines itself.
  private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent e) {
    if (e.resource == null) return;
    String text = null;

    if (e.resource instanceof Integer) {
      text = Global.getResourceText(((Integer) e.resource).intValue());
    }

    if (e.resource instanceof String) {
      text = (String) e.resource;
    }

    if (text != null) this.readTextArea.append(text);
  }

  // Gives the worker classes the outer dialog to use as event source.
  private JDialog getDialog() {
    return WriteDialog.this;
  }

  private class CancelButtonTextChangeEvent extends AWTEvent {

    public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;

    public CancelButtonTextChangeEvent(Object source) {
      super(source, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
    }

  }

  private class ReadTextAreaTextAppendEvent extends AWTEvent {

    public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = AWTEvent.RESERVED_ID_MAX + 20;

    public Object resource = null;

    public ReadTextAreaTextAppendEvent(Object source, Object resource) {
      super(source, READ_TEXT_AREA_TEXT_APPEND_EVENT);
      this.resource = resource;
    }

  }

  // Base worker: its hooks report no connection and a failed write, and the two subclasses
  // override them. run holds the shared sequence: write, close, relabel the button, then report
  // the outcome.
  private class WriteThread extends Thread {

    public boolean isConnectionOpened() {
      return false;
    }

    public void openConnection() {
    }

    public void closeConnection() {
    }

    protected boolean write() {
      return false;
    }

    public void run() {

      // When the connection never opened, write is skipped, jobDone stays false and error stays 0,
      // so only the general failure lines appear.
      if (this.isConnectionOpened()) {
        WriteDialog.this.jobDone = this.write();
        this.closeConnection();
      }

      // Posted whether or not the write succeeded.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
          new CancelButtonTextChangeEvent(WriteDialog.this.getDialog()));

      if (WriteDialog.this.jobDone) {
        this.appendTextToReadTextArea(2305);
        this.appendTextToReadTextArea("\n");
      }
      else {
        this.appendTextToReadTextArea(2306);
        this.appendTextToReadTextArea("\n");

        // Adds one extra line chosen by error code; USER_ABORT and 0 add nothing here.
        // WRONG_VERSION and WRONG_DEVICE share one message.
        switch (WriteDialog.this.error) {
          case WriteDialog.NOT_SUPPORTED_MATERIAL:  // тип материала не поддерживается устройством
            this.appendTextToReadTextArea(2309);
            this.appendTextToReadTextArea(2312);
            this.appendTextToReadTextArea("\n");
            break;

          case WriteDialog.NOT_SUPPORTED_LANGUAGE:  // язык не поддерживается устройством
            this.appendTextToReadTextArea(2309);
            this.appendTextToReadTextArea(2307);
            this.appendTextToReadTextArea("\n");
            break;

          case WriteDialog.TIMEOUT_ERROR:  // таймаут
            this.appendTextToReadTextArea(2309);
            this.appendTextToReadTextArea(2310);
            this.appendTextToReadTextArea("\n");
            break;

          case WriteDialog.WRONG_VERSION:  // неверная версия
          case WriteDialog.WRONG_DEVICE:  // неверный тип устройства
            this.appendTextToReadTextArea(2309);
            this.appendTextToReadTextArea(2311);
            this.appendTextToReadTextArea("\n");
            break;

          case WriteDialog.WRONG_MODEL:  // неверная модификация.
            this.appendTextToReadTextArea(2309);
            this.appendTextToReadTextArea(2313);
            this.appendTextToReadTextArea("\n");
            break;
        }

        this.appendTextToReadTextArea(2308);
        this.appendTextToReadTextArea("\n");
      }

    }

    /**
     * Swallows interruption, so a pause can end early without notice.
     */
    protected void sleep(int milliseconds) {

      try {
        Thread.sleep(milliseconds);
      } catch (InterruptedException e) {}
    }

    /**
     * Both overloads post an append event instead of touching the text area from this thread.
     */
    protected void appendTextToReadTextArea(int resourceKey) {
      ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(
                    WriteDialog.this.getDialog(), Integer.valueOf(resourceKey));
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    protected void appendTextToReadTextArea(String text) {
      ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(
                      WriteDialog.this.getDialog(), text);
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /**
     * Builds a block of maxLen + 1 bytes: a length byte followed by the name encoded as Cp1251 for
     * "russian" or Cp1250 for "english", cut to maxLen bytes and padded with spaces. For name
     * "ABC", maxLen 8 and language "english" the result is 3, the three encoded letters, then five
     * 0x20 bytes.
     */
    protected byte[] objToBytes(String name, int maxLen, String language) {
      byte[] result = new byte[maxLen + 1];
      // 0xff in the first byte marks an empty name; in that case the remaining bytes stay zero.
      result[0] = (byte) 0xff;

      if (name.length() == 0) return result;

      for (int k = 1; k < result.length; k++) {
        result[k] = (byte) 0x20;  // space
      }

      byte[] bytes = null;

      try {
        // Any other language leaves bytes null, so the block keeps the 0xff marker in front of a
        // row of spaces.
        if (language.equalsIgnoreCase("russian")) {
          bytes = name.getBytes("Cp1251");
        }
        if (language.equalsIgnoreCase("english")) {
          bytes = name.getBytes("Cp1250");
        }
      } catch (UnsupportedEncodingException e) {}

      if (bytes != null) {
        int nameLen = maxLen;
        if (nameLen > bytes.length) nameLen = bytes.length;

        for (int k = 0; k < nameLen; k++) {
          result[k + 1] = bytes[k];
        }
        // The length byte counts encoded bytes, not characters.
        result[0] = (byte) nameLen;
      }

      return result;
    }

  }

  // USB worker: talks to the device through the Usb wrapper classes, using Usb17 for product id 17
  // and Usb00 for the other accepted ids.
  private class UsbWriteThread extends WriteThread {

    private UsbDriverCaller.Handle handle = null;
    private Usb.Usb00 usb00 = null;
    private Usb.Usb17 usb17 = null;
    private int productId = -1;
    private int productVersion = -1;
    private int productModel = -1;

    private UsbWriteThread() {}

    /**
     * A handle counts as open only while it reports itself valid.
     */
    public boolean isConnectionOpened() {
      if (this.handle == null) return false;
      return this.handle.isValid();
    }

    /**
     * Passes null to Usb.open; if the handle it returns is null or invalid, isConnectionOpened
     * stays false.
     */
    public void openConnection() {
      if (!this.isConnectionOpened()) {
        this.handle = Usb.open(null);
      }
    }

    public void closeConnection() {
      if (this.isConnectionOpened()) {
        Usb.close(this.handle);
      }
    }

    /**
     * Checks the device, reads the per-object length once, then writes four names with up to 10
     * tries each. Failures return false with error set, except an unopened connection, a failed
     * recover or missing product data, which leave error unchanged.
     */
    protected boolean write() {
      if (!this.isConnectionOpened()) return false;

      this.appendTextToReadTextArea(2302);

      if (!Usb.recover(this.handle)) return false;

      // The array gives id, version and model in elements 0, 1 and 2.
      int[] p = Usb.getProductSpecification(this.handle);
      if (p == null) return false;

      this.productId = p[0];
      this.productVersion = p[1];
      this.productModel = p[2];

      // Only ids 3, 5, 9, 10 and 17 pass; any other id ends with WRONG_DEVICE.
      if (this.productId != 3 &&
          this.productId != 5 &&
          this.productId != 9 &&
          this.productId != 10 &&
          this.productId != 17) {  //  wrong device
        WriteDialog.this.error = WriteDialog.WRONG_DEVICE;
        this.closeConnection();
        return false;
      }

      // Id 17 must also report the device available, else the attempt ends with WRONG_MODEL before
      // version and model are checked.
      if (this.productId == 17) {
        this.usb17 = new Usb.Usb17(this.handle);
        if (!this.usb17.isDeviceAvailable()) {
          WriteDialog.this.error = WriteDialog.WRONG_MODEL;
          this.closeConnection();
          return false;
        }
      }
      else {
        this.usb00 = new Usb.Usb00(this.handle);
      }

      // Both wrapper kinds require version 0x0110 and model 0x0001.
      if (this.productVersion != 0x0110) {  //  wrong version
        WriteDialog.this.error = WriteDialog.WRONG_VERSION;
        this.closeConnection();
        return false;
      }

      if (this.productModel != 0x0001) {  //  wrong model
        WriteDialog.this.error = WriteDialog.WRONG_MODEL;
        this.closeConnection();
        return false;
      }

      this.appendTextToReadTextArea(2303);
      this.appendTextToReadTextArea("\n");

      // 0 for "russian", 1 for "english", -1 for any other language name; passed unchanged to the
      // wrapper.
      int language = -1;  // common

      if (Global.data.language.name.equalsIgnoreCase("russian")) language = 0;
      if (Global.data.language.name.equalsIgnoreCase("english")) language = 1;

      // получение длины одного пакета заданий
      boolean ok = false;
      int len = 0;

      // A negative length counts as a failed try; after 10 of them the attempt ends with
      // TIMEOUT_ERROR. abort is checked before each try.
      for (int k = 0; k < 10; k++) {  // max 10 retries
        if (WriteDialog.this.abort) {
          WriteDialog.this.error = WriteDialog.USER_ABORT;
          return false;
        }

        len = this.getObjectLength();

        if (len >= 0) {
          ok = true;
          break;
        }
      }

      if (!ok) {
        WriteDialog.this.error = WriteDialog.TIMEOUT_ERROR;
        return false;
      }

      // запись заданий в устройство
      int maxObjCount = 4;

      // Writes a fixed four entries, items 0 to 3 of objList, each with the length read above.
      for (int k = 0; k < maxObjCount; k++) {
        this.sleep(100);
        ok = false;

        String commonName = Global.data.objList.getItem(k).name;
        this.appendTextToReadTextArea(2304);
        this.appendTextToReadTextArea(String.valueOf(k + 1) + "... ");

        // Same pattern as the length read: up to 10 tries, abort checked before each,
        // TIMEOUT_ERROR if none succeeds.
        for (int m = 0; m < 10; m++) {
          if (WriteDialog.this.abort) {
            WriteDialog.this.error = WriteDialog.USER_ABORT;
            return false;
          }

          if (this.setObject(commonName, len, language, k)) {
            ok = true;
            break;
          }
        }

        if (!ok) {
          WriteDialog.this.error = WriteDialog.TIMEOUT_ERROR;
          return false;
        }

        this.appendTextToReadTextArea(2303);
        this.appendTextToReadTextArea("\n");
      }

      return true;
    }

    /**
     * Routes by productId, so it relies on write having built the wrapper that matches it.
     */
    private boolean setObject(String name, int maxLen, int lng, int index) {
      if (this.productId == 17) {
        return this.usb17.setObj(name, maxLen, lng, index);

      } else {
        return this.usb00.setObject(name, maxLen, lng, index);
      }
    }

    /**
     * Same routing as setObject.
     */
    private int getObjectLength() {
      if (this.productId == 17) {
        return this.usb17.getObjLength();

      } else {
        return this.usb00.getObjectLength();
      }
    }

  }

  // RS-232 worker: runs a state machine of connect, then status, then one write per object. CC_
  // constants are command codes sent as the first byte and echoed in replies after CC_ANSWER; CV_
  // constants are the states.
  private class Rs232WriteThread extends WriteThread {

    private static final int CC_CONNECT = 0x0b;
    private static final int CC_ANSWER = 0x0c;
    private static final int CC_OBJECT_WRITE = 0x20;
    private static final int CC_OBJECT_READ = 0x1f;
    private static final int CC_OBJECTS_STATUS = 0x21;

    private static final int  CV_NONE = 0x00;
    private static final int  CV_CONNECT_INI = 0x01;
    private static final int  CV_CONNECT = 0x02;
    private static final int  CV_CONNECT_WAIT = 0x03;
    private static final int  CV_STATUS_INI = 0x04;
    private static final int  CV_STATUS = 0x05;
    private static final int  CV_STATUS_WAIT = 0x06;
    private static final int  CV_WRITE_INI = 0x07;
    private static final int  CV_WRITE = 0x08;
    private static final int  CV_WRITE_WAIT = 0x09;
    private static final int  CV_STOP = 0x0a;

    /**
     * Current state; write sets it to CV_CONNECT_INI before looping.
     */
    private int verb = CV_NONE;
    private SerialPort serial = new SerialPort();

    private Rs232WriteThread() {}

    public boolean isConnectionOpened() {
      return this.serial.isOpened();
    }

    /**
     * Exceptions from the port setters are ignored and open is tried anyway; the port number is
     * Global.rs232Port plus one.
     */
    public void openConnection() {
      try {
        serial.setPort(Global.rs232Port + 1);
        serial.setBaudRate(19200);
        serial.setByteSize(8);
        serial.setStopBits(0);
        serial.setParityEnabled(false);
        serial.setParity(0);
      } catch (Exception e) {
      }

      serial.open();
    }

    /**
     * Purges the port buffers before closing.
     */
    public void closeConnection() {
      serial.purge();
      serial.close();
    }

    /**
     * Loops until CV_STOP sets done, or an error, abort or stage timeout breaks out; the result is
     * done, so any break before CV_STOP yields false. Cases fall through on purpose: an _INI state
     * resets stageStart and drops into the send state, which sends once and drops into the wait
     * state, all in one pass.
     */
    protected boolean write() {
      // start of the current stage, for the 10 seconds timeout
      GregorianCalendar stageStart = new GregorianCalendar();
      // time of the last request sent
      GregorianCalendar sendTime = null;
      // Shared 256-byte buffer for every frame sent and every reply read.
      byte[] bt = new byte[256];
      boolean done = false;
      this.verb = CV_CONNECT_INI;
      // Index of the next object to write; the device echoes it in its reply.
      byte objIndex = 0;
      boolean needMessage = true;
      int language = -1;

      if (Global.data.language.name.equalsIgnoreCase("russian")) language = 0;
      if (Global.data.language.name.equalsIgnoreCase("english")) language = 1;

      // Per-object data length and object count, both taken from the status reply.
      byte objLen = 0;
      byte objCount = 0;

      while (!done) {
        switch (this.verb) {
          case CV_CONNECT_INI:
            this.verb = CV_CONNECT;
            stageStart = new GregorianCalendar();
            this.appendTextToReadTextArea(2302);
          case CV_CONNECT:
            bt[0] = (byte) CC_CONNECT;
            serial.write(bt, 1);
            sendTime = new GregorianCalendar();
            this.verb = CV_CONNECT_WAIT;
          // Reads whatever reply is there. Once more than 100 ms has passed since the last send
          // the state falls back to CV_CONNECT, so the next pass resends; a valid reply in the
          // same pass overrides that.
          case CV_CONNECT_WAIT: {
            int len = serial.read(bt, bt.length);
            GregorianCalendar moment = new GregorianCalendar();

            moment.add(Calendar.MILLISECOND, -100);
            if (moment.getTime().compareTo(sendTime.getTime()) > 0) this.verb = CV_CONNECT;

            // A connect reply is 18 bytes. Bytes 8 to 17 must match one of two fixed byte
            // patterns, bytes 6 and 7 must be 0x01 0x00, and bytes 4 and 5 must be 0x00 0x01; a
            // mismatch sets WRONG_DEVICE, WRONG_VERSION or WRONG_MODEL in that order of checks,
            // and the loop ends after this pass.
            if (len == 18 && bt[0] == CC_ANSWER && bt[1] == CC_CONNECT) {
              // device name check
              if ((bt[8] == 0x4f && bt[9] == 0x4e && bt[10] == 0x59 && bt[11] == 0x58 && bt[12] == 0x2d && bt[13] == 0x4f && bt[14] == 0x53 && bt[15] == 0x2d && bt[16] == 0x41 && bt[17] == 0x50)
                  || (bt[8] == 0x4f && bt[9] == 0x4e && bt[10] == 0x59 && bt[11] == 0x58 && bt[12] == 0x2d && bt[13] == 0x41 && bt[14] == 0x50
                      && bt[15] == 0x20 && bt[16] == 0x20 && bt[17] == 0x20)) {
                if (bt[6] == 0x01 && bt[7] == 0x00) {   //  аппаратная
                  if (bt[4] == 0x00 && bt[5] == 0x01) {
                    appendTextToReadTextArea(2303);
                    appendTextToReadTextArea("\n");
                    this.verb = CV_STATUS_INI;
                  } else WriteDialog.this.error = WriteDialog.WRONG_MODEL;
                } else WriteDialog.this.error = WriteDialog.WRONG_VERSION;
              } else WriteDialog.this.error = WriteDialog.WRONG_DEVICE;
            }
            // A reply of any other length or header is ignored and the wait goes on.
            break;
          }

          case CV_STATUS_INI:
            this.verb = CV_STATUS;
            stageStart = new GregorianCalendar();
          case CV_STATUS:
            bt[0] = (byte) CC_OBJECTS_STATUS;
            serial.write(bt, 1);
            sendTime = new GregorianCalendar();
            this.verb = CV_STATUS_WAIT;
          // Same 100 ms resend rule as the connect stage.
          case CV_STATUS_WAIT: {
            int len = serial.read(bt, bt.length);
            GregorianCalendar moment = new GregorianCalendar();

            moment.add(Calendar.MILLISECOND, -100);
            if (moment.getTime().compareTo(sendTime.getTime()) > 0) this.verb = CV_STATUS;
            // A 4-byte status reply gives the object count in byte 2 and the per-object length in
            // byte 3.
            if (len == 4) {
              if (bt[0] == CC_ANSWER && bt[1] == CC_OBJECTS_STATUS) {
                objCount = bt[2];
                objLen = bt[3];
                this.verb = CV_WRITE_INI;
              }
            }
            break;
          }

          case CV_WRITE_INI:
            this.verb = CV_WRITE;
            stageStart = new GregorianCalendar();

          case CV_WRITE: {
            // Ends once objIndex reaches the reported count; with a count of 0 nothing is written
            // and write still returns true.
            if (objCount <= objIndex) {
              this.verb = CV_STOP;
              break;
            }

            // Frame: command, language code, object index, then the objLen + 1 bytes from
            // objToBytes, 4 + objLen bytes in all; with objLen 8 that is 12 bytes.
            bt[0] = (byte) CC_OBJECT_WRITE;
            bt[1] = (byte) language;                       //  common
            bt[2] = (byte) objIndex;

            byte[] bytes = this.objToBytes(Global.data.objList.getItem(objIndex).name, objLen, Global.data.language.name);

            for (int k = 0; k < 1 + objLen; k++) {
              bt[3 + k] = bytes[k];
            }
            serial.write(bt, 4 + objLen);

            sendTime = new GregorianCalendar();
            // Resends of the same object come back through here, and needMessage keeps the progress
            // label to one per object.
            if (needMessage) {
              this.appendTextToReadTextArea(2304);
              this.appendTextToReadTextArea(String.valueOf(objIndex + 1) + "... ");
              needMessage = false;
            }
            this.verb = CV_WRITE_WAIT;
          }
          // Writes wait a longer 500 ms before the same frame is resent.
          case CV_WRITE_WAIT: {
            int len = serial.read(bt, bt.length);
            GregorianCalendar moment = new GregorianCalendar();

            moment.add(Calendar.MILLISECOND, -500);

            if (moment.getTime().compareTo(sendTime.getTime()) > 0) {
              this.verb = CV_WRITE;
            }

            // The 5-byte reply must echo the language and object index. Bit 0x02 of byte 4 means
            // material not supported and bit 0x01 language not supported; with both set the
            // language code wins, being assigned last.
            if (len == 5) {
              if (bt[0] == CC_ANSWER && bt[1] == CC_OBJECT_WRITE
                  && bt[2] == (byte) language && bt[3] == (byte) objIndex) {
                if ((bt[4] & 0x02) == 0x02) WriteDialog.this.error = WriteDialog.NOT_SUPPORTED_MATERIAL;
                if ((bt[4] & 0x01) == 0x01) WriteDialog.this.error = WriteDialog.NOT_SUPPORTED_LANGUAGE;

                // error can only be 0 here, since any earlier error ends the loop; it changes only
                // through the two bit checks above.
                if (WriteDialog.this.error == 0) {
                  this.appendTextToReadTextArea(2303);
                  this.appendTextToReadTextArea("\n");

                  needMessage = true;
                  objIndex++;
                  // Also stops when objList runs out, even if the device reported more objects.
                  if (objIndex == Global.data.objList.getCount()) {
                    this.verb = CV_STOP;
                    break;
                  }
                  // Going back through CV_WRITE_INI resets stageStart, so each object gets its own
                  // 10-second window.
                  this.verb = CV_WRITE_INI;
                }
              }
            }

            break;
          }

          case CV_STOP:
            done = true;
            break;

          default:
            break;
        }

        // After every pass: an abort or any error ends the loop with done still false.
        if (WriteDialog.this.abort) WriteDialog.this.error = WriteDialog.USER_ABORT;
        if (WriteDialog.this.error != 0) break;

        // Each stage may last at most 10 seconds, counted from stageStart. Only the _INI states
        // reset stageStart, so resends inside a stage do not extend it.
        GregorianCalendar moment = new GregorianCalendar();
        moment.add(Calendar.SECOND, -10);

        if (moment.getTime().compareTo(stageStart.getTime()) > 0) {
          WriteDialog.this.error = WriteDialog.TIMEOUT_ERROR;
          break;
        }
      }

      return done;
    }

  }

}
