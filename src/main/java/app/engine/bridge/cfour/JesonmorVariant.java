/*
 * Runs the Jesonmor variant on the fairy engine. Any position that matches the pattern from
 * getNinePattern is accepted, with no king count.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import cab.shashki.app.service.NotationPatterns;

/**
 * Class JesonmorVariant
 * Class for Jesonmor game.
 */
public final class JesonmorVariant extends FairyEngine {

    public JesonmorVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Jesonmor, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        return NotationPatterns.instance.getNinePattern().matches(pos);
    }
}
