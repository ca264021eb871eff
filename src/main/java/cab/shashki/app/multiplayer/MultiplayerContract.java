package cab.shashki.app.multiplayer;

import f.a.c;

public interface MultiplayerContract extends c {

	public interface Presenter extends ProtocolConnection.StatusListener {
		void showMessage(int resId, String str);

		void showDevice(h.a.u.c disposable);

		void setEngine(int engine);

		void hideDialog();

		void showProgress();

		void setStatus(String actionName);

		void setPlayerState(String action, int engine);
	}


	/**
	 * Boxed Boolean, so implementations may return null and callers must check for it.
	 */
	Boolean isServerRunning();
	void setProgress(int progress);
	void setConnectionState(int gameType);
}
