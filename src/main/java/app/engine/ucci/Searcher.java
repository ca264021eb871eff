/*
 * Picks a move for the current Board by iterative deepening. findBest clears the cell table,
 * killers and history, then calls rootSearch at depths 1, 2 and so on until a limit is hit,
 * keeping the best root move in bestMove between iterations. rootSearch and the recursive search
 * take moves from MoveList, which orders them by a preferred move, killers and history scores.
 * search drops into quiesce once depth reaches zero. Results are saved to and read from a cell
 * table indexed by the board's zobristKey, and recordHistory fills the history and killer arrays
 * that steer later ordering.
 */
package app.engine.ucci;

/** Null-move, alpha-beta search with its own cell table. */
public final class Searcher {

    /**
     * Largest score magnitude. -MATE_VALUE also serves as quickEval's "no usable entry" result and
     * as the best score before any move is searched.
     */
    private static final int MATE_VALUE = 10000;
    /**
     * Scores above WIN_VALUE up to BAN_VALUE, and their negatives, form a band that quickEval
     * never returns from the table.
     */
    private static final int BAN_VALUE = 9900;
    private static final int WIN_VALUE = 9800;
    private static final int LIMIT_DEPTH = 64;
    private static final int MOVE_COUNT = 128;
    private static final int HISTORY_SIZE = 4096;
    /**
     * Bound kinds kept in a cell: BOUND_UPPER when no move raised alpha, BOUND_LOWER after a beta
     * cutoff, BOUND_BOTH when the score fell inside the window.
     */
    private static final int BOUND_UPPER = 1;
    private static final int BOUND_LOWER = 2;
    private static final int BOUND_BOTH = 3;
    /**
     * Masks each of two random draws to 0..7, so noisy root scores shift by between -7 and +7.
     */
    private static final int RANDOM_MASK = 7;

    /**
     * One table slot. Score is held as a short, which still fits scores near MATE_VALUE after a
     * ply offset is added.
     */
    public static final class Cell {
        private byte depth;
        private byte bound;
        private short score;
        private int move;
        private int age;

        public Cell(byte depth, byte bound, short score, int move, int age) {
            this.depth = depth;
            this.bound = bound;
            this.score = score;
            this.move = move;
            this.age = age;
        }

        public Cell() {
            this((byte)0, (byte)0, (short)0, 0, 0);
        }

        public byte getDepth() { return depth; }
        public byte getBound() { return bound; }
        public int getMove() { return move; }
        public short getScore() { return score; }
        public int getAge() { return age; }

        public void setDepth(byte d) { this.depth = d; }
        public void setBound(byte b) { this.bound = b; }
        public void setMove(int m) { this.move = m; }
        public void setScore(short s) {
            this.score = s;
        }
        public void setAge(int a) { this.age = a; }
    }

    private Board board;
    /**
     * Table slots, 2^hashBits of them, each allocated once and reused. A position maps to slot
     * zobristKey & mask, so different positions can land in the same slot.
     */
    private Cell[] cells;
    private int mask;
    private int[] history;
    /**
     * Two killer moves per ply, with slot 0 holding the most recent. The array is indexed by
     * board.ply().
     */
    private int[][] killers;
    /**
     * Best root move so far. It is passed to MoveList as the preferred move in each rootSearch and
     * in allMovesBelow.
     */
    private int bestMove;
    private int nodeCount;
    private int elapsedMs;
    /**
     * Set by stop(). search checks it on entry and returns 0, and findBest then returns 0.
     */
    private boolean stopped;
    public Board getBoard(){return board;}

    /**
     * hashBits sets the table size: hashBits = 4 gives mask 15 and 16 cells.
     */
    public Searcher(Board pos, int hashBits) {
        this.board = pos;
        this.mask = (1 << hashBits) - 1;
        this.cells = new Cell[this.mask + 1];
        for (int i = 0; i < this.cells.length; i++) cells[i] = new Cell();
        this.history = new int[HISTORY_SIZE];
        this.killers = new int[LIMIT_DEPTH][2];
    }

    public void stop() { this.stopped = true; }

    /**
     * Only the key's low bits pick the slot. quickEval relies on the age, depth and bound fields
     * to decide whether the entry is usable.
     */
    private Cell currentCell() { return cells[board.zobristKey() & mask]; }

