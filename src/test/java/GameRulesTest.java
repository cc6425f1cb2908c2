import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules a game rests on, on Board's static state; no emulator needed. */
public class GameRulesTest {
    /**
     * Each row of refused and legal is {row, col, target row, target col, turnOrSplit}.
     */
    @Test
    public void eachKindMovesOnlyAsPieceAllowsAndUndoTakesEveryMoveBackExactly() {
        // Stack, splitter, double mirror, the other side's mirror; two blocks, king, mirror;
        // pieces beside squares their side may not enter.
        setUp(6, 0, 3, 1, 0,  5, 0, 3, 2, 0,  1, 0, 3, 3, 0,  3, 1, 3, 4, 1,  2, 0, 4, 1, 0,
                2, 0, 4, 2, 0,  0, 0, 4, 3, 0,  3, 0, 4, 4, 0,  3, 0, 7, 7, 0,  3, 2, 0, 2, 1,
                3, 2, 1, 8, 1);
        // The exact position also records each piece's object and committed facing, so a refused
        // move must not even replace a piece or leave a turn behind.
        String start = GameRunner.position(true);
        int[][] refused = {{4, 3, 3, 3, 0}, {4, 3, 4, 5, 0}, {4, 4, 3, 4, 0}, {4, 4, 4, 4, 1},
            {3, 3, 4, 3, 0}, {3, 3, 3, 2, 0}, {4, 1, 3, 2, 0}, {3, 1, 3, 2, 0}, {3, 1, 4, 2, 1},
            {3, 2, 4, 3, 0}, {4, 1, 4, 0, 0}, {7, 7, 7, 8, 0}, {0, 2, 0, 1, 0}, {1, 8, 1, 9, 0}};
        for (int[] m : refused) {
            assertFalse("refused " + Arrays.toString(m), move(m));
            assertEquals(start, GameRunner.position(true));
        }
        // A refused move records nothing to undo.
        assertEquals(0, Board.history.size());
        // The mirror on 7,7 belongs to side 0 and faces 0.
        Piece mirror = Board.pieces[7][7];
        mirror.turnRight();
        mirror.turnRight();
        // Two right turns must not leave it facing 2.
        assertNotEquals("no half turn", 2, mirror.facing);
        // The trial turns are put back from the committed facing before the legal moves begin.
        mirror.facing = mirror.savedFacing;

        // Step, swap, stack, move the stack, split, turn a mirror (right), step it, turn the
        // splitter (left).
        int[][] legal = {{4, 3, 5, 4, 0}, {3, 3, 3, 4, 0}, {4, 1, 4, 2, 0}, {4, 2, 5, 2, 0},
            {3, 1, 2, 1, 1}, {4, 4, 4, 4, 1}, {4, 4, 5, 5, 0}, {3, 2, 3, 2, 1}};
        // Taken before the turn below, because a turn changes facing before tryMove runs, and undo
        // must restore the position from before the turn.
        List<String> before = new ArrayList<String>();
        for (int[] m : legal) {
            before.add(GameRunner.position(true));
            Piece p = Board.pieces[m[0]][m[1]];
            // A move onto its own square is a turn: a kind 3 piece is turned right, any other
            // piece is turned left.
            if (m[0] == m[2] && m[1] == m[3]) {
                if (p.kind == 3) {
                    p.turnRight();
                } else {
                    p.turnLeft();
                }
            }
            assertTrue("legal " + Arrays.toString(m), move(m));
            // After each legal move, the last side is the side of the piece that moved.
            assertEquals(p.side, Board.lastSide);
        }
        // Without the exact form, each piece reads "rowcol:kind facing side". For example,
        // "52:600" is kind 6, facing 0, side 0, on row 5, column 2.
        assertEquals("02:321 18:321 21:220 31:200 32:530 33:311 34:100 52:600 54:000 55:310 "
                + "77:300", GameRunner.position(false));
        // Undone newest first; each undo must give back exactly the position from before that
        // move.
        for (int i = legal.length - 1; i >= 0; i--) {
            Board.undoMove();
            assertEquals("undo of move " + i, before.get(i), GameRunner.position(true));
        }
        assertEquals(0, Board.history.size());
    }

