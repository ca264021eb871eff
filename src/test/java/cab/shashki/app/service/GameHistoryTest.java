/*
 * Checks that each numbered slot of GameHistory keeps its own start position and move list, and
 * that a fresh GameHistory reads both back, so saved games outlive the object that wrote them.
 */
package cab.shashki.app.service;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHistoryTest {
    @Test
    public void eachSlotKeepsItsOwnGame() {
        GameHistory history = new GameHistory();
        history.setSlot(1);
        history.saveMoves("start1", new String[] {"c3-d4", "f6-e5"});
        history.appendMove("d4:f6", true);
        history.setSlot(2);
        history.startNewGame("start2");
        history.appendMove("e3-f4", true);

        GameHistory reopened = new GameHistory();
        reopened.setSlot(1);
        assertEquals("start1", reopened.getStartPosition());
        // Moves come back joined in order, each followed by a comma, with the appended move after
        // the saved ones.
        assertEquals("c3-d4,f6-e5,d4:f6,", reopened.getHistory());
        reopened.setSlot(2);
        assertEquals("start2", reopened.getStartPosition());
        assertEquals("e3-f4,", reopened.getHistory());
    }
}
