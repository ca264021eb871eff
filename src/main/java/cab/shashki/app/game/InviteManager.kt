/*
 * Builds and parses share and invite links for board games, shows the dialogs that present them
 * with a board preview and QR code, and stores joined invite games in the local database. Each
 * link carries the game type as its first path segment, using typePaths, and the game data as
 * query parameters. buildGameLink pairs with gameFromLink, and buildInviteLink pairs with
 * openInviteLink, showInviteDialog and importInviteGame; each pair must read the same keys. The
 * dialog methods share process-wide state in dialogShowing, currentDialog and pendingTaps, which
 * dismiss listeners and dismissDialog also update.
 */
package cab.shashki.app.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import cab.shashki.app.R
import cab.shashki.app.db.ShashkiDatabase
import cab.shashki.app.db.game.FireGameExtension
import cab.shashki.app.db.game.GameState
import cab.shashki.app.db.game.MoveRecord
import cab.shashki.app.db.game.SessionInfo
import cab.shashki.app.service.EngineRegistry

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import app.engine.Game

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import cab.shashki.app.ui.custom.BoardPreview

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/** The views of R.layout.invite_dialog. */
private val View.qr: ImageView get() = findViewById<ImageView>(R.id.qr)!!
/**
 * Each property calls findViewById again on every access, and `!!` throws if the inflated view
 * lacks that id.
 */
private val View.toggleManual: View get() = findViewById<View>(R.id.toggleManual)!!
private val View.preview: BoardPreview get() = findViewById<BoardPreview>(R.id.preview)!!
private val View.name: TextView get() = findViewById<TextView>(R.id.name)!!
private val View.date: TextView get() = findViewById<TextView>(R.id.date)!!
private val View.invite_link: TextView get() = findViewById<TextView>(R.id.invite_link)!!
private val View.exportName: TextView get() = findViewById<TextView>(R.id.exportName)!!
private val View.share: View get() = findViewById<View>(R.id.share)!!

/**
 * A singleton, so the dialog state fields below are shared by every caller in the process.
 */
object InviteManager {
    /**
     * Query keys shared by the link builders and parsers; renaming one means links built with the
     * old key no longer parse.
     */
    private const val DATE = "date"
    private const val CREATOR = "player"
    private const val ID = "id"
    private const val E = "e"   //type of engine
    private const val TIME = "time"
    private const val DIFFICULT = "diff"
    private const val INITIAL = "start"
    private const val MOVES = "moves"
    private const val TOKEN = "token"

    /**
     * Set by openInviteLink before a dialog is requested and cleared by each dialog's dismiss
     * listener, or when the invite game already exists.
     */
    private var dialogShowing = false

    /**
     * Last dialog shown; it is not cleared on dismiss, so dismissDialog checks dialogShowing
     * before using it.
     */
    private var currentDialog: AlertDialog? = null
    /**
     * Counts repeated openInviteLink calls made while a dialog is up; see the trace there.
     */
    private var pendingTaps = 0

