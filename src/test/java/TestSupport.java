import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * What the tests of the main window share: a clean Global, reaching the window's private parts,
 * answering the modal dialogs a job opens as a user would, and records built in code.
 */
class TestSupport {

	/** Puts Global back as the program starts it, with the configuration of the working directory. */
	static void resetGlobals() {
		Global.load();
		Global.connectionInterface = Global.CONNECTION_INTERFACE_USB;
		Global.productId = -1;
		Global.productVersion = -1;
		Global.productModel = -1;
		Global.connectedDevice = 0;
		Global.memory = null;
		Global.data = new Data();
		Global.query = null;
		Global.mainFrame = null;
		Global.startupDialogEnabled = false;
		Global.dataFileOpened = false;
		Global.dataFileEdited = false;
		Global.dataFileName = "";
		Global.dataFileNameEnabled = false;
		Global.agUnitsIndex = Global.osUnitsIndex = Global.nkUnitsIndex = 0;
		Global.agObjFilterEnabled = Global.osMaterialFilterEnabled = false;
		Global.nkFastenerFilterEnabled = Global.calendarFilterEnabled = false;
		Global.agDataRead = Global.agDataAdded = Global.agDataMatched = 0;
		Global.osDataRead = Global.osDataAdded = Global.osDataMatched = 0;
		Global.nkDataRead = Global.nkDataAdded = Global.nkDataMatched = 0;
	}

