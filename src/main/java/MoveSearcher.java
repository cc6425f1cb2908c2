/**
 * AI move searcher that runs in a separate thread.
 * <p>
 * Thread safety: {@link #cancelled} is checked periodically during the search.
 * When another thread sets it to {@code true}, the search stops
 * and sets {@link #searching} to {@code false}. The {@link #searching} flag
 * is used by the main game loop to know when the AI move is ready.
 */
public final class MoveSearcher implements Runnable {
    /** Set to true during search; set to false when search completes. */
    public static volatile boolean searching;
    public static Thread worker;
    /** Set to true to abort the search in progress. */
    public static volatile boolean cancelled = false;

    // Best move found so far by the search worker
    public static int bestFromRow;
    public static int bestFromCol;
    public static int bestToRow;
    public static int bestToCol;
    /** Direction the moving piece is given for the best move. */
    public static int bestFacing;
    public static boolean bestTurnOrSplit;
    /** Current move score (updated during search). */
    public static int score;
    /** Highest score found so far. */
    public static int bestScore;

    /** Number of searches started. */
    public static int searchCount;

    /** Number of threat rays counted during evaluation. */
    public static int rayCount = 0;

    /**
     * Starts a new search in a background thread.
     */
    public MoveSearcher() {
        // Both flags are set before the worker starts, so the main loop sees an active,
        // uncancelled search as soon as the constructor returns.
        searching = true;
        cancelled = false;
        ++searchCount;
        // The best score starts below every move score, so the first legal move is recorded even
        // when every move scores far below zero.
        bestScore = Integer.MIN_VALUE;

        // The worker runs this instance's run(), but all search state is static, so only one
        // search at a time can use these fields safely.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Main thread entry point. Runs the search and, unless cancelled,
     * commits the best move found.
     */
    @Override
    public final void run() {
        // searchComputerMoves always returns true, whether it finishes, is cancelled or hits an
        // exception, so its result is not checked.
        searchComputerMoves();
        // A cancelled search leaves the board unchanged and only clears the searching flag.
        if (cancelled) {
            searching = false;
            return;
        }
        // Whatever move was last recorded is committed here, including after a search ended by an
        // exception.
        commitBest();
        // This is cleared only after commitBest, so the main loop never sees a finished search
        // before the Board fields are set.
        searching = false;
    }

    /**
     * Outputs the best found move by setting the Board pointer values.
     * The main game loop will see these values.
     */
    public static void commitBest() {
        // The from-square is looked up again at commit time, so it must still hold the piece that
        // was searched.
        Board.selected = Board.pieces[bestFromRow][bestFromCol];
        Board.targetRow = bestToRow;
        Board.targetCol = bestToCol;
        Board.turnOrSplit = bestTurnOrSplit;
        // The recorded direction is applied before tryMove, because a rotation move is stored as
        // the same square with a new direction.
        Board.selected.facing = bestFacing;
        // If the board rejects the committed move, the only reaction is a sound, and only when
        // hints are enabled.
        if (!Board.selected.tryMove()) {
            if (Board.hintEnabled) {
                Assets.soundPlayer.requestTrack(36);
            }
        }
    }

    // -------------------------------------------------------------------
    // Search over the pieces that are not on the current side
    // -------------------------------------------------------------------


    /**
     * Iterates all pieces not on the current side and tries every move to
     * an adjacent square, plus rotations in place.
     *
     * @return true when finished, cancelled or interrupted by an exception
     */
    private static boolean searchComputerMoves() {
        try {
            // Rows and columns are scanned from the highest index down. With equal scores, a later
            // move replaces the best only if it scores strictly higher, so ties go to the first
            // move found in this order.
            for (int row = Board.pieces.length - 1; row >= 0; --row) {
                for (int col = Board.pieces[row].length - 1; col >= 0; --col) {
                    if (cancelled) return true;
                    if (Board.pieces[row][col] != null && Board.pieces[row][col].side != Board.currentSide) {
                        // The thread yields once per candidate piece to give the game loop time
                        // while the search runs.
                        Thread.yield();
                        Board.selected = Board.pieces[row][col];

                        // Try moving to nearby squares (within 1 cell)
                        for (int targetRow = Board.pieces[row][col].row-1; targetRow <= Board.pieces[row][col].row+1; targetRow++) {
                            if (cancelled) return true;
                            // Target rows are limited to 0..7 and columns to 0..9, the board
                            // bounds this search assumes.
                            if (targetRow >= 0 && targetRow <= 7) {
                                for (int targetCol = Board.pieces[row][col].col-1; targetCol <= Board.pieces[row][col].col+1; targetCol++) {
                                    if (cancelled) return true;
                                    if (targetCol < 0 || targetCol > 9) continue;
                                    Board.targetRow = targetRow;
                                    Board.targetCol = targetCol;
                                    Board.selected = Board.pieces[row][col];

                                    // If the target is the piece's own square, the piece rotates
                                    // instead of moving.
                                    if (targetRow == Board.pieces[row][col].row && targetCol == Board.pieces[row][col].col) {
                                        // Same cell: rotate the piece
                                        if (Board.pieces[row][col].kind == 3) {
                                            // Try both rotations
                                            Board.pieces[row][col].turnRight();
                                            // The sprite frame is updated after each turn so the
                                            // rotated state matches what scoreMove evaluates.
                                            Board.pieces[row][col].updateFrame();
                                            Board.turnOrSplit = true;
                                            Board.selected = Board.pieces[row][col];
                                            Board.targetRow = targetRow;
                                            Board.targetCol = targetCol;
                                            // A true result means the move already ended the
                                            // search, so it is passed straight up to stop all
                                            // loops.
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, true)) return true;
                                            // The second try turns left after the earlier right
                                            // turn, so it is applied to the direction left by the
                                            // first attempt.
                                            Board.pieces[row][col].turnLeft();
                                            Board.pieces[row][col].updateFrame();
                                            Board.turnOrSplit = true;
                                            Board.selected = Board.pieces[row][col];
                                            Board.targetRow  = targetRow;
                                            Board.targetCol  = targetCol;
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, true)) return true;
                                        } else if (Board.pieces[row][col].kind == 1 ||
                                                   Board.pieces[row][col].kind == 5) {
                                            Board.pieces[row][col].turnRight();
                                            Board.pieces[row][col].updateFrame();
                                            Board.turnOrSplit = true;
                                            Board.selected = Board.pieces[row][col];
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, true)) return true;
                                        }
                                    } else {
                                        // Different cell: check the target
                                        Board.turnOrSplit = false;
                                        // A kind-6 piece moving to an empty square is tried twice,
                                        // first with moveFlag false and then true.
                                        if (Board.pieces[targetRow][targetCol] == null) {
                                            Board.turnOrSplit = false;
                                            Board.selected = Board.pieces[row][col];
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, false)) return true;
                                            if (Board.pieces[row][col].kind == 6) {
                                                Board.turnOrSplit = true;
                                                Board.selected = Board.pieces[row][col];
                                                if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, true)) return true;
                                            }
                                        } else if (Board.pieces[row][col].kind == 1 &&
                                                   (Board.pieces[targetRow][targetCol].kind == 3 ||
                                                    Board.pieces[targetRow][targetCol].kind == 2 ||
                                                    Board.pieces[targetRow][targetCol].kind == 6)) {
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, false)) return true;
                                        } else if (Board.pieces[row][col].kind == 2 &&
                                                   Board.pieces[targetRow][targetCol].kind == 2) {
                                            if (scoreMove(Board.pieces[row][col], Board.pieces[row][col].facing, targetRow, targetCol, false)) return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return true;
        }
        return true;
    }



    /**
     * Saves the best scoring move found so far.
     *
     * @param fromRow source row of the piece
     * @param fromCol source column of the piece
     * @param facing  direction of the piece
     * @param toRow   target row
     * @param toCol   target column
     * @param turnOrSplit move flag
     */
    private static void recordBest(int fromRow, int fromCol, int facing, int toRow, int toCol, boolean turnOrSplit) {
        // The global score from the finished evaluation is copied, so this must be called before
        // score is reset for the next move.
        bestScore = score;
        bestFromRow = fromRow;
        bestFromCol = fromCol;
        bestToRow = toRow;
        bestToCol = toCol;
        bestFacing  = facing;
        bestTurnOrSplit  = turnOrSplit;
    }

    /**
     * Attempts a single move and scores it.
     * If the threat scoring ends the search, the move is recorded and true is returned.
     * Otherwise the replies are evaluated and the move is recorded if it beats the best score.
     *
     * @param piece  the piece to move
     * @param facing current facing direction
     * @param toRow  target row
     * @param toCol  target column
     * @param turnOrSplit move flag
     * @return true if the search can stop with this move, false otherwise
     */
    private static boolean scoreMove(Piece piece, int facing, int toRow, int toCol, boolean turnOrSplit) {
        // The source square is read after Board.selected is set, because tryMove changes the
        // piece's row and col.
        Board.selected = piece;
        Board.targetRow = toRow;
        Board.targetCol = toCol;
        int srcRow = Board.selected.row;
        int srcCol = Board.selected.col;
        if (Board.selected.tryMove()) {
            // Score is one shared field. It collects this move's terms plus every reply penalty
            // from searchReplies before the comparison with bestScore.
            score = 0; // reset score for new move

            Board.clearBeams();
            // The evaluation is done from the point of view of the side that just moved.
            Board.traceLaser(Board.lastSide);

            // Late-game score based on the offset from the current side's king
            if ((piece.kind == 1 || piece.kind == 5 || piece.kind == 3) &&
                Board.difficulty != 0 && Board.history.size() > 40) {

                int kingRow = (Board.currentSide == 0) ? Board.king0.row : Board.king1.row;
                int kingCol = (Board.currentSide == 0) ? Board.king0.col : Board.king1.col;
                // This is signed, not absolute: (piece.row - kingRow) + (piece.col - kingCol). For
                // example, with the king at (2,3) and the piece at (4,6), dist = 5 and score gains 295.
                int dist = ((kingRow - piece.row) * -1) + ((kingCol - piece.col) * -1);
                score += 300 - dist;
            }

            rayCount = 0;
            // rayCount is reset above because scoreThreats only adds to it.
            if (scoreThreats()) {
                // A kind-0 piece of the current side is threatened; no deeper search needed
                Board.undoMove();
                recordBest(srcRow, srcCol, facing, toRow, toCol, turnOrSplit);
                // Returning true here ends the whole search with this move.
                return true;
            }
            // A move that leaves no non-zero-length threat dot anywhere is pushed far down.
            if (rayCount == 0) {
                // No threat rays at all after this move
                score -= 30000;
            }
            // Reply penalties are added to the same score before the comparison below.
            searchReplies();

            Board.undoMove();
            // Only a strictly greater score replaces the best.
            if (score > bestScore) {
                recordBest(srcRow, srcCol, facing, toRow, toCol, turnOrSplit);
            }
        }
        return false;
    }

    /**
     * Scores all threat rays on the board.
     * Occupied squares are scored by the occupant's kind and side;
     * empty squares are scored by distance to a king late in the game, or by 1 otherwise.
     *
     * @return true if a kind-0 piece of the current side is threatened
     */
    private static boolean scoreThreats() {
        for (int row = Board.pieces.length - 1; row >= 0; --row) {
            for (int col = Board.pieces[row].length - 1; col >= 0; --col) {
                if (Board.pieces[row][col] != null) {
                    for (int direction = 0; direction <= 3; ++direction) {
                        // Dots whose end equals their start have zero length and are ignored.
                        if (Board.pieces[row][col].rays[direction] != null &&
                            (Board.pieces[row][col].rays[direction].endRow != Board.pieces[row][col].rays[direction].startRow ||
                             Board.pieces[row][col].rays[direction].endCol != Board.pieces[row][col].rays[direction].startCol)) {

                            rayCount++;

                            if (Board.pieces[row][col].rays[direction].hitPiece() != null) {
                                Piece target = Board.pieces[row][col].rays[direction].hitPiece();
                                if (target.kind == 0) {
                                    if (target.side == Board.currentSide) {
                                        // A threatened kind-0 piece of the current side returns at
                                        // once, so later rays are not counted.
                                        score += 1000000;
                                        return true;
                                    }
                                    score -= 1500000;
                                } else if (target.kind == 3) {
                                    if (target.side == Board.currentSide) score += 10000;
                                    else score -= 15000;
                                } else if (target.kind == 2) {
                                    if (target.side == Board.currentSide) score += 5000;
                                    else score -= 14000;
                                } else if (target.kind == 6) {
                                    if (target.side == Board.currentSide) score += 6000;
                                    else score -= 13000;
                                }
                            } else if (Board.difficulty == 0 || Board.history.size() < 40) {
                                score += 1;
                            } else {
                                // Empty square: score based on distance to the king
                                int kingRow, kingCol;
                                if (Board.currentSide == 0) {
                                    kingRow = Board.king0.row;
                                    kingCol = Board.king0.col;
                                } else {
                                    kingRow = Board.king1.row;
                                    kingCol = Board.king1.col;
                                }
                                int closest = 0;
                                // Types 1 and 3 compare columns first and types 2 and 0 compare
                                // rows. Any other type leaves closest at 0 and adds 10.
                                if (Board.pieces[row][col].rays[direction].direction == 1 ||
                                    Board.pieces[row][col].rays[direction].direction == 3) {
                                    if (kingCol != Board.pieces[row][col].rays[direction].startCol) {
                                        // This is the signed offset kingCol - startCol, not a distance.
                                        // For example, kingCol = 5 and startCol = 2 give 3.
                                        closest = ((Board.pieces[row][col].rays[direction].startCol - kingCol) * -1);
                                    } else {
                                        int startOffset = (Board.pieces[row][col].rays[direction].startRow - kingRow) * -1;
                                        int endOffset = (Board.pieces[row][col].rays[direction].endRow - kingRow) * -1;
                                        // The larger of kingRow - startRow and kingRow - endRow is
                                        // kept. For example, kingRow = 4, start 1 and end 3 give
                                        // max(3, 1) = 3, so score gains 7.
                                        if (startOffset < endOffset) startOffset = endOffset;
                                        closest = startOffset;
                                    }
                                } else if (Board.pieces[row][col].rays[direction].direction == 2 ||
                                           Board.pieces[row][col].rays[direction].direction == 0) {
                                    if (kingRow != Board.pieces[row][col].rays[direction].startRow) {
                                        closest = ((Board.pieces[row][col].rays[direction].startRow - kingRow) * -1);
                                    } else {
                                        int startOffset = (Board.pieces[row][col].rays[direction].startCol - kingCol) * -1;
                                        int endOffset = (Board.pieces[row][col].rays[direction].endCol - kingCol) * -1;
                                        if (startOffset < endOffset) startOffset = endOffset;
                                        closest = startOffset;
                                    }
                                }
                                // Closer squares (smaller closest) give more. A negative offset
                                // gives more than 10.
                                score += 10 - closest;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------
    // Replies of the current side's pieces (for evaluation only)
    // -------------------------------------------------------------------

    /**
     * Iterates the current side's pieces and tries their moves for evaluation.
     *
     * @return true when finished, cancelled or interrupted by an exception
     */
    private static boolean searchReplies() {
        try {
            for (int row = Board.pieces.length - 1; row >= 0; --row) {
                // Cancellation is checked at each row, column and target row, so a cancel is seen
                // within a few scoreReply calls.
                if (cancelled) return true;
                for (int col = Board.pieces[row].length - 1; col >= 0; --col) {
                    if (cancelled) return true;
                    if (Board.pieces[row][col] != null && Board.pieces[row][col].side == Board.currentSide) {
                        Thread.yield();
                        Board.selected = Board.pieces[row][col];

                        for (int targetRow = Board.pieces[row][col].row-1; targetRow <= Board.pieces[row][col].row+1; targetRow++) {
                            if (cancelled) return true;
                            if (targetRow < 0 || targetRow > 7) continue;
                            for (int targetCol = Board.pieces[row][col].col-1; targetCol <= Board.pieces[row][col].col+1; targetCol++) {
                                if (targetCol < 0 || targetCol > 9) continue;
                                Board.targetRow = targetRow;
                                Board.targetCol = targetCol;
                                Board.selected = Board.pieces[row][col];

                                // Kinds 0, 2 and 6 are skipped before the target is checked, so
                                // the kind-2 and kind-6 branches below never run in this method.
                                if (Board.selected.kind == 0 ||
                                    Board.selected.kind == 2 ||
                                    Board.selected.kind == 6) {
                                    continue; // these kinds are not tried here
                                }

                                if (targetRow == Board.pieces[row][col].row && targetCol == Board.pieces[row][col].col) {
                                    if (Board.pieces[row][col].kind == 3) {
                                        Board.pieces[row][col].turnRight();
                                        Board.pieces[row][col].updateFrame();
                                        Board.turnOrSplit = true;
                                        Board.selected = Board.pieces[row][col];
                                        // scoreReply always returns false, so these early returns
                                        // happen only through cancellation or an exception.
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                        Board.pieces[row][col].turnLeft();
                                        Board.pieces[row][col].updateFrame();
                                        Board.turnOrSplit = true;
                                        Board.selected = Board.pieces[row][col];
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                    } else if (Board.pieces[row][col].kind == 1 ||
                                               Board.pieces[row][col].kind == 5) {
                                        // Unlike searchComputerMoves, this rotation does not call
                                        // updateFrame before trying the move.
                                        Board.pieces[row][col].turnRight();
                                        Board.turnOrSplit = true;
                                        Board.selected = Board.pieces[row][col];
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                    }
                                }
                                else {
                                    Board.turnOrSplit = false;
                                    if (Board.pieces[targetRow][targetCol] == null) {
                                        Board.turnOrSplit = false;
                                        Board.selected = Board.pieces[row][col];
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                        if (Board.pieces[row][col].kind == 6) {
                                            Board.turnOrSplit = true;
                                            Board.selected = Board.pieces[row][col];
                                            if (scoreReply(Board.pieces[row][col])) return true;
                                        }
                                    } else if (Board.pieces[row][col].kind == 1 &&
                                               (Board.pieces[targetRow][targetCol].kind == 3 ||
                                                Board.pieces[targetRow][targetCol].kind == 2 ||
                                                Board.pieces[targetRow][targetCol].kind == 6)) {
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                    } else if (Board.pieces[row][col].kind == 2 &&
                                               Board.pieces[targetRow][targetCol].kind == 2) {
                                        if (scoreReply(Board.pieces[row][col])) return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return true;
        }
        return true;
    }

    /**
     * Scores a reply move of the current side (penalties for positions where
     * the opponent's pieces come under threat are subtracted).
     *
     * @param piece the piece to move
     * @return always false
     */
    private static boolean scoreReply(Piece piece) {
        Board.selected = piece;
        if (Board.selected.tryMove()) {
            Board.clearBeams();
            // The side is set to the current side, the reverse of scoreMove, so threats are seen
            // from the replying side.
            Board.traceLaser(Board.currentSide);

            // Late-game penalty based on the offset from king1
            if ((piece.kind == 1 || piece.kind == 5 || piece.kind == 3) &&
                Board.difficulty != 0 && Board.history.size() > 40) {

                int kingRow = 0, kingCol = 0;
                // King1 is used whatever the current side is.
                if (Board.currentSide == 0) { } // both sides use king1 here
                kingRow = Board.king1.row;
                kingCol = Board.king1.col;
                // This is the same signed offset as in scoreMove. For example, king1 at (2,3) and
                // the piece at (4,6) give dist = 5, so score drops by 15.
                int dist = ((kingRow - piece.row) * -1) + ((kingCol - piece.col) * -1);

                score -= 20 - dist;
            }

            // Penalties are subtracted from the shared score of the candidate move being
            // evaluated.
            scoreReplyThreats();

            // Every reply is undone, so the candidate move stays on the board for the next reply.
            Board.undoMove();
        }
        return false;
    }

    /**
     * Scores threat rays after a reply move: pieces not on the current side
     * under threat are penalised, and empty squares are scored by distance
     * to king1 late in the game, or by 1 otherwise.
     *
     * @return always false
     */
    private static boolean scoreReplyThreats() {
        for (int row = Board.pieces.length - 1; row >= 0; --row) {
            for (int col = Board.pieces[row].length - 1; col >= 0; --col) {
                if (Board.pieces[row][col] != null) {
                    for (int direction = 0; direction <= 3; ++direction) {
                        if (Board.pieces[row][col].rays[direction] != null &&
                            (Board.pieces[row][col].rays[direction].endRow != Board.pieces[row][col].rays[direction].startRow ||
                             Board.pieces[row][col].rays[direction].endCol != Board.pieces[row][col].rays[direction].startCol)) {

                            if (Board.pieces[row][col].rays[direction].hitPiece() == null) {
                                // This branch checks for game mode 2, while scoreThreats checks
                                // for mode 0, so the two passes can score empty squares
                                // differently.
                                if (Board.difficulty != 2 || Board.history.size() < 40) {
                                    score += 1;
                                } else {
                                    // Penalty for empty threat squares near the king
                                    if (Board.currentSide == 0) { } // both sides use king1 here
                                    int kingRow = Board.king1.row;
                                    int kingCol = Board.king1.col;
                                    int closest = 0;
                                    if (Board.pieces[row][col].rays[direction].direction == 1 ||
                                        Board.pieces[row][col].rays[direction].direction == 3) {
                                        if (kingCol != Board.pieces[row][col].rays[direction].startCol) {
                                            closest = ((Board.pieces[row][col].rays[direction].startCol - kingCol) * -1);
                                        } else {
                                            int startOffset = (Board.pieces[row][col].rays[direction].startRow - kingRow) * -1;
                                            int endOffset = (Board.pieces[row][col].rays[direction].endRow - kingRow) * -1;
                                            if (startOffset < endOffset) startOffset = endOffset;
                                            closest = startOffset;
                                        }
                                    } else if (Board.pieces[row][col].rays[direction].direction == 2 ||
                                               Board.pieces[row][col].rays[direction].direction == 0) {
                                        if (kingRow != Board.pieces[row][col].rays[direction].startRow) {
                                            closest = ((Board.pieces[row][col].rays[direction].startRow - kingRow) * -1);
                                        } else {
                                            int startOffset = (Board.pieces[row][col].rays[direction].startCol - kingCol) * -1;
                                            int endOffset = (Board.pieces[row][col].rays[direction].endCol - kingCol) * -1;
                                            if (startOffset < endOffset) startOffset = endOffset;
                                            closest = startOffset;
                                        }
                                    }
                                    // Up to 20 is subtracted per empty square. A square with
                                    // closest 0 costs 20.
                                    score -= 20 - closest;
                                }
                            } else {
                                Piece target = Board.pieces[row][col].rays[direction].hitPiece();
                                if (target.kind == 0) {
                                    // Only pieces not on the current side are penalised here. A
                                    // threatened kind-0 piece costs 2,500,000, more than any other
                                    // term.
                                    if (target.side != Board.currentSide) score -= 2500000;
                                } else if (target.kind == 3) {
                                    if (target.side != Board.currentSide) score -= 15000;
                                } else if (target.kind == 2) {
                                    if (target.side != Board.currentSide) score -= 14000;
                                } else if (target.kind == 6) {
                                    if (target.side != Board.currentSide) score -= 13000;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