    /**
     * Maps type name resources to link path segments; the reverse lookups filter on value and take
     * the first match, so values must stay unique and an unknown segment makes first() throw
     * NoSuchElementException.
     */
    private val typePaths = mapOf(
        R.string.type_russian_draughts to "shashki",
        R.string.type_chess to "chess",
        R.string.type_antichess to "antichess",
        R.string.type_xiangqi to "xiangqi",
        R.string.type_janggi to "janggi",
        R.string.type_makruk to "makruk",
        R.string.type_horde to "hordes",
        R.string.type_nightrider to "nightrider",
        R.string.type_minichess to "minichess",
        R.string.type_jesonmor to "jesonmor",
        R.string.type_capablanca to "capablanca",
        R.string.type_chaturanga to "chaturanga",
        R.string.type_bt_chess to "breakthrough_pawns",
        R.string.type_amazon to "amazon",
        R.string.type_shatar to "shatar",
        R.string.type_checkers to "checkers",
        R.string.type_thai to "thai",
        R.string.type_czech to "czech",
        R.string.type_tanzanian to "tanzanian",
        R.string.type_portugal to "portugal",
        R.string.type_pool_checkers to "pool",
        R.string.type_brazil to "brazil",
        R.string.type_reversi to "reversi",
        R.string.type_international to "international",
        R.string.type_killer to "killer",
        R.string.type_bt to "breakthrough",
        R.string.type_antidraughts to "antidraughts",
        R.string.type_turkish to "turkish",
        R.string.type_laska to "lasca",
        R.string.type_towers to "towers",
        R.string.type_columns to "columns",
        R.string.type_canadian to "canadian",
        R.string.type_sri to "sri_lanka",
        R.string.type_malaysian to "malaysian",
        R.string.type_greek to "greek",
        R.string.type_armenian to "armenian",
        R.string.type_spanish to "spanish",
        R.string.type_italian to "italian",
        R.string.type_argentinian to "argentinian",
        R.string.type_stavropol to "stavropol",
        R.string.type_filipino to "filipino",
        R.string.type_jamaican to "jamaican",
        R.string.type_mozambican to "mozambican",
        R.string.type_gothic to "gothic",
        R.string.type_frisian to "frisian",
        R.string.type_poddavki to "poddavki",
        R.string.type_c4 to "connect4",
        R.string.type_ugolki_mini to "ugolki_mini",
        R.string.type_ugolki_3x3 to "ugolki3x3",
        R.string.type_ugolki_3x4 to "ugolki3x4",
        R.string.type_ugolki_4x4 to "ugolki4x4",
        R.string.type_ugolki_10 to "ugolki10"
    )

