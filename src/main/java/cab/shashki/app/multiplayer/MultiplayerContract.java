/*
 * Contract extending Game: the nested Presenter receives protocol connection status and drives
 * dialogs, progress and player state, while the outer methods report server running state,
 * progress and connection type.
 */
package cab.shashki.app.multiplayer;

import app.engine.Game;

public interface MultiplayerContract extends Game {

	public interface Presenter extends ProtocolConnection.StatusListener {
		void showMessage(int resId, String request);

		void addDisposable(io.reactivex.disposables.Disposable disposable);

		void setEngine(int engine);

		void hideDialog();

		void showProgress();

		void setStatus(String actionName);

		void setPlayerState(String action, int engine);
	}


	Boolean isServerRunning();
	void setProgress(int progress);
	void setConnectionState(int gameType);
}
