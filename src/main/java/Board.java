import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static board state, drawing and game rules. The board has 8 rows and 10 columns of 20-px
 * squares; boardX and boardY are the centre of square (0, 0).
 */
public final class Board {
    /**
     * Indexed [row][col], 8 × 10; null is an empty square.
     */
    public static Piece[][] pieces;
    public static Piece selected;
    public static int targetRow;
    public static int targetCol;
    public static boolean turnOrSplit;
    public static int cursorRow;
    public static int cursorCol;
    public static Piece focusPiece;
    public static boolean ghostMode;
    public static boolean hasMoved;
    public static int phaseFrames;
    public static int spareIndex;
    public static int localSide;
    public static int currentSide;
    public static int lastSide;
    public static Piece king0;
    public static Piece king1;
    public static Piece lastMovedPlayer;
    public static Piece lastMovedEnemy;
    public static Vector history = new Vector();
    public static boolean hintEnabled;
    public static int difficulty;
    public static int beamCount;
    /**
     * 0 choosing a move, 1 computer searching, 4 beam shown, 5 hits animating, 6 game over, 7 game
     * menu.
     */
    public static int phase;
    public static int boardX;
    public static int boardY;
    public static AnimatedSprite beamSprite;
    public static AnimatedSprite bannerSprite;
    public static AnimatedSprite bannerSpriteAlt;
    public static AnimatedSprite digitSprite;
    public static AnimatedSprite pieceIconSprite;
    /** A picture of the board, drawn behind the menus and while the computer searches. */
    public static Image cachedBoard;
    /** Square markers: 0 cursor, 1 picked piece, 2 legal target, 3 move marker of the editor. */
    public static Image[] cachedTiles = new Image[4];
    /**
     * The same array as cachedTiles, so release clears the markers too, and markSquare builds them
     * again.
     */
    public static Image[] cursorImages = cachedTiles;
    public static int layoutIndex;
    public static int chosenDifficulty;
    public static int gameLayout;
    public static int boardStyle;
    /** Set while a Bluetooth game is prepared or played. */
    public static boolean bluetoothGame;
    /** Set while the options are opened from a running game. */
    public static boolean optionsFromGame;
    public static boolean returningFromOptions;
    public static int tutorialPage;
    public static int tutorialPageFrames;
    public static int linkWaitFrames;
    public static BluetoothServer btServer;
    public static BluetoothClient btClient;
    public static final int[] styleNames = {151, 152, 153};
    public static final int[] styleBoardImages = {13, 32, 33};
    public static final int[] stylePieceImages = {11, 30, 31};
    public static final int[] layoutNames = {79, 80, 81, 82, 83, 84, 85, 86, 116, 117, 118, 1, 13};
    public static final int[] layoutDescriptions = {87, 88, 89, 90, 91, 92, 93, 94, 119, 119, 119};
    public static final int[] difficultyNames = {95, 96, 97};
    public static final int[] difficultyDescriptions = {98, 99, 100};
    /**
     * Layouts of 26 pieces, each {kind, facing, row, col, side}; kind -1 is an empty entry. 0..7
     * are the standard layouts, 8..10 the editor's, 11 the game to continue, 12 the tutorial's.
     */
    public static byte[][][] layouts = new byte[13][26][5];

    static {
        // Runs before the static blocks below, in textual order. Every entry they do not fill
        // stays empty (kind -1).
        for (int board = 0; board < layouts.length; ++board) {
            for (int row = 0; row < 26; ++row) {
                layouts[board][row][0] = -1;
            }
        }
    }

