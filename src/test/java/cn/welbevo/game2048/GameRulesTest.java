/*
 * Plain JUnit tests of the rules in GameState and its Game, with no Android views. They cover
 * sliding and merging, refused moves, spawning, status changes, undo limits, finalizing and
 * records, achievements, rewards, the countdown, and BoardMotion's tile tracking. game builds a
 * Game with a given board, tiles counts filled cells, and STUCK_AFTER_RIGHT is shared with
 * GameJobsTest.
 */
package cn.welbevo.game2048;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameRulesTest {
    static GameState.Game game(int mode, int... board) {
        GameState.Game game = new GameState.Game(mode, 2048);
        // copyOf pads with zeros or cuts to the mode's board length, so game(0, 2) is a 16-cell
        // board with a 2 in cell 0.
        game.board = Arrays.copyOf(board, game.board.length);
        return game;
    }

    static int tiles(int[] board) { int count = 0; for (int tile : board) if (tile != 0) count++; return count; }

    /**
     * Its rows alternate 8 and 16, so no two neighbours match; moving right shifts the last row to
     * 0, 32, 64, 128, and the tile spawned into cell 12 (2 or 4) cannot merge with the 8 above or
     * the 32 beside it.
     */
    static final int[] STUCK_AFTER_RIGHT = {8, 16, 8, 16, 16, 8, 16, 8, 8, 16, 8, 16, 32, 64, 128, 0};

    @Test
    public void slidingMergesEachTileOncePerMove() {
        GameState.Game game = game(0, 2, 2, 2, 0);
        // move returns the points gained: [2,2,2,0] left becomes [4,2], so it returns 4.
        assertEquals(4, game.move(0));
        assertEquals(Arrays.asList(4, 2), Arrays.asList(game.board[0], game.board[1]));
        assertEquals(4, game.score);
        game = game(0, 2, 2, 2, 2);
        game.move(0);
        assertEquals(Arrays.asList(4, 4), Arrays.asList(game.board[0], game.board[1]));
        assertEquals(2, game.merges);
        game = game(0, 4, 4, 8, 0);
        // [4,4,8,0] left becomes [8,8], not 16, because a tile made by a merge cannot merge again
        // in the same move.
        assertEquals(8, game.move(0));
        assertEquals(Arrays.asList(8, 8), Arrays.asList(game.board[0], game.board[1]));
        // The first argument is the mode; the board has 2 in cells 12 and 15. Moving down leaves
        // them there, since a downward move only merges within a column.
        game = game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2);
        game.move(3);
        assertEquals(2, game.board[12]);
        assertEquals(2, game.board[15]);
    }

    @Test
    public void aMoveThatChangesNothingIsRefused() {
        GameState.Game game = game(0, 2);
        // A move that changes nothing returns -1 and records no move, no history entry and no
        // spawn.
        assertEquals(-1, game.move(0));
        assertEquals(0, game.moves);
        assertTrue(game.history.isEmpty());
        assertEquals(1, tiles(game.board));
    }

    @Test
    public void spawningAddsOneTileAndUndoReplaysIt() {
        GameState.Game game = game(0, 2);
        game.move(1);
        assertEquals(2, tiles(game.board));
        assertTrue(Arrays.stream(game.board).allMatch(tile -> tile == 0 || tile == 2 || tile == 4));
        int[] after = game.board.clone();
        // After undo the same move gives the identical board, so the spawn is repeated rather than
        // drawn again.
        game.undo(false);
        game.move(1);
        assertArrayEquals(after, game.board);
        int[] full = new int[16];
        Arrays.fill(full, 8);
        game.board = full.clone();
        game.spawn();
        // On a full board spawn has no empty cell and changes nothing.
        assertArrayEquals(full, game.board);
    }

    @Test
    public void statusWonPendingLost() {
        GameState.Game game = game(0, 1024, 1024);
        game.move(0);
        assertEquals("won", game.status);
        assertEquals(-1, game.move(1));
        // Mode 4 is timed, so reaching 2048 there does not end the game.
        game = game(4, 1024, 1024);
        game.move(0);
        assertEquals("playing", game.status);
        game = game(0, STUCK_AFTER_RIGHT);
        game.move(1);
        assertEquals("pending", game.status);
        GameState state = new GameState();
        state.switchMode(4);
        state.game().board = STUCK_AFTER_RIGHT.clone();
        // In the timed mode a stuck board is lost at once and counted as completed, instead of
        // pending.
        state.move(1);
        assertEquals("lost", state.game().status);
        assertEquals(1, state.completed);
    }

    @Test
    public void undoLimits() {
        GameState.Game game = game(0, 2);
        game.undo(false);
        assertFalse(game.assisted);
        for (int i = 0; i < 25; i++) { game.board = Arrays.copyOf(new int[] {2}, 16); game.move(1); }
        // 25 moves leave only the last 20 history entries.
        assertEquals(20, game.history.size());
        game.undos = 0;
        game.undo(false);
        assertEquals(20, game.history.size());
        // undo(true) works with no undos left and does not spend one; undo(false) is refused.
        game.undo(true);
        assertEquals(19, game.history.size());
        assertEquals(0, game.undos);
        game = game(0, STUCK_AFTER_RIGHT);
        game.move(1);
        game.undo(false);
        assertEquals("playing", game.status);
        // Undoing out of pending returns to playing, spends one of the 3 undos and marks the game
        // assisted.
        assertEquals(2, game.undos);
        assertTrue(game.assisted);
        game = game(4, 2);
        game.move(1);
        game.undo(false);
        // Undo is refused in the timed mode, so the move count stays 1.
        assertEquals(1, game.moves);
    }

    @Test
    public void finalizingCountsOnceAndKeepsRecordsByKey() {
        GameState state = new GameState();
        state.game().score = 500;
        state.finalizeGame();
        state.finalizeGame();
        assertEquals(1, state.completed);
        assertEquals(500, state.totalScore);
        // Record keys are mode:target:assisted, and a second finalize of the same game neither
        // counts again nor adds its score twice.
        assertEquals(Long.valueOf(500), state.records.get("0:2048:false"));
        state.restart();
        state.game().score = 300;
        state.finalizeGame();
        // The 300 score does not replace the 500 record under the same key.
        assertEquals(500, state.best());
        state.restart();
        state.game().assisted = true;
        state.game().score = 200;
        state.finalizeGame();
        assertEquals(Long.valueOf(200), state.records.get("0:2048:true"));
        assertTrue(state.interstitialOpportunity);
        state.switchMode(5);
        state.game().score = 100;
        state.finalizeGame();
        // Mode 5 stores target 0 in its key, earns no interstitial opportunity and counts in
        // modeCompleted[5].
        assertEquals(Long.valueOf(100), state.records.get("5:0:false"));
        assertFalse(state.interstitialOpportunity);
        assertEquals(1, state.modeCompleted[5]);
    }

    @Test
    public void achievementsUnlockByTileScoreGamesAndMode() {
        GameState state = new GameState();
        state.unlock(128);
        // unlock takes a tile value, or 0 to check only score, games and mode; these ids are the
        // ones the test expects for each situation.
        assertEquals(new java.util.HashSet<>(Arrays.asList(0, 1)), state.achievements);
        state.game().score = 5000;
        state.completed = 10;
        state.unlock(0);
        assertTrue(state.achievements.containsAll(Arrays.asList(6, 7, 10, 11)));
        assertFalse(state.achievements.contains(8));
        state.switchMode(1);
        state.unlock(128);
        assertTrue(state.achievements.contains(14));
        state.switchMode(4);
        state.game().score = 2000;
        state.unlock(0);
        assertTrue(state.achievements.contains(16));
        assertFalse(state.achievements.contains(17));
    }

    @Test
    public void rewardsAreLimited() {
        GameState state = new GameState();
        String id = state.game().id;
        assertTrue(state.grantReward(id, "a"));
        assertFalse(state.grantReward(id, "a"));
        assertTrue(state.grantReward(id, "b"));
        assertFalse(state.grantReward(id, "c"));
        // Each game accepts two rewards under distinct keys, and a repeated key does not count;
        // starting from 3 undos, two rewards give 9.
        assertEquals(9, state.game().undos);
        state.switchMode(4);
        assertFalse(state.grantReward(state.game().id, "d"));
        state.switchMode(0);
        state.restart();
        state.game().status = "won";
        // Rewards are refused in the timed mode and in a game that is not playing.
        assertFalse(state.grantReward(state.game().id, "e"));
    }

    @Test
    public void clockRunsOnlyInPlayingTimedGamesAndEndsThem() {
        GameState state = new GameState();
        state.tick(10);
        // A tick does nothing in an untimed game, whose remaining stays 0.
        assertEquals(0, state.game().remaining, 0);
        state.switchMode(4);
        state.tick(10);
        // A timed game starts with 180 seconds, so one tick of 10 leaves 170.
        assertEquals(170, state.game().remaining, 0);
        state.switchMode(0);
        // Leaving a timed game pauses it, and ticks do nothing until it is playing again.
        assertEquals("paused", state.games[4].status);
        state.switchMode(4);
        state.tick(10);
        assertEquals(170, state.game().remaining, 0);
        state.game().status = "playing";
        state.tick(500);
        // A tick larger than what is left stops at 0 instead of going negative, and ends the game
        // as lost and completed.
        assertEquals(0, state.game().remaining, 0);
        assertEquals("lost", state.game().status);
        assertEquals(1, state.completed);
    }

    @Test
    public void boardMotionTracksEachTileWithoutChangingTheBoard() {
        int[] board = {2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The arguments are the board, its side and a direction. On [2,2,2,0] moving left, cells 0
        // and 1 both end in 0 and merge there, and cell 2 goes to 1; the input array is left
        // unchanged.
        BoardMotion motion = new BoardMotion(board, 4, 0);
        assertEquals("0>0 1>0 2>1", moves(motion));
        assertEquals(Collections.singleton(0), motion.merged);
        assertArrayEquals(new int[] {2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, board);
        motion = new BoardMotion(new int[] {4, 0, 0, 4, 0, 0, 8, 0, 0}, 3, 3);
        // On a 3 × 3 board moving down, column 0 holds 4, 4, 8. Tiles are listed from the edge the
        // move goes toward: 8 stays at 6, 4 stays at 3, and the top 4 joins it at 3.
        assertEquals("6>6 3>3 0>3", moves(motion));
        assertEquals(Collections.singleton(3), motion.merged);
    }

    static String moves(BoardMotion motion) {
        StringBuilder text = new StringBuilder();
        // Joins each tile as source>destination, with a single space between tiles.
        for (BoardMotion.Tile tile : motion.tiles) text.append(text.length() == 0 ? "" : " ").append(tile.source).append('>').append(tile.destination);
        return text.toString();
    }
}
