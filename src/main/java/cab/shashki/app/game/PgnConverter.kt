/*
 * Converts saved games to and from PGN-style text for draughts variants, reversi, Turkish and
 * chess. Export starts at exportPgn, which maps the game's type to a numeric GameType, writes the
 * headers, and replays the stored moves in a rules engine to get the result and move list; it
 * writes a FEN only when the start differs from the engine default. Import runs each game from
 * PgnParser through convertGame, which picks a builder by GameType. Each builder replays the moves
 * in an engine and then copies tags into GameData. The header names written here (WhiteTime,
 * BlackTime, the EXCC_ tags) are the ones applyTags reads back.
 */
package cab.shashki.app.game

import cab.shashki.app.R
import cab.shashki.app.ShashkiApp
import cab.shashki.app.db.game.GameState
import cab.shashki.app.db.game.SessionInfo
import cab.shashki.app.service.EngineRegistry
import cab.shashki.app.service.EngineRegistry.GameKind
import cab.shashki.app.ui.adapters.HistoryAdapter2
import cab.shashki.cpp.CppGame
import app.engine.Game
import app.engine.bridge.CFourBoard
import f.a.engine.Draughts
import f.a.engine.EngineSearch
import app.checkers.engine.ChessEngine
import chess.engine.Moves
import chess.engine.Position
import io.reactivex.Flowable
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.io.InputStream
import java.util.Date
import java.util.Locale

object PgnConverter {
    /**
     * Export and all four import builders share this pattern, so a date written into the Date
     * header can be parsed back into startTime.
     */
    private val dateFormat = SimpleDateFormat("yyyy.M.d", Locale.US)

    // Highest square number on any supported board (12x12 Canadian draughts).
    private const val MAX_SQUARE = 72

    /**
     * Holds the result of one import: the session fields, moves in the engine's own notation, and
     * meta text keyed by negative integers (header values, extra tags and move comments).
     */
    data class GameData(
        val game: SessionInfo = SessionInfo(),
        val moves: MutableList<String> = mutableListOf(),
        val meta: MutableMap<Int, String> = mutableMapOf()
    )

    /**
     * Returns an empty string for any type not listed. Chess goes to a separate builder.
     * International, Breakthrough, Killer and Antidraughts all share GameType 20; buildPgn writes
     * a Variant tag to tell them apart, and buildVariantGame reads it back.
     */
    fun exportPgn(game: GameState): String {
        val gameType = when (EngineRegistry.getTypeNameRes(game.game.count)) {
            R.string.type_canadian -> 27
            R.string.type_brazil -> 26
            R.string.type_reversi -> 50
            R.string.type_chess -> return buildChessPgn(game)
            R.string.type_checkers -> 21
            R.string.type_pool_checkers -> 23
            R.string.type_russian_draughts -> 25
            R.string.type_czech -> 29
            R.string.type_international,
            R.string.type_bt,
            R.string.type_killer,
            R.string.type_antidraughts -> 20
            R.string.type_frisian -> 40
            R.string.type_portugal -> 28
            R.string.type_italian -> 22
            R.string.type_turkish -> 30
            R.string.type_thai -> 31
            else -> return ""
        }
        return buildPgn(game, gameType)
    }

    /**
     * Emits at most one GameData per parsed game, because convertGame gives an empty Flowable for
     * unknown types and rejected games. doFinally closes the stream once the flow completes, fails
     * or is cancelled, so the caller must not reuse the stream.
     */
    fun parsePgn(inputStream: InputStream, type: Int): Flowable<GameData> {
        return PgnParser.INSTANCE.parseGames(inputStream, type)
            .flatMap { pgnGame -> convertGame(pgnGame) }
            .doFinally { closeStream(inputStream) }
    }

    /**
     * Every branch that names a type returns true, so the grouping only shows which import builder
     * each family uses; any other type returns false.
     */
    fun isSupportedType(type: Int): Boolean {
        return when (EngineRegistry.getTypeNameRes(type)) {
            R.string.type_international,
            R.string.type_antidraughts,
            R.string.type_killer,
            R.string.type_bt,
            R.string.type_frisian -> true
            R.string.type_pool_checkers,
            R.string.type_checkers,
            R.string.type_italian,
            R.string.type_brazil,
            R.string.type_russian_draughts,
            R.string.type_portugal,
            R.string.type_czech,
            R.string.type_turkish,
            R.string.type_canadian,
            R.string.type_thai -> true
            R.string.type_reversi -> true
            R.string.type_chess -> true
            else -> false
        }
    }

