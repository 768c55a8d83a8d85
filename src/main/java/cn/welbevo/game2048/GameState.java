/*
 * Holds one game per mode plus lifetime statistics, records and achievements, all serialized
 * together. Caller actions (switchMode, move, tick, undo, grantReward) work on the current mode's
 * Game. That Game slides and merges tiles on a flat board and moves its own status among playing,
 * paused, pending, won and lost. When a game ends, finalizeGame folds it once into the totals and
 * into the record for its key. unlock then grants achievement indices that line up with
 * ACHIEVEMENT_TITLES and ACHIEVEMENT_DESCRIPTIONS.
 */
package cn.welbevo.game2048;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

final class GameState implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Both arrays are indexed by mode: board side length, and time limit in seconds. A zero limit
     * marks an untimed mode, so modes 4 and 5 are timed 4 × 4 boards.
     */
    static final int[] SIZES = {4, 3, 5, 6, 4, 4};
    static final int[] DURATIONS = {0, 0, 0, 0, 180, 300};
    static final int[] TARGETS = {1024, 2048, 4096, 8192};
    static final String[] MODE_NAMES = {"Classic 4 × 4", "3 × 3", "5 × 5", "6 × 6", "3 minutes", "5 minutes"};
    static final String[] ACHIEVEMENT_TITLES = {"First merge", "Getting started", "Making progress", "Thousand challenge", "2048 master", "Beyond limits", "Score beginner", "Score expert", "Score master", "Score legend", "First game", "Perseverance", "Number lover", "Century", "Small breakthrough", "Big board master", "Speed challenge", "Against the clock"};
    static final String[] ACHIEVEMENT_DESCRIPTIONS = {"Merge a 4 tile", "Merge a 128 tile", "Merge a 512 tile", "Merge a 1024 tile", "Merge a 2048 tile", "Merge a 4096 tile", "Score 1,000 in a game", "Score 5,000 in a game", "Score 20,000 in a game", "Score 50,000 in a game", "Complete 1 game", "Complete 10 games", "Complete 50 games", "Complete 100 games", "Merge 128 on 3 × 3", "Merge 2048 on 6 × 6", "Score 2,000 in 3 minutes", "Score 5,000 in 5 minutes"};
    /**
     * Games are created lazily, one per mode, so switching modes keeps each mode's game in
     * progress.
     */
    Game[] games = new Game[DURATIONS.length];
    int mode = 0, target = 2048, theme = 0, adCompleted; String language = "system"; boolean sound = true, haptics = true, reducedMotion = false, interstitialOpportunity;
    long totalScore = 0; int completed = 0, totalMoves = 0, totalMerges = 0, historicalMax = 0; int[] modeCompleted = new int[DURATIONS.length], modeMax = new int[DURATIONS.length]; HashMap<String, Long> records = new HashMap<>(); HashSet<String> finalized = new HashSet<>(); HashSet<Integer> achievements = new HashSet<>();
    GameState() { games[0] = new Game(0, target); }
    Game game() { return games[mode]; }
    /**
     * Pausing before the mode changes stops the old timed game's clock, because tick only advances
     * the current mode.
     */
    void switchMode(int next) { pause(); mode = next; if (games[mode] == null) games[mode] = new Game(mode, target); }
    void restart() { games[mode] = new Game(mode, target); }
    void pause() { if (DURATIONS[mode] > 0 && game().status.equals("playing")) game().status = "paused"; }
    /**
     * The clock clamps at zero; reaching zero ends the timed game as lost and finalizes it.
     */
    void tick(double dt) { Game g = game(); if (DURATIONS[mode] > 0 && g.status.equals("playing")) { g.remaining = Math.max(0, g.remaining - dt); if (g.remaining == 0) { g.status = "lost"; finalizeGame(); } } }
    /**
     * A negative result means nothing moved, so no achievement check or finalizing runs.
     */
    void move(int dir) { int score = game().move(dir); if (score >= 0) { unlock(score); if (game().status.equals("won") || game().status.equals("lost")) finalizeGame(); } }
    // Records are kept per mode, target (untimed modes only) and whether undo was used.
    String key(Game g) { return g.mode + ":" + (DURATIONS[g.mode] == 0 ? g.target : 0) + ":" + g.assisted; }
    long best() { Long value = records.get(key(game())); return value == null ? 0 : value; }
    /**
     * The id set makes this idempotent, so calling it twice for one game counts nothing twice.
     * interstitialOpportunity becomes true on every third finalized game. unlock(0) re-checks only
     * the score and completion achievements.
     */
    void finalizeGame() { Game g = game(); if (!finalized.add(g.id)) return; completed++; interstitialOpportunity = ++adCompleted % 3 == 0; totalScore += g.score; totalMoves += g.moves; totalMerges += g.merges; historicalMax = Math.max(historicalMax, g.maxTile()); modeCompleted[mode]++; modeMax[mode] = Math.max(modeMax[mode], g.maxTile()); records.put(key(g), Math.max(best(), g.score)); unlock(0); }
    boolean grantReward(String gameId, String eventId) {
        // Only untimed games that are playing or pending qualify, with at most two rewards each;
        // each reward adds three undos.
        for (Game g : games) if (g != null && g.id.equals(gameId) && DURATIONS[g.mode] == 0 && (g.status.equals("playing") || g.status.equals("pending")) && g.rewards < 2) {
            if (g.rewardEvents == null) g.rewardEvents = new HashSet<>();
            // A repeated event id is refused, so the same event can never grant twice.
            if (!g.rewardEvents.add(eventId)) return false;
            g.rewards++; g.undos += 3; return true;
        }
        return false;
    }
    void unlock(int mergedTile) {
        int[] tiles = {4, 128, 512, 1024, 2048, 4096}; int[] scores = {1000, 5000, 20000, 50000}; int[] completedAchievements = {1, 10, 50, 100};
        // Tile achievements 0–5 compare against the largest tile merged in this move, not the
        // board maximum.
        for (int i = 0; i < tiles.length; i++) if (mergedTile >= tiles[i]) achievements.add(i);
        for (int i = 0; i < scores.length; i++) if (game().score >= scores[i]) achievements.add(6 + i);
        for (int i = 0; i < completedAchievements.length; i++) if (completed >= completedAchievements[i]) achievements.add(10 + i);
        // Achievements 14–17 are mode-specific; the two timed ones test the running score.
        if (mode == 1 && mergedTile >= 128) achievements.add(14); if (mode == 3 && mergedTile >= 2048) achievements.add(15); if (mode == 4 && game().score >= 2000) achievements.add(16); if (mode == 5 && game().score >= 5000) achievements.add(17);
    }

    /**
     * The board is cloned so later moves cannot change the saved copy. The generator state is
     * saved too, so an undo replays the same spawns.
     */
    static final class Snapshot implements Serializable { private static final long serialVersionUID = 6319691246197629972L; int[] board; long score, random; int moves, merges; Snapshot(Game g) { board = g.board.clone(); score = g.score; random = g.random; moves = g.moves; merges = g.merges; } }

    static final class Game implements Serializable {
        private static final long serialVersionUID = 5033661655588185361L;
        int mode; long random, score; String id = UUID.randomUUID().toString(); int[] board; int target, undos = 3, rewards, moves, merges; double remaining; boolean assisted; String status = "playing"; ArrayList<Snapshot> history = new ArrayList<>(); HashSet<String> rewardEvents;
        /**
         * remaining starts at the mode's seconds, then two tiles spawn on the empty board.
         */
        Game(int mode, int target) { this.mode = mode; this.target = target; board = new int[SIZES[mode] * SIZES[mode]]; remaining = DURATIONS[mode]; random = new Random().nextLong(); spawn(); spawn(); }
        // 64-bit linear congruential generator; returns the upper 32 bits of the new state.
        long next() { random = random * 6364136223846793005L + 1442695040888963407L; return random >>> 32; }
        /**
         * Picks an empty cell by the next random value modulo the empty count. A later draw with
         * next() % 10 == 0 places 4, otherwise 2. A full board is left unchanged.
         */
        void spawn() { ArrayList<Integer> empty = new ArrayList<>(); for (int i = 0; i < board.length; i++) if (board[i] == 0) empty.add(i); if (!empty.isEmpty()) board[empty.get((int) (next() % empty.size()))] = next() % 10 == 0 ? 4 : 2; }
        // Returns the largest tile merged in this move, or -1 when the move is not possible.
        int move(int dir) {
            if (!status.equals("playing")) return -1;
            int size = SIZES[mode]; Snapshot before = new Snapshot(this); int best = 0;
            for (int line = 0; line < size; line++) {
                int[] values = new int[size], idx = new int[size]; int count = 0;
                // Maps position i along the line so that i = 0 is the side tiles slide toward: dir
                // 0 left, 1 right, 2 up, 3 down. Nonzero values are packed in that order.
                for (int i = 0; i < size; i++) { int x = dir == 0 ? line * size + i : dir == 1 ? line * size + size - 1 - i : dir == 2 ? i * size + line : (size - 1 - i) * size + line; idx[i] = x; if (board[x] != 0) values[count++] = board[x]; }
                int write = 0, read = 0;
                // Each tile merges at most once, because a merge advances read past both tiles.
                // For example, row 2,2,2,0 moved left becomes 4,2,0,0 and adds 4 to the score.
                while (read < count) { int value = values[read]; if (read + 1 < count && value == values[read + 1]) { value *= 2; score += value; merges++; best = Math.max(best, value); read += 2; } else read++; board[idx[write++]] = value; }
                while (write < size) board[idx[write++]] = 0;
            }
            // An unchanged board means the move was impossible, so no history, move count or spawn
            // is recorded.
            if (Arrays.equals(board, before.board)) return -1;
            // History keeps only the latest 20 snapshots.
            history.add(before); if (history.size() > 20) history.remove(0); moves++; spawn();
            // The target is checked first. A stuck untimed game becomes pending, which still
            // allows undo, while a stuck timed game is lost.
            if (DURATIONS[mode] == 0 && maxTile() >= target) status = "won"; else if (!canMove()) status = DURATIONS[mode] == 0 ? "pending" : "lost";
            return best;
        }
        int maxTile() { int value = 0; for (int tile : board) value = Math.max(value, tile); return value; }
        /**
         * A move exists if any cell is empty or equals its right neighbour (outside the last
         * column) or its lower neighbour (outside the last row).
         */
        boolean canMove() { int size = SIZES[mode]; for (int i = 0; i < board.length; i++) { int value = board[i]; if (value == 0 || i % size < size - 1 && value == board[i + 1] || i / size < size - 1 && value == board[i + size]) return true; } return false; }
        /**
         * Works only in untimed games. A paid undo leaves the free count untouched. Any undo marks
         * the game assisted, which files its score under a separate record key, and returns a
         * pending game to playing.
         */
        void undo(boolean paid) { if (DURATIONS[mode] != 0 || !(status.equals("playing") || status.equals("pending")) || history.isEmpty() || !paid && undos == 0) return; Snapshot s = history.remove(history.size() - 1); board = s.board; score = s.score; random = s.random; moves = s.moves; merges = s.merges; if (!paid) undos--; assisted = true; status = "playing"; }
    }
}
