/*
 * Computes where each non-zero tile of a square board ends up after one slide, leaving the board
 * unchanged. Each line is read from its leading edge, tiles pack toward that edge, and equal
 * neighbours merge in pairs. tiles lists every tile with its value before the move, and merged
 * holds the destination indexes that receive a merge.
 */
package cn.welbevo.game2048;

import java.util.ArrayList;
import java.util.HashSet;

/** Snapshot movement calculation; source and destination refer to board indexes. */
final class BoardMotion {
    static final class Tile {
        final int source, destination, value;
        Tile(int source, int destination, int value) {
            this.source = source; this.destination = destination; this.value = value;
        }
    }

    final ArrayList<Tile> tiles = new ArrayList<>();
    final HashSet<Integer> merged = new HashSet<>();

    BoardMotion(int[] board, int side, int direction) {
        for (int line = 0; line < side; line++) {
            int[] cells = new int[side];
            int[] occupied = new int[side];
            int count = 0;
            for (int step = 0; step < side; step++) {
                // Direction 0 reads a row from column 0, 1 reads it from the last column, 2 reads
                // a column from row 0, and any other value reads it from the last row.
                int index = direction == 0 ? line * side + step :
                    direction == 1 ? line * side + side - 1 - step :
                    direction == 2 ? step * side + line : (side - 1 - step) * side + line;
                cells[step] = index;
                if (board[index] != 0) occupied[count++] = index;
            }

            // Non-empty tiles slide to consecutive cells; equal neighbours merge pairwise.
            int target = 0;
            for (int source = 0; source < count;) {
                int origin = occupied[source];
                int destination = cells[target];
                // Pairing is greedy from the leading end: row 2,2,2,0 with direction 0 gives tiles
                // 0→0, 1→0 and 2→1, with merged {0}.
                boolean merge = source + 1 < count &&
                    board[origin] == board[occupied[source + 1]];
                tiles.add(new Tile(origin, destination, board[origin]));
                if (merge) {
                    tiles.add(new Tile(occupied[source + 1], destination, board[occupied[source + 1]]));
                    merged.add(destination);
                    source += 2;
                } else source++;
                target++;
            }
        }
    }
}