    /**
     * GameType 0 is treated as chess. Tags are applied after the builder runs, so a valid
     * EXCC_engine tag overrides the count set by the builder.
     */
    private fun convertGame(pgnGame: PgnParser.PgnGame): Flowable<GameData> {
        val gameData: GameData? = when (pgnGame.gameType) {
            20, 40 -> buildVariantGame(pgnGame, pgnGame.gameType)
            21, 22, 23, 25, 26, 27, 28, 29, 30, 31 -> buildDraughtsGame(pgnGame, pgnGame.gameType)
            50 -> buildReversiGame(pgnGame)
            0 -> buildChessGame(pgnGame)
            else -> null
        }
        if (gameData != null) {
            applyTags(gameData, pgnGame)
            applyMetaTags(gameData, pgnGame)
            return Flowable.just(gameData)
        }
        return Flowable.empty()
    }

    /**
     * Returns null, dropping the game, if the FEN can't be loaded or any move is rejected.
     * Comments are attached as they arrive between moves.
     */
    private fun buildReversiGame(pgnGame: PgnParser.PgnGame): GameData? {
        val data = GameData()
        val engine = CppGame.get(GameKind.Reversi.id, 1, null)
        // The FEN is first tried as given, then with digit runs expanded to dots and slashes and
        // spaces removed. For example, "8/8" becomes sixteen dots.
        pgnGame.fen?.let { fen ->
            if (engine.setPosition(fen) ||
                engine.setPosition(expandEmptySquares(fen))
            ) {
                // Stores the engine's own form of the loaded position rather than the raw FEN, so
                // later replays start from the exact string the engine accepted.
                data.game.note = engine.startPosition
            } else {
                return null
            }
        }
        pgnGame.variations?.nodes?.forEach { node ->
            when (node) {
                is PgnParser.NodeMove -> {
                    if (engine.makeMove(node.move)) {
                        data.moves.add(node.move)
                    } else {
                        return null
                    }
                }
                is PgnParser.NodeComment -> appendComment(node, data)
            }
        }
        data.game.count = GameKind.Reversi.id
        pgnGame.date?.let { textDate ->
            val parsed = dateFormat.parse(textDate, ParsePosition(0))
            if (parsed != null) {
                data.game.startTime = parsed.time
            }
        }
        return data
    }

    /**
     * Moves are read as SAN against the current position and stored as UCI. Any unparsable or
     * illegal move rejects the whole game.
     */
    private fun buildChessGame(pgnGame: PgnParser.PgnGame): GameData? {
        val data = GameData()
        val position = Position()
        // With no FEN the position is reset to the default start; note then stays null at the
        // assignment below.
        pgnGame.fen?.let { fen ->
            position.loadFen(fen)
        } ?: position.reset()
        pgnGame.variations?.nodes?.forEach { node ->
            when (node) {
                is PgnParser.NodeMove -> {
                    val move = Moves.parseSan(position, node.move, true)
                    // A move is accepted only when parseSan returns a positive code and legalMove
                    // returns nonzero. The position must then be advanced so the next SAN is read
                    // in context.
                    if (move > 0 && position.legalMove(move) != 0) {
                        data.moves.add(Moves.toUci(move))
                        position.makeMove(move)
                    } else {
                        return null
                    }
                }
                is PgnParser.NodeComment -> appendComment(node, data)
            }
        }
        data.game.note = pgnGame.fen
        data.game.count = GameKind.Chess.id
        pgnGame.date?.let { textDate ->
            val parsed = dateFormat.parse(textDate, ParsePosition(0))
            if (parsed != null) {
                data.game.startTime = parsed.time
            }
        }
        return data
    }

