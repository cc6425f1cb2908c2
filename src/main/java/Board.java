import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static board state, drawing and game rules. The board has 8 rows and 10 columns of 20-px
 * squares; boardX and boardY are the centre of square (0, 0).
 */
public final class Board {
    public static Piece[][] pieces;
    public static Piece selected;
    public static int targetRow;
    public static int targetCol;
    public static boolean pendingAction;
    public static int selRow;
    public static int selCol;
    public static Piece focusPiece;
    public static boolean ghostMode;
    public static boolean hasMoved;
    public static int moveStep;
    public static int spareIndex;
    public static int activeSide;
    public static int currentSide;
    public static int lastSide;
    public static Piece king0;
    public static Piece king1;
    public static Piece lastMovedPlayer;
    public static Piece lastMovedEnemy;
    public static Vector history = new Vector();
    public static boolean hintEnabled;
    public static int gameMode;
    public static int dotCount;
    public static int phase;
    public static int boardX;
    public static int boardY;
    public static AnimatedSprite sprites;
    public static AnimatedSprite bannerSprite;
    public static AnimatedSprite bannerSpriteAlt;
    public static AnimatedSprite digitSprite;
    public static AnimatedSprite portraitSprite;
    /** A picture of the board, drawn behind the menus and while the computer searches. */
    public static Image cachedBoard;
    /** Square markers: 0 cursor, 1 picked piece, 2 legal target, 3 move marker of the editor. */
    public static Image[] cachedTiles = new Image[4];
    public static Image[] cursorImages = cachedTiles;
    // Menu state: menuCursor is the layout, altCursor the computer setting, boardTile the layout
    // kept for the game, levelIndex the board style.
    public static int menuCursor;
    public static int altCursor;
    public static int boardTile;
    public static int levelIndex;
    /** Set while a Bluetooth game is prepared or played. */
    public static boolean editMode;
    /** Set while the options are opened from a running game. */
    public static boolean vsComputer;
    public static boolean resumeAllowed;
    public static int stepIndex;
    public static int activeIndex;
    public static int idleTicks;
    public static BluetoothServer btServer;
    public static BluetoothClient btClient;
    public static final int[] labelIds = {151, 152, 153};
    public static final int[] boardImageIds = {13, 32, 33};
    public static final int[] tileImageIds = {11, 30, 31};
    public static final int[] menuLabelsA = {79, 80, 81, 82, 83, 84, 85, 86, 116, 117, 118, 1, 13};
    public static final int[] menuLabelsB = {87, 88, 89, 90, 91, 92, 93, 94, 119, 119, 119};
    public static final int[] menuLabelsC = {95, 96, 97};
    public static final int[] menuLabelsD = {98, 99, 100};
    /**
     * Layouts of 26 pieces, each {kind, facing, row, col, side}; kind -1 is an empty entry. 0..7
     * are the standard layouts, 8..10 the editor's, 11 the game to continue, 12 the tutorial's.
     */
    public static byte[][][] scoreTable = new byte[13][26][5];

    static {
        for (int board = 0; board < scoreTable.length; ++board) {
            for (int row = 0; row < 26; ++row) {
                scoreTable[board][row][0] = -1;
            }
        }
    }

    /** A width × height image of one ARGB colour, translucent when alpha is set. */
    public static Image createPanelImage(int width, int height, int argb, boolean alpha) {
        int[] rgb = new int[width * height];
        for (int index = rgb.length - 1; index >= 0; --index) {
            rgb[index] = argb;
        }
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    // The panel is the screen's overlayImage.
    public static void drawBoardImage(Graphics graphics, int x, int y, int anchor) {
        if (Assets.overlayImage != null) {
            graphics.drawImage(Assets.overlayImage, x, y, anchor);
        }
    }

    public static int getBoardWidth() {
        return Assets.overlayImage == null ? 0 : Assets.overlayImage.getWidth();
    }

    public static int getBoardHeight() {
        return Assets.overlayImage == null ? 0 : Assets.overlayImage.getHeight();
    }

    // Milliseconds as m:ss, or h:mm:ss from one hour up.
    public static String formatTime(long time) {
        long seconds = time / 1000L;
        StringBuffer buffer = new StringBuffer();
        if (seconds >= 3600L) {
            buffer.append(seconds / 3600L).append(':');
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
    public static void openMenu() {
        vsComputer = false;
        editMode = false;
        resumeAllowed = false;
    }

    // Places the board in the middle of the screen.
    public static void startLevel() {
        boardX = Assets.centerX - 90;
        boardY = Assets.centerY - 70;
    }

    // Closes the Bluetooth server, if one runs.
    public static void prepareBoard() {
        if (btServer != null) {
            btServer.stop();
        }
    }

    // Closes the Bluetooth client, if one runs.
    public static void resetSelection() {
        if (btClient != null) {
            btClient.stop();
        }
    }

    /** Starts the turn of the side to move again; a search in progress is dropped. */
    public static void startTurn() {
        cancelSearch();
        selected = null;
        pendingAction = false;
        phase = 0;
    }

    private static void cancelSearch() {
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
        prepareBoard();
        resetSelection();
        cachedBoard = null;
        for (int index = 0; index < cachedTiles.length; ++index) {
            cachedTiles[index] = null;
        }
        sprites = null;
        bannerSprite = null;
        bannerSpriteAlt = null;
        digitSprite = null;
        portraitSprite = null;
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
        vsComputer = false;
        editMode = false;
    }

    // ---- The game: written in the issues that follow ----

    public static void setupBoard() {
    }

    public static void initBoard() {
    }

    public static void resetPieces() {
    }

    public static void resetBoard() {
    }

    public static void loadBoardImages() {
    }

    public static void drawField(Graphics graphics) {
    }

    public static void drawPieces(Graphics graphics) {
    }

    public static void drawFrame(Graphics graphics) {
    }

    public static void drawBoardView(Graphics graphics) {
    }

    public static void drawOverlay(Graphics graphics) {
    }

    public static void saveNames() {
    }

    public static void updateGameMenu() {
    }

    public static void updateBoardChoice() {
    }

    public static void updateLevelMenu() {
    }

    public static void updateCustomMenu() {
    }

    public static void drawCursor(Graphics graphics) {
    }

    public static void updateCursor() {
    }

    public static boolean hasSelection() {
        return false;
    }

    public static void applyCustomName() {
    }

    public static void drawTutorial(Graphics graphics) {
    }

    public static void recordMove(Piece piece, Piece other) {
    }

    public static void undoMove() {
    }

    public static void resetSearch() {
    }

    public static void setSide(int side) {
    }
}