    /**
     * Probes the table and returns a usable stored score, or -MATE_VALUE for a miss. It always
     * writes the stored move, or 0 on an age mismatch, into outMove[0] for move ordering.
     */
    private int quickEval(int alpha, int beta, int depth, int[] outMove) {
        Cell cell = currentCell();
        if (cell.getAge() != board.currentAge()) { outMove[0] = 0; return -MATE_VALUE; }
        outMove[0] = cell.getMove();

        // Mate scores are stored relative to the root; shift them back by the current ply
        int score = cell.getScore();
        boolean hasMate = false;
        // Example: a mate score stored as 9973 and read at ply 5 becomes 9968, while scores in the
        // 9801..9900 band are rejected instead.
        if (score > WIN_VALUE) {
            if (score <= BAN_VALUE) return -MATE_VALUE;
            score -= board.ply();
            hasMate = true;
        } else if (score < -WIN_VALUE) {
            if (score >= -BAN_VALUE) return -MATE_VALUE;
            score += board.ply();
            hasMate = true;
        } else if (score == board.staleScore()) {
            return -MATE_VALUE;
        }

        // Entries shallower than the request are rejected unless they carry a shifted mate score.
        if (cell.getDepth() < depth && !hasMate) return -MATE_VALUE;

        // A lower bound can only prove a cutoff (score >= beta), and an upper bound only a
        // fail-low (score <= alpha). BOUND_BOTH is returned as is.
        if (cell.getBound() == BOUND_LOWER) return score >= beta ? score : -MATE_VALUE;
        else if (cell.getBound() == BOUND_UPPER) return score <= alpha ? score : -MATE_VALUE;
        else return score;
    }

    /**
     * Saves a result for the current position. A deeper existing entry is left untouched, and
     * equal or shallower entries are overwritten.
     */
    private void storeCell(int bound, int score, int depth, int move) {
        Cell cell = currentCell();
        if (cell.getDepth() > depth) return;

        cell.setBound((byte)bound);
        cell.setDepth((byte)depth);
        // Mate scores are made root-relative by adding ply: 9968 at ply 5 is stored as 9973, the
        // inverse of quickEval.
        if (score > WIN_VALUE) {
            if (move == 0 && score <= BAN_VALUE) return;
            score += board.ply();
        } else if (score < -WIN_VALUE) {
            if (move == 0 && score >= -BAN_VALUE) return;
            score -= board.ply();
        } else if (score == board.staleScore() && move == 0) {
            return;
        }
        cell.setScore((short)score);
        cell.setMove(move);
        // Stamping the current age keeps the entry readable by quickEval until board.currentAge()
        // changes.
        cell.setAge(board.currentAge());
    }

    private int searchPv(int alpha, int beta, int depth) {
        return search(alpha, beta, depth, false);
    }

    /**
     * Alpha-beta node with principal variation search, where nullSearch true forbids a null move.
     * It returns a score for the side to move, stores it in the table and credits the best move to
     * history and killers.
     */
    private int search(int alpha, int beta, int depth, boolean nullSearch) {
        if (stopped) return 0;
        if (depth <= 0) return quiesce(alpha, beta);

        nodeCount++;

        int mate, bestScore, newDepth, val, move;
        int bestMove2 = 0;
        int hashType = BOUND_UPPER;

        bestScore = board.staticEval();
        if (bestScore >= beta) return bestScore;

        // A positive repetition result ends the node with the board's repetition score.
        mate = board.checkRepetition(1);
        if (mate > 0) return board.repetitionValue(mate);

        int[] tmpArr = new int[1];
        // tmpArr receives the table's move even on a miss, and it is handed to MoveList below as
        // the hash move.
        bestScore = quickEval(alpha, beta, depth, tmpArr);
        if (bestScore > -MATE_VALUE) return bestScore;

        // At the ply limit the node is scored by evaluate() without searching further.
        if (board.ply() == LIMIT_DEPTH) return board.evaluate();

        // The null move is tried only out of check and never inside another null-move search.
        // The reply is searched 3 plies shallower with the window [-beta, 1-beta].
        if (!nullSearch && !board.isRedTurn() && board.canNullMove()) {
            board.makeNullMove();
            newDepth = depth - 2;
            bestScore = -searchNoPrune(-beta, 1 - beta, newDepth - 1);
            board.undoNullMove();
            // When the null move still fails high, the cutoff is accepted only if the side is in
            // check or a non-null search at depth-2 with the full window also reaches beta.
            if (bestScore >= beta) {
                if (board.isInCheck() ||
                        (searchNoPrune(alpha, beta, newDepth) >= beta)) {
                    return bestScore;
                }
            }
        }

        // A true result from isLegal leaves the move played, and each such move is taken back by
        // undoMove after it is searched.
        MoveList sSorter = new MoveList(tmpArr[0]);
        bestScore = -MATE_VALUE;
        while ((move = sSorter.nextMove()) > 0) {
            if (!board.isLegal(move)) continue;
            // Replies to a check and single forced replies keep the depth.
            if (board.isRedTurn() || sSorter.isForced()) newDepth = depth;
            else newDepth = depth - 1;
            // The first legal move gets the full window. Later ones get a null window just above
            // alpha and are re-searched with the full window only when they land strictly between
            // alpha and beta.
            if (bestScore == -MATE_VALUE) {
                val = -searchPv(-beta, -alpha, newDepth);
            } else {
                val = -searchPv(-alpha - 1, -alpha, newDepth);
                if (val > alpha && val < beta) val = -searchPv(-beta, -alpha, newDepth);
            }
            board.undoMove();

            if (val > bestScore) {
                bestScore = val;
                // A cutoff stores a lower bound and ends the loop, while raising alpha makes the
                // score exact and records the move.
                if (val >= beta) { hashType = BOUND_LOWER; bestMove2 = move; break; }
                if (val > alpha) { hashType = BOUND_BOTH; bestMove2 = move; alpha = val; }
            }
        }
        // If no move rose above -MATE_VALUE, the node returns the static score and stores nothing.
        if (bestScore == -MATE_VALUE) return board.staticEval();
        // An upper-bound result stores move 0, because bestMove2 is set only when alpha is raised
        // or beta is reached.
        storeCell(hashType, bestScore, depth, bestMove2);
        if (bestMove2 > 0) recordHistory(bestMove2, depth);
        return bestScore;
    }