    /**
     * Maps GameType 21 to 31 onto an engine kind. A FEN takes priority over an Opening tag. Moves
     * the engine rejects verbatim are retried through findMatchingMove, and a move with no unique
     * match drops the game.
     */
    private fun buildDraughtsGame(pgnGame: PgnParser.PgnGame, gameType: Int): GameData? {
        val data = GameData()
        val gameKind = when (gameType) {
            21 -> GameKind.Checkers
            23 -> GameKind.Pool
            22 -> GameKind.Italian
            25 -> GameKind.KestoG
            26 -> GameKind.Brazil
            27 -> GameKind.Canadian
            28 -> GameKind.Portugal
            29 -> GameKind.Czech
            30 -> GameKind.Turkish
            31 -> GameKind.Thai
            else -> return null
        }
        // Type 25 uses ChessEngine. The others use CppGame with a second argument of 0 or 1
        // depending on the type.
        val engine: Game = when (gameType) {
            25 -> ChessEngine(1)
            22, 27, 28, 29, 30 -> CppGame.get(gameKind.id, 0, null)
            else -> CppGame.get(gameKind.id, 1, null)
        }
        val engineId = gameKind.id
        // The same three types have their numeric squares reversed in decodeFen, so square n maps
        // to board index 32 - n.
        val swapKey = gameType == 21 || gameType == 23 || gameType == 28
        // The elvis branch runs only when there is no FEN, because the let block yields Unit when
        // it succeeds and leaves the method on failure.
        pgnGame.fen?.let { fen ->
            val expanded = decodeFen(fen, gameType)
            if (engine.setPosition(expanded)) {
                data.game.note = engine.startPosition
            } else {
                return null
            }
        } ?: pgnGame.opening?.let { opening ->
            val startPosition = engine.startPosition
            val builder = StringBuilder(startPosition)
            // Matches pairs such as "c3->d4" or "9->13". Each pair swaps two characters of the
            // engine's start-position string, then the edited string is loaded as the start.
            val moves = "([a-h]?\\d{1,2})->([a-h]?\\d{1,2})".toRegex().findAll(opening)
            for (match in moves) {
                swapSquares(
                    match.groupValues[1],
                    match.groupValues[2],
                    builder,
                    swapKey
                )
            }
            if (engine.setPosition(builder.toString())) {
                data.game.note = engine.startPosition
            } else {
                return null
            }
        }
        pgnGame.variations?.nodes?.forEach { node ->
            if (node !is PgnParser.NodeMove) {
                if (node is PgnParser.NodeComment) {
                    appendComment(node, data)
                }
            } else {
                // First tries the PGN text as is. If that fails, it looks for the one legal move
                // whose squares match, and the engine's spelling of that move is what gets stored.
                val move = if (engine.makeMove(node.move)) {
                    node.move
                } else {
                    val match = findMatchingMove(node.move, engine.possibleMoves, swapKey) ?: return null
                    engine.makeMove(match)
                    match
                }
                data.moves.add(move)
            }
        }
        data.game.count = engineId
        pgnGame.date?.let { dateStr ->
            val parsedDate = dateFormat.parse(dateStr, ParsePosition(0))
            if (parsedDate != null) {
                data.game.startTime = parsedDate.getTime()
            }
        }
        return data
    }

    /**
     * Type 40 is always Frisian. For type 20 the Variant tag picks the kind, and a missing or
     * unknown value falls back to International.
     */
    private fun buildVariantGame(pgnGame: PgnParser.PgnGame, gameType: Int): GameData? {
        val data = GameData()
        val gameKind = if (gameType == 40) {
            GameKind.Frisian
        } else {
            when (pgnGame.tags["Variant"]) {
                "Killer" -> GameKind.Killer
                "Breakthrough" -> GameKind.Breakthrough
                "Antidraughts" -> GameKind.Antidraughts
                else -> GameKind.International
            }
        }
        val engineId = gameKind.id
        // The double-bang throws if EngineSearch has no entry for the chosen id.
        val engine = Draughts(EngineSearch.byId(engineId)!!)
        pgnGame.fen?.let { fen ->
            val expanded = decodeFen(fen, gameType)
            if (engine.setPosition(expanded)) {
                data.game.note = engine.getStartPosition()
            } else {
                return null
            }
        }
        pgnGame.variations?.nodes?.forEach { node ->
            if (node !is PgnParser.NodeMove) {
                if (node is PgnParser.NodeComment) {
                    appendComment(node, data)
                }
            } else if (engine.makeMove(node.move)) {
                data.moves.add(node.move)
            } else if (engine.getState() == Game.GameState.PLAY) {
                return null
            }
        }
        data.game.count = engineId
        pgnGame.date?.let { dateStr ->
            val parsedDate = dateFormat.parse(dateStr, ParsePosition(0))
            if (parsedDate != null) {
                data.game.startTime = parsedDate.getTime()
            }
        }
        return data
    }

    /**
     * Swaps two characters of the position string, located either by square name or by square
     * number. Numbers map to index n - 1, or to 32 - n when swapKey is set. For example, square 1
     * gives index 0 normally, or index 31 with swapKey.
     */
    private fun swapSquares(fromText: String, toText: String, builder: StringBuilder, swapKey: Boolean) {
        val fromIndex: Int
        val toIndex: Int
        if (fromText[0] in 'a'..'h') {
            val squares = DeviceInfoFormatter.squares()
            fromIndex = squares.indexOf(fromText)
            toIndex = squares.indexOf(toText)
        } else {
            if (swapKey) {
                fromIndex = 32 - fromText.toInt()
                toIndex = 32 - toText.toInt()
            } else {
                fromIndex = fromText.toInt() - 1
                toIndex = toText.toInt() - 1
            }
        }
        val temp = builder[fromIndex]
        builder.setCharAt(fromIndex, builder[toIndex])
        builder.setCharAt(toIndex, temp)
    }