	/** Builds the main window on the event thread, as OnyxOsApNk.main does after Global.load(). */
	static MainFrame createMainFrame() throws Exception {
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new MainFrame();
				Global.mainFrame = frame[0];
			}
		});
		return frame[0];
	}

	/** Closes every window left open by a test. */
	static void disposeWindows() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window window : Window.getWindows())
					window.dispose();
			}
		});
	}

	/**
	 * Saves the records to the file with Data's own writer, then builds the main window and opens
	 * the file from File > Reopen, as a user reopens a data file.
	 */
	static MainFrame openInNewFrame(Data data, File file) throws Exception {
		if (!data.save(file.getPath()))
			throw new AssertionError("could not save " + file);
		for (int i = 0; i < Global.MRU_COUNT; i++)
			Global.mru[i] = "";
		Global.mru[0] = file.getPath();
		MainFrame frame = createMainFrame();
		click(TestSupport.<JMenu>field(frame, "reopenMenu").getItem(0));
		return frame;
	}

	/** A private field of an object, such as a menu item of MainFrame. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T)field.get(object);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Clicks a button or menu item on the event thread and waits until its job, modal dialogs included, is done. */
	static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Clicks as click(button) does, but closes the dialogs still open after the given seconds and
	 * then fails naming them, so that a job that never ends fails the test instead of hanging it.
	 */
	static void click(AbstractButton button, int seconds) throws Exception {
		final List<String> leftOpen = new ArrayList<String>();
		Timer watchdog = new Timer(seconds * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows())
					if (window instanceof Dialog && window.isShowing()) {
						leftOpen.add(((Dialog)window).getTitle());
						window.dispose();
					}
			}
		});
		watchdog.setRepeats(false);
		watchdog.start();
		try {
			click(button);
		} finally {
			watchdog.stop();
		}
		if (!leftOpen.isEmpty())
			throw new AssertionError("still open after " + seconds + " s: " + leftOpen);
	}

	static List<Component> findAll(Component root, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		collect(root, type, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Component root, Class<T> type) {
		List<Component> found = findAll(root, type);
		if (found.isEmpty())
			throw new AssertionError("no " + type.getName());
		return (T)found.get(0);
	}

	private static void collect(Component c, Class<?> type, List<Component> found) {
		if (type.isInstance(c))
			found.add(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, type, found);
	}

	/**
	 * Answers each modal dialog as it opens by clicking the button with the next text given, and
	 * keeps what each one showed. ReadDialog and ExportToExcelDialog close themselves and are only
	 * recorded. A dialog with no answer left is closed. An answer may also be a File, which a
	 * file chooser dialog selects and approves, or a Consumer&lt;JDialog&gt;, run on the event thread
	 * with the dialog to answer it some other way (pick a list entry, then click OK).
	 */
	static class Dialogs implements AWTEventListener {
		final List<Shown> shown = Collections.synchronizedList(new ArrayList<Shown>());
		private final LinkedList<Object> answers = new LinkedList<Object>();

		Dialogs(Object... answers) {
			Collections.addAll(this.answers, answers);
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
		}

		void close() {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		}

		public void eventDispatched(AWTEvent event) {
			if (event.getID() != WindowEvent.WINDOW_OPENED || !(event.getSource() instanceof JDialog))
				return;
			final JDialog dialog = (JDialog)event.getSource();
			shown.add(new Shown(dialog));
			if (dialog instanceof ReadDialog || dialog instanceof ExportToExcelDialog)
				return;
			final Object answer = answers.poll();
			SwingUtilities.invokeLater(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					if (answer instanceof File) {
						JFileChooser chooser = find(dialog, JFileChooser.class);
						chooser.setSelectedFile((File)answer);
						chooser.approveSelection();
						return;
					}
					if (answer instanceof Consumer) {
						((Consumer<JDialog>)answer).accept(dialog);
						return;
					}
					AbstractButton button = null;
					for (Component c : findAll(dialog, AbstractButton.class))
						if (answer != null && answer.equals(((AbstractButton)c).getText()))
							button = (AbstractButton)c;
					if (button != null)
						button.doClick();
					else
						dialog.setVisible(false);
				}
			});
		}

		Shown last() {
			return shown.get(shown.size() - 1);
		}
	}

	/** An answer for Dialogs that clicks the buttons (radio buttons too) with these texts in turn. */
	static Consumer<JDialog> clicks(final String... texts) {
		return new Consumer<JDialog>() {
			public void accept(JDialog dialog) {
				for (String text : texts) {
					AbstractButton button = null;
					for (Component c : findAll(dialog, AbstractButton.class))
						if (text.equals(((AbstractButton)c).getText()))
							button = (AbstractButton)c;
					if (button == null)
						throw new AssertionError("no button " + text + " in " + dialog.getTitle());
					button.doClick();
				}
			}
		};
	}

	/**
	 * The two configuration files of the working directory as they are now; restore() puts them
	 * back (or deletes them if there were none), for tests whose jobs call Global.save().
	 */
	static class ConfigFiles {
		private final Map<Path, byte[]> saved = new HashMap<Path, byte[]>();

		ConfigFiles() throws IOException {
			for (String name : new String[] { Global.CONFIG_FILE_NAME, Global.COMMON_CONFIG_FILE_NAME }) {
				Path path = Paths.get(name);
				saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
			}
		}

		void restore() throws IOException {
			for (Map.Entry<Path, byte[]> entry : saved.entrySet())
				if (entry.getValue() == null)
					Files.deleteIfExists(entry.getKey());
				else
					Files.write(entry.getKey(), entry.getValue());
		}
	}

	/** A dialog as it was shown: its class, title, JOptionPane message if any, and label texts. */
	static class Shown {
		final Class<?> type;
		final String title;
		final String message;
		final List<String> labels = new ArrayList<String>();

		Shown(JDialog dialog) {
			type = dialog.getClass();
			title = dialog.getTitle();
			List<Component> panes = findAll(dialog, JOptionPane.class);
			message = panes.isEmpty() ? null : String.valueOf(((JOptionPane)panes.get(0)).getMessage());
			for (Component c : findAll(dialog, JLabel.class))
				labels.add(((JLabel)c).getText());
		}

		public String toString() {
			return type.getName() + " \"" + title + "\" " + (message != null ? message : labels);
		}
	}

	// records
	//////////

	static GregorianCalendar date(int day, int hour, int minute) {
		return new GregorianCalendar(2024, 2, day, hour, minute, 0);
	}

	static Data.Obj obj(int id, String name, String language) {
		Data.Obj obj = new Data.Obj();
		obj.id = id;
		obj.name = name;
		obj.language = language;
		return obj;
	}

	static Data.Material material(int id, String name, String language) {
		Data.Material material = new Data.Material();
		material.id = id;
		material.name = name;
		material.language = language;
		return material;
	}

	static Data.Fastener fastener(int id, String name, String language) {
		Data.Fastener fastener = new Data.Fastener();
		fastener.id = id;
		fastener.name = name;
		fastener.language = language;
		return fastener;
	}

	static Data.AgItem agItem(GregorianCalendar date, int number, int objEng, int objRus, Data.AgStep... steps) {
		Data.AgItem item = new Data.AgItem();
		item.date = date;
		item.number = number;
		item.objEng = objEng;
		item.objRus = objRus;
		item.steps = steps;
		return item;
	}

	static Data.AgStep agStep(float f, float r, boolean good) {
		Data.AgStep step = new Data.AgStep();
		step.measureF = f;
		step.measureR = r;
		step.good = good;
		return step;
	}

	static Data.OsItem osItem(GregorianCalendar date, int number, int materialEng, int materialRus, Data.OsStep... steps) {
		Data.OsItem item = new Data.OsItem();
		item.date = date;
		item.number = number;
		item.materialEng = materialEng;
		item.materialRus = materialRus;
		item.steps = steps;
		return item;
	}

	static Data.OsStep osStep(float f, float r, float slip, boolean good) {
		Data.OsStep step = new Data.OsStep();
		step.measureF = f;
		step.measureR = r;
		step.measureSlip = slip;
		step.good = good;
		return step;
	}

	static Data.NkItem nkItem(GregorianCalendar date, int number, int fastenerEng, int fastenerRus, Data.NkStep... steps) {
		Data.NkItem item = new Data.NkItem();
		item.date = date;
		item.number = number;
		item.fastenerEng = fastenerEng;
		item.fastenerRus = fastenerRus;
		item.steps = steps;
		return item;
	}

	static Data.NkStep nkStep(float f, boolean good) {
		Data.NkStep step = new Data.NkStep();
		step.measureF = f;
		step.good = good;
		return step;
	}
}