    /**
     * The same search with null moves disabled, used for null-move replies, their verification and
     * the root's full-window searches.
     */
    private int searchNoPrune(int alpha, int beta, int depth) {
        return search(alpha, beta, depth, true);
    }

    /**
     * Quiescence search over a reduced move list. It has no depth argument and never reads or
     * writes the table, and only the LIMIT_DEPTH ply cap bounds it.
     */
    private int quiesce(int alpha, int beta) {
        nodeCount++;
        int bestScore = board.staticEval();
        if (bestScore >= beta) return bestScore;
        int mate = board.checkRepetition(1);
        if (mate > 0) return board.repetitionValue(mate);
        if (board.ply() == LIMIT_DEPTH) return board.evaluate();

        int[] mvs = new int[MOVE_COUNT];
        int[] vls = new int[MOVE_COUNT];

        int newScore, mvCount;
        // Out of check evaluate() gives a stand-pat score, and only moves whose value passes
        // the filter below are searched.
        if (!board.isRedTurn()) {
            bestScore = board.evaluate();
            // evaluate() may return -MATE_VALUE or lower, and only a higher value is used as
            // stand-pat, which can cut off at once or raise alpha.
            if (bestScore > -MATE_VALUE) {
                if (bestScore >= beta) return bestScore;
                alpha = Math.max(bestScore, alpha);
            } else {
                bestScore = -MATE_VALUE;
            }
            mvCount = board.genScoredMoves(mvs, vls);
            MoveSorter.INSTANCE.shellSort(mvs, vls, 0, mvCount);
            // The list is cut at the first move valued below 10, or below 20 when isSafe holds for
            // that move's piece and the side, and that move and all after it are dropped. Example:
            // values 35, 18, 12 keep only 35 if isSafe is true for the 18 move.
            for (int i = 0; i < mvCount; ++i) {
                if (vls[i] < 10 || (vls[i] < 20 && Board.Companion.isSafe(Board.Companion.pieceAt(mvs[i]), board.getSide()))) {
                    mvCount = i;
                    break;
                }
            }
        } else {
            // In check there is no stand-pat beyond the staticEval check above, and every
            // generated move is searched in history order.
            bestScore = -MATE_VALUE;
            // vls is filled with history scores so that shellSort orders the moves by them.
            mvCount = board.genMoves(mvs);
            for (int i = 0; i < mvCount; ++i) {
                vls[i] = history[board.historyIndex(mvs[i])];
            }
            MoveSorter.INSTANCE.shellSort(mvs, vls, 0, mvCount);
        }
        // Each legal move is searched with the negated window and no re-search, and the loop stops
        // at the first score reaching beta.
        for (int i = 0; i < mvCount; ++ i) {
            if (!board.isLegal(mvs[i])) continue;
            newScore = -quiesce(-beta, -alpha);
            board.undoMove();
            if (newScore > bestScore) {
                bestScore = newScore;
                if (newScore >= beta) break;
                alpha = Math.max(newScore, alpha);
            }
        }
        if (bestScore == -MATE_VALUE) return board.staticEval();
        return bestScore;
    }

