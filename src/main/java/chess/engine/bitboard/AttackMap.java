/*
 * Computes, for one position, the squares each side attacks, which pieces are pinned to their king
 * and along which ray, which enemy pieces give check and the squares between those checkers and
 * the king. update is the single entry point and returns at once when the position key matches the
 * last one computed. Otherwise it clears the per-side totals, finds pins around both kings, then
 * scans all 64 squares, so each piece's attacks can be cut down to its pin ray as they are added.
 * Callers read the public arrays only after update has run for the position in question.
 */
package chess.engine.bitboard;

import chess.engine.Position;

public class AttackMap {
	/**
	 * Key of the position the arrays currently describe; starts at 0.
	 */
	public long cachedKey = 0L;
	// attacks per side; attacked holds them limited to the pin rays
	public long[] allAttacks = {0L, 0L};
	public long[] attacked = {0L, 0L};
	/**
	 * Per-square attacks of the piece standing there, limited to its pin ray; 0 for empty squares.
	 */
	public long[] squareAttacks = new long[64];
	public long[] knightAttacks = {0L, 0L};
	public long[] pawnAttacks = {0L, 0L};
	public long[] bishopAttacks = {0L, 0L};
	public long[] rookAttacks = {0L, 0L};
	public long[] queenAttacks = {0L, 0L};
	public long[] kingAttacks = {0L, 0L};
	public int[] kingSquares = {0, 0};
	// pieces checking the side to move, and pieces pinned against their own king
	public long checkers, blockers;
	/**
	 * If the piece at this square is pinned, pinRays[square] contains the
	 * ray from its king that holds the pinner.
	 */
	public long[] pinRays = new long[64];
	
	// attacks from each king square along diagonals (kingRookRays) and lines (kingBishopRays)
	public long[] kingRookRays = {0L, 0L};
	public long[] kingBishopRays = {0L, 0L};
	
	// squares between the king of the side to move and the sliders checking it
	public long checkRays;
	/**
	 * Occupied squares, of either colour, hit by each side's sliders.
	 */
	public long[] reachable = {0L, 0L};
	
	AttackTables attacks = AttackTables.getInstance();	
	
	// records own pieces pinned along diagonals
	private void addRookRays(int kingSq, long kingRay, long all, long sidePieces, long attackers) {
		long ours = kingRay & sidePieces;
		// ours is the own pieces first hit along the king's diagonals, the only ones that can be
		// pinned on them.
		if (ours != 0 && (attacks.rookMasks[kingSq] & attackers) != 0) {
			// diagonal attacks from the king as if its own pieces on the rays were gone
			long theirs = attacks.bishopAttacks(kingSq, all & ~ours);
			// Only an attacker seen through a removed piece, and not already seen directly, can be
			// a pinner.
			if ((~kingRay & theirs & attackers) != 0) {
				int row = kingSq >> 3, col = 7 - kingSq & 7;
				// check each quadrant around the king separately
				long x;
				x = BitOps.ROWS[row] & theirs;
				recordPin(BitOps.DIAGONALS[col] & x, sidePieces, attackers);
				x = BitOps.ROWS[row] & theirs;
				recordPin(BitOps.ANTI_DIAGONALS[col] & x, sidePieces, attackers);
				x = BitOps.ROW_BLOCKS[row] & theirs;
				recordPin(BitOps.DIAGONALS[col] & x, sidePieces, attackers);
				x = BitOps.ROW_BLOCKS[row] & theirs;
				recordPin(BitOps.ANTI_DIAGONALS[col] & x, sidePieces, attackers);
			}
		}
	}
	
	/**
	 * If the ray segment x holds an attacker, the own piece in it becomes a blocker and keeps x as
	 * the only line it may move along.
	 */
	private void recordPin(long x, long ours, long attackers) {
		if ((attackers & x) != 0) {			
			long yy = ours & x;
			blockers |= yy;
			pinRays[BitOps.squareIndex(yy)] = x;
		}
	}
	
	// records own pieces pinned along ranks and files
	private void addBishopRays(int kingSq, long kingRay, long all, long sidePieces, long attackers) {
		long ours = kingRay & sidePieces;
		if (ours != 0 && (attacks.bishopMasks[kingSq] & attackers) != 0) {
			// straight attacks from the king as if its own pieces on the rays were gone
			long theirs = attacks.rookAttacks(kingSq, all & ~ours);
			if ((~kingRay & theirs & attackers) != 0) {
				int row = kingSq >> 3, col = 7 - kingSq & 7;
				recordPin(BitOps.ROWS[row] & theirs, sidePieces, attackers);
				recordPin(BitOps.DIAGONALS[col] & theirs, sidePieces, attackers);
				recordPin(BitOps.ROW_BLOCKS[row] & theirs, sidePieces, attackers);
				recordPin(BitOps.ANTI_DIAGONALS[col] & theirs, sidePieces, attackers);
			}
		}
	}
	
