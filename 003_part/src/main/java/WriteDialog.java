/*
 * Shows a modal progress dialog while a background thread writes the material list to a device,
 * over USB or a serial port depending on the global connection setting. The constructor opens the
 * connection and the window-opened handler starts the thread. The worker reports progress by
 * posting custom AWT events, and processEvent turns these into text-area appends and a
 * cancel-button relabel. The worker and the dialog share the abort, error and jobDone fields:
 * cancel or closing the window sets abort and waits for the thread. After the modal dialog is
 * hidden, the caller reads isJobDone and getError.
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
import javax.swing.border.EmptyBorder;

class WriteDialog extends JDialog
{
  private JPanel mainPanel = new JPanel();
  private JPanel readPanel = new JPanel();
  private JScrollPane readScrollPane = new JScrollPane();
  private JTextArea readTextArea = new JTextArea();
  private JPanel buttonsPanel = new JPanel();
  private JButton cancelButton = new JButton();

  /**
   * Chosen in the constructor: the RS232 interface value gets the serial implementation, and any
   * other value gets the USB one.
   */
  private WriteThread writeThread = null;
  /**
   * Raised on the event-dispatch thread when the window closes and polled by the worker thread
   * between attempts, which is why it is volatile.
   */
  private volatile boolean abort = false;
  /**
   * Set by WriteThread.run from write's result; it stays false when the connection was never open,
   * because write is then skipped.
   */
  private boolean jobDone = false;
  /**
   * 0 means no error; otherwise it holds one of the codes below, set by the worker and read by run
   * to choose the failure message.
   */
  private int error = 0;

  /**
   * Error codes stored in error. USER_ABORT has no case in run's switch, so an abort prints only
   * the generic failure lines.
   */
  public static final int TIMEOUT_ERROR =          1;
  public static final int WRONG_DEVICE =           2;
  public static final int WRONG_VERSION =          3;
  public static final int WRONG_MODEL =            4;
  public static final int USER_ABORT =             5;
  public static final int NOT_SUPPORTED_LANGUAGE = 6;
  public static final int NOT_SUPPORTED_MATERIAL = 7;



  public WriteDialog(
        Frame parent)
  {
    super(parent);

    // Modal, so the caller's setVisible(true) blocks until dialog_windowClosing hides the dialog;
    // closing is left to that handler so it can stop the worker first.
    setModal(true);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setContentPane(mainPanel);
    createMainPanel();
    // Enter triggers cancel, since it is the only button.
    getRootPane().setDefaultButton(cancelButton);
    useLanguage();

    setSize(320, 240);
    validate();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the dialog: on a 1920x1080 screen the 320x240 dialog lands at (800, 420).
    setLocation((int)(screenSize.getWidth()-getWidth())/2,
             (int)(screenSize.getHeight()-getHeight())/2);

    addWindowListener(
      new WindowAdapter()
      {
        public void windowOpened(
                WindowEvent evt)
        {
          dialog_windowOpened(evt);
        }

        public void windowClosing(
                WindowEvent evt)
        {
          dialog_windowClosing(evt);
        }
      });

    if (Global.CONNECTION_INTERFACE_RS232.equals(Global.connectionInterface))
    {
      writeThread = new Rs232WriteThread();
    }
    else
    {
      writeThread = new UsbWriteThread();
    }
    // The connection is opened here, before the dialog is shown, so the caller can check
    // isConnectionOpened; the thread itself starts only in windowOpened.
    writeThread.openConnection();
  }



  private void createMainPanel()
  {
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(readPanel, BorderLayout.CENTER);
    mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
    
    createReadPanel();
    createButtonsPanel();
  }



  private void createReadPanel()
  {
    readPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    readPanel.setLayout(new BorderLayout());
    readPanel.add(readScrollPane, BorderLayout.CENTER);
    
    createReadScrollPane();
  }



  private void createReadScrollPane()
  {
    readScrollPane.setViewportView(readTextArea);
    createReadTextArea();
  }



  private void createReadTextArea()
  {
    readTextArea.setEditable(false);
  }



  private void createButtonsPanel()
  {
    BzBorder bzBorder = new BzBorder();
    bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
    buttonsPanel.setBorder(BorderFactory.createCompoundBorder(
      bzBorder, new EmptyBorder(8, 8, 8, 8)));
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonsPanel.add(cancelButton);
    
    createButton(cancelButton);
  }



  private void createButton(
        JButton button)
  {
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(
                ActionEvent evt)
        {
          button_actionPerformed(evt);
        }
      });
  }



  private void button_actionPerformed(
        ActionEvent evt)
  {
    // Only the cancel button is wired to this listener; other sources are ignored.
    if (evt.getSource() == cancelButton)
      cancelButton_actionPerformed(evt);
  }



  private void cancelButton_actionPerformed(
        ActionEvent evt)
  {
    // Cancel does not stop the worker itself but posts the same WINDOW_CLOSING event the title bar
    // sends, so both paths go through dialog_windowClosing.
    WindowEvent windowEvt =
      new WindowEvent(getDialog(), WindowEvent.WINDOW_CLOSING);
    Toolkit.getDefaultToolkit().
      getSystemEventQueue().postEvent(windowEvt);
  }



  private void dialog_windowOpened(
        WindowEvent evt)
  {
    cancelButton.requestFocus();

    // windowOpened fires only the first time the window is shown, so the thread is started once
    // per dialog.
    writeThread.start();
  }



  private void dialog_windowClosing(
        WindowEvent evt)
  {
    // abort is raised before join so the worker's retry loops return. join then blocks the
    // event-dispatch thread until run has posted its final messages, and those queued events are
    // processed only after this handler returns.
    abort = true;
    try
    {
      writeThread.join();
    }
    catch (InterruptedException exc)
    {
    }

    setVisible(false);
  }




  private void useLanguage()
  {
    // Texts come from Global's resource table by number; the button text is replaced by resource
    // 1002 once the worker finishes.
    cancelButton.setText(Global.getResourceText(1001));
    setTitle(Global.getResourceText(2300));
    
  }



  public boolean isConnectionOpened()
  {
    // Delegates to the transport thread, whose answer depends on its own connection object.
    return writeThread.isConnectionOpened();
  }



  public boolean isJobDone()
  {
    // Read by the caller after the modal setVisible call returns, when the worker has already
    // finished.
    return jobDone;
  }



  public int getError()
  {
    return error;
  }



  public void processEvent(
        AWTEvent evt)
  {
    // The else belongs only to the second test, so a cancel-text event is also passed on to
    // super.processEvent after the relabel.
    if (evt instanceof CancelButtonTextChangeEvent)
      changeCancelButtonText((CancelButtonTextChangeEvent)evt);

    if (evt instanceof ReadTextAreaTextAppendEvent)
      appendTextToReadTextArea((ReadTextAreaTextAppendEvent)evt);
    else
      super.processEvent(evt);
  }



  private void changeCancelButtonText(
        CancelButtonTextChangeEvent evt)
  {
    // The event carries no data; it always switches the button to resource 1002.
    cancelButton.setText(Global.getResourceText(1002));
  }



  private void appendTextToReadTextArea(
        ReadTextAreaTextAppendEvent evt)
  {
    // resource is either an Integer resource id, looked up in Global, or literal text; any other
    // type appends nothing.
    if (evt.resource == null)
      return;

    String text = null;
    if (evt.resource instanceof Integer)
      text = Global.getResourceText(((Integer)evt.resource).intValue());

    if (evt.resource instanceof String)
      text = (String)evt.resource;
    
    if (text != null)
      readTextArea.append(text);
  }



  /**
   * Lets the inner and anonymous classes pass the dialog as an event source or window, where this
   * would mean the inner object.
   */
  private JDialog getDialog()
  {
    return this;
  }



  /**
   * USB transport: it identifies the product, checks ID, version and model, then reads the
   * material length and writes six materials through a Usb17 or Usb00 wrapper.
   */
  private class UsbWriteThread
    extends WriteThread
  {
    /**
     * Stays null until openConnection succeeds; isConnectionOpened treats null as closed.
     */
    private UsbDriverCaller.Handle handle = null;

    private Usb.Usb00 usb00 = null;
    private Usb.Usb17 usb17 = null;

    /**
     * Each is -1 until write reads the product specification; productId later selects the wrapper
     * used by getMaterialLength and setMaterial.
     */
    int productId = -1;
    int productVersion = -1;
    int productModel = -1;

    public boolean isConnectionOpened()
    {
      if (handle == null)
        return false;

      return handle.isValid();
    }



    public void openConnection()
    {
      // Opens only when there is no valid handle, so repeated calls keep the existing one.
      if (!isConnectionOpened())
        handle = Usb.open(null);
    }



    public void closeConnection()
    {
      if (isConnectionOpened())
        Usb.close(handle);
    }



    protected boolean write()
    {
      if (!isConnectionOpened())
        return false;

      appendTextToReadTextArea(2302);

      // A failed recover or specification read returns false with error still 0, so run shows only
      // the generic failure lines.
      if (!Usb.recover(handle))
        return false;

      int[] productSpecification =
        Usb.getProductSpecification(handle);
      if (productSpecification == null)
        return false;

      productId = productSpecification[0];
      productVersion = productSpecification[1];
      productModel = productSpecification[2];

      // Only IDs 3, 4, 8, 10 and 17 are accepted; any other ID ends with WRONG_DEVICE after
      // closing the connection.
      if (productId != 3   &&
           productId != 4   &&
           productId != 8   &&
           productId != 10  &&
           productId != 17  )
      {
        error = WRONG_DEVICE;
        closeConnection();
        return false;
      }

      // ID 17 uses the Usb17 wrapper and must also report the device as available; every other
      // accepted ID uses Usb00.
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

      // The version must be exactly 0x0110 and the model exactly 0x0001; both are checked only
      // after the wrapper has been built.
      if (productVersion != 0x0110)
      {
        error = WRONG_VERSION;
        closeConnection();
        return false;
      }

      if (productModel != 0x0001)
      {
        error = WRONG_MODEL;
        closeConnection();
        return false;
      }

      appendTextToReadTextArea(2303);
      appendTextToReadTextArea("\n");

      // Stays -1 when the global language is neither russian nor english, and is passed to the
      // device as is.
      int language = -1;

      if (Global.data.language.name.equalsIgnoreCase("russian"))
      {
        language = 0;
      }
      if (Global.data.language.name.equalsIgnoreCase("english"))
      {
        language = 1;
      }

      boolean ok;
      int i;

      ok = false;
      int len = 0;
      // Up to 10 immediate attempts, with abort checked before each; a negative length counts as
      // failure. If the first nine calls return -1 and the tenth returns 12, len becomes 12.
      for (i=0; i < 10; i++)
      {
        if (abort)
        {
          error = USER_ABORT;
          return false;
        }

        len = getMaterialLength();
        if (len >= 0)
        {
          ok = true;
          break;
        }
      }
      if (!ok)
      {
        error = TIMEOUT_ERROR;
        return false;
      }

      // Always writes indexes 0 to 5 whatever the list's count, so Global.data.materialList must
      // hold at least six items.
      int mCount = 6;
      for (i=0; i < mCount; i++)
      {
        // A 100 ms pause before each material.
        sleep(100);

        ok = false;
        String nameTmp = Global.data.materialList.getItem(i).name;

        appendTextToReadTextArea(2304);
        appendTextToReadTextArea("" + (i + 1) + "... ");

        // Up to 10 attempts for this material, all with the same len and language; ten failures
        // give TIMEOUT_ERROR.
        for (int j=0; j < 10; j++)
        {
          if (abort)
          {
            error = USER_ABORT;
            return false;
          }

          ok = setMaterial(nameTmp, len, language, i);
          if (ok)
            break;
        }
        if (!ok)
        {
          error = TIMEOUT_ERROR;
          return false;
        }

        appendTextToReadTextArea(2303);
        appendTextToReadTextArea("\n");
      }

      return true;
    }



    /**
     * Both helpers rely on write having built the wrapper that matches productId.
     */
    private int getMaterialLength()
    {
      if (productId == 17)
        return usb17.getMaterialLength();
      else
        return usb00.getMaterialLength();
    }


    private boolean setMaterial(
        String name,
        int len,
        int language,
        int index)
    {
      if (productId == 17)
        return usb17.setMaterial(name, len, language, index);
      else
        return usb00.setMaterial(name, len, language, index);
    }

  } // USB



  /**
   * Serial transport, driven by a state machine in write: connect and check the device, read the
   * material count and length, then write each material, with resends and a per-phase timeout.
   */
  private class Rs232WriteThread
    extends WriteThread
  {
    /**
     * Command bytes; every answer frame starts with CC_ANSWER followed by the command it answers.
     */
    private static final int CC_CONNECT =                 11;
    private static final int CC_ANSWER =                  12;
    private static final int CC_MATERIALS_WRITE =         42;
    private static final int CC_MATERIALS_READ =          41;
    private static final int CC_MATERIALS_STATUS =        43;

    /**
     * Each phase has an INI state that resets the phase timer, a send state and a WAIT state;
     * CV_STOP ends the loop.
     */
    private static final int CV_NONE =                    0;
    private static final int CV_CONNECT_INI =             1;
    private static final int CV_CONNECT =                 2;
    private static final int CV_CONNECT_WAIT =            3;

    private static final int CV_STATUS_INI =              4;
    private static final int CV_STATUS =                  5;
    private static final int CV_STATUS_WAIT =             6;

    private static final int CV_WRITE_INI =               7;
    private static final int CV_WRITE =                   8;
    private static final int CV_WRITE_WAIT =              9;

    private static final int CV_STOP =                    10;


    private int verb = CV_NONE;

    private SerialPort serial = new SerialPort();

    
    public boolean isConnectionOpened()
    {
      return serial.isOpened();
    }



    public void openConnection()
    {
      try
      {
        // Uses port number Global.rs232Port + 1 at 19200 baud with 8 data bits and no parity;
        // exceptions from the setters are ignored and open is attempted anyway.
        serial.setPort(Global.rs232Port + 1);
        serial.setBaudRate(19200);
        serial.setByteSize(8);
        serial.setStopBits(0);
        serial.setParityEnabled(false);
        serial.setParity(0);
      }
      catch (Exception exc)
      {
      }
      serial.open();
    }



    public void closeConnection()
    {
      // Purge clears pending data before the port is closed.
      serial.purge();
      serial.close();
    }



    protected boolean write()
    {
      // stageStart marks the start of the current phase for the overall timeout, and sendTime marks
      // the last send for resending.
      GregorianCalendar stageStart = new GregorianCalendar();;
      GregorianCalendar sendTime = null;
      // Every read asks for up to 256 bytes; each answer is recognised by its exact length.
      byte[] buffer = new byte[256];
      // Shadows the dialog's field; run stores the return value there.
      boolean jobDone = false;
      int result = 0;

      verb = CV_CONNECT_INI;
      byte materialCount = 0;
      byte materialLength = 0;
      byte materialIndex = 0;
      boolean needMessage = true;
      byte language = -1;

      if (Global.data.language.name.equalsIgnoreCase("russian"))
      {
        language = 0;
      }
      if (Global.data.language.name.equalsIgnoreCase("english"))
      {
        language = 1;
      }

      while (!jobDone)
      {
        switch (verb)
        {
          // The cases have no break, so one pass falls from INI into send and then into the first
          // read of the wait state.
          case CV_CONNECT_INI:
          {
            verb = CV_CONNECT;
            stageStart = new GregorianCalendar();;
            appendTextToReadTextArea(2302);
          }
          case CV_CONNECT:
          {
            buffer[0] = CC_CONNECT;
            serial.write(buffer, 1);
            sendTime = new GregorianCalendar();;
            verb = CV_CONNECT_WAIT;
          }
          case CV_CONNECT_WAIT:
          {
            // Each pass reads once. If more than 100 ms have passed since the last send, verb
            // returns to CV_CONNECT so the next pass resends, unless a valid answer below moves it
            // on.
            result = serial.read(buffer, buffer.length);

            GregorianCalendar moment =
              new GregorianCalendar();;
            moment.add(GregorianCalendar.MILLISECOND, -100);
            // For example, with a send at t and a check at t+150 ms, moment is t+50 ms, which is
            // later than t, so the command is resent.
            if (moment.getTime().compareTo(
                  sendTime.getTime()) > 0)
              verb = CV_CONNECT;

            // A connect answer is 18 bytes: the answer code, the echoed CC_CONNECT, then the
            // fields checked below.
            if (result == 18              &&
                 buffer[0] == CC_ANSWER    &&
                 buffer[1] == CC_CONNECT    )
            {
              // bytes 8..17 of the answer carry the device name
              if (
                  (
                    buffer[ 8] == 'O'  &&
                    buffer[ 9] == 'N'  &&
                    buffer[10] == 'Y'  &&
                    buffer[11] == 'X'  &&
                    buffer[12] == '-'  &&
                    buffer[13] == 'O'  &&
                    buffer[14] == 'S'  &&
                    buffer[15] == '-'  &&
                    buffer[16] == 'A'  &&
                    buffer[17] == 'P'      )

                    ||

                   (
                    buffer[ 8] == 'O'  &&
                    buffer[ 9] == 'N'  &&
                    buffer[10] == 'Y'  &&
                    buffer[11] == 'X'  &&
                    buffer[12] == '-'  &&
                    buffer[13] == 'O'  &&
                    buffer[14] == 'S'  &&
                    buffer[15] == ' '  &&
                    buffer[16] == ' '  &&
                    buffer[17] == ' '      ))
              {
                // Bytes 6 and 7 must be 1 and 0 (version) and bytes 4 and 5 must be 0 and 1
                // (model); any mismatch sets error and the loop ends after the switch.
                if (buffer[6] == 1  &&  buffer[7] == 0)
                {
                  if (buffer[4] == 0  &&  buffer[5] == 1)
                  {
                    appendTextToReadTextArea(2303);
                    appendTextToReadTextArea("\n");
                    verb = CV_STATUS_INI;
                  }
                  else
                    error = WRONG_MODEL;
                }
                else
                  error = WRONG_VERSION;
              }
              else
                error = WRONG_DEVICE;
            }
          }
          break;

          case CV_STATUS_INI:
          {
            verb = CV_STATUS;
            stageStart = new GregorianCalendar();;
          }
          case CV_STATUS:
          {
            buffer[0] = CC_MATERIALS_STATUS;
            serial.write(buffer, 1);
            sendTime = new GregorianCalendar();;
            verb = CV_STATUS_WAIT;
          }
          case CV_STATUS_WAIT:
          {
            result = serial.read(buffer, buffer.length);

            GregorianCalendar moment =
              new GregorianCalendar();;
            moment.add(GregorianCalendar.MILLISECOND, -100);
            if (moment.getTime().compareTo(
                  sendTime.getTime()) > 0)
              verb = CV_STATUS;

            // A status answer is 4 bytes; byte 2 is the number of materials the device takes and
            // byte 3 the fixed name length.
            if (result == 4                    &&
                 buffer[0] == CC_ANSWER         &&
                 buffer[1] == CC_MATERIALS_STATUS)
            {
              materialCount = buffer[2];
              materialLength = buffer[3];

              verb = CV_WRITE_INI;
            }
          }
          break;

          case CV_WRITE_INI:
          {
            verb = CV_WRITE;
            stageStart = new GregorianCalendar();;
          }
          case CV_WRITE:
          {
            // A reported count of 0 or less finishes without writing anything; this break leaves
            // only the switch, and CV_STOP runs on the next pass.
            if (materialCount <= materialIndex)
            {
              // CV_STOP is reached on the next pass, which sets jobDone.
              verb = CV_STOP;
              break;
            }

            // Packet layout: command, language, index, a length byte, then materialLength name
            // bytes padded with spaces.
            buffer[0] = CC_MATERIALS_WRITE;
            buffer[1] = language;
            buffer[2] = materialIndex;
            byte[] materialToBytes =
              materialToBytes(Global.data.
                materialList.getItem(materialIndex).
                  name, materialLength, Global.data.language.name);
            // Copies the length byte plus materialLength name bytes into buffer[3] onward.
            for (int i=0; i < 1 + materialLength; i++)
              buffer[3 + i] = materialToBytes[i];
            // With materialLength 10 this sends 14 bytes. Because materialLength is a byte, at
            // most 127, a packet is at most 131 bytes and fits the buffer.
            serial.write(buffer, 4 + materialLength);
            sendTime = new GregorianCalendar();;
            // needMessage keeps resends of the same material from printing the progress line
            // again; it is reset only after an acknowledged write.
            if (needMessage)
            {
              appendTextToReadTextArea(2304);
              appendTextToReadTextArea("" + (materialIndex + 1) + "... ");
              needMessage = false;
            }

            verb = CV_WRITE_WAIT;
          }
          case CV_WRITE_WAIT:
          {
            result = serial.read(buffer, buffer.length);

            GregorianCalendar moment =
              new GregorianCalendar();;
            // Writes wait 500 ms before a resend instead of the 100 ms used in the other phases.
            moment.add(GregorianCalendar.MILLISECOND, -500);
            if (moment.getTime().compareTo(
                  sendTime.getTime()) > 0)
              verb = CV_WRITE;

            // The 5-byte answer must echo the language and index just sent, so a late answer to an
            // earlier index is ignored.
            if (result == 5                      &&
                 buffer[0] == CC_ANSWER           &&
                 buffer[1] == CC_MATERIALS_WRITE  &&
                 buffer[2] == language            &&
                 buffer[3] == materialIndex       )
            {
              // Byte 4 holds flags: 0x02 for an unsupported material and 0x01 for an unsupported
              // language; when both are set, the language code wins because it is checked last.
              if ((buffer[4] & 0x02) == 0x02)
                error = NOT_SUPPORTED_MATERIAL;

              if ((buffer[4] & 0x01) == 0x01)
                error = NOT_SUPPORTED_LANGUAGE;

              // This break leaves only the switch; the error test after it ends the loop.
              if (error != 0)
                break;

              appendTextToReadTextArea(2303);
              appendTextToReadTextArea("\n");

              needMessage = true;
              materialIndex++;
              // Writing stops at whichever count is reached first: with a device count of 6 and a
              // list of 8, index 6 goes through CV_WRITE_INI to CV_STOP; with a list of 4, it
              // stops right after index 3.
              if (materialIndex == Global.data.materialList.getCount())
                verb = CV_STOP;
              else
                verb = CV_WRITE_INI;
            }
          }
          break;

          case CV_STOP:
            jobDone = true;
        }

        // Abort is checked once per pass, so it takes effect after at most one read.
        if (abort)
          error = USER_ABORT;

        if (error != 0)
          break;

        GregorianCalendar moment =
            new GregorianCalendar();;
        // Timeout is 10 s from stageStart. Each INI state resets stageStart, so the connect, the
        // status and every single material get their own 10 s window.
        moment.add(GregorianCalendar.SECOND, -10);

        if (moment.getTime().compareTo(
              stageStart.getTime()) > 0)
        {
          error = TIMEOUT_ERROR;
          break;
        }
      } // while

      // jobDone becomes true only in CV_STOP, so any error or timeout returns false.
      return jobDone;
    }
    
  } // RS232



  /**
   * Base worker: its default methods report a closed connection and do nothing, so run writes only
   * through a subclass's overrides.
   */
  private class WriteThread
    extends Thread
  {
    public boolean isConnectionOpened()
    {
      return false;
    }



    public void openConnection()
    {
    }



    public void closeConnection()
    {
    }
    
    

    protected boolean write()
    {
      return false;
    }



    public void run()
    {
      // write is skipped when the connection is not open, leaving jobDone false and error 0.
      if (isConnectionOpened())
      {
        jobDone = write();
        closeConnection();
      }

      // The relabel is posted whatever the outcome, once the work has ended.
      CancelButtonTextChangeEvent cancelEvent = 
        new CancelButtonTextChangeEvent(getDialog());
      Toolkit.getDefaultToolkit().
        getSystemEventQueue().postEvent(cancelEvent);

      if (jobDone)
      {
        appendTextToReadTextArea(2305);
        appendTextToReadTextArea("\n");
      }
      else
      {
        appendTextToReadTextArea(2306);
        appendTextToReadTextArea("\n");
        // USER_ABORT and an error of 0 fall to the default branch and add no specific reason line.
        switch (error)
        {
          case TIMEOUT_ERROR:
            appendTextToReadTextArea(2309);
            appendTextToReadTextArea(2310);
            appendTextToReadTextArea("\n");
            break;

          case WRONG_DEVICE:
          case WRONG_VERSION:
            appendTextToReadTextArea(2309);
            appendTextToReadTextArea(2311);
            appendTextToReadTextArea("\n");
            break;

          case WRONG_MODEL:
            appendTextToReadTextArea(2309);
            appendTextToReadTextArea(2313);
            appendTextToReadTextArea("\n");
            break;

          case NOT_SUPPORTED_LANGUAGE:
            appendTextToReadTextArea(2309);
            appendTextToReadTextArea(2307);
            appendTextToReadTextArea("\n");
            break;

          case NOT_SUPPORTED_MATERIAL:
            appendTextToReadTextArea(2309);
            appendTextToReadTextArea(2312);
            appendTextToReadTextArea("\n");
            break;

          default:
        }
        appendTextToReadTextArea(2308);
        appendTextToReadTextArea("\n");
      }
    }



    /**
     * Called as sleep(100), an int argument picks this method over Thread.sleep(long); an
     * interruption is ignored and just ends the pause early.
     */
    protected void sleep(
          int milliseconds)
    {
      try
      {
        Thread.sleep(milliseconds);
      }
      catch (InterruptedException exc)
      {
      }
    }



    /**
     * Text is never appended from this thread; both overloads post an event with the dialog as its
     * source, and processEvent does the append.
     */
    protected void appendTextToReadTextArea(
          int resourceId)
    {
    ReadTextAreaTextAppendEvent readEvent = 
      new ReadTextAreaTextAppendEvent(
            getDialog(), new Integer(resourceId));
      Toolkit.getDefaultToolkit().
        getSystemEventQueue().postEvent(readEvent);
    }



    protected void appendTextToReadTextArea(
          String text)
    {
    ReadTextAreaTextAppendEvent readEvent = 
      new ReadTextAreaTextAppendEvent(
            getDialog(), text);
      Toolkit.getDefaultToolkit().
        getSystemEventQueue().postEvent(readEvent);
    }



    /**
     * Builds a length-prefixed field of 1 + length bytes. For "ABC" with length 10, the result is
     * 3, 'A', 'B', 'C' followed by seven 0x20 bytes.
     */
    protected byte[] materialToBytes(
          String materialString,
          int length,
          String language)
    {
      byte[] result = new byte[1 + length];

      // 0xFF in the prefix marks an empty name (the rest stays 0) or a name that was not encoded
      // (the rest stays spaces).
      result[0] = (byte)0xFF;

      if (materialString.length() == 0)
        return result;

      for (int j=1; j < result.length; j++)
        result[j] = 0x20;
      byte[] bytes = null;
      try
      {
        // Russian uses Cp1251 and English Cp1250, both one byte per character; any other language
        // leaves bytes null.
        if (language.equalsIgnoreCase("russian"))
          bytes = materialString.getBytes("Cp1251");
        if (language.equalsIgnoreCase("english"))
          bytes = materialString.getBytes("Cp1250");
      }
      catch (UnsupportedEncodingException exc)
      {
      }
      if (bytes != null)
      {
        // Longer names are cut to length bytes, and the prefix records how many were actually
        // copied.
        int len = length;
        if (len > bytes.length)
          len = bytes.length;

        for (int j=0; j < len; j++)
          result[1 + j] = bytes[j];

        result[0] = (byte)len;
      }
      return result;
    }

  } // WriteThread



  /**
   * Carries either an Integer resource id or a String. Its id 2019, like 2009 below, lies above
   * AWTEvent.RESERVED_ID_MAX, so it does not collide with the built-in event types.
   */
  private class ReadTextAreaTextAppendEvent
    extends AWTEvent
  {
    public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT =
           2019;

    public Object resource = null;

    public ReadTextAreaTextAppendEvent(
          Object eventSource,
          Object resource)
    {
      super(eventSource, READ_TEXT_AREA_TEXT_APPEND_EVENT);
      this.resource = resource;
    }
    
  } 



  /**
   * Carries no data; it only tells processEvent to switch the cancel button's text.
   */
  private class CancelButtonTextChangeEvent
    extends AWTEvent
  {
    public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT =
           2009;

    public CancelButtonTextChangeEvent(
          Object eventSource)
    {
      super(eventSource, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
    }
    
  } 

}
