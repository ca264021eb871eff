/*
 * Turns options-menu selections into calls on a GamePresenter and shows the dialogs that come
 * before some of them. updateMenu reads the presenter's state and the EngineRegistry answers for
 * the connected engine's game id, then sets each item's visibility, title and icon.
 * onMenuItemSelected later dispatches the clicks. Choosing a network opponent runs through
 * showMultiplayerDialog, sometimes showBluetoothDialog, then applyOpponent, which sets who moves
 * first and posts the resulting type to MainPresenter. The hidden flag set by updateMenu also
 * picks the wording of showCloseConnectionDialog, so that dialog follows the last menu refresh.
 */
package cab.shashki.app.ui.game

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cab.shashki.app.R
import cab.shashki.app.ShashkiApp
import cab.shashki.app.game.AndroidUtils
import cab.shashki.app.multiplayer.MultiPlayerGame
import cab.shashki.app.multiplayer2.FireGamePresenter
import cab.shashki.app.service.EngineRegistry
import cab.shashki.app.ui.game.MultiplayerTypeAdapter.OpponentType
import cab.shashki.app.ui.main.MainPresenter
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.integration.android.IntentIntegrator

// Класс, отвечающий исключительно за меню и диалоги
class OptionsMenu(private val presenter: GamePresenter) {

    /**
     * Set only in updateMenu; before the first refresh it stays false, so the close-connection
     * dialog shows the ordinary description.
     */
    private var hidden: Boolean = false

