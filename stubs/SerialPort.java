import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;

/**
 * Stand-in for the serial (RS232) port and for the measuring device on its far side. No real port
 * is opened: the "device" answers what is written to the port from a file holding an image of its
 * memory.
 *
 * System properties, read on every open():
 * <ul>
 * <li>onyx.rs232.image - path of the memory image file. Without it the port does not open.</li>
 * <li>onyx.rs232.signature - the device's 10-character signature sent in the connect answer
 * (default "ONYX-OS-AP"; shorter values are padded with spaces).</li>
 * </ul>
 * The device talks at 19200 baud, 8 data bits, no parity, one stop bit; with other settings it
 * hears only noise and does not answer. It knows two commands: 0B (connect), answered with 18
 * bytes, and 15 lo hi (read 128 bytes at address hi*256+lo), answered with 133 bytes. read()
 * returns one whole answer per call, or 0 when none is waiting.
 */
class SerialPort {

	private static final int CONNECT = 0x0B;
	private static final int ANSWER = 0x0C;
	private static final int MEM_READ = 0x15;
	private static final int BLOCK_SIZE = 128;
	private static final int SIGNATURE_LENGTH = 10;

	private int port = 1;
	private int baudRate = 9600;
	private int byteSize = 8;
	private int stopBits = 0;
	private boolean parityEnabled = false;
	private int parity = 0;

	private boolean opened = false;

	// the device
	private byte[] memory = new byte[0];
	private byte[] signature = new byte[SIGNATURE_LENGTH];
	// bytes received by the device that do not yet make a whole command
	private byte[] received = new byte[3];
	private int receivedCount = 0;
	// answers not yet read by the host
	private ArrayDeque<byte[]> answers = new ArrayDeque<byte[]>();

	public SerialPort() {
	}

	/**
	 * 1-based port number (1 = COM1).
	 */
	public synchronized void setPort(int port) {
		if (port < 1)
			throw new IllegalArgumentException("port " + port);
		this.port = port;
	}

	public synchronized void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public synchronized void setByteSize(int byteSize) {
		this.byteSize = byteSize;
	}

	/**
	 * 0 = one stop bit, 1 = one and a half, 2 = two.
	 */
	public synchronized void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public synchronized void setParityEnabled(boolean parityEnabled) {
		this.parityEnabled = parityEnabled;
	}

	/**
	 * 0 = none, 1 = odd, 2 = even.
	 */
	public synchronized void setParity(int parity) {
		this.parity = parity;
	}

	public synchronized void open() {
		opened = false;
		answers.clear();
		receivedCount = 0;

		String image = System.getProperty("onyx.rs232.image");
		if ((image == null) || (image.trim().length() == 0))
			return;
		try {
			memory = Files.readAllBytes(Paths.get(image.trim()));
		} catch (IOException e) {
			System.err.println("RS232 stand-in: cannot read memory image " + image + " for COM" + port + ": " + e);
			return;
		}

		String s = System.getProperty("onyx.rs232.signature", "ONYX-OS-AP");
		for (int i = 0; i < SIGNATURE_LENGTH; i++)
			signature[i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
		opened = true;
	}

	public synchronized boolean isOpened() {
		return opened;
	}

	public synchronized void close() {
		opened = false;
		answers.clear();
		receivedCount = 0;
	}

	/**
	 * Sends count bytes to the device; returns the number sent.
	 */
	public synchronized int write(byte[] buf, int count) {
		if (!opened)
			return 0;
		if (!lineSettingsMatch())
			return count;
		for (int i = 0; i < count; i++)
			receive(buf[i]);
		return count;
	}

	/**
	 * Copies the oldest waiting answer into buf (at most max bytes) and returns its length, or 0.
	 */
	public synchronized int read(byte[] buf, int max) {
		if (!opened || answers.isEmpty())
			return 0;
		byte[] answer = answers.poll();
		int n = Math.min(Math.min(max, buf.length), answer.length);
		System.arraycopy(answer, 0, buf, 0, n);
		return n;
	}

	// the device
	/////////////

	private boolean lineSettingsMatch() {
		return (baudRate == 19200) && (byteSize == 8) && (stopBits == 0) && !parityEnabled;
	}

	/**
	 * Collects one received byte; a whole command is answered at once. Bytes that start no known
	 * command are dropped.
	 */
	private void receive(byte b) {
		if ((receivedCount == 0) && (b != CONNECT) && (b != MEM_READ))
			return;
		received[receivedCount++] = b;

		if (received[0] == CONNECT) {
			answers.add(connectAnswer());
			receivedCount = 0;
		} else if (receivedCount == 3) {
			answers.add(blockAnswer((received[1] & 0xFF) | ((received[2] & 0xFF) << 8)));
			receivedCount = 0;
		}
	}

	/**
	 * 0C 0B, two unused bytes, model 00 01, version 01 00, then the signature.
	 */
	private byte[] connectAnswer() {
		byte[] a = new byte[8 + SIGNATURE_LENGTH];
		a[0] = ANSWER;
		a[1] = CONNECT;
		a[4] = 0;
		a[5] = 1;
		a[6] = 1;
		a[7] = 0;
		System.arraycopy(signature, 0, a, 8, SIGNATURE_LENGTH);
		return a;
	}

	/**
	 * 0C 15 lo hi, status 0, then 128 memory bytes from the address; memory past the end of the
	 * image reads as zero.
	 */
	private byte[] blockAnswer(int address) {
		byte[] a = new byte[5 + BLOCK_SIZE];
		a[0] = ANSWER;
		a[1] = MEM_READ;
		a[2] = (byte) address;
		a[3] = (byte) (address >> 8);
		a[4] = 0;
		for (int i = 0; i < BLOCK_SIZE; i++) {
			int m = address + i;
			a[5 + i] = (m < memory.length) ? memory[m] : 0;
		}
		return a;
	}
}
