/*
 * Checks that launch opens the game page with its board, scores and buttons, and that back first
 * returns from settings to the game, then finishes the activity.
 */
package cn.welbevo.game2048;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    @Test
    public void launchShowsGamePageAndBackKeyReturnsThenFinishes() {
        MainActivity activity = Ui.launch();
        for (String label : new String[] {"Board", "SCORE", "BEST", "Undo", "Restart"}) assertNotNull(label, Ui.find(activity, label));
        Ui.click(activity, "Settings");
        assertNotNull(Ui.find(activity, "Target for new games"));
        Ui.back(activity);
        assertEquals("game", activity.page);
        assertNotNull(Ui.find(activity, "Board"));
        assertFalse(activity.isFinishing());
        // On the game page there is nowhere left to go back to, so the key finishes the activity.
        Ui.back(activity);
        assertTrue(activity.isFinishing());
    }
}
