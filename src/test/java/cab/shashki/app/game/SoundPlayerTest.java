/*
 * A smoke test that loads the sounds with the application context, plays one of each kind and
 * releases them; it passes as long as no call throws.
 */
package cab.shashki.app.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    @Test
    public void loadsAndPlaysEverySound() {
        // load comes before any play call and release comes last.
        SoundPlayer.INSTANCE.load(RuntimeEnvironment.getApplication());
        SoundPlayer.INSTANCE.playRandomMove();
        SoundPlayer.INSTANCE.playRandomReaction();
        SoundPlayer.INSTANCE.playRandomChessSound();
        SoundPlayer.INSTANCE.playCastle();
        SoundPlayer.INSTANCE.playPromotion();
        SoundPlayer.INSTANCE.release();
    }
}
