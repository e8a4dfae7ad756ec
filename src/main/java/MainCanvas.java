/*
 * MainCanvas is a full-screen MIDP game canvas whose run() loop, on gameThread, drives the whole
 * program, and whose public static fields hold almost all state shared with the GameLogic,
 * GameEngine, GameScreen, GameUtil, GameUtils and GameHelper classes. Key callbacks on the UI
 * thread push offset key codes into a small queue guarded by its own lock. Each pass of run()
 * drains that queue into navigation, move, title-start or command handlers, then advances either
 * the in-game tick or the front-end state, switching between the two when the active one returns
 * false. Drawing happens only through requestRepaint, and paint picks the loading/title screen,
 * the front-end menu or an in-game screen from loadScreenActive, gameActive and sceneLoaded.
 * hideNotify and showNotify only set flags that run() acts on, and stopGame ends the loop by
 * clearing gameThread.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int actionCount;
   public static int actionDelay;
   public static boolean actionPending;
   public static boolean actionQueued;
   public static int dialogNode;
   public static int activePopup;
   public static int activeSlot;
   public static int activeSlotTimer;
   public static boolean alertFilling;
   public static int alertGauge;
   public static boolean alertShown;
   public static int arrowPos;
   public static boolean backQueued;
   public static boolean backRequested;
   public static int dayLength;
   public static int bestTargetId;
   public static boolean blinkOn;
   public static int blockedFlags;
   public static boolean boardActive;
   public static boolean boardDirty;
   public static int boardMode;
   public static boolean bonusActive;
   public static int scoreGoals;
   public static int bonusCounter;
   public static boolean bonusShown;
   public static int boundsMaxX;
   public static int boundsMaxY;
   public static int boundsMinX;
   public static int boundsMinY;
   public static int boxHeight;
   public static int boxWidth;
   public static int breakCount;
   public static boolean busy;
   public static int busyTimer;
   public static int[] buttonShape;
   public static boolean buttonsVisible;
   public static int buyButton;
   public static boolean canInput;
   public static int captionEntry;
   public static int cardAmount;
   public static boolean cardLocked;
   public static int[] choiceHistory = new int[3];
   public static int[] choiceItems;
   public static int chosenItem;
   public static int chosenProgress;
   public static int clipHeight;
   public static int clipWidth;
   public static int clipX;
   public static int clipY;
   public static int coinsPending;
   public static boolean scrollDisabled;
   public static boolean comboActive;
   public static int countA;
   public static int countB;
   public static int countC;
   public static int counter;
   public static int[] counterArr = new int[3];
   public static int currentChoice;
   public static int currentFunds;
   public static int currentLevel;
   public static int currentLine;
   public static int currentMode;
   public static int markerTo;
   public static int currentScene;
   public static int cursorDest;
   public static int cursorDirection;
   public static int cursorDuration;
   public static boolean cursorHidden;
   public static boolean cursorMoving;
   public static int[] cursorOffsets = {0, -2, -7, -4, 0, -8, 7, -4, 7, -8, -7, -4, 7, -4, -7, -8};
   public static int cursorPos;
   public static int cursorStart;
   public static int cursorTimer;
   public static boolean customGraphics;
   public static int defaultSelection;
   public static int deltaTime;
   public static int dialogDelay;
   public static int dialogHeight;
   public static boolean dialogOpen;
   public static int[] dialogParams = new int[8];
   public static String[] dialogTexts = new String[1];
   public static int dialogWidth;
   public static int dialogX;
   public static int dialogY;
   public static Object displayList;
   public static int dragEnd;
   public static int dragStart;
   public static boolean drawPending;
   public static boolean drawSuppressed;
   public static int earned;
   public static int spawnCounter;
   public static int elapsedTime;
   public static boolean endShown;
   public static boolean energyFilling;
   public static int energyGauge;
   public static int titleTextId;
   public static int entryCount;
   public static short[] entryList;
   public static int entryType;
   public static boolean eventActive;
   public static int[] eventBuffer;
   public static int eventTimer;
   public static boolean exitHandled;
   public static boolean exiting;
   public static int extraBudget;
   public static boolean failShown;
   public static boolean fastCursor;
   public static int feedbackId;
   public static int firstVisibleRow;
   public static boolean firstEntry;
   public static int focusEntry;
   public static int focusTimer;
   public static int focusedSlot;
   public static Graphics fontGraphics;
   public static int fontVersion;
   public static boolean forceReset;
   public static Object frameCache;
   public static int frameCount;
   public static int frameDelta;
   public static int frameEntry;
   public static int freeCount;
   public static int freezeTimer;
   public static boolean frozen;
   public static int fundsFlash;
   public static int gameState;
   public static int gaugeValue;
   public static boolean gaugeVisible;
   public static boolean gcAllowed;
   public static boolean gcRequested;
   public static boolean goalShown;
   public static boolean hasFocus;
   public static boolean hasMenuTarget;
   public static Object headerItems;
   public static int heldCount;
   public static boolean heldFromStack;
   public static int heldItem;
   // What the chef will hold once the queued walks are done; heldItem is what he holds now.
   public static int carriedItem;
   public static int heldTimer;
   public static boolean hideScrollArrows;
   public static int highlightCategory;
   public static int highlightSlot;
   public static int highlightTimer;
   public static boolean highlightsDirty;
   public static int hintDelay;
   public static boolean hintVisible;
   public static boolean hotkeysEnabled;
   public static int hoverEntry;
   public static int hoverX;
   public static int hoverY;
   public static boolean hudEnabled;
   public static int hudLeftPos;
   public static int hudMode;
   public static int hudOffsetX;
   public static int hudOffsetY;
   public static int hudRightPos;
   public static boolean hudSuppressed;
   public static Object iconCache;
   public static int iconWidth;
   public static int idleTime;
   public static int ignoreId;
   public static int incomeTotal;
   public static int popupLeftChoice;
   public static int popupRightChoice;
   public static Object infoItems;
   public static int initDone;
   public static int[] intRecords = new int[60];
   public static boolean introActive;
   public static boolean introShown;
   public static int introStep;
   public static int[] floatingTexts;
   public static boolean itemPending;
   public static boolean itemsActive;
   public static boolean keepInput;
   public static boolean largePanel;
   public static int lastBlinkTime;
   public static int lastCheckTime;
   public static int lastKeyAction;
   public static int lastMenuIndex;
   public static int lastTick;
   public static int lastTickDelta;
   public static int lastUpdateTime;
   public static int lastWaveState;
   public static Object layoutCache;
   public static int[] layoutData;
   public static int leftCommand;
   public static String leftLabel;
   public static String leftSoftLabel;
   public static int levelCursorPos;
   public static int[] levelData;
   public static boolean levelFinished;
   public static boolean levelStarted;
   public static short[] levelTargets;
   public static short[] levelThresholds;
   public static int levelTimer;
   public static boolean[] levelUnlocked;
   public static int iconOpCount;
   public static int lineStart;
   public static boolean loadRequested;
   public static int lost;
   public static int markerPos;
   public static int lastScrollStop;
   public static int maxUpgradeLevel;
   public static boolean menuActive;
   public static int menuBoundsH;
   public static int menuBoundsW;
   public static int menuBoundsX;
   public static int menuBoundsY;
   public static boolean menuCancelled;
   public static boolean menuConfirmed;
   public static byte[] menuData;
   public static boolean menuDirty;
   public static int menuEntry;
   public static int menuFrame;
   public static int menuHighlight;
   public static Object menuIcons;
   public static Object menuLabels;
   public static boolean menuOpen;
   public static boolean menuOpenFlag;
   public static int menuScrollX;
   public static int menuScrollY;
   public static boolean menuShownBefore;
   public static int menuSlot;
   public static int menuStep;
   public static int menuTarget;
   public static int[] menuTargets;
   public static int menuTimer;
   public static int menuTop;
   public static int menuWindow;
   public static int messageExtraWidth;
   public static int[] softKeySlots;
   public static int messageTimer;
   public static int messageType;
   public static boolean messagesCleared;
   public static boolean moreTextBelow;
   public static int[] modeChange = new int[2];
   public static int[] motionDelta = new int[2];
   public static boolean needsRefresh;
   public static int nextId;
   public static int nextScene;
   public static int okButton;
   public static int opCount;
   public static int openSlot;
   public static Object optionItems;
   public static int[] optionsHigh;
   public static int[] optionsLow;
   public static int[] optionsMid;
   public static int otherSlotNode;
   public static boolean overlayActive;
   public static int overlaySlot;
   public static int ownSlotNode;
   public static int pairTimer;
   public static int panelKind;
   public static boolean panelOpen;
   public static int[] panelShape;
   public static int[] panelXs;
   public static int[] panelYs;
   public static int[] params = new int[4];
   public static int pathX;
   public static int pathY;
   public static boolean pauseRequested;
   public static boolean penaltyShown;
   public static int penaltyTimer;
   public static int penaltyTotal;
   public static boolean pending;
   public static int pendingArg;
   public static int pendingB;
   public static int pendingCode;
   public static int pendingCount;
   public static int pendingCursorX;
   public static int pendingCursorY;
   public static int pendingFade;
   public static int pendingItem;
   public static int scrollDuration;
   public static int pendingMove;
   public static int pendingSelect = -1;
   public static int scrollVelocity;
   public static int pendingUseItem;
   public static int pendingUseSlot;
   public static int scrollDistance;
   public static int phase;
   public static boolean playbackActive;
   public static int pointerX;
   public static int pointerY;
   public static int popupEntity;
   public static boolean popupOpen;
   public static boolean pressedA;
   public static boolean pressedB;
   public static int scrollFrom;
   public static int scrollStartTime;
   public static int markerFrom;
   public static int previousScene;
   public static int previousTime;
   public static int[] priceTable;
   public static int[] progress;
   public static int progressThresholds;
   public static int questNumber;
   public static int queueCount;
   public static int[] queueIds = new int[10];
   public static int queueSize;
   public static int[] queueValues = new int[10];
   public static boolean rankReached;
   public static int rankTimer;
   public static int[] chefPartData;
   public static int[] recipeOffsets;
   public static boolean relayoutOnRefresh;
   public static int remainingTime;
   public static int resultLevel;
   public static int resultPrice;
   public static int resultRank;
   public static int resultScore;
   public static boolean resultShown;
   public static int resumeIndex;
   public static boolean resumeLevel;
   public static boolean resumeRequested;
   public static int rewardAmount;
   public static int rightCommand;
   public static String rightLabel;
   public static String rightSoftLabel;
   public static Object rowExtra;
   public static int[] rowFlags;
   public static Object rowIcons;
   public static byte[] rowSizes;
   public static boolean running;
   public static int sampleCount;
   public static byte[] saveData;
   public static int saveDataSize = 344;
   public static int saveSlot;
   public static int savedClipHeight;
   public static int savedClipWidth;
   public static int savedClipX;
   public static int savedClipY;
   public static boolean sceneActive;
   public static int sceneFadePercent;
   public static int sceneFadeTimer;
   public static int score;
   public static int scoreCounter;
   public static int scoreDelta;
   public static int screenBottom;
   public static int screenCenter;
   public static int screenReady;
   public static int screenTimer;
   public static int scrollAccum;
   public static int scrollDelta;
   public static int scrollDeltaY;
   public static int scrollStep;
   public static int secondButton;
   public static int secondaryPopup;
   public static int selectMode;
   public static int selectedColumn;
   public static int selectedEntity;
   public static int selectedItem;
   public static int scrollStop;
   public static int selectedRow;
   public static boolean selectionActive;
   public static int selectionCount;
   public static int selectionState;
   public static int serviceSpeed;
   public static boolean shopReturn;
   public static short[] shortRects;
   public static boolean showHint;
   public static boolean cardOpen;
   public static boolean showingHud;
   public static boolean showingMenu;
   public static boolean leaveScreen;
   public static int slideAnim;
   public static boolean slideDone;
   public static int slideOffset;
   public static int slideProgress;
   public static int slideStart;
   public static Object slotBuffer;
   public static int[] slotCounters;
   public static String[] floatingTextStrings;
   public static byte[] slotStates;
   public static int[] slotTable;
   public static boolean slowDevice;
   public static boolean smallPanel;
   public static int snapMode;
   public static boolean soundFlag;
   public static boolean soundOn;
   public static int spawnFlash;
   public static int spawnIndex;
   public static int stageNumber;
   public static int stageProgress;
   public static int startRequested;
   public static boolean started;
   public static int statCounter;
   public static int[] statTable;
   public static Object stateCache;
   public static boolean stopUpdates;
   public static int storedMaxHeight;
   public static boolean streakActive;
   public static int streakBonus;
   public static boolean targetLocked;
   public static int targetParam;
   public static boolean targetPending;
   public static int targetSlot;
   public static Object textCache;
   public static boolean textReady;
   public static int tickAccumulator;
   public static int tiltMode;
   public static int tiltValue;
   public static int timedEventId;
   public static int[] timerFlags = new int[4];
   public static boolean timerVisible;
   public static int tipTotal;
   public static int widestLine;
   public static boolean titleRequested;
   public static boolean titleShown;
   public static int topIndex;
   public static int totalHeight;
   public static int totalTime;
   public static int[] touchDelta = new int[2];
   public static int transitionTimer;
   public static int treeCount;
   public static boolean tutorialEnabled;
   public static int unitSerial;
   public static int unlockMask;
   public static int upgradeBox;
   public static int upgradeLevel;
   public static int upgradeSlot;
   public static boolean useQueued;
   public static boolean useSelected;
   public static boolean useTimer;
   public static Object valueCache;
   public static int visibleColumns;
   public static int visibleLines;
   public static int visibleRows;
   public static int waveState;
   public static boolean frameRotated;
   public static int pngOffset;
   public static int framePalette;
   public static int[] crcTable;
   public static int crcValue;
   public static int pngWritePos;
   public static int pngLength;
   /**
    * ASCII bytes of the standard PNG chunk type names IHDR, PLTE, tRNS, IEND and IDAT. getBytes
    * uses the platform default encoding, which yields the same four bytes for these plain letters.
    */
   public static final byte[] ihdrType = "IHDR".getBytes();
   public static final byte[] plteType = "PLTE".getBytes();
   public static final byte[] trnsType = "tRNS".getBytes();
   public static final byte[] iendType = "IEND".getBytes();
   public static final byte[] idatType = "IDAT".getBytes();
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   /**
    * Fixed-size byte buffers allocated once when the class loads; the two of 10435 bytes have the
    * same length.
    */
   public static byte[] chunkBuffer = new byte[4096];
   public static byte[] imageBuffer = new byte[10435];
   public static int stateTimer;
   public static boolean musicMuted;
   public static int imageWidth;
   public static int imageHeight;
   public static byte[] rawPixels = new byte[10435];
   public static int frameDataStart;
   /**
    * images and imageVariants have the same length of 352, so an index that is valid in one is
    * valid in the other.
    */
   public static Image[] images = new Image[352];
   public static int[] imageVariants = new int[352];
   public static int pendingAction = -1;
   /**
    * Fonts come from MIDP Font.getFont and are fetched once at class load; paint sizes the loading
    * box from fontSmallBold's height.
    */
   public static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font fontLargePlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public static Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int outlineColor;
   /**
    * paint sets this back to -1 on every call, even when it returns without drawing.
    */
   public static int cachedFontStyle = -1;
   public static int cachedFontVersion = -1;
   public static Graphics scratchGraphics = null;
   public static int holdTicks;
   public static int waitTicks;
   public static int levelCount;
   public static int lastDirection;
   public static int lastSelection;
   public static int animTick;
   public static int dialogLines;
   public static int shakeOffset;
   public static boolean fading;
   public static int fadeStep;
   public static boolean resetPending;
   public static int currentTime;
   public static int resetFlagCount;
   public static int mapWidth;
   public static int mapHeight;
   public static int startTime;
   public static int[] frameTimes = new int[4];
   public static byte[] recordOptions;
   public static byte[] recordHeader;
   public static short[] shortTable;
   public static int[] intTable;
   public static boolean initialized;
   private static boolean hideFlag;
   private static boolean showFlag;
   public static boolean titleActive;
   public static long lastTickTime;
   public static boolean loadingTextVisible;
   public static int dotCount;
   /**
    * Starts true. A hide clears it when run()'s screen checks allow pausing, and a show sets it
    * again unless a transition is running; while it is true, a hide during a game calls
    * GameUtil.pauseGame.
    */
   public static boolean pauseMenuOnHide = true;
   /**
    * run() reads the header and the short and int tables from this stream right after
    * GameUtil.loadResource("i", 0L), then calls GameLogic.closeStream.
    */
   public static DataInputStream resourceStream;
   public static boolean lightsEnabled = true;
   /**
    * Compared with currentTime in run(): an auto-save happens once the difference reaches 3000.
    */
   public static long lastSaveTime = 0L;
   /**
    * Indexes read in this class: 18 is the loading label, 54 the header of screen 15, 80 the count
    * template and 81 the help text.
    */
   public static String[] texts = new String[170];
   /**
    * Up to 20 queued key events, each a raw key code plus 20. keyPressedFlags holds, at the same
    * index, true for a press and false for a release. keyQueueSize counts the entries, and every
    * change to it holds keyQueue's monitor.
    */
   public static int[] keyQueue = new int[20];
   /**
    * Indexed by key code plus 20, so its 80 entries cover key codes -20 to 59; true from a queued
    * press until its queued release is handled.
    */
   public static boolean[] keyHeld = new boolean[80];
   public static boolean[] keyPressedFlags = new boolean[20];
   public static int keyQueueSize = 0;
   /**
    * Set by every accepted key callback and cleared in each spin of run()'s repaint wait, so a key
    * that arrives during the wait makes the wait go round again.
    */
   private static boolean keyEventFlag;
   public static Graphics paintGraphics;
   /**
    * Set only by requestRepaint; a paint call that finds it false draws nothing.
    */
   private static boolean repaintRequested = false;
   /**
    * Cleared by requestRepaint and set at the end of a paint that drew. run() waits on it before a
    * synced pass may go on.
    */
   public static boolean frameDone;
   public static boolean sceneLoaded;
   public static boolean gameActive;
   public static boolean loadScreenActive;
   public static boolean paused;
   public static boolean syncPending;
   /**
    * True while run() is switching between the game and the front end. Hide and show then inject
    * no start key, and show leaves pauseMenuOnHide as it is.
    */
   public static boolean transitioning = false;
   public static GameMidlet midlet;
   /**
    * Every check in run() returns once this is null; stopGame sets it so.
    */
   public static Thread gameThread;
   public static MainCanvas instance;
   /**
    * System.currentTimeMillis truncated to int. It is updated on each key press and on an
    * interrupted idle wait, and the idle check in run() compares against it.
    */
   private static int lastActivityTime;
   /**
    * keyPressed notifies on it, and run() waits on it for up to 10 seconds while idle.
    */
   private static Object idleLock = new Object();
   /**
    * Cleared at the start of each loop pass and set by paint only when it draws the front-end menu
    * outside the start wait, so an idle wait can follow only such a frame.
    */
   public static boolean idleRequested;
   public static boolean interactionLocked;
   public static boolean awaitingStart;
   public static boolean dialogActive;
   public static boolean confirmPending;
   public static boolean selectionValid;
   public static int selectedLevel;
   public static String currentText;
   /**
    * Page and mode stacks of five levels each. When selectionValid is true and pageStackTop is 0
    * or more, paint draws the menu page pageStack[pageStackTop]; otherwise it draws page 0.
    */
   public static int[] pageStack = new int[5];
   public static int[] modeStack = new int[5];
   public static int[] slotCosts = new int[9];
   public static int pageStackTop;
   public static int hoverIndex;
   public static int dragIndex;
   public static int focusIndex;
   public static int lastHitIndex;
   public static int cursorIndex;
   public static int pressedIndex;
   public static int releasedIndex;
   public static int backIndex;
   public static String pendingText;
   public static int clickCount;
   public static int tapCount;
   public static boolean recordLoaded;
   /**
    * Filled with -1 in run(), one entry for each of the 250 uiNodes.
    */
   public static int[] slotIndexById;
   public static ItemSlot[] uiNodes;
   public static int spriteCount;
   public static int[] tempIndices;
   public static int defaultMode;
   public static int[] freeStack;
   public static int orderCount;
   public static int unlockCount;
   public static int scoreTotal;
   public static int barOffset;
   public static int menuCount;
   public static Actor[] keyBindings;
   public static int keyBindingCount;
   public static int itemCount;
   public static int coinTotal;
   public static int levelIndex;
   public static int hpValue;
   public static int mpValue;
   /**
    * Fixed point with 10 fraction bits: paint shifts it right by 10 to get the pixel scroll offset
    * of the text list, so 5120 scrolls by 5 pixels.
    */
   public static int progressValue;
   public static int dayClock;
   public static int lootCount;
   public static int dialogCounter;
   public static int musicVolume;
   public static int soundVolume;
   public static int lastCommand;
   /**
    * Bit 0 makes run() test each pressed key against navigation entries 131086 and 131088 before
    * anything else. Any nonzero value makes run() call GameUtil.applyKeyScroll each pass.
    */
   public static int pendingCommand;
   public static int activeCommand;
   /**
    * Copied into pendingCommand after a stored prompt has been laid out on return to the game.
    */
   public static int queuedCommand;
   public static String dialogText;
   /**
    * paint takes lineBreakY[scrollStopCount - 1], shifted left by 10, as the bound below which the
    * lower scroll arrow shows. For example, a last stop of 40 gives a bound of 40960.
    */
   public static short[] wordTable = new short[1272];
   public static short[] lineBreakY = new short[212];
   public static short[] iconTable = new short[80];
   public static int tableOffset;
   public static int queueHead;
   public static int scrollStopCount;
   public static int hitCount;
   public static int missCount;
   public static int comboCount;
   public static int streakCount;
   public static int promptEventId;
   public static int[] statusFlags = new int[4];
   public static int menuFlags;
   public static int menuCursor;
   public static int menuOffset;
   public static int promptFont;
   public static int textWidth;
   public static int textHeight;
   public static String promptText;
   public static boolean promptCentered;
   public static int textBoxX;
   public static int textBoxY;
   public static int textBoxW;
   public static int textBoxH;
   public static int bubbleX;
   public static int bubbleY;
   public static int bubbleCount;
   public static int bubbleFont;
   public static int bubbleTimer;
   public static boolean needsRedraw;
   public static Random random;
   /**
    * Built once in run(): sine of each whole degree 0 to 359, scaled so that 16384 stands for 1.0.
    */
   public static short[] sinTable;
   public static int helpIndex;
   public static int helpCount;
   public static int hintFlag;
   public static int tutorialStep;
   public static int textStyle;
   public static int[] cellIndices;
   public static String[] labels;
   public static byte[] groupRefCounts;
   public static int ticksLeft;
   public static int shakeAmount;
   public static int fadeAlpha;
   public static short[] dropTable;
   public static boolean exitRequested;
   public static int spawnTimer;
   public static int[] slotRefs;
   public static int spawnCount;
   public static int[] regionA;
   public static int[] regionB;
   public static int regionIndex;
   public static boolean canFire;
   public static boolean canReload;
   /**
    * paint switches on it (1, 2, 8 to 11, 15), and the hide handling in run() tests 2, 3 and 5.
    */
   public static int screenId;
   public static int[] gridA;
   public static int gridWidth;
   public static int gridHeight;
   public static boolean gridDirty;
   public static int tileCount;
   public static int[] tileStates;
   public static boolean tileDirty;
   public static int cursorX;
   public static int cursorY;
   public static int cursorSlot;
   public static int rowCount;
   public static int colCount;
   public static int difficulty;
   public static int lastRow;
   public static boolean hoverActive;
   public static boolean selectActive;
   public static boolean dragActive;
   public static int scrollX;
   public static int scrollY;
   public static boolean captureInput;
   public static boolean menuVisible;
   public static int menuIndex;
   public static boolean buttonPressed;
   public static int pageIndex;
   public static int pageCount;
   public static int subScreen;
   public static int lastSubScreen;
   public static boolean saveDirty;
   public static boolean hasSelection;
   /**
    * Records of 11 ints per card; paint takes offset 1 of the selected card's record as the slot
    * index it highlights with showSlotDetails.
    */
   public static int[] stationRecords;
   public static short[] itemTable;
   public static int backgroundColor;
   public static int[] touchPoints;
   public static int touchX;
   public static int touchY;
   public static int dragDx;
   public static int dragDy;
   public static int[] layoutA;
   public static int[] layoutB;
   public static int[] layoutC;
   public static int layoutCount;
   public static byte[] upgradeLevels;
   public static byte[] cacheBytes;
   public static String menuText;
   public static int scrollLimit;
   public static int[] listIndices;
   public static byte[] decodeBufferA;
   public static byte[] decodeBufferB;
   public static int elapsedTicks;
   public static int choiceIndex;
   public static int pendingSlot;
   public static boolean pendingRedraw;
   public static boolean keepAlive;
   public static int[] hotspots;
   public static boolean optionsOpen;
   public static String titleText;
   public static String subtitleText;
   public static int leftKeyIconPos;
   public static int rightKeyIconPos;
   public static int ownSlotPos;
   public static int otherSlotPos;
   public static int ownSlotAnchor;
   public static int otherSlotAnchor;
   public static int selectedIndex;
   public static int hoverTicks;
   public static int clickTicks;
   public static int tapTicks;
   public static boolean showTooltip;
   public static boolean tooltipActive;
   public static int tooltipIndex;
   public static String infoText;
   public static int rateA;
   public static int rateB;
   public static int hoverSlot;
   public static int lastClickX;
   public static int lastClickY;
   public static int lastClickTime;
   public static int focusSlot;
   public static int scrollTicks;
   public static boolean pausedInput;
   public static boolean showCursor;
   public static int cursorTicks;
   public static int cursorStep;
   public static boolean tipVisible;
   public static int lastHoverSlot;
   public static int lastPressSlot;
   public static int lastReleaseSlot;
   public static boolean tipPinned;
   public static int boxX;
   public static int boxY;
   public static int boxW;
   public static int boxH;
   public static int boxPad;
   public static int boxAlpha;
   public static int boxScroll;
   public static boolean boxVisible;
   public static int barX;
   /**
    * Twelve points on a circle, each packed as x in the high 16 bits and y in the low 16 bits.
    */
   public static int[] starPositions;
   public static int barTarget;
   public static boolean dirtyScreen;
   public static boolean skipNextKey;
   public static boolean menuLocked;
   public static int[] menuLayout;
   public static String[] menuTitles;
   public static int menuScroll;
   public static boolean menuFocus;
   public static int menuSelection;
   public static boolean[] menuEnabled;
   public static short[] menuTable;
   public static int menuDepth;
   public static int menuHoverRow;
   public static boolean wasPaused;
   public static int menuCursorTicks;
   public static byte[] pendingBytes;
   public static int sliderValue;
   public static int sliderMin;
   public static int sliderMax;
   public static int sliderStep;
   public static int sliderIndex;
   public static boolean sliderActive;
   public static boolean sliderDragging;
   public static int mapOriginX;
   public static int mapOriginY;
   public static int mapCols;
   public static int mapRows;
   public static int mapTileSize;
   public static int mapCursor;
   public static boolean hasMapFocus;
   public static int animStep;
   public static int animSpeed;
   public static int animFrame;
   public static int animMax;
   public static int soundTimer;
   public static int soundCount;
   public static int musicTimer;
   public static int musicCount;
   public static int effectTimer;
   public static int effectCount;
   public static int rangeMin;
   public static int rangeMax;
   public static boolean rangeValid;
   public static int unitIndex;
   public static int unitCount;
   public static int unitCost;
   public static int unitPower;
   public static int unitLevel;
   public static int[] unitStats;
   public static int[] unitCosts;
   public static int cardX;
   public static int cardY;
   public static int cardIndex;
   public static int cardCount;
   public static int cardState;
   public static int selectedCard;
   public static int cardLimit;
   public static boolean cardDirty;
   public static int cardTimer;
   public static int cardPhase;
   public static boolean cardAnimating;
   public static int statusX;
   public static int statusY;
   public static int statusW;
   public static boolean statusVisible;
   public static boolean helpVisible;
   public static int cursorRow;
   public static int cursorCol;
   public static int cursorDepth;
   public static int[] itemIcons;
   public static int[] itemSlots;
   public static int pendingIndex;
   public static int[] listItems;
   public static int[] listValues;
   public static boolean listChanged;
   /**
    * Top edge of the panel on screen 2: paint fills the color above it and the panel below it, and
    * draws the bars at panelTop and panelTop + 47.
    */
   public static int panelTop;
   public static boolean panelVisible;
   public static boolean panelReady;
   public static int lastFrame;
   public static boolean frameReady;

   /**
    * MIDP calls this when the canvas leaves the display. It only records the event: run() handles
    * hideFlag on its next pass, and paused makes run() sleep in 100 ms steps until showNotify
    * clears it.
    */
   public final void hideNotify() {
      hideFlag = true;
      paused = true;
   }

   /**
    * MIDP calls this when the canvas returns to the display. Clearing paused releases run()'s
    * sleep loop, and run() then handles showFlag.
    */
   public final void showNotify() {
      showFlag = true;
      paused = false;
   }

   public final void keyPressed(int keyCode) {
      // Activity is recorded and the idle wait is woken before the range check, so even a key
      // outside the accepted range ends an idle wait.
      lastActivityTime = (int)System.currentTimeMillis();
      boolean tooHigh;
      boolean tooLow;
      // Waking idleLock ends the idle wait in run() as soon as a key arrives.
      synchronized(idleLock) {
         idleLock.notifyAll();
         // Accepts key codes -20 to 59 only. For example, 60 gives 80, which is not below
         // keyHeld.length, and is dropped; -21 is too low and is dropped.
         tooHigh = keyCode + 20 >= keyHeld.length;
         tooLow = keyCode < -20;
      }

      if (tooHigh | tooLow) {
         return;
      }

      keyEventFlag = true;
      // The game thread takes events from the queue while key callbacks add them, so both hold
      // keyQueue's lock on its size.
      synchronized(keyQueue) {
         // With 19 or more events already queued, GameLogic.resetFlags is called before the new
         // event is written at index keyQueueSize.
         if (keyQueueSize >= 19) {
            GameLogic.resetFlags();
         }

         // The +20 offset turns negative codes into array indexes: a key code of -6 is stored as
         // 14 and later sets keyHeld[14].
         keyCode += 20;
         keyQueue[keyQueueSize] = keyCode;
         keyPressedFlags[keyQueueSize] = true;
         ++keyQueueSize;
      }
   }

   /**
    * Same range check and queueing as keyPressed, but it neither records activity nor wakes the
    * idle wait.
    */
   public final void keyReleased(int keyCode) {
      if (keyCode + 20 >= keyHeld.length | keyCode < -20) {
         return;
      }

      keyEventFlag = true;
      synchronized(keyQueue) {
         if (keyQueueSize >= 19) {
            GameLogic.resetFlags();
         }

         keyCode += 20;
         keyQueue[keyQueueSize] = keyCode;
         // false marks a release; run() applies it only if keyHeld shows the key as still pressed.
         keyPressedFlags[keyQueueSize] = false;
         ++keyQueueSize;
      }
   }

   /**
    * The single path that makes paint draw. frameDone is cleared first so run()'s wait holds until
    * this paint finishes, and MIDP serviceRepaints blocks until the pending repaint has been
    * delivered to paint.
    */
   public final void requestRepaint() {
      frameDone = false;
      repaintRequested = true;
      repaint();
      serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      cachedFontStyle = -1;
      // Paints not asked for through requestRepaint return here without drawing and without
      // setting frameDone.
      if (!repaintRequested) {
         return;
      }

      repaintRequested = false;
      DirectUtils.getDirectGraphics(graphics);
      paintGraphics = graphics;
      if (loadScreenActive) {
         if (loadingTextVisible) {
            // Appends one to three dots by dotCount % 3. For example, dotCount 0 gives one dot, 2
            // gives three, and 3 gives one again.
            String loadingText = texts[18];

            for (int dot = 0; dot < 1 + dotCount % 3; ++dot) {
               loadingText = new StringBuffer().append(loadingText).append(".").toString();
            }

            ++dotCount;
            // The width is measured with three dots always, so the box keeps one size while the
            // dots cycle.
            int labelWidth = GameScreen.measureText(0, new StringBuffer().append(texts[18]).append("...").toString());
            // The box is a quarter wider than the label. For example, a 60-pixel label gives 60 +
            // 15 = 75, centered on x 64.
            int boxWidth = labelWidth + (labelWidth >> 2);
            int fontHeight = fontSmallBold.getHeight();
            // The box is two font lines tall, placed one and a half lines above y 80, so the
            // label's baseline at 80 falls inside it.
            int boxTop = 80 - (fontHeight >> 1) - fontHeight;
            // A black copy offset one pixel left and two down is filled first, so it shows as a
            // shadow behind the gray box and its outline.
            paintGraphics.setColor(0);
            paintGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, fontHeight << 1);
            paintGraphics.setColor(7829367);
            paintGraphics.fillRect(64 - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);
            paintGraphics.setColor(16777215);
            paintGraphics.drawRect(64 - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);
            GameUtils.drawStyledText(0, loadingText, 64 - (GameScreen.measureText(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 80, 36);
            // Cleared after each draw, so the dots advance only when something sets the flag
            // again.
            loadingTextVisible = false;
         } else if (titleActive) {
            // Title variant: barX is clamped to 0, then counts up by one each drawn frame.
            if (barX < 0) {
               barX = 0;
            }

            ++barX;
            GameHelper.drawGradient(40703, 16777215);
            textStyle = 5;
            GameLogic.drawColoredText(0, texts[18], 64, 80, 33);
            textStyle = 0;
            // Sprite 21 steps through five x positions, 44 to 84 in steps of 10, as animTick goes
            // round modulo 5.
            GameScreen.drawSprite(21, 44 + 10 * (animTick % 5), 120, 3, 0);
         } else {
            GameHelper.drawGradient(40703, 16777215);
            if (barX < 0) {
               barX = 0;
            }

            // barX follows barTarget, and the 4 x 5 white block wraps across the 128-pixel width
            // by taking barX % 128.
            barX = barTarget;
            paintGraphics.setColor(16777215);
            paintGraphics.fillRect(barX % 128, 80, 4, 5);
         }
      } else if (!gameActive && !sceneLoaded) {
         // Front-end branch, taken when neither a game is running nor a scene is loaded.
         GameUtil.setClipRect(0, 0, 128, 160);
         // While the start wait is on and no dialog is open, neither call below runs and nothing
         // but the clip is set for this frame.
         if (dialogActive) {
            GameScreen.drawMenuScreen(selectionValid && pageStackTop >= 0 ? pageStack[pageStackTop] : 0);
         } else if (!awaitingStart) {
            // Marks this frame as a plain menu frame, which is what lets run() enter the idle
            // wait.
            idleRequested = true;
            GameScreen.drawMenuScreen(selectionValid && pageStackTop >= 0 ? pageStack[pageStackTop] : 0);
         }
      } else {
         // Each paint gets a fresh Graphics: the tracked clip is reset to match it, as the front end does.
         GameUtil.setClipRect(0, 0, 128, 160);
         paintGraphics.setColor(0);
         paintGraphics.fillRect(0, 0, 128, 160);
         int screen;
         // Only screen 1 gets the gradient background; every other screen is cleared to black once
         // more.
         if ((screen = screenId) == 1) {
            GameHelper.drawGradient(40703, 16777215);
         } else {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 160);
         }

         switch(screen) {
         case 1:
            GameEngine.drawTitle();
            break;
         case 2:
            paintGraphics.setColor(6636321);
            // The panel is centered on x 64 with width GameUtil.min(155, 128). The color above
            // panelTop is filled first, then the panel from panelTop down.
            paintGraphics.fillRect(64 - (GameUtil.min(155, 128) >> 1), panelTop, GameUtil.min(155, 128), GameUtil.min(155, 160));
            paintGraphics.setColor(11393254);
            paintGraphics.fillRect(64 - (GameUtil.min(155, 128) >> 1), 0, GameUtil.min(155, 128), panelTop);
            GameUtils.drawTiledArea(4, -13, 0, 155, 3);
            GameUtils.drawTiledArea(4, -13, 158, 155, 2);
            GameUtils.drawTiledBackground(3, -63, 3, 50, 155, 0);
            GameUtils.drawTiledBackground(3, -13, -47, 155, 50, 1);
            GameUtils.drawTiledBackground(3, 142, 3, 50, 155, 2);
            GameUtils.drawTiledBackground(3, -13, 158, 155, 50, 3);
            GameScreen.drawSprite(2, -11, 156, 24, 0);
            GameScreen.drawSprite(2, -11, 5, 40, 1);
            GameScreen.drawSprite(2, 140, 5, 36, 2);
            GameScreen.drawSprite(2, 140, 156, 20, 3);
            GameHelper.setGraphicsColor(6434324);
            paintGraphics.drawLine(64 - (GameUtil.min(155, 128) >> 1) - 1, panelTop, 64 - (GameUtil.min(155, 128) >> 1) - 1, panelTop + 47);
            // Phase 0 draws the full station layout. Phases 1 to 3 hand the panel to
            // GameScreen.drawMainPanel, and any other phase draws only the panel frame.
            if (phase == 0) {
               GameLogic.showSlotDetails(0, false, true);
               GameLogic.showSlotDetails(3, false, true);
               GameLogic.showSlotDetails(4, false, true);
               GameUtils.drawProgressBar(64 - (GameUtil.min(155, 128) >> 1), panelTop, 89);
               paintGraphics.setColor(13403444);
               paintGraphics.fillRect(64 - (GameUtil.min(155, 128) >> 1), panelTop + 1, 27, 47);
               GameHelper.setGraphicsColor(6434324);
               paintGraphics.drawLine(64 - (GameUtil.min(155, 128) >> 1) + 27, panelTop + 11 + 1, 64 - (GameUtil.min(155, 128) >> 1) + 27, panelTop + 47);
               GameUtil.drawSlot(3, (byte)0, 0, 0, 0, 0, 64 - (GameUtil.min(155, 128) >> 1) + 65, panelTop + 22 - 7, false);
               GameLogic.showSlotDetails(7, false, true);
               GameLogic.showSlotDetails(6, false, true);
               GameLogic.showSlotDetails(5, false, true);
               GameEngine.drawCursorSprite();
               GameUtils.drawProgressBar(64 - (GameUtil.min(155, 128) >> 1), panelTop + 47, GameUtil.min(155, 128));
               GameLogic.showSlotDetails(13, false, true);
               // The slot of station 14 is drawn flagged when no card is selected (selectedCard ==
               // -1).
               boolean noCardSelected = selectedCard == -1;
               GameUtil.drawSlot(10, upgradeLevels[12], 0, 0, 0, 0, GameScreen.getTileValue(14, 0), GameScreen.getTileValue(14, 1), noCardSelected);
               GameLogic.showSlotDetails(1, false, true);
               GameLogic.showSlotDetails(10, false, true);
               GameLogic.showSlotDetails(9, false, true);
               GameLogic.showSlotDetails(8, false, true);
               // The selected card's own slot is drawn last among the slots, with the highlight
               // flag, so it lies over the others.
               if (selectedCard >= 0) {
                  GameLogic.showSlotDetails(stationRecords[selectedCard * 11 + 1], true, true);
               }

               GameUtils.drawStationMarkers(0, 14, selectedCard);
               GameUtils.drawFrame(0, 0, 128, 160, 68, 69, -1);
               // A negative slot value is shown as 0; the number replaces placeholder 1 in
               // texts[80].
               int count = GameUtils.getSlotValue(0) < 0 ? 0 : GameUtils.getSlotValue(0);
               String countText = GameLogic.replacePlaceholder(texts[80], new StringBuffer().append("").append(count).toString(), 1);
               int boxWidth;
               // The count box is the text width plus 4, but at least 20. For example, 30 gives
               // 34, while 10 gives 14 and is raised to 20.
               if ((boxWidth = GameScreen.measureText(0, countText) + 4) < 20) {
                  boxWidth = 20;
               }

               // The box sits at the bottom edge, fontHeight + 10 tall, with its lower side at y
               // 159.
               GameUtils.drawFrame(64 - (boxWidth >> 1), 159 - (GameUtil.getFontHeight(0) + 10), boxWidth, GameUtil.getFontHeight(0) + 10, 13, 14, 15);
               textStyle = 5;
               // The text is centered on x 64 (anchor 33) and its baseline is placed half a font
               // height below the middle of the box.
               GameLogic.drawColoredText(0, countText, 64, 159 - (GameUtil.getFontHeight(0) + 10 >> 1) + (GameUtil.getFontHeight(0) >> 1), 33);
               textStyle = 0;
               if (pendingIndex != -1) {
                  GameEngine.drawMarker();
               }

               if (helpVisible) {
                  // wrapLines first measures the height of the wrapped help text, so
                  // drawCenteredLines can center the block vertically on y 80.
                  int helpHeight = GameScreen.wrapLines(1, texts[81], 16, 80 - (GameUtil.getFontHeight(0) >> 1), 96, 0, true, false);
                  textStyle = 6;
                  GameScreen.drawCenteredLines(1, texts[81], 16, 80 - (helpHeight >> 1), 96, 0, true);
                  textStyle = 0;
               }
            } else if (phase == 1 || phase == 2 || phase == 3) {
               GameScreen.drawMainPanel();
            }

            GameEngine.drawPanelFrame();
            break;
         case 8:
         case 9:
         case 10:
         case 11:
            GameScreen.drawStatusMenu();
            break;
         case 15:
            GameHelper.drawGradient(40703, 16777215);
            // The header strip above the text list is one font line plus 10 pixels, and the frame
            // is widened by 5 on each side around boxX, boxY, boxW, boxH.
            int headerHeight = GameUtil.getFontHeight(1024) + 10;
            GameUtils.drawFrame(boxX - 5, boxY - headerHeight, boxW + 10, boxH + headerHeight + 5, 13, 14, 15);
            textStyle = 4;
            GameLogic.drawColoredText(1025, texts[54], 64, boxY - (headerHeight - 5), 17);
            textStyle = 0;
            GameHelper.drawTextList(bubbleFont, bubbleX, bubbleY, progressValue >> 10);
            // The upper arrow shows once the list has scrolled at all; the lower one shows while
            // the scroll is short of the last stop in lineBreakY.
            GameEngine.drawScrollArrows(progressValue > 0, scrollStopCount > 0 && progressValue < lineBreakY[scrollStopCount - 1] << 10);
            break;
         default:
            break;
         }

         if (subScreen == 0 && tipVisible) {
            int frameX = textBoxX;
            int frameY = textBoxY;
            int frameW = textBoxW;
            int frameH = textBoxH + 5;
            // A scrollable tip frame grows 14 pixels above and 14 pixels below its text box, 28 in
            // total.
            if (GameEngine.isScrollable()) {
               frameY -= 14;
               frameH += 28;
            }

            GameLogic.drawPanel(frameX, frameY, frameW, frameH);
            paintGraphics.setColor(16777215);
            // White is set as the current color, and outlineColor is set for the text list drawn
            // next.
            outlineColor = 14743935;
            GameHelper.drawTextList(bubbleFont, bubbleX, bubbleY, progressValue >> 10);
            GameEngine.drawScrollArrows(progressValue > 0, scrollStopCount > 0 && progressValue < lineBreakY[scrollStopCount - 1] << 10);
         }

         // The level's intro and result messages (showMessageDialog) are drawn in their panel.
         if (introShown || resultShown) {
            GameEngine.drawPanel(0, 0, 0, 0);
         }

         // Drawn after every screen and tip, so the root refresh and the entries lie on top of the
         // frame.
         GameLogic.refreshRoot();
         GameEngine.drawEntries();
      }

      // Set only by a paint that drew; run()'s synced wait ends on it.
      frameDone = true;
   }

   /**
    * Builds the canvas alone: midlet, instance and gameThread stay unset and full-screen mode is
    * not requested.
    */
   public MainCanvas() {
      super(false);
   }

   /**
    * Publishes this canvas as the static instance and creates gameThread on it without starting
    * it; run() performs all the loading.
    */
   public MainCanvas(GameMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      setFullScreenMode(true);
      gameThread = new Thread(this);
   }

   /**
    * Runs on gameThread: it loads the tables and the start-up state, then loops (keys, tick,
    * repaint, idle) until stopGame clears gameThread.
    */
   public final void run() {
      hideFlag = false;
      showFlag = false;
      initialized = false;
      frameDone = true;
      pendingCommand = 0;
      // Per-run state is reset before any loading, so the title starts with no pending command or
      // dialog text.
      GameUtils.startScroll(0, 0);
      progressValue = 0;
      lastCommand = 0;
      dialogCounter = 0;
      dialogText = null;

      try {
         // Reads the "i" resource: a 9-byte header, 630 shorts, then 113 ints, in that order. Any
         // exception ends the load silently, leaving the tables as far as they were filled.
         GameUtil.loadResource("i", 0L);
         recordHeader = new byte[9];
         GameEngine.readFully(0, 9, recordHeader);
         shortTable = new short[630];

         for(int index = 0; index < shortTable.length; ++index) {
            shortTable[index] = resourceStream.readShort();
         }

         intTable = new int[113];

         for(int index = 0; index < intTable.length; ++index) {
            intTable[index] = resourceStream.readInt();
         }

         GameLogic.closeStream();
      } catch (Exception ignored) {
      }

      // The game and load-screen flags start cleared before the start-up block.
      sceneLoaded = false;
      gameActive = false;
      loadScreenActive = false;
      syncPending = false;
      // initialized was cleared at the top of run(), so this block runs on every call to run().
      if (!initialized) {
         startTime = (int)System.currentTimeMillis();
         animTick = 0;
         currentTime = 0;
         resetFlagCount = 0;
         GameScreen.resetState();
         // The "ropt" record must be exactly 5 bytes. If it is missing or has another length, five
         // zero bytes are used with byte 0 set to 1; byte 3 later becomes difficulty.
         if ((recordOptions = GameHelper.readRecord("ropt")) == null || recordOptions.length != 5) {
            if (recordOptions != null) {
               recordOptions = null;
            }

            recordOptions = new byte[5];

            for(int index = 0; index < recordOptions.length; ++index) {
               recordOptions[index] = 0;
            }

            recordOptions[0] = 1;
         }

         recordLoaded = true;
         // The main menu reads the campaign record (its first-run byte), so it is loaded here.
         GameScreen.ensureMainStreetMap();
         // Allocates all 250 ItemSlot objects up front; slotIndexById maps ids to them and starts
         // at -1 for every id.
         uiNodes = new ItemSlot[250];

         for(int index = 0; index < uiNodes.length; ++index) {
            uiNodes[index] = new ItemSlot();
         }

         slotIndexById = new int[250];

         for(int index = 0; index < slotIndexById.length; ++index) {
            slotIndexById[index] = -1;
         }

         // freeStack is sized to match the 250 nodes.
         freeStack = new int[250];
         orderCount = 0;
         tempIndices = new int[4];
         // Allocates all 25 Actor objects up front; keyBindingCount starts at 0.
         keyBindings = new Actor[25];

         for(int index = 0; index < keyBindings.length; ++index) {
            keyBindings[index] = new Actor();
         }

         keyBindingCount = 0;
         defaultMode = 1;
         GameUtils.initAll();
         awaitingStart = true;
         dialogNode = -1;
         confirmPending = false;
         selectionValid = false;
         ownSlotNode = -1;
         otherSlotNode = -1;
         timedEventId = -1;
         upgradeBox = -1;
         dialogActive = false;
         leftKeyIconPos = 65679;
         rightKeyIconPos = 7274639;
         ownSlotPos = 65695;
         otherSlotPos = 8323231;
         ownSlotAnchor = 36;
         otherSlotAnchor = 40;
         listItems = null;
         itemIcons = null;
         itemSlots = null;
         listIndices = null;
         touchPoints = null;
         pendingBytes = null;
         tipPinned = false;
         dirtyScreen = true;
         // The menu built under the title takes no node events until a start key leaves the title.
         captureInput = false;
         menuVisible = false;
         pageCount = 0;
         hasSelection = false;
         pendingSlot = -1;
         pendingRedraw = false;
         keepAlive = false;
         skipNextKey = false;
         boxPad = 0;
         panelReady = true;
         // Starts all 13 group reference counts at zero.
         groupRefCounts = new byte[13];

         for(int index = 0; index < groupRefCounts.length; ++index) {
            groupRefCounts[index] = 0;
         }

         GameLogic.resetMessages();
         selectedIndex = -1;
         lastHoverSlot = -1;
         lastPressSlot = -1;
         lastReleaseSlot = -1;
         showTooltip = false;
         hoverTicks = 0;
         clickTicks = 0;
         tapTicks = 0;
         hoverSlot = -1;
         focusSlot = -1;
         tipVisible = false;
         cursorStep = 0;
         showCursor = false;
         scrollTicks = 0;
         pausedInput = false;
         cursorTicks = 0;
         cacheBytes = null;
         scrollLimit = 0;
         upgradeLevels = new byte[14];
         // scrollLimit ends this block at 350.
         scrollLimit = 350;
         tooltipActive = false;
         tooltipIndex = -1;
         infoText = "";
         rateA = 1;
         rateB = 1;
         menuLocked = false;
         menuLayout = new int[24];
         menuTitles = new String[3];
         GameHelper.clearLists();
         GameEngine.initScreens();
         backgroundColor = 8388768;
         textStyle = 0;
         panelVisible = false;
         // Built only once; later calls to run() reuse the table.
         if (sinTable == null) {
            // Fixed-point cosine values for 0..359 degrees, built by recurrence
            int[] cosine = new int[360];
            // 1073741824 is 2^30, so cosine of 0 degrees is 1.0 with 30 fraction bits; current
            // holds cosine of 1 degree on the same scale.
            long previous = 1073741824L;
            long current = 1073578287L;
            cosine[0] = (int)(previous >> 14);
            cosine[1] = (int)(current >> 14);

            for(int angle = 2; angle < 90; ++angle) {
               // Uses cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x) with x = 1 degree. The constant
               // is 2cos(1 degree) with 30 fraction bits, and each result is stored shifted right
               // by 14, so 65536 stands for 1.0.
               long next = (current * 2147156574L >> 30) - previous;
               cosine[angle] = (int)(next >> 14);
               previous = current;
               current = next;
            }

            // Only 0 to 89 come from the recurrence. 90 is set exactly, and the other quadrants
            // are mirrored from the first so rounding errors do not grow past 90 degrees.
            cosine[90] = 0;

            // cos(90 + a) = -cos(90 - a): for example, cosine[120] = -cosine[60].
            for(int angle = 89; angle > 0; --angle) {
               cosine[angle + 90] = -cosine[90 - angle];
            }

            // cos(180 + a) = cos(180 - a): for example, cosine[200] = cosine[160].
            cosine[180] = -65536;

            for(int angle = 179; angle > 0; --angle) {
               cosine[angle + 180] = cosine[180 - angle];
            }

            sinTable = new short[360];

            for(int angle = 0; angle < sinTable.length; ++angle) {
               // sin(a) = cos(a - 90), taken as index (a + 270) % 360, and shifted right by 2 so
               // 16384 stands for 1.0. For example, a = 90 reads cosine[0] = 65536 and stores
               // 16384.
               sinTable[angle] = (short)(cosine[(angle + 270) % 360] >> 2);
            }
         }

         barX = 0;
         starPositions = new int[12];
         // Difficulty is taken from byte 3 of the options record.
         difficulty = recordOptions[3];
         GameHelper.updateLights();
         subScreen = 0;
         saveDirty = false;
         if (sinTable != null) {
            // Points on a circle, x packed into the high 16 bits and y into the low 16 bits
            for(int point = 0; point < 12; ++point) {
               // Points are 30 degrees apart. x is 64 minus sin*70 and y is 80 plus cos*70, a
               // 70-pixel circle around (64, 80).
               int sinIndex = point * 30;
               int cosIndex = (point * 30 + 90) % 360;
               // Point 0: sin 0 = 0 and sinTable[90] = 16384 gives 70, so x = 64 and y = 150.
               // Point 3: x = 64 - 70 = -6 and y = 80. A negative x fills the high half with its
               // two's-complement bits, and the mask keeps them out of y.
               starPositions[point] = 64 - (sinTable[sinIndex] * 70 >> 14) << 16 & ~0xffff | 80 + (sinTable[cosIndex] * 70 >> 14) & 0xffff;
            }
         }

         GameLogic.loadStrings(0);
         // Strings are loaded and screen 0 is shown before the title becomes active.
         initialized = true;
         GameEngine.showScreen(0);
         titleActive = true;
         // Start-up loading has ended: the title now takes a start key (327704) to the main menu.
         confirmPending = true;
      }

      // The flags are set again for the main loop whether or not the start-up block ran.
      sceneLoaded = false;
      gameActive = false;
      // The title is painted by the loading screen until a start key leaves it.
      loadScreenActive = titleActive;
      syncPending = false;
      loadingTextVisible = false;
      paused = false;
      GameLogic.stopAndCollect();
      GameLogic.resetFlags();

      // Each pass: handle hide, sleep while paused, handle show, tick timers and auto-save, drain
      // keys, advance the game or the front end, repaint, then maybe wait while idle.
      while(gameThread != null) {
         // Hide work runs here on the game thread, not in the hideNotify callback.
         if (hideFlag) {
            hideFlag = false;
            boolean pauseAllowed = true;
            // Pausing on hide is not allowed on screens 3 and 5, on screen 2 once the day has
            // begun (phase not 0), or on other screens before a scene is loaded: there a running
            // game is paused into its pause menu instead.
            if (screenId != 3 && screenId != 5) {
               if (screenId == 2) {
                  if (phase != 0) {
                     pauseAllowed = false;
                  }
               } else if (!sceneLoaded) {
                  pauseAllowed = false;
               }
            } else {
               pauseAllowed = false;
            }

            // When the checks leave pauseAllowed set, pauseMenuOnHide is cleared and the pauseGame
            // call below is skipped for this hide.
            if (pauseAllowed) {
               pauseMenuOnHide = false;
            }

            // During the start wait, a hide queues a press whose stored code equals
            // shortTable[18], because keyPressed adds the 20 back.
            if (awaitingStart && !dialogActive && !transitioning) {
               instance.keyPressed(shortTable[18] - 20);
            }

            if (pauseMenuOnHide && gameActive && !transitioning) {
               GameUtil.pauseGame();
            }
         }

         // Cleared each pass; only a front-end menu paint during this pass sets it again.
         idleRequested = false;

         // Checks gameThread every 100 ms, so stopGame also ends a paused loop.
         while(paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if (gameThread == null) {
               return;
            }
         }

         // After a show, syncPending makes this pass repaint and wait for the frame, and during
         // the start wait the same press as on hide is queued.
         if (showFlag) {
            showFlag = false;
            if (!transitioning) {
               pauseMenuOnHide = true;
            }

            GameLogic.resetFlags();
            syncPending = true;
            if (awaitingStart && !dialogActive && !transitioning) {
               instance.keyPressed(shortTable[18] - 20);
            }
         }

         GameEngine.tickTimer();
         // Saves once currentTime has moved 3000 or more past the last save, then records the new
         // time.
         if (currentTime - lastSaveTime >= 3000L) {
            GameHelper.autoSave();
            lastSaveTime = currentTime;
         }

         int queueIndex;
         // Handles only the events present as each index is reached. queueIndex survives the loop
         // so the compaction below knows how many were consumed.
         for(queueIndex = 0; queueIndex < keyQueueSize; ++queueIndex) {
            int key = keyQueue[queueIndex];
            if (keyPressedFlags[queueIndex]) {
               // keyHeld is set before any handler, so a press consumed by navigation still lets
               // its release reach processMove.
               keyHeld[key] = true;
               if (pendingCommand != 0) {
                  if (pendingCommand == 0) {
                     continue;
                  }

                  boolean handled;
                  // Keys 131086 and 131088 become navigation 4 and 2 only while bit 0 of
                  // pendingCommand is set, and such keys skip every handler below.
                  if ((pendingCommand & 1) == 1) {
                     if (GameUtil.containsEntry(key, 131086)) {
                        GameEngine.handleNavigation(4);
                        handled = true;
                     } else if (GameUtil.containsEntry(key, 131088)) {
                        GameEngine.handleNavigation(2);
                        handled = true;
                     } else {
                        handled = false;
                     }
                  } else {
                     handled = false;
                  }

                  if (handled) {
                     continue;
                  }
               }

               // processMove gets the first chance at each press. Only a press it does not consume
               // goes on to the title-start or command handling.
               if (!GameLogic.processMove(key, true)) {
                  if (!gameActive) {
                     // Leaves the title only when all hold: no lock, no dialog, the start wait on,
                     // confirmPending set, and a key matching 327704. The menu then captures input
                     // and state 1 is entered.
                     if (!interactionLocked && !dialogActive && awaitingStart && confirmPending && GameUtil.containsEntry(key, 327704)) {
                        awaitingStart = false;
                        loadScreenActive = false;
                        captureInput = true;
                        GameHelper.switchState(1);
                        GameLogic.stopAndCollect();
                        GameLogic.resetFlags();
                     }
                  } else if (!hasSelection) {
                     // skipNextKey swallows exactly one unconsumed in-game key and is then
                     // cleared.
                     if (skipNextKey) {
                        skipNextKey = false;
                     } else if (!GameEngine.canUseHotkey(key)) {
                        GameHelper.handleCommand(screenId, key);
                     }
                  }
               }
            } else if (keyHeld[key]) {
               keyHeld[key] = false;
               GameLogic.processMove(key, false);
            }
         }

         // The events of this pass leave the queue; those that key callbacks added after the pass
         // move to its front for the next one.
         synchronized(keyQueue) {
            // For example, 5 events handled while callbacks raised the size to 7 leaves 2, which
            // are copied to indexes 0 and 1.
            keyQueueSize = Math.max(keyQueueSize - queueIndex, 0);
            System.arraycopy(keyQueue, queueIndex, keyQueue, 0, keyQueueSize);
            System.arraycopy(keyPressedFlags, queueIndex, keyPressedFlags, 0, keyQueueSize);
         }
         if (gameThread == null) {
            return;
         }

         // Any nonzero pendingCommand also applies key scrolling each pass.
         if (pendingCommand != 0) {
            GameUtil.applyKeyScroll();
         }

         GameScreen.updateGameTick();
         if (gameActive) {
            // A false result ends the game and returns to the front end. transitioning stays set
            // until the teardown finishes, so hide and show inject nothing meanwhile.
            if (!GameEngine.updateGameTick()) {
               transitioning = true;
               if (gameThread == null) {
                  return;
               }

               // Entries 608 and 564 of the loaded short table are zeroed on every exit from the
               // game.
               shortTable[608] = 0;
               shortTable[564] = 0;
               GameUtil.resetArrays(screenId);
               GameEngine.releaseBuffers();
               GameHelper.handleSceneChange(screenId);
               GameHelper.switchState(3);
               GameUtil.decrementRef(1);
               GameHelper.clearBuffers();
               GameScreen.resetState();
               // The front end comes back on its main menu, rebuilt with the items the game hid.
               GameEngine.showScreen(0);
               sceneLoaded = false;
               gameActive = false;
               // The front end keeps the menus until Play hands over to the game again.
               leaveScreen = false;
               stopUpdates = false;
               syncPending = false;
               GameLogic.stopAndCollect();
               GameLogic.resetFlags();
               transitioning = false;
            }
         } else if (!GameEngine.updateGameState()) {
            transitioning = true;
            if (gameThread == null) {
               return;
            }

            // No synced repaint stays pending across the handover into the game.
            syncPending = false;
            gameActive = true;
            // The first entry loads the scene and initializes the game. A later entry with a
            // stored prompt lays it out again and restores the queued command instead.
            if (!sceneLoaded) {
               GameLogic.loadScene();
               GameScreen.resetState();
               sceneLoaded = true;
               GameScreen.initGame();
            } else if (promptText != null) {
               GameUtils.layoutText(promptEventId, promptFont, promptText, textWidth, textHeight, false, promptCentered);
               pendingCommand = queuedCommand;
            }

            GameLogic.resetFlags();
            transitioning = false;
         }

         if (gameThread == null) {
            return;
         }

         // Scrolling is updated after the state step, so the repaint below shows this pass's
         // scroll.
         GameUtil.updateScroll();
         // Synced passes block until paint has drawn the frame and no key has arrived during the
         // wait. Other passes only yield.
         if (syncPending) {
            instance.requestRepaint();

            // wait until the frame is painted and no key arrived meanwhile
            do {
               // Cleared before each yield, so the loop ends only after a full yield with no key
               // callback and a finished frame.
               keyEventFlag = false;

               try {
                  Thread.yield();
               } catch (Exception ignored) {
               }
            } while(!frameDone || keyEventFlag);

            syncPending = false;
         } else {
            if (gameThread == null) {
               return;
            }

            try {
               Thread.yield();
            } catch (Exception ignored) {
            }
         }

         // Idles only outside a game, after a plain menu frame, with more than 10 seconds since
         // the last key. The wait lasts up to 10 seconds or until keyPressed notifies idleLock.
         if (!gameActive & idleRequested & lastActivityTime + 10000 < (int)System.currentTimeMillis()) {
            synchronized(idleLock) {
               try {
                  idleLock.wait(10000L);
               } catch (Exception interrupted) {
                  // An interrupted wait counts as activity and restarts the 10-second idle
                  // countdown.
                  lastActivityTime = (int)System.currentTimeMillis();
               }
            }
         }
      }

   }

   /**
    * Clearing gameThread makes run() return at its next check, including inside the pause sleep.
    * The options are saved here, on the caller's thread.
    */
   public static void stopGame() {
      gameThread = null;
      GameScreen.saveOptions();
   }
}
