/*
 * Drives the whole game as one Canvas: a thread started by startLoop wakes about 15 times a
 * second, repaints, and paint reads that frame's keys and then dispatches on screenState to one
 * draw method per screen. Each draw method does its one-time setup while stateChanged is set,
 * clears the flag, then handles input and draws. setState switches screens, and its two-argument
 * form names a pendingState that loaders 8 and 41 move to once their steps run out. Images live in
 * a shared static array that is loaded and freed by index, texts come from a per-language file,
 * and persistGame packs settings, statistics and custom boards into one fixed-layout record. Key
 * events only record pending bit masks and timing, which updateKeys folds in at the start of each
 * paint.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared with Board, MenuCarousel, TextRenderer and the Bluetooth
 * classes, which read and set it directly. The instance fields hold the menu row lists, the
 * stats-page layout and the board editor's menu state used by the non-static draw methods.
 */
public final class Assets extends Canvas implements Runnable {
    /**
     * Never assigned in this class, yet run calls update on it every unpaused frame and almost
     * every screen requests tracks through it, so it has to be set before startLoop.
     */
    public static MidiPlayer soundPlayer;
    /**
     * These four are refreshed every frame by updateScreenSize before repaint. The centres are
     * halves rounded down, so a 240 by 320 canvas gives centerX 120 and centerY 160, and most
     * layouts below are derived from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Picks the draw method in paint. The value -1 ends the frame loop in run, which then destroys
     * the MIDlet; values with no case in paint, such as 10, 15 or 23, draw nothing.
     */
    public static int screenState;
    /**
     * The screen left by the last setState. Screens reached from more than one place use it to
     * choose where back leads, what to draw behind the menu and which soft key icons to show.
     */
    public static int previousState;
    /**
     * Starts true so the loop thread draws nothing until startLoop clears it; nothing in this
     * class sets it back to true.
     */
    private boolean paused = true;
    /**
     * Gives a frame budget of 1000 / 15 = 66 ms in integer division, from which run subtracts the
     * time the last frame took.
     */
    private int targetFps = 15;
    private long lastFrameTime;
    /**
     * Counts unpaused frames. Screens use its remainder for blinking: drawIntro shows its text
     * when frameCount % 10 is 6 to 9, so on four frames of every ten.
     */
    public static int frameCount;
    /**
     * Raised by setState and lowered by the new screen's draw method on its first frame; each
     * screen runs its one-time setup only while it is set.
     */
    private static boolean stateChanged;
    /**
     * Step counter shared by the three loader screens. Each resets it on entry and adds one per
     * frame, so every step's loading work gets its own frame and the progress bar moves between
     * them.
     */
    public static int loadStep;
    /**
     * Sub-screen of the board editor: 0 picks a custom board, 1 moves the cursor, 2 moves a piece
     * with its twin, 3 runs the cursor logic with ghostMode, 4 edits the name, 5 is the piece
     * menu, 6 the action menu and 7 the clear prompt.
     */
    public static int editorPhase;
    /**
     * Non-null only after a Bluetooth pass through loader 8, until step 1 of unloader 41 drops it.
     */
    public static AnimatedSprite bluetoothSprite;
    /**
     * Set by every setState so the first frame of a screen repaints the whole canvas. Menu screens
     * then clear it and clip later frames to the 29-pixel band of the selected row, repainting
     * only that band.
     */
    public static boolean fullClip = false;
    /**
     * The screen that loaders 8 and 41 switch to once their steps run out. Only the two-argument
     * setState sets it, so a loader entered through the one-argument form goes to whatever was
     * left there last.
     */
    public static int pendingState;
    /**
     * Built on the first splash frame and dropped, together with its images and sprite tables,
     * once the splash timer expires.
     */
    private AnimatedSprite splashSprite;
    /**
     * The position of the chosen row, not its text index, becomes languageIndex, which indexes
     * TextFiles.paths, so this order and that table have to agree.
     */
    public int[] languageRows = {47, 49, 50, 51, 52, 48};
    /**
     * Two rows; the position picked is stored as soundSetting, and position 1 stops the player.
     */
    public static int[] soundRows = {10, 11};
    /**
     * Row lists for the main menu with and without the extra first row; savedGameSide picks which
     * one is shown.
     */
    public int[] mainRowsWithContinue = {1, 2, 3, 4, 5, 6};
    public int[] mainRows = {2, 3, 4, 5, 6};
    /**
     * Rows for the Bluetooth menu: position 0 leads to board choice and then server creation,
     * position 1 to the search.
     */
    public int[] bluetoothRows = {131, 132};
    /**
     * Position 0 opens the sound menu, 1 the board style choice and 2 the language menu.
     */
    public int[] optionsRows = {7, 150, 9};
    public int[] moreRows;
    public static AnimatedSprite controlsSprite;
    public static Image overlayImage;
    public static int spareCounterA;
    public static int spareCounterB;
    /**
     * Title text indices for the three statistics pages, whose rows show general totals, computer
     * game counts and Bluetooth game counts.
     */
    public int[] statsPageTitles;
    /**
     * Current statistics page, 0 to 2, wrapping at both ends.
     */
    public int statsPage;
    /**
     * Top y and pixel height of the five-row pages 0 and 2 and of the eleven-row page 1, computed
     * on entry to the stats screen. A page taller than scrollLimit starts at the panel's lower
     * edge and scrolls up; a shorter one is centred.
     */
    private int shortPageTop;
    private int shortPageHeight;
    private int longPageTop;
    private int longPageHeight;
    /**
     * Whether each page type scrolls; both are set on entry by comparing the page height with
     * scrollLimit.
     */
    public boolean shortPageScrolls;
    public boolean longPageScrolls;
    /**
     * Pixels the current page has scrolled. It grows by one each frame and returns to 0 once the
     * page has moved fully past, or whenever the page changes.
     */
    private int scrollOffset;
    /**
     * Height available for rows: the panel height less half the height of the last selector region
     * and 5 more pixels.
     */
    private int scrollLimit;
    /**
     * Parallel tables for the five rows of the piece menu: the piece kind each row places, the
     * icon animation it shows and how many of that kind side 0 may have. Row 2, for instance,
     * places kind 3 with a limit of 7.
     */
    public int[] pieceTypes;
    public int[] pieceAnimations;
    public int[] pieceLimits;
    /**
     * Text indices of the action menu. Both lists end in 122, so the last row of either clears a
     * piece; only the three-entry list has row 121, which opens phase 3.
     */
    public int[] actionsNoTurn;
    public int[] actionsWithTurn;
    /**
     * Whichever of the two lists the action menu is showing, chosen by the kind of the piece under
     * the cursor.
     */
    public int[] actionLabels;
    /**
     * Row highlighted in the piece or action menu. In the piece menu it is -1 when no kind can be
     * placed, which hides the confirm icon and makes confirm do nothing.
     */
    public int selectedIndex;
    /**
     * Highlight and shading images for the editor menus, built through createPanelImage and cached
     * with the sizes recorded below.
     */
    public Image selectionImage;
    public Image unavailableImage;
    /**
     * The sizes the two images above were built with, kept so a menu can tell whether its cached
     * image fits.
     */
    public int selBoxWidth;
    public int selBoxHeight;
    public int unavailableWidth;
    public int unavailableHeight;
    /**
     * Same two row texts as the sound menu, used here for the editor's clear prompt, where row 0
     * resets the board.
     */
    public static int[] clearPromptRows = {10, 11};
    /**
     * Name being edited in phase 4; it starts as the board's current name and updateKeyboardText
     * limits it to twelve characters.
     */
    public StringBuffer nameBuffer;
    /**
     * Characters each digit key cycles through, indexed by digit. A first press appends the list's
     * first character; each further press of the same key within a second replaces it with the
     * next, so 2, 2, 2 yields A, then B, then C, wrapping after the last entry.
     */
    public static final char[][] multiTapChars = {{'0'}, {'1'}, {'A', 'B', 'C', '2', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', '3', 'd', 'e', 'f', '3'}, {'G', 'H', 'I', '4', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', '5', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', '6', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', '7', 'p', 'q', 'r', 's', '7'}, {'T', 'U', 'V', '8', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', '9', 'w', 'x', 'y', 'z', '9'}};
    /**
     * Position in the current key's list in multiTapChars; any fresh press resets it to 0.
     */
    private int tapIndex;
    /**
     * Index of the last character of nameBuffer, so -1 means empty. Appending stops at 11, giving
     * at most twelve characters.
     */
    private int cursorPos;
    /**
     * Key bit masks as built by mapKeyCode. keysDown holds keys still held, keysPressed holds the
     * key that went down since the previous frame, and the two Now fields collect events from
     * keyPressed and keyReleased until updateKeys consumes them.
     */
    public static int keysDown = 0;
    public static int keysPressedNow = 0;
    public static int keysReleasedNow = 0;
    public static int keysPressed = 0;
    /**
     * Last non-zero keysPressed, kept across frames with no input so a multi-tap repeat can be
     * recognised.
     */
    private static int lastKeysPressed = 0;
    /**
     * Milliseconds between the latest press and the one before it. Both values start at class
     * load, so the first press measures from then.
     */
    private static long keyInterval = System.currentTimeMillis();
    private static long lastKeyTime = System.currentTimeMillis();
    /**
     * One-shot timer: setTimerDuration disarms it and sets the length, startTimer arms it from the
     * current time, and isTimerExpired reports true once that length has passed.
     */
    private static long timerStart;
    private static long timerDuration;
    public static boolean timerActive;
    /**
     * Shared image cache with one slot per entry of imagePaths. A slot is null until loadImage
     * fills it and again after unloadImage, and drawing code expects the slots it uses to have
     * been loaded by an earlier screen or loader step.
     */
    public static Image[] images = new Image[34];
    /**
     * Resource path for each cache slot; slots 11 and 13 are instead loaded from the entry chosen
     * through the board style tables.
     */
    private static final String[] imagePaths = {"/image/l.b", "/image/w.b", "/image/fsn.b", "/image/fss.b", "/image/c.b", "/image/bm.b", "/image/skb.b", "/image/sko.b", "/image/rlh.b", "/image/rlv.b", "/image/fm.b", "/image/p.b", "/image/fj.b", "/image/t.b", "/image/fmp.b", "/image/smb.b", "/image/sp.b", "/image/blr.b", "/image/blv.b", "/image/ci.b", "/image/s.b", "/image/bt.b", "/image/th.b", "/image/go.b", "/image/v.b", "/image/cd.b", "/image/fa.b", "/image/co.b", "/image/je.b", "/image/e.b", "/image/p2.b", "/image/p3.b", "/image/t2.b", "/image/t3.b"};
    /**
     * The 165 lines of the current language file, indexed by text number. Entries 116 to 118 also
     * hold the names of the custom boards, which persistGame saves and restores.
     */
    public static String[] texts;
    /**
     * Settings kept in the first four bytes of the saved record; savedGameSide also decides
     * whether the main menu offers its extra first row.
     */
    public static byte languageIndex = 0;
    public static byte soundSetting = 1;
    public static byte settingC = 1;
    public static byte savedGameSide = 0;
    /**
     * Statistics persisted by persistGame in this order. The stats screen shows most of them, with
     * the three times formatted by Board.formatTime.
     */
    public static int gamesPlayed;
    public static long playTime;
    public static int piecesDestroyed;
    public static int movesMade;
    public static int piecesLost;
    /**
     * Eleven entries, saved and loaded as eleven ints.
     */
    public static int[] levelScores = new int[11];
    public static int computerGames;
    public static long fastestWin;
    public static int undoCount;
    public static int hintCount;
    public static int captureCount;
    public static int computerWins;
    public static int computerLosses;
    public static int easyWins;
    public static int easyLosses;
    public static int mediumWins;
    public static int mediumLosses;
    public static int hardWins;
    public static int hardLosses;
    public static int piecesTurned;
    public static int bluetoothGames;
    public static long bluetoothTime;
    public static int bluetoothWins;
    public static int bluetoothLosses;
    public static int bluetoothDraws;
    /**
     * Persisted flag raised by the tutorial screen and read by the difficulty screen.
     */
    public static byte tutorialSeen = 0;
    /**
     * Counts forward passes through the sound menu at startup and is persisted with the settings.
     */
    public static byte setupCount = 0;
    /**
     * Board cursor and difficulty restored by resumeSavedGame after startGame has reset the board.
     */
    public static int savedLayout;
    public static int savedDifficulty;
    /**
     * Record store opened, and created if absent, by persistGame.
     */
    public String recordStoreName;
    /**
     * Byte cursor shared by every write and read helper during one persistGame pass.
     */
    private static int recordOffset;

    /**
     * Only instance tables are filled here; static screen, key and statistics state keeps its
     * declared values until startLoop and persistGame change it.
     */
    public Assets() {
        this.moreRows = new int[]{12, 13, 14, 15, 16};
        this.statsPageTitles = new int[]{78, 2, 3};
        this.pieceTypes = new int[]{0, 6, 3, 1, 5};
        this.pieceAnimations = new int[]{0, 42, 22, 26, 32};
        this.pieceLimits = new int[]{1, 2, 7, 2, 1};
        this.actionsNoTurn = new int[]{120, 122};
        this.actionsWithTurn = new int[]{120, 121, 122};
        this.selectedIndex = 0;
        this.tapIndex = 0;
        this.recordStoreName = "KhetGameKitMaker";
    }

    /**
     * Runs every frame, so a change in canvas size takes effect on the next paint without any
     * size-change handler.
     */
    private void updateScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * previousState always becomes the screen being left, so two calls in one frame leave the
     * first target as previousState rather than the screen the user saw.
     */
    public static void setState(int state) {
        previousState = screenState;
        screenState = state;
        stateChanged = true;
        fullClip = true;
    }

    /**
     * Used to pass through a loader. setState(8, 14), for example, shows loader 8, whose default
     * case calls setState(14) once its steps are done.
     */
    public static void setState(int state, int nextState) {
        previousState = screenState;
        screenState = state;
        pendingState = nextState;
        stateChanged = true;
        fullClip = true;
    }

    /**
     * Screen 0 is the splash. paused is cleared before the thread starts, so its first frame
     * already draws.
     */
    public final void startLoop() {
        setState(0);
        this.paused = false;
        (new Thread(this)).start();
    }

    /**
     * Calls Board.startTurn and then silences the player; screenState and the loop thread are left
     * alone, so frames keep being drawn.
     */
    public static void pause() {
        Board.startTurn();
        soundPlayer.stopPlayer();
    }

    // True while the board plays its hit animations; a sound held back by
    // MidiPlayer.waitingForHits starts then.
    public static boolean isPlayingHits() {
        return Board.phase == 5;
    }

    /**
     * Sleeps for what remains of the frame budget, at least 1 ms, then refreshes the size, paints
     * synchronously and lets the player advance, until screenState becomes -1.
     */
    public final void run() {
        this.lastFrameTime = System.currentTimeMillis();
        while (screenState != -1) {
            // lastFrameTime is taken just before the frame's work, so this subtracts only the work
            // time: a 50 ms frame gives 66 - 50 = 16 ms of sleep, while an 80 ms frame gives -14,
            // raised to 1.
            int delay = 1000 / this.targetFps - (int) (System.currentTimeMillis() - this.lastFrameTime);
            if (delay <= 1) {
                delay = 1;
            }

            try {
                // Any exception from the sleep, such as an interruption, is ignored and the loop
                // goes on.
                Thread.yield();
                Thread.sleep(delay);
            } catch (Exception ignored) {
            }

            this.lastFrameTime = System.currentTimeMillis();
            if (!this.paused) {
                this.updateScreenSize();
                ++frameCount;
                // serviceRepaints blocks until paint has finished, so the player update below
                // never runs in the middle of a frame's drawing.
                this.repaint();
                this.serviceRepaints();
                soundPlayer.update();
                // Collects when free memory is at most a quarter of the heap, for example 1 MB
                // free out of 4 MB.
                if (Runtime.getRuntime().freeMemory() <= Runtime.getRuntime().totalMemory() / 4L) {
                    System.gc();
                }
            }
        }

        // Reached only after a screen sets state -1, as back on the main menu does.
        khetMIDlet.myMIDlet.destroyApp(true);
    }

    /**
     * Keys are folded in before dispatch, so every screen sees this frame's press exactly once.
     */
    public final void paint(Graphics graphics) {
        updateKeys();
        switch (screenState) {
            case 0:
                this.drawSplash(graphics);
                return;
            case 1:
                this.drawLanguageMenu(graphics);
                return;
            case 2:
                drawSoundMenu(graphics);
                return;
            case 3:
                this.drawStartupLoader(graphics);
                return;
            case 4:
                drawIntro(graphics);
                return;
            case 5:
                this.drawMainMenu(graphics);
                return;
            case 6:
                drawGame(graphics);
                return;
            case 7:
                // Draws nothing; it starts the saved game and switches to 6, which draws from the
                // next frame.
                resumeSavedGame();
                return;
            case 8:
                this.drawBoardLoader(graphics);
                return;
            case 9:
                drawDifficultyChoice(graphics);
                return;
            case 11:
                this.drawOptions(graphics);
                return;
            case 12:
                this.drawMoreMenu(graphics);
                return;
            case 13:
                this.drawBoardEditor(graphics);
                return;
            case 14:
                drawLayoutChoice(graphics);
                return;
            case 16:
                drawControlsScreen(graphics);
                return;
            case 17:
                drawTutorialScreen(graphics);
                return;
            case 18:
                this.drawStatsPanel(graphics);
                return;
            case 19:
                drawAboutScreen(graphics);
                return;
            case 21:
                drawTutorialOffer(graphics);
                return;
            case 22:
                this.drawBluetoothMenu(graphics);
                return;
            case 24:
                this.drawCreatingServer(graphics);
                return;
            case 25:
                this.drawClientWait(graphics);
                return;
            case 26:
            // States 26 to 29 share one screen that picks its message from screenState; the same
            // holds for 31 and 33 and for 34 to 37.
            case 27:
            case 28:
            case 29:
                drawClientErrorScreen(graphics);
                return;
            case 30:
                this.drawClientConnect(graphics);
                return;
            case 31:
            case 33:
                drawServerErrorScreen(graphics);
                return;
            case 34:
            case 35:
            case 36:
            case 37:
                drawErrorScreen(graphics);
                return;
            case 38:
                this.drawServerSearch(graphics);
                return;
            case 39:
                this.drawSearching(graphics);
                return;
            case 40:
                drawBoardStyleChoice(graphics);
                return;
            case 41:
                this.drawBoardUnloader(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes drawBoardLoader over 13 frames: it frees the game images and sprites a group per
     * frame, reloads the menu border and controls sprite, then switches to pendingState. Unlike
     * the loader, it runs step 0 on its entry frame.
     */
    private void drawBoardUnloader(Graphics graphics) {
        if (stateChanged) {
            soundPlayer.stopPlayer();
            loadStep = 0;
            stateChanged = false;
        }

        switch (loadStep) {
            case 0:
                unloadImage(12);
                unloadImage(24);
                unloadImage(23);
                unloadImage(28);
                // Board's cached board and tiles are dropped along with their images so the
                // collector can reclaim them.
                Board.cachedBoard = null;
                unloadImage(27);

                for (int index = 0; index < Board.cachedTiles.length; ++index) {
                    Board.cachedTiles[index] = null;
                }

                unloadImage(26);
                // Loaded in step 0 because drawBorder, later in this same frame, draws images[10].
                loadImage(10);
                break;
            case 1:
                unloadImage(21);
                bluetoothSprite = null;
                break;
            case 2:
                unloadImage(16);
                Board.bannerSprite = null;
                Board.bannerSpriteAlt = null;
                break;
            case 3:
                unloadImage(14);
                unloadImage(29);
                unloadImage(22);
                Board.digitSprite = null;
                break;
            case 4:
                unloadImage(11);
                Board.pieceIconSprite = null;
                break;
            case 5:
                unloadImage(13);
                break;
            case 6:
                unloadImage(25);
                break;
            case 7:
                unloadImage(17);
                unloadImage(18);
                break;
            case 8:
                loadImage(19);
                controlsSprite = new AnimatedSprite(images[19], SpriteData.controlsRegions, SpriteData.controlsParts, SpriteData.controlsFrames);
                break;
            // Steps 9 to 12 do nothing and only let the bar run on to 13 steps.
            case 9:
            case 10:
            case 11:
            case 12:
                break;
            default:
                // The switch takes effect next frame; this frame still draws the bar and raises
                // loadStep.
                setState(pendingState);
                break;
        }

        drawBorder(graphics);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[53], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        drawProgressBar(graphics, loadStep, 13);
        ++loadStep;
        // Collecting after each step reclaims what that step freed before the next one loads.
        System.gc();
    }

    /**
     * Starts a game on layout 11, one of the four boards persistGame stores, and continues at the
     * saved cursor and difficulty.
     */
    private static void resumeSavedGame() {
        Board.gameLayout = 11;
        startGame();
        // startGame sets layoutIndex from gameLayout, so the saved cursors must be restored after
        // it, not before.
        Board.layoutIndex = savedLayout;
        Board.chosenDifficulty = savedDifficulty;
        setState(6);
    }

    /**
     * Plays the splash animation on a white screen, then shows image 1 and waits 2 seconds before
     * the language menu. The first frame also loads the saved settings, the fonts and the texts.
     */
    private void drawSplash(Graphics graphics) {
        if (stateChanged) {
            if (this.splashSprite == null) {
                loadImage(0);
                loadImage(1);
                this.splashSprite = new AnimatedSprite(images[0], SpriteData.splashRegions, SpriteData.splashParts, SpriteData.splashFrames);
            }

            // The first load is needed for languageIndex, which is read before the names, so that
            // loadTexts opens the right file. texts is still null on the very first call, so that
            // load stops at the names after the earlier fields are set. loadTexts then replaces
            // the texts array, so the second load is what puts the saved board names, and the
            // fields after them, into the new array.
            this.persistGame(false);
            this.splashSprite.play(0, 0, 1);
            // This only sets the length. The countdown starts when the animation has finished, so
            // the splash lasts the animation plus 2000 ms.
            setTimerDuration(2000);
            TextRenderer.setFontSet(0);
            TextRenderer.setFontSet(1);
            TextRenderer.setHighlight(0);
            this.loadTexts(languageIndex);
            this.persistGame(false);
            MenuCarousel.loadRowImage();
            stateChanged = false;
        }

        // Cleared to white each frame, since the sprite is drawn over it.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.splashSprite != null) {
            this.splashSprite.draw(graphics, centerX, centerY);
            this.splashSprite.advanceFrame();
            if (this.splashSprite.finished) {
                if (!timerActive) {
                    startTimer();
                }

                // Drawn 20 pixels above the bottom edge, and only after the animation ends.
                graphics.drawImage(images[1], centerX, screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        // isTimerExpired stays false until startTimer runs, so this cannot fire before the
        // animation ends.
        if (isTimerExpired()) {
            setState(1);
            // The splash images and sprite tables are released as the language menu is entered.
            unloadImage(0);
            unloadImage(1);
            this.splashSprite = null;
            SpriteData.splashRegions = null;
            SpriteData.splashParts = null;
            SpriteData.splashFrames = null;
        }

    }

    /**
     * Language menu, shown at startup after the splash and later from the options screen, where
     * back is allowed and the backdrop depends on whether the options were opened from a game.
     */
    private void drawLanguageMenu(Graphics graphics) {
        if (stateChanged) {
            // Coming from the splash, this loads the background and images 6, 7 and 20, which
            // drawSoftKeys uses.
            if (previousState == 0) {
                loadImage(4);
                loadSoftKeyImages();
            }

            if (Board.optionsFromGame) {
                // The first row sits at 65/320 or 100/320 of the height in integer maths: on a
                // 240-pixel screen, 65 * 240 / 320 = 48 and 100 * 240 / 320 = 75.
                MenuCarousel.setRows(this.languageRows, languageIndex, 65 * screenHeight / 320);
            } else {
                MenuCarousel.setRows(this.languageRows, languageIndex, 100 * screenHeight / 320);
            }

            stateChanged = false;
        }

        // setupCount becomes non-zero when the sound menu is passed forward. Once a save has stored
        // it that way, later starts skip straight through this menu and the sound menu.
        if (setupCount > 0 && previousState == 0) {
            setState(2);
            return;
        }

        // updateSelection reports true on the frame a row is confirmed; MenuCarousel.selected then
        // holds its position.
        if (MenuCarousel.updateSelection()) {
            // The chosen row becomes languageIndex, which also selects the text file loaded next.
            languageIndex = (byte) (MenuCarousel.selected & 255);
            // The save has to come before loadTexts. writeBoardNames reads the custom names out of
            // the texts array that loadTexts is about to replace, and the load afterwards copies
            // them into the new array.
            this.persistGame(true);
            this.loadTexts(languageIndex);
            this.persistGame(false);
            // At startup the next screen is the sound menu; from the options it is the screen that
            // opened this one.
            if (previousState == 0) {
                setState(2);
                return;
            }

            setState(previousState);
            return;
        }

        // 262144 is the bit mapKeyCode gives key code 7 or -7. Back is refused at startup, when
        // previousState is 0.
        if (previousState != 0 && isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(previousState);
            return;
        }

        // The first frame paints everything; later frames repaint only the 29-pixel band of the
        // selected row.
        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        // The backdrop follows the way in: the startup background, the running board when opened
        // from a game, or the menu border.
        if (previousState == 0) {
            drawBackground(graphics);
        } else if (Board.optionsFromGame) {
            Board.drawBoardView(graphics);
        } else {
            drawBorder(graphics);
        }

        MenuCarousel.drawItems(graphics);
        if (fullClip) {
            fullClip = false;
        }

        // The right soft key icon appears only when back is possible.
        if (previousState != 0) {
            drawSoftKeys(graphics, 0, 1);
            return;
        }

        drawSoftKeys(graphics, 0, -1);
    }

    /**
     * Sound menu, reached at startup from the language menu and later from the options screen.
     */
    private static void drawSoundMenu(Graphics graphics) {
        if (stateChanged) {
            MenuCarousel.setRows(soundRows, 0, centerY);
            stateChanged = false;
        }

        // Same startup skip as in drawLanguageMenu. The increment is what makes setupCount
        // non-zero.
        if (setupCount > 0 && previousState == 1) {
            setState(3);
            ++setupCount;
            return;
        }

        if (MenuCarousel.updateSelection()) {
            soundSetting = (byte) (MenuCarousel.selected & 255);
            // Position 1 stops the music. Position 0 plays track 1 as feedback, except at startup.
            if (soundSetting == 1) {
                soundPlayer.stopPlayer();
            } else if (previousState != 1) {
                soundPlayer.requestTrack(1);
            }

            // At startup the choice leads to the startup loader and counts the pass in setupCount.
            if (previousState == 1) {
                setState(3);
                ++setupCount;
                return;
            }

            setState(previousState);
            return;
        }

        if (previousState != 1 && isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(previousState);
            return;
        }

        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        if (previousState == 1) {
            drawBackground(graphics);
        } else if (Board.optionsFromGame) {
            Board.drawBoardView(graphics);
        } else {
            drawBorder(graphics);
        }

        TextRenderer.setHighlight(1);
        // Title texts[7] sits 30 pixels above the centre, over the rows that start at centerY.
        TextRenderer.drawText(graphics, texts[7], centerX, centerY - 30, Graphics.HCENTER | Graphics.TOP);
        MenuCarousel.drawItems(graphics);
        if (fullClip) {
            fullClip = false;
        }

        if (previousState != 1) {
            drawSoftKeys(graphics, 0, 1);
            return;
        }

        drawSoftKeys(graphics, 0, -1);
    }

    /**
     * Startup loader: 13 frames that load the bar image and controls sprite, set up the selector
     * and the board, then go to the intro.
     */
    private void drawStartupLoader(Graphics graphics) {
        if (stateChanged) {
            loadStep = 0;
            stateChanged = false;
            soundPlayer.stopPlayer();
        }

        switch (loadStep) {
            case 0:
                // Loaded in step 0 because drawProgressBar, later in this same frame, tiles
                // images[8].
                loadImage(8);
                break;
            case 1:
                loadImage(19);
                controlsSprite = new AnimatedSprite(images[19], SpriteData.controlsRegions, SpriteData.controlsParts, SpriteData.controlsFrames);
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                break;
            case 3:
                MenuCarousel.initSelector();
                break;
            case 10:
                Board.clearGameFlags();
                break;
            case 11:
                Board.placeBoard();
                break;
            default:
                setState(4);
                break;
        }

        // Uses images[4], which the language menu loads when it is entered from the splash.
        drawBackground(graphics);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[53], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        drawProgressBar(graphics, loadStep, 13);
        ++loadStep;
    }

    /**
     * Draws a bar across the middle half of the screen, starting at centerX / 2 and centerX wide,
     * filled by tiling image 8 one column at a time. Each step adds centerX / steps, divided
     * first: with centerX 120 and 13 steps that is 9 pixels, so step 5 ends at 60 + 45 = 105.
     */
    private static void drawProgressBar(Graphics graphics, int step, int steps) {
        graphics.setColor(3355443);
        graphics.fillRect(centerX >> 1, screenHeight - 30, centerX, 20);
        int barEnd = (centerX >> 1) + centerX / steps * step;

        // The loop is inclusive, so even step 0 draws one column.
        for (int x = centerX >> 1; x <= barEnd; ++x) {
            graphics.drawImage(images[8], x, screenHeight - 29, 0);
        }

        graphics.setColor(5381151);
        graphics.drawRect(centerX >> 1, screenHeight - 30, centerX, 20);
    }

    /**
     * Title screen: plays track 5, blinks texts[0] and waits for any key.
     */
    private static void drawIntro(Graphics graphics) {
        if (stateChanged) {
            soundPlayer.requestTrack(5);
            stateChanged = false;
        }

        drawBackground(graphics);
        TextRenderer.setHighlight(1);
        if (frameCount % 10 > 5) {
            TextRenderer.drawText(graphics, texts[0], 5, 0, screenWidth - 10, screenHeight, Graphics.HCENTER);
        }

        if (anyKeyPressed()) {
            // The background is freed and the border loaded before the main menu, which draws only
            // the border.
            unloadImage(4);
            loadImage(10);
            setState(5);
        }

    }

    /**
     * Main menu. Its rows lead through loaders to games and the editor, or to the Bluetooth menu,
     * options and the more menu; back exits the application.
     */
    private void drawMainMenu(Graphics graphics) {
        if (stateChanged) {
            // Loader 8 frees the border, so on the way back from a game the menu first goes
            // through unloader 41, which reloads it and returns here.
            if (images[10] == null) {
                setState(41, 5);
                return;
            }

            // Rows start at y 91.
            MenuCarousel.setRows(savedGameSide == 0 ? this.mainRows : this.mainRowsWithContinue, 0, 91);
            // Entering the main menu ends any Bluetooth session left over from the link screens.
            Board.bluetoothGame = false;
            Board.stopServer();
            Board.stopClient();
            stateChanged = false;
        }

        if (MenuCarousel.updateSelection()) {
            // With savedGameSide 0 the first row of mainRowsWithContinue is missing, so 1 is added to
            // line the five rows up with the six case numbers. Its first row therefore runs case 1.
            switch (MenuCarousel.selected + (savedGameSide == 0 ? 1 : 0)) {
                // Case 0 resumes the saved game, 1 opens board choice, 2 the Bluetooth menu, 3 the
                // board editor, 4 the options and 5 the more menu; the loader routes free the menu
                // images first.
                case 0:
                    setState(8, 7);
                    break;
                case 1:
                    setState(8, 14);
                    break;
                case 2:
                    setState(22);
                    break;
                case 3:
                    setState(8, 13);
                    break;
                case 4:
                    setState(11);
                    break;
                case 5:
                    setState(12);
                    break;
                default:
                    break;
            }
        }

        // Back sets -1, which makes run leave its loop and destroy the MIDlet after this frame.
        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(-1);
        }

        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        drawBorder(graphics);
        MenuCarousel.drawItems(graphics);
        if (fullClip) {
            fullClip = false;
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Bluetooth menu; both rows go through loader 8, which builds the Bluetooth sprite while
     * bluetoothGame is set.
     */
    private void drawBluetoothMenu(Graphics graphics) {
        if (stateChanged) {
            MenuCarousel.setRows(this.bluetoothRows, 0, centerY - 30);
            // bluetoothGame stays true on the screens reached from here: board choice leading to
            // server creation, or the search. Back clears it again.
            Board.bluetoothGame = true;
            stateChanged = false;
        }

        if (MenuCarousel.updateSelection()) {
            switch (MenuCarousel.selected) {
                case 0:
                    setState(8, 14);
                    break;
                case 1:
                    setState(8, 39);
                    break;
                default:
                    break;
            }
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(5);
            Board.bluetoothGame = false;
        }

        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        drawBorder(graphics);
        MenuCarousel.drawItems(graphics);
        TextRenderer.setHighlight(0);
        // The hint is wrapped between the two soft key icons: it starts 2 pixels right of image
        // 7's width and is twice that width plus 4 narrower than the screen.
        TextRenderer.drawText(graphics, texts[133], images[7].getWidth() + 2, centerY, screenWidth - (images[7].getWidth() * 2 + 4), centerY, Graphics.HCENTER);
        if (fullClip) {
            fullClip = false;
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Game loader: over 10 frames it frees the menu images and loads the board, banner, digit,
     * piece and Bluetooth images with their sprites, then switches to pendingState.
     */
    private void drawBoardLoader(Graphics graphics) {
        if (stateChanged) {
            soundPlayer.stopPlayer();
            loadStep = 0;
            stateChanged = false;
            // The entry frame returns before drawing anything; step 0 runs on the next frame.
            return;
        }

        switch (loadStep) {
            case 0:
                // Step 0 frees the controls sprite and the border to make room, and loads image
                // 12, which this same frame draws as the loader backdrop.
                unloadImage(19);
                controlsSprite = null;
                unloadImage(10);
                loadImage(12);
                break;
            case 1:
                // Image 21 and bluetoothSprite are built only for a Bluetooth game. Screens that
                // call bluetoothSprite must therefore be reached after such a pass through this
                // loader.
                if (Board.bluetoothGame) {
                    loadImage(21);
                    bluetoothSprite = new AnimatedSprite(images[21], SpriteData.bluetoothRegions, SpriteData.bluetoothParts, SpriteData.bluetoothFrames);
                }
                break;
            case 2:
                loadImage(16);
                Board.bannerSprite = new AnimatedSprite(images[16], BoardSpriteData.bannerRects, BoardSpriteData.overlayParts, BoardSpriteData.tileVariants);
                // Two sprites share image 16 so each can keep its own animation; only the second
                // one starts playing here.
                Board.bannerSpriteAlt = new AnimatedSprite(images[16], BoardSpriteData.bannerRects, BoardSpriteData.overlayParts, BoardSpriteData.tileVariants);
                Board.bannerSpriteAlt.play(0, 0, 0);
                break;
            case 3:
                loadImage(22);
                Board.digitSprite = new AnimatedSprite(images[22], BoardSpriteData.digitRects, BoardSpriteData.pairedParts, BoardSpriteData.sequenceFrames);
                Board.digitSprite.play(0, 0, 0);
                break;
            case 4:
                loadImage(11);
                Board.pieceIconSprite = new AnimatedSprite(images[11], BoardSpriteData.pieceRegions, BoardSpriteData.pieceParts, BoardSpriteData.pieceFrames);
                break;
            case 5:
                loadImage(13);
                break;
            case 6:
                loadImage(25);
                break;
            case 7:
                loadImage(17);
                loadImage(18);
                break;
            case 8:
            case 9:
                break;
            default:
                setState(pendingState);
                break;
        }

        graphics.drawImage(images[12], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[53], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        // Ten steps, so the switch comes at loadStep 10.
        drawProgressBar(graphics, loadStep, 10);
        ++loadStep;
        System.gc();
    }

    /**
     * Board style choice, opened from the options. Board.updateStyleChoice handles the keys; this
     * method draws the board, the selector and the style's name above the board.
     */
    private static void drawBoardStyleChoice(Graphics graphics) {
        if (stateChanged) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
            // Outside optionsFromGame, the board list restarts at 0 on every entry.
            if (!Board.optionsFromGame) {
                Board.layoutIndex = 0;
                Board.setupBoard();
            }

            stateChanged = false;
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.updateStyleChoice();
        // Any selector animation other than 0 returns to 0 once it finishes.
        if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
        }

        MenuCarousel.selectorSprite.draw(graphics, centerX, Board.boardY - 50);
        MenuCarousel.selectorSprite.advanceFrame();
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[Board.styleNames[Board.boardStyle]], centerX, Board.boardY - 52, Graphics.HCENTER | Graphics.VCENTER);
        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            if (Board.optionsFromGame) {
                setState(11);
            } else {
                // Outside a game the board assets were loaded just for this preview, so back goes
                // through unloader 41 before the options.
                setState(41, 11);
            }
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Board choice for a new game. Board.updateLayoutChoice moves layoutIndex; the board's name is
     * drawn over the selector, and for built-in boards a description below.
     */
    private static void drawLayoutChoice(Graphics graphics) {
        if (stateChanged) {
            Board.layoutIndex = 0;
            Board.setupBoard();
            MenuCarousel.selectorSprite.play(0, 0, 0);
            stateChanged = false;
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.updateLayoutChoice();
        if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
        }

        MenuCarousel.selectorSprite.draw(graphics, centerX, Board.boardY - 50);
        MenuCarousel.selectorSprite.advanceFrame();
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[Board.layoutNames[Board.layoutIndex]], centerX, Board.boardY - 52, Graphics.HCENTER | Graphics.VCENTER);
        // Only layouts below 8 get a description; 8 and above are the boards the editor and
        // persistGame handle.
        if (Board.layoutIndex < 8) {
            TextRenderer.setHighlight(0);
            // The text box starts at the board image's middle and spans the width between the soft
            // key icons.
            TextRenderer.drawText(graphics, texts[Board.layoutDescriptions[Board.layoutIndex]], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
        }

        if (isKeyPressed(196640)) {
            soundPlayer.requestTrack(1);
            // The chosen board is kept in gameLayout. A Bluetooth game continues to server creation
            // (24); otherwise the next screen is 9.
            Board.gameLayout = Board.layoutIndex;
            if (Board.bluetoothGame) {
                setState(24);
            } else {
                setState(9);
            }
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            if (Board.bluetoothGame) {
                // In a Bluetooth game the loader also built its own assets, so leaving goes through
                // 41 to free them before reaching 22.
                setState(41, 22);
            } else {
                setState(5);
            }
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Difficulty choice; every entry starts at difficulty 0, and Board.updateDifficultyChoice
     * changes it.
     */
    private static void drawDifficultyChoice(Graphics graphics) {
        if (stateChanged) {
            Board.chosenDifficulty = 0;
            MenuCarousel.selectorSprite.play(0, 0, 0);
            stateChanged = false;
        }

        Board.drawField(graphics);
        Board.updateDifficultyChoice();
        if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
        }

        MenuCarousel.selectorSprite.draw(graphics, centerX, centerY - 40);
        MenuCarousel.selectorSprite.advanceFrame();
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[Board.difficultyNames[Board.chosenDifficulty]], centerX, centerY - 42, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[Board.difficultyDescriptions[Board.chosenDifficulty]], images[7].getWidth() + 2, centerY, screenWidth - (images[7].getWidth() * 2 + 4), centerY, Graphics.HCENTER);
        if (isKeyPressed(196640)) {
            soundPlayer.requestTrack(1);
            // Once tutorialSeen is positive, which the end screen 17 ensures, the info screen 21 is
            // skipped.
            if (tutorialSeen > 0) {
                startGame();
                setState(6);
            } else {
                setState(21);
            }
        }

        // Back returns to board choice; the board assets are still loaded, so no loader is needed.
        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(14);
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Resets Board for a new game on gameLayout: cursor, side, turn state and images, then an
     * empty board filled from the layout, with the clock and turn started last.
     */
    public static void startGame() {
        // The cursor starts at column 4, row 5.
        Board.cursorCol = 4;
        Board.cursorRow = 5;
        // In a Bluetooth game the local side is 1, except when the game starts from state 30, where
        // it is 0. Games started from the search screens 38 and 39 therefore get side 1.
        if (Board.bluetoothGame && screenState != 30) {
            Board.localSide = 1;
        } else {
            Board.localSide = 0;
        }

        Board.spareIndex = 0;
        Board.focusPiece = null;
        Board.phaseFrames = 0;
        Board.hasMoved = false;
        Board.ghostMode = false;
        Board.resetTurnState();
        Board.loadBoardImages();
        Board.clearBoard();
        // Clearing this makes the main menu use mainRows, without the extra first row.
        savedGameSide = 0;
        // setupBoard reads layoutIndex, so it is set from gameLayout after clearBoard and before
        // setupBoard.
        Board.layoutIndex = Board.gameLayout;
        Board.setupBoard();
        Board.startClock();
        Board.startTurn();
    }

    /**
     * saveRunningGame runs every frame before the game is updated and drawn.
     */
    private static void drawGame(Graphics graphics) {
        Board.saveRunningGame();
        Board.updateGame(graphics);
    }

    /**
     * Options menu, opened from the main menu or from a game; optionsFromGame decides the backdrop
     * and where back leads.
     */
    private void drawOptions(Graphics graphics) {
        if (stateChanged) {
            MenuCarousel.setRows(this.optionsRows, 0, centerY - 15 - 29);
            stateChanged = false;
        }

        if (MenuCarousel.updateSelection()) {
            switch (MenuCarousel.selected) {
                case 0:
                    setState(2);
                    break;
                case 1:
                    // With optionsFromGame set, the board images are already loaded, so state 40 is
                    // entered directly; otherwise the route goes through loader 8.
                    if (Board.optionsFromGame) {
                        setState(40);
                        break;
                    }

                    setState(8, 40);
                    break;
                case 2:
                    setState(1);
                    break;
                default:
                    break;
            }
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            // With optionsFromGame set, back clears it, sets returningFromOptions and returns to
            // state 6; otherwise back returns to the selection screen.
            if (Board.optionsFromGame) {
                Board.optionsFromGame = false;
                Board.returningFromOptions = true;
                setState(6);
                return;
            }

            setState(5);
            return;
        }

        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        if (!Board.optionsFromGame) {
            drawBorder(graphics);
        } else {
            Board.drawBoardView(graphics);
        }

        TextRenderer.setHighlight(1);
        // The title sits 30 pixels above the first row.
        TextRenderer.drawText(graphics, texts[5], centerX, centerY - 45 - 29, Graphics.HCENTER | Graphics.TOP);
        MenuCarousel.drawItems(graphics);
        if (fullClip) {
            fullClip = false;
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * More menu: controls, tutorial, statistics, about, and a last row that asks the platform to
     * open an external address.
     */
    private void drawMoreMenu(Graphics graphics) {
        if (stateChanged) {
            MenuCarousel.setRows(this.moreRows, 0, 91);
            stateChanged = false;
        }

        if (MenuCarousel.updateSelection()) {
            switch (MenuCarousel.selected) {
                case 0:
                    setState(16);
                    break;
                case 1:
                    // Goes through loader 8, which loads the board images, before the tutorial.
                    setState(8, 17);
                    break;
                case 2:
                    setState(18);
                    break;
                case 3:
                    setState(19);
                    break;
                case 4:
                    try {
                        // If the request returns, the application exits; if it throws, the menu
                        // stays as it was.
                        khetMIDlet.myMIDlet.platformRequest("http://wap.publisher.example");
                        setState(-1);
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(5);
        }

        if (fullClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
        }

        drawBorder(graphics);
        MenuCarousel.drawItems(graphics);
        if (fullClip) {
            fullClip = false;
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Controls help: an animated key pad with labels around it and a help text below. Each
     * direction or fire key starts that key's animation, and back returns to the screen that
     * opened it.
     */
    private static void drawControlsScreen(Graphics graphics) {
        if (stateChanged) {
            controlsSprite.play(0, 0, 0);
            // The panel image built here on entry is dropped again on exit.
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            stateChanged = false;
        }

        // The masks pair each direction bit with its digit: 16400 is left or 4, 4100 up or 2,
        // 32832 right or 6, 8448 down or 8, and 65568 fire or 5.
        if (isKeyPressed(16400)) {
            soundPlayer.requestTrack(2);
            controlsSprite.play(1, 0, 1);
        } else if (isKeyPressed(4100)) {
            soundPlayer.requestTrack(2);
            controlsSprite.play(2, 0, 1);
        } else if (isKeyPressed(32832)) {
            soundPlayer.requestTrack(2);
            controlsSprite.play(3, 0, 1);
        } else if (isKeyPressed(8448)) {
            soundPlayer.requestTrack(2);
            controlsSprite.play(4, 0, 1);
        } else if (isKeyPressed(65568)) {
            soundPlayer.requestTrack(0);
            controlsSprite.play(5, 0, 1);
        } else if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(previousState);
            overlayImage = null;
            return;
        }

        drawBorder(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        // Two white frames outline the panel, the inner one inset by 2 pixels. Shift binds more
        // loosely than minus, so the x is (screenWidth - width) / 2.
        graphics.drawRect(screenWidth - Board.getPanelWidth() >> 1, screenHeight - Board.getPanelHeight() >> 1, Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect((screenWidth - Board.getPanelWidth() >> 1) + 2, (screenHeight - Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        TextRenderer.setHighlight(1);
        // The title is centred in the margin above the panel: on a 320-pixel screen the panel
        // asked for is 320 - 80 = 240 high, and with that height the title lands at 80 / 4 + 2 =
        // 22.
        TextRenderer.drawText(graphics, texts[12], centerX, (screenHeight - Board.getPanelHeight() >> 2) + 2, Graphics.HCENTER | Graphics.VCENTER);
        // The key pad sits a quarter of the panel height below the panel's top edge, plus 4
        // pixels.
        int spriteY = (screenHeight - Board.getPanelHeight() >> 1) + (Board.getPanelHeight() >> 2) + 4;
        controlsSprite.draw(graphics, centerX, spriteY);
        controlsSprite.advanceFrame();
        TextRenderer.setHighlight(0);
        // The five labels sit above, below, right of, left of and upper right of the key pad,
        // spaced by half of sprite region 0's size plus the font's gap or column width.
        TextRenderer.drawText(graphics, texts[54], centerX, spriteY - (SpriteData.controlsRegions[0][3] >> 1) - TextRenderer.lineGaps[TextRenderer.fontIndex], Graphics.HCENTER | Graphics.BOTTOM);
        TextRenderer.drawText(graphics, texts[55], centerX, spriteY + (SpriteData.controlsRegions[0][3] >> 1) + TextRenderer.lineGaps[TextRenderer.fontIndex] + 3, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.drawText(graphics, texts[56], centerX + (SpriteData.controlsRegions[0][2] >> 1) + TextRenderer.columnWidths[TextRenderer.fontIndex] + 3, spriteY + 2, Graphics.LEFT | Graphics.VCENTER);
        TextRenderer.drawText(graphics, texts[57], centerX - (SpriteData.controlsRegions[0][2] >> 1) - TextRenderer.columnWidths[TextRenderer.fontIndex] - 2, spriteY + 2, Graphics.RIGHT | Graphics.VCENTER);
        TextRenderer.drawText(graphics, texts[58], centerX + (SpriteData.controlsRegions[0][2] >> 1) + TextRenderer.columnWidths[TextRenderer.fontIndex] + 3, spriteY - (SpriteData.controlsRegions[0][3] >> 1) + 2, Graphics.LEFT | Graphics.VCENTER);
        int textY = spriteY + ((SpriteData.controlsRegions[0][3] >> 1) + TextRenderer.lineGaps[TextRenderer.fontIndex] + 5 + TextRenderer.lineHeights[TextRenderer.fontIndex]);
        // The help text fills the panel from just below the lowest label down to 4 pixels above
        // the panel's bottom.
        TextRenderer.drawText(graphics, texts[59], centerX - (Board.getPanelWidth() >> 1) + 4, textY, Board.getPanelWidth() - 8, centerY + (Board.getPanelHeight() >> 1) - textY - 4, Graphics.HCENTER);
        // When a key animation finishes, the pad goes back to its idle animation 0.
        if (controlsSprite.finished) {
            controlsSprite.play(0, 0, 0);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * About screen: title and texts[60] wrapped inside the panel. Back is ignored on the entry
     * frame.
     */
    private static void drawAboutScreen(Graphics graphics) {
        if (stateChanged) {
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            stateChanged = false;
        } else if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(previousState);
            overlayImage = null;
            return;
        }

        drawBorder(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(screenWidth - Board.getPanelWidth() >> 1, screenHeight - Board.getPanelHeight() >> 1, Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect((screenWidth - Board.getPanelWidth() >> 1) + 2, (screenHeight - Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[15], centerX, (screenHeight - Board.getPanelHeight() >> 2) + 2, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[60], centerX - (Board.getPanelWidth() >> 1) + 4, centerY - (Board.getPanelHeight() >> 1) + 4, Board.getPanelWidth() - 8, Board.getPanelHeight() - 8, Graphics.HCENTER);
        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Statistics panel with three pages switched by left and right. Pages that do not fit scroll
     * upward continuously inside a clip band below the title.
     */
    private void drawStatsPanel(Graphics graphics) {
        if (stateChanged) {
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            this.scrollOffset = 0;
            // Page heights are rows plus the gaps between them: with 12-pixel lines and 2-pixel
            // gaps, for example, 5 * 12 + 4 * 2 = 68 and 11 * 12 + 10 * 2 = 152.
            this.shortPageHeight = TextRenderer.lineHeights[TextRenderer.fontIndex] * 5 + TextRenderer.lineGaps[TextRenderer.fontIndex] * 4;
            this.longPageHeight = TextRenderer.lineHeights[TextRenderer.fontIndex] * 11 + TextRenderer.lineGaps[TextRenderer.fontIndex] * 10;
            this.scrollLimit = Board.getPanelHeight() - ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 5);
            // With those heights and a scrollLimit of 100, the short pages stay centred with their
            // top at centerY - 34, while the long page scrolls and starts at the panel's lower
            // edge.
            if (this.shortPageHeight > this.scrollLimit) {
                this.shortPageTop = centerY + (Board.getPanelHeight() >> 1);
                this.shortPageScrolls = true;
            } else {
                this.shortPageTop = centerY - (this.shortPageHeight >> 1);
                this.shortPageScrolls = false;
            }

            if (this.longPageHeight > this.scrollLimit) {
                this.longPageTop = centerY + (Board.getPanelHeight() >> 1);
                this.longPageScrolls = true;
            } else {
                this.longPageTop = centerY - (this.longPageHeight >> 1);
                this.longPageScrolls = false;
            }

            this.statsPage = 0;
            MenuCarousel.selectorSprite.play(0, 0, 0);
            stateChanged = false;
        }

        if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(previousState);
            overlayImage = null;
            return;
        }

        if (isKeyPressed(16400)) {
            this.scrollOffset = 0;
            soundPlayer.requestTrack(2);
            MenuCarousel.selectorSprite.play(1, 0, 2);
            // Left wraps from page 0 to 2 and right from 2 to 0; both restart the scroll and play
            // selector animation 1 or 2.
            this.statsPage = this.statsPage - 1 >= 0 ? this.statsPage - 1 : 2;
        } else if (isKeyPressed(32832)) {
            this.scrollOffset = 0;
            soundPlayer.requestTrack(2);
            MenuCarousel.selectorSprite.play(2, 0, 2);
            this.statsPage = this.statsPage + 1 <= 2 ? this.statsPage + 1 : 0;
        }

        MenuCarousel.selectorSprite.advanceFrame();
        drawBorder(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(screenWidth - Board.getPanelWidth() >> 1, screenHeight - Board.getPanelHeight() >> 1, Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect((screenWidth - Board.getPanelWidth() >> 1) + 2, (screenHeight - Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        MenuCarousel.selectorSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 1));
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[this.statsPageTitles[this.statsPage]], centerX, centerY - (Board.getPanelHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        int rowY;
        switch (this.statsPage) {
            case 0:
                if (this.shortPageScrolls) {
                    // Rows are clipped to a band starting just below the title sprite, and the
                    // page moves up one pixel a frame. It restarts after scrollLimit plus its
                    // height, e.g. 100 + 152 = 252 frames, about 17 seconds at 15 fps.
                    graphics.setClip(0, centerY - (this.scrollLimit >> 1) + ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 1), screenWidth, this.scrollLimit - ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 5));
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.scrollLimit + this.shortPageHeight) {
                        this.scrollOffset = 0;
                    }
                }

                // Each row is a highlighted label at x 14 and a value right-aligned 14 pixels from
                // the right edge; rows are a line height plus a gap apart.
                rowY = this.shortPageTop - this.scrollOffset;
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[61], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(gamesPlayed), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[62], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Board.formatTime(playTime), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[155], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(movesMade), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[63], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(piecesDestroyed), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[64], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(piecesLost), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                if (this.shortPageScrolls) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            case 1:
                // Page 1 has eleven rows and uses the long page layout.
                if (this.longPageScrolls) {
                    graphics.setClip(0, centerY - (this.scrollLimit >> 1) + ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 1), screenWidth, this.scrollLimit - ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 5));
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.scrollLimit + this.longPageHeight) {
                        this.scrollOffset = 0;
                    }
                }

                rowY = this.longPageTop - this.scrollOffset;
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[66], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(computerGames), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[67], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Board.formatTime(fastestWin), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[68], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(computerWins), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[156], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(computerLosses), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[69], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(easyWins), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[70], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(easyLosses), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[157], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(mediumWins), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[71], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(mediumLosses), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[72], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(hardWins), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[158], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(hardLosses), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[73], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(piecesTurned), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                if (this.longPageScrolls) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            case 2:
                // Page 2 has five rows and uses the short page layout.
                if (this.shortPageScrolls) {
                    graphics.setClip(0, centerY - (this.scrollLimit >> 1) + ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 1), screenWidth, this.scrollLimit - ((SpriteData.selectorRegions[SpriteData.selectorRegions.length - 1][3] >> 1) + 5));
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.scrollLimit + this.shortPageHeight) {
                        this.scrollOffset = 0;
                    }
                }

                rowY = this.shortPageTop - this.scrollOffset;
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[74], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(bluetoothGames), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[75], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Board.formatTime(bluetoothTime), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[76], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(bluetoothWins), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[159], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(bluetoothLosses), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                rowY += TextRenderer.lineHeights[TextRenderer.fontIndex] + TextRenderer.lineGaps[TextRenderer.fontIndex];
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[77], 14, rowY, Graphics.LEFT | Graphics.TOP);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, Integer.toString(bluetoothDraws), screenWidth - 14, rowY, Graphics.RIGHT | Graphics.TOP);
                if (this.shortPageScrolls) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            default:
                break;
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Tutorial: on entry it keeps the chosen board, switches to board 12 and resets the turn
     * state; after that Board.drawTutorial runs the pages.
     */
    private static void drawTutorialScreen(Graphics graphics) {
        if (stateChanged) {
            Board.tutorialPage = 0;
            Board.tutorialPageFrames = 0;
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 2), -872415232, true);
            MenuCarousel.selectorSprite.play(0, 0, 0);
            // The chosen board is kept in gameLayout before the cursor is switched to 12.
            Board.gameLayout = Board.layoutIndex;
            Board.layoutIndex = 12;
            Board.setupBoard();
            Board.spareIndex = 0;
            Board.hasMoved = false;
            Board.ghostMode = false;
            Board.resetTurnState();
            // Raising tutorialSeen to 1 here is what later lets drawDifficultyChoice skip the info
            // screen.
            if (tutorialSeen <= 0) {
                tutorialSeen = 1;
            }

            stateChanged = false;
        }

        // Here the frame advances before the finished check, so an animation that ends this frame
        // is reset at once.
        MenuCarousel.selectorSprite.advanceFrame();
        if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
            MenuCarousel.selectorSprite.play(0, 0, 0);
        }

        Board.drawTutorial(graphics);
    }

    /**
     * Offers the tutorial before a game: confirm opens it, back starts the game directly.
     */
    private static void drawTutorialOffer(Graphics graphics) {
        if (stateChanged) {
            stateChanged = false;
        }

        Board.drawField(graphics);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(graphics, texts[13], centerX, centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[115], images[7].getWidth(), centerY, screenWidth - images[7].getWidth() * 2, centerY, Graphics.HCENTER);
        if (isKeyPressed(196640)) {
            soundPlayer.requestTrack(1);
            setState(17);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            startGame();
            setState(6);
        }

        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Board editor for the custom boards. Each piece placed for side 0 gets a twin for side 1 on
     * the mirrored square, and editorPhase chooses which part of the editor handles keys this
     * frame.
     */
    private void drawBoardEditor(Graphics graphics) {
        if (stateChanged) {
            // Starts on board 8 with the cursor at row 3, column 4.
            Board.layoutIndex = 8;
            Board.setupBoard();
            MenuCarousel.selectorSprite.play(0, 0, 0);
            editorPhase = 0;
            Board.cursorRow = 3;
            Board.cursorCol = 4;
            stateChanged = false;
        }

        // Phase 7 paints its own black prompt, so the board is skipped.
        if (editorPhase != 7) {
            Board.drawField(graphics);
            Board.drawPieces(graphics);
            Board.drawFrame(graphics);
        }

        switch (editorPhase) {
            case 0:
                Board.updateCustomLayoutChoice();
                if (MenuCarousel.selectorSprite.currentAnimation != 0 && MenuCarousel.selectorSprite.finished) {
                    MenuCarousel.selectorSprite.play(0, 0, 0);
                }

                MenuCarousel.selectorSprite.draw(graphics, centerX, Board.boardY - 50);
                MenuCarousel.selectorSprite.advanceFrame();
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[Board.layoutNames[Board.layoutIndex]], centerX, Board.boardY - 52, Graphics.HCENTER | Graphics.VCENTER);
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, texts[Board.layoutDescriptions[Board.layoutIndex]], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                if (isKeyPressed(196640)) {
                    soundPlayer.requestTrack(1);
                    editorPhase = 1;
                }

                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    // Back leaves for the main menu without an unloader; the main menu notices the
                    // missing border and goes through 41 itself.
                    setState(5);
                }

                drawSoftKeys(graphics, 0, 1);
                return;
            case 1:
                Board.drawCursor(graphics);
                Board.updateCursor();
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, texts[123], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                // Fire or 5 on an empty allowed square opens the piece menu and on a side-0 piece
                // the action menu; a side-1 piece is ignored.
                if (isKeyPressed(65568)) {
                    soundPlayer.requestTrack(0);
                    if (Board.pieces != null) {
                        if (Board.pieces[Board.cursorRow][Board.cursorCol] == null) {
                            // No piece may go in column 0, or in column 8 on rows 0 and 7. Since &&
                            // binds tighter than ||, the test reads cursorCol != 0 && (cursorCol !=
                            // 8 || (cursorRow != 0 && cursorRow != 7)). The mirrors of those
                            // squares, column 9, (7, 1) and (0, 1), are where the twins land.
                            if (Board.cursorCol != 0 && (Board.cursorCol != 8 || Board.cursorRow != 0 && Board.cursorRow != 7)) {
                                // Searching forward from 4 wraps to 0 first, so rows 0 to 4 are
                                // tried in order, giving -1 when none can be placed.
                                this.selectedIndex = this.findNextOption(4, true);
                                editorPhase = 5;
                            }
                        } else if (Board.pieces[Board.cursorRow][Board.cursorCol].side == 0) {
                            // Kinds 0 and 6 get the two-entry menu, actionsNoTurn; every other kind
                            // gets the three-entry actionsWithTurn.
                            if (Board.pieces[Board.cursorRow][Board.cursorCol].kind != 0 && Board.pieces[Board.cursorRow][Board.cursorCol].kind != 6) {
                                this.actionLabels = this.actionsWithTurn;
                            } else {
                                this.actionLabels = this.actionsNoTurn;
                            }

                            this.selectedIndex = 0;
                            editorPhase = 6;
                        }
                    } else if (Board.cursorCol != 0 && (Board.cursorCol != 8 || Board.cursorRow != 0 && Board.cursorRow != 7)) {
                        this.selectedIndex = this.findNextOption(4, true);
                        editorPhase = 5;
                    }
                }

                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 7;
                    // Back opens the clear prompt over a dark full-screen panel.
                    overlayImage = Board.createPanelImage(screenWidth, screenHeight, -1157627904, true);
                    MenuCarousel.setRows(clearPromptRows, 0, centerY + 5);
                }

                // Bit 131072 opens name entry, but only while a king is on the board; the buffer
                // starts with the board's current name and the cursor on its last character.
                if (isKeyPressed(131072) && Board.hasAnyKing()) {
                    soundPlayer.requestTrack(1);
                    editorPhase = 4;
                    this.nameBuffer = new StringBuffer(texts[Board.layoutNames[Board.layoutIndex]]);
                    this.tapIndex = 0;
                    this.cursorPos = this.nameBuffer.length() - 1;
                    overlayImage = Board.createPanelImage(screenWidth, screenHeight, -1157627904, true);
                }

                // The save icon, image 20, shows only when that key would work.
                drawSoftKeys(graphics, Board.hasAnyKing() ? 2 : -1, 1);
                return;
            case 2:
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, texts[125], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                // Squares are 20 pixels; the second marker shows where the twin will go, at column
                // 9 - c and row 7 - r.
                graphics.drawImage(Board.cursorImages[3], Board.boardX + Board.cursorCol * 20, Board.boardY + Board.cursorRow * 20, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(Board.cursorImages[3], Board.boardX + (9 - Board.cursorCol) * 20, Board.boardY + (7 - Board.cursorRow) * 20, Graphics.HCENTER | Graphics.VCENTER);
                // focusPiece is the piece being moved for this frame only, and it is cleared again
                // below.
                Board.focusPiece = Board.pieces[Board.cursorRow][Board.cursorCol];
                if (isKeyPressed(16400)) {
                    soundPlayer.requestTrack(2);
                    // Steps left until an empty square is found and moves there, or until it comes
                    // back round to the piece's own column, leaving it in place. Columns wrap from
                    // 1 to 9, so column 0 is never entered, and column 8 is skipped on rows 0 and
                    // 7.
                    do {
                        Board.cursorCol = Board.cursorCol - 1 > 0 ? Board.cursorCol - 1 : 9;
                        if (Board.cursorCol == 8 && (Board.cursorRow == 0 || Board.cursorRow == 7)) {
                            Board.cursorCol--;
                        }

                        if (Board.pieces[Board.cursorRow][Board.cursorCol] == null) {
                            movePieceAndTwin();
                            break;
                        }
                    } while (Board.focusPiece.col != Board.cursorCol);
                } else if (isKeyPressed(32832)) {
                    soundPlayer.requestTrack(2);
                    do {
                        // The same walk to the right, wrapping from 9 to 1.
                        Board.cursorCol = Board.cursorCol + 1 <= 9 ? Board.cursorCol + 1 : 1;
                        if (Board.cursorCol == 8 && (Board.cursorRow == 0 || Board.cursorRow == 7)) {
                            Board.cursorCol++;
                        }

                        if (Board.pieces[Board.cursorRow][Board.cursorCol] == null) {
                            movePieceAndTwin();
                            break;
                        }
                    } while (Board.focusPiece.col != Board.cursorCol);
                } else if (isKeyPressed(4100)) {
                    soundPlayer.requestTrack(2);
                    do {
                        // Vertical steps wrap over rows 0 to 7, or over 1 to 6 in column 8,
                        // keeping out of the squares barred there.
                        if (Board.cursorCol == 8) {
                            Board.cursorRow = Board.cursorRow - 1 > 0 ? Board.cursorRow - 1 : 6;
                        } else {
                            Board.cursorRow = Board.cursorRow - 1 >= 0 ? Board.cursorRow - 1 : 7;
                        }

                        if (Board.pieces[Board.cursorRow][Board.cursorCol] == null) {
                            movePieceAndTwin();
                            break;
                        }
                    } while (Board.focusPiece.row != Board.cursorRow);
                } else if (isKeyPressed(8448)) {
                    soundPlayer.requestTrack(2);
                    do {
                        if (Board.cursorCol == 8) {
                            Board.cursorRow = Board.cursorRow + 1 < 7 ? Board.cursorRow + 1 : 1;
                        } else {
                            Board.cursorRow = Board.cursorRow + 1 <= 7 ? Board.cursorRow + 1 : 0;
                        }

                        if (Board.pieces[Board.cursorRow][Board.cursorCol] == null) {
                            movePieceAndTwin();
                            break;
                        }
                    } while (Board.focusPiece.row != Board.cursorRow);
                } else if (isKeyPressed(458784)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                }

                Board.focusPiece = null;
                break;
            case 3:
                TextRenderer.setHighlight(0);
                // Shows texts[127] while the cursor logic runs first for the twin with ghostMode
                // set and then for the piece itself.
                TextRenderer.drawText(graphics, texts[127], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                Board.ghostMode = true;
                Board.focusPiece = Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol];
                Board.drawCursor(graphics);
                Board.updateCursor();
                Board.focusPiece = Board.pieces[Board.cursorRow][Board.cursorCol];
                Board.drawCursor(graphics);
                Board.updateCursor();
                Board.ghostMode = false;
                Board.focusPiece = null;
                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                }

                // Back and confirm both return to phase 1.
                if (isKeyPressed(196640)) {
                    soundPlayer.requestTrack(1);
                    editorPhase = 1;
                }
                break;
            case 4: {
                // Keys are read before drawing, so this frame already shows the typed character.
                this.updateKeyboardText();
                Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                TextRenderer.setHighlight(1);
                TextRenderer.drawText(graphics, texts[129], 3, 0, screenWidth - 6, centerY - TextRenderer.lineHeights[0], Graphics.HCENTER | Graphics.TOP);
                TextRenderer.drawText(graphics, texts[130], images[7].getWidth() + 2, centerY + TextRenderer.lineHeights[0], screenWidth - (images[7].getWidth() + 2 << 1), centerY - TextRenderer.lineHeights[0], Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                // A white box across the middle half of the screen, two lines tall, holds the
                // name.
                graphics.fillRect(centerX >> 1, centerY - TextRenderer.lineHeights[0], centerX, TextRenderer.lineHeights[0] << 1);
                graphics.setColor(10066329);
                graphics.drawRect(centerX >> 1, centerY - TextRenderer.lineHeights[0], centerX, TextRenderer.lineHeights[0] << 1);
                StringBuffer buffer = (new StringBuffer()).append(this.nameBuffer.toString());
                String cursorText;
                if (System.currentTimeMillis() - lastKeyTime >= 1100L && this.nameBuffer.length() < 12) {
                    if (frameCount % 20 > 10) {
                    }

                    cursorText = "";
                } else {
                    cursorText = "";
                }

                TextRenderer.drawText(graphics, buffer.append(cursorText).toString(), (centerX >> 1) + 5, centerY, Graphics.LEFT | Graphics.VCENTER);
                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                }

                // The save icon appears from 4 characters, the minimum updateKeyboardText accepts.
                drawSoftKeys(graphics, this.nameBuffer.length() >= 4 ? 2 : -1, 1);
                return;
            }
            case 5: {
                TextRenderer.setHighlight(0);
                // Piece menu: five rows with an icon, the remaining count and a mask over
                // exhausted kinds, opened beside the cursor square.
                TextRenderer.drawText(graphics, texts[126], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                Board.drawCursor(graphics);
                if (overlayImage == null || Board.getPanelWidth() != 60 && Board.getPanelHeight() != 112) {
                    overlayImage = Board.createPanelImage(60, 112, -872415232, true);
                }

                if (this.selectionImage == null || this.selBoxWidth != 58 && this.selBoxHeight != 22) {
                    this.selBoxWidth = 58;
                    this.selBoxHeight = 22;
                    this.selectionImage = Board.createPanelImage(this.selBoxWidth, this.selBoxHeight, -861274112, false);
                }

                if (this.unavailableImage == null || this.unavailableWidth != 20 && this.unavailableHeight != 20) {
                    this.unavailableHeight = 20;
                    this.unavailableWidth = 20;
                    this.unavailableImage = Board.createPanelImage(this.unavailableWidth, this.unavailableHeight, -858993460, false);
                }

                // The panel opens right of the square, or 60 pixels to its left when the square
                // lies right of the centre, so it stays on screen.
                int panelX = Board.boardX + Board.cursorCol * 20 + (Board.boardX + Board.cursorCol * 20 > centerX ? -60 : 0);
                int panelY = Board.boardY + Board.cursorRow * 20 + (Board.boardX + Board.cursorRow * 20 > centerX ? -112 : 0);
                Board.drawPanel(graphics, panelX, panelY, 0);
                graphics.setColor(16777215);
                graphics.drawRect(panelX, panelY, Board.getPanelWidth(), Board.getPanelHeight());
                // Rows are 22 pixels apart; icons centre 12 pixels below the panel top and 20
                // pixels in, with the count 20 pixels further right.
                int firstRowY = panelY + 10 + 2;
                int iconX = panelX + 20;

                for (int option = 0; option < 5; ++option) {
                    if (this.selectedIndex == option) {
                        graphics.drawImage(this.selectionImage, panelX + 1, panelY + 1 + option * 22, 0);
                        graphics.setColor(16711680);
                        graphics.drawRect(panelX + 1, panelY + 1 + option * 22, this.selBoxWidth, this.selBoxHeight);
                    }

                    Board.pieceIconSprite.play(this.pieceAnimations[option], 0, 0);
                    Board.pieceIconSprite.draw(graphics, iconX, firstRowY + option * 22);
                    int available;
                    // A kind whose count has reached 0 or below is covered by the unavailable mask
                    // but still shows its number.
                    if ((available = countAvailable(this.pieceTypes[option], this.pieceLimits[option])) <= 0) {
                        graphics.drawImage(this.unavailableImage, iconX, firstRowY + option * 22, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    TextRenderer.setHighlight(this.selectedIndex == option ? 1 : 0);
                    TextRenderer.drawText(graphics, Integer.toString(available), iconX + 20, firstRowY + option * 22, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (isKeyPressed(196640) && this.selectedIndex >= 0) {
                    soundPlayer.requestTrack(1);
                    if (Board.cursorCol != 0 && (Board.cursorCol != 8 || Board.cursorRow != 0 && Board.cursorRow != 7)) {
                        if (Board.pieces == null) {
                            // The board array is 8 rows by 10 columns, matching the 7 - row and 9
                            // - column mirror.
                            Board.pieces = new Piece[8][10];
                        }

                        // The piece goes on the cursor square for side 0 and its twin on the
                        // mirrored square for side 1, replacing whatever stood on either.
                        Board.pieces[Board.cursorRow][Board.cursorCol] = new Piece(this.pieceTypes[this.selectedIndex], this.selectedIndex < 2 ? 2 : 0, Board.cursorRow, Board.cursorCol, 0);
                        Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol] = new Piece(this.pieceTypes[this.selectedIndex], this.selectedIndex < 3 ? 2 : 0, 7 - Board.cursorRow, 9 - Board.cursorCol, 1);
                        // Rows 2 and up go on to phase 3; rows 0 and 1 go back to the cursor.
                        if (this.selectedIndex >= 2) {
                            editorPhase = 3;
                        } else {
                            editorPhase = 1;
                        }
                    }
                }

                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                }

                if (isKeyPressed(4100)) {
                    soundPlayer.requestTrack(2);
                    // Up and down skip rows whose kind has no pieces left.
                    this.selectedIndex = this.findNextOption(this.selectedIndex, false);
                } else if (isKeyPressed(8448)) {
                    soundPlayer.requestTrack(2);
                    this.selectedIndex = this.findNextOption(this.selectedIndex, true);
                }

                // With nothing left to place, the confirm icon is hidden.
                drawSoftKeys(graphics, this.selectedIndex >= 0 ? 0 : -1, 1);
                return;
            }
            case 6: {
                TextRenderer.setHighlight(0);
                TextRenderer.drawText(graphics, texts[124], images[7].getWidth() + 2, centerY + (images[13].getHeight() >> 1), screenWidth - (images[7].getWidth() * 2 + 4), screenHeight - (centerY + (images[13].getHeight() >> 1)), Graphics.HCENTER);
                Board.drawCursor(graphics);
                TextRenderer.setHighlight(0);
                // Action menu. The panel is the last label's width plus 8 wide, and holds each row
                // plus a gap above, between and below: three 12-pixel rows with 2-pixel gaps give
                // 36 + 8 = 44.
                int panelWidth = TextRenderer.measureWidth(texts[this.actionLabels[this.actionLabels.length - 1]]) + 8;
                int panelHeight = this.actionLabels.length * TextRenderer.lineHeights[0] + (this.actionLabels.length + 1) * TextRenderer.lineGaps[0];
                if (overlayImage == null || Board.getPanelWidth() != panelWidth && Board.getPanelHeight() != panelHeight) {
                    overlayImage = Board.createPanelImage(panelWidth, panelHeight, -872415232, true);
                }

                if (this.selectionImage == null || this.selBoxWidth != panelWidth - 2 && this.selBoxHeight != TextRenderer.lineHeights[0] + 2) {
                    this.selBoxWidth = panelWidth - 2;
                    this.selBoxHeight = TextRenderer.lineHeights[0] + 2;
                    this.selectionImage = Board.createPanelImage(this.selBoxWidth, this.selBoxHeight, -861274112, false);
                }

                // Opens beside the square, flipped left when the square is right of centre, as in
                // the piece menu.
                int panelX = Board.boardX + Board.cursorCol * 20 + (Board.boardX + Board.cursorCol * 20 > centerX ? -panelWidth : 0);
                int panelY = Board.boardY + Board.cursorRow * 20 + (Board.boardX + Board.cursorRow * 20 > centerX ? -panelHeight : 0);
                Board.drawPanel(graphics, panelX, panelY, 0);
                graphics.setColor(16777215);
                graphics.drawRect(panelX, panelY, Board.getPanelWidth(), Board.getPanelHeight());
                int firstRowY = panelY + (TextRenderer.lineHeights[0] >> 1) + TextRenderer.lineGaps[0];
                int labelX = panelX + (panelWidth >> 1);

                for (int option = 0; option < this.actionLabels.length; ++option) {
                    if (this.selectedIndex == option) {
                        graphics.drawImage(this.selectionImage, labelX, firstRowY + option * (TextRenderer.lineHeights[0] + TextRenderer.lineGaps[0]), Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setColor(16711680);
                        graphics.drawRect(labelX - (this.selBoxWidth >> 1), firstRowY + option * (TextRenderer.lineHeights[0] + TextRenderer.lineGaps[0]) - (this.selBoxHeight >> 1), this.selBoxWidth, this.selBoxHeight);
                    }

                    TextRenderer.setHighlight(this.selectedIndex == option ? 1 : 0);
                    TextRenderer.drawText(graphics, texts[this.actionLabels[option]], labelX, firstRowY + 1 + option * (TextRenderer.lineHeights[0] + TextRenderer.lineGaps[0]), Graphics.HCENTER | Graphics.VCENTER);
                }

                if (isKeyPressed(4100)) {
                    soundPlayer.requestTrack(2);
                    // Up and down wrap within the list.
                    this.selectedIndex = this.selectedIndex - 1 >= 0 ? this.selectedIndex - 1 : this.actionLabels.length - 1;
                } else if (isKeyPressed(8448)) {
                    soundPlayer.requestTrack(2);
                    this.selectedIndex = this.selectedIndex + 1 <= this.actionLabels.length - 1 ? this.selectedIndex + 1 : 0;
                } else if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                } else if (isKeyPressed(196640)) {
                    soundPlayer.requestTrack(1);
                    // Row 0 may enter the move phase 2; the last row of either list clears the
                    // piece and its twin; row 1 of the three-entry list opens phase 3.
                    switch (this.selectedIndex) {
                        case 0:
                            if (overlayImage == null || Board.getPanelWidth() != 20 && Board.getPanelHeight() != 20) {
                                editorPhase = 2;
                            }
                            break;
                        case 1:
                            if (this.actionLabels.length == 2) {
                                Board.pieces[Board.cursorRow][Board.cursorCol] = null;
                                Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol] = null;
                                editorPhase = 1;
                            } else {
                                editorPhase = 3;
                            }
                            break;
                        case 2:
                            Board.pieces[Board.cursorRow][Board.cursorCol] = null;
                            Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol] = null;
                            editorPhase = 1;
                            break;
                        default:
                            break;
                    }
                }

                drawSoftKeys(graphics, 0, 1);
                return;
            }
            case 7:
                if (fullClip) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setClip(0, MenuCarousel.getSelectedY(), screenWidth, 29);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Row 0 clears the board and sets it up again from the current layout, returning
                // to board choice; the other row keeps the board and returns to the cursor.
                if (MenuCarousel.updateSelection()) {
                    if (MenuCarousel.selected == 0) {
                        Board.clearBoard();
                        Board.setupBoard();
                        editorPhase = 0;
                    } else {
                        editorPhase = 1;
                    }
                }

                if (isKeyPressed(262144)) {
                    soundPlayer.requestTrack(2);
                    editorPhase = 1;
                }

                TextRenderer.setHighlight(1);
                // The question is wrapped between the soft key icons in the top half.
                TextRenderer.drawText(graphics, texts[128], images[7].getWidth() + 2, 0, screenWidth - (images[7].getWidth() + 2) * 2, centerY, Graphics.HCENTER | Graphics.TOP);
                MenuCarousel.drawItems(graphics);
                if (fullClip) {
                    fullClip = false;
                }

                drawSoftKeys(graphics, 0, 1);
                return;
            default:
                return;
        }

        // Phases 2 and 3 break out of the switch and end here.
        drawSoftKeys(graphics, 0, 1);
    }

    // Multi-tap text entry for the name of a custom board.
    private void updateKeyboardText() {
        // Digits are checked from 0 to 9, and the first that matches handles this frame.
        for (int digit = 0; digit <= 9; ++digit) {
            // A repeat changes the character at the cursor to the next one in the key's list,
            // wrapping to the first: key 7 has ten entries, so the eleventh press in a run shows P
            // again.
            if (isMultiTapRepeat(1 << digit)) {
                ++this.tapIndex;
                if (this.tapIndex >= multiTapChars[digit].length) {
                    this.tapIndex = 0;
                }

                this.nameBuffer.setCharAt(this.cursorPos, multiTapChars[digit][this.tapIndex]);
                return;
            }

            if (isKeyPressed(1 << digit)) {
                this.tapIndex = 0;
                // A fresh press appends while the name has fewer than twelve characters; at twelve
                // it overwrites the last one, so with cursorPos 11, pressing 3 turns the last
                // character into D.
                if (this.cursorPos < 11) {
                    ++this.cursorPos;
                    this.nameBuffer.append(multiTapChars[digit][this.tapIndex]);
                    return;
                }

                this.nameBuffer.setCharAt(this.cursorPos, multiTapChars[digit][this.tapIndex]);
                return;
            }
        }

        // # deletes the character at the cursor and moves the cursor back, stopping once the name
        // is empty.
        if (isKeyPressed(2048) && this.cursorPos >= 0) {
            this.nameBuffer.deleteCharAt(this.cursorPos--);
        }

        if (isKeyPressed(131072)) {
            soundPlayer.requestTrack(1);
            // Names shorter than 4 characters are not accepted. The trimmed name goes to
            // texts[116], [117] or [118] for board cursor 8, 9 or 10; any other cursor value
            // stores no name, but saveCustomLayout still runs.
            if (this.nameBuffer.length() >= 4) {
                // Trimmed, so spaces at either end are dropped before the name is stored.
                String name = this.nameBuffer.toString().trim();
                if (Board.layoutIndex == 8) {
                    texts[116] = name;
                } else if (Board.layoutIndex == 9) {
                    texts[117] = name;
                } else if (Board.layoutIndex == 10) {
                    texts[118] = name;
                }

                // This runs only for names of at least 4 characters, after which the editor
                // returns to board choice.
                Board.saveCustomLayout();
                editorPhase = 0;
            }
        }

    }

    // Moves the focused piece and its mirrored twin to the cursor square and its mirror square.
    private static void movePieceAndTwin() {
        // The twin moves first, while focusPiece.row and col still name the old square, since they
        // are what locate the old twin. For a piece going from (3,4) to (3,3), the twin goes from
        // (4,5) to (4,6).
        Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol] = Board.pieces[7 - Board.focusPiece.row][9 - Board.focusPiece.col];
        Board.pieces[7 - Board.focusPiece.row][9 - Board.focusPiece.col] = null;
        Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol].row = 7 - Board.cursorRow;
        Board.pieces[7 - Board.cursorRow][9 - Board.cursorCol].col = 9 - Board.cursorCol;
        // The piece itself moves last; its row and col are overwritten only after its old square
        // has been cleared.
        Board.pieces[Board.cursorRow][Board.cursorCol] = Board.focusPiece;
        Board.pieces[Board.focusPiece.row][Board.focusPiece.col] = null;
        Board.pieces[Board.cursorRow][Board.cursorCol].row = Board.cursorRow;
        Board.pieces[Board.cursorRow][Board.cursorCol].col = Board.cursorCol;
    }

    /**
     * Returns the next piece-menu row after start, in the given direction, whose kind still has
     * pieces, wrapping over rows 0 to 4 and trying start itself last. Returns -1 if start is -1 or
     * no row qualifies.
     */
    private int findNextOption(int start, boolean forward) {
        if (start == -1) {
            return -1;
        }

        int index = start + (forward ? 1 : -1);
        while (true) {
            if (index >= 5) {
                index = 0;
            }

            if (index < 0) {
                index = 4;
            }

            // Availability is tested before the stop check, so start is returned when it alone
            // qualifies: from 3 forward with only row 3 available, rows 4, 0, 1 and 2 fail and 3
            // is returned.
            if (countAvailable(this.pieceTypes[index], this.pieceLimits[index]) > 0) {
                return index;
            }

            if (index == start) {
                break;
            }

            index += forward ? 1 : -1;
        }

        return -1;
    }

    /**
     * How many more pieces of a kind side 0 may place: total minus those side 0 has on the board.
     * With kind 3, total 7 and five placed it returns 2; it goes below 0 when more stand on the
     * board than the limit.
     */
    private static int countAvailable(int kind, int total) {
        // No board array yet means nothing is placed, so the full limit is left.
        if (Board.pieces == null) {
            return total;
        }

        int placed = 0;

        for (int row = Board.pieces.length - 1; row >= 0; --row) {
            for (int col = Board.pieces[row].length - 1; col >= 0; --col) {
                if (Board.pieces[row][col] != null && Board.pieces[row][col].kind == kind && Board.pieces[row][col].side == 0) {
                    ++placed;
                }
            }
        }

        return total - placed;
    }

    /**
     * images[4] must be loaded; MIDP's drawImage throws NullPointerException for a null image.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.drawImage(images[4], 0, 0, 0);
    }

    /**
     * images[10] is freed by loader 8 and reloaded by drawIntro and by step 0 of unloader 41, so
     * callers must run after one of those.
     */
    private static void drawBorder(Graphics graphics) {
        graphics.drawImage(images[10], 0, 0, 0);
    }

    /**
     * Value of a decimal digit character, or -1 for anything else; callers treat -1 like any other
     * out-of-range board.
     */
    private static int digitValue(char digit) {
        switch (digit) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Screen 38: the client has found a server and waits for its board. A message starting with
     * TABLERO starts the game on the board named by its last character and queues READY as the
     * reply.
     */
    private void drawServerSearch(Graphics graphics) {
        if (stateChanged) {
            Board.linkWaitFrames = 0;
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            stateChanged = false;
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[148], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        String message;
        if ((message = Board.btClient.pollMessage()) != null) {
            // Error strings are checked first; a handled error switches screens and the rest of
            // this frame is skipped.
            if (handleServerError(message)) {
                return;
            }

            // SERVER_IDLE means keep waiting; only other messages change the screen.
            if (!message.equals("SERVER_IDLE")) {
                if (message.startsWith("TABLERO")) {
                    // Only the last character counts: a message ending in 3 selects board 3, while
                    // one ending in 9 or a letter gives 9 or -1 and leads to error screen 36.
                    Board.gameLayout = digitValue(message.charAt(message.length() - 1));
                    if (Board.gameLayout >= 0 && Board.gameLayout <= 7) {
                        startGame();
                        BluetoothClient.setPendingMessage("READY");
                        setState(6);
                    } else {
                        setState(36);
                    }
                } else {
                    setState(36);
                }
            }
        } else {
            ++Board.linkWaitFrames;
        }

        // linkWaitFrames counts frames without a message since the screen was entered, not
        // consecutive ones. Forty of them, about 2.7 s at 15 fps, lead to state 33.
        if (Board.linkWaitFrames >= 40) {
            setState(33);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            // Back stops the client before the main menu.
            Board.stopClient();
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Screens 34 to 37: an error panel with the Bluetooth sprite and one message per state. The
     * client is stopped on entry, and back returns to the main menu.
     */
    private static void drawErrorScreen(Graphics graphics) {
        if (stateChanged) {
            bluetoothSprite.play(1, 0, 0);
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            Board.stopClient();
            stateChanged = false;
        }

        // The sprite advances twice per frame, here and again just before it is drawn.
        bluetoothSprite.advanceFrame();
        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        if (screenState == 34) {
            TextRenderer.drawText(graphics, texts[144], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 35) {
            TextRenderer.drawText(graphics, texts[145], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 36) {
            TextRenderer.drawText(graphics, texts[146], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 37) {
            TextRenderer.drawText(graphics, texts[147], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Turns a client-side status string into error screens 33 to 37 and returns true, so the
     * caller stops processing this frame; null or any other string returns false.
     */
    public static boolean handleServerError(String message) {
        if (message == null) {
            return false;
        } else if (message.equals("CERRANDO_SERVER")) {
            setState(33);
            return true;
        } else if (message.equals("NO_SERVIDORES_DISPONIBLES")) {
            setState(34);
            return true;
        } else if (message.equals("ERROR_INICIAL")) {
            setState(35);
            return true;
        } else if (message.equals("ERROR_EN_COMUNICACION")) {
            setState(36);
            return true;
        } else if (message.equals("ERROR_DESCONOCIDO")) {
            setState(37);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Screen 39: starts the Bluetooth client and waits for the server's reply.
     */
    private void drawSearching(Graphics graphics) {
        if (bluetoothSprite.currentAnimation != 2) {
            bluetoothSprite.play(2, 0, 0);
        }

        // The panel image is created here, before the drawing calls below, whenever it is missing.
        if (overlayImage == null || Board.getPanelWidth() != screenWidth - 20 && Board.getPanelHeight() != screenHeight - (centerY >> 1)) {
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[143], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        // The client is created or restarted only after the first frame's panel has been drawn,
        // and linkWaitFrames is reset with it so the 40-frame limit counts from here.
        if (stateChanged) {
            Board.linkWaitFrames = 0;
            if (Board.btClient == null) {
                Board.btClient = new BluetoothClient();
            } else {
                Board.btClient.stop();
            }

            Board.btClient.start();
            stateChanged = false;
        }

        String message;
        if ((message = Board.btClient.pollMessage()) != null) {
            if (handleServerError(message)) {
                return;
            }

            // BUSCANDO_SERVICIO means keep waiting; SERVER_IDLE moves to screen 38, which waits
            // for the board.
            if (!message.equals("BUSCANDO_SERVICIO")) {
                if (message.equals("SERVER_IDLE")) {
                    setState(38);
                } else if (message.startsWith("TABLERO")) {
                    Board.gameLayout = digitValue(message.charAt(message.length() - 1));
                    if (Board.gameLayout >= 0 && Board.gameLayout <= 7) {
                        startGame();
                        BluetoothClient.setPendingMessage("READY");
                        setState(6);
                    } else {
                        setState(36);
                    }
                } else {
                    setState(36);
                }
            }
        } else {
            ++Board.linkWaitFrames;
        }

        if (Board.linkWaitFrames >= 40) {
            setState(33);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            Board.stopClient();
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Screen 30, the server side once a client appears: it sends the board and waits for READY
     * before starting the game.
     */
    private void drawClientConnect(Graphics graphics) {
        if (stateChanged) {
            // For example, layoutIndex 3 sends "TABLERO1243". The receiver reads only the last
            // character, so the board number must be a single digit 0–7.
            BluetoothServer.setPendingMessage((new StringBuffer()).append("TABLERO124").append(Board.layoutIndex).toString());
            // The board message is queued only on entry, and the wait counter restarts with it.
            Board.linkWaitFrames = 0;
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            stateChanged = false;
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[142], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        String message;
        if ((message = Board.btServer.pollMessage()) != null) {
            if (handleClientError(message)) {
                return;
            }

            // CLIENTE_IDLE means keep waiting; anything other than READY leads to error screen 27.
            if (!message.equals("CLIENTE_IDLE")) {
                if (message.equals("READY")) {
                    startGame();
                    setState(6);
                } else {
                    setState(27);
                }
            }
        } else {
            ++Board.linkWaitFrames;
        }

        // After 40 frames without messages, server error screen 31 appears.
        if (Board.linkWaitFrames >= 40) {
            setState(31);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            Board.stopServer();
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Screen 25: the server is up and waits for a client; any message other than
     * ESPERANDO_CLIENTES moves on to screen 30.
     */
    private void drawClientWait(Graphics graphics) {
        if (bluetoothSprite.currentAnimation != 2) {
            bluetoothSprite.play(2, 0, 0);
        }

        if (overlayImage == null || Board.getPanelWidth() != screenWidth - 20 && Board.getPanelHeight() != screenHeight - (centerY >> 1)) {
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[135], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        // Reset after the first frame's drawing, as on the other link screens that start here.
        if (stateChanged) {
            Board.linkWaitFrames = 0;
            stateChanged = false;
        }

        String message;
        if ((message = Board.btServer.pollMessage()) != null) {
            if (handleClientError(message)) {
                return;
            }

            if (!message.equals("ESPERANDO_CLIENTES")) {
                setState(30);
            }
        } else {
            ++Board.linkWaitFrames;
        }

        if (Board.linkWaitFrames >= 40) {
            setState(31);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            Board.stopServer();
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Screens 31 and 33: starts Bluetooth animation 4, stops both server and client on entry, and
     * shows the message for the state.
     */
    private static void drawServerErrorScreen(Graphics graphics) {
        if (stateChanged) {
            bluetoothSprite.play(4, 0, 1);
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            Board.stopServer();
            Board.stopClient();
            stateChanged = false;
        }

        bluetoothSprite.advanceFrame();
        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        if (screenState == 31) {
            TextRenderer.drawText(graphics, texts[141], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 33) {
            TextRenderer.drawText(graphics, texts[140], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Screens 26 to 29: stops the server on entry and shows one message per state.
     */
    private static void drawClientErrorScreen(Graphics graphics) {
        if (stateChanged) {
            bluetoothSprite.play(1, 0, 0);
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
            Board.stopServer();
            stateChanged = false;
        }

        bluetoothSprite.advanceFrame();
        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        if (screenState == 26) {
            TextRenderer.drawText(graphics, texts[136], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 27) {
            TextRenderer.drawText(graphics, texts[137], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 28) {
            TextRenderer.drawText(graphics, texts[138], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        } else if (screenState == 29) {
            TextRenderer.drawText(graphics, texts[139], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        }

        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Server-side counterpart of handleServerError, mapping status strings to error screens 26 to
     * 29.
     */
    public static boolean handleClientError(String message) {
        if (message == null) {
            return false;
        } else if (message.equals("ERROR_INICIAL")) {
            setState(26);
            return true;
        } else if (message.equals("CLIENTE_ERROR")) {
            setState(27);
            return true;
        } else if (message.equals("ERROR_EN_COMUNICACION")) {
            setState(28);
            return true;
        } else if (message.equals("ERROR_DESCONOCIDO")) {
            setState(29);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Screen 24: creates or restarts the Bluetooth server, then moves to 25 when it reports
     * ESPERANDO_CLIENTES, or to 30 on any other status except CREANDO_SERVER and the error
     * strings.
     */
    private void drawCreatingServer(Graphics graphics) {
        if (bluetoothSprite.currentAnimation != 0) {
            bluetoothSprite.play(0, 0, 0);
        }

        if (overlayImage == null || Board.getPanelWidth() != screenWidth - 20 && Board.getPanelHeight() != screenHeight - (centerY >> 1)) {
            overlayImage = Board.createPanelImage(screenWidth - 20, screenHeight - (centerY >> 1), -1728053248, true);
        }

        Board.drawField(graphics);
        Board.drawPieces(graphics);
        Board.drawFrame(graphics);
        Board.drawPanel(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1), centerY - (Board.getPanelHeight() >> 1), Board.getPanelWidth(), Board.getPanelHeight());
        graphics.drawRect(centerX - (Board.getPanelWidth() >> 1) + 2, centerY - (Board.getPanelHeight() >> 1) + 2, Board.getPanelWidth() - 4, Board.getPanelHeight() - 4);
        bluetoothSprite.advanceFrame();
        bluetoothSprite.draw(graphics, centerX, centerY - (Board.getPanelHeight() >> 2));
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(graphics, texts[134], centerX - (Board.getPanelWidth() >> 1) + 4, centerY, Board.getPanelWidth() - 8, (Board.getPanelHeight() >> 1) - 4, Graphics.HCENTER);
        if (stateChanged) {
            Board.linkWaitFrames = 0;
            if (Board.btServer == null) {
                Board.btServer = new BluetoothServer();
            } else {
                Board.btServer.stop();
            }

            Board.btServer.start();
            stateChanged = false;
        }

        String message;
        if ((message = Board.btServer.pollMessage()) != null) {
            if (handleClientError(message)) {
                return;
            }

            if (!message.equals("CREANDO_SERVER")) {
                if (message.equals("ESPERANDO_CLIENTES")) {
                    setState(25);
                } else {
                    setState(30);
                }
            }
        } else {
            ++Board.linkWaitFrames;
        }

        if (Board.linkWaitFrames >= 40) {
            setState(31);
        }

        // Back also drops btServer, so the next visit creates a new server instead of restarting
        // this one.
        if (isKeyPressed(262144)) {
            soundPlayer.requestTrack(2);
            Board.stopServer();
            Board.btServer = null;
            setState(5);
        }

        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Called by the platform; it only records the press, which the next paint consumes. Two
     * presses within one frame leave only the later one.
     */
    public final void keyPressed(int keyCode) {
        // The gap between this press and the previous one; isMultiTapRepeat compares it with 1000
        // ms.
        keyInterval = System.currentTimeMillis() - lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        keysPressedNow = mapKeyCode(keyCode);
    }

    /**
     * Only the last release before the next frame is kept.
     */
    public final void keyReleased(int keyCode) {
        keysReleasedNow = mapKeyCode(keyCode);
    }

    /**
     * Runs once per frame at the top of paint. keysPressed holds only the last key pressed since
     * the previous frame, so isKeyPressed is true for exactly one frame per press, not while a key
     * stays down. keysDown follows the keys that are physically down. lastKeysPressed keeps the
     * last non-zero keysPressed, so multi-tap can compare this press with the one before it even
     * across frames with no input.
     */
    private static void updateKeys() {
        lastKeysPressed = keysPressed != 0 ? keysPressed : lastKeysPressed;
        // Presses are added before releases are removed, so a key pressed and released within one
        // frame still counts as pressed this frame but not as held.
        keysDown |= keysPressedNow;
        keysDown &= ~keysReleasedNow;
        keysPressed = keysPressedNow;
        keysPressedNow = 0;
        keysReleasedNow = 0;
    }

    /**
     * True for any key bit this frame, soft keys included.
     */
    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A mask may combine several bits, and any one of them matches: 196640, for instance, is
     * 131072 | 65536 | 32, so that soft key, fire or 5.
     */
    public static boolean isKeyPressed(int mask) {
        if ((mask & keysPressed) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // True when the same key is pressed again within a second (multi-tap).
    private static boolean isMultiTapRepeat(int mask) {
        // For example, 2 is pressed, then pressed again 700 ms later with no other key between:
        // lastKeysPressed still holds bit 4 and keyInterval is 700, so the second press is a
        // repeat. Any other key pressed in between breaks the run.
        if ((mask & lastKeysPressed) != 0 && isKeyPressed(mask) && keyInterval < 1000L) {
            return true;
        } else {
            return false;
        }
    }

    // Maps a device key code to a key bit: digits use bits 0-9, '*' 1024, '#' 2048,
    // directions 4096-32768, fire 65536 and the soft keys 131072 and 262144.
    private static int mapKeyCode(int keyCode) {
        try {
            // Game actions come first. A digit key that is also a direction keeps its digit bit,
            // e.g. KEY_NUM2 gives 4 rather than 4096, which is why screens test combined masks
            // such as 4100.
            int gameAction = khetMIDlet.myGame.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                return keyCode == Canvas.KEY_NUM2 ? 4 : 4096;
            }

            if (gameAction == Canvas.DOWN) {
                return keyCode == Canvas.KEY_NUM8 ? 256 : 8192;
            }

            if (gameAction == Canvas.LEFT) {
                return keyCode == Canvas.KEY_NUM4 ? 16 : 16384;
            }

            if (gameAction == Canvas.RIGHT) {
                return keyCode == Canvas.KEY_NUM6 ? 64 : 32768;
            }

            if (gameAction == Canvas.FIRE) {
                return keyCode == Canvas.KEY_NUM5 ? 32 : 65536;
            }
        } catch (Exception ignored) {
        }

        // Negative codes are folded to positive, so -6 and 6 both give bit 131072, and -7 and 7
        // both give 262144.
        if (keyCode < 0) {
            keyCode *= -1;
        }

        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                if (keyCode == 1) {
                    return 4096;
                } else if (keyCode == 2) {
                    return 8192;
                } else if (keyCode == 3) {
                    return 16384;
                } else if (keyCode == 4) {
                    return 32768;
                } else if (keyCode == 5) {
                    return 65536;
                } else if (keyCode == 6) {
                    return 131072;
                } else {
                    // Any other code maps to 0, so the key is ignored by every check.
                    return keyCode == 7 ? 262144 : 0;
                }
        }
    }

    /**
     * Images 7, 6 and 20 are drawn for soft key icons 0, 1 and 2.
     */
    private static void loadSoftKeyImages() {
        loadImage(6);
        loadImage(7);
        loadImage(20);
    }

    /**
     * Icon codes: 0 draws images[7], 1 images[6], 2 images[20], and -1 nothing. The left icon sits
     * 2 pixels in from the bottom-left corner and the right one 2 pixels in from the bottom-right.
     */
    public static void drawSoftKeys(Graphics graphics, int leftIcon, int rightIcon) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is widened for the icons and restored afterwards, so menus that repaint only
        // one row still get their icons and keep their own clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (leftIcon == 0 || rightIcon == 0) {
            // If both sides pass the same code, only the left icon is drawn.
            graphics.drawImage(images[7], leftIcon == 0 ? 2 : screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | (leftIcon == 0 ? Graphics.LEFT : Graphics.RIGHT));
        }

        if (leftIcon == 1 || rightIcon == 1) {
            graphics.drawImage(images[6], leftIcon == 1 ? 2 : screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | (leftIcon == 1 ? Graphics.LEFT : Graphics.RIGHT));
        }

        if (leftIcon == 2 || rightIcon == 2) {
            graphics.drawImage(images[20], leftIcon == 2 ? 2 : screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | (leftIcon == 2 ? Graphics.LEFT : Graphics.RIGHT));
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Disarms the timer too, so the countdown only begins at startTimer.
     */
    public static void setTimerDuration(int duration) {
        timerDuration = duration;
        timerActive = false;
    }

    public static void startTimer() {
        timerActive = true;
        timerStart = System.currentTimeMillis();
    }

    /**
     * For example, with 2000 ms started at time t this turns true from t + 2000 and stays true
     * until setTimerDuration disarms it.
     */
    public static boolean isTimerExpired() {
        if (!timerActive) {
            return false;
        } else {
            return System.currentTimeMillis() - timerStart >= timerDuration;
        }
    }

    /**
     * Out-of-range indices are ignored, and a failed load leaves the slot null. Slots 11 and 13
     * depend on the level and are always reloaded from the path that Board.boardStyle selects.
     * Every other slot is cached until unloadImage clears it.
     */
    public static void loadImage(int index) {
        if (index < images.length && index >= 0) {
            if (index != 13 && index != 11) {
                if (images[index] != null) {
                    return;
                }

                try {
                    images[index] = Image.createImage(imagePaths[index]);
                } catch (Exception ignored) {
                }
            } else {
                // The old image is released before the new one is made, so a failed load leaves
                // the slot empty.
                images[index] = null;

                try {
                    // The style tables hold indices into imagePaths, so each board style points
                    // slots 13 and 11 at one of the files listed there.
                    images[index] = Image.createImage(imagePaths[index == 13 ? Board.styleBoardImages[Board.boardStyle] : Board.stylePieceImages[Board.boardStyle]]);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * There is no range check here, unlike loadImage, so the index must be 0 to 33.
     */
    public static void unloadImage(int index) {
        if (images[index] == null) {
            return;
        }

        images[index] = null;
    }

    private void loadTexts(int language) {
        // A fresh array is made on every call. Names that readBoardNames or the name editor put
        // into 116–118 are lost here unless persistGame(false) runs afterwards.
        texts = new String[165];

        try {
            // Read as UTF-8 from the resource TextFiles.paths names for the language; any
            // exception before or during reading leaves the remaining entries null.
            InputStream stream = this.getClass().getResourceAsStream(TextFiles.paths[language]);
            Reader reader = new InputStreamReader(stream, "UTF-8");

            try {
                // Exactly 165 lines; a blank line, or one past the end of the file, becomes null.
                for (int line = 0; line < 165; ++line) {
                    texts[line] = readLine(reader);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                    stream.close();
                } catch (Exception ignored) {
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads up to a newline or the end of the stream, dropping carriage returns so CRLF files
     * work: Play\r\n gives Play. An empty result, from a blank line or from the end, returns null.
     */
    private static String readLine(Reader reader) throws IOException {
        String line = null;
        StringBuffer buffer = new StringBuffer();

        try {
            int read;
            while ((read = reader.read()) != 10 && read != -1) {
                if (read != 13) {
                    buffer.append((char) read);
                }
            }

            if (buffer.length() == 0) {
                line = null;
            } else {
                line = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line;
    }

    // Saves (true) or loads (false) settings, statistics and custom boards in the record store.
    public final void persistGame(boolean save) {
        RecordStore store = null;

        try {
            // Opens the store, creating it if needed, and enumerates its records unfiltered and
            // unsorted; only the first record enumerated is read or written.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(this.recordStoreName, true)).enumerateRecords(null, null, false);
            byte[] data;
            int index;
            if (save) {
                // The record is exactly 726 bytes. The running totals are: four setting bytes 4,
                // gamesPlayed 8, playTime 16, three counters 28, eleven level scores 72,
                // computerGames 76, fastestWin 84, thirteen counters 136, bluetoothTime 144, three
                // Bluetooth counters 156, two bytes 158, 4×26×5 layout bytes 678, three 12-byte
                // names 714, and three ints 726. A new field has to grow this size and be added at
                // the same position in the read branch.
                data = new byte[726];
                // recordOffset is the one cursor shared by every write and read helper. It must be
                // reset before each pass, and the read branch must take the fields in exactly this
                // order and with exactly these widths.
                recordOffset = 0;
                writeByte(data, languageIndex);
                writeByte(data, soundSetting);
                writeByte(data, settingC);
                writeByte(data, savedGameSide);
                writeInt(data, gamesPlayed);
                writeLong(data, playTime);
                writeInt(data, piecesDestroyed);
                writeInt(data, movesMade);
                writeInt(data, piecesLost);

                for (index = 0; index < 11; ++index) {
                    writeInt(data, levelScores[index]);
                }

                writeInt(data, computerGames);
                writeLong(data, fastestWin);
                writeInt(data, undoCount);
                writeInt(data, hintCount);
                writeInt(data, captureCount);
                writeInt(data, computerWins);
                writeInt(data, computerLosses);
                writeInt(data, easyWins);
                writeInt(data, easyLosses);
                writeInt(data, mediumWins);
                writeInt(data, mediumLosses);
                writeInt(data, hardWins);
                writeInt(data, hardLosses);
                writeInt(data, piecesTurned);
                writeInt(data, bluetoothGames);
                writeLong(data, bluetoothTime);
                writeInt(data, bluetoothWins);
                writeInt(data, bluetoothLosses);
                writeInt(data, bluetoothDraws);
                writeByte(data, tutorialSeen);
                writeByte(data, setupCount);
                writeCustomBoards(data);
                writeBoardNames(data);
                writeInt(data, savedLayout);
                writeInt(data, savedDifficulty);
                writeInt(data, Board.boardStyle);
                // The first record is overwritten if there is one, otherwise a new one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                // A record shorter than 726 bytes throws partway; fields read before that keep
                // their new values and the rest stay as they were.
                data = store.getRecord(enumeration.nextRecordId());
                recordOffset = 0;
                languageIndex = readByte(data);
                soundSetting = readByte(data);
                settingC = readByte(data);
                savedGameSide = readByte(data);
                gamesPlayed = readInt(data);
                playTime = readLong(data);
                piecesDestroyed = readInt(data);
                movesMade = readInt(data);
                piecesLost = readInt(data);

                for (index = 0; index < 11; ++index) {
                    levelScores[index] = readInt(data);
                }

                computerGames = readInt(data);
                fastestWin = readLong(data);
                undoCount = readInt(data);
                hintCount = readInt(data);
                captureCount = readInt(data);
                computerWins = readInt(data);
                computerLosses = readInt(data);
                easyWins = readInt(data);
                easyLosses = readInt(data);
                mediumWins = readInt(data);
                mediumLosses = readInt(data);
                hardWins = readInt(data);
                hardLosses = readInt(data);
                piecesTurned = readInt(data);
                bluetoothGames = readInt(data);
                bluetoothTime = readLong(data);
                bluetoothWins = readInt(data);
                bluetoothLosses = readInt(data);
                bluetoothDraws = readInt(data);
                tutorialSeen = readByte(data);
                setupCount = readByte(data);
                readCustomBoards(data);
                readBoardNames(data);
                savedLayout = readInt(data);
                savedDifficulty = readInt(data);
                Board.boardStyle = readInt(data);
            }

            // Any failure above skips this and is swallowed; the store is still closed below.
            enumeration.destroy();
        } catch (Exception ignored) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

    private static void writeByte(byte[] data, byte value) {
        data[recordOffset++] = (byte) (value & 255);
    }

    /**
     * Little-endian, lowest byte first: 258 is written as 2, 1, 0, 0.
     */
    private static void writeInt(byte[] data, int value) {
        data[recordOffset++] = (byte) (value & 255);
        data[recordOffset++] = (byte) (value >>> 8 & 255);
        data[recordOffset++] = (byte) (value >>> 16 & 255);
        data[recordOffset++] = (byte) (value >>> 24 & 255);
    }

    /**
     * The same little-endian order over eight bytes.
     */
    private static void writeLong(byte[] data, long value) {
        data[recordOffset++] = (byte) (value & 255L);
        data[recordOffset++] = (byte) (value >>> 8 & 255L);
        data[recordOffset++] = (byte) (value >>> 16 & 255L);
        data[recordOffset++] = (byte) (value >>> 24 & 255L);
        data[recordOffset++] = (byte) (value >>> 32 & 255L);
        data[recordOffset++] = (byte) (value >>> 40 & 255L);
        data[recordOffset++] = (byte) (value >>> 48 & 255L);
        data[recordOffset++] = (byte) (value >>> 56 & 255L);
    }

    private static byte readByte(byte[] data) {
        // Reads advance the same recordOffset cursor that the write helpers use.
        return (byte) (data[recordOffset++] & 255);
    }

    private static int readInt(byte[] data) {
        // Each byte is masked with 255 so a negative byte does not carry its sign into higher
        // bits: bytes 255, 0, 0, 0 read as 255, not -1.
        return data[recordOffset++] & 255 | (data[recordOffset++] & 255) << 8 | (data[recordOffset++] & 255) << 16 | (data[recordOffset++] & 255) << 24;
    }

    private static long readLong(byte[] data) {
        // The 255L masks make the shifts of 32 and more happen in long arithmetic; an int shift by
        // 32 or more would use the distance modulo 32.
        return (data[recordOffset++] & 255L) | (data[recordOffset++] & 255L) << 8 | (data[recordOffset++] & 255L) << 16 | (data[recordOffset++] & 255L) << 24 | (data[recordOffset++] & 255L) << 32 | (data[recordOffset++] & 255L) << 40 | (data[recordOffset++] & 255L) << 48 | (data[recordOffset++] & 255L) << 56;
    }

    /**
     * Saves boards 8–11 of Board.layouts, 4 × 26 rows × 5 columns = 520 bytes. Every entry is
     * stored as one byte.
     */
    private static void writeCustomBoards(byte[] data) {
        for (int board = 8; board <= 11; ++board) {
            for (int row = 0; row < 26; ++row) {
                for (int col = 0; col < 5; ++col) {
                    // The entries are bytes, since writeByte takes a byte.
                    writeByte(data, Board.layouts[board][row][col]);
                }
            }
        }

    }

    // Writes the three custom board names as 12 space-padded bytes each.
    private static void writeBoardNames(byte[] data) {
        // Slot 0 holds texts[118], slot 1 holds texts[116] and slot 2 holds texts[117].
        // readBoardNames uses the same mapping, so a save followed by a load puts each name back in
        // place.
        for (int slot = 0; slot < 3; ++slot) {
            int textIndex;
            if (slot == 1) {
                textIndex = 116;
            } else if (slot == 2) {
                textIndex = 117;
            } else {
                textIndex = 118;
            }

            // Uses the platform default encoding, and readBoardNames decodes with the same default.
            // Bytes beyond 12 are cut off; for example, a 14-byte name keeps only its first 12
            // bytes.
            byte[] bytes = texts[textIndex].getBytes();

            for (int i = 0; i < 12; ++i) {
                if (i >= bytes.length) {
                    // Short names are padded with spaces, which readBoardNames trims: Maze is
                    // stored as its 4 bytes and 8 spaces.
                    writeByte(data, (byte) 32);
                } else {
                    writeByte(data, bytes[i]);
                }
            }
        }

    }

    private static void readCustomBoards(byte[] data) {
        for (int board = 8; board <= 11; ++board) {
            for (int row = 0; row < 26; ++row) {
                for (int col = 0; col < 5; ++col) {
                    // Read back in the same board, row and column order the writer used.
                    Board.layouts[board][row][col] = readByte(data);
                }
            }
        }

    }

    private static void readBoardNames(byte[] data) {
        for (int slot = 0; slot < 3; ++slot) {
            int textIndex;
            if (slot == 1) {
                textIndex = 116;
            } else if (slot == 2) {
                textIndex = 117;
            } else {
                textIndex = 118;
            }

            byte[] bytes = new byte[12];

            for (int i = 0; i < 12; ++i) {
                bytes[i] = readByte(data);
            }

            // Decoded with the platform default and trimmed, so the padding spaces are removed.
            texts[textIndex] = (new String(bytes)).trim();
        }

    }
}
