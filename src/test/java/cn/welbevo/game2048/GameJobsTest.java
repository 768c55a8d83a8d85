/*
 * End-to-end tests of play, driven through MainActivity's views, accessibility actions and
 * dialogs, with game state set directly on activity.state before each move. The helpers here also
 * serve other test classes. board builds boards, move and win drive moves, and start gives an
 * activity whose moves settle with a plain idle. Directions are 0 left, 1 right, 2 up, 3 down,
 * matching both the swipe vectors and PAIRS.
 */
package cn.welbevo.game2048;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /** For each direction: two cells holding 2, and the cell where they merge. */
    static final int[][] PAIRS = {{0, 1, 0}, {2, 3, 3}, {0, 4, 0}, {8, 12, 12}};

    /**
     * Turns reducedMotion on so that the tests built on this helper settle a move with a plain
     * idle; the swipe test keeps motion on and instead advances the looper by 400 ms.
     */
    static MainActivity start() {
        MainActivity activity = Ui.launch();
        activity.state.reducedMotion = true;
        return activity;
    }

    /**
     * Arguments come in (cell, value) pairs on a 16-cell board, so board(0, 1024, 1, 1024) puts
     * 1024 in cells 0 and 1; an odd count throws ArrayIndexOutOfBoundsException on the missing
     * value.
     */
    static int[] board(int... tiles) { int[] board = new int[16]; for (int i = 0; i < tiles.length; i += 2) board[tiles[i]] = tiles[i + 1]; return board; }

    /** The number shown under a score label. */
    static String shown(MainActivity activity, String label) {
        // Assumes the label is the first child of a row and its value the second, so a change to
        // that row layout breaks every caller.
        return ((TextView) ((ViewGroup) Ui.find(activity, label).getParent()).getChildAt(1)).getText().toString();
    }

    static void move(MainActivity activity, int direction) {
        // Each direction adds 0 to 3 to one base action id, so the four directions select four
        // consecutive actions; idle then runs the posted move work.
        activity.currentBoard.performAccessibilityAction(2131689472 + direction, null);
        Ui.idle();
    }

    static void win(MainActivity activity) {
        // Two 1024 tiles merged left make 2048, which reaches the default target and ends the game
        // as won.
        activity.state.game().board = board(0, 1024, 1, 1024);
        move(activity, 0);
    }

    @Test
    public void swipesInFourDirectionsSlideMergeScoreAndSpawn() {
        MainActivity activity = Ui.launch();
        float[][] swipes = {{-200, 0}, {200, 0}, {0, -200}, {0, 200}};
        for (int direction = 0; direction < 4; direction++) {
            GameState.Game game = activity.state.game();
            game.board = board(PAIRS[direction][0], 2, PAIRS[direction][1], 2);
            long score = game.score;
            // A press at (300, 300) and a release 200 px away along one axis make a swipe; both
            // events carry time 0.
            activity.currentBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
            activity.currentBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 + swipes[direction][0], 300 + swipes[direction][1], 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(4, game.board[PAIRS[direction][2]]);
            // Two tiles remain, the merged 4 plus one spawned tile, and the score gains exactly
            // the merged value 4.
            assertEquals(2, GameRulesTest.tiles(game.board));
            assertEquals(String.format("%,d", score + 4), shown(activity, "SCORE"));
            assertNotNull(Ui.find(activity, "Board: " + Arrays.toString(game.board)));
        }
    }

    @Test
    public void accessibilityActionsMoveTheBoard() {
        MainActivity activity = start();
        List<CharSequence> labels = new ArrayList<>();
        for (AccessibilityNodeInfo.AccessibilityAction action : activity.currentBoard.createAccessibilityNodeInfo().getActionList()) labels.add(action.getLabel());
        assertTrue(labels.containsAll(Arrays.asList("Move left", "Move right", "Move up", "Move down")));
        for (int direction = 0; direction < 4; direction++) {
            activity.state.game().board = board(PAIRS[direction][0], 2, PAIRS[direction][1], 2);
            move(activity, direction);
            assertEquals(4, activity.state.game().board[PAIRS[direction][2]]);
            assertEquals(2, GameRulesTest.tiles(activity.state.game().board));
        }
        // Four merges of two 2s each score 4, so the total is 16.
        assertEquals(String.format("%,d", 16), shown(activity, "SCORE"));
    }

    @Test
    public void threeFreeUndosMarkTheGameAssisted() {
        MainActivity activity = start();
        // The undo button starts disabled because there is no history yet, even though 3 undos are
        // available.
        assertFalse(Ui.find(activity, "Undo (3)").isEnabled());
        for (int undos = 3; undos > 0; undos--) {
            activity.state.game().board = board(0, 2);
            move(activity, 1);
            // The label counts down 3, 2, 1 as undos are spent; every undo restores the lone 2 in
            // cell 0 and flags the game as assisted.
            assertTrue(Ui.find(activity, "Undo (" + undos + ")").isEnabled());
            Ui.click(activity, "Undo");
            assertEquals(board(0, 2)[0], activity.state.game().board[0]);
            assertNotNull(Ui.find(activity, "Assisted game"));
        }
        activity.state.game().board = board(0, 2);
        move(activity, 1);
        // With no undos left the button stays disabled even after a move creates history.
        assertFalse(Ui.find(activity, "Undo (0)").isEnabled());
    }

    @Test
    public void restartAsksFirst() {
        MainActivity activity = start();
        String id = activity.state.game().id;
        Ui.click(activity, "Restart");
        assertEquals("Restart this game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Ui.answer("Cancel");
        assertEquals(id, activity.state.game().id);
        Ui.click(activity, "Restart");
        Ui.answer("Restart");
        assertNotEquals(id, activity.state.game().id);
    }

    @Test
    public void reachingTheTargetWinsAndBestFollowsTheRecord() {
        MainActivity activity = start();
        win(activity);
        assertNotNull(Ui.inDialog("You did it!"));
        // The win dialog also offers the mode picker next to Play again.
        assertNotNull(Ui.inDialog("Game modes"));
        long score = activity.state.game().score;
        Ui.answer("Play again");
        assertEquals(String.format("%,d", 0), shown(activity, "SCORE"));
        // Play again resets SCORE to 0, and BEST now shows the finished game's score as the new
        // record.
        assertEquals(String.format("%,d", score), shown(activity, "BEST"));
    }

    @Test
    public void noMovesLeftOffersUndoAndFinishCountsTheGame() {
        MainActivity activity = start();
        activity.state.game().board = GameRulesTest.STUCK_AFTER_RIGHT.clone();
        move(activity, 1);
        // A move that leaves no merges puts the game in pending rather than lost, so the dialog
        // can still offer Undo; only Finish counts it as completed.
        assertEquals("pending", activity.state.game().status);
        assertNotNull(Ui.inDialog("No moves left"));
        assertNotNull(Ui.inDialog("Undo"));
        Ui.answer("Finish");
        assertEquals(1, activity.state.completed);
        assertNotNull(Ui.inDialog("Game over"));
    }

    @Test
    public void sixModesEachKeepTheirGame() {
        MainActivity activity = start();
        String classic = activity.state.game().id;
        // Tapping the mode label opens the mode list; tapping the current mode again closes the
        // picker without creating a new game.
        Ui.click(activity, "Classic 4 \u00d7 4");
        for (String mode : GameState.MODE_NAMES) assertNotNull(mode, Ui.find(activity, mode));
        Ui.click(activity, "3 \u00d7 3");
        assertEquals(9, activity.state.game().board.length);
        Ui.click(activity, "3 \u00d7 3");
        // After one game in 3 × 3 the picker lists two saved games, classic and 3 × 3, because
        // each mode keeps its own game.
        assertEquals(2, Ui.all(activity.getWindow().getDecorView(), "Saved game", new ArrayList<>()).size());
        Ui.click(activity, "Classic 4 \u00d7 4");
        assertEquals(classic, activity.state.game().id);
        Ui.click(activity, "Classic 4 \u00d7 4");
        Ui.back(activity);
        assertEquals("game", activity.page);
    }

    @Test
    public void timedModeCountsDownPausesResumesAndEnds() {
        MainActivity activity = start();
        Ui.click(activity, "Classic 4 \u00d7 4");
        Ui.click(activity, "3 minutes");
        assertNotNull(Ui.find(activity, "3:00"));
        // The clock starts at 3:00 and loses a second per second of looper time, so 5 s shows
        // 2:55.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(Ui.find(activity, "2:55"));
        Ui.click(activity, "Pause");
        assertNotNull(Ui.find(activity, "Your game is waiting."));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While paused the looper still advances 5 s, but the clock stays at 2:55.
        assertNotNull(Ui.find(activity, "2:55"));
        Ui.click(activity, "Resume");
        assertNull(Ui.find(activity, "Paused"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Ui.find(activity, "2:55"));
        // After resuming, the 2:55 text is gone but a 2:5 prefix still matches, so the clock moved
        // on by under ten seconds.
        assertNotNull(Ui.find(activity, "2:5"));
        // Forcing 1 second remaining lets a 2 s advance run out the clock, which ends the game as
        // lost and opens Game over.
        activity.state.game().remaining = 1;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("lost", activity.state.game().status);
        assertNotNull(Ui.inDialog("Game over"));
    }

    @Test
    public void statisticsAndAchievementsAfterAFinishedGame() {
        MainActivity activity = start();
        win(activity);
        assertTrue(Ui.text(activity, "Achievement unlocked!").endsWith("First merge"));
        long score = activity.state.game().score;
        Ui.answer("Play again");
        Ui.click(activity, "Statistics");
        assertEquals("stats", activity.page);
        assertEquals("1", shown(activity, "Completed games"));
        // Total score is shown as a bare number, while SCORE and BEST use grouped digits through
        // %,d.
        assertEquals("" + score, shown(activity, "Total score"));
        assertNotNull(Ui.find(activity, "2048 \u00b7 Standard"));
        Ui.click(activity, "Achievements");
        assertEquals("\u2605", shown(activity, "2048 master"));
        assertEquals("\ud83d\udd12", shown(activity, "Beyond limits"));
        Ui.click(activity, "First merge");
        assertEquals("Merge a 4 tile\n\nUnlocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Ui.back(activity);
        assertEquals("game", activity.page);
    }

    @Test
    public void settingsTargetTogglesAndReset() {
        MainActivity activity = start();
        win(activity);
        Ui.answer("Play again");
        Ui.click(activity, "Settings");
        Ui.click(activity, "Target for new games");
        // Item index 2 in the target list gives 4096.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Ui.idle();
        assertEquals("4096", shown(activity, "Target for new games"));
        Ui.click(activity, "Haptics");
        assertEquals("\u2014", shown(activity, "Haptics"));
        Ui.click(activity, "Reduce motion");
        assertFalse(activity.state.reducedMotion);
        Ui.back(activity);
        // The new target applies only to new games, so the running game keeps 2048 until the
        // restart below.
        assertNotNull(Ui.find(activity, "Target 2048"));
        Ui.click(activity, "Restart");
        Ui.answer("Restart");
        assertNotNull(Ui.find(activity, "Target 4096"));
        Ui.click(activity, "Settings");
        Ui.click(activity, "Reset local data");
        Ui.answer("Reset data");
        assertEquals(0, activity.state.completed);
        // Reset clears the completion count, achievements and records, and puts the target for new
        // games back to 2048.
        assertTrue(activity.state.achievements.isEmpty() && activity.state.records.isEmpty());
        assertNotNull(Ui.find(activity, "Target 2048"));
    }

    @Test
    public void themesApplyFreeRefusePremiumAndCancel() {
        MainActivity activity = start();
        Ui.click(activity, "Settings");
        Ui.click(activity, "Themes");
        Ui.click(activity, "Fresh mint");
        // Applying a free theme returns to settings and recolours the root with
        // backgrounds[theme].
        Ui.click(activity, "Apply");
        assertEquals("settings", activity.page);
        assertEquals(1, activity.state.theme);
        assertEquals(activity.backgrounds[1], ((ColorDrawable) activity.root.getBackground()).getColor());
        Ui.click(activity, "Themes");
        Ui.click(activity, "Midnight blue");
        assertEquals(3, activity.selectedTheme);
        // Midnight blue can be selected (index 3), but Apply leaves the page on themes and does
        // not change state.theme.
        Ui.click(activity, "Apply");
        assertEquals("themes", activity.page);
        Ui.click(activity, "Soft coral");
        Ui.click(activity, "Cancel");
        assertEquals("settings", activity.page);
        Ui.click(activity, "Themes");
        // Cancel and the back key both leave themes with the earlier theme 1 still applied.
        Ui.back(activity);
        assertEquals("settings", activity.page);
        assertEquals(1, activity.state.theme);
    }

    @Test
    public void stateSurvivesRecreation() {
        MainActivity activity = start();
        activity.state.game().board = board(0, 2);
        move(activity, 1);
        GameState.Game before = activity.state.game();
        // recreate builds a new activity instance; the game id, the board and the single move have
        // to come through unchanged.
        MainActivity again = Ui.controller.recreate().get();
        Ui.idle();
        assertNotEquals(activity, again);
        assertEquals(before.id, again.state.game().id);
        assertEquals(Arrays.toString(before.board), Arrays.toString(again.state.game().board));
        assertEquals(1, again.state.game().moves);
    }
}