    /**
     * Searches every root move, updates bestMove whenever a move beats the current best, and
     * returns the best score with a small random offset.
     */
    private int rootSearch(int depth) {
        int bestScore = -MATE_VALUE;
        int val, newDepth, move;
        MoveList sSorter = new MoveList(bestMove);
        while ((move = sSorter.nextMove()) > 0) {
            if (!board.isLegal(move)) continue;
            newDepth = board.isRedTurn() ? depth : depth - 1;
            if (bestScore == -MATE_VALUE) {
                val = -searchNoPrune(-MATE_VALUE, MATE_VALUE, newDepth);
            } else {
                // Later moves are first tested with a null window just above bestScore. A move
                // that beats it is re-searched without null moves over [bestScore, MATE_VALUE] for
                // its real value.
                val = -searchPv(-bestScore - 1, -bestScore, newDepth);
                if (val > bestScore) val = -searchNoPrune(-MATE_VALUE, -bestScore, newDepth);
            }
            board.undoMove();

            if (val > bestScore) {
                bestScore = val;
                bestMove = move;
                if (bestScore > -WIN_VALUE && bestScore < WIN_VALUE) {
                    // Only scores outside the mate range get noise from two masked draws. A result
                    // equal to staleScore is moved down by one so the root score never equals it.
                    bestScore += (Board.Companion.rng().nextInt() & RANDOM_MASK) - (Board.Companion.rng().nextInt() & RANDOM_MASK);
                    if (bestScore == board.staleScore()) bestScore--;
                }
            }
        }
        recordHistory(bestMove, depth);
        return bestScore;
    }

    /**
     * Returns true when every move after the first one MoveList yields scores below threshold,
     * testing each with a null window. The first move that reaches threshold returns false at
     * once.
     */
    private boolean allMovesBelow(int threshold, int depth) {
        int newVal, move;
        MoveList sSorter = new MoveList(bestMove);
        sSorter.nextMove(); // skip hash move
        while ((move = sSorter.nextMove()) > 0) {
            if (!board.isLegal(move)) continue;
            int newDepth = board.isRedTurn() ? depth : depth - 1;
            // newVal >= threshold means the move is not below it. findBest passes 1 - WIN_VALUE,
            // so true means every other move scores -9800 or less.
            newVal = -searchPv(-threshold, 1 - threshold, newDepth);
            board.undoMove();
            if (newVal >= threshold) return false;
        }
        return true;
    }

    private void recordHistory(int move, int depth) {
        // Deeper results weigh more: a depth-5 result adds 25, and depth 2 adds 4.
        history[board.historyIndex(move)] += depth * depth;
        int[] ks = killers[board.ply()];
        // Example: slots [A,B] with move C become [C,A], while repeating A leaves them unchanged.
        if (ks[0] != move) {
            ks[1] = ks[0];
            ks[0] = move;
        }
    }

    public int findBest(int maxDepth, int millis) {

        // The table, killers and history are all cleared on each call, so nothing from an earlier
        // findBest carries over.
        for (int i = 0; i <= mask; i++) {
            cells[i].setBound((byte) 0);
            cells[i].setDepth(cells[i].getBound());
            cells[i].setScore((short) 0);
            cells[i].setAge(0);
            cells[i].setMove(cells[i].getAge());
        }
        for (int i = 0; i < LIMIT_DEPTH; i++) {
            killers[i][1] = 0;
            killers[i][0] = killers[i][1];
        }
        for (int i = 0; i < HISTORY_SIZE; i++) {
            history[i] = 0;
        }
        bestMove = 0;
        nodeCount = 0;
        board.setRootPly(0);

        long start = System.currentTimeMillis();
        int score = 0;
        for (int depth = 1; depth <= maxDepth; depth++) {
            score = rootSearch(depth);
            elapsedMs = (int) (System.currentTimeMillis() - start);
            // Deepening stops once half the budget is used (with millis 1000, after the first
            // iteration ending past 500 ms), when a mate-range score is found, or when every
            // non-first root move scores -9800 or less.
            if (elapsedMs > (millis * 0.5) || score > WIN_VALUE || score < -WIN_VALUE ||
                    allMovesBelow(1 - WIN_VALUE, depth)) break;
            // This check runs after the break tests, so a stopped search that also hit a limit
            // still returns bestMove.
            if (stopped) return 0;
        }
        return bestMove;
    }
    /**
     * Move source for one node, handing out one move per nextMove call until it returns 0.
     */
    private final class MoveList {
        private int ttMove;
        private int killer2;
        private int killer1;
        private int[] moves;    // "mvs"
        private int[] values;   // "vls"
        private boolean forced;      // true if only one legal move
        private int index;
        private int count;
        private int stage;

