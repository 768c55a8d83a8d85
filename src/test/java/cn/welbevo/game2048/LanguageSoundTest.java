/*
 * Robolectric tests of language switching and the merge sound. chooseLanguage drives the settings
 * dialog in whatever language is showing, and the sound test counts media sources played through
 * ShadowMediaPlayer.
 */
package cn.welbevo.game2048;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageSoundTest {
    /**
     * The row label has to be given in the current language, and the list item is found by name's
     * index in languageNames; back then returns to the game page.
     */
    static void chooseLanguage(MainActivity activity, String item, String name) {
        Ui.click(activity, "\u2699");
        Ui.click(activity, item);
        shadowOf((AlertDialog) Ui.dialog()).clickOnItem(java.util.Arrays.asList(activity.languageNames).indexOf(name));
        Ui.idle();
        Ui.back(activity);
    }

    @Test
    public void frenchThenEnglishOnTheGamePage() {
        MainActivity activity = Ui.launch();
        chooseLanguage(activity, "Language", "Fran\u00e7ais");
        assertNotNull(Ui.find(activity, "Recommencer"));
        assertNotNull(Ui.find(activity, "Glissez pour d\u00e9placer les tuiles."));
        assertNotNull(Ui.find(activity, "Annuler le coup (3)"));
        // The interface is French at this point, so the language row is found by its French label.
        chooseLanguage(activity, "Langue", "English");
        assertNotNull(Ui.find(activity, "Restart"));
        assertNotNull(Ui.find(activity, "Swipe to move tiles."));
    }

    @Test
    public void mergePlaysTheSoundOnlyWhileSoundIsOn() {
        MainActivity activity = Ui.launch();
        List<DataSource> played = new ArrayList<>();
        // The provider runs once for each source played, so the list's size counts the sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(100, 0); });
        activity.state.reducedMotion = true;
        activity.state.game().board = GameJobsTest.board(0, 2, 1, 2);
        // play(0) merges the two 2s to the left; reduced motion lets the merge complete without
        // waiting.
        activity.currentBoard.play(0);
        assertEquals(1, played.size());
        Ui.click(activity, "Settings");
        Ui.click(activity, "Sound");
        Ui.back(activity);
        activity.state.game().board = GameJobsTest.board(0, 2, 1, 2);
        activity.currentBoard.play(0);
        // With Sound turned off, the same merge adds nothing to the list.
        assertEquals(1, played.size());
    }
}
