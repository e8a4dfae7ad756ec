import javax.microedition.rms.RecordStore;

/**
 * Runs the game's MIDlet in MicroEmulator's headless host, with the system class loader so that
 * a test reads the game's own state, and presses keys through the canvas as the phone does.
 * Each test class runs in a JVM of its own (surefire reuseForks=false): the game's state is static.
 */
final class Phone {
    /**
     * Arrow, fire and soft keys use negative codes, as MIDP canvases report them. NUM0 is the
     * character '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, NUM0 = 48;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts GameMidlet and waits for its title. */
    /** The record store the MIDlet runs on: "memory", or "file" (kept under user.home). */
    static String recordStore = "memory";

    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // With the system class loader, MainCanvas as seen by the tests is the same class
                // the game runs.
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", recordStore, "GameMidlet"});
            }
        });
        // As a daemon, the host thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the title", new Condition() {
            public boolean holds() {
                // The title must be on screen and the game clock past 300 before any key is sent.
                return MainCanvas.titleActive && MainCanvas.loadScreenActive && MainCanvas.currentTime > 300;
            }
        });
    }

    /** Leaves the title for the main menu. */
    static void toMainMenu() {
        start();
        // NUM0 leaves the title. menuWindow is -1 until a menu window exists.
        press(NUM0);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return !MainCanvas.awaitingStart && MainCanvas.menuWindow != -1;
            }
        });
    }

    /** Plays from the main menu's first item into the street hub. */
    static void toHub() {
        toMainMenu();
        press(FIRE);
        waitFor("the street hub", new Condition() {
            public boolean holds() {
                // nextScene 0 means no scene change is pending.
                return MainCanvas.gameActive && MainCanvas.screenId == 1 && MainCanvas.nextScene == 0;
            }
        });
    }

    /** From the street through the building card and the level list into level 1's shop. */
    static void toLevel() {
        toHub();
        press(FIRE);
        press(FIRE);
        waitForScreen(8);
        press(FIRE);
        waitForScreen(2);
    }

    static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return MainCanvas.screenId == screen && MainCanvas.nextScene == 0 && !MainCanvas.loadScreenActive;
            }
        });
    }

    /** Sets the campaign's funds (money counter 4, saveData[4..7]). */
    static void setFunds(int amount) {
        GameLogic.encode(4, amount);
    }

    /** Picks a side of the open choice wheel (1 below, 2 left, 3 above, 4 right) and takes it. */
    static void choose(int side) {
        press(FIRE);
        // Side 1 is reached with no move. LEFT reaches side 2, LEFT then UP reaches side 3, and
        // RIGHT reaches side 4.
        if (side == 2 || side == 3) {
            press(LEFT);
        } else if (side == 4) {
            press(RIGHT);
        }
        if (side == 3) {
            press(UP);
        }
        press(FIRE);
    }

    static void waitForIdleChef() {
        waitFor("the chef's walks", new Condition() {
            public boolean holds() {
                return MainCanvas.queueSize == 0 && MainCanvas.targetSlot == -1 && !MainCanvas.cursorMoving;
            }
        });
    }

    static void waitForStation(final int row) {
        waitFor("station " + row + " to finish", new Condition() {
            public boolean holds() {
                // Each row takes 11 ints, starting at row × 11. The wait ends once field 9 is 0
                // and field 3 is not.
                return MainCanvas.stationRecords[row * 11 + 9] == 0 && MainCanvas.stationRecords[row * 11 + 3] != 0;
            }
        });
    }

    static void waitForFirstCustomer() {
        waitFor("the first customer", new Condition() {
            public boolean holds() {
                return !GameLogic.isNullEntry(0);
            }
        });
    }

    /** Moves the board cursor up to the customers' seats and left to the first (cell 18). */
    static void cursorToFirstSeat() {
        // At most 4 presses, so a cursor that never reaches cell 18 ends the loop instead of
        // spinning.
        for (int tries = 0; tries < 4 && MainCanvas.cursorSlot != 18; tries++) {
            press(MainCanvas.cursorSlot < 18 ? UP : LEFT);
        }
    }

    static void press(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        // The key is held for 120 ms between press and release, as a real press would be.
        sleep(120);
        MainCanvas.instance.keyReleased(keyCode);
        // The game thread may be held up (it runs the collector between scenes): wait until it
        // has taken the key from its queue, or has ended, then give it time to act on it.
        waitFor("the key to be taken", new Condition() {
            public boolean holds() {
                return MainCanvas.keyQueueSize == 0 || MainCanvas.gameThread == null;
            }
        });
        sleep(250);
    }

    static void waitFor(String what, Condition condition) {
        // Each wait has a 10-second limit, and the condition is polled every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The exception is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The labels of the nodes under the menu window, in order. */
    static String menuLabels() {
        // menuWindow and childIds hold node ids, and mapIndex turns each one into a uiNodes index.
        ItemSlot window = MainCanvas.uiNodes[GameHelper.mapIndex(MainCanvas.menuWindow)];
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < window.childCount; i++) {
            ItemSlot item = MainCanvas.uiNodes[GameHelper.mapIndex(window.childIds[i])];
            labels.append(i == 0 ? "" : "|").append(item.label);
        }
        return labels.toString();
    }

    /** The light level the Nokia UI stand-in was last given for light 0. */
    static int lights() throws Exception {
        // Reads a private static field by reflection, so renaming that field breaks this helper.
        java.lang.reflect.Field levels = Class.forName("com.nokia.mid.ui.DeviceControl").getDeclaredField("levels");
        levels.setAccessible(true);
        return ((int[]) levels.get(null))[0];
    }

    static int page() {
        // The top of the page stack is the page on show.
        return MainCanvas.pageStack[MainCanvas.pageStackTop];
    }

    static String focusedLabel() {
        return MainCanvas.uiNodes[GameHelper.mapIndex(MainCanvas.focusIndex)].label;
    }

    static byte[] record(String name) throws Exception {
        // With false, a missing store throws instead of being created empty.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // The whole save sits in record 1.
            return store.getRecord(1);
        } finally {
            // The store is closed even when getRecord throws.
            store.closeRecordStore();
        }
    }
}
