import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] pixels;
   public static int frameTick;
   public static int cameraX;
   public static int cameraY;
   public static final byte[] ihdrType = "IHDR".getBytes();
   public static final byte[] plteType = "PLTE".getBytes();
   public static final byte[] trnsType = "tRNS".getBytes();
   public static final byte[] iendType = "IEND".getBytes();
   public static final byte[] idatType = "IDAT".getBytes();
   public static short[][] tileMap;
   public static boolean loadingDone = false;
   public static byte[] buffer4k = new byte[4096];
   public static byte[] buffer10k = new byte[10435];
   public static int stateTimer;
   public static boolean musicMuted;
   public static int sceneIndex;
   public static int scrollOffset;
   public static byte[] saveBuffer = new byte[10435];
   public static int saveCount;
   public static Image[] images = new Image[352];
   public static int[] imageIds = new int[352];
   public static int pendingAction;
   public static Font fontLarge = Font.getFont(64, 1, 8);
   public static Font fontMedium = Font.getFont(64, 1, 0);
   public static Font fontSmall = Font.getFont(64, 0, 16);
   public static Font fontDefault = Font.getFont(0, 0, 8);
   public static int colorValue;
   public static int lastPaintedLine = -1;
   public static int lastKey = -1;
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
   public static int[] tempValues = new int[4];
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
   public static boolean inputEnabled = true;
   public static DataInputStream resourceStream;
   public static boolean sfxEnabled = true;
   public static long lastSaveTime = 0L;
   public static String[] texts = new String[170];
   public static int[] keyQueue = new int[20];
   public static boolean[] keyHeld = new boolean[80];
   public static boolean[] keyPressedFlags = new boolean[20];
   public static int keyQueueSize = 0;
   private static boolean keyEventFlag;
   public static Graphics paintGraphics;
   private static boolean repaintRequested = false;
   public static boolean frameDone;
   public static boolean sceneLoaded;
   public static boolean gameActive;
   public static boolean loadScreenActive;
   public static boolean paused;
   public static boolean syncPending;
   public static boolean transitioning = false;
   public static GameMidlet midlet;
   public static Thread gameThread;
   public static MainCanvas instance;
   private static int lastActivityTime;
   private static Object frameLock = new Object();
   public static boolean idleRequested;
   public static boolean interactionLocked;
   public static boolean interactive;
   public static boolean dialogActive;
   public static boolean confirmPending;
   public static boolean selectionValid;
   public static int selectedTab;
   public static String currentText;
   public static int[] slotValues = new int[5];
   public static int[] slotCounts = new int[5];
   public static int[] slotCosts = new int[9];
   public static int selectedSlot;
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
   public static int[] spriteSlots;
   public static Sprite[] sprites;
   public static int spriteCount;
   public static int[] tempIndices;
   public static int defaultMode;
   public static int[] orderBuffer;
   public static int orderCount;
   public static int unlockCount;
   public static int scoreTotal;
   public static int barOffset;
   public static int menuCount;
   public static Actor[] actors;
   public static int actorCount;
   public static int itemCount;
   public static int coinTotal;
   public static int levelIndex;
   public static int hpValue;
   public static int mpValue;
   public static int progressValue;
   public static int bonusValue;
   public static int lootCount;
   public static int dialogCounter;
   public static int musicVolume;
   public static int soundVolume;
   public static int lastCommand;
   public static int pendingCommand;
   public static int activeCommand;
   public static int queuedCommand;
   public static String dialogText;
   public static short[] wordTable = new short[1272];
   public static short[] thresholdTable = new short[212];
   public static short[] cellTable = new short[80];
   public static int tableOffset;
   public static int queueHead;
   public static int thresholdCount;
   public static int hitCount;
   public static int missCount;
   public static int comboCount;
   public static int streakCount;
   public static int textX;
   public static int statusFlags;
   public static int menuFlags;
   public static int menuCursor;
   public static int menuOffset;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static String promptText;
   public static boolean textWrap;
   public static int tipX;
   public static int tipY;
   public static int tipW;
   public static int tipH;
   public static int bubbleX;
   public static int bubbleY;
   public static int bubbleCount;
   public static int bubbleKind;
   public static int bubbleTimer;
   public static boolean needsRedraw;
   public static Random random;
   public static short[] sinTable;
   public static int helpIndex;
   public static int helpCount;
   public static int hintFlag;
   public static int tutorialStep;
   public static int textStyle;
   public static int[] cellIndices;
   public static String[] labels;
   public static byte[] flagBytes;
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
   public static int[] menuItems;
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
   public static byte[] stateBytes;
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
   public static int colorA;
   public static int colorB;
   public static int colorC;
   public static int colorD;
   public static int paddingX;
   public static int paddingY;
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
   public static int panelTop;
   public static boolean panelVisible;
   public static boolean panelReady;
   public static int lastFrame;
   public static boolean frameReady;

   public final void hideNotify() {
      hideFlag = true;
      paused = true;
   }

   public final void showNotify() {
      showFlag = true;
      paused = false;
   }

   public final void keyPressed(int keyCode) {
      lastActivityTime = (int)System.currentTimeMillis();
      boolean tooHigh;
      boolean tooLow;
      // Waking frameLock ends the idle wait in run() as soon as a key arrives.
      synchronized(frameLock) {
         frameLock.notifyAll();
         // Key codes are stored offset by 20 so codes from −20 to 59 index the 80-entry keyHeld
         // array; anything outside that range is dropped.
         tooHigh = keyCode + 20 >= 80;
         tooLow = keyCode < -20;
      }

      if (tooHigh | tooLow) {
         return;
      }

      keyEventFlag = true;
      // The queue holds 20 entries and one slot is filled below, so input is reset once 19 are
      // queued to avoid overrunning keyQueue.
      if (keyQueueSize >= 19) {
         Controller.resetInput();
      }

      keyCode += 20;
      keyQueue[keyQueueSize] = keyCode;
      keyPressedFlags[keyQueueSize] = true;
      ++keyQueueSize;
   }

   public final void keyReleased(int keyCode) {
      // Same range check as keyPressed, so a release is only queued for a code that could have
      // been queued as a press.
      if (keyCode + 20 >= 80 | keyCode < -20) {
         return;
      }

      keyEventFlag = true;
      if (keyQueueSize >= 19) {
         Controller.resetInput();
      }

      keyCode += 20;
      keyQueue[keyQueueSize] = keyCode;
      keyPressedFlags[keyQueueSize] = false;
      ++keyQueueSize;
   }

   /**
    * serviceRepaints blocks until paint runs; frameDone is cleared first so run() can tell when
    * that paint has completed.
    */
   public final void requestRepaint() {
      frameDone = false;
      repaintRequested = true;
      repaint();
      serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      lastPaintedLine = -1;
      // Only paints requested through requestRepaint draw anything; system-triggered repaints
      // return at once and leave the previous frame.
      if (!repaintRequested) {
         return;
      }

      repaintRequested = false;
      DirectUtils.getDirectGraphics(graphics);
      paintGraphics = graphics;
      if (loadScreenActive) {
         if (loadingTextVisible) {
            String loadingText = texts[18];

            // Cycles one to three trailing dots on successive loading frames.
            for (int dot = 0; dot < 1 + dotCount % 3; ++dot) {
               loadingText = new StringBuffer().append(loadingText).append(".").toString();
            }

            ++dotCount;
            // Width is measured with three dots so the box and text position stay fixed while the
            // dot count changes.
            int labelWidth = Menus.stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString());
            // Box is 25% wider than the label, e.g. a 64-pixel label gives an 80-pixel box.
            int boxWidth = labelWidth + (labelWidth >> 2);
            int fontHeight = fontLarge.getHeight();
            int boxTop = 80 - (fontHeight >> 1) - fontHeight;
            paintGraphics.setColor(0);
            // Drawn one pixel left and two down first to form a drop shadow behind the grey box.
            paintGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, fontHeight << 1);
            paintGraphics.setColor(7829367);
            paintGraphics.fillRect(64 - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);
            paintGraphics.setColor(16777215);
            paintGraphics.drawRect(64 - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);
            Painter.drawText(0, loadingText, 64 - (Menus.stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 80, 36);
            loadingTextVisible = false;
         } else if (titleActive) {
            if (barX < 0) {
               barX = 0;
            }

            ++barX;
            GameUtil.fillGradient(40703, 16777215);
            textStyle = 5;
            Controller.drawStyledText(0, texts[18], 64, 80, 33);
            textStyle = 0;
            Menus.drawFrame(21, 44 + 10 * (animTick % 5), 120, 3, 0);
         } else {
            GameUtil.fillGradient(40703, 16777215);
            if (barX < 0) {
               barX = 0;
            }

            barX = barTarget;
            paintGraphics.setColor(16777215);
            paintGraphics.fillRect(barX % 128, 80, 4, 5);
         }
      } else if (!gameActive) {
         Engine.drawBackground(0, 0, 128, 160);
         if (dialogActive) {
            Menus.drawMainMenu(selectionValid && selectedSlot >= 0 ? slotValues[selectedSlot] : 0);
         } else if (!interactive) {
            idleRequested = true;
            Menus.drawMainMenu(selectionValid && selectedSlot >= 0 ? slotValues[selectedSlot] : 0);
         }
      } else {
         paintGraphics.setColor(0);
         paintGraphics.fillRect(0, 0, 128, 160);
         int screen;
         if ((screen = screenId) == 1) {
            GameUtil.fillGradient(40703, 16777215);
         } else {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 160);
         }

         switch(screen) {
         case 1:
            Screens.drawTitle();
            break;
         case 2:
            paintGraphics.setColor(6636321);
            paintGraphics.fillRect(64 - (Engine.scaleSize(155, 128) >> 1), panelTop, Engine.scaleSize(155, 128), Engine.scaleSize(155, 160));
            paintGraphics.setColor(11393254);
            paintGraphics.fillRect(64 - (Engine.scaleSize(155, 128) >> 1), 0, Engine.scaleSize(155, 128), panelTop);
            Painter.drawEdge(4, -13, 0, 155, 3);
            Painter.drawEdge(4, -13, 158, 155, 2);
            Painter.drawEdgeTiles(3, -63, 3, 50, 155, 0);
            Painter.drawEdgeTiles(3, -13, -47, 155, 50, 1);
            Painter.drawEdgeTiles(3, 142, 3, 50, 155, 2);
            Painter.drawEdgeTiles(3, -13, 158, 155, 50, 3);
            Menus.drawFrame(2, -11, 156, 24, 0);
            Menus.drawFrame(2, -11, 5, 40, 1);
            Menus.drawFrame(2, 140, 5, 36, 2);
            Menus.drawFrame(2, 140, 156, 20, 3);
            GameUtil.setColor(6434324);
            paintGraphics.drawLine(64 - (Engine.scaleSize(155, 128) >> 1) - 1, panelTop, 64 - (Engine.scaleSize(155, 128) >> 1) - 1, panelTop + 47);
            if (cardState == 0) {
               Controller.drawElement(0, false, true);
               Controller.drawElement(3, false, true);
               Controller.drawElement(4, false, true);
               Painter.drawStrip(64 - (Engine.scaleSize(155, 128) >> 1), panelTop, 89);
               paintGraphics.setColor(13403444);
               paintGraphics.fillRect(64 - (Engine.scaleSize(155, 128) >> 1), panelTop + 1, 27, 47);
               GameUtil.setColor(6434324);
               paintGraphics.drawLine(64 - (Engine.scaleSize(155, 128) >> 1) + 27, panelTop + 11 + 1, 64 - (Engine.scaleSize(155, 128) >> 1) + 27, panelTop + 47);
               Engine.drawSprite(3, (byte)0, 0, 0, 0, 0, 64 - (Engine.scaleSize(155, 128) >> 1) + 65, panelTop + 22 - 7, false);
               Controller.drawElement(7, false, true);
               Controller.drawElement(6, false, true);
               Controller.drawElement(5, false, true);
               Screens.drawCardDetails();
               Painter.drawStrip(64 - (Engine.scaleSize(155, 128) >> 1), panelTop + 47, Engine.scaleSize(155, 128));
               Controller.drawElement(13, false, true);
               boolean noCardSelected = selectedCard == -1;
               Engine.drawSprite(10, stateBytes[12], 0, 0, 0, 0, Menus.getLayoutValue(14, 0), Menus.getLayoutValue(14, 1), noCardSelected);
               Controller.drawElement(1, false, true);
               Controller.drawElement(10, false, true);
               Controller.drawElement(9, false, true);
               Controller.drawElement(8, false, true);
               if (selectedCard >= 0) {
                  Controller.drawElement(menuItems[selectedCard * 11 + 1], true, true);
               }

               Painter.drawSelection(0, 14, selectedCard);
               Painter.drawPanel(0, 0, 128, 160, 68, 69, -1);
               // A negative count is shown as zero.
               int count = Painter.getCount(0) < 0 ? 0 : Painter.getCount(0);
               String countText = Controller.replaceToken(texts[80], new StringBuffer().append("").append(count).toString(), 1);
               int boxWidth;
               // Box gets 2 pixels padding on each side and is never narrower than 20 pixels.
               if ((boxWidth = Menus.stringWidth(0, countText) + 4) < 20) {
                  boxWidth = 20;
               }

               Painter.drawPanel(64 - (boxWidth >> 1), 159 - (Engine.fontHeight(0) + 10), boxWidth, Engine.fontHeight(0) + 10, 13, 14, 15);
               textStyle = 5;
               Controller.drawStyledText(0, countText, 64, 159 - (Engine.fontHeight(0) + 10 >> 1) + (Engine.fontHeight(0) >> 1), 33);
               textStyle = 0;
               if (pendingIndex != -1) {
                  Screens.drawPendingItem();
               }

               if (helpVisible) {
                  int helpHeight = Menus.measureTextBlock(1, texts[81], 16, 80 - (Engine.fontHeight(0) >> 1), 96, 0, true, false);
                  textStyle = 6;
                  Menus.drawTextBlock(1, texts[81], 16, 80 - (helpHeight >> 1), 96, 0, true);
                  textStyle = 0;
               }

               Screens.drawCardFooter();
            } else if (cardState == 1 || cardState == 2 || cardState == 3) {
               Menus.drawCardScreen();
            }

            Screens.drawPanelFrame();
            break;
         case 8:
         case 9:
         case 10:
         case 11:
            Menus.drawInfoScreen();
            break;
         case 15:
            GameUtil.fillGradient(40703, 16777215);
            int headerHeight = Engine.fontHeight(1024) + 10;
            Painter.drawPanel(boxX - 5, boxY - headerHeight, boxW + 10, boxH + headerHeight + 5, 13, 14, 15);
            textStyle = 4;
            Controller.drawStyledText(1025, texts[54], 64, boxY - (headerHeight - 5), 17);
            textStyle = 0;
            GameUtil.drawBubble(bubbleKind, bubbleX, bubbleY, progressValue >> 10);
            // The down arrow shows only while progress, held with 10 fractional bits, is below the
            // last threshold.
            Screens.drawScrollArrows(progressValue > 0, thresholdCount > 0 && progressValue < thresholdTable[thresholdCount - 1] << 10);
            break;
         default:
            break;
         }

         if (subScreen == 0 && tipVisible) {
            int frameX = tipX;
            int frameY = tipY;
            int frameW = tipW;
            int frameH = tipH + 5;
            // An expanded tip grows by 14 pixels above and below.
            if (Screens.isTipExpanded()) {
               frameY -= 14;
               frameH += 28;
            }

            Controller.drawTipFrame(frameX, frameY, frameW, frameH);
            paintGraphics.setColor(16777215);
            colorValue = 14743935;
            GameUtil.drawBubble(bubbleKind, bubbleX, bubbleY, progressValue >> 10);
            Screens.drawScrollArrows(progressValue > 0, thresholdCount > 0 && progressValue < thresholdTable[thresholdCount - 1] << 10);
         }

         if (showCursor) {
            Screens.drawCursor(0, 0, 0, 0);
         }

         Controller.drawOverlay();
         Screens.drawPopups();
      }

      // Set last so run() waits until the whole frame, including overlays, is drawn.
      frameDone = true;
   }

   public MainCanvas() {
      super(false);
   }

   public MainCanvas(GameMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      setFullScreenMode(true);
      gameThread = new Thread(this);
   }

   public final void run() {
      hideFlag = false;
      showFlag = false;
      initialized = false;
      frameDone = true;
      pendingCommand = 0;
      Painter.setOrigin(0, 0);
      progressValue = 0;
      lastCommand = 0;
      dialogCounter = 0;
      dialogText = null;

      try {
         // Loading errors are swallowed; if the resource fails, shortTable or intTable may stay
         // null or partly filled and later reads depend on that.
         Engine.openResource("i", 0L);
         recordHeader = new byte[9];
         Screens.readBytes(0, 9, recordHeader);
         shortTable = new short[630];

         for(int index = 0; index < 630; ++index) {
            shortTable[index] = resourceStream.readShort();
         }

         intTable = new int[113];

         for(int index = 0; index < 113; ++index) {
            intTable[index] = resourceStream.readInt();
         }

         Controller.initTables();
      } catch (Exception ignored) {
      }

      sceneLoaded = false;
      gameActive = false;
      loadScreenActive = false;
      syncPending = false;
      if (!initialized) {
         startTime = (int)System.currentTimeMillis();
         animTick = 0;
         currentTime = 0;
         resetFlagCount = 0;
         Menus.clearState();
         // The option record is accepted only if it holds exactly 5 bytes; otherwise defaults are
         // used with option 0 switched on.
         if ((recordOptions = GameUtil.loadRecord("ropt")) == null || recordOptions.length != 5) {
            if (recordOptions != null) {
               recordOptions = null;
            }

            recordOptions = new byte[5];

            for(int index = 0; index < 5; ++index) {
               recordOptions[index] = 0;
            }

            recordOptions[0] = 1;
         }

         recordLoaded = true;
         sprites = new Sprite[250];

         for(int index = 0; index < 250; ++index) {
            sprites[index] = new Sprite();
         }

         spriteSlots = new int[250];

         for(int index = 0; index < 250; ++index) {
            // −1 marks a sprite slot as unused.
            spriteSlots[index] = -1;
         }

         orderBuffer = new int[250];
         orderCount = 0;
         tempIndices = new int[4];
         actors = new Actor[25];

         for(int index = 0; index < 25; ++index) {
            actors[index] = new Actor();
         }

         actorCount = 0;
         defaultMode = 1;
         Painter.reset();
         interactive = true;
         pressedIndex = -1;
         confirmPending = false;
         selectionValid = false;
         lastHitIndex = -1;
         releasedIndex = -1;
         dialogActive = false;
         colorA = 65679;
         colorB = 7274639;
         colorC = 65695;
         colorD = 8323231;
         paddingX = 36;
         paddingY = 40;
         listItems = null;
         itemIcons = null;
         itemSlots = null;
         listIndices = null;
         touchPoints = null;
         pendingBytes = null;
         tipPinned = false;
         dirtyScreen = true;
         captureInput = true;
         menuVisible = false;
         pageCount = 0;
         hasSelection = false;
         pendingSlot = -1;
         pendingRedraw = false;
         keepAlive = false;
         skipNextKey = false;
         boxPad = 0;
         panelReady = true;
         flagBytes = new byte[13];

         for(int index = 0; index < 13; ++index) {
            flagBytes[index] = 0;
         }

         Controller.resetFlags();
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
         stateBytes = new byte[14];
         // This overrides the zero assigned just above.
         scrollLimit = 350;
         tooltipActive = false;
         tooltipIndex = -1;
         infoText = "";
         rateA = 1;
         rateB = 1;
         menuLocked = false;
         menuLayout = new int[24];
         menuTitles = new String[3];
         GameUtil.initDefaults();
         Screens.initScreens();
         backgroundColor = 8388768;
         textStyle = 0;
         panelVisible = false;
         if (sinTable == null) {
            // Fixed-point cosine values for 0..359 degrees, built by recurrence
            int[] cosine = new int[360];
            // Cosine table scaled by 2^30 during the recurrence and stored scaled by 2^16 (shift
            // right by 14), so cosine[0] is 65536.
            long previous = 1073741824L;
            long current = 1073578287L;
            cosine[0] = (int)(previous >> 14);
            cosine[1] = (int)(current >> 14);

            for(int angle = 2; angle < 90; ++angle) {
               // Chebyshev recurrence cos((n)θ) = 2·cos(θ)·cos((n-1)θ) − cos((n-2)θ) with θ one
               // degree; the multiplier is 2·cos(1°) in 2^30 fixed point, so the product is
               // shifted back by 30. Only angles below 90 are computed this way to keep
               // accumulated rounding error small.
               long next = (current * 2147156574L >> 30) - previous;
               cosine[angle] = (int)(next >> 14);
               previous = current;
               current = next;
            }

            // Set exactly rather than computed, because the recurrence would leave a small nonzero
            // residue at 90 degrees.
            cosine[90] = 0;

            // Second quadrant mirrors the first with sign flipped: cos(90+a) = −cos(90−a).
            for(int angle = 89; angle > 0; --angle) {
               cosine[angle + 90] = -cosine[90 - angle];
            }

            // Forced to exactly −1.0 in 16.16 fixed point.
            cosine[180] = -65536;

            // Second half mirrors the first: cos(180+a) = cos(180−a).
            for(int angle = 179; angle > 0; --angle) {
               cosine[angle + 180] = cosine[180 - angle];
            }

            sinTable = new short[360];

            for(int angle = 0; angle < 360; ++angle) {
               // sin(a) = cos(a+270); the extra shift by 2 turns 16.16 values into 2^14 scale so
               // they fit in a short, e.g. sinTable[90] is 16384.
               sinTable[angle] = (short)(cosine[(angle + 270) % 360] >> 2);
            }
         }

         barX = 0;
         starPositions = new int[12];
         // Difficulty comes from option byte 3, which defaults to 0 when the record is missing or
         // malformed.
         difficulty = recordOptions[3];
         Menus.applyOptions();
         subScreen = 0;
         saveDirty = false;
         if (sinTable != null) {
            // Points on a circle, x packed into the high 16 bits and y into the low 16 bits
            for(int point = 0; point < 12; ++point) {
               // Twelve points spaced 30 degrees apart around a circle of radius 70 centred at
               // (64, 80).
               int sinIndex = point * 30;
               int cosIndex = (point * 30 + 90) % 360;
               // Scale 2^14 is removed by the shift, so point 0 packs x = 64 and y = 80 + 70 =
               // 150. x is not masked to 16 bits before shifting, so a negative x would still
               // occupy only the high half after the mask.
               starPositions[point] = 64 - (sinTable[sinIndex] * 70 >> 14) << 16 & ~0xffff | 80 + (sinTable[cosIndex] * 70 >> 14) & 0xffff;
            }
         }

         Controller.initMode(0);
         initialized = true;
         Screens.showScreen(0);
         titleActive = true;
      }

      sceneLoaded = false;
      gameActive = false;
      loadScreenActive = false;
      syncPending = false;
      loadingTextVisible = false;
      paused = false;
      Controller.resetScreen();
      Controller.resetInput();

      while(gameThread != null) {
         if (hideFlag) {
            hideFlag = false;
            boolean pauseAllowed = true;
            // Pausing on hide is not allowed on screens 3 and 5, on screen 2 unless cardState is
            // 0, or on other screens before a scene is loaded.
            if (screenId != 3 && screenId != 5) {
               if (screenId == 2) {
                  if (cardState != 0) {
                     pauseAllowed = false;
                  }
               } else if (!sceneLoaded) {
                  pauseAllowed = false;
               }
            } else {
               pauseAllowed = false;
            }

            if (pauseAllowed) {
               inputEnabled = false;
            }

            if (interactive && !dialogActive && !transitioning) {
               // Injects the key stored in shortTable[18] as a press; 20 is subtracted because
               // keyPressed adds the offset back.
               instance.keyPressed(shortTable[18] - 20);
            }

            if (inputEnabled && gameActive && !transitioning) {
               Engine.pauseGame();
            }
         }

         idleRequested = false;

         // Polls every 100 ms while hidden, and exits the thread if stopGame cleared gameThread
         // during the pause.
         while(paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if (gameThread == null) {
               return;
            }
         }

         if (showFlag) {
            showFlag = false;
            if (!transitioning) {
               inputEnabled = true;
            }

            Controller.resetInput();
            // Forces a synchronous repaint on the first frame after becoming visible again.
            syncPending = true;
            if (interactive && !dialogActive && !transitioning) {
               instance.keyPressed(shortTable[18] - 20);
            }
         }

         Screens.update();
         // Autosaves at most once every 3000 time units of currentTime.
         if (currentTime - lastSaveTime >= 3000L) {
            GameUtil.autoSave();
            lastSaveTime = currentTime;
         }

         // Events are replayed in arrival order; a release is only passed on if the key was
         // recorded as held, so stray releases are ignored.
         for(int queueIndex = 0; queueIndex < keyQueueSize; ++queueIndex) {
            int key = keyQueue[queueIndex];
            if (keyPressedFlags[queueIndex]) {
               keyHeld[key] = true;
               if (pendingCommand != 0) {
                  if (pendingCommand == 0) {
                     continue;
                  }

                  boolean handled;
                  // Bit 0 of pendingCommand lets two key actions scroll instead of reaching the
                  // normal handlers.
                  if ((pendingCommand & 1) == 1) {
                     if (Engine.isKeyAction(key, 131086)) {
                        Screens.scrollBy(4);
                        handled = true;
                     } else if (Engine.isKeyAction(key, 131088)) {
                        Screens.scrollBy(2);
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

               if (!Controller.handleKey(key, true)) {
                  if (!gameActive) {
                     if (!interactionLocked && !dialogActive && interactive && confirmPending && Engine.isKeyAction(key, 327704)) {
                        interactive = false;
                        GameUtil.switchState(1);
                        Controller.resetScreen();
                        Controller.resetInput();
                     }
                  } else if (!hasSelection) {
                     if (skipNextKey) {
                        skipNextKey = false;
                     } else if (!Screens.handleKey(key)) {
                        GameUtil.handleScreenKey(screenId, key);
                     }
                  }
               }
            } else if (keyHeld[key]) {
               keyHeld[key] = false;
               Controller.handleKey(key, false);
            }
         }

         // The queue is emptied after one pass; key callbacks arriving during processing can still
         // append before this reset and would be lost.
         keyQueueSize = 0;
         if (gameThread == null) {
            return;
         }

         if (pendingCommand != 0) {
            Engine.runCommand();
         }

         Menus.update();
         if (gameActive) {
            // When the scene ends, the teardown steps run in this order and transitioning blocks
            // the injected key and pause handling until it finishes.
            if (!Screens.isSceneActive()) {
               transitioning = true;
               if (gameThread == null) {
                  return;
               }

               shortTable[608] = 0;
               shortTable[564] = 0;
               Engine.leaveScreen(screenId);
               Screens.unloadScene();
               GameUtil.saveScreen(screenId);
               GameUtil.switchState(3);
               Engine.resetMode(1);
               GameUtil.releaseResources();
               Menus.clearState();
               sceneLoaded = false;
               gameActive = false;
               syncPending = false;
               Controller.resetScreen();
               Controller.resetInput();
               transitioning = false;
            }
         } else if (!Screens.isMenuActive()) {
            transitioning = true;
            if (gameThread == null) {
               return;
            }

            syncPending = false;
            gameActive = true;
            if (!sceneLoaded) {
               Controller.loadScene();
               Menus.clearState();
               sceneLoaded = true;
               Menus.startGame();
            } else if (promptText != null) {
               Painter.showPrompt(textX, textY, promptText, textWidth, textHeight, false, textWrap);
               pendingCommand = queuedCommand;
            }

            Controller.resetInput();
            transitioning = false;
         }

         if (gameThread == null) {
            return;
         }

         Engine.tick();
         if (syncPending) {
            instance.requestRepaint();

            // wait until the frame is painted and no key arrived meanwhile
            do {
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

         // Outside the game, after 10 seconds without input and an idle request from paint, the
         // thread sleeps up to 10 seconds or until a key wakes it. The time values are truncated
         // to int, so the comparison can misbehave when the millisecond clock wraps.
         if (!gameActive & idleRequested & lastActivityTime + 10000 < (int)System.currentTimeMillis()) {
            synchronized(frameLock) {
               try {
                  frameLock.wait(10000L);
               } catch (Exception interrupted) {
                  lastActivityTime = (int)System.currentTimeMillis();
               }
            }
         }
      }

   }

   public static void stopGame() {
      // Clearing gameThread is the stop signal; run() checks it at several points and returns.
      gameThread = null;
      Menus.shutdown();
   }
}
