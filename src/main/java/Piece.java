/*
 * Models one game piece on a grid board and applies its moves, turns and beam outputs to the
 * static Board state. tryMove reads the target from Board.targetRow and Board.targetCol. It calls
 * Board.recordMove before changing anything, then updates the shared Board.pieces grid and this
 * piece's row and col together. turnLeft and turnRight move facing within limits set by
 * savedFacing, and a later tryMove in Board.turnOrSplit mode commits that change. emitRays turns
 * the incoming directions into Ray objects and counts them in Board.beamCount; clearRays and
 * clearProcessed reset that state between passes. The paint methods draw at 20-pixel grid cells.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A board piece holding its grid position, owning side, facing and sprite, plus up to four
 * outgoing rays indexed by direction 0..3. Ray state lives in incoming, processed and rays; lit
 * gates whether any rays are produced at all.
 */
public final class Piece {

    /**
     * Indexed by incoming direction 0..3. emitRays reads it but never sets it; clearRays clears it.
     */
    public boolean incoming[] = { false, false, false, false };
    /**
     * Indexed by incoming direction. When emitRays is called with checkProcessed true, a direction
     * marked here is skipped. Only clearProcessed resets it; clearRays leaves it alone.
     */
    public boolean processed[] = { false, false, false, false };
    /**
     * One slot per outgoing direction, so each direction is emitted at most once until clearRays
     * nulls the slots.
     */
    public Ray rays[] = new Ray[4];
    public boolean hitAnimating = false;

    /**
     * Each piece builds its own AnimatedSprite, and updateFrame picks the frame for kind, side and
     * facing; nothing here refreshes it when facing changes.
     */
    public AnimatedSprite sprite;
    /**
     * updateFrame, tryMove and emitRays branch on the values 0, 1, 2, 3, 5 and 6; any other value
     * gets no frame change, no move and no rays.
     */
    public int kind;
    /**
     * Kept in 0..3: both turn methods wrap below 0 to 3 and above 3 to 0, and emitRays and
     * updateFrame only match those four values.
     */
    public int facing;
    /**
     * The facing last committed: the constructor sets it, tryMove's rotate branches set it, and
     * screen state 13 in the kind-3 turns sets it. The turn methods measure how far facing may
     * move away from it.
     */
    public int savedFacing;
    /**
     * emitRays returns at once while this is false, and clearRays sets it back to false.
     */
    public boolean lit;
    /**
     * Only 0 is tested, so any nonzero value acts as the other side in sideOffset and in both
     * passable-square checks.
     */
    public int side;
    /**
     * row and col must match this piece's index in Board.pieces; tryMove clears the old square
     * through them before updating them.
     */
    public int row;
    public int col;

    /**
     * savedFacing starts equal to facing, so a rotate-mode tryMove refuses to commit until a turn
     * method actually changes facing.
     */
    public Piece(int initialKind, int initialFacing, int initialRow, int initialCol, int initialSide) {
        kind = initialKind;
        facing = initialFacing;
        savedFacing = facing;
        lit = false;
        side = initialSide;
        row = initialRow;
        col = initialCol;
        sprite = new AnimatedSprite(Assets.images[11], BoardSpriteData.pieceRegions,
                BoardSpriteData.pieceParts, BoardSpriteData.pieceFrames);
        // Run last, after kind, side and facing are set, because the frame index is computed from
        // them.
        updateFrame();
    }

    public int sideOffset() {
        // A nonzero side shifts every frame index in updateFrame by 43, so both sides use the same
        // layout of frames.
        return side == 0 ? 0 : 43;
    }