    @Test
    public void laserFollowsMirrorsAndTheSplitterAndHitsOnlyWhatTakesIt() {
        setUp(3, 0, 6, 9, 0,  5, 1, 6, 4, 0,  3, 0, 6, 1, 1,  1, 0, 2, 4, 1,  3, 1, 2, 6, 1,
                0, 0, 0, 6, 1,  3, 2, 1, 0, 1,  2, 0, 1, 3, 0);
        // Up column 9, left along row 6, split left (the back of a mirror) and up, right, up to
        // the king; side 1's beam comes down column 0 onto a mirror and right to the block.
        assertEquals("24>2:26 26>1:06* 64>0:61* 64>1:24 69>0:64", beams(0));
        assertEquals("10>2:13*", beams(1));

        // A beam turned off the board leaves it: the mirror that turns it is not hit, the
        // double mirror sends nothing back along its column.
        setUp(3, 3, 6, 9, 0,  2, 0, 0, 9, 1,  1, 0, 4, 0, 1,  2, 0, 7, 0, 0);
        // "0: 1:" means neither side's laser shows a single beam.
        assertEquals("0: 1:", "0:" + beams(0) + " 1:" + beams(1));
    }

    @Test
    public void noLaserHitsAPieceAtTheStartOfAStandardLayout() {
        StringBuilder hits = new StringBuilder();
        // Layouts 0 to 7 are the standard ones.
        for (int layout = 0; layout < 8; layout++) {
            Board.layoutIndex = layout;
            Board.setupBoard();
            for (int side = 0; side < 2; side++) {
                String beams = beams(side);
                // Each side's first ray, as the laser fires it, catches a piece hit straight from
                // the laser; beams() lists only beams that pieces send on.
                Piece first = (side == 0 ? new Ray(8, 9, 1) : new Ray(-1, 0, 3)).hitPiece();
                if (first != null || beams.contains("*")) {
                    hits.append(" layout ").append(layout).append(" side ").append(side)
                            .append(first != null ? ": laser on " + first.row + first.col : "")
                            .append(": ").append(beams);
                }
            }
        }
        assertEquals("", hits.toString());
    }

    @Test
    public void computerTakesAFreeKingAndLeavesTheRestOfTheBoardAsItWas() throws Exception {
        // The computer's mirror stepped into column 0 turns its beam onto the king; its other
        // pieces give the search moves of every kind to try and take back.
        setUp(0, 0, 2, 5, 0,  3, 2, 2, 1, 1,  0, 2, 0, 5, 1,  6, 2, 4, 7, 1,  5, 2, 5, 4, 1,
                1, 2, 3, 6, 1,  2, 0, 6, 6, 1,  3, 0, 6, 2, 0,  6, 0, 7, 3, 0);
        // The computer then moves for side 1, as the last side of 1 afterwards shows.
        Board.currentSide = 0;
        Board.lastSide = 0;
        String start = GameRunner.position(true);
        // The constructor starts the search on MoveSearcher.worker; join waits at most 10 s.
        new MoveSearcher();
        MoveSearcher.worker.join(10000);
        // Checks that the search ended, and not just the wait.
        assertFalse(MoveSearcher.searching);
        assertEquals(1, Board.history.size());
        assertEquals(1, Board.lastSide);
        // Side 1's beam now ends on the piece on 2,5 and hits it.
        assertTrue(beams(1), beams(1).contains(":25*"));
        // Undoing the one recorded move must give back the exact start, so every trial move of the
        // search was taken back.
        Board.undoMove();
        assertEquals(start, GameRunner.position(true));

        // Its king, walled in on column 5, is open to four steps of side 0's last mirror
        // whatever it does: every move scores below -10,000,000, and one is still made.
        setUp(3, 0, 6, 9, 0,  3, 2, 6, 5, 0,  3, 3, 3, 5, 0,  0, 0, 7, 3, 0,  0, 0, 1, 5, 1,
                2, 0, 5, 0, 1,  2, 0, 0, 4, 0,  2, 0, 0, 5, 0,  2, 0, 0, 6, 0,  2, 0, 1, 4, 0,
                2, 0, 1, 6, 0,  2, 0, 2, 4, 0,  2, 0, 2, 6, 0);
        Board.currentSide = 0;
        Board.lastSide = 0;
        new MoveSearcher();
        MoveSearcher.worker.join(10000);
        assertFalse(MoveSearcher.searching);
        assertTrue(MoveSearcher.bestScore < -10000000);
        assertEquals(1, Board.history.size());
        assertEquals(1, Board.lastSide);
    }

