/*
 * Robolectric tests of the ad rules, run through the real activity with the Ui helpers. Rewarded
 * videos add undos, finished games earn interstitials under a count and a time gap, and privacy
 * options drop both cached ads and then reload them. AdFrequency's pure checks are probed at their
 * edges.
 */
package cn.welbevo.game2048;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Taps the offer and confirms in the dialog it opens; the caller reads undos right after, so
     * the reward has to land during the idle that answer runs.
     */
    static void watchAd(MainActivity activity) {
        Ui.click(activity, "Watch an ad for 3 undo moves");
        Ui.answer("Watch video");
    }

    @Test
    public void rewardedAdGivesThreeUndosTwicePerUntimedGame() {
        MainActivity activity = Ui.launch();
        // A new game starts with 3 undos, so two videos take it to 6 and then 9; after the second
        // the offer is gone, and a timed game never shows it.
        watchAd(activity);
        assertEquals(6, activity.state.game().undos);
        assertNotNull(Ui.find(activity, "Undo (6)"));
        watchAd(activity);
        assertEquals(9, activity.state.game().undos);
        assertNull(Ui.find(activity, "Watch an ad"));
        Ui.click(activity, "Classic 4 \u00d7 4");
        Ui.click(activity, "3 minutes");
        assertNull(Ui.find(activity, "Watch an ad"));
    }

    /** Finishes the current game by a winning merge, then taps Play again. */
    static void winAndPlayAgain(MainActivity activity) {
        GameJobsTest.win(activity);
        assertNotNull(Ui.inDialog("You did it!"));
        Ui.answer("Play again");
    }

    @Test
    public void everyThirdFinishedGameShowsOneInterstitialAtMostEveryFiveMinutes() {
        MainActivity activity = GameJobsTest.start();
        SharedPreferences frequency = activity.getSharedPreferences("ad_frequency", Context.MODE_PRIVATE);
        // Over six straight wins the stored count turns 1 at the third game and stays 1 to the
        // sixth, because the test clock never gets five minutes past the stored last time.
        for (int game = 1; game <= 6; game++) {
            String before = activity.state.game().id;
            boolean cached = activity.ads.interstitial != null;
            winAndPlayAgain(activity);
            // assertNotSame compares references, so this only proves that Play again put a
            // different id object in place.
            assertNotSame(before, activity.state.game().id);
            assertEquals("playing", activity.state.game().status);
            assertEquals(game >= 3 ? 1 : 0, frequency.getInt("interstitial.count", 0));
            if (game == 3) assertTrue(cached && frequency.getLong("interstitial.last", 0) > 0);
        }
    }

    @Test
    public void privacyOptionsDropCachedAdsThenLoadAgain() {
        MainActivity activity = Ui.launch();
        assertNotNull(activity.ads.interstitial);
        Ui.click(activity, "Settings");
        // tap, unlike click, leaves posted work queued, so both ads can be seen dropped before the
        // idle below lets them load again.
        Ui.tap(Ui.find(activity, "Ad privacy options"));
        assertNull(activity.ads.interstitial);
        assertNull(activity.ads.rewarded);
        Ui.idle();
        assertNotNull(activity.ads.interstitial);
        assertNotNull(activity.ads.rewarded);
    }

    @Test
    public void frequencyRules() {
        // After the two flags come now, last and a count; 300000 ms is the five-minute gap. For
        // example, now = last + 300000 with count 7 passes, while one millisecond less, count 8,
        // either flag flipped, or now before last each fail.
        long last = 1_000_000_000L;
        assertTrue(AdFrequency.interstitial(true, false, last + 300000, last, 7));
        assertFalse(AdFrequency.interstitial(false, false, last + 300000, last, 0));
        assertFalse(AdFrequency.interstitial(true, true, last + 300000, last, 0));
        assertFalse(AdFrequency.interstitial(true, false, last + 299999, last, 0));
        assertFalse(AdFrequency.interstitial(true, false, last + 300000, last, 8));
        assertFalse(AdFrequency.interstitial(true, false, last - 1, last, 0));
        // open takes one flag that has to be false, and passes only when now is at least 3600000
        // ms (one hour) after last and not earlier than it.
        assertTrue(AdFrequency.open(false, last + 3600000, last));
        assertFalse(AdFrequency.open(true, last + 3600000, last));
        assertFalse(AdFrequency.open(false, last + 3599999, last));
        assertFalse(AdFrequency.open(false, last - 1, last));
    }
}