    // frame index depends on kind, side and facing
    public void updateFrame() {
        // Kinds 1 and 5 only check whether facing is even, so facings 0 and 2 share a frame, and
        // so do 1 and 3. Kind 3 uses a different frame for each facing: facing 1 on side 1 plays
        // 10 + 43 = 53.
        switch (kind) {
            case 0:
                sprite.play(0 + sideOffset(), 0, 0);
                break;
            case 1:
                if (facing % 2 == 0) {
                    sprite.play(26 + sideOffset(), 0, 0);
                } else {
                    sprite.play(29 + sideOffset(), 0, 0);
                }
                break;
            case 2:
                sprite.play(5 + sideOffset(), 0, 0);
                break;
            case 3:
                switch (facing) {
                    case 0:
                        sprite.play(22 + sideOffset(), 0, 0);
                        break;
                    case 1:
                        sprite.play(10 + sideOffset(), 0, 0);
                        break;
                    case 2:
                        sprite.play(14 + sideOffset(), 0, 0);
                        break;
                    case 3:
                        sprite.play(18 + sideOffset(), 0, 0);
                        break;
                }
                break;
            case 5:
                if (facing % 2 == 0) {
                    sprite.play(32 + sideOffset(), 0, 0);
                } else {
                    sprite.play(37 + sideOffset(), 0, 0);
                }
                break;
            case 6:
                sprite.play(42 + sideOffset(), 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Uses Board.targetRow and Board.targetCol, not parameters. Side 0 may not enter column 0 or
     * the squares at column 8 in rows 0 and 7. The other side gets the mirror image: column 9, and
     * column 1 in rows 0 and 7.
     */
    private boolean isPassableSquare() {
        if (side == 0) {
            if (Board.targetCol == 0 || (Board.targetCol == 8 && (Board.targetRow == 0 || Board.targetRow == 7)))
                return false;
        } else {
            if (Board.targetCol == 9 || (Board.targetCol == 1 && (Board.targetRow == 0 || Board.targetRow == 7)))
                return false;
        }
        return true;
    }

    // ──────────────────────────────────────────────
    // MOVEMENT — each branch handles a single move
    // ──────────────────────────────────────────────

    public boolean tryMove() {
        // Returns true only when a move is committed and Board.selected has been cleared; a false
        // return leaves the grid unchanged. Board.pieces is indexed with the target before any
        // range check, so the target must already lie inside the grid. The neighbour test repeated
        // in each branch accepts the eight squares with row and column each within one step, but
        // not the piece's own square.
        switch (kind) {
            case 0: // target must be one of the eight neighbouring squares
                if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))
                        && Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                    // Recorded before any change, so the record sees the old positions. A null
                    // second argument means no other piece takes part; the swap and merge branches
                    // pass the other piece.
                    Board.recordMove(Board.selected, null);
                    Board.pieces[Board.targetRow][Board.targetCol] = this;
                    Board.selected = null;
                    // Must run before row and col are updated: it uses them as the old square. If
                    // the order were reversed it would blank the square just filled.
                    Board.pieces[row][col] = null;
                    Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                    Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                    // Only kind 0 updates the last-moved references, split by side.
                    if (side == 0) {
                        Board.lastMovedPlayer = Board.pieces[Board.targetRow][Board.targetCol];
                    } else {
                        Board.lastMovedEnemy = Board.pieces[Board.targetRow][Board.targetCol];
                    }
                    return true;
                }
                break;

            case 1:
                // In rotate mode the move only commits if the facing actually changed. If it did
                // not, the method falls through and returns false while Board.turnOrSplit stays
                // set.
                if (Board.turnOrSplit) {
                    if (savedFacing != facing) {
                        Board.recordMove(Board.selected, null);
                        savedFacing = facing;
                        Board.turnOrSplit = false;
                        Board.selected = null;
                        return true;
                    }
                } else if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))) {
                    if (Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                        Board.recordMove(Board.selected, null);
                        Board.pieces[Board.targetRow][Board.targetCol] = this;
                        Board.selected = null;
                        Board.pieces[row][col] = null;
                        Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                        Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                        return true;
                    } else if (Board.pieces[Board.targetRow][Board.targetCol] != null && isPassableSquare()
                            && (Board.pieces[Board.targetRow][Board.targetCol].kind == 3
                                    || Board.pieces[Board.targetRow][Board.targetCol].kind == 2
                                    || Board.pieces[Board.targetRow][Board.targetCol].kind == 6)) {
                        // The coordinates are copied first because the swap overwrites the row and
                        // col fields of both pieces. For example, with the selected piece at (3,4)
                        // and a kind-3 piece at (3,5), the kind-3 piece ends at (3,4) and the
                        // selected piece at (3,5).
                        int fromRow = row, fromCol = col, toRow = Board.targetRow, toCol = Board.targetCol;
                        Board.recordMove(Board.selected, Board.pieces[toRow][toCol]);
                        Board.pieces[fromRow][fromCol] = Board.pieces[toRow][toCol];
                        // This writes Board.selected, not this, into the target square, so the
                        // caller must have this piece selected.
                        Board.pieces[toRow][toCol] = Board.selected;
                        Board.pieces[fromRow][fromCol].row = fromRow;
                        Board.pieces[fromRow][fromCol].col = fromCol;
                        Board.pieces[toRow][toCol].row = toRow;
                        Board.pieces[toRow][toCol].col = toCol;
                        Board.selected = null;
                        return true;
                    }
                }
                break;

            case 2:
                // A kind-2 piece may step onto an empty passable square, or onto another kind-2
                // piece of either side to merge with it.
                if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))) {
                    if (Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                        Board.recordMove(Board.selected, null);
                        Board.pieces[Board.targetRow][Board.targetCol] = this;
                        Board.selected = null;
                        Board.pieces[row][col] = null;
                        Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                        Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                        return true;
                    } else if (Board.pieces[Board.targetRow][Board.targetCol] != null && isPassableSquare()
                            && Board.pieces[Board.targetRow][Board.targetCol].kind == 2) {
                        // The target piece is recorded before its kind changes, so the record sees
                        // it as kind 2.
                        Board.recordMove(Board.selected, Board.pieces[Board.targetRow][Board.targetCol]);
                        Board.pieces[Board.targetRow][Board.targetCol].kind = 6; // two kind-2 pieces merge into kind 6
                        Board.pieces[Board.targetRow][Board.targetCol].updateFrame();
                        Board.selected = null;
                        // The moving piece leaves the board. The merged piece keeps the target's
                        // own position, facing and side.
                        Board.pieces[row][col] = null;
                        return true;
                    }
                }
                break;

            case 3:
                // The same rotate-or-step logic as kind 5: in rotate mode it commits only a
                // changed facing; otherwise it steps only onto an empty passable neighbour, with
                // no swap or merge.
                if (Board.turnOrSplit) {
                    if (savedFacing != facing) {
                        Board.recordMove(Board.selected, null);
                        savedFacing = facing;
                        Board.turnOrSplit = false;
                        Board.selected = null;
                        return true;
                    }
                } else if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))
                        && Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                    Board.recordMove(Board.selected, null);
                    Board.pieces[Board.targetRow][Board.targetCol] = this;
                    Board.selected = null;
                    Board.pieces[row][col] = null;
                    Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                    Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                    return true;
                }
                break;

            case 5:
                // Rotate mode ignores the target square completely; only the difference between
                // facing and savedFacing matters.
                if (Board.turnOrSplit) {
                    if (savedFacing != facing) {
                        Board.recordMove(Board.selected, null);
                        savedFacing = facing;
                        Board.turnOrSplit = false;
                        Board.selected = null;
                        return true;
                    }
                } else if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))
                        && Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                    Board.recordMove(Board.selected, null);
                    Board.pieces[Board.targetRow][Board.targetCol] = this;
                    Board.selected = null;
                    Board.pieces[row][col] = null;
                    Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                    Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                    return true;
                }
                break;

            case 6:
                // Both branches need an empty passable neighbour: a split places the new piece
                // there, and a plain move steps there.
                if (((row + 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol))
                        || (row == Board.targetRow && (col + 1 == Board.targetCol || col - 1 == Board.targetCol))
                        || (row - 1 == Board.targetRow && (col + 1 == Board.targetCol || col == Board.targetCol || col - 1 == Board.targetCol)))
                        && Board.pieces[Board.targetRow][Board.targetCol] == null && isPassableSquare()) {
                    if (Board.turnOrSplit) {
                        // split back into two kind-2 pieces
                        Board.recordMove(Board.selected, null);
                        // The new piece is kind 2 with facing 2 and this piece's side. The old
                        // square keeps this same object, now also kind 2, with its facing and
                        // savedFacing unchanged.
                        Board.pieces[Board.targetRow][Board.targetCol] = new Piece(2, 2, Board.targetRow, Board.targetCol, side);
                        Board.pieces[row][col].kind = 2;
                        Board.pieces[row][col].updateFrame();
                        Board.turnOrSplit = false;
                        Board.selected = null;
                        return true;
                    } else {
                        Board.recordMove(Board.selected, null);
                        Board.pieces[Board.targetRow][Board.targetCol] = this;
                        Board.selected = null;
                        Board.pieces[row][col] = null;
                        Board.pieces[Board.targetRow][Board.targetCol].row = Board.targetRow;
                        Board.pieces[Board.targetRow][Board.targetCol].col = Board.targetCol;
                        return true;
                    }
                }
                break;
        }
        // Reached whenever nothing was committed. This includes rotate mode with an unchanged
        // facing, where Board.turnOrSplit stays set, and any kind not listed.
        return false;
    }

    // ──────────────────────────────────────────────
    // TURNING — each branch handles rotation facing
    // ──────────────────────────────────────────────

    public void turnLeft() {
        // Neither turn method calls updateFrame, so the caller must refresh the sprite after a
        // turn. Kinds other than 1, 3 and 5 are left unchanged.
        if (kind == 3) {
            // On screen state 13, kind 3 turns freely and commits each step at once, so tryMove's
            // rotate branch sees no pending change.
            if (Assets.screenState == 13) {
                facing--;
                if (facing < 0)
                    facing = 3;
                savedFacing = facing;
                return;
            }
            // Steps down, wrapping, until facing is savedFacing or next to it on the 0..3 cycle.
            // This ends within four steps, because facing reaches savedFacing by then. With
            // savedFacing 1, presses give 0, then 2 (3 is skipped as two away), then 1.
            do {
                facing--;
                if (facing < 0)
                    facing = 3;
                int diff = savedFacing - facing;
                if (diff == 0 || diff == 1 || diff == -1) return;
                if (savedFacing == 0 && facing == 3) return;
                if (savedFacing == 3 && facing == 0) return;
            } while (true);
        } else if (kind == 1 || kind == 5) {
            // Kinds 1 and 5 only switch between savedFacing and the facing one below it. With
            // savedFacing 0, presses give 3, then 0. Because their frames and rays depend only on
            // even or odd facing, this one step changes their orientation.
            if (facing == savedFacing) {
                facing--;
                if (facing < 0)
                    facing = 3;
            } else {
                facing = savedFacing;
            }
        }
    }

    public void turnRight() {
        if (kind == 3) {
            if (Assets.screenState == 13) {
                facing++;
                if (facing > 3)
                    facing = 0;
                savedFacing = facing;
                return;
            }
            // This mirrors turnLeft upward. With savedFacing 1, presses give 2, then 0 (3 is
            // skipped), then 1.
            do {
                facing++;
                if (facing > 3)
                    facing = 0;
                int diff = savedFacing - facing;
                if (diff == 0 || diff == 1 || diff == -1) return;
                if (savedFacing == 0 && facing == 3) return;
                if (savedFacing == 3 && facing == 0) return;
            } while (true);
        } else if (kind == 1 || kind == 5) {
            // This switches between savedFacing and the facing one above it. With savedFacing 3,
            // presses give 0, then 3.
            if (facing == savedFacing) {
                facing++;
                if (facing > 3)
                    facing = 0;
            } else {
                facing = savedFacing;
            }
        }
    }

    // ──────────────────────────────────────────────
    // RAY
    // ──────────────────────────────────────────────

    // each incoming ray direction spawns outgoing rays depending on kind and facing
    public void emitRays(boolean checkProcessed) {
        // Kinds 0, 2 and 6 never emit rays, even when lit. Each new Ray starts at this piece's row
        // and col.
        if (!lit) return;
        if (kind == 0 || kind == 2 || kind == 6) return;

        // A direction is handled only when incoming marks it. This method never sets processed, so
        // a true checkProcessed skips only the directions marked elsewhere.
        for (int direction = 0; direction <= 3; direction++) {
            if (!incoming[direction])
                continue;
            // With checkProcessed false, every incoming direction is handled whatever processed
            // says.
            if (!processed[direction] || !checkProcessed) {

                // A ray is created, and Board.beamCount raised, only when its slot is null.
                // Calling this again before clearRays therefore adds no rays and counts none
                // twice.
                switch (kind) {
                    // Kind 5 always sends a ray out in the same direction it came in. It also adds
                    // one turned ray: with even facing, 0 goes to 3, 1 to 2, 2 to 1 and 3 to 0;
                    // with odd facing, 0 goes to 1, 1 to 0, 2 to 3 and 3 to 2. For example, facing
                    // 0 with incoming 0 fills rays[0] and rays[3] and adds 2 to beamCount.
                    case 5:
                        switch (direction) {
                            case 0:
                                if (rays[0] == null) {
                                    rays[0] = new Ray(row, col, 0);
                                    Board.beamCount++;
                                }
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                if (rays[1] == null) {
                                    rays[1] = new Ray(row, col, 1);
                                    Board.beamCount++;
                                }
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                if (rays[2] == null) {
                                    rays[2] = new Ray(row, col, 2);
                                    Board.beamCount++;
                                }
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                if (rays[3] == null) {
                                    rays[3] = new Ray(row, col, 3);
                                    Board.beamCount++;
                                }
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;

                    // Kind 3 sends out a ray for only two of the four facings for each incoming
                    // direction. Incoming 0 gives 1 at facing 2 and 3 at facing 3. Incoming 1
                    // gives 0 at facing 0 and 2 at facing 3. Incoming 2 gives 3 at facing 0 and 1
                    // at facing 1. Incoming 3 gives 0 at facing 1 and 2 at facing 2. Any other
                    // pair emits nothing.
                    case 3:
                        switch (direction) {
                            case 0:
                                switch (facing) {
                                    case 2:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 3:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                switch (facing) {
                                    case 0:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 3:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (facing) {
                                    case 0:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                switch (facing) {
                                    case 1:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 2:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;

                    // Kind 1 uses the same turn table as kind 5 but has no straight-through ray,
                    // so each incoming direction gives exactly one outgoing ray.
                    case 1:
                        switch (direction) {
                            case 0:
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[1] == null) {
                                            rays[1] = new Ray(row, col, 1);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[3] == null) {
                                            rays[3] = new Ray(row, col, 3);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                switch (facing) {
                                    case 0:
                                    case 2:
                                        if (rays[0] == null) {
                                            rays[0] = new Ray(row, col, 0);
                                            Board.beamCount++;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (rays[2] == null) {
                                            rays[2] = new Ray(row, col, 2);
                                            Board.beamCount++;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Lets the next emitRays pass with checkProcessed true handle every incoming direction again.
     */
    public void clearProcessed() {
        for (int direction = 0; direction <= 3; direction++)
            processed[direction] = false;
    }

    /**
     * Drops all rays and incoming directions and clears lit. It does not touch processed or
     * Board.beamCount.
     */
    public void clearRays() {
        for (int direction = 0; direction <= 3; direction++) {
            rays[direction] = null;
            incoming[direction] = false;
        }
        lit = false;
    }

    // ──────────────────────────────────────────────
    // DRAWING
    // ──────────────────────────────────────────────

    public void paintRays(Graphics graphics) {
        // Rays are drawn in slot order 0 to 3, and empty slots are skipped.
        for (int direction = 0; direction <= 3; direction++) {
            if (rays[direction] != null) {
                rays[direction].draw(graphics);
            }
        }
    }

    public void paintSprite(Graphics graphics) {
        // Cells are 20 pixels square from the board origin: the piece at row 2, col 3 draws at
        // boardX + 60, boardY + 40.
        sprite.draw(graphics, Board.boardX + col * 20, Board.boardY + row * 20);
    }

    // ──────────────────────────────────────────────
    // MOVE VALIDATION
    // ──────────────────────────────────────────────

    private boolean isPassableSquareAt(int targetRow, int targetCol) {
        // Applies the same side rule as isPassableSquare, but to its arguments, so canMoveTo can
        // test any square without changing Board.targetRow or Board.targetCol.
        if (side == 0) {
            if (targetCol == 0 || (targetCol == 8 && (targetRow == 0 || targetRow == 7)))
                return false;
        } else {
            if (targetCol == 9 || (targetCol == 1 && (targetRow == 0 || targetRow == 7)))
                return false;
        }
        return true;
    }

    /**
     * Checks only the square: it is in the 8 by 10 grid, passable for this side, not the piece's
     * own square, and empty or holding an allowed partner. It ignores distance and rotate mode, so
     * it can return true for squares that tryMove would refuse.
     */
    public boolean canMoveTo(int targetRow, int targetCol) {
        if (Board.pieces == null)
            return false;
        if (targetRow < 0 || targetRow > 7)
            return false;
        if (targetCol < 0 || targetCol > 9)
            return false;
        if (!isPassableSquareAt(targetRow, targetCol))
            return false;
        // This check is needed for kind 2: its own square holds a kind-2 piece, so the merge check
        // below would otherwise accept it.
        if (targetRow == row && targetCol == col)
            return false;

        if (Board.pieces[targetRow][targetCol] == null)
            return true;

        // Mirrors the swap rule in tryMove: kind 1 may target a kind 3, 2 or 6 piece of either
        // side.
        if (kind == 1 && (Board.pieces[targetRow][targetCol].kind == 3
                || Board.pieces[targetRow][targetCol].kind == 2
                || Board.pieces[targetRow][targetCol].kind == 6)) {
            return true;
        }

        // Mirrors the merge rule in tryMove. Every other occupied square is refused.
        if (kind == 2 && Board.pieces[targetRow][targetCol].kind == 2) {
            return true;
        }

        return false;
    }
}
