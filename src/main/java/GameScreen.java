/*
 * Runs a MIDP gem-matching game on a full-screen GameCanvas, covering a sound prompt, a splash
 * sequence, menus, settings, help, a gallery of unlocked level images and the 8x8 board.
 * keyPressed, on the event thread, and run, on background threads, both move the one screenState
 * field, which paintState reads to decide what repaintScreen draws into the canvas buffer. The
 * board lives in gems, marked and falling and is pre-rendered into boardImage; each frame draws
 * only moving gems, the cursor, particles and score popups on top of it. gameLoop advances the
 * reveal, slide, blink and fall animations for as long as gameThread still names its thread.
 * pauseGame and resumeGame switch timerStart between a start time and an elapsed time, and
 * settings and a saved game persist in record stores "A" and "B".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    // --- Fields ---
    private static int maxLevels = 8;
    /** Whether the game is paused */
    public boolean paused = false;
    /** Whether the game has been initialized */
    public boolean initialized = false;
    /** Game loop thread */
    public static Thread gameThread = null;
    
    // UI images and layout
    public Image backImage = null;
    public Image logoImage = null;
    public int leftSoftKey = 0;
    public int rightSoftKey = 0;
    public int titleX = 0;
    public int titleY = 0;
    public int menuX = 0;
    public int menuY = 0;
    public int settingsY = 0;
    public int menuWidth = 0;
    public int menuHeight = 0;
    public int settingsHeight = 0;
    /**
     * -1 means unset, and setupGame then uses half the height of images[9] as the vertical gap
     * between menu rows.
     */
    public int rowGap = -1;
    public int iconX = 0;
    public int menuIndex = 0;
    public int settingsIndex = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int settingsCursorY = 0;
    
    /**
     * Read by both paintState and keyPressed: 0 sound prompt, 1 splash scroll, 2 still splash, 3
     * main menu, 4 settings over it, 5 play, 6 pause, 7 in-game menu, 8 settings over it, 9 board
     * reveal, 10 to 13 slides left, right, up and down, 14 blink, 15 fall, 16 mode choice, 17 time
     * over, 18 level info, 19 no-move message, 20 and 21 help from the main or game menu, 22
     * gallery, 23 newly unlocked image.
     */
    public int screenState = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Percent from 0 to 100 that settings change in steps of 10; 0 means sound off, so every start
     * of the music is guarded by volume > 0.
     */
    public int volume = 0;
    public Player player = null;
    public boolean vibrationOn = true;
    /**
     * Number of gallery images unlocked so far, stored with the settings; the gallery cycles
     * through /b0.png up to /b(levelCount - 1).png.
     */
    public int levelCount = 0;
    public String[] currentMenu = null;
    public String[] mainMenuItems = null;
    public String[] mainMenuFull = null;
    public String[] gameMenuItems = null;
    public String[] settingsItems = null;
    
    // Buffers
    private Graphics graphics = null;
    /**
     * Resource names loaded as /<name>.png into images in this order, so an image's index here is
     * its index in images.
     */
    private static final String[] imageFiles = { "lm", "d", "c", "m", "n", "h", "d1", "b", "d2", "i", "f" };
    /**
     * By use: 0 menu title, 1 gem sheet, 2 cell frame sheet, 3 nine-tile panel border, 4 digit
     * glyphs, 5 icon before the seconds, 6 icon before the bonus count, 7 full-screen background,
     * 8 cursor and bullet, 9 menu row icon, 10 text glyphs. A failed load leaves that entry null.
     */
    private Image[] images = new Image[imageFiles.length];
    /**
     * Off-screen board holding cell frames and resting gems, created once per new game in
     * startLevel; it is also the lock shared by the pause scramble and the key that leaves the
     * pause screen.
     */
    private Image boardImage = null;
    
    // Gameplay state
    private long timerStart = 0;
    /**
     * Time the sound prompt was answered; run keeps the logo up until 1.5 s after it, counting the
     * time spent loading.
     */
    private long splashStart = 0;
    /**
     * Step 0 to 10 of a splash scroll; paintState shifts the images up by screenHeight *
     * splashFrame / 10, so step 5 on a 320-pixel screen is 160 pixels.
     */
    private int splashFrame = 0;
    /**
     * Count of neighbour swaps that would form a line, from countPossibleMoves; 0 brings up the
     * no-move message and lets any swap stand.
     */
    private int possibleMoves = 0;
    /**
     * Number of plain gem types in play, 6 or 7 per setupLevel; randomGem draws plain types from 1
     * up to this value.
     */
    private int diamondTypes = 0;
    /**
     * Frames done in the current blink; blinkMarked ends the blink at 6.
     */
    private int blinkFrame = 0;
    /**
     * Half the gem sheet's height: each gem is a spriteHalf square, types run across the sheet and
     * the lifted look is in the lower half.
     */
    private int spriteHalf = 0;
    private int level = 0;
    /**
     * Size of one tile of images[3], which is cut into a 3 by 3 grid of border tiles.
     */
    private int cellWidth = 0;
    private int cellHeight = 0;
    /**
     * Gallery image shown in states 22 and 23, loaded by loadLevelImage.
     */
    private int levelIndex = 0;
    /**
     * -1 means unset and setupGame then applies a 15-pixel margin; initLayout already sets
     * helpBoxY and helpBoxHeight, so only the horizontal pair takes that default.
     */
    private int helpBoxX = -1;
    private int helpBoxY = -1;
    private int helpBoxWidth = 0;
    private int helpBoxHeight = 0;
    private int secondsLeft = 0;
    /**
     * Level target shown in the header: in mode 0 it starts at 100 * (level + 1) and each exploded
     * cell takes one off until 0; in mode 1 it starts at 64 and drops once per cell exploded for
     * the first time.
     */
    private int bonusLeft = 0;
    /**
     * Full height of the cell frame sheet, the side of one cell frame sprite.
     */
    private int spriteSize = 0;
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Board pitch, one less than the cell sprite height, so neighbouring cell frames overlap and
     * share their 1-pixel border.
     */
    private int cellSize = 0;
    private int boxX = -1;
    private int boxY = -1;
    private int boxWidth = 0;
    private int boxHeight = 0;
    /**
     * Rows in a help page, the last of them holding the page number; computed in setupGame from
     * the box and font heights.
     */
    private int lineCount = 0;
    private int textY = 0;
    /**
     * Game variant picked on the mode screen: 0 ends a level when bonusLeft reaches 0, 1 when
     * every cell has been exploded at least once, as tracked in marked.
     */
    private int mode = 0;
    private int quitBoxX = 0;
    private int quitBoxY = 0;
    private int quitBoxWidth = 0;
    private int quitBoxHeight = 0;
    /**
     * Page shown by the help screens (20, 21) and the level info screen (18).
     */
    private int pageIndex = 0;
    /**
     * The help screens keep the last page index here, while setupLevel stores the number of pages,
     * which is why their bounds checks differ.
     */
    private int pageCount = 0;
    private int scoreX = 0;
    private int pauseBoxX = 0;
    private int pauseBoxY = 0;
    private int pauseBoxWidth = 0;
    private int pauseBoxHeight = 0;
    private int score = 0;
    /**
     * -1 means unset; setupGame then places the score list one tile plus 5 pixels in from the
     * edges.
     */
    private int listX = -1;
    private int listY = -1;
    private int listWidth = 0;
    private int listHeight = 0;
    /**
     * Frames done in the current slide or fall step; each step takes 4 frames.
     */
    private int animStep = 0;
    /**
     * Pixel offset of the cursor, and of the two gems when one is picked up, during a slide;
     * finishSlide resets both offsets to 0.
     */
    private int dragX = 0;
    private int dragY = 0;
    /**
     * How far falling gems have moved within the current fall step, from 0 to 4 * animSpeed.
     */
    private int fallOffset = 0;
    /**
     * Pixels moved per frame in slides and falls, cellSize / 4, so 4 frames cover about one cell.
     */
    private int animSpeed = 0;
    private int menuScrollSpeed = 5;
    private int modeCursorSpeed = 7;
    /** Board coordinates */
    private int boardX = 0;
    private int boardY = 0;
    /**
     * Target frame time in milliseconds for gameLoop: 40 during play and falls, 100 during the
     * reveal and the blink.
     */
    private int frameDelay = 0;
    private int levelTime = 0;
    private boolean blinkOn = false;
    /**
     * True while the gem under the cursor is picked up; a slide then swaps it with the neighbour
     * instead of only moving the cursor.
     */
    private boolean selecting = false;
    private boolean idle = true;
    /**
     * When true, the next drawGameScreen repaints the background and header; otherwise it draws
     * over the previous frame kept in the GameCanvas buffer.
     */
    private boolean dirty = true;
    /**
     * Set while a swap that formed no line slides back, so the next finishSlide only undoes the
     * swap.
     */
    private boolean pendingMove = false;
    private boolean diagonalLines = false;
    /**
     * Keeps the no-move message from repeating until countPossibleMoves clears it.
     */
    private boolean warned = false;
    /**
     * Checked first in keyPressed; run sets it around the splash-to-menu switch, and setKeysLocked
     * sets it from within the package.
     */
    private boolean keysLocked = false;
    public boolean inRecords = false;

    // Board data
    private int[][] gems = new int[8][8];
    /**
     * gems holds 1 to 7 for plain types and 8 to 12 for bonus types, and a match negates a cell
     * until dropGems replaces it. falling flags cells whose gem moves down in the current fall
     * step and is drawn apart from boardImage.
     */
    private boolean[][] falling = new boolean[8][8];
    /**
     * In mode 1, true for cells already exploded this level: consumeBonus sets it, allMarked ends
     * the level, and cells draw frame 2 when marked and 3 when not.
     */
    private boolean[][] marked = new boolean[8][8];
    /**
     * Scratch grid: random gems shown on the pause screen, or the states 0 hidden, 1 lifted and 2
     * settled used by revealBoard, which sets it to null when done.
     */
    private int[][] tempGems = null;
    /**
     * FloatingText score popups: addEffect adds one, blinkMarked makes them visible, and
     * updateEffects moves, ages and removes them.
     */
    private Vector effects = null;
    /**
     * Wrapped text for whichever of help, level info or the no-move message is up; each of those
     * screens refills it.
     */
    private Vector lines = null;
    /**
     * Wrapped descriptions shown under the two options on the mode screen.
     */
    private Vector helpLinesTop = null;
    private Vector helpLinesBottom = null;
    /** Random number generator */
    private Random random = new Random();
    
    // Fonts
    private BitmapFont digitFont = null;
    private BitmapFont font = null;
    /**
     * Score list screen built in setupGame; keyPressed shows it from the menu and after a game
     * with a high score.
     */
    HighScoreMenu scoreBoard = null;
    /**
     * Static count of images loaded so far; loadImages continues from its value.
     */
    private static int imageLoadIndex = 0;
    
    // Particle effects
    private Particle[][] particles = new Particle[8][8];
    /**
     * Three particle colours per plain gem type, row type - 1; bonus gems, type 8 and up, use a
     * random row in addParticles.
     */
    private int[][] particleColors = {
        {16023040, 12825856, 16777215},
        {14497938, 10424927, 16777215},
        {12220664, 7159448, 16777215},
        {9298274, 3641609, 16777215},
        {7838686, 2707089, 16777215},
        {4442815, 1552286, 16777215},
        {11579568, 7171437, 16777215}
    };
    /** Record store ID */
    public static int recordId = 0;
    
    // Strings
    public static final String[] texts = {
        "Zapnúť zvuky?",
        "Áno",
        "Nie",
        "nová hra",
        "pokračovať",
        "nastavenia",
        "pomoc",
        "koniec",
        "zvuky",
        "vibrácie",
        "zap",
        "vyp",
        "top skóre",
        "hlavné menu",
        "uložiť",
        "koniec hry",
        "obtiažnosť",
        "farieb diamantov",
        "sek. pre ťah",
        "len vertikálne a horizontálne línie",
        "nová obťiažnosť",
        "žiadny ťah k dispozícii\n\nmožeš vymeniť ktorékoľvek diamanty chceš.",
        "znič počet zadaných diamantov a skus ďalšiu obťiažnosť.",
        "vybuchni diamant na každom políčku hracej plochy a skús ďalšiu obtiažnosť.",
        "pauza",
        "twix hra",
        "square hra",
        "vymeň dva diamanty medzi sebou tak, aby si spojil v akomkoľvek smere trojicu rovnakých diamantov. po spojení minimálne 3 diamantov rovnakej farby vybuchnú a zhora hracej plochy sa doplnia nové. hra končí ak nestihneš nevymeniť žiadny diamant v stanovenom čase. na výber je jeden z dvoch módov hry. \"twix\" mód alebo \"square\" mód. v \"twix\" móde je pre zvýšenie obťiažnosti potrebné vybuchnúť určitý počet diamantov. v \"square\" móde je pre zvýšenie obťiažnosti potrebné vybuchnúť diamant na každom políčku hracej plochy. červené, bonusové diamanty pomáhajú hráčovi k vybuchovaniu diamantov rôznych farieb naraz  v roznych zloženiach (okolo  diamantu,  vertikálne,  horizontálne, náhodne,..).\nsvoje bodové hodnotenie môžeš odoslať a nasledovne porovnať s inými hráčmi na stránke www.scoreportal.example. hodnotenie odošleš stlačením príslušnej funkčnej klávesy na obrazovke top skóre. pri odosielaní hodnotenia je potrebné pre každého hráča zadať unikátne heslo a systém scoreportal vytvorí nové alebo použije už existujúce konto hráča. po stlačení tlačidla synchronizuj sa do pamäti telefónu nahrajú aktuálne top hodnotenia a vyhodnotí sa tvoja pozícia v tabuľke. svoj hráčsky profil môžeš upraviť na stránke www.scoreportal.example. ako prihlasovacie údaje použi svoje meno z tabuľky skóre, a heslo, ktoré si použil pri odosielaní skóre.",
        "späť",
        "galéria"
    };
    /**
     * System font used by the sound prompt, drawn before the bitmap fonts exist, and handed to the
     * score board.
     */
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // --- Constructor ---
    
    public GameScreen() {
        // false leaves key events on, so presses still reach keyPressed.
        super(false);
        setFullScreenMode(true);
        leftSoftKey = 42;
        rightSoftKey = 35;
        // initLayout sets the soft-key codes to -6 and -7 and a 240 by 320 layout; the abs calls
        // store 6 and 7 because keyPressed compares Math.abs of every key code, so both signs
        // match.
        initLayout();
        leftSoftKey = Math.abs(leftSoftKey);
        rightSoftKey = Math.abs(rightSoftKey);
        // Splash images are loaded here so the splash can begin before setupGame loads the rest.
        try {
            logoImage = Image.createImage("/l.png");
            backImage = Image.createImage("/pow.png");
        } catch (Exception e) {}
        // Restores volume, vibration and levelCount before the prompt, whose answer then decides
        // the volume.
        loadSettings();
        screenState = 0;
    }
    
    /**
     * Short 150 ms vibration when vibrationOn is set, used when a swap or a cascade forms a line;
     * any failure is ignored.
     */
    private void vibrate() {
        if (!vibrationOn) return;
        try {
            Display.getDisplay(AppMidlet.instance).vibrate(150);
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Sets a fixed 240 by 320 layout and the soft-key codes; helpBoxY and helpBoxHeight get a
     * 10-pixel margin here, so setupGame keeps them.
     */
    private void initLayout() {
        leftSoftKey = -6;
        rightSoftKey = -7;
        screenWidth = 240;
        screenHeight = 320;
        helpBoxY = 10;
        helpBoxHeight = screenHeight - 20;
    }

    /**
     * Loads every resource and computes every layout value, once, on the splash thread, before
     * initialized is set. It has to follow loadSettings because buildMenus writes the current
     * volume and vibration into the settings labels, and it ends with loadGame, so a saved game
     * makes the main menu offer continue.
     */
    private void setupGame() {
        loadImages();
        // Digit glyphs from images[4], each 5 pixels wide, used for the score popups.
        digitFont = new BitmapFont(
            images[4], 
            "1234567890".toCharArray(), 
            new short[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5}, 
            1, 5
        );
        // Glyph widths follow the characters position by position; the set has lowercase letters
        // only, which is why the bottom labels lowercase their text.
        font = new BitmapFont(
            images[10], 
            "abcdefghijklmnopqrst:\nuvwxyzáäčďéíľňóôřšťú\nýž1234567890!@#$%*()_\n+-=[]\\{};,./<>?\"ñüůöě".toCharArray(), 
            new short[]{10, 10, 10, 10, 10, 10, 10, 10, 2, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2, 
            		   10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 
            		   10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2, 10, 10, 10, 10, 10, 4, 4, 10, 10, 10, 10, 4, 4, 10, 
            		   6, 6, 2, 2, 2, 10, 6, 6, 8, 6, 10, 10, 10, 10, 10}, 2, 10
        );
        // images[3] is a 3 by 3 grid of border tiles, so one tile is a third of each side.
        cellWidth = images[3].getWidth() / 3;
        cellHeight = images[3].getHeight() / 3;
        // -1 means unset; the help and info box then takes a 15-pixel margin on every side.
        if (boxX == -1) {
            boxX = 15;
            boxWidth = screenWidth - 30;
        }
        if (boxY == -1) {
            boxY = 15;
            boxHeight = screenHeight - 30;
        }
        // The pause and time-over boxes fit one line of text plus a border tile on each side and
        // are centred; the time-over box shares the pause box's height and top.
        pauseBoxWidth = font.stringWidth(texts[24].toCharArray()) + cellWidth * 2;
        pauseBoxHeight = font.getHeight() + cellHeight * 2;
        pauseBoxX = screenWidth / 2 - pauseBoxWidth / 2;
        pauseBoxY = screenHeight / 2 - pauseBoxHeight / 2;
        quitBoxWidth = font.stringWidth(texts[15].toCharArray()) + cellWidth * 2;
        quitBoxHeight = pauseBoxHeight;
        quitBoxX = screenWidth / 2 - quitBoxWidth / 2;
        quitBoxY = pauseBoxY;
        // -1 means unset; the score list then sits one tile plus 5 pixels inside the screen edges.
        if (listX == -1) {
            listX = cellWidth + 5;
            listWidth = screenWidth - cellWidth * 2 - 10;
        }
        if (listY == -1) {
            listY = cellHeight + 5;
            // Leaves space at the bottom for a label panel, font height plus half a tile, and for
            // the list's own border.
            listHeight = screenHeight - (font.getHeight() + cellHeight / 2 + cellHeight + 5 + listY);
        }
        scoreBoard = new HighScoreMenu(
            "YOUR_GAME_ID", this, textFont, leftSoftKey, rightSoftKey, 1, 
            listX, listY, listWidth, listHeight, screenWidth, screenHeight
        );
        // Set only when still -1, so a gap assigned before setup is kept.
        if (rowGap == -1) {
            rowGap = images[9].getHeight() / 2;
        }
        menuWidth = images[9].getWidth() + 20;
        iconX = screenWidth / 2 - images[9].getWidth() / 2;
        titleX = screenWidth / 2 - images[0].getWidth() / 2;
        // Sets lineCount to one more than the largest n with 2 * cellHeight + n * fontHeight <
        // boxHeight, because the post-increment stores the next index; with cellHeight 10, font
        // height 12 and boxHeight 290, n is 22 and lineCount is 23, and drawHelp uses 22 rows for
        // text and the last one for the page number.
        int index = 1;
        while (measureRow(index++, font) < boxHeight) {
            lineCount = index;
        }
        // Centres a block of lineCount rows vertically; the help and level info screens start
        // their text here.
        textY = screenHeight / 2 - lineCount * font.getHeight() / 2;
        if (helpBoxX == -1) {
            helpBoxX = 15;
            helpBoxWidth = screenWidth - 30;
        }
        if (helpBoxY == -1) {
            helpBoxY = 15;
            helpBoxHeight = screenHeight - 30;
        }
        // buildMenus needs images[9] and cellHeight, so it runs after both are known.
        buildMenus();
        // Same height formula as layoutMenu: icon rows, the gaps between them and a border tile
        // above and below.
        settingsHeight = images[9].getHeight() * settingsItems.length + rowGap * (settingsItems.length - 1) + cellHeight * 2;
        settingsY = screenHeight / 2 - settingsHeight / 2;
        settingsCursorY = rowY(settingsIndex, settingsY);
        // loadGame sets paused only when a saved game was read, which switches the main menu to
        // the list with continue first.
        loadGame();
        if (paused) {
            currentMenu = mainMenuFull;
            layoutMenu();
        }
        try {
            // Music comes from the MIDI resource; if it fails, player stays null and each later
            // music call ends inside its own try.
            player = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
            player.realize();
            player.setLoopCount(0);
        } catch (Exception e) {}
        initialized = true;
    }
    
    /**
     * Starts or resumes the music; callers check volume > 0 first.
     */
    private void startMusic() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }
    
    public final void stopMusic() {
        try {
            player.stop();
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Applies a level from 0 to 100 through the player's VolumeControl; used when the volume
     * changes in settings and before the music starts after the splash.
     */
    private void setVolume(int level) {
        try {
            VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            control.setLevel(level);
        } catch (Exception e) {}
    }
    
    /**
     * Builds the four menu arrays from texts. The settings labels embed the current volume, or the
     * off text when it is 0, and the vibration state, so keyPressed rewrites those entries when
     * they change. Leaves the short main menu current.
     */
    private void buildMenus() {
        mainMenuItems = new String[]{texts[3], texts[12], texts[5], texts[29], texts[6], texts[7]};
        mainMenuFull = new String[]{texts[4], texts[3], texts[12], texts[5], texts[29], texts[6], texts[7]};
        String[] items = new String[3];
        items[0] = new StringBuffer().append(texts[8]).append(" ").append(volume == 0 ? texts[11] : new StringBuffer().append(volume).append("%").toString()).toString();
        items[1] = new StringBuffer().append(texts[9]).append(" ").append(texts[vibrationOn ? 10 : 11]).toString();
        items[2] = texts[14];
        settingsItems = items;
        gameMenuItems = new String[]{texts[4], texts[5], texts[6], texts[13], texts[7]};
        currentMenu = mainMenuItems;
        layoutMenu();
    }
    
    /**
     * Positions currentMenu and the title image within the screen height and puts the menu cursor
     * on menuIndex; it must run again whenever currentMenu changes length.
     */
    private void layoutMenu() {
        menuX = screenWidth / 2 - menuWidth / 2;
        menuHeight = images[9].getHeight() * currentMenu.length + rowGap * (currentMenu.length - 1) + cellHeight * 2;
        // Menu and title do not fit together: hide the title and centre the menu, or let title and
        // menu overlap by up to one tile, or push the menu's bottom border up to one tile off
        // screen.
        if (menuHeight + images[0].getHeight() > screenHeight) {
            if (menuHeight + images[0].getHeight() - cellHeight * 2 > screenHeight) {
                menuY = screenHeight / 2 - menuHeight / 2;
                titleY = -1;
            } else if (menuHeight + images[0].getHeight() - cellHeight <= screenHeight) {
                menuY = screenHeight - menuHeight;
                titleY = 0;
            } else if (menuHeight + images[0].getHeight() - cellHeight * 2 <= screenHeight) {
                menuY = screenHeight - menuHeight + cellHeight;
                titleY = 0;
            }
        } else {
            // They fit: the gap between title and menu is half the free space, capped at the title
            // height, and title, gap and menu are centred together; with screen 320, title 60 and
            // menu 160 the gap is 50, titleY 25 and menuY 135.
            int gap1;
            int gap2;
            if ((gap2 = (gap1 = screenHeight - (menuHeight + images[0].getHeight())) / 2) > images[0].getHeight()) {
                gap2 = images[0].getHeight();
            }
            titleY = screenHeight / 2 - (images[0].getHeight() + menuHeight + gap2) / 2;
            menuY = titleY + images[0].getHeight() + gap2;
        }
        // The cursor sits 4 pixels inside the panel's left edge.
        cursorX = menuX + 4;
        cursorY = rowY(menuIndex, menuY);
    }
    
    /**
     * Cursor y for row index of a panel whose top is top: one border tile, then rows of icon
     * height plus rowGap, plus the same 4-pixel drop drawMenu gives the labels.
     */
    private int rowY(int index, int top) {
        return top + cellHeight + (images[9].getHeight() + rowGap) * index + 4;
    }
    
    /**
     * Cursor y on the mode screen: row 0 near the panel top, row 1 at its middle, where
     * drawModeChoice starts the second option.
     */
    private int buttonY(int index) {
        if (index == 0) return helpBoxY + cellWidth + 4;
        return helpBoxY + helpBoxHeight / 2 + 4;
    }
    
    /**
     * Draws a bordered box from the nine tiles of images[3]. The inside is filled with one colour,
     * then each edge and corner tile is drawn by clipping to its target square and drawing the
     * whole sheet shifted so the wanted tile falls in the clip. Anchors 20, 24, 36 and 40 are
     * TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, which select the sheet's left or right
     * column and top or bottom row. The clip is reset to the full screen at the end.
     */
    private void drawPanel(int left, int top, int width, int height, Graphics graphics) {
        int rows = height / cellHeight;
        int cols = width / cellWidth;
        // An exact multiple means the last tile position belongs to the corner, so one fewer edge
        // tile: with height 100 and 10-pixel tiles, side tiles go at 10 to 80 and the corner at
        // 90.
        if (height % cellHeight == 0) rows--;
        if (width % cellWidth == 0) cols--;
        graphics.setColor(37, 116, 169);
        graphics.fillRect(left + 2, top + 2, width - 4, height - 4);
        for (int i = 1; i < rows; i++) {
            graphics.setClip(left, top + i * cellHeight, cellWidth, cellHeight);
            // The sheet is drawn one tile higher, so its middle-left tile fills the clip; the
            // right side uses the sheet's right edge at the panel's right edge.
            graphics.drawImage(images[3], left, top + i * cellHeight - cellHeight, 20);
            graphics.setClip(left + width - cellWidth, top + i * cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + width, top + i * cellHeight - cellHeight, 24);
        }
        for (int i = 1; i < cols; i++) {
            graphics.setClip(left + i * cellWidth, top, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + i * cellWidth - cellWidth, top, 20);
            graphics.setClip(left + i * cellWidth, top + height - cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + i * cellWidth - cellWidth, top + height, 36);
        }
        graphics.setClip(left, top, cellWidth, cellHeight);
        graphics.drawImage(images[3], left, top, 20);
        graphics.setClip(left + width - cellWidth, top, cellWidth, cellHeight);
        graphics.drawImage(images[3], left + width, top, 24);
        graphics.setClip(left, top + height - cellHeight, cellWidth, cellHeight);
        graphics.drawImage(images[3], left, top + height, 36);
        graphics.setClip(left + width - cellWidth, top + height - cellHeight, cellWidth, cellHeight);
        graphics.drawImage(images[3], left + width, top + height, 40);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Variant of drawPanel with no top border, for the in-game header at the top of the screen:
     * side tiles start at row 0 and only the bottom edge and its corners are drawn.
     */
    private void drawHeaderPanel(int left, int top, int width, int height, Graphics graphics) {
        int rows = height / cellHeight;
        int cols = width / cellWidth;
        if (height % cellHeight == 0) rows--;
        if (width % cellWidth == 0) cols--;
        graphics.setColor(37, 116, 169);
        graphics.fillRect(left + 2, top, width - 4, height - 2);
        for (int i = 0; i < rows; i++) {
            graphics.setClip(left, top + i * cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left, top + i * cellHeight - cellHeight, 20);
            graphics.setClip(left + width - cellWidth, top + i * cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + width, top + i * cellHeight - cellHeight, 24);
        }
        for (int i = 1; i < cols; i++) {
            graphics.setClip(left + i * cellWidth, top + height - cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + i * cellWidth - cellWidth, top + height, 36);
        }
        graphics.setClip(left, top + height - cellHeight, cellWidth, cellHeight);
        graphics.drawImage(images[3], left, top + height, 36);
        graphics.setClip(left + width - cellWidth, top + height - cellHeight, cellWidth, cellHeight);
        graphics.drawImage(images[3], left + width, top + height, 40);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Variant with no bottom border, for labels along the screen's bottom edge: side tiles are
     * laid from the bottom up and only the top edge and its corners are drawn.
     */
    private void drawLabelPanel(int left, int top, int width, int height, Graphics graphics) {
        int rows = height / cellHeight;
        int cols = width / cellWidth;
        if (height % cellHeight == 0) rows--;
        if (width % cellWidth == 0) cols--;
        graphics.setColor(37, 116, 169);
        graphics.fillRect(left + 2, top + 2, width - 4, height - 2);
        for (int i = 1; i <= rows; i++) {
            graphics.setClip(left, top + height - i * cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left, top + height - i * cellHeight - cellHeight, 20);
            graphics.setClip(left + width - cellWidth, top + height - i * cellHeight, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + width, top + height - i * cellHeight - cellHeight, 24);
        }
        for (int i = 1; i < cols; i++) {
            graphics.setClip(left + i * cellWidth, top, cellWidth, cellHeight);
            graphics.drawImage(images[3], left + i * cellWidth - cellWidth, top, 20);
        }
        graphics.setClip(left, top, cellWidth, cellHeight);
        graphics.drawImage(images[3], left, top, 20);
        graphics.setClip(left + width - cellWidth, top, cellWidth, cellHeight);
        graphics.drawImage(images[3], left + width, top, 24);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Text rows per level info page: the rows that fit between the box's top and bottom border
     * tiles, less 3.
     */
    private int visibleRows() {
        return (boxHeight - cellHeight * 2) / font.getHeight() - 3;
    }
    
    /**
     * Draws a menu panel with an icon and a label in each row and the cursor at cursorTop.
     * settingsItems is recognised by identity and uses the settings panel's y; both panels share
     * menuX and menuWidth.
     */
    private void drawMenu(Graphics graphics, String[] menu, int cursorTop) {
        int top;
        if (menu == settingsItems) {
            drawPanel(menuX, settingsY, menuWidth, settingsHeight, graphics);
            top = settingsY;
        } else {
            drawPanel(menuX, menuY, menuWidth, menuHeight, graphics);
            top = menuY;
        }
        for (int i = 0; i < menu.length; i++) {
            int rowTop = top + cellHeight + (images[9].getHeight() + rowGap) * i;
            graphics.drawImage(images[9], iconX, rowTop, 20);
            font.drawChars(graphics, menu[i].toCharArray(), iconX + 30, rowTop + 4, 20);
        }
        graphics.drawImage(images[8], cursorX, cursorTop, 20);
    }
    
    /**
     * Paints the current state into the GameCanvas buffer and flushes it; called from keyPressed
     * and from run's threads alike, all through the shared graphics field.
     */
    public final void repaintScreen() {
        graphics = getGraphics();
        paintState(graphics);
        flushGraphics();
    }
    
    /**
     * Picks what to draw from screenState; overlay states draw the screen beneath first, menu or
     * board, and then their own panel.
     */
    private void paintState(Graphics graphics) {
        switch (screenState) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setFont(textFont);
                graphics.setColor(255, 255, 255);
                // Anchor 65 is HCENTER|BASELINE; texts[1] sits over the left soft key, which keeps
                // or turns on sound in keyPressed, and texts[2] over the right.
                graphics.drawString(texts[0], screenWidth >> 1, screenHeight >> 1, 65);
                graphics.drawString(texts[1], 3, screenHeight - 3, 36);
                graphics.drawString(texts[2], screenWidth - 3, screenHeight - 3, 40);
                break;
            case 1:
                // Scroll offset, screenHeight * splashFrame / 10 after integer division: on a
                // 320-pixel screen step 1 is 32 pixels and step 9 is 288.
                int offset = screenHeight * 100 / 10 * splashFrame / 100;
                if (splashFrame < 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The logo rises while the second image comes up from below the screen; from
                    // step 10 the else branch shows only the second image, centred.
                    graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - offset, 3);
                    graphics.drawImage(backImage, screenWidth / 2, screenHeight + screenHeight / 2 - offset, 3);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            case 2:
                if (backImage != null) {
                    graphics.drawImage(backImage, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 3:
                drawBackground(graphics);
                drawMenu(graphics, currentMenu, cursorY);
                // titleY is -1 when layoutMenu had to drop the title to fit the menu.
                if (titleY != -1) {
                    graphics.drawImage(images[0], titleX, titleY, 20);
                }
                break;
            case 4:
                drawBackground(graphics);
                drawMenu(graphics, currentMenu, cursorY);
                if (titleY != -1) {
                    graphics.drawImage(images[0], titleX, titleY, 20);
                }
                // Settings are drawn over the main menu, which stays visible around them.
                drawMenu(graphics, settingsItems, settingsCursorY);
                return;
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                drawGameScreen(graphics);
                return;
            case 7:
                drawGameScreen(graphics);
                drawMenu(graphics, currentMenu, cursorY);
                return;
            case 8:
                drawGameScreen(graphics);
                drawMenu(graphics, currentMenu, cursorY);
                drawMenu(graphics, settingsItems, settingsCursorY);
                return;
            case 16:
                drawModeChoice(graphics);
                return;
            case 18:
                drawGameScreen(graphics);
                drawInfoScreen(graphics);
                return;
            case 19:
                drawGameScreen(graphics);
                drawMessage(graphics);
                return;
            case 20:
            case 21:
                // 20 is help opened from the main menu, drawn over the background; 21 is help
                // opened from the game menu, drawn over the board.
                if (screenState == 21) {
                    drawGameScreen(graphics);
                } else {
                    drawBackground(graphics);
                }
                drawMenu(graphics, currentMenu, cursorY);
                if (titleY != -1) {
                    graphics.drawImage(images[0], titleX, titleY, 20);
                }
                drawHelp(graphics);
                return;
            case 22:
            case 23:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // With nothing unlocked, levelIndex stays 0 and no image was loaded, so only the
                // black fill shows.
                if (levelIndex < levelCount && backImage != null) {
                    graphics.drawImage(backImage, getWidth() / 2, getHeight() / 2, 3);
                }
                if (screenState == 22) {
                    drawLeftLabel(graphics, texts[28]);
                    // Shows the position as n/m, and as 0/0 when nothing is unlocked.
                    drawRightLabel(graphics, new StringBuffer().append(levelIndex + (levelCount == 0 ? 0 : 1)).append("/").append(levelCount).toString());
                    return;
                }
                // State 23 shows only the newly unlocked image; any key then moves on.
                return;
            default:
                break;
        }
    }
    
    /**
     * Falls back to a solid colour when the background image did not load.
     */
    private void drawBackground(Graphics graphics) {
        if (images[7] != null) {
            graphics.drawImage(images[7], 0, 0, 20);
        } else {
            graphics.setColor(1528452);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }
    
    /**
     * Shows one page of lines with lineCount - 1 rows per page, stopping early on the last page
     * once the index reaches lines.size(), and writes page/total in the last row; pageCount holds
     * the last page index here, hence the + 1.
     */
    private void drawHelp(Graphics graphics) {
        drawPanel(boxX, boxY, boxWidth, boxHeight, graphics);
        int rowTop = textY;
        for (int i = 0; i < lineCount - 1 && i + pageIndex * (lineCount - 1) != lines.size(); i++) {
            font.drawChars(
                    graphics, ((String)lines.elementAt(i + pageIndex * (lineCount - 1))).toCharArray(), boxX + cellWidth, rowTop,
                    Graphics.TOP | Graphics.LEFT
            );
            rowTop += font.getHeight();
        }
        font.drawChars(
            graphics, 
            new String(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount + 1).toString()).toCharArray(), 
            boxX + boxWidth - cellWidth, textY + (lineCount - 1) * font.getHeight(), 
            Graphics.TOP | Graphics.RIGHT
        );
        drawLeftLabel(graphics, texts[28]);
    }

    /**
     * Height of a box holding index rows of text plus a border tile above and below.
     */
    private int measureRow(int index, BitmapFont fontRef) {
        return cellHeight * 2 + fontRef.getHeight() * index;
    }
    
    /**
     * Two options stacked in the help panel: texts[25] with helpLinesTop in the upper half and
     * texts[26] with helpLinesBottom from the middle; keyPressed places the cursor with
     * buttonY(mode).
     */
    private void drawModeChoice(Graphics graphics) {
        drawPanel(helpBoxX, helpBoxY, helpBoxWidth, helpBoxHeight, graphics);
        int topY = helpBoxY + cellHeight;
        graphics.drawImage(images[9], helpBoxX + cellWidth, topY, 20);
        font.drawChars(graphics, texts[25].toCharArray(), helpBoxX + cellWidth + 30, topY + 4, 20);
        int lineY = topY + images[9].getHeight();
        for (int i = 0; i < helpLinesTop.size(); i++) {
            font.drawChars(graphics, ((String)helpLinesTop.elementAt(i)).toCharArray(), helpBoxX + cellWidth + 10, lineY, 20);
            lineY += font.getHeight();
        }
        int bottomTop = helpBoxY + helpBoxHeight / 2;
        graphics.drawImage(images[9], helpBoxX + cellWidth, bottomTop, 20);
        font.drawChars(graphics, texts[26].toCharArray(), helpBoxX + cellWidth + 30, bottomTop + 4, 20);
        int bottomLineY = bottomTop + images[9].getHeight();
        for (int i = 0; i < helpLinesBottom.size(); i++) {
            font.drawChars(graphics, ((String)helpLinesBottom.elementAt(i)).toCharArray(), helpBoxX + cellWidth + 10, bottomLineY, 20);
            bottomLineY += font.getHeight();
        }
        graphics.drawImage(images[8], cursorX, cursorY, 20);
    }
    
    /**
     * Runs on the event thread. Maps the key to fire, direction and soft-key flags, then acts on
     * screenState; cases that break end at the final repaintScreen, while those that return either
     * repaint themselves or leave drawing to a thread they start.
     */
    protected final void keyPressed(int i) {
        // keysLocked blocks input while run() switches screens and frees the splash images.
        if (keysLocked) return;
        // 9999 matches no game action, so soft keys never reach getGameAction and cannot count as
        // a direction or fire.
        int gameAction = 9999;
        if (Math.abs(i) != leftSoftKey && Math.abs(i) != rightSoftKey) {
            gameAction = getGameAction(i);
        }
        // Number keys count alongside game actions: 5 fire, 4 left, 2 up, 6 right, 8 down, with 1
        // and 3 as up-left and up-right; handleMove tries left, right, up and down in that order,
        // so on the board 1 moves left and 3 moves right.
        boolean fire = (i == 53 || gameAction == 8);
        boolean left = (i == 52 || gameAction == 2 || i == 49);
        boolean up = (i == 50 || gameAction == 1 || i == 49 || i == 51);
        boolean right = (i == 54 || gameAction == 5 || i == 51);
        boolean down = (i == 56 || gameAction == 6);
        boolean leftSoft = (Math.abs(i) == leftSoftKey);
        boolean rightSoft = (Math.abs(i) == rightSoftKey);
        switch (screenState) {
            case 0:
                // The left soft key answers yes, keeping a saved nonzero volume or choosing 50;
                // any other key turns sound off. The thread started here sees state 1 and loads
                // resources and plays the splash.
                if (Math.abs(i) == leftSoftKey) {
                    if (volume == 0) {
                        volume = 50;
                    }
                } else {
                    volume = 0;
                }
                screenState = 1;
                repaintScreen();
                splashStart = System.currentTimeMillis();
                new Thread(this).start();
                return;
            case 2:
                screenState = 3;
                // Any key skips the still splash; its images are dropped as the menu no longer
                // needs them.
                logoImage = null;
                backImage = null;
                break;
            case 3:
            case 7:
                // Marks the board for a full repaint, as the game menu in state 7 is drawn over
                // it.
                dirty = true;
                if (up || down) {
                    if (up) {
                        if (menuIndex > 0) {
                            menuIndex--;
                            // The cursor is moved by a MenuScroller toward the new row's y, at
                            // menuScrollSpeed.
                            new MenuScroller(this, rowY(menuIndex, menuY), menuScrollSpeed, false).start();
                            return;
                        }
                        return;
                    } else {
                    	if (menuIndex < currentMenu.length - 1) {
                            menuIndex++;
                            new MenuScroller(this, rowY(menuIndex, menuY), menuScrollSpeed, false).start();
                            return;
                        }
                        return;
                    }
                } else if (fire) {
                    // Entries are told apart by their text, so menus that add or omit entries,
                    // such as continue, need no index changes.
                    if (currentMenu[menuIndex].equals(texts[3])) {
                        screenState = 16;
                        // New game opens the mode screen; gameThread = null ends a paused game
                        // loop still running from an earlier game.
                        helpLinesTop = wrapText(texts[22].toCharArray(), font, helpBoxWidth - cellWidth - 20);
                        helpLinesBottom = wrapText(texts[23].toCharArray(), font, helpBoxWidth - cellWidth - 20);
                        cursorX = helpBoxX + cellWidth + 4;
                        cursorY = buttonY(mode);
                        gameThread = null;
                        break;
                    } else if (currentMenu[menuIndex].equals(texts[29])) {
                        screenState = 22;
                        levelIndex = 0;
                        if (levelCount > 0) {
                            // The first gallery image loads only if one is unlocked.
                            loadLevelImage();
                        }
                        repaintScreen();
                        return;
                    } else if (currentMenu[menuIndex].equals(texts[5])) {
                        screenState = (screenState == 7) ? 8 : 4;
                        settingsIndex = 0;
                        settingsCursorY = rowY(settingsIndex, settingsY);
                        break;
                    } else if (currentMenu[menuIndex].equals(texts[4])) {
                        // Continue drops the saved copy, since the game goes on from memory. With
                        // no game thread, as after loadGame at startup, a new thread runs
                        // gameLoop(false) because paused is still set; otherwise the paused loop
                        // resumes.
                        if (volume > 0) {
                            stopMusic();
                        }
                        dirty = true;
                        screenState = 5;
                        deleteGameStore();
                        inRecords = false;
                        if (gameThread == null) {
                            (gameThread = new Thread(this)).start();
                            return;
                        }
                        resumeGame();
                        return;
                    } else if (currentMenu[menuIndex].equals(texts[13])) {
                        // Main menu from the game: the full list so continue is offered. saveGame
                        // runs while the game is paused from opening this menu, so timerStart is
                        // saved as elapsed time.
                        currentMenu = mainMenuFull;
                        menuIndex = 0;
                        layoutMenu();
                        if (volume > 0) {
                            startMusic();
                        }
                        screenState = 3;
                        saveGame();
                        inRecords = true;
                        break;
                    } else if (currentMenu[menuIndex].equals(texts[7])) {
                        AppMidlet.shutdown();
                        return;
                    } else if (currentMenu[menuIndex].equals(texts[12])) {
                        // Hands the display to the score list screen.
                        Display.getDisplay(AppMidlet.instance).setCurrent(scoreBoard);
                        scoreBoard.activate();
                        return;
                    } else if (currentMenu[menuIndex].equals(texts[6])) {
                        // Help opened from the main menu (3) becomes 20 and from the game menu (7)
                        // becomes 21, which decides what it returns to.
                        screenState = (screenState == 3) ? 20 : 21;
                        lines = wrapText(texts[27].toCharArray(), font, boxWidth - cellWidth * 2);
                        pageIndex = 0;
                        // pageCount becomes the last page index: 45 lines at 22 rows per page give
                        // 2 (pages 1/3 to 3/3), while 44 lines give 1.
                        pageCount = lines.size() / (lineCount - 1);
                        if (lines.size() % (lineCount - 1) == 0) pageCount--;
                        repaintScreen();
                        return;
                    }
                }
                return;
            case 4:
            case 8:
                dirty = true;
                if (up || down) {
                	if (up) {
                        if (settingsIndex > 0) {
                            settingsIndex--;
                            new MenuScroller(this, rowY(settingsIndex, settingsY), menuScrollSpeed, true).start();
                            return;
                        }
                        return;
                    } else {
                    	if (settingsIndex < settingsItems.length - 1) {
                            settingsIndex++;
                            new MenuScroller(this, rowY(settingsIndex, settingsY), menuScrollSpeed, true).start();
                            return;
                        }
                        return;
                    }
                } else if (fire) {
                    // Each press adds 10, and past 100 the volume wraps to 0 and the music stops,
                    // so the cycle is off, 10, 20 up to 100, then off again.
                    if (settingsItems[settingsIndex].startsWith(texts[8])) {
                        if (volume == 0) {
                            startMusic();
                        }
                        volume += 10;
                        if (volume > 100) {
                            volume = 0;
                            stopMusic();
                        } else {
                            setVolume(volume);
                        }
                        settingsItems[settingsIndex] = new StringBuffer()
                            .append(texts[8])
                            .append(" ")
                            .append(volume == 0 ? texts[11] : new StringBuffer().append(String.valueOf(volume)).append("%").toString())
                            .toString();
                        repaintScreen();
                    }
                    // vibrationOn is the flag vibrate checks.
                    if (settingsItems[settingsIndex].startsWith(texts[9])) {
                        vibrationOn = !vibrationOn;
                        settingsItems[settingsIndex] = new StringBuffer().append(texts[9]).append(" ").append(texts[vibrationOn ? 10 : 11]).toString();
                        repaintScreen();
                    }
                    // Save returns to the menu that opened settings and stores volume, vibrationOn
                    // and levelCount.
                    if (settingsItems[settingsIndex].equals(texts[14])) {
                        screenState = (screenState == 8) ? 7 : 3;
                        saveSettings();
                        break;
                    }
                }
                return;
            case 5:
                // The left soft key opens the game menu with the timer paused; the right soft key
                // shows the pause screen, with a new tempGems for the scramble.
                if (leftSoft) {
                    pauseGame();
                    screenState = 7;
                    currentMenu = gameMenuItems;
                    menuIndex = 0;
                    layoutMenu();
                    break;
                } else if (rightSoft) {
                    pauseGame();
                    tempGems = new int[8][8];
                    screenState = 6;
                    break;
                } else {
                    // Other keys only set a slide state or toggle the selection; the game thread
                    // animates the slide.
                    handleMove(left, right, up, down, fire);
                    return;
                }
            case 6:
                if (fire) {
                    screenState = 5;
                    // waits out a repaint pass of the pause loop, which now stops at its next cell
                    synchronized (boardImage) {}
                    Graphics boardGraphics = boardImage.getGraphics();
                    for (int row = 0; row < 8; row++) {
                        for (int col = 0; col < 8; col++) {
                            // Puts the real gems back into boardImage, as the scramble overwrote
                            // it; in mode 1 the cell frames depend on marked.
                            drawCell(boardGraphics, col * cellSize, row * cellSize, (mode == 0) ? 2 : (marked[row][col] ? 2 : 3));
                            drawGem(boardGraphics, col * cellSize + 1, row * cellSize + 1, gems[row][col], 0);
                        }
                    }
                    resumeGame();
                    return;
                }
                return;
            case 16:
                // Up and down switch between the two options and move the cursor at
                // modeCursorSpeed.
                if (down && mode == 0) {
                    mode = 1;
                    new MenuScroller(this, buttonY(mode), modeCursorSpeed, false).start();
                    return;
                }
                if (up && mode == 1) {
                    mode = 0;
                    new MenuScroller(this, buttonY(mode), modeCursorSpeed, false).start();
                    return;
                }
                if (fire) {
                    // A fresh thread with paused false makes run call gameLoop(true), a new game,
                    // and replacing gameThread ends any older loop. boardImage = null makes
                    // startLevel rebuild it and recompute the board sizes.
                    gameThread = null;
                    dirty = true;
                    paused = false;
                    inRecords = false;
                    boardImage = null;
                    screenState = 5;
                    gameThread = new Thread(this);
                    gameThread.start();
                    if (volume > 0) {
                        stopMusic();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 17:
                if (fire) {
                    currentMenu = mainMenuItems;
                    menuIndex = 0;
                    layoutMenu();
                    if (volume > 0) {
                        startMusic();
                    }
                    screenState = 3;
                    boardImage = null;
                    // A score good enough for the list is added and the score list screen is shown
                    // instead of the menu.
                    if (scoreBoard.isHighScore(score)) {
                        scoreBoard.addScore(score);
                        Display.getDisplay(AppMidlet.instance).setCurrent(scoreBoard);
                        scoreBoard.activate();
                        return;
                    }
                    repaintScreen();
                    return;
                } else {
                    return;
                }
            case 18:
                if (fire) {
                    // Starts the level: a fresh random board with cell frames only, then state 9
                    // reveals the gems from the centre. timerStart 0 before resumeGame gives
                    // timerStart = now, and revealBoard sets it again when done.
                    fillBoard(true);
                    timerStart = 0L;
                    screenState = 9;
                    frameDelay = 100;
                    dirty = true;
                    resumeGame();
                    return;
                }
                if (down) {
                    // setupLevel's pageCount is a number of pages, so the last page index is
                    // pageCount - 1.
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        dirty = true;
                        break;
                    } else {
                        return;
                    }
                } else if (up) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        dirty = true;
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 19:
                if (fire) {
                    screenState = 5;
                    dirty = true;
                    resumeGame();
                    return;
                }
                return;
            case 20:
            case 21:
                if (up) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (down) {
                    // In help pageCount is the last page index, so it is itself the upper bound.
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    }
                } else if (leftSoft) {
                    lines = null;
                    if (screenState == 20) {
                        screenState = 3;
                    } else {
                        dirty = true;
                        screenState = 7;
                    }
                }
                repaintScreen();
                return;
            case 22:
                if (up || left) {
                    // Stepping past either end wraps around the unlocked images.
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = levelCount > 0 ? levelCount - 1 : 0;
                    }
                    if (levelCount > 0) {
                        loadLevelImage();
                    }
                } else if (down || right) {
                    levelIndex++;
                    if (levelIndex >= levelCount) {
                        levelIndex = 0;
                    }
                    if (levelCount > 0) {
                        loadLevelImage();
                    }
                } else if (leftSoft) {
                    // Back from the gallery; the shown image is released.
                    screenState = 3;
                    backImage = null;
                }
                break;
            case 23:
                // Any key leaves the unlocked image for the level info screen.
                screenState = 18;
                break;
            default:
                return;
        }
        repaintScreen();
    }

    
    /**
     * Loads /b<levelIndex>.png into backImage; setting it to null first drops the old image before
     * the new one is decoded.
     */
    private void loadLevelImage() {
        try {
            backImage = null;
            backImage = Image.createImage(new StringBuffer().append("/b").append(levelIndex).append(".png").toString());
        } catch (Exception e) {}
    }
    
    /**
     * Turns timerStart from a start time into elapsed time, and resumeGame does the reverse, so
     * the two must alternate. Started at 10,000 and paused at 15,000 it holds 5,000; resumed at
     * 40,000 it becomes 35,000, leaving the same time as at the pause.
     */
    public final void pauseGame() {
        paused = true;
        timerStart = System.currentTimeMillis() - timerStart;
    }
    
    private void resumeGame() {
        timerStart = System.currentTimeMillis() - timerStart;
        paused = false;
    }
    
    /**
     * Entry point for two kinds of thread: in state 0 or 1 it loads resources if needed and plays
     * the splash, and in state 5 it runs the game loop, restoring a paused game when paused is
     * set. In any other state it returns at once.
     */
    public final void run() {
        switch (screenState) {
            case 0:
                break;
            case 1:
                break;
            case 5:
                gameLoop(!paused);
                return;
            default:
                return;
        }
        // Any exception from setupGame leaves initialized false.
        if (!initialized) {
            try {
                setupGame();
            } catch (Exception e) {}
        }
        // Shows the logo at splash step 0, with the second image still below the screen.
        repaintScreen();
        if (screenState == 1) {
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - splashStart) < 1500L) {
                try {
                    Thread.sleep(1500L - elapsed);
                } catch (Exception e) {}
            }
            splashFrame = 1;
            // Ten steps of 50 ms, about half a second per scroll.
            while (splashFrame <= 10) {
                repaintScreen();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
                splashFrame++;
            }
            repaintScreen();
            try {
                Thread.sleep(1500L);
            } catch (Exception e) {}
            // Second scroll: the first splash image becomes the outgoing one and /s.png comes in,
            // using the same state-1 drawing.
            logoImage = null;
            logoImage = backImage;
            try {
                backImage = Image.createImage("/s.png");
            } catch (Exception e) {}
            splashFrame = 1;
            while (splashFrame <= 10) {
                repaintScreen();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
                splashFrame++;
            }
            screenState = 2;
            repaintScreen();
            // Music starts on the still splash if sound was chosen.
            if (volume > 0) {
                setVolume(volume);
                startMusic();
            }
            try {
                Thread.sleep(4000L);
            } catch (Exception e) {}
            // Only if no key already moved on to the menu during the 4-second wait.
            if (screenState == 2) {
                keysLocked = true;
                screenState = 3;
                logoImage = null;
                backImage = null;
                System.gc();
                keysLocked = false;
                repaintScreen();
            }
        }
    }

    /**
     * Loads images in imageFiles order, repainting after each so the splash keeps drawing, and
     * yields between loads.
     */
    private void loadImages() {
        while (imageLoadIndex < imageFiles.length) {
            Thread.yield();
            try {
                images[imageLoadIndex] = Image.createImage(new StringBuffer().append("/").append(imageFiles[imageLoadIndex]).append(".png").toString());
            } catch (Exception e) {}
            repaintScreen();
            imageLoadIndex++;
        }
    }

    /**
     * Prepares a level for gameLoop: sizes from the sprite sheets when boardImage is new, board
     * position, cursor at the centre cell, then either a new game (reset) or the loaded state.
     * setupLevel runs before fillBoard because it sets diamondTypes, which randomGem divides by.
     */
    private void startLevel(boolean reset) {
        if (boardImage == null) {
            // One less than the cell sprite height, so neighbouring cells share their border.
            cellSize = images[2].getHeight() - 1;
            spriteHalf = images[1].getHeight() >> 1;
            spriteSize = images[2].getHeight();
            animSpeed = cellSize / 4;
            // Eight cells at cellSize plus the closing 1-pixel border.
            int boardPixels = cellSize * 8 + 1;
            boardImage = Image.createImage(boardPixels, boardPixels);
        }
        scoreX = screenWidth / 2 - (images[6].getWidth() + 2 + digitFont.stringWidth("000".toCharArray())) / 2;
        paused = !reset;
        boardX = (screenWidth >> 1) - (boardImage.getWidth() >> 1);
        // The board is centred in the area below the header.
        boardY = headerHeight() + ((screenHeight - headerHeight()) / 2 - boardImage.getHeight() / 2);
        cursorCol = 4;
        cursorRow = 4;
        if (reset) {
            score = 0;
            level = 0;
            timerStart = 0L;
            bonusLeft = 100 * (level + 1);
        } else {
            // A restored game skips the reveal and plays at 40 ms frames at once.
            frameDelay = 40;
        }
        setupLevel(reset);
        fillBoard(reset);
        countPossibleMoves();
        effects = new Vector();
        idle = false;
    }

    /**
     * Redraws every cell frame into boardImage. With reset it deals new plain gems, clears falling
     * and marked, zeroes tempGems for revealBoard and leaves the gems undrawn for the reveal;
     * without it, it draws the existing gems with mode 1's marked frames.
     */
    private void fillBoard(boolean reset) {
        Graphics boardGraphics = boardImage.getGraphics();
        tempGems = new int[8][8];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (mode == 0) {
                    drawCell(boardGraphics, col * cellSize, row * cellSize, 2);
                } else if (mode == 1) {
                    drawCell(boardGraphics, col * cellSize, row * cellSize, (!reset && marked[row][col]) ? 2 : 3);
                }
                // New boards use randomGem(false), so bonus gems only arrive later from the top
                // during falls.
                if (reset) {
                    gems[row][col] = randomGem(false);
                    falling[row][col] = false;
                    tempGems[row][col] = 0;
                    marked[row][col] = false;
                } else {
                    drawGem(boardGraphics, col * cellSize + 1, row * cellSize + 1, gems[row][col], 0);
                }
            }
        }
    }
    
    /**
     * Height of the in-game header, one text row plus 8 pixels.
     */
    private int headerHeight() {
        return font.getHeight() + 8;
    }
    
    /**
     * Draws the play screen: header when dirty, the pre-rendered board, then a per-state overlay
     * and the particles and popups. Without dirty, the header and background left in the canvas
     * buffer from the last frame are reused.
     */
    private void drawGameScreen(Graphics graphics) {
        if (dirty) {
            drawBackground(graphics);
            drawHeaderPanel(0, 0, screenWidth, headerHeight(), graphics);
            graphics.drawImage(images[5], 4, 2, 20);
            // Seconds are padded to 2 digits, bonusLeft to 3 and score to 5, the score anchored
            // TOP|RIGHT at the screen edge.
            font.drawChars(graphics, Strings.padLeft(String.valueOf(secondsLeft).toCharArray(), '0', 2), 6 + images[5].getWidth(), 1, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[6], scoreX, 2, 20);
            font.drawChars(graphics, Strings.padLeft(String.valueOf(bonusLeft).toCharArray(), '0', 3), scoreX + 2 + images[6].getWidth(), 1, 20);
            font.drawChars(graphics, Strings.padLeft(String.valueOf(score).toCharArray(), '0', 5), screenWidth - 5, 1, 24);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.drawImage(boardImage, boardX, boardY, 20);
        switch (screenState) {
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // During a slide with a gem picked up, both cells are blanked on screen and the
                // two gems are drawn moving in opposite directions by dragX and dragY, so the swap
                // shows before finishSlide changes gems.
                if (selecting) {
                    int stepX = 0;
                    int stepY = 0;
                    if (dragX != 0) {
                        stepX = dragX < 0 ? -1 : 1;
                    }
                    if (dragY != 0) {
                        stepY = dragY < 0 ? -1 : 1;
                    }
                    if (stepX != 0 || stepY != 0) {
                        if (mode == 0) {
                            drawCell(graphics, boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, 2);
                            drawCell(graphics, boardX + (cursorCol + stepX) * cellSize, boardY + (cursorRow + stepY) * cellSize, 2);
                        } else if (mode == 1) {
                            drawCell(graphics, boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, marked[cursorRow][cursorCol] ? 2 : 3);
                            drawCell(graphics, boardX + (cursorCol + stepX) * cellSize, boardY + (cursorRow + stepY) * cellSize, marked[cursorRow + stepY][cursorCol + stepX] ? 2 : 3);
                        }
                        drawGemClipped(graphics, boardX + (cursorCol + stepX) * cellSize + 1 - dragX, boardY + (cursorRow + stepY) * cellSize + 1 - dragY, gems[cursorRow + stepY][cursorCol + stepX], 0);
                        drawGemClipped(graphics, boardX + cursorCol * cellSize + 1 + dragX, boardY + cursorRow * cellSize + 1 + dragY, gems[cursorRow][cursorCol], 0);
                    }
                }
                // The cursor frame moves with the drag: frame 1 while a gem is picked up, frame 0
                // otherwise.
                drawCell(graphics, boardX + cursorCol * cellSize + dragX, boardY + cursorRow * cellSize + dragY, selecting ? 1 : 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 6:
                drawPanel(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight, graphics);
                font.drawChars(graphics, texts[24].toCharArray(), pauseBoxX + cellWidth, pauseBoxY + cellHeight, 20);
                break;
            case 15:
                graphics.setClip(boardX, boardY, boardImage.getWidth(), boardImage.getHeight());
                for (int row = 7; row >= 0; row--) {
                    for (int col = 0; col < 8; col++) {
                        // Falling gems are drawn one row above their cell plus fallOffset, so over
                        // 4 frames each slides into the cell gems already gives it; row 0 gems
                        // start above the board and are cut by drawGemClipped and the board clip.
                        if (falling[row][col] && gems[row][col] > 0) {
                            drawGemClipped(graphics, boardX + col * cellSize + 1, boardY + (row - 1) * cellSize + fallOffset + 1, gems[row][col], 0);
                        }
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 17:
                drawPanel(quitBoxX, quitBoxY, quitBoxWidth, quitBoxHeight, graphics);
                font.drawChars(graphics, texts[15].toCharArray(), quitBoxX + cellWidth, quitBoxY + cellHeight, 20);
                break;
            default:
                break;
        }
        // Particles are clipped to the board.
        graphics.setClip(boardX, boardY, boardImage.getWidth(), boardImage.getHeight());
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                if (particles[row][col] != null) {
                    particles[row][col].paint(graphics);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Each visible popup is drawn as digits on a black box, anchor 17 being TOP|HCENTER.
        for (int i = effects.size() - 1; i >= 0; i--) {
            FloatingText text;
            if ((text = (FloatingText)effects.elementAt(i)).visible) {
                graphics.setColor(0);
                int textWidth = digitFont.stringWidth(text.digits);
                graphics.fillRect(text.x - textWidth / 2 - 1, text.y - 1, textWidth + 1, digitFont.getHeight() + 2);
                digitFont.drawChars(graphics, text.digits, text.x, text.y, 17);
            }
        }
        // Later frames draw over this one until something sets dirty again.
        dirty = false;
    }

    /** Runs the level: animations, timer and the pause screen until the thread is replaced. */
    private void gameLoop(boolean reset) {
        startLevel(reset);
        // A new game shows the level info screen with the timer paused; a restored game resumes at
        // once.
        if (reset) {
            screenState = 18;
            pauseGame();
        } else {
            resumeGame();
        }
        repaintScreen();
        // Seeds the header value, which updateTimer then lowers as time passes.
        secondsLeft = levelTime / 1000;
        // Setting gameThread to null or to another thread ends this loop after its current frame.
        while (gameThread == Thread.currentThread()) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            if (paused) {
                // the pause screen hides the board behind random gems
                if (screenState == 6) {
                    Graphics boardGraphics = boardImage.getGraphics();
                    synchronized (boardImage) {
                        for (int row = 0; row < 8; row++) {
                            // screenState is checked per cell under the board image's lock, so a
                            // fire key that leaves the pause screen stops this repaint, and the key
                            // handler waits for the lock before it draws the real gems back.
                            for (int col = 0; col < 8 && screenState == 6; col++) {
                                // Math.abs keeps the remainder of nextInt positive, giving types 1
                                // to diamondTypes.
                                tempGems[row][col] = Math.abs(random.nextInt() % diamondTypes) + 1;
                                drawCell(boardGraphics, col * cellSize, row * cellSize, (mode == 0) ? 2 : (marked[row][col] ? 2 : 3));
                                drawGem(boardGraphics, col * cellSize + 1, row * cellSize + 1, tempGems[row][col], 0);
                            }
                            if (screenState != 6) {
                                break;
                            }
                        }
                    }
                    if (screenState == 6) {
                        repaintScreen();
                        long elapsed;
                        if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                            try {
                                Thread.sleep(100L - elapsed);
                            } catch (Exception e) {}
                        }
                    }
                }
                // When paused in any other state, such as menus, info or messages, the loop only
                // yields and repeats.
                continue;
            }
            // One animation step per frame; the timer only runs in play and during slides.
            if (screenState == 9) {
                revealBoard();
            } else if (screenState == 10) {
                slideLeft();
            } else if (screenState == 11) {
                slideRight();
            } else if (screenState == 12) {
                slideUp();
            } else if (screenState == 13) {
                slideDown();
            } else if (screenState == 14) {
                blinkMarked();
            } else if (screenState == 15) {
                updateFall();
            } else {
                updateTimer();
                // With no move left the message shows once, and until the next recount any swap is
                // kept.
                if (possibleMoves == 0 && !warned) {
                    lines = wrapText(texts[21].toCharArray(), font, screenWidth - 30);
                    screenState = 19;
                    warned = true;
                    pauseGame();
                }
            }
            updateEffects();
            // Particles that have run out are removed so they are no longer painted.
            for (int row = 7; row >= 0; row--) {
                for (int col = 7; col >= 0; col--) {
                    if (particles[row][col] != null && particles[row][col].getLife() == 0) {
                        particles[row][col] = null;
                    }
                }
            }
            repaintScreen();
            long elapsed;
            // Sleeps the rest of frameDelay; a frame that overruns it starts the next at once.
            if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {}
            }
        }
        // Cleared again by startLevel when the next level begins.
        idle = true;
    }

    /**
     * Refreshes secondsLeft and ends the game at 0. With levelTime 21000 the value is 21 at the
     * start and reaches 0 once less than a second remains, so 20 whole seconds count down.
     */
    private void updateTimer() {
        int seconds;
        if ((seconds = (int)(timerStart + levelTime - System.currentTimeMillis()) / 1000) != secondsLeft) {
            secondsLeft = seconds;
            dirty = true;
            if (secondsLeft == 0) {
                screenState = 17;
                // Ends gameLoop after this frame, leaving state 17 for keyPressed.
                gameThread = null;
            }
        }
    }

    /**
     * Moves each visible popup up 2 pixels a frame and removes it after 7 frames, about 14 pixels
     * of travel; popups not yet visible neither move nor age.
     */
    private void updateEffects() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            FloatingText text;
            if ((text = (FloatingText)effects.elementAt(i)).visible) {
                text.y -= 2;
                if (++text.age == 7) {
                    effects.removeElementAt(i);
                } else if (text.y < boardY) {
                    dirty = true;
                }
            }
        }
    }
    
    /**
     * Only starts a slide; the game thread animates it and finishSlide moves the cursor. A
     * direction at the board edge does nothing, and fire toggles the selection.
     */
    private void handleMove(boolean left, boolean right, boolean up, boolean down, boolean fire) {
        if (left) {
            if (cursorCol > 0) {
                screenState = 10;
                return;
            }
        } else if (right) {
            if (cursorCol < 7) {
                screenState = 11;
                return;
            }
        } else if (up) {
            if (cursorRow > 0) {
                screenState = 12;
                return;
            }
        } else if (down) {
            if (cursorRow < 7) {
                screenState = 13;
                return;
            }
        } else if (fire) {
            selecting = !selecting;
        }
    }
    
    /**
     * Reveals gems in a wave from the four centre cells, one ring per frame: hidden cells next to
     * a settled cell are drawn lifted, then settle on the next frame. The farthest corner is 6
     * steps from the centre, so the reveal ends on frame 8, about 0.8 s at 100 ms.
     */
    private void revealBoard() {
        int count = 1;
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                // Last frame's lifted cells settle first, so they can seed the next ring below.
                if (tempGems[row][col] == 1) {
                    tempGems[row][col] = 2;
                    drawGemCell(col, row, false, false);
                }
            }
        }
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                // Only settled neighbours spread the wave; a cell lifted in this same pass does
                // not.
                if (row < 7 && tempGems[row][col] == 0 && tempGems[row + 1][col] == 2 ||
                    row > 0 && tempGems[row][col] == 0 && tempGems[row - 1][col] == 2 ||
                    col < 7 && tempGems[row][col] == 0 && tempGems[row][col + 1] == 2 ||
                    col > 0 && tempGems[row][col] == 0 && tempGems[row][col - 1] == 2) {
                    tempGems[row][col] = 1;
                    count = 0;
                    drawGemCell(col, row, true, false);
                }
                // The four centre cells start the wave on the first frame.
                if ((row == 3 || row == 4) && (col == 3 || col == 4) && tempGems[row][col] == 0) {
                    tempGems[row][col] = 1;
                    count = 0;
                    drawGemCell(col, row, true, false);
                }
            }
        }
        // No cell was lifted this frame, so the reveal is over and play starts with a fresh timer.
        if (count != 0) {
            screenState = 5;
            frameDelay = 40;
            timerStart = System.currentTimeMillis();
            tempGems = null;
        }
    }

    /**
     * Four frames of animSpeed pixels; on the fourth, finishSlide runs with the direction and only
     * then does the cursor move, so finishSlide sees the old cursor cell. With cellSize 27,
     * animSpeed 6 covers 24 pixels and the last 3 are the snap when dragX resets.
     */
    private void slideLeft() {
        dragX -= animSpeed;
        animStep++;
        if (animStep == 4) {
            finishSlide(-1, 0);
            cursorCol--;
        }
        updateTimer();
    }

    /**
     * Mirror of slideLeft toward the right.
     */
    private void slideRight() {
        dragX += animSpeed;
        animStep++;
        if (animStep == 4) {
            finishSlide(1, 0);
            cursorCol++;
        }
        updateTimer();
    }

    /**
     * Vertical form of slideLeft, moving up.
     */
    private void slideUp() {
        dragY -= animSpeed;
        animStep++;
        if (animStep == 4) {
            finishSlide(0, -1);
            cursorRow--;
        }
        updateTimer();
    }

    /**
     * Vertical form of slideLeft, moving down.
     */
    private void slideDown() {
        dragY += animSpeed;
        animStep++;
        if (animStep == 4) {
            finishSlide(0, 1);
            cursorRow++;
        }
        updateTimer();
    }

    /** Completes a cursor slide; with a selected gem, swaps it and either scores or slides back. */
    private void finishSlide(int dc, int dr) {
        dragY = 0;
        dragX = 0;
        animStep = 0;
        // Swaps the cursor's cell, still at its old position, with the neighbour at dc, dr.
        if (selecting) {
            swapCells(cursorCol, cursorRow, dc, dr);
            // This was the slide back: the second swap restored the board, and once the caller
            // moves the cursor back the gem stays picked up on its original cell.
            if (pendingMove) {
                screenState = 5;
                pendingMove = false;
                return;
            }
            int firstCount = countMatchAt(cursorCol, cursorRow, false);
            int secondCount = countMatchAt(cursorCol + dc, cursorRow + dr, false);
            // Neither cell forms a line, as countMatchAt returns 0 or a sum of lines of at least
            // 3.
            if (firstCount <= 0 && secondCount <= 0) {
                if (possibleMoves != 0) {
                    // no match: slide the gem back
                    pendingMove = true;
                    if (dc == -1) {
                        screenState = 11;
                    } else if (dc == 1) {
                        screenState = 10;
                    } else if (dr == -1) {
                        screenState = 13;
                    } else {
                        if (dr != 1) {
                            return;
                        }
                        screenState = 12;
                    }
                    return;
                }
                // No move exists anywhere, so the swap stands: both cells are redrawn, moves are
                // recounted, which also clears warned, and the timer restarts.
                screenState = 5;
                drawGemCell(cursorCol, cursorRow, false, true);
                drawGemCell(cursorCol + dc, cursorRow + dr, false, true);
                countPossibleMoves();
                timerStart = System.currentTimeMillis();
                dirty = true;
                selecting = false;
            } else {
                // A side with no line may still hold a bonus gem; explodeBonus does nothing for a
                // value outside 8 to 12.
                if (firstCount > 0) {
                    countMatchAt(cursorCol, cursorRow, true);
                } else {
                    explodeBonus(cursorCol, cursorRow);
                }
                if (secondCount > 0) {
                    countMatchAt(cursorCol + dc, cursorRow + dr, true);
                } else {
                    explodeBonus(cursorCol + dc, cursorRow + dr);
                }
                // The matched cells now hold negative values, which blinkMarked flashes before
                // they fall.
                screenState = 14;
                frameDelay = 100;
                drawGemCell(cursorCol, cursorRow, false, true);
                drawGemCell(cursorCol + dc, cursorRow + dr, false, true);
                blinkFrame = 0;
                selecting = false;
                dirty = true;
                vibrate();
            }
        } else {
            screenState = 5;
        }
    }
    
    /**
     * Draws the gem at board cell column, row into boardImage, optionally redrawing its cell frame
     * first; abs because matched cells hold negative values.
     */
    private void drawGemCell(int column, int row, boolean lifted, boolean redrawCell) {
        Graphics graphics = boardImage.getGraphics();
        if (redrawCell) {
            drawCell(graphics, column * cellSize, row * cellSize, (mode == 0) ? 2 : (marked[row][column] ? 2 : 3));
        }
        drawGem(graphics, column * cellSize + 1, row * cellSize + 1, Math.abs(gems[row][column]), lifted ? 1 : 0);
    }
    
    /**
     * Clips to one spriteHalf square and shifts the sheet so that column type - 1 and row lift (0
     * resting, 1 lifted) fall in it; type must be at least 1.
     */
    private void drawGem(Graphics graphics, int left, int top, int type, int lift) {
        graphics.setClip(left, top, spriteHalf, spriteHalf);
        graphics.drawImage(images[1], left - spriteHalf * (type - 1), top - ((lift == 0) ? 0 : spriteHalf), 20);
    }
    
    /**
     * Like drawGem, but the clip starts no higher than the board top: a gem 20 pixels above the
     * board with spriteHalf 26 shows only its bottom 6 pixels.
     */
    private void drawGemClipped(Graphics graphics, int left, int top, int type, int lift) {
        graphics.setClip(left, (top < boardY) ? boardY : top, spriteHalf, (top < boardY) ? (spriteHalf - (boardY - top)) : spriteHalf);
        graphics.drawImage(images[1], left - spriteHalf * (type - 1), top - ((lift == 0) ? 0 : spriteHalf), 20);
    }
    
    /**
     * Draws frame number frame of the cell sheet: 0 cursor, 1 cursor on a picked-up gem, 2 normal
     * or marked cell, 3 unmarked cell in mode 1.
     */
    private void drawCell(Graphics graphics, int left, int top, int frame) {
        graphics.setClip(left, top, spriteSize, spriteSize);
        graphics.drawImage(images[2], left - spriteSize * frame, top, 20);
    }
    
    /**
     * Finds cascade lines after a fall, marking every line through any positive cell, and reports
     * whether any was found. A cell already negated earlier in this scan is not used as a start,
     * but its absolute value still extends lines found from other cells.
     */
    private boolean markAllMatches() {
        boolean changed = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int matchCount = countMatchAt(col, row, false);
                if (gems[row][col] > 0 && matchCount > 0) {
                    countMatchAt(col, row, true);
                    dirty = true;
                    changed = true;
                }
            }
        }
        return changed;
    }
    
    /**
     * Returns the sum of the lengths of every line of 3 or more through the cell, counting the
     * cell once per line, so two crossing lines of 3 give 6. Diagonals are measured only when
     * diagonalLines is set; otherwise their length stays 1 and never qualifies. With mark, each
     * qualifying line is negated and scored.
     */
    private int countMatchAt(int col, int row, boolean mark) {
        int total = 0;
        int horizontal = countRow(col, row, false);
        int vertical = countColumn(col, row, false);
        int diagDown = 1;
        int diagUp = 1;
        if (diagonalLines) {
            diagDown = countDiagonalDown(col, row, false);
            diagUp = countDiagonalUp(col, row, false);
        }
        // Each direction is measured first without marking, so mark only touches lines of 3 or
        // more.
        if (horizontal > 2) {
            if (mark) {
                countRow(col, row, true);
            }
            total += horizontal;
        }
        if (vertical > 2) {
            if (mark) {
                countColumn(col, row, true);
            }
            total += vertical;
        }
        if (diagDown > 2) {
            if (mark) {
                countDiagonalDown(col, row, true);
            }
            total += diagDown;
        }
        if (diagUp > 2) {
            if (mark) {
                countDiagonalUp(col, row, true);
            }
            total += diagUp;
        }
        return total;
    }
    
    /**
     * Swaps cell col, row with col + dc, row + dr; doing it twice restores the board, which
     * countPossibleMoves and the slide back rely on.
     */
    private void swapCells(int col, int row, int dc, int dr) {
        int temp = gems[row][col];
        gems[row][col] = gems[row + dr][col + dc];
        gems[row + dr][col + dc] = temp;
    }
    
    /**
     * Counts the run of equal absolute values through the cell along its row, so already negated
     * cells still extend a line. With mark it negates each cell, calls consumeBonus only for cells
     * still positive so a cell shared by two lines counts once, and adds a popup worth count *
     * (count - 2 + level) centred on the run: a run of 3 at level 0 scores 3, a run of 5 at level
     * 2 scores 25.
     */
    private int countRow(int col, int row, boolean mark) {
        int absValue = Math.abs(gems[row][col]);
        int count = 1;
        int startCol = col;
        int leftEdge = col;
        if (mark) {
            if (gems[row][col] > 0) {
                consumeBonus(col, row);
            }
            gems[row][col] = -Math.abs(gems[row][col]);
        }
        // Pre-decrement walks left from the cell; leftEdge ends on the leftmost cell of the run.
        while (col > 0 && Math.abs(gems[row][--col]) == absValue) {
            if (mark) {
                if (gems[row][col] > 0) {
                    consumeBonus(col, row);
                }
                gems[row][col] = -Math.abs(gems[row][col]);
            }
            leftEdge = col;
            count++;
        }
        int rightCol = startCol;
        // Pre-increment walks right from the start cell until the value changes or column 7 is
        // passed.
        while (rightCol < 7 && Math.abs(gems[row][++rightCol]) == absValue) {
            if (mark) {
                if (gems[row][rightCol] > 0) {
                    consumeBonus(rightCol, row);
                }
                gems[row][rightCol] = -Math.abs(gems[row][rightCol]);
            }
            count++;
        }
        // The popup's x is the run's left edge plus half its length, so it sits over the middle of
        // the run.
        if (mark) {
            addEffect(
                boardX + leftEdge * cellSize + count * cellSize / 2 + 1, 
                boardY + row * cellSize + cellSize / 2 + 1 - (digitFont.getHeight() >> 1), 
                count * (1 + (count - 3) * 1 + level)
            );
        }
        return count;
    }
    
    /**
     * Same as countRow along the column, with topEdge on the top cell of the run so the popup sits
     * over its middle.
     */
    private int countColumn(int col, int row, boolean mark) {
        int absValue = Math.abs(gems[row][col]);
        int count = 1;
        int startRow = row;
        int topEdge = row;
        if (mark) {
            if (gems[row][col] > 0) {
                consumeBonus(col, row);
            }
            gems[row][col] = -Math.abs(gems[row][col]);
        }
        while (row > 0 && Math.abs(gems[--row][col]) == absValue) {
            if (mark) {
                if (gems[row][col] > 0) {
                    consumeBonus(col, row);
                }
                gems[row][col] = -Math.abs(gems[row][col]);
            }
            topEdge = row;
            count++;
        }
        int bottomRow = startRow;
        while (bottomRow < 7 && Math.abs(gems[++bottomRow][col]) == absValue) {
            if (mark) {
                if (gems[bottomRow][col] > 0) {
                    consumeBonus(col, bottomRow);
                }
                gems[bottomRow][col] = -Math.abs(gems[bottomRow][col]);
            }
            count++;
        }
        if (mark) {
            addEffect(
                boardX + col * cellSize + cellSize / 2 + 1, 
                boardY + topEdge * cellSize + count * cellSize / 2 + 1 - (digitFont.getHeight() >> 1), 
                count * (1 + (count - 3) * 1 + level)
            );
        }
        return count;
    }
    
    /**
     * Diagonal from upper-left to lower-right: walks up-left, then down-right; endCol and endRow
     * end on the upper-left cell, so the popup is centred along both axes.
     */
    private int countDiagonalDown(int col, int row, boolean mark) {
        int absValue = Math.abs(gems[row][col]);
        int count = 1;
        int startCol = col;
        int startRow = row;
        int endCol = col;
        int endRow = row;
        if (mark) {
            if (gems[row][col] > 0) {
                consumeBonus(col, row);
            }
            gems[row][col] = -Math.abs(gems[row][col]);
        }
        while (col > 0 && row > 0 && Math.abs(gems[--row][--col]) == absValue) {
            if (mark) {
                if (gems[row][col] > 0) {
                    consumeBonus(col, row);
                }
                gems[row][col] = -Math.abs(gems[row][col]);
            }
            endCol = col;
            endRow = row;
            count++;
        }
        int cCol = startCol;
        int cRow = startRow;
        while (cCol < 7 && cRow < 7 && Math.abs(gems[++cRow][++cCol]) == absValue) {
            if (mark) {
                if (gems[cRow][cCol] > 0) {
                    consumeBonus(cCol, cRow);
                }
                gems[cRow][cCol] = -Math.abs(gems[cRow][cCol]);
            }
            count++;
        }
        if (mark) {
            addEffect(
                boardX + endCol * cellSize + count * cellSize / 2 + 1, 
                boardY + endRow * cellSize + count * cellSize / 2 + 1 - (digitFont.getHeight() >> 1), 
                count * (1 + (count - 3) * 1 + level)
            );
        }
        return count;
    }
    
    /**
     * Diagonal from upper-right to lower-left: walks up-right, then down-left; endRow keeps the
     * top cell's row and endCol the leftmost cell's column, which together centre the popup on the
     * line.
     */
    private int countDiagonalUp(int col, int row, boolean mark) {
        int absValue = Math.abs(gems[row][col]);
        int count = 1;
        int startCol = col;
        int startRow = row;
        int endCol = col;
        int endRow = row;
        if (mark) {
            if (gems[row][col] > 0) {
                consumeBonus(col, row);
            }
            gems[row][col] = -Math.abs(gems[row][col]);
        }
        while (col < 7 && row > 0 && Math.abs(gems[--row][++col]) == absValue) {
            if (mark) {
                if (gems[row][col] > 0) {
                    consumeBonus(col, row);
                }
                gems[row][col] = -Math.abs(gems[row][col]);
            }
            endRow = row;
            count++;
        }
        int cCol = startCol;
        int cRow = startRow;
        while (cCol > 0 && cRow < 7 && Math.abs(gems[++cRow][--cCol]) == absValue) {
            if (mark) {
                if (gems[cRow][cCol] > 0) {
                    consumeBonus(cCol, cRow);
                }
                gems[cRow][cCol] = -Math.abs(gems[cRow][cCol]);
            }
            endCol = cCol;
            count++;
        }
        if (mark) {
            addEffect(
                boardX + endCol * cellSize + count * cellSize / 2 + 1, 
                boardY + endRow * cellSize + count * cellSize / 2 + 1 - (digitFont.getHeight() >> 1), 
                count * (1 + (count - 3) * 1 + level)
            );
        }
        return count;
    }
    
    /**
     * Bonus gems clear: 8 the row, 9 the row and column, 10 the column, 11 the 3 by 3 block cut at
     * the edges, 12 itself and nine other random cells. At level 0 they score 8, 16, 8, 9 and 9,
     * all scaled by level + 1, and 11 scores 9 even when an edge cuts its block. Any other value,
     * including a cell already negated, does nothing.
     */
    private void explodeBonus(int col, int row) {
        int effectCount = 0;
        int length;
        int multiplier;
        switch (gems[row][col]) {
            case 8:
                for (int k = gems.length - 1; k >= 0; k--) {
                    if (gems[row][k] > 0) {
                        consumeBonus(k, row);
                    }
                    gems[row][k] = -Math.abs(gems[row][k]);
                }
                length = gems.length;
                multiplier = 1 + level;
                effectCount = length * multiplier;
                break;
            case 9:
                for (int k = gems.length - 1; k >= 0; k--) {
                    if (gems[row][k] > 0) {
                        consumeBonus(k, row);
                    }
                    if (gems[k][col] > 0) {
                        consumeBonus(col, k);
                    }
                    gems[row][k] = -Math.abs(gems[row][k]);
                    gems[k][col] = -Math.abs(gems[k][col]);
                }
                length = gems.length * (1 + level);
                multiplier = 2;
                effectCount = length * multiplier;
                break;
            case 10:
                for (int k = gems.length - 1; k >= 0; k--) {
                    if (gems[k][col] > 0) {
                        consumeBonus(col, k);
                    }
                    gems[k][col] = -Math.abs(gems[k][col]);
                }
                length = gems.length;
                multiplier = 1 + level;
                effectCount = length * multiplier;
                break;
            case 11:
                for (int r = (row > 0) ? (row - 1) : row; r <= ((row < gems.length - 1) ? (row + 1) : row); r++) {
                    for (int c = (col > 0) ? (col - 1) : col; c <= ((col < gems.length - 1) ? (col + 1) : col); c++) {
                        if (gems[r][c] > 0) {
                            consumeBonus(c, r);
                        }
                        gems[r][c] = -Math.abs(gems[r][c]);
                    }
                }
                length = 9;
                multiplier = 1 + level;
                effectCount = length * multiplier;
                break;
            case 12:
                gems[row][col] = -Math.abs(gems[row][col]);
                consumeBonus(col, row);
                // Picks that land on an already negated cell are retried, so nine distinct cells
                // are cleared besides the bonus itself.
                for (int k = 0; k < 9; k++) {
                    int randCol = Math.abs(random.nextInt() % gems.length);
                    int randRow = Math.abs(random.nextInt() % gems.length);
                    if (gems[randRow][randCol] < 0) {
                        k--;
                    } else {
                        gems[randRow][randCol] = -Math.abs(gems[randRow][randCol]);
                        consumeBonus(randCol, randRow);
                    }
                }
                length = 9;
                multiplier = 1 + level;
                effectCount = length * multiplier;
                break;
            default:
                break;
        }
        if (effectCount > 0) {
            addEffect(
                boardX + col * cellSize + cellSize / 2 + 1, 
                boardY + row * cellSize + cellSize / 2 + 1 - (digitFont.getHeight() >> 1), 
                effectCount
            );
        }
    }
    
    /**
     * Counts one exploded cell toward the level target: mode 0 decrements bonusLeft but never
     * below 0, mode 1 only the first time a cell explodes, recording it in marked.
     */
    private void consumeBonus(int col, int row) {
        if (mode == 0) {
            if (bonusLeft <= 0) {
                return;
            }
        } else {
            if (marked[row][col]) {
                return;
            }
            marked[row][col] = true;
        }
        bonusLeft--;
    }
    
    /**
     * The score rises as soon as the popup is added, even though it becomes visible only after the
     * blink.
     */
    private void addEffect(int left, int top, int value) {
        effects.addElement(new FloatingText(left, top, value));
        score += value;
    }
    
    /**
     * Level info page: a heading, texts[16] on level 0 and texts[20] afterwards, a white rule,
     * then up to visibleRows lines, where a line starting with '-' shows the images[8] bullet in
     * place of the dash.
     */
    private void drawInfoScreen(Graphics graphics) {
        drawPanel(boxX, boxY, boxWidth, boxHeight, graphics);
        int textLeft = boxX + cellWidth;
        int textWidth = images[8].getWidth() + 2;
        int rowTop = textY;
        font.drawChars(graphics, texts[(level == 0) ? 16 : 20].toCharArray(), screenWidth / 2, rowTop, 17);
        int afterTitle = rowTop + font.getHeight();
        graphics.setColor(255, 255, 255);
        graphics.drawLine(textLeft, afterTitle + font.getHeight() / 2, textLeft + boxWidth - cellWidth * 2, afterTitle + font.getHeight() / 2);
        int lineTop = afterTitle + font.getHeight();
        int perPage = visibleRows();
        for (int i = 0; i < perPage; i++) {
            if (i + pageIndex * perPage == lines.size()) {
                return;
            }
            String line = (String)lines.elementAt(i + pageIndex * perPage);
            if (line.startsWith("-")) {
                // Anchor 6 is VCENTER|LEFT, centring the bullet on the text row.
                graphics.drawImage(images[8], textLeft, lineTop + font.getHeight() / 2, 6);
                line = line.substring(1);
            }
            font.drawChars(graphics, line.toCharArray(), textLeft + textWidth, lineTop, 20);
            lineTop += font.getHeight();
        }
    }
    
    /**
     * Centres the message lines in a panel that fills the screen less a 10-pixel margin; an empty
     * line from "\n\n" still takes a row.
     */
    private void drawMessage(Graphics graphics) {
        drawPanel(10, 10, screenWidth - 20, screenHeight - 20, graphics);
        int lineY = screenHeight / 2 - lines.size() * font.getHeight() / 2;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            font.drawChars(graphics, line.toCharArray(), screenWidth / 2, lineY, 17);
            lineY += font.getHeight();
        }
    }
    
    /**
     * Returns a plain type from 1 to diamondTypes; with special, a remainder of 0 from
     * random.nextInt() % 13, about 1 in 13, gives a bonus type from 8 to 12 instead. Math.abs
     * turns the negative remainders of nextInt positive.
     */
    private byte randomGem(boolean special) {
        if (!special || random.nextInt() % 13 != 0) {
            return (byte)(Math.abs(random.nextInt() % diamondTypes) + 1);
        }
        return (byte)(Math.abs(random.nextInt() % 5) + 8);
    }
    
    /**
     * Starts particles at the centre of the gem in the cell, coloured by its type, with a random
     * first argument from 5 to 9.
     */
    private void addParticles(int col, int row) {
        int colorIndex = (Math.abs(gems[row][col]) > 7) ? Math.abs(random.nextInt() % 7) : (Math.abs(gems[row][col]) - 1);
        particles[row][col] = new Particle(
            5 + Math.abs(random.nextInt() % 5), 
            boardX + col * cellSize + 1 + spriteHalf / 2, 
            boardY + row * cellSize + 1 + spriteHalf / 2, 
            5, 10, particleColors[colorIndex]
        );
    }
    
    /**
     * Sets the time limit, gem types and diagonal rule for level, resets the level target when
     * reset, and rebuilds the level info lines. The seconds listed are levelTime / 1000 - 1, 20
     * for 21000, the count of whole seconds updateTimer shows before it reaches 0.
     */
    private void setupLevel(boolean reset) {
        // Levels 0-4 allow diagonal lines; levels 5-7 allow only rows and columns. Any
        // higher level hits default and keeps the previous values.
        switch (level) {
            case 0:
                levelTime = 21000;
                diamondTypes = 6;
                diagonalLines = true;
                break;
            case 1:
                levelTime = 16000;
                diamondTypes = 6;
                diagonalLines = true;
                break;
            case 2:
                levelTime = 21000;
                diamondTypes = 7;
                diagonalLines = true;
                break;
            case 3:
                levelTime = 16000;
                diamondTypes = 7;
                diagonalLines = true;
                break;
            case 4:
                levelTime = 11000;
                diamondTypes = 7;
                diagonalLines = true;
                break;
            case 5:
                levelTime = 21000;
                diamondTypes = 7;
                diagonalLines = false;
                break;
            case 6:
                levelTime = 16000;
                diamondTypes = 7;
                diagonalLines = false;
                break;
            case 7:
                levelTime = 11000;
                diamondTypes = 7;
                diagonalLines = false;
                break;
            default:
                break;
        }
        // On reset the level target starts fresh; in mode 1 every cell is marked and drawn
        // unmarked-framed here, and fillBoard(true) later clears the marks when the level actually
        // starts.
        if (reset) {
            if (mode == 0) {
                bonusLeft = 100 * (level + 1);
            } else if (mode == 1) {
                bonusLeft = 64;
                markAllCells();
            }
        }
        String s = new StringBuffer()
            .append("-")
            .append(diamondTypes)
            .append(" ")
            .append(texts[17])
            .append('\n')
            .append("-")
            .append(levelTime / 1000 - 1)
            .append(" ")
            .append(texts[18])
            .toString();
        // Levels without diagonals get an extra bullet line saying so.
        if (!diagonalLines) {
            s = s.concat(new StringBuffer().append("\n-").append(texts[19]).toString());
        }
        lines = wrapText(s.toCharArray(), font, boxWidth - cellWidth * 2);
        pageIndex = 0;
        // Rounds up to whole pages: 5 lines at 4 rows per page give 2.
        pageCount = lines.size() / visibleRows();
        if (lines.size() % visibleRows() != 0) {
            pageCount++;
        }
    }
    
    /**
     * Sets every mark and draws frame 3 for every cell in boardImage.
     */
    private void markAllCells() {
        Graphics graphics = boardImage.getGraphics();
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                marked[row][col] = true;
                drawCell(graphics, col * cellSize, row * cellSize, 3);
            }
        }
    }
    
    /**
     * Flips every matched, negative gem between resting and lifted each frame. On frame 6, 0.6 s
     * at 100 ms, it adds particles, shows any popups not yet visible and starts the fall at 40 ms
     * frames.
     */
    private void blinkMarked() {
        blinkFrame++;
        blinkOn = !blinkOn;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (gems[row][col] < 0) {
                    drawGemCell(col, row, blinkOn, false);
                }
            }
        }
        // The first dropGems pass runs here; updateFall runs the rest every 4 frames.
        if (blinkFrame == 6) {
            for (int row = 7; row >= 0; row--) {
                for (int col = 7; col >= 0; col--) {
                    if (gems[row][col] < 0) {
                        addParticles(col, row);
                    }
                }
            }
            for (int i = effects.size() - 1; i >= 0; i--) {
                FloatingText text;
                if (!(text = (FloatingText)effects.elementAt(i)).visible) {
                    text.visible = true;
                }
            }
            dropGems();
            screenState = 15;
            frameDelay = 40;
        }
    }
    
    /**
     * Shifts each column down one row for one fall step: a matched cell, or a cell above one that
     * is falling, takes the gem above it, row 0 taking a new randomGem(true), and is flagged
     * falling. Cells that stop falling are drawn back into boardImage, and falling cells get a
     * blank frame there since drawGameScreen draws them. Returns true while matched cells remain;
     * a column with rows 5 to 7 matched takes three shifting passes and a fourth that finds none.
     */
    private boolean dropGems() {
        fallOffset = 0;
        boolean changed = false;
        Graphics graphics = boardImage.getGraphics();
        for (int col = 7; col >= 0; col--) {
            int drawn = 0;
            for (int row = 7; row >= 0; row--) {
                if (gems[row][col] < 0) {
                    falling[row][col] = true;
                    changed = true;
                    // The top row has nothing above it, so a new gem, possibly a bonus, enters
                    // there.
                    if (row > 0) {
                        gems[row][col] = gems[row - 1][col];
                    } else {
                        gems[row][col] = randomGem(true);
                    }
                } else {
                    if (row < 7) {
                        // Everything above a falling cell falls too.
                        if (falling[row + 1][col]) {
                            falling[row][col] = true;
                            if (row > 0) {
                                gems[row][col] = gems[row - 1][col];
                            } else {
                                gems[row][col] = randomGem(true);
                            }
                        } else {
                            if (falling[row][col]) {
                                drawGemCell(col, row, false, false);
                            }
                            falling[row][col] = false;
                        }
                    } else {
                        if (falling[row][col]) {
                            drawGemCell(col, row, false, false);
                        }
                        falling[row][col] = false;
                    }
                }
                // Once a falling cell is found in the column, it and every cell above get a blank
                // frame, as their gems are drawn on screen while they move.
                if (drawn != 0 || falling[row][col]) {
                    drawCell(graphics, col * cellSize, row * cellSize, (mode == 0) ? 2 : (marked[row][col] ? 2 : 3));
                    drawn = 1;
                }
            }
        }
        return changed;
    }
    
    /**
     * Each fall step takes 4 frames of animSpeed, then dropGems shifts again. When nothing is left
     * to shift, new lines restart the blink as a cascade; otherwise play resumes with a fresh
     * timer, and a finished level may unlock and save the next gallery image, advance level and
     * wait paused on state 23 or 18.
     */
    private void updateFall() {
        fallOffset += animSpeed;
        animStep++;
        boardImage.getGraphics();
        if (animStep == 4) {
            animStep = 0;
            fallOffset = 0;
            if (!dropGems()) {
                // Lines formed by the new gems score and blink like a swap's lines, without a new
                // swap.
                if (markAllMatches()) {
                    screenState = 14;
                    frameDelay = 100;
                    blinkFrame = 0;
                    vibrate();
                    return;
                }
                timerStart = System.currentTimeMillis();
                screenState = 5;
                // levelCount grows only up to maxLevels; past it the unlocked-image screen is
                // skipped.
                if (isLevelComplete()) {
                    screenState = 23;
                    if (levelCount < maxLevels) {
                        levelCount++;
                        levelIndex = levelCount - 1;
                        loadLevelImage();
                        saveSettings();
                    } else {
                        screenState = 18;
                    }
                    level++;
                    setupLevel(true);
                    pauseGame();
                }
                dirty = true;
                countPossibleMoves();
                return;
            }
        }
    }
    
    /**
     * Tries every vertical and horizontal neighbour swap once, counts those that would form a line
     * at either cell, and swaps back; also clears warned, so a board without moves can warn again.
     */
    private void countPossibleMoves() {
        possibleMoves = 0;
        warned = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (row < 7) {
                    swapCells(col, row, 0, 1);
                    if (countMatchAt(col, row, false) > 2 || countMatchAt(col, row + 1, false) > 2) {
                        possibleMoves++;
                    }
                    swapCells(col, row, 0, 1);
                }
                if (col < 7) {
                    swapCells(col, row, 1, 0);
                    if (countMatchAt(col, row, false) > 2 || countMatchAt(col + 1, row, false) > 2) {
                        possibleMoves++;
                    }
                    swapCells(col, row, 1, 0);
                }
            }
        }
    }
    
    /**
     * Mode 0 completes only while level is below 7, so the last level runs until time is up; mode
     * 1 completes when every cell is marked, at any level.
     */
    private boolean isLevelComplete() {
        if (mode == 0) {
            if (bonusLeft == 0 && level < 7) {
                return true;
            }
        } else if (mode == 1 && allMarked()) {
            return true;
        }
        return false;
    }
    
    private boolean allMarked() {
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                if (!marked[row][col]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Splits chars into lines narrower than maxWidth, breaking at spaces and always at newlines,
     * and drops the separators. If "ab cd" fits but "ab cd ef" does not, then "ab cd ef gh" gives
     * "ab cd" when the space after "ef" is reached, then "ef gh" from the tail.
     */
    private static Vector wrapText(char[] chars, BitmapFont font, int maxWidth) {
        Vector result = new Vector();
        int length = chars.length;
        int lineStart = 0;
        int lastSpace = 0;
        for (int k = 0; k < length; k++) {
            if (chars[k] == ' ' || chars[k] == '\n') {
                // Measures the line up to, but not including, this separator; it must be strictly
                // narrower than maxWidth.
                if (font.substringWidth(chars, lineStart, k - lineStart) < maxWidth) {
                    if (chars[k] == '\n') {
                        result.addElement(new String(chars, lineStart, k - lineStart));
                        lastSpace = (lineStart = k + 1);
                    } else {
                        lastSpace = k;
                    }
                } else {
                    // Ends the line at the last space that still fitted and starts the next after
                    // it.
                    result.addElement(new String(chars, lineStart, lastSpace - lineStart));
                    lineStart = lastSpace + 1;
                    lastSpace = k;
                    // Steps back so the same newline is read again and closes the new line.
                    if (chars[k] == '\n') {
                        k--;
                    }
                }
            }
        }
        // The tail after the last separator: kept whole if it fits, else split once at the last
        // space.
        if (lineStart < length) {
            if (font.substringWidth(chars, lineStart, chars.length - lineStart) < maxWidth) {
                result.addElement(new String(chars, lineStart, length - lineStart));
            } else {
                result.addElement(new String(chars, lineStart, lastSpace - lineStart));
                result.addElement(new String(chars, lastSpace + 1, chars.length - lastSpace - 1));
            }
        }
        return result;
    }
    
    /**
     * Runs from the constructor, before setupGame builds the settings labels from these fields.
     */
    private void loadSettings() {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration;
            // Store "A" holds one record: int volume, boolean vibrationOn, int levelCount. Its id
            // is kept in recordId for saveSettings. Any failure, including a missing store,
            // recreates the store from the current field values.
            recordId = (enumeration = (store = RecordStore.openRecordStore("A", false)).enumerateRecords(null, null, false)).nextRecordId();
            byte[] record = store.getRecord(recordId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            volume = stream.readInt();
            vibrationOn = stream.readBoolean();
            levelCount = stream.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
            initSettingsStore();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Deletes store "A" and creates it again with one record holding the current volume, vibration
     * and levelCount, keeping its id in recordId for saveSettings.
     */
    private final void initSettingsStore() {
        try {
            RecordStore.deleteRecordStore("A");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            // The record is written only if the reopened store is empty.
            if ((store = RecordStore.openRecordStore("A", true)).getNumRecords() == 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream stream1;
                (stream1 = new DataOutputStream(stream)).writeInt(volume);
                stream1.writeBoolean(vibrationOn);
                stream1.writeInt(levelCount);
                recordId = store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Overwrites record recordId of store "A" in the order loadSettings reads it; it opens without
     * creating, so it relies on the store set up at construction. Called when settings are saved
     * and when a level image is unlocked.
     */
    private void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeInt(volume);
            stream1.writeBoolean(vibrationOn);
            stream1.writeInt(levelCount);
            store.setRecord(recordId, stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Reads store "B": 64 pairs of short gem and boolean mark in row order, then mode, score,
     * timerStart, level and bonusLeft. If the store is missing, nothing changes and paused stays
     * false.
     */
    private void loadGame() {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration;
            // Only the first record the enumeration returns is read.
            int nextRecordId = (enumeration = (store = RecordStore.openRecordStore("B", false)).enumerateRecords(null, null, false)).nextRecordId();
            byte[] record = store.getRecord(nextRecordId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    gems[row][col] = stream.readShort();
                    falling[row][col] = false;
                    marked[row][col] = stream.readBoolean();
                }
            }
            mode = stream.readInt();
            score = stream.readInt();
            timerStart = stream.readLong();
            level = stream.readInt();
            bonusLeft = stream.readInt();
            // Marks the game as paused, so the main menu offers continue and run restores it
            // through gameLoop(false).
            paused = true;
            store.closeRecordStore();
            // Deleted once read, so a saved game is restored only once.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Replaces store "B" with one record of the board and counters in the order loadGame reads;
     * timerStart is written as it stands, which after pauseGame is the elapsed time.
     */
    public final void saveGame() {
        RecordStore store = null;
        // Dropping the old store first leaves only this one record for loadGame to read.
        deleteGameStore();
        try {
            store = RecordStore.openRecordStore("B", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    stream1.writeShort(gems[row][col]);
                    stream1.writeBoolean(marked[row][col]);
                }
            }
            stream1.writeInt(mode);
            stream1.writeInt(score);
            stream1.writeLong(timerStart);
            stream1.writeInt(level);
            stream1.writeInt(bonusLeft);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Removes the saved game; a missing store is ignored.
     */
    private static void deleteGameStore() {
        try {
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {}
    }
    
    /**
     * Background painter for the score list screen: fills with images[7] and, when
     * board.getState() is 2, frames the list area with a panel one tile larger on each side;
     * leaves white as the drawing colour.
     */
    public final void drawScoreBoard(Graphics graphics, HighScoreMenu board) {
        graphics.drawImage(images[7], 0, 0, 20);
        if (board.getState() == 2) {
            drawPanel(listX - cellWidth, listY - cellHeight, listWidth + cellWidth * 2, listHeight + cellHeight * 2, graphics);
        }
        graphics.setColor(255, 255, 255);
    }
    
    /**
     * Gives other screens this canvas's panel style, leaving white as the drawing colour.
     */
    public final void drawPanelAt(Graphics graphics, int left, int top, int width, int height) {
        drawPanel(left, top, width, height, graphics);
        graphics.setColor(16777215);
    }
    
    /**
     * Bottom-left label: lowercased to suit the glyph set, inside a panel half a tile wider on
     * each side and half a tile taller than the font, anchored to the bottom edge.
     */
    public final void drawLeftLabel(Graphics graphics, String label) {
        int padX = cellWidth / 2;
        int padY = cellHeight / 2;
        int labelWidth = font.stringWidth(label.toLowerCase().toCharArray());
        drawLabelPanel(0, screenHeight - (font.getHeight() + padY), labelWidth + padX * 2, font.getHeight() + padY, graphics);
        font.drawChars(graphics, label.toLowerCase().toCharArray(), 0 + padX, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Same as drawLeftLabel, aligned to the bottom-right corner.
     */
    public final void drawRightLabel(Graphics graphics, String label) {
        int padX = cellWidth / 2;
        int padY = cellHeight / 2;
        int labelWidth = font.stringWidth(label.toLowerCase().toCharArray());
        drawLabelPanel(screenWidth - padX * 2 - labelWidth, screenHeight - (font.getHeight() + padY), labelWidth + padX * 2, font.getHeight() + padY, graphics);
        font.drawChars(graphics, label.toLowerCase().toCharArray(), screenWidth - padX, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * Fills a button's inside black when enabled and with the colour drawBackground falls back to
     * when not, then leaves 16776960 as the drawing colour when highlighted and white otherwise,
     * for the caller's text.
     */
    public final void drawOptionButton(Graphics graphics, int left, int top, int width, int height, boolean highlighted, boolean enabled) {
        graphics.setColor(255, 255, 255);
        if (enabled) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(1528452);
        }
        graphics.fillRect(left + 2, top + 2, width - 4, height - 4);
        graphics.setColor(highlighted ? 16776960 : 16777215);
    }
    
    /**
     * Border tile width, for other screens laying out around these panels.
     */
    public final int getCellWidth() {
        return cellWidth;
    }
    
    public final int getTextPadding() {
        return 3;
    }
    
    /**
     * Makes this canvas the current display again and repaints the current state.
     */
    public final void showCanvas() {
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        repaintScreen();
    }
    
    /**
     * Sets keysLocked on the given screen and returns the value assigned.
     */
    static boolean setKeysLocked(GameScreen gameScreen, boolean value) {
        return gameScreen.keysLocked = value;
    }
}