	public void update(Position s) {
		final long explored;
		// Skips the whole recomputation when the position is unchanged.
		if (cachedKey == s.key())
			return;
		cachedKey = s.key();
		long targets;
		int color = 0;
		explored = s.allPieces();
		long own = s.ownPieces();
		long ownKing = s.kings & own;
		// Index of the side to move, 1 for black, used to pick that king's rays when building
		// checkRays.
		int side = !s.isWhiteToMove() ? 1 : 0;
		allAttacks[0] = allAttacks[1] = 0;
		pawnAttacks[0] = pawnAttacks[1] = 0;
		knightAttacks[0] = knightAttacks[1] = 0;
		bishopAttacks[0] = bishopAttacks[1] = 0;
		rookAttacks[0] = rookAttacks[1] = 0;
		queenAttacks[0] = queenAttacks[1] = 0;
		kingAttacks[0] = kingAttacks[1] = 0;
		reachable[0] = reachable[1] = 0;
		blockers = checkers = checkRays = 0;
		kingSquares[0] = BitOps.squareIndex((s.kings & s.whitePieces));
		kingSquares[1] = BitOps.squareIndex((s.kings & s.blackPieces));
		kingRookRays[0] = attacks.bishopAttacks(kingSquares[0], explored);
		addRookRays(kingSquares[0], kingRookRays[0], explored, s.whitePieces,
				s.blackPieces & (s.bishops | s.queens));
		kingRookRays[1] = attacks.bishopAttacks(kingSquares[1], explored);
		addRookRays(kingSquares[1], kingRookRays[1], explored, s.blackPieces,
				s.whitePieces & (s.bishops | s.queens));
		kingBishopRays[0] = attacks.rookAttacks(kingSquares[0], explored);
		addBishopRays(kingSquares[0], kingBishopRays[0], explored, s.whitePieces,
				s.blackPieces & (s.rooks | s.queens));
		kingBishopRays[1] = attacks.rookAttacks(kingSquares[1], explored);
		addBishopRays(kingSquares[1], kingBishopRays[1], explored, s.blackPieces,
				s.whitePieces & (s.rooks | s.queens));
		long piece = 1L;
		for (int i = 0; i < 64; i++) {
			if ((piece & explored) != 0) {
				color = (s.whitePieces & piece) != 0 ? 0 : 1;
				// a pinned piece only keeps the moves along its pin ray
				long validPinnedMoves = (blockers & piece) != 0 ? pinRays[i] : ~0L;
				if ((s.pawns & piece) != 0) {
					targets = attacks.pawnAttacks[color][i];
					// Only pieces of the side not to move can check the king of the side to move.
					if ((piece & own) == 0 && (targets & ownKing) != 0) {
						checkers |= piece;						
					}
					pawnAttacks[color] |= targets & validPinnedMoves;
				} else if ((s.knights & piece) != 0) {
					targets = attacks.knightAttacks[i];
					if ((piece & own) == 0 && (targets & ownKing) != 0) {
						checkers |= piece;
					}
					knightAttacks[color] |= targets & validPinnedMoves;
				} else if ((s.bishops & piece) != 0) {
					targets = attacks.bishopAttacks(i, explored);
					if ((piece & own) == 0 && (targets & ownKing) != 0) {
						checkers |= piece;
						// Intersecting the checker's rays with the king's matching rays leaves the
						// squares between them, where a block can land.
						checkRays |= targets & kingRookRays[side];
					}
					bishopAttacks[color] |= targets & validPinnedMoves;
					reachable[color] |= explored & targets;
				} else if ((s.rooks & piece) != 0) {
					targets = attacks.rookAttacks(i, explored);
					if ((piece & own) == 0 && (targets & ownKing) != 0) {
						checkers |= piece;
						checkRays |= targets & kingBishopRays[side];
					}
					rookAttacks[color] |= targets & validPinnedMoves;
					reachable[color] |= explored & targets;
				} else if ((s.queens & piece) != 0) {
					// Queen rays are split so each check is matched with the king rays of the same
					// direction.
					long diagonalMoves = attacks.bishopAttacks(i, explored);
					long ownPiece = piece & own;
					if (ownPiece == 0 && (diagonalMoves & ownKing) != 0) {
						checkers |= piece;
						checkRays |= diagonalMoves & kingRookRays[side];
					}
					long straightMoves = attacks.rookAttacks(i, explored);
					if (ownPiece == 0 && (straightMoves & ownKing) != 0) {
						checkers |= piece;
						checkRays |= straightMoves & kingBishopRays[side];
					}
					targets = straightMoves | diagonalMoves;
					queenAttacks[color] |= targets & validPinnedMoves;
					reachable[color] |= explored & targets;
				} else if ((s.kings & piece) != 0) {
					targets = attacks.kingAttacks[i];
					// Kings are never pinned, so their attacks skip the pin limit.
					kingAttacks[color] |= targets;
				} else {
					targets = 0;
				}
				// allAttacks keeps each piece's full attack set, ignoring pins.
				allAttacks[color] |= targets;
				squareAttacks[i] = targets & validPinnedMoves;
			} else {
				squareAttacks[i] = 0;
			}
			piece <<= 1;
		}
		// attacked is built from the pin-limited per-type totals, unlike allAttacks.
		attacked[0] = pawnAttacks[0] | knightAttacks[0] | bishopAttacks[0] | rookAttacks[0] | queenAttacks[0] | kingAttacks[0];
		attacked[1] = pawnAttacks[1] | knightAttacks[1] | bishopAttacks[1] | rookAttacks[1] | queenAttacks[1] | kingAttacks[1];
	}		
}
