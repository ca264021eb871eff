/*
 * Holds Kotlin regexes, built once in the static block, that recognise text position formats by
 * board size; the getters hand them out. The two select methods return fixed int constants chosen
 * by a flag.
 */
package cab.shashki.app.service;

import kotlin.text.Regex;

public final class NotationPatterns {
    public static final NotationPatterns instance = new NotationPatterns();
    private static final Regex ninePattern;
    private static final Regex eightPattern;
    private static final Regex sevenPattern;
    private static final Regex tenPattern;
    private static final Regex fivePattern;
    private static final Regex longPattern;
    private static final Regex mediumPattern;
    private static final Regex shortPattern;
    private static final Regex tightPattern;
    private static final Regex squarePattern;
    private static final Regex ringPattern;
    private static final Regex reservePattern;
    private static final Regex fiftyPattern;
    private static final Regex fenPattern;
    private static final Regex moveListPattern;

    private NotationPatterns() {
    }

    static {
        // One character per square from a piece set, then an optional side letter: 32, 36, 64 or
        // 72 squares. A 33-character string ending in "w" fits shortPattern when matched whole;
        // ringPattern takes "e" in place of ".".
        shortPattern = new Regex("[wWbB.]{32}[wbd]?");
        ringPattern = new Regex("[wWbBe]{32}[wbd]?");
        longPattern = new Regex("[wWbBe.]{72}[wbd]?");
        mediumPattern = new Regex("[wWbB.]{64}[wbd]?");
        tightPattern = new Regex("[wWbB.]{36}[wbd]?");
        // The side letter comes first, then 50 squares.
        fiftyPattern = new Regex("[WB][wbWBe]{50}");
        // Chess-style FEN: eight slash-separated ranks, side, castling rights, a literal "-" and
        // two counters, e.g. "8/8/8/8/8/8/8/8 w - - 0 1".
        fenPattern = new Regex("([1-8qkbnrpQKBNRP]+\\/){7}[1-8qkbnrpQKBNRP]+ [wb] [KQkq-]+ - \\d+ \\d+");
        // Up to 25 entries, each a number from 0 to 29, a colon, 1 to 22 piece letters and a
        // comma, then the side.
        moveListPattern = new Regex("(?:[12]?\\d:[wbWB]{1,22},){1,25}[wb]");
        // Nine slash-separated ranks plus a bracketed list of pieces in hand.
        reservePattern = new Regex("([1-9pknbrlsgPKNBRLSG+]+\\/){8}[1-9pknbrlsgPKNBRLSG+]+\\[[pnbrlsgPNBRLSG]*\\] [wb].*");
        // Entries name only the 32 squares where file and rank parity match, such as a1, c1 or b2.
        squarePattern = new Regex("(?:(?:[aceg][1357]|[bdfh][2468]):[wbWB]{1,24},){1,32}[wb]");
        // The remaining patterns count ranks: ten here, then eight, five and nine, and eight again
        // with digit 0 allowed; anything may follow the side letter.
        sevenPattern = new Regex("([1-9pknbrcaPKNBRCA]+\\/){9}[1-9pknbrcaPKNBRCA]+ [wb].*");
        eightPattern = new Regex("([1-8smknrpSMKNRP]+/){7}[1-8smknrpSMKNRP]+ [wb].*");
        fivePattern = new Regex("([1-5qkbnrpQKBNRP]+\\/){4}[1-5qkbnrpQKBNRP]+ [wb].*");
        ninePattern = new Regex("([1-9nN]+\\/){8}[1-9nN]+ [wb].*");
        tenPattern = new Regex("([0-9qkbnrpaAcCQKBNRP]+\\/){7}[0-9qkbnrpaAcCQKBNRP]+ [wb].*");
    }

    public final Regex getShortPattern() {
        return this.shortPattern;
    }

    public final Regex getRingPattern() {
        return this.ringPattern;
    }

    public final Regex getLongPattern() {
        return this.longPattern;
    }

    public final Regex getMediumPattern() {
        return this.mediumPattern;
    }

    public final Regex getTightPattern() {
        return this.tightPattern;
    }

    public final Regex getFiftyPattern() {
        return this.fiftyPattern;
    }

    public final Regex getFenPattern() {
        return this.fenPattern;
    }

    public final Regex getMoveListPattern() {
        return this.moveListPattern;
    }

    public final Regex getReservePattern() {
        return this.reservePattern;
    }

    public final Regex getSquarePattern() {
        return this.squarePattern;
    }

    public final Regex getSevenPattern() {
        return this.sevenPattern;
    }

    public final Regex getEightPattern() {
        return this.eightPattern;
    }

    public final Regex getFivePattern() {
        return this.fivePattern;
    }

    public final Regex getNinePattern() {
        return this.ninePattern;
    }

    public final Regex getTenPattern() {
        return this.tenPattern;
    }

    public final int selectFlag(boolean isAr) {
        return isAr ? -2131035398 : -2146825718;
    }

    public final int selectAltFlag(boolean isAr) {
        return isAr ? 1626008298 : 1612323354;
    }
}