        public MoveList(int hashMove) {
            // On isRedTurn every legal move is collected at once, with the hash move valued
            // Integer.MAX_VALUE and the others their history score. forced is true when exactly
            // one move is legal.
            if (board.isRedTurn()) {
                // All moves are generated and sorted up front => stage = 4
                this.stage = 4;
                this.ttMove = 0;
                this.killer1 = 0;
                this.killer2 = 0;

                // Prepare arrays for move generation
                this.moves = new int[MOVE_COUNT];
                this.values = new int[MOVE_COUNT];
                this.count = 0;

                // Generate moves
                int[] tempMoves = new int[MOVE_COUNT];
                int totalMoves = board.genMoves(tempMoves);

                // Filter legal moves
                for (int i = 0; i < totalMoves; i++) {
                    int move = tempMoves[i];
                    // isLegal leaves a legal move played, so it is taken back at once and the
                    // board is unchanged by building the list.
                    if (board.isLegal(move)) {
                        board.undoMove();

                        this.moves[this.count] = move;
                        // If it's the hashMove, give it Integer.MAX_VALUE for a high priority
                        this.values[this.count] =
                                (move == hashMove) ? Integer.MAX_VALUE : history[board.historyIndex(move)];
                        this.count++;
                    }
                }

                // Sort moves by values[]
                MoveSorter.INSTANCE.shellSort(this.moves, this.values, 0, this.count);

                // set forced to true if exactly 1 move
                this.forced = (this.count == 1);

                // The index for iterating
                this.index = 0;

            } else {
                // Hash move and killers are tried first => stage = 0
                this.stage = 0;
                // Otherwise the hash move and the two killers for this ply are handed out before
                // any generation.
                this.ttMove = hashMove;
                this.killer1 = killers[board.ply()][0];
                this.killer2 = killers[board.ply()][1];
            }
        }

        public boolean isForced() {
            return this.forced;
        }


        /**
         * Stages run in order: hash move, killer1, killer2, then generated moves sorted by
         * history. Each stage advances stage before testing, so a skipped entry falls through to
         * the next.
         */
        public int nextMove() {
            int mv;

            // Stage 0: Return ttMove (hash move) if valid
            if (this.stage == 0) {
                this.stage = 1;
                if (this.ttMove > 0) {
                    return this.ttMove;
                }
                // Otherwise fall through to stage 1
            }

            // Stage 1: Check if killer1 is valid (pseudo-legal)
            if (this.stage == 1) {
                this.stage = 2;
                // A killer is handed out only if it differs from the hash move, is positive and
                // passes isPseudoLegal. Full legality is left to the caller's isLegal.
                if (this.killer1 != this.ttMove && this.killer1 > 0 && board.isPseudoLegal(this.killer1)) {
                    return this.killer1;
                }
                // Otherwise fall through to stage 2
            }

            // Stage 2: Check if killer2 is valid
            if (this.stage == 2) {
                this.stage = 3;
                if (this.killer2 != this.ttMove && this.killer2 > 0 && board.isPseudoLegal(this.killer2)) {
                    return this.killer2;
                }
                // Otherwise fall through to stage 3
            }

            // Stage 3: Generate moves, sort them, and return them one by one
            if (this.stage == 3) {
                // Generation happens only after all earlier stages are used up, so a cutoff on the
                // hash move or a killer avoids it.
                this.stage = 4;
                this.moves = new int[MOVE_COUNT];
                this.values = new int[MOVE_COUNT];

                // Generate all pseudo-legal moves
                this.count = board.genMoves(this.moves);
                for (int i = 0; i < this.count; i++) {
                    this.values[i] = history[board.historyIndex(this.moves[i])];
                }
                // Sort moves by history value
                MoveSorter.INSTANCE.shellSort(this.moves, this.values, 0, this.count);

                this.index = 0;
            }

            // Return the next move if any remain
            while (this.index < this.count) {
                // Generated moves equal to the hash move or a killer are skipped, since those were
                // offered in earlier stages. In the isRedTurn path these fields are 0.
                mv = this.moves[this.index++];
                // Skip if it's already tried (hash, killer1, killer2)
                if (mv != this.ttMove && mv != this.killer1 && mv != this.killer2) {
                    return mv;
                }
            }

            // Return 0 if no moves remain
            return 0;
        }
    }
}