    /**
     * Encodes the text as a 420x420 QR bitmap, puts it in the qr view and wires the two toggles;
     * if encoding throws, the trace is printed, no listener is set and null is returned.
     */
    private fun createQrCode(
        content: String,
        view: View, supportPgn: Boolean
    ): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = BarcodeEncoder().encodeBitmap(
                content,
                BarcodeFormat.QR_CODE,
                420,
                420
            )
            view.qr.setImageBitmap(bitmap)
            view.toggleManual.visibility = View.VISIBLE
            // Manual mode hides every detail view so that only the QR image remains.
            view.toggleManual.setOnClickListener {
                view.qr.visibility = View.VISIBLE
                view.preview.visibility = View.GONE
                view.name.visibility = View.GONE
                view.date.visibility = View.GONE
                view.invite_link.visibility = View.GONE
                view.toggleManual.visibility = View.GONE
                view.exportName.visibility = View.GONE
                view.share.visibility = View.GONE
            }
            // Tapping the QR reverses the toggle and brings the details and the toggle button
            // back.
            view.qr.setOnClickListener {
                view.qr.visibility = View.GONE
                view.preview.visibility = View.VISIBLE
                view.name.visibility = View.VISIBLE
                view.date.visibility = View.VISIBLE
                view.invite_link.visibility = View.VISIBLE
                view.toggleManual.visibility = View.VISIBLE
                // The export views return only for PGN-capable games; showInviteDialog passes
                // false, so they never appear on invites.
                if (supportPgn) {
                    view.exportName.visibility = View.VISIBLE
                    view.share.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * The read-permission flag lets the receiving app open the FileProvider uri; the intent starts
     * directly, without a chooser.
     */
    private fun shareImageUri(context: Context, uri: Uri, mimeType: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = mimeType
        context.startActivity(intent)
    }

    /**
     * Shares the text through a system chooser titled with the send_invite string.
     */
    private fun shareText(context: Context, content: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, content)
        context.startActivity(
            Intent.createChooser(
                share, context.getString(R.string.send_invite)
            )
        )
    }

    /**
     * Shows an invite for a link from buildInviteLink; the date and player parameters are required
     * here, because `!!` and toLong throw if they are missing or malformed.
     */
    private fun showInviteDialog(
        context: Context,
        link: String, uri: Uri, creator: Boolean, mainAction: () -> Unit
    ) {
        // Reverse lookup from the first path segment to its type name resource, which is then used
        // as the engine key.
        val inviteTypePaths = typePaths.filter {
            it.value == uri.pathSegments.first()
        }.keys
        val engine = inviteTypePaths.toList().first()
        // Rebuilds the game from the optional start position and the comma-separated moves,
        // defaulting to no moves.
        val game = EngineRegistry.restoreGame(engine,
            uri.getQueryParameter(INITIAL),
            uri.getQueryParameter(MOVES)?.split(",") ?: listOf()
        )
        val eventStartTime = uri.getQueryParameter(DATE)!!.toLong()
        val date = Date(eventStartTime)
        // True when this user's role differs from the player flag in the link. For example, with
        // player=true opened by a joiner (creator=false), it is true, so the white or red label is
        // shown.
        val showCreator = (uri.getQueryParameter(CREATOR)!!.toBoolean() != creator)

        val view = LayoutInflater.from(context).inflate(R.layout.invite_dialog, null)
        // Xiangqi and janggi use the red label instead of white.
        val reverse = engine in listOf(R.string.type_xiangqi, R.string.type_janggi)
        view.preview.showTypePosition(engine, game.position)
        view.name.text = context.getString(
            if (showCreator) if (reverse) R.string.you_red else R.string.you_white
            else R.string.you_black
        )
        view.date.text = context.getString(R.string.created_fmt,
            android.text.format.DateFormat.getDateFormat(context).format(date))
        // Only the creator sees the link, with tap-to-copy, tap-to-share on the preview and a QR
        // code; a joiner sees none of these.
        if (creator) {
            view.invite_link.text = link
            view.invite_link.setOnClickListener { copyToClipboard(context, link) }
            view.preview.setOnClickListener { shareText(context, link) }
            createQrCode(link, view, false)
        } else {
            view.invite_link.visibility = View.GONE
        }
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // Not cancelable, so the dialog closes only through its buttons or dismissDialog.
        builder.setCancelable(false)
        builder.setTitle(engine)
        // For the creator, Hide runs mainAction; for a joiner, Join does, and Cancel just closes
        // the dialog.
        if (creator) {
            builder.setPositiveButton(R.string.share) { _, _ ->
                shareText(context, link)
            }
            builder.setNegativeButton(R.string.hide) { _, _ -> mainAction() }
        } else {
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.setPositiveButton(R.string.join) { _, _ -> mainAction() }
        }
        // Clearing the flag lets the next openInviteLink show a dialog at once.
        builder.setOnDismissListener {
            dialogShowing = false
        }
        currentDialog = builder.show()
    }

    /**
     * Does nothing, with no toast, if the system service is not a ClipboardManager.
     */
    private fun copyToClipboard(context: Context, text: String) {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.invite), text))
            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }

    // Writes the QR code into the cache folder and returns a shareable content uri
    @Throws(IOException::class)
    private fun saveQrImage(context: Context, bitmap: Bitmap): Uri {
        // Always writes to the same images/qr.png in the cache, so each share overwrites the
        // previous image.
        val dir = File(context.cacheDir, "images")
        dir.mkdirs()
        val file = File(dir, "qr.png")
        val stream = FileOutputStream(file)
        // The stream is closed in finally even if compress or flush throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
        } finally {
            stream.close()
        }
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority is set up to cover this cache folder.
        return FileProvider.getUriForFile(context, "cab.shashki.app.fileprovider", file)
    }

    /**
     * Writes the file on the io scheduler and starts the share on the main thread; write or share
     * errors are only printed.
     */
    private fun shareBitmapAsync(context: Context, bitmap: Bitmap): Disposable {
        return Observable.fromCallable { saveQrImage(context, bitmap) }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shareImageUri(context, it, "image/png") }, Throwable::printStackTrace)
    }

    /**
     * Shows a finished or saved game: builds its link, previews the position and, when toPublic is
     * set, adds the link, QR code and optional PGN/PDN export. Unlike openInviteLink, it does not
     * set dialogShowing, though its dismiss listener clears it.
     */
    fun showGameDialog(
        context: Context,
        game: GameState,
        toPublic: Boolean,
        mainAction: (() -> Unit)?
    ) {
        val link = buildGameLink(game)
        val view = LayoutInflater.from(context).inflate(R.layout.invite_dialog, null)
        val reverse = EngineRegistry.isRedSide(game.game.count)
        view.preview.showPosition(game.game.count, game.position)
        // A bonus of 1 means the black label; otherwise the type decides between red and white.
        view.name.text = context.getString(
            if (game.game.bonus == 1) R.string.you_black
            else if (reverse) R.string.you_red else R.string.you_white
        )
        view.date.text = context.getString(R.string.created_fmt,
            android.text.format.DateFormat.getDateFormat(context).format(Date(game.game.startTime)))
        val supportPgn = PgnConverter.isSupportedType(game.game.count)
        // The bitmap stays null for private dialogs or when QR encoding fails.
        val bitmap = if (toPublic) {
            view.invite_link.text = link
            view.invite_link.setOnClickListener { copyToClipboard(context, link) }
            view.preview.setOnClickListener { shareText(context, link) }
            createQrCode(link, view, supportPgn)
        } else {
            view.invite_link.visibility = View.GONE
            null
        }
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setCancelable(false)
        builder.setTitle(EngineRegistry.getTypeNameRes(game.game.count))
        if (toPublic) {
            builder.setPositiveButton(R.string.share) { _, _ ->
                if (view.qr.visibility == View.VISIBLE && bitmap != null) {
                    shareBitmapAsync(context, bitmap)
                } else {
                    shareText(context, link)
                }
            }
            // These views stay visible after the toggles because createQrCode gets the same
            // supportPgn flag.
            if (supportPgn) {
                view.share.visibility = View.VISIBLE
                view.share.setOnClickListener { copyToClipboard(context, PgnConverter.exportPgn(game)) }
                view.exportName.visibility = View.VISIBLE
                // The label is PGN for chess and PDN for every other supported type.
                view.exportName.text = if (EngineRegistry.getTypeNameRes(game.game.count)
                    == R.string.type_chess) "PGN" else "PDN"
                view.exportName.setOnClickListener {
                    // From KitKat on, the export label runs mainAction; below that, it copies the
                    // PGN text instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mainAction?.invoke()
                    } else {
                        copyToClipboard(context, PgnConverter.exportPgn(game))
                    }
                }
            }
        } else {
            // In private mode, the positive button saves through mainAction, which may be null.
            builder.setPositiveButton(R.string.menu_save) { _, _ -> mainAction?.invoke() }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.setOnDismissListener {
            dialogShowing = false
        }
        currentDialog = builder.show()
    }

    fun openInviteLink(
        context: Context,
        link: String,
        creator: Boolean,
        mainAction: () -> Unit
    ) {
        // While a dialog is shown, the first repeated request is ignored and the next one replaces it
        if (dialogShowing) {
            // The first repeat while a dialog is up is swallowed; the second dismisses the current
            // dialog and goes on. Trace: the first call takes pendingTaps 0→1 and returns, the
            // second takes it 1→2, dismisses and resets.
            if (++pendingTaps <= 1) return
            currentDialog?.dismiss()
            pendingTaps = 0
        }
        dialogShowing = true
        pendingTaps = 0
        val uri = Uri.parse(link)
        // The id parameter must be an integer: `!!` throws if it is absent and toInt throws if it
        // is malformed.
        val id = uri.getQueryParameter(ID)!!.toInt()
        if (creator) {
            showInviteDialog(context, link, uri, creator, mainAction)
        } else {
            // A joiner first checks the database on the io scheduler, taking only the first
            // emission. An empty result shows the dialog; otherwise a toast says the game already
            // exists and the flag is cleared.
            val d = ShashkiDatabase.Companion.instance.gameDao().observeGamesByType(id)
                .subscribeOn(Schedulers.io()).firstOrError().observeOn(AndroidSchedulers.mainThread())
            d.subscribe({
                if (it.isEmpty()) {
                    showInviteDialog(context, link, uri, creator, mainAction)
                } else {
                    Toast.makeText(context, R.string.already_exist, Toast.LENGTH_SHORT).show()
                    dialogShowing = false
                }
            }, Throwable::printStackTrace)
        }
    }

    /**
     * Returns null for a type with no path.
     */
    fun getTypePath(type: Int): String? {
        return typePaths[type]
    }

    /**
     * Throws if token or id is missing, or if id is not an integer.
     */
    fun parseTokenAndId(link: String): Pair<String, Int> {
        val uri = Uri.parse(link)
        return Pair(uri.getQueryParameter(TOKEN)!!, uri.getQueryParameter(ID)!!.toInt())
    }

    /**
     * Acts only while the flag is set; the dialog's dismiss listener then clears it.
     */
    fun dismissDialog() {
        if (dialogShowing) {
            currentDialog?.dismiss()
        }
    }

    /**
     * Rebuilds a GameState from a link made by buildGameLink. Example: `?e=3&player=1&time=300`
     * gives count 3, bonus 1, penalty 300, isActive true and the default limit 4.
     */
    fun gameFromLink(link: String): GameState {
        val uri = Uri.parse(link)
        val sessionInfo = SessionInfo()
        sessionInfo.note = uri.getQueryParameter(INITIAL)
        // The e parameter gives the type directly; without it, the type comes from the path
        // segment through the reverse typePaths lookup.
        var type = uri.getQueryParameter(E)?.toInt() ?:
                EngineRegistry.getTypeNameRes(typePaths.filter {
                    it.value == uri.pathSegments.first()
                }.keys.toList().first())
        sessionInfo.count = type
        sessionInfo.limit = uri.getQueryParameter(DIFFICULT)?.toIntOrNull() ?: 4
        val timeBonus = uri.getQueryParameter(TIME)?.toIntOrNull()
        sessionInfo.penalty = timeBonus ?: 0
        // Invite links store player as true/false, which toIntOrNull turns into null, so bonus
        // becomes 0.
        val creator = uri.getQueryParameter(CREATOR)?.toIntOrNull() ?: 0
        sessionInfo.bonus = creator
        // A time parameter marks the game as timed; without one it keeps its difficulty limit.
        sessionInfo.isActive = timeBonus != null
        val moves = uri.getQueryParameter(MOVES)?.split(",") ?: listOf()
        return GameState(
            sessionInfo,
            EngineRegistry.restoreGame(sessionInfo.count, sessionInfo.note, moves).position,
            moves, null, null, 0, false
        )
    }

    /**
     * Writes the keys gameFromLink reads: the type path, the start position only when it differs
     * from the type's default, the moves, e, player, and then either time for an active game or
     * diff otherwise.
     */
    fun buildGameLink(gameElement: GameState): String {
        val type = gameElement.game.count
        val builder = Uri.Builder().scheme("http").authority("board.example")
            .path(
                typePaths[EngineRegistry.getTypeNameRes(type)]
            )
        gameElement.game.note?.let {
            if (it != EngineRegistry.createGame(type).startPosition) {
                builder.appendQueryParameter(INITIAL, gameElement.game.note)
            }
        }
        // The moves are joined with commas and split on commas when read back, so a move string
        // must not contain a comma. Uri.Builder percent-encodes the values and getQueryParameter
        // decodes them.
        if (gameElement.moves.isNotEmpty()) {
            builder.appendQueryParameter(
                MOVES, gameElement.moves.joinToString(separator = ",") {
                    it
                }
            )
        }
        builder.appendQueryParameter(E, gameElement.game.count.toString())
        builder.appendQueryParameter(CREATOR, gameElement.game.bonus.toString())
        val value: String
        val key: String
        // Only one of time and diff is written. gameFromLink takes the presence of time as the
        // active flag and defaults diff to 4.
        if (gameElement.game.isActive) {
            value = gameElement.game.penalty.toString()
            key = TIME
        } else {
            value = gameElement.game.limit.toString()
            key = DIFFICULT
        }
        builder.appendQueryParameter(key, value)
        return builder.build().toString()
    }

    /**
     * Builds the invite link that showInviteDialog and importInviteGame parse. The engine caption
     * maps to a type resource for the path, and token, player (true/false), id and date are always
     * added, since those readers require them.
     */
    fun buildInviteLink(engine: String, game: Game, token: String, creator: Boolean,
                        id: Int, timeStamp: Long): String {
        val type = EngineRegistry.getTitleResByCaption(engine)
        val builder = Uri.Builder().scheme("http").authority("match.example")
            .path(
                typePaths[type]
            )
        // The start position is included only when it differs from the default for this engine.
        if (game.startPosition != EngineRegistry.createGame(EngineRegistry.getTypeId(engine)).startPosition) {
            builder.appendQueryParameter(INITIAL, game.startPosition)
        }
        if (game.history.isNotEmpty()) {
            builder.appendQueryParameter(MOVES, game.history.joinToString(separator = ","))
        }
        val tk = token
        builder.appendQueryParameter(TOKEN, tk).appendQueryParameter(CREATOR, creator.toString())
            .appendQueryParameter(ID, id.toString())
            .appendQueryParameter(DATE, timeStamp.toString())
        return builder.build().toString()
    }

    /**
     * Stores an invited game and returns its new local id. The DAO calls run on the calling
     * thread, so the caller picks the thread.
     */
    fun importInviteGame(link: String, opponent: Int, creator: Boolean): Int {
        val uri = Uri.parse(link)
        // Same reverse path lookup as showInviteDialog; an unknown segment throws.
        val type = typePaths.filter {
            it.value == uri.pathSegments.first()
        }.keys.toList().first()
        val dao = ShashkiDatabase.Companion.instance.gameDao()
        val withGameId = SessionInfo()
        val initialPosition = uri.getQueryParameter(INITIAL)
        if (initialPosition != null) {
            withGameId.note = initialPosition
        }
        // The session row gets fixed values, and only the start position comes from the link.
        withGameId.mode = 0
        withGameId.stage = 0
        withGameId.count = EngineRegistry.getTypeNameRes(type)
        withGameId.bonus = 0
        withGameId.limit = 0
        withGameId.penalty = 1000
        withGameId.isActive = false
        val new = dao.insertPositions(withGameId)
        // The first element of the insert result is the new game id that the move and extension
        // rows refer to.
        val newGameId = new[0].toInt()
        val moves = uri.getQueryParameter(MOVES)?.split(",")
        // Each move is stored with its zero-based position in the list; a link with no moves
        // stores none.
        moves?.forEachIndexed { index, s ->
            dao.insertLines(
                MoveRecord(
                    newGameId,
                    index,
                    s
                )
            )
        }
        val id = uri.getQueryParameter(ID)!!.toInt()
        // Same role comparison as showCreator in showInviteDialog.
        val player = (uri.getQueryParameter(CREATOR)!!.toBoolean() != creator)
        val description = if (creator) {
            "FIRE_CREATED"
        } else {
            "FIRE_CONNECT"
        }
        val date = uri.getQueryParameter(DATE)!!.toLong()
        val fireGame = FireGameExtension(
            id, player,
            description, newGameId, "", 0, date, false, 0, opponent, false, null
        )
        // Only a joiner stores the link's token; for the creator the token field stays an empty
        // string.
        if (!creator) {
            val tk = uri.getQueryParameter(TOKEN)!!
            fireGame.token = tk
        }
        dao.insertGame(fireGame)
        return newGameId
    }
}