    private fun showBluetoothDialog() {
        // On API 26 and above Bluetooth is chosen at once; on older versions the user is asked,
        // and answering no falls back to WIFI. Every path clears the FireGamePresenter stored id
        // before applyOpponent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FireGamePresenter.store.resetId()
            applyOpponent(OpponentType.BLUETOOTH)
        } else {
            // With no context nothing is shown and no opponent is applied.
            val context = presenter.context ?: return
            val view = LayoutInflater.from(context).inflate(R.layout.bluetooth18dialog, null)
            AlertDialog.Builder(context).run {
                setView(view)
                setPositiveButton(R.string.yes) { _, _ ->
                    FireGamePresenter.store.resetId()
                    applyOpponent(OpponentType.BLUETOOTH)
                }
                setNegativeButton(R.string.no) { _, _ ->
                    FireGamePresenter.store.resetId()
                    applyOpponent(OpponentType.WIFI)
                }
                show()
            }
        }
    }

    private fun showMultiplayerDialog() {
        // While an answer is awaited, this item closes the connection instead of listing
        // opponents.
        if (presenter.isAwaitingAnswer()) {
            showCloseConnectionDialog()
        } else {
            val context = presenter.context ?: return
            val adapter = MultiplayerTypeAdapter()
            AlertDialog.Builder(context).run {
                // w is the clicked row position, which getTypeAt maps to an OpponentType.
                setAdapter(adapter) { _, w ->
                    when (val type = adapter.getTypeAt(w)) {
                        // NO_AI only resets the tracked side to 0; no game type is posted.
                        OpponentType.NO_AI -> resetSide()
                        OpponentType.PRIVACY -> AndroidUtils.INSTANCE.showPrivacyDialog(context)
                        // The scanner starts only if the messaging token request succeeds and the
                        // context is an Activity. A failed request shows an error toast, while a
                        // non-Activity context does nothing. The scan result reaches the activity
                        // with request code 8.
                        OpponentType.QR -> FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                            if (task.isSuccessful) (presenter.context as? Activity)?.let { IntentIntegrator(it) }?.run {
                                setDesiredBarcodeFormats("QR_CODE")
                                setRequestCode(8)
                                setBeepEnabled(false)
                                setOrientationLocked(false)
                                initiateScan()
                            } else {
                                Toast.makeText(ShashkiApp.getInstance(), R.string.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                        OpponentType.BLUETOOTH -> showBluetoothDialog()
                        else -> {
                            FireGamePresenter.store.resetId()
                            applyOpponent(type)
                        }
                    }
                }
                show()
            }
        }
    }

    private fun resetSide() {
        presenter.statsTracker.setSide(0)
    }

    private fun applyOpponent(type: OpponentType?) {
        val gameType = EngineRegistry
        // advFormat is the running engine owner's gameId, or -1 when the engine is not running,
        // has no owner, or the lookup throws.
        val advFormat = try {
            presenter.engine.takeIf { it.isRunning() }?.owner?.gameId ?: -1
        } catch (e: Exception) { 
            e.printStackTrace()
            -1 
        }
        val isAdvancedGame = EngineRegistry.isKnownEngine(advFormat)
        
        // Example: auto-move on with a known engine gives true == true, so this side moves first
        // by default; auto-move on with an unknown id (such as -1) gives false. FIRE reuses the
        // same value as its auto-start.
        MultiPlayerGame.setDefaultMyTurn(presenter.isAutoMove == isAdvancedGame)
        
        // Only BLUETOOTH, WIFI and FIRE produce a mode; any other type returns before posting,
        // after setDefaultMyTurn has already run.
        val gameType2 = when (type) {
            OpponentType.BLUETOOTH -> gameType.bluetoothMode(advFormat)
            OpponentType.WIFI -> gameType.wifiMode(advFormat)
            OpponentType.FIRE -> {
                FireGamePresenter.store.setAutoStart(presenter.isAutoMove == isAdvancedGame)
                gameType.fireMode(advFormat)
            }
            else -> return
        }
        
        MainPresenter.postType(gameType2)
    }

    private fun showNewGameDialog() {
        val context = presenter.context ?: return
        AlertDialog.Builder(context).run {
            setMessage(R.string.approve_new)
            setNegativeButton(R.string.no, null)
            setPositiveButton(R.string.yes) { _, _ -> presenter.startGame() }
            
            val mode = presenter.gameMode
            // A side switch is offered only in modes 1 and 2. The neutral button takes the other
            // side (1 gives 2, 2 gives 1), stores it, sets the stage and restarts.
            if (mode == 1 || mode == 2) {
                val side = if (mode == 1) 2 else 1
                setNeutralButton(R.string.change_sides) { _, _ ->
                    presenter.statsTracker.setSide(side)
                    presenter.setStage(side)
                    presenter.startGame()
                }
            }
            show()
        }
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                R.id.action_new_game -> {
                    // The confirmation is skipped when undo is not allowed, an answer is awaited
                    // or the game is finished.
                    if (!presenter.isUndoAllowed() || presenter.isAwaitingAnswer() || presenter.isFinished()) {
                        presenter.startGame()
                    } else {
                        showNewGameDialog()
                    }
                }
                R.id.action_win -> presenter.onWin()
                R.id.action_analise -> presenter.startAnalysis()
                R.id.action_stop_analise -> presenter.stopAnalysis()
                R.id.action_setup -> {
                    if (presenter.isFinished()) {
                        presenter.applyBoardPosition()
                    } else {
                        presenter.onPlayerChanged()
                    }
                    return true
                }
                R.id.action_save -> presenter.saveGameAndNotify()
                R.id.action_multiplayer -> showMultiplayerDialog()
                else -> return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun updateMenu(menu: Menu) {
        val isFinished = presenter.isFinished()
        // canControl gates the multiplayer, win and analyse items below.
        val canControl = !isFinished && !presenter.isAnalysing() && !presenter.isGameOver()
        
        var advFormat = false
        try {
            // Without a connection the registry is queried with -1. A null owner makes !! throw;
            // the catch then leaves advFormat false and keeps the earlier showHints and hidden
            // values.
            val turn = if (presenter.isConnected()) presenter.engine.owner!!.gameId else -1
            advFormat = EngineRegistry.isAnalysable(turn)
            presenter.showHints = EngineRegistry.showHintsFor(turn)
            hidden = EngineRegistry.isHidden(turn)
        } catch (e: Exception) { 
            e.printStackTrace()
        }

        val setupItem = menu.findItem(R.id.action_setup)
        setupItem.setVisible(!presenter.isAwaitingAnswer() && !presenter.isAnalysing() && presenter.isFinished2())
        setupItem.setTitle(if (isFinished) R.string.menu_setup_position else R.string.menu_custom_position)

        val multiItem = menu.findItem(R.id.action_multiplayer)
        multiItem.setVisible(canControl)
        // hidden takes precedence over the awaiting-answer title.
        multiItem.setTitle(when {
            hidden -> R.string.hide
            presenter.isAwaitingAnswer() -> R.string.menu_close_connection
            else -> R.string.multiplayer
        })
        multiItem.setIcon(if (presenter.isAwaitingAnswer()) R.drawable.ic_action_close else R.drawable.ic_action_group)
        // An awaited answer pins the item to the bar. When the land resource is true, 0 keeps it
        // in the overflow; otherwise it shows if there is room.
        multiItem.setShowAsAction(when {
            presenter.isAwaitingAnswer() -> MenuItem.SHOW_AS_ACTION_ALWAYS
            ShashkiApp.getInstance().resources.getBoolean(R.bool.land) -> 0
            else -> MenuItem.SHOW_AS_ACTION_IF_ROOM
        })

        menu.findItem(R.id.action_win).setVisible(canControl && !advFormat && !presenter.isAwaitingAnswer())
        menu.findItem(R.id.action_analise).setVisible(canControl && advFormat)
        menu.findItem(R.id.action_stop_analise).setVisible(presenter.isAnalysing())
        menu.findItem(R.id.action_new_game).setVisible(!presenter.isAnalysing())
        menu.findItem(R.id.action_save).setVisible(!hidden && !presenter.isFinished())

        // The safe call skips menus that lack this item.
        menu.findItem(R.id.action_game_type)?.setVisible(!presenter.isAwaitingAnswer() && !presenter.isFinished())
    }

    fun showCloseConnectionDialog() {
        // Needs a non-null context; the !! throws if the presenter has none.
        AlertDialog.Builder(presenter.context!!).run {
            setMessage(if (hidden) R.string.hide_fire_game else R.string.close_connection_description)
            setPositiveButton(android.R.string.ok) { _, _ -> presenter.closeConnection() }
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }
}