    /** A width × height image of one ARGB colour, translucent when alpha is set. */
    public static Image createPanelImage(int width, int height, int argb, boolean alpha) {
        // A 20 × 20 marker takes 400 pixels.
        int[] rgb = new int[width * height];
        for (int index = rgb.length - 1; index >= 0; --index) {
            rgb[index] = argb;
        }
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    // The panel is the screen's overlayImage.
    public static void drawPanel(Graphics graphics, int x, int y, int anchor) {
        if (Assets.overlayImage != null) {
            graphics.drawImage(Assets.overlayImage, x, y, anchor);
        }
    }

    public static int getPanelWidth() {
        return Assets.overlayImage == null ? 0 : Assets.overlayImage.getWidth();
    }

    public static int getPanelHeight() {
        return Assets.overlayImage == null ? 0 : Assets.overlayImage.getHeight();
    }

    // Milliseconds as m:ss, or h:mm:ss from one hour up.
    public static String formatTime(long time) {
        long seconds = time / 1000L;
        StringBuffer buffer = new StringBuffer();
        if (seconds >= 3600L) {
            buffer.append(seconds / 3600L).append(':');
            // Example: 3725000 ms gives "1:02:05"; 65000 ms gives "1:05".
            appendTwoDigits(buffer, seconds / 60L % 60L);
        } else {
            buffer.append(seconds / 60L);
        }
        buffer.append(':');
        appendTwoDigits(buffer, seconds % 60L);
        return buffer.toString();
    }

    private static void appendTwoDigits(StringBuffer buffer, long value) {
        if (value < 10L) {
            buffer.append('0');
        }
        buffer.append(value);
    }

    // The menus start outside any game.
    public static void clearGameFlags() {
        optionsFromGame = false;
        bluetoothGame = false;
        returningFromOptions = false;
    }

    // Places the board in the middle of the screen.
    public static void placeBoard() {
        // The grid spans boardX - 10 .. boardX + 190 and boardY - 10 .. boardY + 150, so its
        // middle (boardX + 90, boardY + 70) falls on the screen's centre.
        boardX = Assets.centerX - 90;
        boardY = Assets.centerY - 70;
    }

    // Closes the Bluetooth server, if one runs.
    public static void stopServer() {
        if (btServer != null) {
            btServer.stop();
        }
    }

    // Closes the Bluetooth client, if one runs.
    public static void stopClient() {
        if (btClient != null) {
            btClient.stop();
        }
    }

    /** Starts the turn of the side to move again; a search in progress is dropped. */
    public static void startTurn() {
        cancelSearch();
        // Only a turn still being chosen or searched is restarted. Beams, hits and the end screen
        // are left alone.
        if (phase <= 1) {
            putBack();
            selected = null;
            turnOrSplit = false;
            phase = 0;
        }
    }

    private static void cancelSearch() {
        // Marks the search cancelled and waits for its thread to end before the board is touched.
        if (MoveSearcher.searching) {
            MoveSearcher.cancelled = true;
            try {
                MoveSearcher.worker.join();
            } catch (Exception ignored) {
            }
        }
    }

    // Frees the board's images and sprites and ends the Bluetooth links and the search.
    public static void release() {
        cancelSearch();
        stopServer();
        stopClient();
        cachedBoard = null;
        for (int index = 0; index < cachedTiles.length; ++index) {
            cachedTiles[index] = null;
        }
        beamSprite = null;
        bannerSprite = null;
        bannerSpriteAlt = null;
        digitSprite = null;
        pieceIconSprite = null;
    }

    // Clears the game state.
    public static void reset() {
        pieces = null;
        selected = null;
        focusPiece = null;
        king0 = null;
        king1 = null;
        history.removeAllElements();
        btServer = null;
        btClient = null;
        optionsFromGame = false;
        bluetoothGame = false;
    }

    // ---- The game ----

    /** The standard layouts: side 0's 13 pieces as {kind, facing, row, col}; side 1 mirrors them. */
    private static final byte[][] standardLayouts = {{0, 0, 7, 4, 6, 0, 7, 3, 6, 0, 7, 5, 1, 0, 4, 4, 1, 1, 4, 5, 5, 0, 5, 5, 3, 3, 5, 9, 3, 1, 7, 6, 3, 0, 6, 7, 3, 2, 4, 2, 3, 3, 3, 2, 3, 1, 6, 2, 3, 3, 3, 9},
        {0, 0, 7, 5, 6, 0, 7, 4, 6, 0, 6, 5, 1, 1, 5, 3, 1, 0, 5, 6, 5, 1, 4, 4, 3, 3, 6, 9, 3, 1, 7, 6, 3, 2, 7, 3, 3, 3, 6, 2, 3, 0, 4, 7, 3, 1, 3, 1, 3, 2, 5, 1},
        {0, 0, 7, 4, 6, 0, 6, 3, 6, 0, 6, 5, 1, 0, 4, 3, 1, 1, 4, 6, 5, 0, 4, 5, 3, 3, 4, 9, 3, 1, 5, 8, 3, 2, 3, 1, 3, 3, 5, 2, 3, 0, 7, 7, 3, 1, 6, 1, 3, 3, 3, 8},
        {0, 0, 7, 6, 6, 0, 7, 5, 6, 0, 7, 7, 1, 1, 6, 4, 1, 0, 6, 8, 5, 1, 5, 6, 3, 0, 4, 2, 3, 1, 4, 3, 3, 2, 4, 4, 3, 3, 4, 5, 3, 0, 4, 6, 3, 1, 4, 7, 3, 3, 5, 9},
        {0, 0, 7, 4, 6, 0, 7, 3, 6, 0, 6, 6, 1, 0, 5, 2, 1, 1, 5, 7, 5, 0, 6, 4, 3, 3, 6, 9, 3, 1, 6, 1, 3, 2, 7, 7, 3, 3, 5, 4, 3, 0, 5, 5, 3, 2, 4, 8, 3, 3, 4, 1},
        {0, 0, 7, 4, 6, 0, 6, 3, 6, 0, 6, 5, 1, 0, 5, 1, 1, 1, 5, 8, 5, 0, 7, 6, 3, 1, 5, 2, 3, 2, 5, 3, 3, 3, 5, 4, 3, 0, 5, 6, 3, 1, 5, 7, 3, 3, 6, 9, 3, 2, 7, 2},
        {0, 0, 7, 5, 6, 0, 7, 4, 6, 0, 7, 6, 1, 0, 3, 3, 1, 1, 5, 5, 5, 1, 4, 2, 3, 0, 6, 1, 3, 1, 5, 3, 3, 2, 4, 4, 3, 3, 6, 7, 3, 0, 5, 8, 3, 3, 3, 9, 3, 2, 6, 3},
        {0, 0, 7, 4, 6, 0, 6, 4, 6, 0, 7, 5, 1, 1, 6, 2, 1, 0, 6, 7, 5, 0, 3, 4, 3, 0, 5, 9, 3, 2, 4, 1, 3, 3, 4, 8, 3, 1, 5, 3, 3, 2, 5, 6, 3, 1, 7, 7, 3, 2, 7, 2}};

    static {
        // The twin of a piece stands on (7 - row, 9 - col), turned half round.
        for (int board = 0; board < standardLayouts.length; ++board) {
            for (int index = 0; index < 13; ++index) {
                byte[] piece = layouts[board][index];
                byte[] twin = layouts[board][index + 13];
                for (int field = 0; field < 4; ++field) {
                    // Each standard layout holds 13 pieces × 4 bytes = 52 values. Side stays 0
                    // from array creation.
                    piece[field] = standardLayouts[board][index * 4 + field];
                }
                twin[0] = piece[0];
                // Example: {3, 3, 5, 9} gives the twin {3, 1, 2, 0, 1}.
                twin[1] = (byte) ((piece[1] + 2) % 4);
                twin[2] = (byte) (7 - piece[2]);
                twin[3] = (byte) (9 - piece[3]);
                twin[4] = 1;
            }
        }
    }

    /** The tutorial's layout 12: {kind, facing, row, col, side}; a mirror at (5, 8) waits for its move. */
    private static final byte[][] tutorialLayout = {{0, 0, 7, 4, 0}, {6, 0, 7, 3, 0}, {1, 0, 6, 6, 0}, {5, 0, 6, 2, 0}, {3, 0, 5, 8, 0},
        {0, 2, 0, 5, 1}, {6, 2, 0, 6, 1}, {1, 2, 1, 3, 1}, {5, 2, 1, 7, 1}, {3, 2, 2, 1, 1}, {6, 2, 5, 3, 1}};
    /** The square each tutorial page points at, as row * 10 + col, or -1. */
    private static final int[] tutorialSquares = {-1, 74, 58, 66, 62, 73, 58, 59, -1};

    static {
        for (int index = 0; index < tutorialLayout.length; ++index) {
            // Layout 12 uses the 11 tutorial entries; the other 15 stay empty.
            layouts[12][index] = tutorialLayout[index];
        }
    }

    /** The beam of the side that fired last, from its corner: side 0 up column 9, side 1 down column 0. */
    private static Ray laser;
    private static Vector hits = new Vector();
    private static long lastTick;
    private static long gameTime;
    /**
     * -1 on a draw.
     */
    private static int winner;
    /** The other phone's move, kept until its turn comes. */
    private static String pendingMove;

    // Builds the pieces of layout layoutIndex.
    public static void setupBoard() {
        pieces = new Piece[8][10];
        laser = null;
        king0 = null;
        king1 = null;
        for (int index = 0; index < 26; ++index) {
            byte[] entry = layouts[layoutIndex][index];
            if (entry[0] >= 0) {
                Piece piece = new Piece(entry[0], entry[1], entry[2], entry[3], entry[4]);
                // When two entries name one square, the later one stays. When two kings share a
                // side, the later one is kept as that side's king.
                pieces[entry[2]][entry[3]] = piece;
                if (entry[0] == 0) {
                    if (entry[4] == 0) {
                        king0 = piece;
                    } else {
                        king1 = piece;
                    }
                }
            }
        }
        // Built once per piece image. loadBoardImages clears it so it is built again.
        if (beamSprite == null) {
            beamSprite = new AnimatedSprite(Assets.images[11], BoardSpriteData.pieceRegions, BoardSpriteData.pieceParts, BoardSpriteData.pieceFrames);
        }
    }

    // An empty board; in the editor (state 13) the edited layout is emptied too.
    public static void clearBoard() {
        pieces = new Piece[8][10];
        // Only the editor empties the stored layout and keeps the change.
        if (Assets.screenState == 13) {
            for (int index = 0; index < 26; ++index) {
                layouts[layoutIndex][index][0] = -1;
            }
            khetMIDlet.myGame.persistGame(true);
        }
    }

    // Forgets the last game's moves and selection.
    public static void resetTurnState() {
        history.removeAllElements();
        hits.removeAllElements();
        pendingMove = null;
        selected = null;
        turnOrSplit = false;
        laser = null;
        beamCount = 0;
        // The game to continue (layout 11) goes on with the side that was to move.
        lastSide = gameLayout == 11 && Assets.savedGameSide == 2 ? 0 : 1;
        phase = 0;
    }

    // Sets up the game: the local side, the computer's setting and the clock.
    public static void startClock() {
        currentSide = localSide;
        gameTime = 0L;
        lastTick = System.currentTimeMillis();
        // A new game is never drawn from the old game's picture.
        cachedBoard = null;
    }

    // The beam sprite is built again by setupBoard, which startGame calls next, on the new image.
    public static void loadBoardImages() {
        Assets.loadImage(11);
        Assets.loadImage(13);
        beamSprite = null;
    }

    // The board, with its squares lined.
    public static void drawField(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Assets.screenWidth, Assets.screenHeight);
        if (Assets.images[13] != null) {
            graphics.drawImage(Assets.images[13], Assets.centerX, Assets.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(0x404040);
        for (int col = 0; col <= 10; ++col) {
            // Lines lie 10 px off the square centres. Column lines run from boardX - 10 to boardX
            // + 190, and the 8 rows span boardY - 10 to boardY + 150.
            graphics.drawLine(boardX - 10 + col * 20, boardY - 10, boardX - 10 + col * 20, boardY + 150);
        }
        for (int row = 0; row <= 8; ++row) {
            graphics.drawLine(boardX - 10, boardY - 10 + row * 20, boardX + 190, boardY - 10 + row * 20);
        }
    }

    // The pieces, and the beams while a laser fires.
    public static void drawPieces(Graphics graphics) {
        if (pieces == null) {
            return;
        }
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (pieces[row][col] != null) {
                    pieces[row][col].sprite.advanceFrame();
                    pieces[row][col].paintSprite(graphics);
                }
            }
        }
        // Beams show only in phase 4 (the beam) and 5 (hits).
        if (laser != null && (phase == 4 || phase == 5)) {
            laser.draw(graphics);
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 10; ++col) {
                    if (pieces[row][col] != null) {
                        pieces[row][col].paintRays(graphics);
                    }
                }
            }
        }
    }

    public static void drawFrame(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        // The frame covers boardX - 12 .. boardX + 191 and boardY - 12 .. boardY + 151, just
        // outside the grid lines.
        graphics.drawRect(boardX - 12, boardY - 12, 203, 163);
    }

    // Behind the menus of a running game the board stands still.
    public static void drawBoardView(Graphics graphics) {
        if (cachedBoard != null) {
            graphics.drawImage(cachedBoard, 0, 0, 0);
        } else {
            drawField(graphics);
            drawPieces(graphics);
            drawFrame(graphics);
        }
    }

    private static void cacheBoard() {
        cachedBoard = Image.createImage(Assets.screenWidth, Assets.screenHeight);
        Graphics graphics = cachedBoard.getGraphics();
        drawField(graphics);
        drawPieces(graphics);
        drawFrame(graphics);
    }

    /** The game screen: one frame of the turn that phase names. */
    public static void updateGame(Graphics graphics) {
        long now = System.currentTimeMillis();
        if (phase < 6) {
            // Each frame adds at most one second, so a long pause of the host does not run the
            // clocks on. The clocks stand still from phase 6 on (game over and menu).
            long elapsed = Math.min(now - lastTick, 1000L);
            gameTime += elapsed;
            Assets.playTime += elapsed;
            if (bluetoothGame) {
                Assets.bluetoothTime += elapsed;
            }
        }
        lastTick = now;
        // Read every frame, so a setting changed in the options applies at once. Hints are only on
        // at the first setting.
        difficulty = chosenDifficulty;
        hintEnabled = difficulty == 0;
        if (returningFromOptions) {
            returningFromOptions = false;
            cachedBoard = null;
            phase = 0;
        }
        // The side to move is 1 - lastSide. Only a local game without Bluetooth hands that side to
        // the computer.
        boolean computerToMove = !bluetoothGame && 1 - lastSide != localSide;
        // The link is polled every frame except on the end screen. False means the screen has
        // changed, so nothing of this frame is drawn.
        if (bluetoothGame && phase != 6 && !pollLink()) {
            return;
        }
        switch (phase) {
            case 0:
                if (computerToMove) {
                    // The picture is drawn during phase 1, so the board stands still while the
                    // search runs.
                    cacheBoard();
                    new MoveSearcher();
                    phase = 1;
                } else if (1 - lastSide == localSide) {
                    updateMove();
                } else if (pendingMove != null) {
                    applyMove(pendingMove);
                    pendingMove = null;
                } else if (Assets.isKeyPressed(262144)) {
                    openGameMenu();
                }
                break;
            case 1:
                if (!MoveSearcher.searching) {
                    cachedBoard = null;
                    // lastSide now names the side that just moved, so its laser fires.
                    updateFrames();
                    fire(lastSide);
                }
                break;
            case 4:
                // The beam shows for 10 frames; with no hits the turn passes at once.
                if (++phaseFrames > 10) {
                    if (hits.isEmpty()) {
                        nextTurn();
                    } else {
                        phaseFrames = 0;
                        phase = 5;
                    }
                }
                break;
            case 5:
                // Hits are removed after 45 frames, or sooner once every hit animation has
                // finished.
                if (++phaseFrames > 45 || hitsFinished()) {
                    takeHits();
                }
                break;
            case 6:
                if (Assets.isKeyPressed(196640 | 262144)) {
                    Assets.soundPlayer.requestTrack(2);
                    Assets.setState(5);
                }
                break;
            case 7:
                if (MenuCarousel.updateSelection()) {
                    if (MenuCarousel.selected == 0) {
                        phase = 0;
                    } else if (MenuCarousel.selected == 1) {
                        optionsFromGame = true;
                        Assets.setState(11);
                    } else {
                        cachedBoard = null;
                        if (bluetoothGame) {
                            // Tells the other phone that this one leaves.
                            if (localSide == 0) {
                                BluetoothServer.state = 3;
                            } else {
                                BluetoothClient.state = 3;
                            }
                        }
                        Assets.setState(5);
                    }
                } else if (Assets.isKeyPressed(262144)) {
                    Assets.soundPlayer.requestTrack(2);
                    phase = 0;
                }
                break;
            default:
                break;
        }
        if (phase == 1 || phase == 7) {
            drawBoardView(graphics);
        } else {
            drawField(graphics);
            drawPieces(graphics);
            drawFrame(graphics);
            if (phase == 0) {
                drawCursor(graphics);
            }
        }
        TextRenderer.setHighlight(1);
        if (phase == 7) {
            MenuCarousel.drawItems(graphics);
        } else if (phase == 6) {
            // Text 106 on a win, 108 on a draw (winner -1), 107 on a loss.
            TextRenderer.drawText(graphics, Assets.texts[winner == localSide ? 106 : winner < 0 ? 108 : 107], Assets.centerX, boardY - 40, Graphics.HCENTER | Graphics.VCENTER);
            TextRenderer.setHighlight(0);
            TextRenderer.drawText(graphics, Assets.texts[110], Assets.centerX, boardY + 175, Graphics.HCENTER | Graphics.VCENTER);
        } else if (phase <= 1) {
            TextRenderer.drawText(graphics, Assets.texts[phase == 1 ? 105 : 1 - lastSide == localSide ? 104 : 109], Assets.centerX, boardY - 40, Graphics.HCENTER | Graphics.VCENTER);
        }
        Assets.drawSoftKeys(graphics, phase == 0 || phase >= 6 ? 0 : -1, phase == 0 || phase == 7 ? 1 : -1);
    }

    // The local player's turn: the cursor, picking, turning, splitting and moving a piece.
    private static void updateMove() {
        updateCursor();
        if (selected != null && selected.kind == 6) {
            // 0 switches a stack between moving whole and splitting off its top piece.
            if (Assets.isKeyPressed(1)) {
                Assets.soundPlayer.requestTrack(2);
                turnOrSplit = !turnOrSplit;
            }
        } else if (selected != null) {
            if (Assets.isKeyPressed(2 | 1024)) {
                selected.turnLeft();
                turned();
            } else if (Assets.isKeyPressed(8 | 2048)) {
                selected.turnRight();
                turned();
            }
        }
        if (Assets.isKeyPressed(196640)) {
            Piece piece = pieces[cursorRow][cursorCol];
            // Picks or drops a piece when nothing is picked, or when fire lands on the picked
            // piece while it keeps its committed facing.
            if (selected == null || piece == selected && selected.facing == selected.savedFacing) {
                // Picks one of the local side's pieces, or puts the picked one back.
                putBack();
                turnOrSplit = false;
                if (piece != null && piece.side == localSide && piece != selected) {
                    Assets.soundPlayer.requestTrack(2);
                    selected = piece;
                } else {
                    selected = null;
                }
            } else {
                // A move to another square first undoes any uncommitted turn, so a move never
                // turns the piece as well.
                if (piece != selected) {
                    putBack();
                }
                targetRow = cursorRow;
                targetCol = cursorCol;
                Piece mover = selected;
                // Built before tryMove, because a successful move changes mover.row and mover.col.
                // Each field is one digit (row 0..7, col 0..9, facing 0..3). Example: a turn of
                // the piece on (7, 4) to facing 1 gives "MOVE747411", 10 characters.
                String move = "MOVE" + mover.row + mover.col + targetRow + targetCol + mover.facing + (turnOrSplit ? 1 : 0);
                if (mover.tryMove()) {
                    mover.updateFrame();
                    if (bluetoothGame) {
                        if (localSide == 0) {
                            BluetoothServer.setPendingMessage(move);
                        } else {
                            BluetoothClient.setPendingMessage(move);
                        }
                    }
                    Assets.movesMade++;
                    if (piece == mover) {
                        // A turn is the one move made on the piece's own square.
                        Assets.piecesTurned++;
                    }
                    fire(mover.side);
                } else {
                    Assets.soundPlayer.requestTrack(2);
                    // After a refused move the piece stays picked.
                    selected = mover;
                }
            }
        } else if (Assets.isKeyPressed(262144)) {
            Assets.soundPlayer.requestTrack(2);
            if (selected != null) {
                putBack();
                turnOrSplit = false;
                selected = null;
            } else {
                openGameMenu();
            }
        }
    }

    private static void openGameMenu() {
        cacheBoard();
        MenuCarousel.setRows(new int[] {101, 102, 103}, 0, Assets.centerY - 45);
        phase = 7;
    }

    /**
     * Reads this phone's Bluetooth link: the other phone's move is kept for its turn, and a
     * failure or the other phone leaving leads to the error screens. False once the game has
     * left this screen.
     */
    private static boolean pollLink() {
        String message = localSide == 0 ? btServer.pollMessage() : btClient.pollMessage();
        // No message, or an idle one, leaves the game running.
        if (message == null || message.endsWith("_IDLE")) {
            return true;
        }
        if (message.startsWith("MOVE")) {
            pendingMove = message;
            return true;
        }
        if (localSide == 0 ? !Assets.handleClientError(message) : !Assets.handleServerError(message)) {
            // The other phone left (CERRANDO_...), or sent what no step of the game sends.
            Assets.setState(message.startsWith("CERRANDO") ? 33 : localSide == 0 ? 27 : 36);
        }
        return false;
    }

    // Plays the other phone's move, "MOVE" and the digits row, col, target row, target col,
    // facing and split/turn flag, through the same rules as a local move.
    private static void applyMove(String move) {
        Piece mover = null;
        // Anything other than 10 characters is refused. A non-digit gives a value outside 0..9 and
        // fails the range check.
        if (move.length() == 10) {
            int row = move.charAt(4) - '0';
            int col = move.charAt(5) - '0';
            targetRow = move.charAt(6) - '0';
            targetCol = move.charAt(7) - '0';
            if (row >= 0 && row < 8 && col >= 0 && col < 10 && targetRow >= 0 && targetRow < 8 && targetCol >= 0 && targetCol < 10) {
                mover = pieces[row][col];
            }
        }
        // Only a piece of the other phone's side may move. Anything else leads to the error screen
        // below.
        if (mover != null && mover.side != localSide) {
            int facing = move.charAt(8) - '0';
            turnOrSplit = move.charAt(9) == '1';
            selected = mover;
            // A turn goes through the piece's own quarter turns; any other move keeps the facing.
            if (turnOrSplit && facing == (mover.facing + 1) % 4) {
                mover.turnRight();
            } else if (turnOrSplit && facing == (mover.facing + 3) % 4) {
                mover.turnLeft();
            }
            if (mover.facing == facing && mover.tryMove()) {
                mover.updateFrame();
                fire(mover.side);
                return;
            }
            // A refused move has its turn undone before the error screen.
            putBack();
            selected = null;
            turnOrSplit = false;
        }
        Assets.setState(localSide == 0 ? 27 : 36);
    }

    private static void turned() {
        Assets.soundPlayer.requestTrack(2);
        selected.updateFrame();
        // Turning back to the committed facing cancels the pending turn.
        turnOrSplit = selected.facing != selected.savedFacing;
    }

    // An uncommitted turn of the picked piece is undone.
    private static void putBack() {
        if (selected != null && selected.facing != selected.savedFacing) {
            selected.facing = selected.savedFacing;
            selected.updateFrame();
            turnOrSplit = false;
        }
    }

    private static void updateFrames() {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (pieces[row][col] != null) {
                    pieces[row][col].updateFrame();
                }
            }
        }
    }

    // Fires side's laser and keeps the pieces it hits.
    private static void fire(int side) {
        selected = null;
        turnOrSplit = false;
        clearBeams();
        traceLaser(side);
        hits.removeAllElements();
        // Every piece hit by the laser or by any ray is kept once.
        addHit(laser);
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (pieces[row][col] != null) {
                    for (int dir = 0; dir < 4; ++dir) {
                        addHit(pieces[row][col].rays[dir]);
                    }
                }
            }
        }
        Assets.soundPlayer.requestTrack(6);
        if (!hits.isEmpty()) {
            // The explosion waits for the hit animations.
            Assets.soundPlayer.waitingForHits = true;
            Assets.soundPlayer.requestTrack(4);
        }
        phaseFrames = 0;
        phase = 4;
    }

    private static void addHit(Ray ray) {
        if (ray != null && ray.hitPiece() != null && !hits.contains(ray.hitPiece())) {
            hits.addElement(ray.hitPiece());
        }
    }

    private static boolean hitsFinished() {
        for (int index = hits.size() - 1; index >= 0; --index) {
            Piece piece = (Piece) hits.elementAt(index);
            if (!piece.hitAnimating || !piece.sprite.finished) {
                return false;
            }
        }
        return true;
    }

    // A hit stack loses its top piece; any other hit piece leaves the board. A hit king ends the game.
    private static void takeHits() {
        boolean lost0 = false;
        boolean lost1 = false;
        for (int index = hits.size() - 1; index >= 0; --index) {
            Piece piece = (Piece) hits.elementAt(index);
            piece.hitAnimating = false;
            if (piece.side == localSide) {
                Assets.piecesLost++;
            } else {
                Assets.piecesDestroyed++;
            }
            if (piece.kind == 6) {
                piece.kind = 2;
            } else {
                pieces[piece.row][piece.col] = null;
                lost0 |= piece == king0;
                lost1 |= piece == king1;
            }
            piece.updateFrame();
        }
        hits.removeAllElements();
        if (lost0 || lost1) {
            // Both kings hit is a draw (-1). Otherwise the owner of the other king wins, e.g.
            // king0 hit gives winner 1.
            winner = lost0 && lost1 ? -1 : lost0 ? 1 : 0;
            endGame();
        } else {
            nextTurn();
        }
    }

    private static void nextTurn() {
        clearBeams();
        laser = null;
        phase = 0;
        // The position goes to the record store at once: a host may end without destroyApp.
        saveRunningGame();
        khetMIDlet.myGame.persistGame(true);
    }

    // Counts the finished game as the statistics' labels say and keeps them.
    private static void endGame() {
        phase = 6;
        Assets.gamesPlayed++;
        if (bluetoothGame) {
            Assets.bluetoothGames++;
            if (winner < 0) {
                Assets.bluetoothDraws++;
            } else if (winner == localSide) {
                Assets.bluetoothWins++;
            } else {
                Assets.bluetoothLosses++;
            }
        } else {
            // A finished game leaves nothing to continue.
            Assets.savedGameSide = 0;
            Assets.computerGames++;
            if (winner == localSide) {
                Assets.computerWins++;
                // A fastestWin of 0 means no win has been timed yet.
                if (Assets.fastestWin == 0L || gameTime < Assets.fastestWin) {
                    Assets.fastestWin = gameTime;
                }
                if (difficulty == 0) {
                    Assets.easyWins++;
                } else if (difficulty == 1) {
                    Assets.mediumWins++;
                } else {
                    Assets.hardWins++;
                }
            } else if (winner >= 0) {
                Assets.computerLosses++;
                if (difficulty == 0) {
                    Assets.easyLosses++;
                } else if (difficulty == 1) {
                    Assets.mediumLosses++;
                } else {
                    Assets.hardLosses++;
                }
            }
        }
        khetMIDlet.myGame.persistGame(true);
    }

    /**
     * Keeps the running game as layout 11, with the side to move in savedGameSide (1 + side) and its
     * layout and setting in savedLayout and savedDifficulty; only between turns, never mid-search.
     */
    public static void saveRunningGame() {
        // Bluetooth games are never kept. A running game is kept only in phase 0 with no search
        // running.
        if (bluetoothGame || phase != 0 || MoveSearcher.searching) {
            return;
        }
        storeBoard(11);
        // Example: side 0 moved last gives 2, so side 1 is to move. endGame writes 0, which means
        // nothing to continue.
        Assets.savedGameSide = (byte) (2 - lastSide);
        Assets.savedLayout = layoutIndex;
        Assets.savedDifficulty = chosenDifficulty;
    }

    /**
     * Layout choice: left and right run over the standard layouts and the custom ones that hold a
     * king; a Bluetooth game sends one digit, so it keeps to the standard ones.
     */
    public static void updateLayoutChoice() {
        // Layouts 11 and 12 are never offered. The do-while always ends, because each of layouts
        // 0..7 holds a king.
        int last = bluetoothGame ? 7 : 10;
        int cursor = layoutIndex;
        if (Assets.isKeyPressed(16400)) {
            do {
                layoutIndex = layoutIndex > 0 ? layoutIndex - 1 : last;
            } while (!hasKing(layoutIndex));
            MenuCarousel.selectorSprite.play(1, 0, 2);
        } else if (Assets.isKeyPressed(32832)) {
            do {
                layoutIndex = layoutIndex < last ? layoutIndex + 1 : 0;
            } while (!hasKing(layoutIndex));
            MenuCarousel.selectorSprite.play(2, 0, 2);
        }
        if (cursor != layoutIndex) {
            Assets.soundPlayer.requestTrack(2);
            setupBoard();
        }
    }

    private static boolean hasKing(int layout) {
        for (int index = 0; index < 26; ++index) {
            if (layouts[layout][index][0] == 0) {
                return true;
            }
        }
        return false;
    }

    // Setting choice: left and right run over the computer's settings.
    public static void updateDifficultyChoice() {
        if (Assets.isKeyPressed(16400)) {
            Assets.soundPlayer.requestTrack(2);
            chosenDifficulty = chosenDifficulty > 0 ? chosenDifficulty - 1 : difficultyNames.length - 1;
            MenuCarousel.selectorSprite.play(1, 0, 2);
        } else if (Assets.isKeyPressed(32832)) {
            Assets.soundPlayer.requestTrack(2);
            chosenDifficulty = chosenDifficulty < difficultyNames.length - 1 ? chosenDifficulty + 1 : 0;
            MenuCarousel.selectorSprite.play(2, 0, 2);
        }
    }

    // Board style: left and right run over the styles; the board's images follow at once.
    public static void updateStyleChoice() {
        int style = boardStyle;
        if (Assets.isKeyPressed(16400)) {
            boardStyle = boardStyle > 0 ? boardStyle - 1 : styleNames.length - 1;
            MenuCarousel.selectorSprite.play(1, 0, 2);
        } else if (Assets.isKeyPressed(32832)) {
            boardStyle = boardStyle < styleNames.length - 1 ? boardStyle + 1 : 0;
            MenuCarousel.selectorSprite.play(2, 0, 2);
        }
        if (style != boardStyle) {
            Assets.soundPlayer.requestTrack(2);
            khetMIDlet.myGame.persistGame(true);
            Assets.loadImage(11);
            Assets.loadImage(13);
            cachedBoard = null;
            if (beamSprite != null) {
                // Each sprite holds its own image reference, so each is pointed at the newly
                // loaded image.
                beamSprite.image = Assets.images[11];
            }
            if (pieceIconSprite != null) {
                pieceIconSprite.image = Assets.images[11];
            }
            for (int row = 0; pieces != null && row < 8; ++row) {
                for (int col = 0; col < 10; ++col) {
                    if (pieces[row][col] != null) {
                        pieces[row][col].sprite.image = Assets.images[11];
                    }
                }
            }
        }
    }

    // Editor: left and right run over the custom layouts 8..10.
    public static void updateCustomLayoutChoice() {
        if (Assets.isKeyPressed(16400)) {
            // Custom layouts are offered here with or without a king, wrapping 10 to 8 and 8 to
            // 10.
            layoutIndex = layoutIndex > 8 ? layoutIndex - 1 : 10;
            MenuCarousel.selectorSprite.play(1, 0, 2);
        } else if (Assets.isKeyPressed(32832)) {
            layoutIndex = layoutIndex < 10 ? layoutIndex + 1 : 8;
            MenuCarousel.selectorSprite.play(2, 0, 2);
        } else {
            return;
        }
        Assets.soundPlayer.requestTrack(2);
        setupBoard();
    }

    // The cursor, the picked piece and, with hints, the squares it may move to.
    public static void drawCursor(Graphics graphics) {
        if (focusPiece != null) {
            // The editor turns this piece.
            markSquare(graphics, 1, focusPiece.row, focusPiece.col);
            return;
        }
        if (selected != null) {
            markSquare(graphics, 1, selected.row, selected.col);
            // With hints off, no target squares are marked.
            for (int row = selected.row - 1; hintEnabled && row <= selected.row + 1; ++row) {
                for (int col = selected.col - 1; col <= selected.col + 1; ++col) {
                    if (selected.canMoveTo(row, col)) {
                        markSquare(graphics, 2, row, col);
                    }
                }
            }
        }
        markSquare(graphics, 0, cursorRow, cursorCol);
    }

    private static void markSquare(Graphics graphics, int marker, int row, int col) {
        // Cursor, picked piece, legal target and the editor's move marker.
        int[] colors = {0x60FFFF00, 0x6000FF00, 0x400080FF, 0x60FF0000};
        // All four markers are built together when the one needed is missing.
        if (cursorImages[marker] == null) {
            for (int index = 0; index < colors.length; ++index) {
                cursorImages[index] = createPanelImage(20, 20, colors[index], true);
            }
        }
        // boardX and boardY are the centre of square (0, 0), so each square lies 20 px further on
        // and the marker is centred on it.
        graphics.drawImage(cursorImages[marker], boardX + col * 20, boardY + row * 20, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The direction keys move the cursor over the 10 x 8 squares. In the editor, with focusPiece
     * set, left and right turn that piece instead; its twin (ghostMode) turns the same way, which
     * keeps the two point-symmetric.
     */
    public static void updateCursor() {
        if (focusPiece != null) {
            if (Assets.isKeyPressed(16400)) {
                focusPiece.turnLeft();
            } else if (Assets.isKeyPressed(32832)) {
                focusPiece.turnRight();
            } else {
                return;
            }
            focusPiece.updateFrame();
            Assets.soundPlayer.requestTrack(2);
            return;
        }
        int row = cursorRow;
        int col = cursorCol;
        // One step per frame, kept inside the 8 × 10 squares.
        if (Assets.isKeyPressed(4100) && cursorRow > 0) {
            --cursorRow;
        } else if (Assets.isKeyPressed(8448) && cursorRow < 7) {
            ++cursorRow;
        } else if (Assets.isKeyPressed(16400) && cursorCol > 0) {
            --cursorCol;
        } else if (Assets.isKeyPressed(32832) && cursorCol < 9) {
            ++cursorCol;
        }
        if (row != cursorRow || col != cursorCol) {
            Assets.soundPlayer.requestTrack(2);
        }
    }

    // An edited layout can be named and kept once it holds a king.
    public static boolean hasAnyKing() {
        // With no board there is no king.
        for (int row = 0; pieces != null && row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (pieces[row][col] != null && pieces[row][col].kind == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Writes the edited board into its layout; the name is already in texts[116..118].
    public static void saveCustomLayout() {
        storeBoard(layoutIndex);
        khetMIDlet.myGame.persistGame(true);
    }

    // Writes the pieces into a layout; a picked piece keeps its committed facing.
    private static void storeBoard(int layout) {
        int index = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                Piece piece = pieces[row][col];
                // Pieces past the 26th are not stored; the entries after the last stored one are
                // emptied below.
                if (piece != null && index < 26) {
                    byte[] entry = layouts[layout][index++];
                    entry[0] = (byte) piece.kind;
                    // The picked piece is stored with its committed facing, so an uncommitted turn
                    // is not kept.
                    entry[1] = (byte) (piece == selected ? piece.savedFacing : piece.facing);
                    entry[2] = (byte) row;
                    entry[3] = (byte) col;
                    entry[4] = (byte) piece.side;
                }
            }
        }
        while (index < 26) {
            layouts[layout][index++][0] = -1;
        }
    }

    /**
     * The tutorial: page tutorialPage shows texts[17 + tutorialPage] below the board and marks the
     * piece it speaks of; the move page moves the mirror and the laser page fires through the
     * game's own rules. Fire turns the page; back, or fire on the last page, leaves to where it
     * came from: the game chosen before the info screen (21), or the "more" menu.
     */
    public static void drawTutorial(Graphics graphics) {
        ++tutorialPageFrames;
        // The mirror steps a moment into the move page, or at once if that page was left sooner.
        if (pieces[5][8] != null && (tutorialPage == 6 && tutorialPageFrames == 10 || tutorialPage == 7)) {
            selected = pieces[5][8];
            targetRow = 5;
            targetCol = 9;
            turnOrSplit = false;
            selected.tryMove();
        }
        // tutorialPageFrames is raised at the top of each frame, so 1 is the first frame of this
        // page.
        if (tutorialPage == 7 && tutorialPageFrames == 1) {
            clearBeams();
            traceLaser(0);
            // Phase 5 lets drawPieces show the beams.
            phase = 5;
        }
        drawField(graphics);
        drawPieces(graphics);
        drawFrame(graphics);
        int square = tutorialSquares[tutorialPage];
        // The mark blinks: on for 6 frames of every 10.
        if (square >= 0 && Assets.frameCount % 10 < 6) {
            markSquare(graphics, 1, square / 10, square % 10);
        }
        MenuCarousel.selectorSprite.draw(graphics, Assets.centerX, boardY - 50);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, Assets.texts[13], Assets.centerX, boardY - 52, Graphics.HCENTER | Graphics.VCENTER);
        drawPanel(graphics, Assets.centerX, boardY + 152, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, Assets.texts[17 + tutorialPage], 20, boardY + 156, Assets.screenWidth - 40, Assets.screenHeight - boardY - 156, Graphics.HCENTER);
        Assets.drawSoftKeys(graphics, 0, 1);
        // The last page is 8. Fire there leaves, like back.
        boolean last = tutorialPage == tutorialSquares.length - 1;
        if (Assets.isKeyPressed(196640) && !last) {
            Assets.soundPlayer.requestTrack(1);
            MenuCarousel.selectorSprite.play(2, 0, 2);
            ++tutorialPage;
            tutorialPageFrames = 0;
        } else if (Assets.isKeyPressed(262144) || Assets.isKeyPressed(196640)) {
            Assets.soundPlayer.requestTrack(2);
            clearBeams();
            phase = 0;
            Assets.overlayImage = null;
            if (Assets.previousState == 21) {
                Assets.startGame();
                Assets.setState(6);
            } else {
                Assets.setState(41, 12);
            }
        }
    }

    /**
     * Called by Piece.tryMove before a move changes the board; the moving piece, the piece on the
     * target square and what the move changes are kept for undoMove.
     */
    public static void recordMove(Piece piece, Piece other) {
        // Must run before the board changes: it reads piece.row, piece.col and the target square's
        // occupant. The entry is {mover, other piece, old occupant of the target, {from row, from
        // col, target row, target col, mover kind, committed facing, other kind or 0, lastSide}}.
        history.addElement(new Object[] {piece, other, pieces[targetRow][targetCol], new int[] {piece.row, piece.col, targetRow, targetCol, piece.kind, piece.savedFacing, other == null ? 0 : other.kind, lastSide}});
        // After a recorded move, lastSide names the side that just moved. The side to move is
        // always 1 - lastSide.
        lastSide = piece.side;
    }

    // Takes back the last recorded move exactly.
    public static void undoMove() {
        // Needs at least one recorded move; Vector.lastElement throws on an empty history.
        Object[] move = (Object[]) history.lastElement();
        history.removeElementAt(history.size() - 1);
        Piece piece = (Piece) move[0];
        Piece other = (Piece) move[1];
        int[] values = (int[]) move[3];
        pieces[values[2]][values[3]] = (Piece) move[2];
        pieces[values[0]][values[1]] = piece;
        piece.row = values[0];
        piece.col = values[1];
        piece.kind = values[4];
        // The facing goes back to the committed one, so a recorded turn is taken back as well.
        piece.facing = values[5];
        piece.savedFacing = values[5];
        piece.updateFrame();
        if (other != null) {
            other.row = values[2];
            other.col = values[3];
            // Restores the other piece's kind, so a stack split by the move becomes whole again.
            other.kind = values[6];
            other.updateFrame();
        }
        lastSide = values[7];
    }

    // Drops every beam.
    public static void clearBeams() {
        laser = null;
        beamCount = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (pieces[row][col] != null) {
                    // Every piece's rays are dropped before a new trace.
                    pieces[row][col].clearRays();
                    pieces[row][col].clearProcessed();
                }
            }
        }
    }

    // Fires side's laser from its corner and follows the beam through every mirror it meets.
    public static void traceLaser(int side) {
        // Both beams start just off the board: side 0 at row 8 below column 9 heading up, side 1
        // at row -1 above column 0 heading down.
        laser = side == 0 ? new Ray(8, 9, 1) : new Ray(-1, 0, 3);
        int count;
        // Full passes over the board repeat until one adds no beam (beamCount unchanged), so a
        // beam that reaches a piece already scanned in this pass is still followed on the next
        // one.
        do {
            count = beamCount;
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 10; ++col) {
                    if (pieces[row][col] != null) {
                        pieces[row][col].emitRays(false);
                    }
                }
            }
        } while (count != beamCount);
    }
}
