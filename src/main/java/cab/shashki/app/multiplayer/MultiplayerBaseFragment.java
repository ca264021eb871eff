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

import androidx.appcompat.app.b;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.adapters.DeviceAdapter;
import cab.shashki.app.ui.messages.GameMessagesPresenter;

import com.google.android.material.snackbar.Snackbar;

import e.o.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class MultiplayerBaseFragment extends Fragment {
	public Map<Integer, View> viewCache = new LinkedHashMap<>();
	private DeviceAdapter listAdapter;
	private String tag = "MultiPlayerFragment";
	private boolean useWifi;
	private Snackbar snackbar;
	private boolean myPlayer;
	private b progressDialog;
	private boolean progressShowing;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intrinsics.checkNotNullParameter(context, "context");
			Intrinsics.checkNotNullParameter(intent, "intent");
			if ("MainService.MP".equals(intent.getAction())) {
				// Exceptions are printed and swallowed so one bad intent does not escape
				// onReceive.
				try {
					dispatchIntent(MultiplayerBaseFragment.this, intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Checks run in this order, so an intent carrying both request and response is handled only as
	 * a request.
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
			// On connect, announce the player and set the title from the engine.
			if (Intrinsics.areEqual("MP_CONNECTED", action)) {
				sendPlayerCommand();
				Activity activity = z0();
				if (activity != null) {
					activity.setTitle(EngineRegistry.INSTANCE.getTitle(engine));
				}
			}
		} else if (data.hasExtra("error")) {
			// Only error code 1 reaches onError; a missing or other code is ignored.
			if (data.getIntExtra("error", 0) == 1){

				onError();
			}
		} else if (data.getBooleanExtra("found", false)) {
			DeviceAdapter modListAdapter = listAdapter;
			if (modListAdapter != null) {
				modListAdapter.setDevices(data.getStringArrayExtra("devices"));
			} else {
				// The adapter is set in g2, so a found broadcast arriving earlier throws here, and
				// the receiver prints it.
				Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
				throw null;
			}
		} else if (data.getBooleanExtra("discovery_finished", false)) {
			// The retry button appears only once discovery has ended.
			findViewCached(ResourceIds.retryButton).setVisibility(View.VISIBLE);
		}
		return;
	}

	private final void handleRequest(Intent data) {
		try {
			MultiplayerBaseFragment fragment = this;
			// A missing or negative id drops the request without a reply.
			int code = data.getIntExtra("id", -1);
			if (code < 0) return;
			String request = data.getStringExtra("request");
			if (Intrinsics.areEqual(request, "game")) {
				// OK replies to the request id with 1; cancel and dismiss both reply with 0.
				new b.a(L2())
					.u(R.string.new_game_question)
					.q(android.R.string.ok, (dialog, which) -> onNewGameConfirmed(fragment, code, dialog, which))
					.k(android.R.string.cancel, (dialog, which) -> onNewGameDeclined(fragment, code, dialog, which))
					.n(dialog -> onNewGameDismissed(fragment, code, dialog))
					.x();
			} else {
				// Undo requests are ignored here, and every other non-game request is ignored
				// while a messages presenter is active.
				if (Intrinsics.areEqual(request, "undo") || GameMessagesPresenter.Companion.getActive() != null){
					return;
				}
				if (request == null ? false: j.d0.k_2.l0(request,'{', false, 2, null)){
					String message = new JSONObject(request).optString("message");
					if (message == null){
						return;
					}
					Toast.makeText(G0(), message, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Throwable th) {
			// Rethrows the original throwable, checked ones included. sneakyThrow throws by
			// itself, so its return value is never used.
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

	private final void handleResponse(Intent data) {
		String str = data.getStringExtra("response");
		if (str != null) {
			// These are the String hash codes of "move_state", "myPlayer" and "game"; the equals
			// checks guard against collisions.
			switch (str.hashCode()) {
				case -1237810525:
					if (str.equals("move_state")) {
						Snackbar existing = snackbar;
						if (existing != null) {
							existing.s();
						}
						Snackbar modSnackbar = null;
						// A missing extra counts as 1. State 0 stores null, while 3, 4 and any
						// other state return before the field is replaced, so the old reference
						// stays.
						switch (data.getIntExtra("move_state", 1)) {
							case 0:
								break;
							case 1: {
								modSnackbar = Snackbar.X(M2(), R.string.sending, -2);
							}
							break;
							case 2: {
								modSnackbar = Snackbar.X(M2(), R.string.send_error, -2);
								modSnackbar.a0(R.string.repeat, v -> onRepeatSendClick(MultiplayerBaseFragment.this, v));
							}
							break;
							case 5: {
								modSnackbar = Snackbar.X(M2(), R.string.send_error, 0);
							}
							break;
							default:
								return;
						}
						snackbar = modSnackbar;
						if (modSnackbar == null) {
							return;
						}
						modSnackbar.N();
					}
					break;
					case -900357203:
						if (str.equals("myPlayer")) {
							// The received flag is negated before use. Without the extra, the
							// negation of the current myPlayer is passed.
							onMyPlayerSelected(!data.getBooleanExtra("myPlayer", myPlayer));
							UpdateEventBus.instance.emitUpdateHistory();
						}
						break;
						case 3165170:
							if (str.equals("game")) {
								if (data.getBooleanExtra("accept", false)) {
									sendPlayerCommand();
								} else {
									Snackbar.X(M2(), R.string.rejected, -1).N();
								}
							}
							break;
			}
		}
	}

	private static final void onRepeatSendClick(MultiplayerBaseFragment fragment, View v) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		try {
			fragment.sendCommand("CMD_MP_REPEAT_SEND", 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			Snackbar existing = fragment.snackbar;
			if (existing != null) {
				existing.s();
			}
		}
		return;
	}

	private static final void onInviteClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		Context requireContext = fragment.L2();
		Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
		new WifiHelpDialog(requireContext).show();
		return;
	}

	protected abstract void onPlayerReadyChanged(boolean result);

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

	private static final void onCancelClick(MultiplayerBaseFragment fragment, View view) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.findViewCached(ResourceIds.retryButton).setVisibility(View.GONE);
		fragment.onPlayerReadyChanged(false);
		return;
	}

	private static final void onClientItemClick(MultiplayerBaseFragment fragment, AdapterView parent, View view, int position, long id) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		try {
			DeviceAdapter modListAdapter = fragment.listAdapter;
			if (modListAdapter != null) {
				Object item = modListAdapter.getItem(position);
				Intrinsics.checkNotNull(item);
				// The service receives only the hash code of the address string, not the address
				// itself.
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

	private final void sendGameCommand(int code) {
		try {
			sendCommand("CMD_MP_GAME", code, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Not wrapped in try, so exceptions reach the caller; on the broadcast path they end in the
	 * receiver's catch.
	 */
	private final void sendPlayerCommand() {
		sendCommand("CMD_MP_PLAYER", 0, 0);
	}

	private final void setWifiMode(boolean mode) {
		useWifi = mode;
		findViewCached(ResourceIds.wifiHelpIcon).setVisibility(mode ? View.VISIBLE : View.GONE);
		((ImageView) findViewCached(ResourceIds.connectionTypeIcon)).setImageResource(mode ? R.drawable.wifi : R.drawable.bluetooth);
		DeviceAdapter modListAdapter = listAdapter;
		if (modListAdapter != null) {
			modListAdapter.clearItems();
		} else {
			Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
			throw null;
		}
	}

	private final void showOnly(View v) {
		// Before the view exists, findViewCached returns null and this does nothing. Views are
		// compared by identity, so a null or unknown v hides all four layouts.
		if (this.findViewCached(ResourceIds.mainLayout) == null) return;
		findViewCached(ResourceIds.mainLayout).setVisibility(findViewCached(ResourceIds.mainLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(ResourceIds.disconnectedLayout).setVisibility(findViewCached(ResourceIds.disconnectedLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(ResourceIds.searchLayout).setVisibility(findViewCached(ResourceIds.searchLayout) == v ? View.VISIBLE : View.GONE);
		findViewCached(ResourceIds.connectingLayout).setVisibility(findViewCached(ResourceIds.connectingLayout) == v ? View.VISIBLE : View.GONE);

	}

	private final void showProgressDialog() {
		// Keeps dialogs from stacking. The flag is cleared only by the callback below, not by
		// dismissProgress.
		if (progressShowing) {
			return;
		}
		progressShowing = true;
		b.a builder = new b.a(L2());
		builder.w(P0().inflate(R.layout.progress_dialog, null));
		builder.d(false);
			builder.k(R.string.hide, (dialog, i) -> FireGamePresenter.Store.INSTANCE.cancel());
		builder.o(dialog -> {
			progressShowing = false;
		});
		progressDialog = builder.x();
	}

	protected abstract void sendCommand(String command, int code, int i);

	protected abstract void onFireCreated(String key);

	public static final void dispatchIntent(MultiplayerBaseFragment fragment, Intent intent) {
		fragment.handleIntent(intent);
	}

	private final void dismissProgress() {
		if (!progressShowing) {
			return;
		}
		g_2 existing = progressDialog;
		if (existing != null) {
			existing.dismiss();
		}
		return;
	}

	protected void onError(){

	}

	protected final void startServer() {
		try {
			sendCommand("CMD_MP_SERVER", 0, 0);
			showOnly(findViewCached(ResourceIds.connectingLayout));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void startSearch() {
		try {
			showOnly(findViewCached(ResourceIds.searchLayout));
			sendCommand("CMD_MP_SEARCH", 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void O1() {
		super.O1();
		// Cached views are dropped here so references into an old view hierarchy are not reused.
		clearViewCache();
	}

	protected abstract void onMyPlayerSelected(boolean myPlayer);

	protected final void setFragmentTag(String str) {
		Intrinsics.checkNotNullParameter(str, "<set-?>");
		tag = str;
	}


	public void clearViewCache() {
		this.viewCache.clear();
	}

	/**
	 * Caches found views by id. Misses are not cached, and null is returned when there is no view
	 * yet or no such id.
	 */
	public View findViewCached(int i) {
		Map<Integer, View> map = this.viewCache;
		View view = map.get(Integer.valueOf(i));
		if (view == null) {
			View view1 = j1();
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

	public final void onStateChanged(String action, int engine) {
		View target;

		Snackbar existing = snackbar;
		if (existing != null) {
			existing.s();
		}
		if (EngineRegistry.INSTANCE.isNetworkGame(engine)) {
			if (EngineRegistry.INSTANCE.isFireGame(engine)) {
				// String.valueOf turns a null action into "null", so neither switch throws and a
				// null action ends at the main layout.
				switch (String.valueOf(action)) {
					// Only FIRE_STARTED returns early. FIRE_CONNECT and FIRE_CREATED fall through
					// to the generic switch, which then shows the main layout.
					case "FIRE_CONNECT":
						this.showProgressDialog();
						break;
						case "FIRE_CREATED":
							String data = FireGamePresenter.Store.INSTANCE.getKey();
							this.onFireCreated(data);
							break;
							case "FIRE_STARTED":
								InviteManager.INSTANCE.dismissDialog();
								this.dismissProgress();
								this.showOnly(findViewCached(ResourceIds.mainLayout));
								sendPlayerCommand();
								return;
				}
			} else {
				// Runs on every state change of a non-fire network game, and each call empties the
				// device list.
				this.setWifiMode(EngineRegistry.INSTANCE.isWifiGame(engine));
			}
		}
		switch (String.valueOf(action)) {
			case "MP_CONNECTING":
				target = findViewCached(ResourceIds.connectingLayout);
				break;
				case "MP_DISCONNECTED":
					target = findViewCached(ResourceIds.disconnectedLayout);
					break;
					case "MP_SEARCH":
						target = findViewCached(ResourceIds.searchLayout);
						break;
						default:
							target = findViewCached(ResourceIds.mainLayout);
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
		showOnly(findViewCached(ResourceIds.mainLayout));
	}

	@Override
	public void e2() {
		super.e2();
		// Added here and removed in f2; keep the two in step so the receiver is not left
		// registered.
		a.b(ShashkiApp.Companion.getInstance()).c(receiver, new IntentFilter("MainService.MP"));
	}

	@Override
	public void f2() {
		super.f2();
		a.b(ShashkiApp.Companion.getInstance()).e(receiver);
	}

	@Override
	public void g2(View v, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(v, "v");
		super.g2(v, savedInstanceState);
		MultiplayerBaseFragment fragment = this;
		// Listener names do not match their buttons: retry runs onHideClick, create runs
		// onShowClick and join runs onCancelClick.
		findViewCached(ResourceIds.wifiHelpIcon).setOnClickListener(v2 -> onInviteClick(fragment, v2));
		findViewCached(ResourceIds.retryButton).setOnClickListener(v2 -> onHideClick(fragment, v2));
		findViewCached(ResourceIds.createButton).setOnClickListener(v2 -> onShowClick(fragment, v2));
		findViewCached(ResourceIds.joinButton).setOnClickListener(v2 -> onCancelClick(fragment, v2));
		Context requireContext = L2();
		Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
		listAdapter = new DeviceAdapter(requireContext);
		((ListView)findViewCached(ResourceIds.deviceList)).setAdapter(listAdapter);
		((ListView)findViewCached(ResourceIds.deviceList)).setOnItemClickListener((parent, view, position, id) -> onClientItemClick(fragment, parent, view, position, id));
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
