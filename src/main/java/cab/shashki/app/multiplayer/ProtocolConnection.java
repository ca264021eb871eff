/*
 * Exchanges framed packets over an input and output stream pair and turns them into
 * ProtocolListener calls. Each packet is a 4-byte header (a 2-byte big-endian command, a 1-byte
 * number and a 1-byte body length) followed by up to 255 body bytes, and longer text goes as
 * numbered parts that PartAssembler rebuilds. connect() blocks on its caller's thread reading
 * packets until the stream ends or the state leaves connected, while writes are posted to one
 * HandlerThread so they go out in order. A 10-second timeout, renewed by each ping or pong
 * received, calls the subclass's onTimeout, and the client side sends a ping every 5 seconds.
 */
package cab.shashki.app.multiplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProtocolConnection {

	// Collects a long message sent in parts; each part starts with a 3-byte index
	// and a 3-byte part count, followed by up to 249 payload bytes.
	private static class PartAssembler {

		/**
		 * Part count taken from the first part; later parts must carry the same count.
		 */
		final int totalParts;
		byte[] data;
		/**
		 * Number of bytes filled so far; toString decodes only this prefix.
		 */
		int expectedLength;
		int receivedParts;

		PartAssembler(byte[] bytes, int len) {
			// handlePart creates the assembler only after isValidPart passes with index 0, so the
			// first part lands at offset 0.
			int index = readUInt24(bytes, 0);
			totalParts = readUInt24(bytes, 3);
			int pageSize = 249;
			// Example: a 600-byte text arrives as three parts of 255, 255 and 108 bytes, and the
			// first part makes a 249-byte array.
			expectedLength = index * pageSize + len - 6;
			receivedParts = 1;
			data = new byte[expectedLength];
			System.arraycopy(bytes, 6, data, index * pageSize, len - 6);
		}

		static boolean isValidPart(byte[] bytes, int len, int expectedIndex) {
			if (len < 6 || len > 255 || bytes.length < len) return false;
			int index = readUInt24(bytes, 0);
			int total = readUInt24(bytes, 3);
			// The upper bound keeps totalParts * 249 within int range.
			if (total < 1 || total > Integer.MAX_VALUE / 249) return false;
			if (index != expectedIndex || index >= total) return false;
			// Only the last part may be short; each earlier part must fill a 255-byte packet
			// holding 249 payload bytes.
			return index == total - 1 || len == 255;
		}

		boolean addPart(byte[] bytes, int len) {
			if (len < 6) return false;
			int totSize = readUInt24(bytes, 3);
			if (totalParts != totSize) return false;
			// receivedParts is the index the next part must have, so parts are accepted only in
			// order.
			if (!isValidPart(bytes, len, receivedParts)) return false;
			int index = readUInt24(bytes, 0);
			int pageSize = 249;
			int end = index * pageSize + len - 6;
			if (end > data.length) {
				// The array grows to at least double its size, capped at the full message size. In
				// the 600-byte example the second part grows it from 249 to 498, and the third
				// from 498 to min(996, 747) = 747.
				long capacity = Math.min(Math.max((long) data.length * 2, end),
						(long) totalParts * pageSize);
				data = Arrays.copyOf(data, (int) capacity);
			}
			expectedLength = end;
			receivedParts++;
			System.arraycopy(bytes, 6, data, index * pageSize, len - 6);
			return true;
		}

		boolean isComplete() {
			// Because parts are accepted only in index order, this count reaching the total means
			// each index has arrived.
			return receivedParts >= totalParts;
		}


		@Override public String toString() {
			return new String(data, 0, expectedLength, UTF8_CHARSET);
		}
	}

	public interface StatusListener {

		void onStatus(int code);

		void onAck(int number);

		void onClosed(int code);
	}

	public interface ProtocolListener extends StatusListener {

		void onConnected();

		void onInit(String init);

		void onMove(int ack, String move);

		void onMessage(int ack, String request);

		void onDisconnected();

		void onReset(int id);

		void onEngineChanged(int engineId);

		void onStop(int id);
	}

	private class HeartbeatTask extends TimerTask {

		@Override public void run() {
			sendHeartbeat();
		}
	}

	private class TimeoutTask extends TimerTask {

		@Override public void run() {
			onTimeout();
		}
	}

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private static final int STATE_CONNECTED = 1;

	private static final int STATE_CLOSED = 2;

	// Packet command codes
	private static final int CMD_INIT_MESSAGE = 0;

	private static final int PROTO_PING_COMMAND = 1;

	private static final int PROTO_PONG_COMMAND = 2;

	private static final int CMD_CHAT_MESSAGE = 3;

	private static final int PROTO_ENGINE_COMMAND = 4;

	private static final int CMD_ACK_MESSAGE = 5;

	private static final int PROTO_UNDO_COMMAND = 6;

	private static final int PROTO_RESUME_COMMAND = 7;

	private static final int PROTO_SESSION_CREATED = 8;

	private static final int CMD_MSG_PART = 10;

	/**
	 * True on the side that sends the opening token or session packet; only the other side runs
	 * the heartbeat.
	 */
	protected final boolean serverMode;

	/**
	 * The value 3 is neither connected nor closed. connect moves it to STATE_CONNECTED unless it
	 * is already STATE_CLOSED, and the read loop runs only while it stays connected.
	 */
	protected int state = 3;

	protected InputStream input;

	protected OutputStream output;

	/**
	 * A server with no token sends this value; a received session-created packet replaces it with
	 * that packet's number.
	 */
	protected int sessionId;

	protected final ProtocolListener listener;

	/**
	 * When set on the server, it is sent as long message number 0, which the peer passes to
	 * onInit.
	 */
	protected String token;

	private Timer heartbeatTimer;

	private Timer timeoutTimer;

	/**
	 * Assemblers for long messages still arriving, keyed by packet number.
	 */
	private SparseArray<PartAssembler> pendingParts;

	/**
	 * Posts writes to one worker thread, so packets go out one at a time in the order posted.
	 */
	private Handler workerHandler;

	protected String tag = "MultiPlayerProtocol";

	public ProtocolConnection(ProtocolListener listener, boolean serverMode, int sessionId,
			String token) {
		this.serverMode = serverMode;
		this.sessionId = sessionId;
		this.token = token;
		this.listener = listener;
		pendingParts = new SparseArray<>();
		initLooper();
	}

	private void onKeepAlive() {
		resetTimeout();
	}

	private int readFully(InputStream stream, byte[] buffer, int len) {
		try {
			int readed = stream.read(buffer, 0, len);
			// Returns 0 when the stream is already at its end, -1 when it ends partway, and len
			// otherwise.
			if (readed < 0) return 0;
			while (readed < len) {
				int p = stream.read(buffer, readed, len - readed);
				if (p < 0) return -1;
				readed += p;
			}
			return len;
		} catch (IOException e) {
			// Timers are stopped before the IOException leaves the read loop, so no ping or
			// timeout runs after a failed read.
			cancelTimers();
			throw sneakyThrow(e);
		}
	}

	private void handlePart(int number, byte[] buffer, int len) {
		PartAssembler p = pendingParts.get(number);
		if (p == null) {
			// A new number must start with part 0, and anything else is dropped.
			if (!PartAssembler.isValidPart(buffer, len, 0)) return;
			p = new PartAssembler(buffer, len);
			pendingParts.put(number, p);
		} else if (!p.addPart(buffer, len)) return;
		if (p.isComplete()) {
			String request = p.toString();
			// Number 0 is the init channel, and other numbers carry chat or message ids.
			if (number == 0) listener.onInit(request);
			else listener.onMessage(number, request);
			// Removing the entry lets the same number start a new long message.
			pendingParts.remove(number);
		}
	}

	private void dispatchStop(int id) {
		listener.onStop(id);
	}

	private void postCommand(int type, int number) {
		// The write runs on the worker thread rather than the reader's thread.
		workerHandler.post(() -> writeCommand(type, number));
	}

	private void writePacket(int cmdType, int num, int len, byte[] body) {
		try {
			// Packets posted before connect, or after the state leaves connected, are dropped
			// silently.
			if (state != 1) return;
			// A body over 255 bytes throws here, and the catch below turns that into onClosed(2).
			if (len < 0 || len > 255 || (len > 0 && (body == null || body.length < len))) {
				throw new RuntimeException("wrong body length");
			}
			byte[] buffer = new byte[255 + 4];
			// The command code is written big-endian in two bytes, and the number and length each
			// keep only their low byte.
			buffer[0] = (byte) ((cmdType >> 8) & 0xff);
			buffer[1] = (byte) (cmdType & 0xff);
			buffer[2] = (byte) (num & 0x000000ff);
			buffer[3] = (byte) (len & 0x000000ff);
			if (len > 0) {
				System.arraycopy(body, 0, buffer, 4, len);
			}
			this.output.write(buffer, 0, len + 4);
		} catch (Exception e) {
			e.printStackTrace();
			// Any write failure is reported as close code 2 without changing state.
			listener.onClosed(2);
		}
	}

	private void sendHeartbeat() {
		postCommand(PROTO_PING_COMMAND, 0);
	}

	private void handlePing() {
		postCommand(PROTO_PONG_COMMAND, 0);
		resetTimeout();
	}

	private void handleAck(int number) {
		listener.onAck(number);
	}

	private void handleReset(int number) {
		listener.onReset(number);
	}

	private void resetTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer();
		// A new Timer replaces the cancelled one, because a cancelled java.util.Timer cannot
		// schedule again.
		timeoutTimer.schedule(new TimeoutTask(), 10000);
	}

	private void cancelTimers() {
		if (heartbeatTimer != null) heartbeatTimer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
	}

	private static int readUInt24(byte[] head, int pos) {
		int result = 0;
		// Reads three bytes as a big-endian unsigned number from 0 to 16777215.
		result |= (head[pos] & 0xff) << 16;
		result |= (head[pos + 1] & 0xff) << 8;
		result |= (head[pos + 2] & 0xff);
		return result;
	}

	private void handleEngineChange(int number) {
		// A session-created packet sets sessionId and is reported as onEngineChanged with that
		// number.
		sessionId = number;
		listener.onEngineChanged(sessionId);
	}

	private void dispatchDisconnect(int id) {
		// Reached for engine command packets, whose id goes to onStatus.
		listener.onStatus(id);
	}

	private static byte[] toUInt24(int number) {
		byte[] result = new byte[3];
		result[0] = (byte) ((number >> 16) & 0xff);
		result[1] = (byte) ((number >> 8) & 0xff);
		result[2] = (byte) (number & 0xff);
		return result;
	}

	/**
	 * The handler binds to the looper of a thread that does not hold this connection, so finalize
	 * can quit it once the connection is dropped.
	 */
	private void initLooper() {
		HandlerThread worker = new HandlerThread(tag);
		worker.start();
		workerHandler = new Handler(worker.getLooper());
	}

	@Override protected void finalize() throws Throwable {
		super.finalize();
		if (workerHandler != null) workerHandler.getLooper().quit();
	}

	private void writeChunks(String text, int cmd) {
		byte[] bytes = text.getBytes(UTF8_CHARSET);
		// At least one part is sent, so an empty text still sends a 6-byte part; 600 bytes give
		// tot = 3.
		int tot = Math.max(1, (int) Math.ceil(bytes.length / 249f));
		int pageSize = 249;
		// Each part but the last carries exactly 249 payload bytes behind its index and count.
		for (int cursor = 0; cursor < tot - 1; cursor++) {
			byte[] body = new byte[255];
			System.arraycopy(toUInt24(cursor), 0, body, 0, 3);
			System.arraycopy(toUInt24(tot), 0, body, 3, 3);
			System.arraycopy(bytes, cursor * pageSize, body, 6, pageSize);
			writePacket(CMD_MSG_PART, cmd, body.length, body);
		}
		// The last part holds the remainder plus the 6-byte header: 600 - 2 * 249 + 6 = 108 bytes.
		int partsize = (bytes.length - (tot - 1) * pageSize) + 3 + 3;
		byte[] body = new byte[partsize];
		System.arraycopy(toUInt24(tot - 1), 0, body, 0, 3);
		System.arraycopy(toUInt24(tot), 0, body, 3, 3);
		System.arraycopy(bytes, (tot - 1) * pageSize, body, 6, partsize - 6);
		writePacket(CMD_MSG_PART, cmd, body.length, body);
	}

	private void writeCommand(int cmd, int number) {
		writePacket(cmd, number, 0, null);
	}

	private void writeText(String text, int number) {
		// Sent whole; a body over 255 bytes fails in writePacket and is reported through
		// onClosed(2).
		byte[] body = text.getBytes(UTF8_CHARSET);
		writePacket(CMD_CHAT_MESSAGE, number, body.length, body);
	}

	private void dispatchMessage(int number, String request) {
		// Chat-type packets carry moves and go to onMove.
		listener.onMove(number, request);
	}

	public void sendEngine(int num) {
		postCommand(PROTO_ENGINE_COMMAND, num);
	}

	public void sendUndo(int num) {
		postCommand(PROTO_UNDO_COMMAND, num);
	}

	public void sendLong(int cmd, String text) {
		// Long text goes through writeChunks on the worker thread.
		workerHandler.post(() -> writeChunks(text, cmd));
	}

	public void sendText(int cmd, String text) {
		workerHandler.post(() -> writeText(text, cmd));
	}

	public void sendResume(int num) {
		postCommand(PROTO_RESUME_COMMAND, num);
	}

	protected void connect(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
		// The check and update are synchronized; if state is already STATE_CLOSED, the method
		// returns before reading.
		synchronized (this) {
			if (state == STATE_CLOSED) return;
			state = STATE_CONNECTED;
		}
		if (serverMode) {
			// A server without a token announces its session id, and with a token it sends the
			// token as long message 0, which the peer handles as init.
			if (token == null) {
				postCommand(PROTO_SESSION_CREATED, sessionId);
			} else sendLong(CMD_INIT_MESSAGE, token);
		} else {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
			}

			heartbeatTimer = new Timer();
			// The first ping goes after 200 ms and then every 5 s, and the peer's pong renews the
			// 10-second timeout.
			heartbeatTimer.schedule(new HeartbeatTask(), 200, 5000);
		}
		resetTimeout();
		// One buffer serves both header and body reads, and 255 covers the largest body the 1-byte
		// length allows.
		byte[] buffer = new byte[255];
		while (state == STATE_CONNECTED) {
			int read = readFully(this.input, buffer, 4);
			// End of stream, even before a header, closes with code -1.
			if (read <= 0) {
				cancelTimers();
				listener.onClosed(-1);
				return;
			}
			int code = 0;
			code |= (buffer[0] & 0xff) << 8;
			code |= (buffer[1] & 0xff);
			int number = (buffer[2] & 0xff);
			int len = (buffer[3] & 0xff);
			if (len > 0) {
				read = readFully(this.input, buffer, len);
				if (read != len) {
					cancelTimers();
					listener.onClosed(-1);
					return;
				}
			}
			Log.d(tag, "loop: cmd " + code);
			// Codes without a case are skipped after their body has been read, which keeps the
			// stream aligned.
			switch (code) {
				case PROTO_PING_COMMAND:
					handlePing();
					break;
				case PROTO_PONG_COMMAND:
					onKeepAlive();
					break;
				case CMD_CHAT_MESSAGE:
					dispatchMessage(number, new String(buffer, 0, len, UTF8_CHARSET));
					break;
				case PROTO_ENGINE_COMMAND:
					dispatchDisconnect(number);
					break;
				case CMD_ACK_MESSAGE:
					handleAck(number);
					break;
				case PROTO_UNDO_COMMAND:
					handleReset(number);
					break;
				case PROTO_RESUME_COMMAND:
					dispatchStop(number);
					break;
				case PROTO_SESSION_CREATED:
					handleEngineChange(number);
					break;
				case CMD_MSG_PART:
					handlePart(number, buffer, len);
					break;
			}
		}
		// Reached when state leaves STATE_CONNECTED while the loop is running.
		cancelTimers();
	}

	public abstract void onTimeout();

	public final boolean isServer() {
		return serverMode;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
