/*
 * Builds, once at class load, a single catalogue of piece image sets and exposes it through the
 * singleton INSTANCE. Each set is an anonymous subclass of one of several piece-family types, and
 * its getters return Android drawable resource ids. The full catalogue stays private. A static
 * initializer splits it by runtime type into one list per family, and the public getters hand out
 * those prebuilt lists. Java runs static initializers in text order, so pieceSets must be filled
 * before the splitting block reads it, and registry is created last. Nothing is rebuilt after
 * class initialization.
 */
package cab.shashki.app.pieces;

import cab.shashki.app.R;

import java.util.ArrayList;

/**
 * The class is final and its constructor is private, so INSTANCE is the only object this code
 * creates. All data lives in static fields, so the instance getters return the same results
 * through any reference to INSTANCE.
 */
public final class PieceSets {
    /**
     * This object is created first during class initialization, before pieceSets and the family
     * lists are assigned. That works only because the constructor is empty and reads no static
     * field. A constructor that read those fields at this point would see null.
     */
    public static final PieceSets INSTANCE = new PieceSets();

    private PieceSets() {}

    /**
     * Master catalogue in declaration order: Kotlin's listOf over the array keeps the array order.
     * The literal declares 34 sets: 5 TwoPieceRules, 10 DraughtsRules, 3 FairyChessRules, 2
     * OctoPieceSet, 1 ShogiRules, 1 CapablancaRules and 12 ChessRules. A name such as "mod",
     * "chess" or "n1" recurs across families but never twice within one family, so a set is told
     * apart by its family type plus its name. Every entry is an anonymous subclass that fixes each
     * image getter to one R.drawable id.
     */
    private static final java.util.List<NamedPieceMap> pieceSets = kotlin.collections.CollectionsKt.listOf(new NamedPieceMap[]{new TwoPieceRules("simple", true) {
            // "simple" pair set: a TwoPieceRules needs only these two getters, one drawable per
            // side. It passes true as the second constructor argument, like three of the other
            // four pair sets.
            @Override
            public int getBlackStone() { return R.drawable.simple_black; }
            @Override
            public int getWhiteStone() { return R.drawable.simple_white; }
        }, new TwoPieceRules("mod", false) {
            // "mod" is the only TwoPieceRules entry passing false. It returns the same black_mod
            // and white_mod ids as the men of the "mod" DraughtsRules set, so replacing those
            // resources changes both sets at once.
            @Override
            public int getBlackStone() { return R.drawable.black_mod; }
            @Override
            public int getWhiteStone() { return R.drawable.white_mod; }
        }, new TwoPieceRules("shashki", true) {
            // The "shashki" stones are the same black and white drawables that the "shashki"
            // DraughtsRules set uses for its men.
            @Override
            public int getBlackStone() { return R.drawable.black; }
            @Override
            public int getWhiteStone() { return R.drawable.white; }
        }, new TwoPieceRules("snow", true) {
            // The "snow" stones reuse snow_bm and snow_wm, which the "snow" DraughtsRules set also
            // returns for its men.
            @Override
            public int getBlackStone() { return R.drawable.snow_bm; }
            @Override
            public int getWhiteStone() { return R.drawable.snow_wm; }
        }, new TwoPieceRules("n1", true) {
            // "n1" is the last TwoPieceRules entry in the literal, so it ends the pair-set list.
            // Its s1b/s1w images are not the n1_* ones used by the "n1" DraughtsRules set: a
            // shared name does not mean shared images.
            @Override
            public int getBlackStone() { return R.drawable.s1b; }
            @Override
            public int getWhiteStone() { return R.drawable.s1w; }
        }, new DraughtsRules("mod", false) {
            // DraughtsRules sets override four getters, a king and a man per side. Here the men
            // reuse the "mod" pair images, while the kings have their own *_king_mod drawables.
            @Override
            public int getBlackKing() { return R.drawable.black_king_mod; }
            @Override
            public int getBlackMan() { return R.drawable.black_mod; }
            @Override
            public int getWhiteKing() { return R.drawable.white_king_mod; }
            @Override
            public int getWhiteMan() { return R.drawable.white_mod; }
        }, new DraughtsRules("mod2", false) {
            // The "mod2" draughts images (mod2bk, mod2bm, mod2wk, mod2wm) are returned by no other
            // set in this catalogue.
            @Override
            public int getBlackKing() { return R.drawable.mod2bk; }
            @Override
            public int getBlackMan() { return R.drawable.mod2bm; }
            @Override
            public int getWhiteKing() { return R.drawable.mod2wk; }
            @Override
            public int getWhiteMan() { return R.drawable.mod2wm; }
        }, new DraughtsRules("n1", false) {
            // The "n1" draughts set uses the n1_* drawables, which the "n1" pair set and the "n1"
            // ChessRules set do not share.
            @Override
            public int getBlackKing() { return R.drawable.n1_bk; }
            @Override
            public int getBlackMan() { return R.drawable.n1_bm; }
            @Override
            public int getWhiteKing() { return R.drawable.n1_wk; }
            @Override
            public int getWhiteMan() { return R.drawable.n1_wm; }
        }, new DraughtsRules("cov", false) {
            // "cov" appears only in the draughts family, with its own *_cov drawables for kings
            // and men.
            @Override
            public int getBlackKing() { return R.drawable.bk_cov; }
            @Override
            public int getBlackMan() { return R.drawable.bm_cov; }
            @Override
            public int getWhiteKing() { return R.drawable.wk_cov; }
            @Override
            public int getWhiteMan() { return R.drawable.wm_cov; }
        }, new DraughtsRules("shashki", true) {
            // "shashki" is one of just two DraughtsRules entries that pass true; the other is
            // "n3". Its men match the "shashki" pair stones.
            @Override
            public int getBlackKing() { return R.drawable.black_king; }
            @Override
            public int getBlackMan() { return R.drawable.black; }
            @Override
            public int getWhiteKing() { return R.drawable.white_king; }
            @Override
            public int getWhiteMan() { return R.drawable.white; }
        }, new DraughtsRules("chess", false) {
            // The "chess" draughts set shows kings with b_queen/w_queen and men with
            // b_pawn/w_pawn. The "chess" ChessRules and CapablancaRules sets return those same ids
            // for their queens and pawns, so one resource edit affects all three.
            @Override
            public int getBlackKing() { return R.drawable.b_queen; }
            @Override
            public int getBlackMan() { return R.drawable.b_pawn; }
            @Override
            public int getWhiteKing() { return R.drawable.w_queen; }
            @Override
            public int getWhiteMan() { return R.drawable.w_pawn; }
        }, new DraughtsRules("checkers", false) {
            // In "checkers" the black-side getters return the red piece drawables. Which side an
            // image serves is fixed by the getter it comes from, not by the colour in the resource
            // name.
            @Override
            public int getBlackKing() { return R.drawable.checkers_piece_red_king; }
            @Override
            public int getBlackMan() { return R.drawable.checkers_piece_red_man; }
            @Override
            public int getWhiteKing() { return R.drawable.checkers_piece_white_king; }
            @Override
            public int getWhiteMan() { return R.drawable.checkers_piece_white_man; }
        }, new DraughtsRules("snow", false) {
            // In "snow" the men are shared with the "snow" pair set, and only the kings (snow_bk,
            // snow_wk) are specific to this draughts set.
            @Override
            public int getBlackKing() { return R.drawable.snow_bk; }
            @Override
            public int getBlackMan() { return R.drawable.snow_bm; }
            @Override
            public int getWhiteKing() { return R.drawable.snow_wk; }
            @Override
            public int getWhiteMan() { return R.drawable.snow_wm; }
        }, new DraughtsRules("n2", false) {
            // The "n2" draughts set draws from the ch2_* resources. The "n2" ChessRules set
            // further down returns unrelated ids.
            @Override
            public int getBlackKing() { return R.drawable.ch2_bb; }
            @Override
            public int getBlackMan() { return R.drawable.ch2_b; }
            @Override
            public int getWhiteKing() { return R.drawable.ch2_ww; }
            @Override
            public int getWhiteMan() { return R.drawable.ch2_w; }
        }, new DraughtsRules("n3", true) {
            // "n3" is the last DraughtsRules entry and the second one passing true. Its king
            // getters return the ch3_*2 variants and its men the plain ch3_* ones.
            @Override
            public int getBlackKing() { return R.drawable.ch3_b2; }
            @Override
            public int getBlackMan() { return R.drawable.ch3_b; }
            @Override
            public int getWhiteKing() { return R.drawable.ch3_w2; }
            @Override
            public int getWhiteMan() { return R.drawable.ch3_w; }
        }, new FairyChessRules("mod", false) {
            // FairyChessRules sets override 14 getters, 7 per side: archbishop, bishop,
            // chancellor, king, knight, pawn and rook. White is served by xi_red_* drawables.
            // Archbishop returns an advisor image, bishop an elephant, chancellor a cannon, knight
            // a horse and rook a chariot, so edits must follow the getter names, not the file
            // names. This "mod" set uses the 2-suffixed files.
            @Override
            public int getBlackArchbishop() { return R.drawable.xi_black_advisor2; }
            @Override
            public int getBlackBishop() { return R.drawable.xi_black_elephant2; }
            @Override
            public int getBlackChancellor() { return R.drawable.xi_black_cannon2; }
            @Override
            public int getBlackKing() { return R.drawable.xi_black_king2; }
            @Override
            public int getBlackKnight() { return R.drawable.xi_black_horse2; }
            @Override
            public int getBlackPawn() { return R.drawable.xi_black_pawn2; }
            @Override
            public int getBlackRook() { return R.drawable.xi_black_chariot2; }
            @Override
            public int getWhiteArchbishop() { return R.drawable.xi_red_advisor2; }
            @Override
            public int getWhiteBishop() { return R.drawable.xi_red_elephant2; }
            @Override
            public int getWhiteChancellor() { return R.drawable.xi_red_cannon2; }
            @Override
            public int getWhiteKing() { return R.drawable.xi_red_king2; }
            @Override
            public int getWhiteKnight() { return R.drawable.xi_red_horse2; }
            @Override
            public int getWhitePawn() { return R.drawable.xi_red_pawn2; }
            @Override
            public int getWhiteRook() { return R.drawable.xi_red_chariot2; }
        }, new FairyChessRules("modern", false) {
            // "modern" keeps the same getter-to-image pairing as "mod" but returns the unsuffixed
            // xi_* drawables.
            @Override
            public int getBlackArchbishop() { return R.drawable.xi_black_advisor; }
            @Override
            public int getBlackBishop() { return R.drawable.xi_black_elephant; }
            @Override
            public int getBlackChancellor() { return R.drawable.xi_black_cannon; }
            @Override
            public int getBlackKing() { return R.drawable.xi_black_king; }
            @Override
            public int getBlackKnight() { return R.drawable.xi_black_horse; }
            @Override
            public int getBlackPawn() { return R.drawable.xi_black_pawn; }
            @Override
            public int getBlackRook() { return R.drawable.xi_black_chariot; }
            @Override
            public int getWhiteArchbishop() { return R.drawable.xi_red_advisor; }
            @Override
            public int getWhiteBishop() { return R.drawable.xi_red_elephant; }
            @Override
            public int getWhiteChancellor() { return R.drawable.xi_red_cannon; }
            @Override
            public int getWhiteKing() { return R.drawable.xi_red_king; }
            @Override
            public int getWhiteKnight() { return R.drawable.xi_red_horse; }
            @Override
            public int getWhitePawn() { return R.drawable.xi_red_pawn; }
            @Override
            public int getWhiteRook() { return R.drawable.xi_red_chariot; }
        }, new FairyChessRules("mod2", false) {
            // "mod2" repeats the same pairing with the ic_*3 drawables, giving three
            // FairyChessRules sets that differ only in image files.
            @Override
            public int getBlackArchbishop() { return R.drawable.ic_black_advisor3; }
            @Override
            public int getBlackBishop() { return R.drawable.ic_black_elephant3; }
            @Override
            public int getBlackChancellor() { return R.drawable.ic_black_cannon3; }
            @Override
            public int getBlackKing() { return R.drawable.ic_black_king3; }
            @Override
            public int getBlackKnight() { return R.drawable.ic_black_horse3; }
            @Override
            public int getBlackPawn() { return R.drawable.ic_black_pawn3; }
            @Override
            public int getBlackRook() { return R.drawable.ic_black_chariot3; }
            @Override
            public int getWhiteArchbishop() { return R.drawable.ic_red_advisor3; }
            @Override
            public int getWhiteBishop() { return R.drawable.ic_red_elephant3; }
            @Override
            public int getWhiteChancellor() { return R.drawable.ic_red_cannon3; }
            @Override
            public int getWhiteKing() { return R.drawable.ic_red_king3; }
            @Override
            public int getWhiteKnight() { return R.drawable.ic_red_horse3; }
            @Override
            public int getWhitePawn() { return R.drawable.ic_red_pawn3; }
            @Override
            public int getWhiteRook() { return R.drawable.ic_red_chariot3; }
        }, new OctoPieceSet("modern") {
            // OctoPieceSet takes only a name, with no boolean. It overrides 28 getters, 14 per
            // side under the First and Second prefixes: eight base pieces (bishop, gold, king,
            // knight, lance, pawn, rook, silver) and six promoted forms, with none for gold or
            // king. First-side ids end in 0 and Second-side ids in 1. The override order does not
            // matter to Java, which is why the First bishop-to-knight group sits at the end.
            @Override
            public int getFirstLance() { return R.drawable.sh_l0; }
            @Override
            public int getFirstPromotedLance() { return R.drawable.sh_i0_gl; }
            @Override
            public int getFirstPawn() { return R.drawable.sh_p0; }
            @Override
            public int getFirstPromotedPawn() { return R.drawable.sh_a0_gp; }
            @Override
            public int getFirstRook() { return R.drawable.sh_r0; }
            @Override
            public int getFirstPromotedRook() { return R.drawable.sh_d0_gr; }
            @Override
            public int getFirstSilver() { return R.drawable.sh_s0; }
            @Override
            public int getFirstPromotedSilver() { return R.drawable.sh_m0_gs; }
            @Override
            public int getSecondBishop() { return R.drawable.sh_b1; }
            @Override
            public int getSecondPromotedBishop() { return R.drawable.sh_h1_gb; }
            @Override
            public int getSecondGold() { return R.drawable.sh_g1; }
            @Override
            public int getSecondKing() { return R.drawable.sh_k1; }
            @Override
            public int getSecondKnight() { return R.drawable.sh_n1; }
            @Override
            public int getSecondPromotedKnight() { return R.drawable.sh_t1_gn; }
            @Override
            public int getSecondLance() { return R.drawable.sh_l1; }
            @Override
            public int getSecondPromotedLance() { return R.drawable.sh_i1_gl; }
            @Override
            public int getSecondPawn() { return R.drawable.sh_p1; }
            @Override
            public int getSecondPromotedPawn() { return R.drawable.sh_a1_gp; }
            @Override
            public int getSecondRook() { return R.drawable.sh_r1; }
            @Override
            public int getSecondPromotedRook() { return R.drawable.sh_d1_gr; }
            @Override
            public int getSecondSilver() { return R.drawable.sh_s1; }
            @Override
            public int getSecondPromotedSilver() { return R.drawable.sh_m1_gs; }
            @Override
            public int getFirstBishop() { return R.drawable.sh_b0; }
            @Override
            public int getFirstPromotedBishop() { return R.drawable.sh_h0_gb; }
            @Override
            public int getFirstGold() { return R.drawable.sh_g0; }
            @Override
            public int getFirstKing() { return R.drawable.sh_k0; }
            @Override
            public int getFirstKnight() { return R.drawable.sh_n0; }
            @Override
            public int getFirstPromotedKnight() { return R.drawable.sh_t0_gn; }
        }, new OctoPieceSet("mod2") {
            // "mod2" fills the same 28 getters as "modern", with the sh2_ prefix in place of sh_.
            // The side digit and the promoted suffixes are unchanged.
            @Override
            public int getFirstLance() { return R.drawable.sh2_l0; }
            @Override
            public int getFirstPromotedLance() { return R.drawable.sh2_i0_gl; }
            @Override
            public int getFirstPawn() { return R.drawable.sh2_p0; }
            @Override
            public int getFirstPromotedPawn() { return R.drawable.sh2_a0_gp; }
            @Override
            public int getFirstRook() { return R.drawable.sh2_r0; }
            @Override
            public int getFirstPromotedRook() { return R.drawable.sh2_d0_gr; }
            @Override
            public int getFirstSilver() { return R.drawable.sh2_s0; }
            @Override
            public int getFirstPromotedSilver() { return R.drawable.sh2_m0_gs; }
            @Override
            public int getSecondBishop() { return R.drawable.sh2_b1; }
            @Override
            public int getSecondPromotedBishop() { return R.drawable.sh2_h1_gb; }
            @Override
            public int getSecondGold() { return R.drawable.sh2_g1; }
            @Override
            public int getSecondKing() { return R.drawable.sh2_k1; }
            @Override
            public int getSecondKnight() { return R.drawable.sh2_n1; }
            @Override
            public int getSecondPromotedKnight() { return R.drawable.sh2_t1_gn; }
            @Override
            public int getSecondLance() { return R.drawable.sh2_l1; }
            @Override
            public int getSecondPromotedLance() { return R.drawable.sh2_i1_gl; }
            @Override
            public int getSecondPawn() { return R.drawable.sh2_p1; }
            @Override
            public int getSecondPromotedPawn() { return R.drawable.sh2_a1_gp; }
            @Override
            public int getSecondRook() { return R.drawable.sh2_r1; }
            @Override
            public int getSecondPromotedRook() { return R.drawable.sh2_d1_gr; }
            @Override
            public int getSecondSilver() { return R.drawable.sh2_s1; }
            @Override
            public int getSecondPromotedSilver() { return R.drawable.sh2_m1_gs; }
            @Override
            public int getFirstBishop() { return R.drawable.sh2_b0; }
            @Override
            public int getFirstPromotedBishop() { return R.drawable.sh2_h0_gb; }
            @Override
            public int getFirstGold() { return R.drawable.sh2_g0; }
            @Override
            public int getFirstKing() { return R.drawable.sh2_k0; }
            @Override
            public int getFirstKnight() { return R.drawable.sh2_n0; }
            @Override
            public int getFirstPromotedKnight() { return R.drawable.sh2_t0_gn; }
        }, new ShogiRules("modern", false) {
            // The single ShogiRules set overrides 12 getters, 6 per side: gold, king, knight,
            // pawn, rook and silver. All return mak_* drawables. The gold getters return the *q
            // files and the silver getters the *b files, so the letter in a resource name does not
            // always echo its getter.
            @Override
            public int getBlackGold() { return R.drawable.mak_bq; }
            @Override
            public int getBlackKing() { return R.drawable.mak_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.mak_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.mak_bp; }
            @Override
            public int getBlackRook() { return R.drawable.mak_br; }
            @Override
            public int getBlackSilver() { return R.drawable.mak_bb; }
            @Override
            public int getWhiteGold() { return R.drawable.mak_wq; }
            @Override
            public int getWhiteKing() { return R.drawable.mak_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.mak_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.mak_wp; }
            @Override
            public int getWhiteRook() { return R.drawable.mak_wr; }
            @Override
            public int getWhiteSilver() { return R.drawable.mak_wb; }
        }, new CapablancaRules("chess", false) {
            // The single CapablancaRules set has 16 getters, 8 per side: the six ChessRules pieces
            // plus archbishop and chancellor. Its bishop, king, knight, pawn, queen and rook ids
            // match the "chess" ChessRules set, so both draw those pieces identically.
            @Override
            public int getBlackArchbishop() { return R.drawable.b_archbishop; }
            @Override
            public int getBlackBishop() { return R.drawable.b_bishop; }
            @Override
            public int getBlackChancellor() { return R.drawable.b_chancellor; }
            @Override
            public int getBlackKing() { return R.drawable.b_king; }
            @Override
            public int getBlackKnight() { return R.drawable.b_knight; }
            @Override
            public int getBlackPawn() { return R.drawable.b_pawn; }
            @Override
            public int getBlackQueen() { return R.drawable.b_queen; }
            @Override
            public int getBlackRook() { return R.drawable.b_rook; }
            @Override
            public int getWhiteArchbishop() { return R.drawable.w_archbishop; }
            @Override
            public int getWhiteBishop() { return R.drawable.w_bishop; }
            @Override
            public int getWhiteChancellor() { return R.drawable.w_chancellor; }
            @Override
            public int getWhiteKing() { return R.drawable.w_king; }
            @Override
            public int getWhiteKnight() { return R.drawable.w_knight; }
            @Override
            public int getWhitePawn() { return R.drawable.w_pawn; }
            @Override
            public int getWhiteQueen() { return R.drawable.w_queen; }
            @Override
            public int getWhiteRook() { return R.drawable.w_rook; }
        }, new ChessRules("chess", false) {
            // "chess" and "modern" are the only ChessRules entries that do not override
            // isSupported, so they return whatever the ChessRules base class gives. Each
            // ChessRules set has 12 getters: bishop, king, knight, pawn, queen and rook per side.
            @Override
            public int getBlackBishop() { return R.drawable.b_bishop; }
            @Override
            public int getBlackKing() { return R.drawable.b_king; }
            @Override
            public int getBlackKnight() { return R.drawable.b_knight; }
            @Override
            public int getBlackPawn() { return R.drawable.b_pawn; }
            @Override
            public int getBlackQueen() { return R.drawable.b_queen; }
            @Override
            public int getBlackRook() { return R.drawable.b_rook; }
            @Override
            public int getWhiteBishop() { return R.drawable.w_bishop; }
            @Override
            public int getWhiteKing() { return R.drawable.w_king; }
            @Override
            public int getWhiteKnight() { return R.drawable.w_knight; }
            @Override
            public int getWhitePawn() { return R.drawable.w_pawn; }
            @Override
            public int getWhiteQueen() { return R.drawable.w_queen; }
            @Override
            public int getWhiteRook() { return R.drawable.w_rook; }
        }, new ChessRules("modern", false) {
            // "modern" returns the chess_black_* and chess_white_* drawables, distinct from the
            // b_/w_ files used by "chess".
            @Override
            public int getBlackBishop() { return R.drawable.chess_black_bishop; }
            @Override
            public int getBlackKing() { return R.drawable.chess_black_king; }
            @Override
            public int getBlackKnight() { return R.drawable.chess_black_knight; }
            @Override
            public int getBlackPawn() { return R.drawable.chess_black_pawn; }
            @Override
            public int getBlackQueen() { return R.drawable.chess_black_queen; }
            @Override
            public int getBlackRook() { return R.drawable.chess_black_rook; }
            @Override
            public int getWhiteBishop() { return R.drawable.chess_white_bishop; }
            @Override
            public int getWhiteKing() { return R.drawable.chess_white_king; }
            @Override
            public int getWhiteKnight() { return R.drawable.chess_white_knight; }
            @Override
            public int getWhitePawn() { return R.drawable.chess_white_pawn; }
            @Override
            public int getWhiteQueen() { return R.drawable.chess_white_queen; }
            @Override
            public int getWhiteRook() { return R.drawable.chess_white_rook; }
        }, new ChessRules("draw", false) {
            // "draw" forces isSupported to true. Of the ten ChessRules entries that override it,
            // six return true (draw, n2, c4, c5, c7, n1) and four return false (c1, c2, c3, c6).
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.pbb; }
            @Override
            public int getBlackKing() { return R.drawable.pbk; }
            @Override
            public int getBlackKnight() { return R.drawable.pbn; }
            @Override
            public int getBlackPawn() { return R.drawable.pbp; }
            @Override
            public int getBlackQueen() { return R.drawable.pbq; }
            @Override
            public int getBlackRook() { return R.drawable.pbr; }
            @Override
            public int getWhiteBishop() { return R.drawable.pwb; }
            @Override
            public int getWhiteKing() { return R.drawable.pwk; }
            @Override
            public int getWhiteKnight() { return R.drawable.pwn; }
            @Override
            public int getWhitePawn() { return R.drawable.pwp; }
            @Override
            public int getWhiteQueen() { return R.drawable.pwq; }
            @Override
            public int getWhiteRook() { return R.drawable.pwr; }
        }, new ChessRules("c1", false) {
            // "c1" reports isSupported false but still declares every image. The ChessRules split
            // below does not look at isSupported, so this set stays in the chess list like the
            // others.
            @Override
            public boolean isSupported() { return false; }
            @Override
            public int getBlackBishop() { return R.drawable.c1_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c1_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c1_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c1_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c1_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c1_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c1_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c1_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c1_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c1_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c1_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c1_wr; }
        }, new ChessRules("n2", false) {
            // "n2" reports isSupported true. Its twelve ids all come from one shared resource
            // prefix.
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.akiross_bb; }
            @Override
            public int getBlackKing() { return R.drawable.akiross_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.akiross_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.akiross_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.akiross_bq; }
            @Override
            public int getBlackRook() { return R.drawable.akiross_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.akiross_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.akiross_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.akiross_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.akiross_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.akiross_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.akiross_wr; }
        }, new ChessRules("c2", false) {
            // "c2" reports isSupported false. It keeps the same name-to-file layout as c1: c2_
            // plus side letter then piece letter.
            @Override
            public boolean isSupported() { return false; }
            @Override
            public int getBlackBishop() { return R.drawable.c2_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c2_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c2_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c2_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c2_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c2_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c2_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c2_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c2_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c2_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c2_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c2_wr; }
        }, new ChessRules("c3", false) {
            // "c3" reports isSupported false, in the same way as c1 and c2.
            @Override
            public boolean isSupported() { return false; }
            @Override
            public int getBlackBishop() { return R.drawable.c3_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c3_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c3_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c3_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c3_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c3_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c3_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c3_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c3_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c3_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c3_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c3_wr; }
        }, new ChessRules("c4", false) {
            // "c4" reports isSupported true. It is the first of the c-numbered sets to do so.
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.c4_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c4_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c4_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c4_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c4_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c4_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c4_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c4_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c4_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c4_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c4_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c4_wr; }
        }, new ChessRules("c5", false) {
            // "c5" reports isSupported true, with c5_ files in the usual side-then-piece letter
            // order.
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.c5_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c5_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c5_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c5_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c5_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c5_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c5_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c5_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c5_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c5_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c5_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c5_wr; }
        }, new ChessRules("c6", false) {
            // "c6" reports isSupported false. Its file names put the piece letter before the side
            // letter (c6_kb, c6_bw), the reverse of the other c-sets, so renaming files by pattern
            // would not match here.
            @Override
            public boolean isSupported() { return false; }
            @Override
            public int getBlackBishop() { return R.drawable.c6_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c6_kb; }
            @Override
            public int getBlackKnight() { return R.drawable.c6_nb; }
            @Override
            public int getBlackPawn() { return R.drawable.c6_pb; }
            @Override
            public int getBlackQueen() { return R.drawable.c6_qb; }
            @Override
            public int getBlackRook() { return R.drawable.c6_rb; }
            @Override
            public int getWhiteBishop() { return R.drawable.c6_bw; }
            @Override
            public int getWhiteKing() { return R.drawable.c6_kw; }
            @Override
            public int getWhiteKnight() { return R.drawable.c6_nw; }
            @Override
            public int getWhitePawn() { return R.drawable.c6_pw; }
            @Override
            public int getWhiteQueen() { return R.drawable.c6_qw; }
            @Override
            public int getWhiteRook() { return R.drawable.c6_rw; }
        }, new ChessRules("c7", false) {
            // "c7" reports isSupported true and returns the c7_* drawables.
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.c7_bb; }
            @Override
            public int getBlackKing() { return R.drawable.c7_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.c7_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.c7_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.c7_bq; }
            @Override
            public int getBlackRook() { return R.drawable.c7_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.c7_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.c7_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.c7_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.c7_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.c7_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.c7_wr; }
        }, new ChessRules("n1", false) {
            // "n1" reports isSupported true. It is the last entry of the whole literal, so it is
            // also last in the ChessRules list.
            @Override
            public boolean isSupported() { return true; }
            @Override
            public int getBlackBishop() { return R.drawable.chess1_bb; }
            @Override
            public int getBlackKing() { return R.drawable.chess1_bk; }
            @Override
            public int getBlackKnight() { return R.drawable.chess1_bn; }
            @Override
            public int getBlackPawn() { return R.drawable.chess1_bp; }
            @Override
            public int getBlackQueen() { return R.drawable.chess1_bq; }
            @Override
            public int getBlackRook() { return R.drawable.chess1_br; }
            @Override
            public int getWhiteBishop() { return R.drawable.chess1_wb; }
            @Override
            public int getWhiteKing() { return R.drawable.chess1_wk; }
            @Override
            public int getWhiteKnight() { return R.drawable.chess1_wn; }
            @Override
            public int getWhitePawn() { return R.drawable.chess1_wp; }
            @Override
            public int getWhiteQueen() { return R.drawable.chess1_wq; }
            @Override
            public int getWhiteRook() { return R.drawable.chess1_wr; }
        }});

    /**
     * Every catalogue entry that is a TwoPieceRules, in catalogue order. It is assigned once in
     * the static block below.
     */
    private static final java.util.List<TwoPieceRules> pairSets;

    /**
     * Every DraughtsRules entry. The field name says kings because each of these sets has king
     * images besides men.
     */
    private static final java.util.List<DraughtsRules> kingSets;

    /**
     * Every ChessRules entry, including those whose isSupported returns false.
     */
    private static final java.util.List<ChessRules> chessSets;

    /**
     * Every FairyChessRules entry, kept under the xiangqi name.
     */
    private static final java.util.List<FairyChessRules> xiangqiSets;

    /**
     * Every OctoPieceSet entry. These are the only sets built without the boolean constructor
     * argument.
     */
    private static final java.util.List<OctoPieceSet> octoSets;

    /**
     * Every ShogiRules entry, kept under the makruk name.
     */
    private static final java.util.List<ShogiRules> makrukSets;

    /**
     * Every CapablancaRules entry, kept under the fairy-chess name.
     */
    private static final java.util.List<CapablancaRules> fairyChessSets;

    // Split the sets by piece family.
    static {
        // Each pass walks the whole catalogue and keeps entries by instanceof. An entry therefore
        // joins every list whose type it is an instance of, and each list keeps the catalogue
        // order. This block must stay below the pieceSets initializer it reads, because Java runs
        // static initializers in text order.
        ArrayList<TwoPieceRules> pairs = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof TwoPieceRules) {
                pairs.add((TwoPieceRules) set);
            }
        }
        // Each blank static final must be assigned exactly once by the end of static
        // initialization. Removing or duplicating an assignment in this block stops compilation.
        pairSets = pairs;

        // Collects the DraughtsRules entries, at least the ten declared with that type, from "mod"
        // to "n3".
        ArrayList<DraughtsRules> kings = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof DraughtsRules) {
                kings.add((DraughtsRules) set);
            }
        }
        kingSets = kings;

        // Collects ChessRules entries with no isSupported check, so c1, c2, c3 and c6 are included
        // even though they report false.
        ArrayList<ChessRules> chess = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof ChessRules) {
                chess.add((ChessRules) set);
            }
        }
        chessSets = chess;

        // Collects FairyChessRules entries: at least the three declared ones, "mod", "modern" and
        // "mod2", in that order.
        ArrayList<FairyChessRules> xiangqi = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof FairyChessRules) {
                xiangqi.add((FairyChessRules) set);
            }
        }
        xiangqiSets = xiangqi;

        // Collects OctoPieceSet entries: at least "modern" and then "mod2".
        ArrayList<OctoPieceSet> octo = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof OctoPieceSet) {
                octo.add((OctoPieceSet) set);
            }
        }
        octoSets = octo;

        // Collects ShogiRules entries. Only one is declared in the literal, so this list holds at
        // least that one.
        ArrayList<ShogiRules> makruk = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof ShogiRules) {
                makruk.add((ShogiRules) set);
            }
        }
        makrukSets = makruk;

        // Collects CapablancaRules entries: at least the single "chess" set.
        ArrayList<CapablancaRules> fairyChess = new ArrayList<>();
        for (NamedPieceMap set : pieceSets) {
            if (set instanceof CapablancaRules) {
                fairyChess.add((CapablancaRules) set);
            }
        }
        fairyChessSets = fairyChess;
    }

    /**
     * Each getter returns the same list object on every call, not a copy. The lists are
     * ArrayLists, so any change made through one is seen by every later caller.
     */
    public java.util.List<TwoPieceRules> getPairSets() { return pairSets; }
    public java.util.List<DraughtsRules> getKingSets() { return kingSets; }
    public java.util.List<ChessRules> getChessSets() { return chessSets; }
    /**
     * Returns the FairyChessRules sets. The method name follows the field name, not the element
     * type.
     */
    public java.util.List<FairyChessRules> getXiangqiSets() { return xiangqiSets; }
    public java.util.List<OctoPieceSet> getOctoSets() { return octoSets; }
    /**
     * Returns the ShogiRules sets under the makruk name.
     */
    public java.util.List<ShogiRules> getMakrukSets() { return makrukSets; }
    /**
     * Returns the CapablancaRules sets under the fairy-chess name.
     */
    public java.util.List<CapablancaRules> getFairyChessSets() { return fairyChessSets; }

    /**
     * The last static initializer, so it runs after all family lists exist. The LaskaRules
     * constructor runs once, at class load.
     */
    private static final LaskaRules registry = new LaskaRules();

    /**
     * Returns the same LaskaRules object on every call.
     */
    public LaskaRules getRegistry() { return registry; }
}
