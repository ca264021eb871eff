/*
 * Turns local broadcasts from the multiplayer service into UI changes: it switches between the
 * connecting, search, disconnected and main layouts, fills the device list, shows snackbars for
 * move sending, and opens dialogs for incoming game requests. The receiver is registered in
 * onResume and unregistered in onPause, so intents are handled only while the fragment is resumed.
 * Commands go back out through the subclass's sendCommand as "CMD_MP_*" strings, and subclasses
 * also supply the player-choice, readiness and fire-game hooks. Views are looked up through a
 * cache that onDestroyView clears, and the list adapter is created in onViewCreated.
 */
package cab.shashki.app.multiplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.adapters.DeviceAdapter;
import cab.shashki.app.ui.messages.GameMessagesPresenter;

import com.google.android.material.snackbar.Snackbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class MultiplayerBaseFragment extends Fragment {
	/**
	 * Maps view ids to views already found under getView(). It is cleared in onDestroyView so that
	 * views from a destroyed hierarchy are not handed back.
	 */
	public Map<Integer, View> viewCache = new LinkedHashMap<>();
	private DeviceAdapter listAdapter;
	private String tag = "MultiPlayerFragment";
	private boolean useWifi;
	private Snackbar snackbar;
	/**
	 * Used as the fallback value when a "myPlayer" response carries no "myPlayer" extra.
	 */
	private boolean myPlayer;
	private AlertDialog progressDialog;
	/**
	 * Keeps more than one progress dialog from opening at a time. It is set in showProgressDialog
	 * and reset only by the dialog's dismiss listener.
	 */
	private boolean progressShowing;
	/**
	 * Only "MainService.MP" intents are handled. Any exception, including the one thrown when
	 * listAdapter is not yet set, is printed rather than propagated out of onReceive.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intrinsics.checkNotNullParameter(context, "context");
			Intrinsics.checkNotNullParameter(intent, "intent");
			if ("MainService.MP".equals(intent.getAction())) {
				try {
					dispatchIntent(MultiplayerBaseFragment.this, intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Extras are checked in a fixed order: request, response, state, error, found, then
	 * discovery_finished. The first match wins, so an intent carrying both "request" and "state"
	 * is handled only as a request.
	 */
	private final void handleIntent(Intent data) {
		if (data.hasExtra("request")) {
			handleRequest(data);
			return;
		}
		if (data.hasExtra("response")) {
			handleResponse(data);
			return;
		}
		if (data.hasExtra("state")) {
			String action = data.getStringExtra("state");
			int engine = data.getIntExtra("engine", -1);
			onStateChanged(action, engine);
			// After a connection, the player command is sent and the activity title is set from
			// the engine id, which defaults to -1 when the extra is missing.
			if (Intrinsics.areEqual("MP_CONNECTED", action)) {
				sendPlayerCommand();
				Activity activity = getActivity();
				if (activity != null) {
					activity.setTitle(EngineRegistry.INSTANCE.getTitle(engine));
				}
			}
		} else if (data.hasExtra("error")) {
			// Only error code 1 reaches onError; a missing or different code is ignored.
			if (data.getIntExtra("error", 0) == 1){

				onError();
			}
		} else if (data.getBooleanExtra("found", false)) {
			DeviceAdapter modListAdapter = listAdapter;
			if (modListAdapter != null) {
				modListAdapter.setDevices(data.getStringArrayExtra("devices"));
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
				throw null;
			}
		} else if (data.getBooleanExtra("discovery_finished", false)) {
			// The retry button appears once device discovery reports that it has finished.
			findViewCached(R.id.retryButton).setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * Requests need a non-negative "id"; that id is echoed back as the code in the CMD_MP_GAME
	 * reply.
	 */
	private final void handleRequest(Intent data) {
		try {
			MultiplayerBaseFragment fragment = this;
			int code = data.getIntExtra("id", -1);
			if (code < 0) return;
			String request = data.getStringExtra("request");
			if (Intrinsics.areEqual(request, "game")) {
				// A game request asks the user first. OK replies with (code, 1), while Cancel and
				// dismissal both reply through sendGameCommand with (code, 0).
				new AlertDialog.Builder(requireContext())
					.setMessage(R.string.new_game_question)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> onNewGameConfirmed(fragment, code, dialog, which))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> onNewGameDeclined(fragment, code, dialog, which))
					.setOnCancelListener(dialog -> onNewGameDismissed(fragment, code, dialog))
					.show();
			} else {
				// Undo requests are dropped, and so is every non-game request while a messages
				// presenter is active.
				if (Intrinsics.areEqual(request, "undo") || GameMessagesPresenter.Companion.getActive() != null){
					return;
				}
				// Only requests whose text starts with '{' are parsed as JSON; their "message"
				// field, when present, is shown as a toast.
				if (request == null ? false: kotlin.text.StringsKt.startsWith(request, '{', false)){
					String message = new JSONObject(request).optString("message", null);
					if (message == null){
						return;
					}
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Throwable th) {
			// A checked JSONException from parsing is rethrown without wrapping and ends up in the
			// receiver's catch block.
			throw sneakyThrow(th);
		}
		return;
	}

	private static final void onNewGameConfirmed(MultiplayerBaseFragment fragment, int code, DialogInterface dialog, int which) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		try {
			fragment.sendCommand("CMD_MP_GAME", code, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static final void onNewGameDeclined(MultiplayerBaseFragment fragment, int code, DialogInterface dialog, int which) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.sendGameCommand(code);
		return;
	}

	private static final void onNewGameDismissed(MultiplayerBaseFragment fragment, int code, DialogInterface it) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.sendGameCommand(code);
		return;
	}

	/**
	 * The hash cases are confirmed with equals, so a different string with the same hash does
	 * nothing.
	 */
	private final void handleResponse(Intent data) {
		String response = data.getStringExtra("response");
		if (response != null) {
			switch (response.hashCode()) {
				case -1237810525:
					if (response.equals("move_state")) {
						// Any earlier snackbar is dismissed before a new one is chosen.
						Snackbar existing = snackbar;
						if (existing != null) {
							existing.dismiss();
						}
						Snackbar modSnackbar = null;
						// "move_state" defaults to 1. Value 0 clears the field, 1 shows an
						// indefinite "sending" bar, 2 shows an indefinite error with a repeat
						// action, and 5 shows a long error. Any other value returns with the field
						// still holding the dismissed bar.
						switch (data.getIntExtra("move_state", 1)) {
							case 0:
								break;
							case 1: {
								modSnackbar = Snackbar.make(requireView(), R.string.sending, -2);
							}
							break;
							case 2: {
								modSnackbar = Snackbar.make(requireView(), R.string.send_error, -2);
								modSnackbar.setAction(R.string.repeat, v -> onRepeatSendClick(MultiplayerBaseFragment.this, v));
							}
							break;
							case 5: {
								modSnackbar = Snackbar.make(requireView(), R.string.send_error, 0);
							}
							break;
							default:
								return;
						}
						snackbar = modSnackbar;
						if (modSnackbar == null) {
							return;
						}
						modSnackbar.show();
					}
					break;
					case -900357203:
						if (response.equals("myPlayer")) {
							// The negation of the extra is passed on. For example, with no extra
							// and myPlayer false, onMyPlayerSelected(true) is called. A history
							// update is then emitted.
							onMyPlayerSelected(!data.getBooleanExtra("myPlayer", myPlayer));
							UpdateEventBus.INSTANCE.emitUpdateHistory();
						}
						break;
						case 3165170:
							if (response.equals("game")) {
								// When the peer accepts the game, the player command is sent;
								// otherwise a short "rejected" bar is shown.
								if (data.getBooleanExtra("accept", false)) {
									sendPlayerCommand();
								} else {
									Snackbar.make(requireView(), R.string.rejected, -1).show();
								}
							}
							break;
			}
		}
	}

	/**
	 * If the resend command throws, the indefinite error bar is dismissed so it does not stay on
	 * screen.
	 */
	private static final void onRepeatSendClick(MultiplayerBaseFragment fragment, View v) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		try {
			fragment.sendCommand("CMD_MP_REPEAT_SEND", 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			Snackbar existing = fragment.snackbar;
			if (existing != null) {
				existing.dismiss();
			}
		}
		return;
	}

	private static final void onInviteClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		Context requireContext = fragment.requireContext();
		Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
		new WifiHelpDialog(requireContext).show();
		return;
	}

	protected abstract void onPlayerReadyChanged(boolean result);

	/**
	 * Wired to the retry button: it hides that button and reports the player as not ready.
	 */
	private static final void onHideClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		view.setVisibility(View.GONE);
		fragment.onPlayerReadyChanged(false);
		return;
	}

	private static final void onShowClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.onPlayerReadyChanged(true);
		return;
	}

	/**
	 * Wired to the join button: it hides the retry button and reports the player as not ready.
	 */
	private static final void onCancelClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.findViewCached(R.id.retryButton).setVisibility(View.GONE);
		fragment.onPlayerReadyChanged(false);
		return;
	}

	/**
	 * The code sent is the device address string's hashCode, not the address itself.
	 */
	private static final void onClientItemClick(MultiplayerBaseFragment fragment, AdapterView parent, View view, int position, long id) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		try {
			DeviceAdapter modListAdapter = fragment.listAdapter;
			if (modListAdapter != null) {
				Object item = modListAdapter.getItem(position);
				Intrinsics.checkNotNull(item);
				fragment.sendCommand("CMD_MP_CLIENT", ((DeviceInfoFormatter.DeviceInfo) item).getAddress().hashCode(), 0);
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
				throw null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * A third argument of 0 declines the game, as opposed to the 1 sent on confirmation. Failures
	 * are only printed.
	 */
	private final void sendGameCommand(int code) {
		try {
			sendCommand("CMD_MP_GAME", code, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final void sendPlayerCommand() {
		sendCommand("CMD_MP_PLAYER", 0, 0);
	}

	/**
	 * The device list is cleared on every call, even when the mode does not change. The help icon
	 * is visible only in wifi mode.
	 */
	private final void setWifiMode(boolean mode) {
		useWifi = mode;
		findViewCached(R.id.wifiHelpIcon).setVisibility(mode ? View.VISIBLE : View.GONE);
		((ImageView) findViewCached(R.id.connectionTypeIcon)).setImageResource(mode ? R.drawable.wifi : R.drawable.bluetooth);
		DeviceAdapter modListAdapter = listAdapter;
		if (modListAdapter != null) {
			modListAdapter.clearItems();
		} else {
			Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
			throw null;
		}
	}

	/**
	 * Returns early when the main layout cannot be found, for example before the view exists. Each
	 * of the four layouts is visible only if it is v, so passing null hides all four.
	 */
	private final void showOnly(View v) {
		if (this.findViewCached(R.id.mainLayout) == null) return;
		findViewCached(R.id.mainLayout).setVisibility(findViewCached(R.id.mainLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(R.id.disconnectedLayout).setVisibility(findViewCached(R.id.disconnectedLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(R.id.searchLayout).setVisibility(findViewCached(R.id.searchLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(R.id.connectingLayout).setVisibility(findViewCached(R.id.connectingLayout) == v ? View.VISIBLE : View.GONE);

	}

	/**
	 * The dialog cannot be cancelled by the back key; its Hide button clears the fire id and stops
	 * through FireGamePresenter.store.
	 */
	private final void showProgressDialog() {
		if (progressShowing) {
			return;
		}
		progressShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setView(getLayoutInflater().inflate(R.layout.progress_dialog, null));
		builder.setCancelable(false);
			builder.setNegativeButton(R.string.hide, (dialog, i) -> FireGamePresenter.store.clearFireIdAndStop());
		builder.setOnDismissListener(dialog -> {
			progressShowing = false;
		});
		progressDialog = builder.show();
	}

	/**
	 * Subclasses deliver the named command. The meaning of code and i depends on the command, such
	 * as the request id with 1 or 0 for CMD_MP_GAME.
	 */
	protected abstract void sendCommand(String command, int code, int i);

	protected abstract void onFireCreated(String key);

	public static final void dispatchIntent(MultiplayerBaseFragment fragment, Intent intent) {
		fragment.handleIntent(intent);
	}

	/**
	 * Does nothing unless the flag is set. The flag itself is reset by the dialog's dismiss
	 * listener, not here.
	 */
	private final void dismissProgress() {
		if (!progressShowing) {
			return;
		}
		AppCompatDialog existing = progressDialog;
		if (existing != null) {
			existing.dismiss();
		}
		return;
	}

	/**
	 * Hook for error code 1; empty by default.
	 */
	protected void onError(){

	}

	/**
	 * The command is sent before the layout switch, so if sendCommand throws, the layout stays as
	 * it was.
	 */
	protected final void startServer() {
		try {
			sendCommand("CMD_MP_SERVER", 0, 0);
			showOnly(findViewCached(R.id.connectingLayout));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The search layout is shown first, so it stays visible even if the search command throws.
	 */
	protected final void startSearch() {
		try {
			showOnly(findViewCached(R.id.searchLayout));
			sendCommand("CMD_MP_SEARCH", 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	protected abstract void onMyPlayerSelected(boolean myPlayer);

	protected final void setFragmentTag(String fragmentTag) {
		Intrinsics.checkNotNullParameter(fragmentTag, "<set-?>");
		tag = fragmentTag;
	}


	public void clearViewCache() {
		this.viewCache.clear();
	}

	/**
	 * Returns null when there is no view yet or the id is absent. Misses are not cached, so they
	 * are retried on later calls. Most callers here dereference the result directly.
	 */
	public View findViewCached(int i) {
		Map<Integer, View> map = this.viewCache;
		View view = map.get(Integer.valueOf(i));
		if (view == null) {
			View view1 = getView();
			if (view1 == null) {
				return null;
			}
			view = view1.findViewById(i);
			if (view == null) {
				return null;
			}
			map.put(Integer.valueOf(i), view);
		}
		return view;
	}

	/**
	 * For fire games, FIRE_STARTED returns early after showing the main layout. Every other action
	 * ends in the layout switch below. A null action becomes "null" and selects mainLayout.
	 */
	public final void onStateChanged(String action, int engine) {
		View target;

		Snackbar existing = snackbar;
		if (existing != null) {
			existing.dismiss();
		}
		// Non-fire network games update wifi mode, which also clears the device list on each state
		// change.
		if (EngineRegistry.INSTANCE.isNetworkGame(engine)) {
			if (EngineRegistry.INSTANCE.isFireGame(engine)) {
				switch (String.valueOf(action)) {
					case "FIRE_CONNECT":
						this.showProgressDialog();
						break;
						case "FIRE_CREATED":
							String data = FireGamePresenter.store.getSavedGame();
							this.onFireCreated(data);
							break;
							case "FIRE_STARTED":
								InviteManager.INSTANCE.dismissDialog();
								this.dismissProgress();
								this.showOnly(findViewCached(R.id.mainLayout));
								sendPlayerCommand();
								return;
				}
			} else {
				this.setWifiMode(EngineRegistry.INSTANCE.isWifiGame(engine));
			}
		}
		switch (String.valueOf(action)) {
			case "MP_CONNECTING":
				target = findViewCached(R.id.connectingLayout);
				break;
				case "MP_DISCONNECTED":
					target = findViewCached(R.id.disconnectedLayout);
					break;
					case "MP_SEARCH":
						target = findViewCached(R.id.searchLayout);
						break;
						default:
							target = findViewCached(R.id.mainLayout);
		}

		showOnly(target);
		return;
	}

	protected final boolean isMyPlayer() {
		return myPlayer;
	}

	protected final void setMyPlayer(boolean result) {
		myPlayer = result;
	}


	protected final boolean isWifi() {
		return useWifi;
	}

	protected final String getFragmentTag() {
		return tag;
	}

	protected final void showMainLayout() {
		showOnly(findViewCached(R.id.mainLayout));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause, so the receiver is registered at most once
		// while resumed.
		LocalBroadcastManager.getInstance(ShashkiApp.Companion.getInstance()).registerReceiver(receiver, new IntentFilter("MainService.MP"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(ShashkiApp.Companion.getInstance()).unregisterReceiver(receiver);
	}

	/**
	 * The adapter is created here, before any "found" intent can reach handleIntent once onResume
	 * has registered the receiver.
	 */
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(v, "v");
		super.onViewCreated(v, savedInstanceState);
		MultiplayerBaseFragment fragment = this;
		findViewCached(R.id.wifiHelpIcon).setOnClickListener(v2 -> onInviteClick(fragment, v2));
		findViewCached(R.id.retryButton).setOnClickListener(v2 -> onHideClick(fragment, v2));
		findViewCached(R.id.createButton).setOnClickListener(v2 -> onShowClick(fragment, v2));
		findViewCached(R.id.joinButton).setOnClickListener(v2 -> onCancelClick(fragment, v2));
		Context requireContext = requireContext();
		Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
		listAdapter = new DeviceAdapter(requireContext);
		((ListView)findViewCached(R.id.deviceList)).setAdapter(listAdapter);
		((ListView)findViewCached(R.id.deviceList)).setOnItemClickListener((parent, view, position, id) -> onClientItemClick(fragment, parent, view, position, id));
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