    @Test
    public void runningGameIsKeptWithItsSideToMoveButNeverMidSearch() {
        setUp(0, 0, 7, 4, 0,  3, 1, 5, 5, 0,  6, 2, 0, 4, 1,  0, 2, 0, 5, 1);
        String position = GameRunner.position(false);
        // The picked piece is turned but not committed.
        Board.selected = Board.pieces[5][5];
        Board.selected.turnRight();
        Board.phase = 0;
        Board.lastSide = 0;
        Board.layoutIndex = 8;
        Board.chosenDifficulty = 2;
        Assets.savedGameSide = 0;
        // While a search runs, saving is skipped and the saved side stays 0.
        MoveSearcher.searching = true;
        Board.saveRunningGame();
        assertEquals(0, Assets.savedGameSide);
        MoveSearcher.searching = false;
        Board.saveRunningGame();
        // Saved side 2 means the computer is to move.
        assertEquals("the computer is to move", 2, Assets.savedGameSide);
        assertEquals(8, Assets.savedLayout);
        assertEquals(2, Assets.savedDifficulty);

        // Layout 11 is set up and must give back the position saved above.
        Board.gameLayout = Board.layoutIndex = 11;
        Board.resetTurnState();
        Board.setupBoard();
        assertEquals(0, Board.lastSide);
        assertEquals("a picked piece keeps its committed facing", position,
                GameRunner.position(false));
    }

    /** Layout 8 holds the pieces {kind, facing, row, col, side}; the board is set up from it. */
    private static void setUp(int... pieces) {
        GameRunner.layout(8, pieces);
        Board.layoutIndex = 8;
        Board.setupBoard();
        // Moves and undos are counted from an empty history.
        Board.history.removeAllElements();
        Board.lastSide = 1;
    }

    /** Selects the piece on {row, col} and tries it on {row, col}; a 1 splits or turns. */
    private static boolean move(int[] m) {
        Board.selected = Board.pieces[m[0]][m[1]];
        Board.targetRow = m[2];
        Board.targetCol = m[3];
        // A 1 in the fifth place selects a split or a turn.
        Board.turnOrSplit = m[4] == 1;
        return Board.selected.tryMove();
    }

    /**
     * Fires side's laser as the game does; each beam that a piece sends on, as
     * "rowcol>direction:end row col", and a '*' on the piece that the beam hits. A beam that
     * ends where it starts (off the board) is shown only if it hits.
     */
    private static String beams(int side) {
        // The beams are cleared first, so only this trace's beams are read.
        Board.clearBeams();
        Board.traceLaser(side);
        StringBuilder s = new StringBuilder();
        for (Piece[] row : Board.pieces) {
            for (Piece p : row) {
                for (int d = 0; p != null && d < 4; d++) {
                    Ray r = p.rays[d];
                    boolean hit = r != null && r.hitPiece() != null;
                    // A beam that ends where it starts is listed only if it hits.
                    if (r != null && (hit || r.endRow != r.startRow || r.endCol != r.startCol)) {
                        // Row and column are written as single digits next to each other, so 6,4
                        // reads "64".
                        s.append(s.length() > 0 ? " " : "").append(p.row).append(p.col)
                                .append('>').append(d).append(':').append(r.endRow)
                                .append(r.endCol).append(hit ? "*" : "");
                    }
                }
            }
        }
        return s.toString();
    }
}
