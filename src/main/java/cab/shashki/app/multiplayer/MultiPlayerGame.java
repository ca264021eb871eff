/*
 * Runs a two-player game over a ProtocolConnection. Local moves, resets and chat are checked
 * against the local Game and then sent, while the inner ConnectionListener applies what the peer
 * sends and reports state to the owning presenter. Both paths share the connection state string,
 * the myTurn flag, the ready flag and the cached init JSON. A subclass supplies the link through
 * attachConnection, and until then each send is skipped. Received init and engine-change packets
 * are applied only on the non-server side while ready is true, and only a disconnect sets ready
 * back to true.
 */
package cab.shashki.app.multiplayer;

import android.util.Log;

import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.service.EngineRegistry;

import app.engine.Game;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultiPlayerGame implements MultiplayerContract {

	public static final Companion COMPANION = new Companion(null);

	/**
	 * Presenter told about player-state changes, statuses, acks, chat and dialog actions.
	 */
	private final MultiplayerContract.Presenter owner;

	private final String engineName;

	/**
	 * JSON holding the engine id, start position, history and the peer's turn flag. It is rebuilt
	 * by startGame and by a disconnect with history, and is exposed to subclasses by
	 * getInitMessage; while it is null, onConnected resets the game.
	 */
	private String initMessage;

	private Game game;

	/**
	 * Says which side this player moves: makeMove needs it to equal game.getPlayer(), and onMove
	 * needs it to differ. isServerRunning returns this flag.
	 */
	private boolean myTurn;

	private int commandCounter;

	private int moveCounter;

	private int resetCounter;

	/**
	 * True while a host's init or engine change may still be applied. The constructor and
	 * onDisconnected set it, and applying one clears it.
	 */
	private boolean ready;

	/**
	 * Holds MP_DISCONNECTED, MP_SEARCH, MP_CONNECTING or MP_CONNECTED.
	 */
	private String connectionState;

	private int engineId;

	private final List<FireMessage> messages;

	/**
	 * Static, so a value set through Companion applies to startGame on every instance.
	 */
	private static boolean defaultMyTurn = true;

	private String tag;

	private ProtocolConnection connection;

	protected final int getEngineId() {
		return engineId;
	}

	// Move ids are 1..64, reset ids 65..72 and chat ids 73..80.
	private final int nextMoveNumber() {
		// Example: the first call after construction gives 2. With moveCounter at 63, the next
		// call makes it 64, and 64 & 0x3f is 0, giving id 1.
		return (++moveCounter & 0x3f) + 1;
	}

	private final void buildInitMessage() {
		try {
			// The player field is the inverse of this side's flag, so the peer restoring it in
			// onInit gets the opposite turn; myTurn true writes player false.
			initMessage = (new JSONObject()).put("type", "init").put("engine", engineId).put("start", game
					.getStartPosition())
					.put("history", new JSONArray(ArraysKt.asList(game.getHistory())))
					.put("player", !isServerRunning()).toString();
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	private final List<String> toStringList(JSONArray array) {
		List<String> result = new ArrayList<>();
		int i = 0;
		for (int length = array.length(); i < length; ++i) {
			// optString converts each array entry to text.
			result.add(array.optString(i));
		}
		return result;
	}

	private final void resetForNewGame() {
		// Flips the turn flag before resetting, so a side that had the first move loses it in the
		// new game.
		setMyTurn(!isServerRunning());
		game.resetGame();
	}

	/**
	 * These static helpers let the inner listener and other code reach private state and methods.
	 */
	public static final void resetSession(MultiPlayerGame instance) {
		instance.resetForNewGame();
	}

	public static final void addMessageFor(MultiPlayerGame instance, String message, int type) {
		instance.addChatMessage(message, type);
	}

	public static final boolean isReady(MultiPlayerGame instance) {
		return instance.ready;
	}

	public static final Game getGame(MultiPlayerGame instance) {
		return instance.game;
	}

	public static final List getMessagesOf(MultiPlayerGame instance) {
		return instance.messages;
	}

	public static final MultiplayerContract.Presenter getOwner(MultiPlayerGame instance) {
		return instance.owner;
	}

	public static final void sendInit(MultiPlayerGame instance) {
		instance.buildInitMessage();
	}

	public static final void setReady(MultiPlayerGame instance, boolean v) {
		instance.ready = v;
	}

	public static final void setGame(MultiPlayerGame instance, Game v) {
		instance.game = v;
	}

	public static final void setDefaultMyTurn(boolean c) {
		defaultMyTurn = c;
	}

	public static final List toStringListOf(MultiPlayerGame instance, JSONArray array) {
		return instance.toStringList(array);
	}

	private final void addChatMessage(String request, int type) {
		try {
			// optString yields an empty string when the field is missing, and empty messages are
			// dropped without being stored; malformed JSON throws instead.
			String msg = String.valueOf(new JSONObject(request).optString("message"));
			if (!(msg.length() > 0)) msg = null;
			if (msg != null) {
				// Type 1 marks a message this side sent and 2 one received from the peer, as
				// sendChat and onMessage pass them.
				messages.add(new FireMessage(System.currentTimeMillis(), type, 0, msg, null, 16, null));
			}
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	private final int nextResetId() {
		// The first call gives 66, and after eight calls the counter wraps to 65, so ids stay in
		// 65..72 as onReset and onStop expect.
		return (++resetCounter & 7) + 65;
	}

	private final int nextCommandId() {
		// The first call gives 74, and ids cycle through 73..80, above the ranges onStop treats as
		// move or reset ids.
		return (++commandCounter & 7) + 73;
	}

	public final List<FireMessage> getMessages() {
		return messages;
	}

	protected final String getInitMessage() {
		return initMessage;
	}

	protected final String getTag() {
		return tag;
	}

	protected final void attachConnection(ProtocolConnection connection) {
		this.connection = connection;
		// The link's thread starts with it and may have connected already.
		if (!Intrinsics.areEqual(connectionState, "MP_CONNECTED")) {
			connectionState = "MP_CONNECTING";
			owner.setPlayerState(connectionState, engineId);
		}
	}

	public final void sendChat(String cmd) {
		ProtocolConnection connection = this.connection;
		if (connection != null) {
			// Chat goes as a part-split long message, so text longer than one 255-byte packet
			// still fits. The local copy is stored only when a connection exists.
			connection.sendLong(nextCommandId(), cmd);
			addChatMessage(cmd, 1);
		}
	}

	/**
	 * Applies events decoded by ProtocolConnection to the game and forwards them to the owner.
	 */
	public class ConnectionListener implements ProtocolConnection.ProtocolListener {

		public void onConnected() {
			connectionState = "MP_CONNECTED";
			// Without an init message no game was set up, so the server side takes the first turn
			// on a fresh game.
			if (initMessage == null) {
				setMyTurn(connection != null ? connection.isServer() : false);
				game.resetGame();
			}
			owner.setPlayerState(connectionState, engineId);
		}

		public void onInit(String cmd) {
			try {
				// Only the non-server side restores a host's position, and only once, because
				// ready is cleared below.
				if ((connection != null) && connection.isServer() == false) {
					if (ready && Intrinsics.areEqual(connectionState, "MP_CONNECTED")) {
						JSONObject js = new JSONObject(cmd);
						if (Intrinsics.areEqual(js.optString("type"), "init")) {
							int engineIdx = js.optInt("engine", -1);
							if (EngineRegistry.INSTANCE.isEngineSupported(engineIdx)) {
								setEngineId(engineIdx);
								// getString and getJSONArray throw when a field is missing, and
								// that exception leaves this method unchecked.
								game = EngineRegistry.INSTANCE.restoreGame(Integer.valueOf(engineIdx),
										js.getString("start"),
										toStringList(js.getJSONArray("history")));
								setMyTurn(js.getBoolean("player"));
								owner.setPlayerState("MP_CONNECTED", engineId);
								ready = false;
							}
						}
					}
				}
			} catch (JSONException e) {
				throw sneakyThrow(e);
			}
		}

		public void onMove(int number, String move) {
			// An illegal move, or one arriving when it is not the peer's turn, is answered with a
			// resume command carrying the same number; the peer receives it in onStop, where a
			// move id up to 64 calls stop().
			if (game.getPlayer() != isServerRunning() && game.makeMove(move)) {
				owner.setStatus(move);
			} else {
				ProtocolConnection connection = MultiPlayerGame.this.connection;
				if (connection != null) {
					connection.sendResume(number);
				}
			}
		}

		public void onMessage(int number, String request) {
			addMessageFor(MultiPlayerGame.this, request, 2);
			owner.showMessage(number, request);
		}

		public void onDisconnected() {
			connectionState = "MP_DISCONNECTED";
			owner.setPlayerState(connectionState, engineId);
			messages.clear();
			// A disconnect keeps the current position in a fresh init message so a later
			// connection can restore it.
			if (game.getHistory().length != 0) {
				sendInit(MultiPlayerGame.this);
			}
			ready = true;
		}

		public void onReset(int number) {
			// Only reset ids 65..72 are honoured, and any other number is ignored.
			if (64 + 1 <= number) {
				if (number < 72 + 1) {
					resetSession(MultiPlayerGame.this);
					owner.showProgress();
				}
			}
		}

		public void onEngineChanged(int id) {
			if ((connection != null) && connection.isServer() == false) {
				if (ready) {
					if (EngineRegistry.INSTANCE.isEngineSupported(id)) {
						if (Intrinsics.areEqual(connectionState, "MP_CONNECTED")) {
							setEngineId(id);
							game = EngineRegistry.INSTANCE.createGame(id);
							owner.setPlayerState("MP_CONNECTED", engineId);
							// In this branch isServer() is false, so this side does not move first
							// in the new game.
							boolean bl = connection != null ? connection.isServer() : false;
							setMyTurn(bl);
							ready = false;
						}
					}
				}
			}
		}

		public void onStop(int cmd) {
			// Ids up to 64 are move ids and end the session, 65..72 are reset ids and only close
			// the dialog, and chat ids above 72 do nothing.
			if (cmd <= 64) {
				stop();
			} else if (cmd <= 72) {
				owner.hideDialog();
			}
		}

		public void onStatus(int id) {
			owner.onStatus(id);
		}

		public void onAck(int number) {
			owner.onAck(number);
		}

		public void onClosed(int code) {
			owner.onClosed(code);
		}
	}

	protected final void setConnectionState(String string) {
		connectionState = string;
	}

	protected final void setEngineId(int n) {
		engineId = n;
	}

	protected final void setTag(String tag) {
		this.tag = tag;
	}

	public void setMyTurn(boolean bl) {
		myTurn = bl;
	}

	/**
	 * Sends an undo packet with the given id, which reaches the peer's onReset, then resets the
	 * local game with the turn flipped.
	 */
	@Override public void setConnectionState(int id) {
		ProtocolConnection connection = this.connection;
		if (connection != null) {
			connection.sendUndo(id);
		}
		resetForNewGame();
	}

	@Override public Boolean isServerRunning() {
		// Returns the turn flag rather than any server state.
		return myTurn;
	}

	@Override public void setProgress(int id) {
		ProtocolConnection connection = this.connection;
		if (connection != null) {
			connection.sendResume(id);
		}
	}

	@Override public String[] getHistory() {
		return game.getHistory();
	}

	@Override public String[] getLastMove() {
		return game.getLastMove();
	}

	@Override public boolean getPlayer() {
		return game.getPlayer();
	}

	@Override public String getPosition() {
		return game.getPosition();
	}

	@Override public String[] getPossibleMoves() {
		return game.getPossibleMoves();
	}

	@Override public String getStartPosition() {
		return game.getStartPosition();
	}

	@Override public Game.GameState getState() {
		return game.getState();
	}

	public final void startGame(String pos, List<String> moves) {
		// Acts only when a different start position or a non-empty move list is given; a null
		// position with no moves leaves the game and the init message untouched.
		if (pos != null && !Intrinsics.areEqual(game.getStartPosition(), pos)
				|| moves != null && moves.isEmpty() == false) {
			setMyTurn(defaultMyTurn);
			List<String> list = moves != null ? moves : new ArrayList<>();
			// Replays the whole list from pos, then rebuilds the init message from the new
			// history.
			EngineRegistry.INSTANCE.setPositionMoves(game, pos, list, list.size(), true);
			buildInitMessage();
		}
	}

	@Override public boolean makeMove(String move) {
		Log.d(tag, Intrinsics.stringPlus("makeMove: ", move));
		// Rejects the move without sending when it is not this side's turn or the engine refuses
		// it.
		if (!(isServerRunning().booleanValue() == game.getPlayer()) || !game.makeMove(move)) {
			return false;
		} else {
			ProtocolConnection connection = this.connection;
			if (connection != null) {
				// Sent as a single chat-type packet, which the peer's read loop passes to onMove.
				connection.sendText(nextMoveNumber(), move);
			}
			return true;
		}
	}

	@Override public String artificialIntelligence(int timeout) {
		return null;
	}

	@Override public String artificialIntelligence(long timeout) {
		return null;
	}

	@Override public void resetGame() {
		ProtocolConnection connection = this.connection;
		if (connection != null) {
			// Only asks the peer to reset and leaves the local game unchanged; the peer receives
			// it as onStatus with the reset id.
			connection.sendEngine(nextResetId());
		}
	}

	public void startSearch() {
		// A search can start only from the disconnected state, and other states leave it
		// unchanged.
		if (Intrinsics.areEqual(connectionState, "MP_DISCONNECTED")) {
			connectionState = "MP_SEARCH";
			owner.setPlayerState(connectionState, engineId);
		}
	}

	@Override public boolean setPosition(String s) {
		return false;
	}

	@Override public void stop() {
		ProtocolConnection connection = this.connection;
		if (connection != null) {
			// Delegates to the connection subclass's onTimeout, then reports the disconnected
			// state whether or not a connection exists.
			connection.onTimeout();
		}
		owner.setPlayerState("MP_DISCONNECTED", engineId);
	}

	public abstract boolean isHost();

	protected final ProtocolConnection getConnection() {
		return connection;
	}

	@Override public boolean undoMove() {
		return false;
	}

	public final String getConnectionState() {
		return connectionState;
	}

	public final String getEngineName() {
		return engineName;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Holds a static setter for the turn that the next startGame on any instance uses.
	 */
	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final void setDefaultMyTurn(boolean defaultMyTurn) {
			MultiPlayerGame.setDefaultMyTurn(defaultMyTurn);
		}
	}

	public MultiPlayerGame(MultiplayerContract.Presenter owner, String engine) {
		this.owner = owner;
		this.engineName = engine;
		tag = "MultiPlayerShashki";
		// The same type id selects both engineId and the engine that creates the first game.
		engineId = EngineRegistry.INSTANCE.getTypeId(engine);
		// ready starts true so a host's first init or engine change can be applied.
		ready = true;
		messages = new ArrayList();
		connectionState = "MP_DISCONNECTED";
		game = EngineRegistry.INSTANCE.createGame(EngineRegistry.INSTANCE.getTypeId(engine));
	}

}