    /**
     * Returns the single engine move whose from and to squares agree with the PGN text. It returns
     * null on no moves, on zero or several matches, or when the source starts with neither a-h nor
     * 1-9. Intermediate capture squares are ignored.
     */
    private fun findMatchingMove(source: String, moves: Array<String>, swapKey: Boolean): String? {
        val count = moves.size
        if (count == 0) {
            return null
        }
        val removeXsplit = "[:x-]".toRegex().split(source)
        val nonEmptySquares = removeXsplit.filter { it.isNotEmpty() }
        // Whether the engine uses named or numbered squares is judged from the first character of
        // its first legal move. The candidates are then converted into the same style as the
        // source before comparing.
        val namedDraughts = moves[0][0] in 'a'..'h'
        return if (source[0] in 'a'..'h') {
            val namedMoves = if (namedDraughts) {
                moves.toList()
            } else {
                moves.map { toNamedSquares(it, swapKey) }
            }
            val matches = mutableListOf<String>()
            for (move in namedMoves) {
                val parts = "[:x-]".toRegex().split(move)
                // With one square, "d4" matches any move ending on d4. "cd4" also requires the
                // move to start on file c: its last two characters must equal the destination.
                val match = if (nonEmptySquares.size == 1) {
                    if (source.length > 2) {
                        parts.last() == source.substring(source.lastIndex - 1) &&
                            source[0] == parts[0][0]
                    } else {
                        parts.last() == source
                    }
                } else if (nonEmptySquares[0].length == 1) {
                    parts[0][0] == nonEmptySquares[0][0] &&
                        parts.last() == nonEmptySquares.last()
                } else {
                    parts[0] == nonEmptySquares[0] &&
                        parts.last() == nonEmptySquares.last()
                }
                if (match) {
                    matches.add(move)
                }
            }
            if (matches.size == 1) {
                matches.single()
            } else {
                null
            }
        } else if (source[0] in '1'..'9') {
            val numberedMoves = if (namedDraughts) {
                moves.map { toNumberedSquares(it, swapKey) }
            } else {
                moves.toList()
            }
            val matches = mutableListOf<String>()
            for (move in numberedMoves) {
                val parts = "[:x-]".toRegex().split(move)
                // With a single number, only the destination must match. With two or more, both
                // the first and last squares must match.
                if (parts.last() == nonEmptySquares.last() &&
                    (nonEmptySquares.size == 1 || parts[0] == nonEmptySquares[0])
                ) {
                    matches.add(move)
                }
            }
            if (matches.size == 1) {
                matches.single()
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Keeps only the first two squares of the move and joins them with '-'. The square-numbering
     * rule is the same as in swapSquares: index n - 1, or 32 - n with swapKey.
     */
    private fun toNamedSquares(input: String, swapKey: Boolean): String {
        val parts = input.split("[:x-]".toRegex())
        val fromId = parts[0].toInt()
        val toId = parts[1].toInt()
        val builder = StringBuilder()
        val squares = DeviceInfoFormatter.squares()
        if (swapKey) {
            builder.append(squares[32 - fromId])
            builder.append('-')
            builder.append(squares[32 - toId])
        } else {
            builder.append(squares[fromId - 1])
            builder.append('-')
            builder.append(squares[toId - 1])
        }
        return builder.toString()
    }

    /**
     * The inverse of toNamedSquares: finds each name's index and turns it back into a square
     * number. For example, index 31 gives 32 normally, or 1 with swapKey.
     */
    private fun toNumberedSquares(input: String, swapKey: Boolean): String {
        val parts = input.split("[:x-]".toRegex())
        val squares = DeviceInfoFormatter.squares()
        val fromIndex = squares.indexOf(parts[0])
        val toIndex = squares.indexOf(parts[1])
        val builder = StringBuilder()
        if (swapKey) {
            builder.append(32 - fromIndex)
            builder.append('-')
            builder.append(32 - toIndex)
        } else {
            builder.append(fromIndex + 1)
            builder.append('-')
            builder.append(toIndex + 1)
        }
        return builder.toString()
    }

    /**
     * Each tag is applied only when it parses and falls in range; otherwise the existing field is
     * kept. EXCC_engine must equal some GameKind id.
     */
    private fun applyTags(data: GameData, pgnGame: PgnParser.PgnGame) {
        (pgnGame.tags["BlackTime"])?.let { text ->
            parseTime(text)?.let { data.game.stage = it }
        }
        (pgnGame.tags["WhiteTime"])?.let { text ->
            parseTime(text)?.let { data.game.mode = it }
        }
        (pgnGame.tags["EXCC_engine"])?.let { text ->
            text.toIntOrNull()?.let { id ->
                if (GameKind.values().any { it.id == id }) {
                    data.game.count = id
                }
            }
        }
        (pgnGame.tags["EXCC_engine_state"])?.let { text ->
            text.toIntOrNull()?.let { state ->
                if (state in 0..3) {
                    data.game.bonus = state
                }
            }
        }
        (pgnGame.tags["EXCC_engine_time"])?.let { text ->
            text.toIntOrNull()?.let { time ->
                if (time in 0..600000) {
                    data.game.penalty = time
                    data.game.isActive = true
                }
            }
        }
        (pgnGame.tags["EXCC_engine_difficulty"])?.let { text ->
            text.toIntOrNull()?.let { difficulty ->
                if (difficulty in 0..10) {
                    data.game.limit = difficulty
                    data.game.isActive = false
                }
            }
        }
    }

    // Accepts "h:m[:s]" or "h.m[.s]" and returns the total number of seconds.
    private fun parseTime(text: String): Int? {
        // Anything not matching one of the two-or-three-part patterns returns null, and applyTags
        // then leaves the field unchanged.
        val separator = when {
            "\\d{1,2}:\\d{1,2}(:\\d{1,2})?".toRegex().matches(text) -> ':'
            "\\d{1,2}\\.\\d{1,2}(\\.\\d{1,2})?".toRegex().matches(text) -> '.'
            else -> return null
        }
        val parts = text.split(separator)
        val hoursAndMinutes: Int
        val rest: Int
        // Two parts are read as hours and minutes. For example, "1:30" is 3600 + 1800 = 5400.
        // Three parts add seconds: "0:05:10" is 300 + 10 = 310.
        if (parts.size == 2) {
            hoursAndMinutes = parts[0].toInt() * 3600
            rest = parts[1].toInt() * 60
        } else {
            hoursAndMinutes = parts[0].toInt() * 3600 + parts[1].toInt() * 60
            rest = parts[2].toInt()
        }
        return hoursAndMinutes + rest
    }

    // Header values use fixed negative keys; any other tags are stored below -1020.
    private fun applyMetaTags(data: GameData, pgnGame: PgnParser.PgnGame): GameData {
        pgnGame.event?.let { data.meta[-1000] = it }
        pgnGame.date?.let { data.meta[-1001] = it }
        pgnGame.result?.let { data.meta[-1002] = it }
        pgnGame.opening?.let { data.meta[-1003] = it }
        pgnGame.white?.let { data.meta[-1004] = it }
        pgnGame.black?.let { data.meta[-1005] = it }
        pgnGame.site?.let { data.meta[-1006] = it }
        pgnGame.round?.let { data.meta[-1007] = it }

        // The index is pre-decremented, so the first tag lands at -1021. With three tags the keys
        // are -1021, -1022 and -1023, in the map's iteration order.
        var index = -1020
        for (entry in pgnGame.tags.entries) {
            data.meta[--index] = "${entry.key}:${entry.value}"
        }
        return data
    }

    // Comments are keyed by the negated number of moves played so far.
    private fun appendComment(commentNode: PgnParser.Node, data: GameData) {
        val comment = (commentNode as? PgnParser.NodeComment)?.comment ?: return
        // A comment before any move and one after the first move both use key -1. A comment after
        // the third move uses -3. Repeated comments at one key are joined with newlines.
        val key = if (data.moves.size > 0) -data.moves.size else -1
        val existing = data.meta[key]
        data.meta[key] = existing?.let { it + "\n" + comment } ?: comment
    }

    private fun closeStream(inputStream: InputStream) {
        inputStream.close()
    }

    /**
     * Records the engine's default start before loading the saved note, so a custom start can be
     * detected later. The player flag is read before the moves are replayed, so it reflects the
     * side at the start position.
     */
    private fun buildPgn(game: GameState, gameType: Int): String {
        val gameName = EngineRegistry.getTypeNameRes(game.game.count)
        val builder = buildHeaders(game, gameName, gameType)
        val engine = EngineRegistry.createGame(gameName)
        val startPosition = engine.getStartPosition()
        game.game.note?.let { note -> engine.setPosition(note) }
        val player = engine.player

        // International and Frisian are the types whose engine string is the 51-character form
        // read by compressFen. The same flag picks the "1-1"/"2-0" scoring in appendResult.
        val capturesEnabled = gameName == R.string.type_international || gameName == R.string.type_frisian
        val swapKey = gameName == R.string.type_reversi || gameName == R.string.type_turkish

        // Move results are not checked. The move list comes from the engine's history, and the
        // engine state after this replay decides the RESULT header.
        for (move in game.moves) {
            engine.makeMove(move)
        }

        if (gameType == 20) {
            val variant = when (gameName) {
                R.string.type_bt -> "Breakthrough"
                R.string.type_antidraughts -> "Antidraughts"
                R.string.type_killer -> "Killer"
                else -> "Standard"
            }
            builder.append("[Variant \"").append(variant).append("\"]\n")
        }

        appendResult(builder, capturesEnabled, engine, player)

        // The FEN header and its Setup tag are written only when the saved start differs from the
        // engine's default. The encoder is chosen by board shape: 50-square, 64-square, the
        // 72-square type 27, or 32 squares.
        game.game.note?.let { startFen ->
            if (startFen != startPosition) {
                val blackKings = gameName == R.string.type_checkers ||
                    gameName == R.string.type_pool_checkers ||
                    gameName == R.string.type_portugal

                builder.append("[Setup \"1\"]\n")
                builder.append("[FEN \"")
                val fenText = if (capturesEnabled) {
                    compressFen(startFen)
                } else if (swapKey) {
                    encodeChessFen(startFen)
                } else if (gameType == 27) {
                    buildFenFromBoard(startFen, 72, false)
                } else {
                    buildFenFromBoard(startFen, 32, blackKings)
                }
                builder.append(fenText)
                builder.append("\"]\n")
            }
        }

        val history = engine.getHistory()
        if (history.isNotEmpty()) {
            builder.append("\n")
            history.forEachIndexed { index, move ->
                if (index % 2 == 0) {
                    builder.append((index / 2 + 1)).append(". ")
                }
                builder.append(move).append(' ')
            }
        }

        return builder.toString()
    }

    private fun appendResult(
        builder: StringBuilder,
        capturesEnabled: Boolean,
        engine: Game,
        player: Boolean
    ) {
        // Capture-enabled types score a draw as "1-1" and a win as "2-0". The rest use "1/2-1/2"
        // and "1-0".
        val (draw, win) = if (capturesEnabled) "1" to "2" else "1/2" to "1"
        when (engine.getState()) {
            Game.GameState.PLAY -> builder.append("[RESULT \"*\"]\n")
            Game.GameState.DRAW -> builder.append("[RESULT \"").append(draw).append('-').append(draw).append("\"]\n")
            else -> {
                val whiteWin = engine.getState() == Game.GameState.WHITE_WIN
                // The first score goes to the winner when the start-position player flag equals
                // whether the state is WHITE_WIN. For example, WHITE_WIN with player true gives
                // "1-0", and with player false gives "0-1".
                if (player == whiteWin) {
                    builder.append("[RESULT \"").append(win).append("-0\"]\n")
                } else {
                    builder.append("[RESULT \"0-").append(win).append("\"]\n")
                }
            }
        }
    }

    /**
     * Chess export replays the moves on a CFourBoard and lets it write the whole PGN. A null
     * result becomes an empty string.
     */
    private fun buildChessPgn(game: GameState): String {
        val engine = CFourBoard(0)
        engine.setPosition(game.game.note)
        for (move in game.moves) {
            engine.makeMove(move)
        }
        val names = playerNames(game)
        return engine.getPgn(names.first, names.second, game.game.startTime) ?: ""
    }

    private fun playerNames(game: GameState): Pair<String, String> {
        val mainName = EngineRegistry.getCaption(game.game.count)
            .replace(HistoryAdapter2.stockfish9Label, HistoryAdapter2.stockfish15Label)
        val playerName = "Player"
        // bonus is the same field set by the EXCC_engine_state tag (0 to 3). With 1 the engine is
        // listed as White, with 2 as Black, and with 3 on both sides. Any other value falls back
        // to generic names.
        return when (game.game.bonus) {
            1 -> mainName to playerName
            2 -> playerName to mainName
            3 -> mainName to mainName
            else -> "Player 1" to "Player 2"
        }
    }

    /**
     * Turns a "side:Wsquares:Bsquares" FEN into the engine's flat board string. Type 30 instead
     * takes a row FEN and only expands its digit runs.
     */
    private fun decodeFen(fen: String, gameType: Int): String {
        if (gameType == 30) {
            return expandEmptySquares(fen)
        }
        val parts = fen.split(':')
        val king = parts[0][0]
        // The W and B parts may come in either order. whiteIndex xor 3 picks the other one: 1
        // becomes 2 and 2 becomes 1. substring(1) then drops the colour letter.
        val whiteIndex = if (parts[1][0] == 'W') 1 else 2
        val whiteSquares = parts[whiteIndex].substring(1)
        val blackSquares = parts[whiteIndex xor 3].substring(1)
        val squareCount = when (gameType) {
            20, 40 -> 50
            27 -> 72
            else -> 32
        }
        // Each list holds every piece of that colour, men and kings alike. Squares above this
        // board's count are dropped.
        val whiteKingSquares = parseKingSquares(whiteSquares).filter { it.first in 1..squareCount }
        val blackKingSquares = parseKingSquares(blackSquares).filter { it.first in 1..squareCount }
        val placeholder = if (gameType == 22 && gameType == 28) 101 else 46

        return when (gameType) {
            20, 40 -> buildStandardFen(king, whiteKingSquares, blackKingSquares)
            27 -> buildBoardString(72, false, king, whiteKingSquares, blackKingSquares, '.')
            else -> {
                val swapSquares = gameType == 21 || gameType == 23 || gameType == 28
                buildBoardString(32, swapSquares, king, whiteKingSquares, blackKingSquares, placeholder.toChar())
            }
        }
    }

    /**
     * Builds the side character followed by 50 'e' characters, so square n sits at index n.
     * compressFen reads this same layout back.
     */
    private fun buildStandardFen(
        king: Char,
        whiteKings: List<Pair<Int, Boolean>>,
        blackKings: List<Pair<Int, Boolean>>
    ): String {
        val builder = StringBuilder()
        builder.append(king)
        repeat(50) { builder.append('e') }
        for (entry in whiteKings) {
            builder.setCharAt(entry.first, if (entry.second) 'W' else 'w')
        }
        for (entry in blackKings) {
            builder.setCharAt(entry.first, if (entry.second) 'B' else 'b')
        }
        return builder.toString()
    }

    /**
     * Reads squares 1 to 50 of the 51-character engine string. Any character other than w, W, b or
     * B is treated as empty.
     */
    private fun compressFen(fen: String): String {
        val king = fen[0]
        val whiteMen = mutableListOf<Int>()
        val whiteKings = mutableListOf<Int>()
        val blackMen = mutableListOf<Int>()
        val blackKings = mutableListOf<Int>()
        for (index in 1..50) {
            when (fen[index]) {
                'w' -> whiteMen.add(index)
                'W' -> whiteKings.add(index)
                'b' -> blackMen.add(index)
                'B' -> blackKings.add(index)
            }
        }
        return formatFen(king, whiteMen, whiteKings, blackMen, blackKings)
    }

    /**
     * Reads 64 board characters row by row, with '.' as empty, and counts runs of dots. For
     * example, "..w....." becomes "2w5", and a '/' goes before each new row. The character at
     * index 64 is appended after a space.
     */
    private fun encodeChessFen(fen: String): String {
        val builder = StringBuilder()
        var emptyCount = 0

        for (i in 0 until 64) {
            // The pending empty count must be written before the '/', or a row ending in empty
            // squares would lose its count.
            if (i and 7 == 0 && i != 0) {
                if (emptyCount > 0) {
                    builder.append(emptyCount)
                }
                emptyCount = 0
                builder.append('/')
            }
            val ch = fen[i]
            if (ch != '.') {
                if (emptyCount > 0) {
                    builder.append(emptyCount)
                    emptyCount = 0
                }
                builder.append(ch)
            } else {
                emptyCount++
            }
        }
        if (emptyCount > 0) {
            builder.append(emptyCount)
        }
        builder.append(' ').append(fen[64])
        return builder.toString()
    }

    /**
     * The side character sits right after the board at index boardSize and is uppercased. Squares
     * are numbered index + 1, or boardSize - index when reversed. For example, on 32 squares index
     * 0 becomes 32.
     */
    private fun buildFenFromBoard(
        fen: String,
        boardSize: Int,
        reverseSquares: Boolean
    ): String {
        val king = fen[boardSize].uppercaseChar()
        val whiteMen = mutableListOf<Int>()
        val whiteKings = mutableListOf<Int>()
        val blackMen = mutableListOf<Int>()
        val blackKings = mutableListOf<Int>()
        for (index in 0 until boardSize) {
            val number = if (reverseSquares) boardSize - index else index + 1
            when (fen[index]) {
                'w' -> whiteMen.add(number)
                'W' -> whiteKings.add(number)
                'b' -> blackMen.add(number)
                'B' -> blackKings.add(number)
            }
        }
        return formatFen(king, whiteMen, whiteKings, blackMen, blackKings)
    }

    /**
     * Produces a string such as "W:W1,2,K5,K7:BK30". The joiner ",K" prefixes every king after the
     * first, and the first king gets its own 'K' or ",K" depending on whether men come before it.
     */
    private fun formatFen(
        king: Char,
        whiteMen: List<Int>,
        whiteKings: List<Int>,
        blackMen: List<Int>,
        blackKings: List<Int>
    ): String {
        val builder = StringBuilder()
        builder.append(king)
        builder.append(":W")
        builder.append(whiteMen.joinToString(","))
        if (whiteKings.isNotEmpty()) {
            if (whiteMen.isEmpty()) {
                builder.append('K')
            } else {
                builder.append(",K")
            }
            builder.append(whiteKings.joinToString(",K"))
        }
        builder.append(":B")
        builder.append(blackMen.joinToString(","))
        if (blackKings.isNotEmpty()) {
            if (blackMen.isNotEmpty()) {
                builder.append(",K")
            } else {
                builder.append('K')
            }
            builder.append(blackKings.joinToString(",K"))
        }
        return builder.toString()
    }

    /**
     * Only digits 1 to 8 expand to dots. Slashes and spaces are removed, and every other
     * character, including any side or move fields, is kept as is.
     */
    private fun expandEmptySquares(fen: String): String {
        val builder = StringBuilder()
        for (ch in fen) {
            if (ch in '1'..'8') {
                repeat(ch.digitToInt()) { builder.append('.') }
            } else if (ch != '/' && ch != ' ') {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    /**
     * Fills the board with the placeholder and appends the lowercased side character at index
     * boardSize. Square n goes to index n - 1, or to boardSize - n when reversed; for example,
     * square 1 on 32 squares goes to index 31.
     */
    private fun buildBoardString(
        boardSize: Int,
        reverseSquares: Boolean,
        king: Char,
        whiteKings: List<Pair<Int, Boolean>>,
        blackKings: List<Pair<Int, Boolean>>,
        placeholder: Char
    ): String {
        val builder = StringBuilder()
        repeat(boardSize) { builder.append(placeholder) }
        builder.append(king.toString().lowercase())
        for (entry in whiteKings) {
            val index = if (reverseSquares) boardSize - entry.first else entry.first - 1
            builder.setCharAt(index, if (entry.second) 'W' else 'w')
        }
        for (entry in blackKings) {
            val index = if (reverseSquares) boardSize - entry.first else entry.first - 1
            builder.setCharAt(index, if (entry.second) 'B' else 'b')
        }
        return builder.toString()
    }

    /**
     * Each pair holds a square number and whether it carried a 'K' prefix. A range such as "K3-5"
     * expands to kings on 3, 4 and 5, clamped to 1..MAX_SQUARE. A trailing '.' is dropped.
     */
    private fun parseKingSquares(text: String): List<Pair<Int, Boolean>> {
        val result = mutableListOf<Pair<Int, Boolean>>()
        for (token in text.split(',')) {
            var square = token
            val isKing = square[0] == 'K'
            if (isKing) {
                square = square.substring(1)
            }
            if (square.endsWith('.')) {
                square = square.substring(0, square.length - 1)
            }
            if (square.contains('-')) {
                val range = square.split('-').map { it.toInt() }
                for (value in maxOf(range[0], 1)..minOf(range[1], MAX_SQUARE)) {
                    result.add(value to isKing)
                }
            } else {
                val value = square.toInt()
                if (value in 1..MAX_SQUARE) {
                    result.add(value to isKing)
                }
            }
        }
        return result
    }

    /**
     * The engineId argument receives the type's string resource, and its text is used as the
     * Event. The time and EXCC_ values written here are the ones applyTags reads back on import.
     */
    private fun buildHeaders(game: GameState, engineId: Int, gameType: Int): StringBuilder {
        val builder = StringBuilder()
        builder.append("[Event \"").append(ShashkiApp.getInstance().getString(engineId)).append("\"]\n")
        builder.append("[Site \"").append(ShashkiApp.getInstance().getString(R.string.app_name)).append("\"]\n")
        builder.append("[Date \"").append(dateFormat.format(Date(game.game.startTime))).append("\"]\n")
        builder.append("[Round \"?\"]\n")
        val players = playerNames(game)
        builder.append("[White \"").append(players.first).append("\"]\n")
        builder.append("[Black \"").append(players.second).append("\"]\n")
        builder.append('[').append("WhiteTime")
            .append(" \"").append(DeviceInfoFormatter.formatTime(game.game.mode, true)).append("\"]\n")
        builder.append('[').append("BlackTime")
            .append(" \"").append(DeviceInfoFormatter.formatTime(game.game.stage, true)).append("\"]\n")
        builder.append("[GameType \"").append(gameType).append("\"]\n")
        builder.append('[').append("EXCC_engine")
            .append(" \"").append(game.game.count).append("\"]\n")
        builder.append('[').append("EXCC_engine_state")
            .append(" \"").append(game.game.bonus).append("\"]\n")
        // Only one of the two engine-strength tags is written, matching the isActive flag that
        // applyTags sets when it reads that tag.
        val usesTime = game.game.isActive
        builder.append('[')
        val timeTag = if (usesTime) "EXCC_engine_time" else "EXCC_engine_difficulty"
        builder.append(timeTag)
        builder.append(" \"")
        val timeValue = if (usesTime) game.game.penalty else game.game.limit
        builder.append(timeValue).append("\"]\n")
        return builder
    }
}
