/*
 * Static game-engine routines that read and write shared MainCanvas fields rather than passing
 * state through arguments. Sprite groups are read from resource streams into MainCanvas.images;
 * each frame is re-encoded into an image, and transformed copies of it can follow in the next
 * slots. tickTimer turns the wall clock into a smoothed currentTime and a per-frame deltaTime.
 * updateGameState and updateGameTick then use that step to advance packed timers (elapsed in bits
 * 12-23, total in bits 0-11) and entry states. UI nodes are ItemSlot records in
 * MainCanvas.uiNodes, found through mapIndex, taken from a free stack by allocateSlot, moved by
 * the spring-and-snap step in updateSprite and searched by traceCollision, while the other methods
 * handle menu pages, text scroll stops, box-to-box cursor moves and drawing.
 */
import java.io.IOException;
import java.util.Random;

public class GameEngine {
    /**
     * Looks up the image slot for id through GameHelper.findSlot(id, 0); the image in that slot
     * must already have been loaded by loadSprites, since getHeight is called on it directly.
     */
    public static int frameHeight(int id) {
        return MainCanvas.images[GameHelper.findSlot(id, 0)].getHeight();
    }

    /**
     * Same lookup as frameHeight. drawScrollArrows uses this width as a vertical gap, and
     * drawStreetInfo uses it to place the card sprite.
     */
    public static int frameWidth(int id) {
        return MainCanvas.images[GameHelper.findSlot(id, 0)].getWidth();
    }

    /**
     * Loads the image group of one scene: shortTable[43 + sceneId] is the group's first image slot
     * and shortTable[44 + sceneId] is the slot after its last, so sceneId 2 reads shortTable[45]
     * and shortTable[46]. Only the first slot is checked for an existing image, so a group whose
     * first image is present is not read again. Read errors are swallowed, and any slots filled
     * before the error keep their images.
     */
    public static void loadSprites(int sceneId) {
        int imgId = MainCanvas.shortTable[sceneId + 43];
        // The palette table (palettes) is read once per run; a read failure leaves palettesLoaded
        // false so the next call tries again.
        if (!MainCanvas.palettesLoaded) {
            try {
                // Palette resource layout: one unsigned byte with the palette count, then for each
                // palette an unsigned length byte followed by length - 1 shorts.
                GameUtil.loadResource("p", 0L);
                MainCanvas.palettes = new short[MainCanvas.resourceStream.readUnsignedByte()][];
                for (int i = 0; i < MainCanvas.palettes.length; i++) {
                    MainCanvas.palettes[i] = new short[MainCanvas.resourceStream.readUnsignedByte()];
                    // Reading starts at index 1, so entry 0 of every palette stays 0, and a length
                    // byte of 0 or 1 reads no shorts.
                    for (int j = 1; j < MainCanvas.palettes[i].length; j++) {
                        MainCanvas.palettes[i][j] = MainCanvas.resourceStream.readShort();
                    }
                }
                MainCanvas.palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        // The early return comes after the palette step, so palettes are loaded even when the
        // scene's images are already present.
        if (MainCanvas.images[imgId] != null) {
            return;
        }
        try {
            // The resource "g" + sceneId holds the frames in slot order. Each readFrame call
            // consumes one base frame plus its variants and returns the next free slot, which
            // drives this loop until the group's end slot is reached.
            GameUtil.loadResource("g" + sceneId, 0L);
            while (imgId < MainCanvas.shortTable[43 + (sceneId + 1)]) {
                // refreshScreen runs the frame timer during the load, at most once per 50 ms of
                // wall time, so the timing state keeps moving while a large group is decoded.
                refreshScreen(2, imgId);
                imgId = readFrame(imgId);
            }
            GameLogic.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one frame record from MainCanvas.resourceStream, which loadSprites has opened, and
     * stores the decoded image in images[slot]. The record holds an unsigned short width, an
     * unsigned short height, a palette byte, the pixel bytes, a variant byte whose low 4 bits
     * count the variants, and that many variant codes. GameUtils.encodePng leaves its output at
     * the start of imageBuffer with the length in pngLength, which GameHelper.loadImage then
     * decodes.
     */
    private static int readFrame(int slot) {
        try {
            MainCanvas.imageWidth = MainCanvas.resourceStream.readUnsignedShort();
            MainCanvas.imageHeight = MainCanvas.resourceStream.readUnsignedShort();
            MainCanvas.framePalette = MainCanvas.resourceStream.readUnsignedByte();
            // Palette 255 means 4 bytes per pixel and any other value means 1 byte per pixel. A 10
            // x 8 frame therefore takes 80 bytes with palette 3 and 320 bytes with palette 255.
            int imageBytes = (MainCanvas.framePalette == 255 ? MainCanvas.imageWidth << 2 : MainCanvas.imageWidth) * MainCanvas.imageHeight;
            // The raw pixels go at the back of imageBuffer and end at index 10433 (for 80 bytes,
            // destOffset is 10354). This leaves the front of the buffer for the encoded image,
            // which loadImage reads from offset 0.
            int destOffset = 10435 - imageBytes - 1;
            readFully(destOffset, imageBytes, MainCanvas.imageBuffer);
            MainCanvas.frameRotated = false;
            MainCanvas.frameDataStart = destOffset;
            // frameDataStart tells the copy routines and later encodes where the pixels sit.
            // rawPixels holds the same bytes starting at index 0, ready for the restore loop
            // below.
            for (int i = 0; i < imageBytes; i++) {
                MainCanvas.rawPixels[i] = MainCanvas.imageBuffer[destOffset + i];
            }
            GameUtils.encodePng(destOffset);
            MainCanvas.images[slot] = GameHelper.loadImage(MainCanvas.imageBuffer, 0, MainCanvas.pngLength);
            // Only the low 4 bits count variants, so at most 15 variant codes follow; the high
            // bits are ignored here.
            int variantCode = MainCanvas.resourceStream.readByte();
            int variantCount = variantCode & 15;
            if (variantCount > 0) {
                int[] variants = new int[variantCount];
                for (int i = 0; i < variantCount; i++) {
                    variants[i] = MainCanvas.resourceStream.readByte();
                }
                for (int k = 0; k < variantCount; k++) {
                    int variant = variants[k];
                    // restore the untransformed image data before applying the next variant
                    for (int j = 0; j < imageBytes; j++) {
                        MainCanvas.imageBuffer[MainCanvas.frameDataStart + j] = MainCanvas.rawPixels[j];
                    }
                    // Codes 1 to 7 each pick copyPixelsRotated or copyPixelsNormal with a pair of
                    // boolean arguments. Any other code skips the transform, so that variant is
                    // encoded from the restored untransformed pixels.
                    switch (variant) {
                        case 1:
                            GameUtils.copyPixelsRotated(true, false);
                            break;
                        case 2:
                            GameUtils.copyPixelsNormal(true, true);
                            break;
                        case 3:
                            GameUtils.copyPixelsRotated(false, true);
                            break;
                        case 4:
                            GameUtils.copyPixelsNormal(true, false);
                            break;
                        case 5:
                            GameUtils.copyPixelsNormal(false, true);
                            break;
                        case 6:
                            GameUtils.copyPixelsRotated(false, false);
                            break;
                        case 7:
                            GameUtils.copyPixelsRotated(true, true);
                            break;
                    }
                    GameUtils.encodePng(MainCanvas.frameDataStart);
                    // Each variant is stored in the slot after the base image, and slot moves on
                    // one per variant, so variants fill consecutive slots.
                    MainCanvas.images[slot + 1] = GameHelper.loadImage(MainCanvas.imageBuffer, 0, MainCanvas.pngLength);
                    // imageVariants[s] holds the code of the image in slot s + 1, and the entry at
                    // the last variant's slot is set to 15. For example, base slot 10 with codes 2
                    // and 5 fills images 11 and 12 and sets imageVariants[10] = 2,
                    // imageVariants[11] = 5 and imageVariants[12] = 15, then returns 13. With no
                    // variants the method returns 11 and leaves imageVariants alone.
                    MainCanvas.imageVariants[slot] = variants[k];
                    slot++;
                }
                MainCanvas.imageVariants[slot] = 15;
            }
        } catch (Exception e) {
        }
        // The returned slot is one past the last image written, so the caller's loop goes on to
        // the next free slot; on any read error the catch still returns slot + 1.
        return slot + 1;
    }

    /**
     * Advances the frame clock once per call. frameTimes keeps the last four elapsed-time samples,
     * and frameDelta is the mean interval across the valid ones. currentTime moves ahead by that
     * expected frame length, then closes a quarter of the remaining gap to the real elapsed time.
     * deltaTime is the resulting change in currentTime, the step that the update methods use.
     */
    public static void tickTimer() {
        MainCanvas.frameCount++;
        MainCanvas.previousTime = MainCanvas.currentTime;
        MainCanvas.elapsedTime = ((int) System.currentTimeMillis()) - MainCanvas.startTime;
        int timeInc = MainCanvas.elapsedTime - MainCanvas.previousTime;
        // Shifts the sample window down by one so index 3 can take the newest sample.
        for (int i = 0; i < 3; i++) {
            MainCanvas.frameTimes[i] = MainCanvas.frameTimes[i + 1];
        }
        MainCanvas.frameTimes[3] = MainCanvas.elapsedTime;
        if (MainCanvas.sampleCount < 4) {
            MainCanvas.sampleCount++;
        }
        if (MainCanvas.sampleCount > 1) {
            // 4 - sampleCount picks the oldest valid sample: with samples 0, 50, 100 and 150 ms
            // and sampleCount 4, the mean is (150 - 0) / 3 = 50.
            MainCanvas.frameDelta = (MainCanvas.elapsedTime - MainCanvas.frameTimes[4 - MainCanvas.sampleCount]) / (MainCanvas.sampleCount - 1);
        } else {
            MainCanvas.frameDelta = 0;
        }
        MainCanvas.deltaTime = MainCanvas.currentTime;
        // Continuing that example with currentTime 95: 95 + 50 = 145, then (150 - 145) >> 2 = 1
        // makes it 146, so deltaTime is 51.
        MainCanvas.currentTime += MainCanvas.frameDelta;
        MainCanvas.currentTime += (MainCanvas.elapsedTime - MainCanvas.currentTime) >> 2;
        MainCanvas.deltaTime = MainCanvas.currentTime - MainCanvas.deltaTime;
        // timeInc compares the raw clock with the previous smoothed time. A jump of more than 2
        // seconds either way replaces the step with a fixed 10 ms, so the jump does not carry into
        // animations.
        if (timeInc < -2000 || timeInc > 2000) {
            MainCanvas.deltaTime = 10;
        }
        // The quarter-gap correction can pull currentTime back, which would otherwise give a
        // negative step.
        if (MainCanvas.deltaTime < 0) {
            MainCanvas.deltaTime = 0;
        }
        // totalTime grows only while running is set, so it leaves out every frame in which running
        // is false.
        if (MainCanvas.running) {
            MainCanvas.totalTime += MainCanvas.deltaTime;
        }
        // blinkOn flips once more than 300 ms of smoothed time have passed since the last flip,
        // and drawing code reads it as a shared blink phase.
        if (MainCanvas.currentTime - MainCanvas.lastBlinkTime > 300) {
            MainCanvas.blinkOn = !MainCanvas.blinkOn;
            MainCanvas.lastBlinkTime = MainCanvas.currentTime;
        }
    }

    /**
     * Runs tickTimer at most once per 50 ms of wall-clock time, or at once when the clock has gone
     * backwards and the gap is negative. With code 5 the tick runs without
     * GameLogic.stopAndCollect and GameLogic.resetFlags. Other codes call resetFlags on each tick,
     * and call stopAndCollect when more than 50 ms of smoothed time have passed since its last
     * call.
     */
    public static void refreshScreen(int code, int progress) {
        long gap = System.currentTimeMillis() - MainCanvas.lastTickTime;
        if (gap < 0 || gap >= 50) {
            // Returning here leaves lastTickTime unchanged, so once gameActive is set the next
            // call ticks straight away.
            if (!MainCanvas.gameActive) {
                return;
            }
            tickTimer();
            if (code != 5) {
                if (MainCanvas.currentTime - MainCanvas.lastCheckTime > 50) {
                    GameLogic.stopAndCollect();
                    MainCanvas.lastCheckTime = MainCanvas.currentTime;
                }
                GameLogic.resetFlags();
            }
            MainCanvas.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * A stream read can return fewer bytes than asked for, so this loops, moving offset forward
     * and shrinking len by each count until len bytes have arrived.
     */
    public static void readFully(int offset, int len, byte[] buffer) throws IOException {
        while (len > 0) {
            int read = MainCanvas.resourceStream.read(buffer, offset, len);
            offset += read;
            len -= read;
        }
    }

    /**
     * Per-frame update for menu state. It returns true after setting syncPending, or false when
     * the screen is being left. While exiting, the exit work runs once and only when not paused:
     * key code shortTable[18] - 20 goes to keyPressed, the display is refreshed, GameUtils.initAll
     * runs, and exitHandled then prevents a repeat. Otherwise the two packed timers advance by
     * deltaTime and the entries pendingSlot, 0 and overlaySlot are updated.
     */
    public static boolean updateGameState() {
        if (MainCanvas.exiting) {
            if (!MainCanvas.exitHandled && !MainCanvas.paused) {
                MainCanvas.instance.keyPressed(MainCanvas.shortTable[18] - 20);
                GameUtil.refreshDisplay();
                GameUtils.initAll();
                MainCanvas.exitHandled = true;
            }
            MainCanvas.syncPending = true;
            return true;
        }
        if (MainCanvas.leaveScreen) {
            // Leaving reports the top page id (or 0 when no valid page is open) to onStateChange
            // with arguments 1, 1, and returns false without setting syncPending.
            GameScreen.onStateChange(MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0, 1, 1);
            return false;
        }
        // type is the page on top of pageStack when selectionValid is set and a page is open,
        // otherwise 0.
        int type = MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0;
        if (MainCanvas.transitionTimer != 0) {
            MainCanvas.transitionTimer = GameLogic.addClamped(MainCanvas.transitionTimer, MainCanvas.deltaTime);
            // A timer clears once elapsed * 100 / total reaches 100. With a total of 300, elapsed
            // 297 gives 99 and the timer stays; elapsed 300 gives 100 and the timer is cleared.
            int elapsed = (MainCanvas.transitionTimer >> 12) & 4095;
            int total = MainCanvas.transitionTimer & 4095;
            if ((elapsed * 100) / total == 100) {
                MainCanvas.transitionTimer = 0;
            }
        }
        if (MainCanvas.effectTimer != 0) {
            MainCanvas.effectTimer = GameLogic.addClamped(MainCanvas.effectTimer, MainCanvas.deltaTime);
            int elapsed = (MainCanvas.effectTimer >> 12) & 4095;
            int total = MainCanvas.effectTimer & 4095;
            if ((elapsed * 100) / total == 100) {
                MainCanvas.effectTimer = 0;
            }
        }
        // Page type 6 makes soft key 0 visible; other types leave the soft keys as they are.
        switch (type) {
            case 6:
                GameHelper.setSoftKeyVisible(0, true);
                break;
        }
        GameHelper.updateEntryState(MainCanvas.pendingSlot, MainCanvas.deltaTime);
        GameHelper.updateEntryState(0, MainCanvas.deltaTime);
        GameHelper.updateEntryState(MainCanvas.overlaySlot, MainCanvas.deltaTime);
        MainCanvas.syncPending = true;
        return true;
    }

    /**
     * Builds the page on top of pageStack from its record in shortTable. shortTable[543 + type]
     * gives idx, an offset into the page records that start at shortTable[503]. In a record, [idx]
     * is the entry type with bit 15 masked off, [idx + 1] is the title text id, and the fields
     * from [idx + 2] on depend on the type: type 0 lists item ids, and type 1 holds a text kind
     * and a text id.
     */
    public static void buildPage() {
        int type = MainCanvas.pageStack[MainCanvas.pageStackTop];
        short idx = MainCanvas.shortTable[type + 543];
        // & -32769 clears only bit 15, so a flag stored there does not change the type value:
        // 0x8001 becomes 1.
        MainCanvas.entryType = (short) (MainCanvas.shortTable[503 + idx] & -32769);
        MainCanvas.titleTextId = MainCanvas.shortTable[503 + (idx + 1)];
        MainCanvas.entryCount = 0;
        MainCanvas.topIndex = 0;
        GameScreen.setPendingCommand(0, false);
        int itemH = GameUtil.getFontHeight(1024);
        // Counts the rows of font-1024 height that fit in 159 pixels after two font-0 lines and 14
        // pixels: with both font heights 12, (159 - 12 - 26) / 12 = 10 rows.
        MainCanvas.visibleRows = (159 - GameUtil.getFontHeight(0) - (14 + GameUtil.getFontHeight(0))) / itemH;
        if (MainCanvas.topIndex > MainCanvas.rowCount) {
            MainCanvas.topIndex = MainCanvas.rowCount;
        }
        // With topIndex reset to 0 above, this sets topIndex to rowCount - visibleRows + 1
        // whenever rowCount is at least visibleRows; for example, rowCount 15 and visibleRows 10
        // give 6.
        if (MainCanvas.topIndex <= MainCanvas.rowCount - MainCanvas.visibleRows) {
            MainCanvas.topIndex = (MainCanvas.rowCount - MainCanvas.visibleRows) + 1;
        }
        if (MainCanvas.entryType == 0) {
            // [idx + 2] is the entry count and the ids start at [idx + 3]. Ids of -1 are left out,
            // and so are items whose third field in the 4-short item table at shortTable[550]
            // equals 2, so entryCount can end below the record's count.
            for (int k = 3; k < MainCanvas.shortTable[503 + (idx + 2)] + 3; k++) {
                short entry = MainCanvas.shortTable[503 + (idx + k)];
                if (entry != -1 && MainCanvas.shortTable[550 + (entry * 4 + 2)] != 2) {
                    MainCanvas.entryList[MainCanvas.entryCount] = entry;
                    MainCanvas.entryCount++;
                }
            }
        } else if (MainCanvas.entryType == 1) {
            String text = "";
            short textKind = MainCanvas.shortTable[503 + (idx + 2)];
            short textId = MainCanvas.shortTable[503 + (idx + 3)];
            // Only text kind 1 yields text. Other kinds leave pendingText empty but still count
            // one entry. Page type 3 gets texts[91] appended after a blank line.
            switch (textKind) {
                case 1:
                    text = MainCanvas.texts[textId];
                    if (type == 3) {
                        text = text + "\n\n" + MainCanvas.texts[91];
                        break;
                    }
                    break;
            }
            MainCanvas.pendingText = text;
            MainCanvas.entryCount++;
        }
        // onStateChange gets arguments 0, 0 here, whereas updateGameState sends 1, 1 when a screen
        // is left.
        if (!MainCanvas.exiting && !MainCanvas.paused) {
            GameScreen.onStateChange(type, 0, 0);
        }
        if (MainCanvas.entryType == 0) {
            int imgH = GameUtil.getFontHeight(1024);
            int txtH = GameUtil.getFontHeight(0);
        }
    }

    /**
     * Returns a state code, with the checks in priority order: -1 before initialization, 2 while
     * paused, 8 or 7 (depending on sceneActive) when no page is open, and 5 when a page is open.
     */
    public static int stateCode() {
        if (!MainCanvas.initialized) {
            return -1;
        }
        if (MainCanvas.paused) {
            return 2;
        }
        // A page stack index below 0 means no menu page is open.
        if (MainCanvas.pageStackTop < 0) {
            return MainCanvas.sceneActive ? 8 : 7;
        }
        return 5;
    }

    /**
     * Draws the up and down scroll arrows with sprite frame 48, or frame 9 when a scene menu is
     * active. While a scene is active and running, the arrow x and the two y values come from the
     * text box. Otherwise they come from the top page: page 0 places them around pendingSlot's
     * bounds, and other pages at the text box's right edge. arrowX starts at -100, so when no
     * branch sets it (page 0 with no pending slot) the arrows land left of the screen.
     */
    public static void drawScrollArrows(boolean showTop, boolean showBottom) {
        if (MainCanvas.hideScrollArrows) {
            return;
        }
        int arrowX = -100;
        int topY = 0;
        int bottomY = 1;
        int frameId = 48;
        if (MainCanvas.sceneActive && GameHelper.isMenuActive()) {
            frameId = 9;
        }
        // sceneActive is already true inside this test, so the branch needs only sceneActive and
        // running.
        if (MainCanvas.sceneActive && (MainCanvas.running || !MainCanvas.sceneActive)) {
            if (isScrollable() && MainCanvas.pageStackTop != -1) {
                // Scrollable text puts the arrows 15 pixels right of the box, held at x 127 so
                // they stay on the 128-pixel-wide screen.
                arrowX = MainCanvas.textBoxX + MainCanvas.textBoxW + 15;
                if (arrowX >= 128) {
                    arrowX = 127;
                }
            } else if (GameHelper.isMenuActive()) {
                arrowX = MainCanvas.textBoxX + ((MainCanvas.textBoxW + 14) >> 1);
            } else {
                arrowX = MainCanvas.textBoxX + MainCanvas.textBoxW;
            }
            if (GameHelper.isMenuActive()) {
                // In a menu the arrows sit outside the box, spaced from it by the sprite's width.
                topY = MainCanvas.textBoxY - frameWidth(frameId);
                bottomY = MainCanvas.textBoxY + MainCanvas.textBoxH + frameWidth(frameId);
            } else {
                topY = MainCanvas.textBoxY;
                bottomY = topY + MainCanvas.textBoxH;
            }
            if (MainCanvas.screenId == 15) {
                arrowX = 128;
                topY = MainCanvas.textBoxY;
                bottomY = topY + MainCanvas.textBoxH;
            }
        } else {
            int type = MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0;
            switch (type) {
                case 0:
                    if (MainCanvas.pendingSlot != -1) {
                        GameUtil.computeBounds(MainCanvas.pendingSlot);
                        // Arrow x is the horizontal centre of the slot's bounds plus 7. The top
                        // arrow sits 17 pixels above the top bound, and the bottom one 17 pixels
                        // below the smaller of the bottom bound and the node height; both are
                        // shifted by accumulateOffset.
                        arrowX = ((MainCanvas.boundsMinX + MainCanvas.boundsMaxX) >> 1) + 7;
                        topY = (GameUtils.accumulateOffset(MainCanvas.pendingSlot, 0) + MainCanvas.boundsMinY) - 17;
                        bottomY = GameUtils.accumulateOffset(MainCanvas.pendingSlot, 0) + GameUtil.min(MainCanvas.boundsMaxY, GameScreen.getNodeHeight(MainCanvas.pendingSlot)) + 17;
                        break;
                    }
                    break;
                default:
                    arrowX = 128;
                    topY = MainCanvas.textBoxY;
                    bottomY = topY + MainCanvas.textBoxH;
                    break;
            }
        }
        if (showTop) {
            GameScreen.drawSprite(frameId, arrowX, topY, 24, 3);
        }
        if (showBottom) {
            GameScreen.drawSprite(frameId, arrowX, bottomY, 40, 1);
        }
    }

    // Rounds range to the nearest multiple of iValue.
    private static int roundToMultiple(int value, int step) {
        // For negative value this yields a remainder in [0, step), so rounding behaves the same
        // on both sides of zero; step must be nonzero.
        int remainder = value >= 0 ? value % step : value - (step * (((value + 1) / step) - 1));
        // Ties round up: with step 10, value 15 gives remainder 5, 10 is not below 10, so the
        // result is 20; value 14 gives 10.
        if ((remainder * 2) < step) {
            // Negative values round the same way. Value -7 with step 10 gives (-7 + 1) / 10 - 1 =
            // -1, so the remainder is -7 + 10 = 3; since 6 < 10 the result is -10. Value -3 gives
            // remainder 7 and returns 0.
            return value - remainder;
        }
        return (value - remainder) + step;
    }

    /**
     * Converts a node id to its index in uiNodes through slotIndexById, where -1 marks an unused
     * id; allocateSlot relies on that. Ids of 250 and above fold into 1..249 by (id % 249) + 1:
     * 250 gives 2, 498 gives 1 and 499 gives 2, so several ids share one table entry.
     */
    public static int mapIndex(int input) {
        if (input >= 250) {
            input = (input % 249) + 1;
        }
        return MainCanvas.slotIndexById[input];
    }

    /**
     * Searches the children of node id for the one best reached by moving from point (x, y) in
     * direction (dx, dy). Children that lack any of the required flags are searched recursively as
     * containers. best is the score to beat, and the updated best is returned, while the winning
     * id is left in MainCanvas.bestTargetId. Nodes with id ignoreId, and those that
     * GameLogic.isSpecialType accepts, are skipped.
     */
    public static int traceCollision(int id, int x, int y, int dx, int dy, int flags, int best) {
        ItemSlot entry = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
        for (int k = 0; k < entry.childCount; k++) {
            ItemSlot targetEntry = MainCanvas.uiNodes[GameHelper.mapIndex(entry.childIds[k])];
            if (targetEntry.id != MainCanvas.ignoreId && !GameLogic.isSpecialType(targetEntry.id)) {
                int ox = targetEntry.x;
                int oy = targetEntry.y;
                int ow = targetEntry.width;
                int oh = targetEntry.height;
                int rightX = ox + ow;
                int centerX = ox + (ow >> 1);
                int centerY = oy + (oh >> 1);
                // A child missing some required flag is searched as a container. The point is
                // moved into its local coordinates plus the bound on the side the motion enters,
                // and that side is chosen by the larger motion component.
                if ((targetEntry.flags & flags) != flags) {
                    GameUtil.computeBounds(targetEntry.id);
                    int offsetX = 0;
                    int offsetY = 0;
                    if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                        if (dy > 0) {
                            offsetY += MainCanvas.boundsMinY;
                        } else {
                            offsetY += MainCanvas.boundsMaxY;
                        }
                    } else if (dx > 0) {
                        offsetX += MainCanvas.boundsMinX;
                    } else {
                        offsetX += MainCanvas.boundsMaxX;
                    }
                    best = traceCollision(targetEntry.id, (x - ox) + offsetX, (y - oy) + offsetY, dx, dy, flags, best);
                } else {
                    // The candidate's diagonals through its corners split the plane into four
                    // sectors, and sign1 and sign2 tell which sector holds the point relative to
                    // the centre. The point counts only if the motion heads into the child from
                    // that side: a point at smaller y needs dy > 0, at larger y dy < 0, at smaller
                    // x dx > 0, and at larger x dx < 0.
                    int relX = x - centerX;
                    int relY = y - centerY;
                    if (relX != 0 || relY != 0) {
                        int edgeX = rightX - centerX;
                        int edgeY = oy - centerY;
                        boolean sign1 = (edgeX * relY) < (edgeY * relX);
                        boolean sign2 = (edgeX * relY) < ((-edgeY) * relX);
                        boolean inSide = false;
                        if (sign1 && sign2) {
                            inSide = dy > 0;
                        } else if (!sign1 && !sign2) {
                            inSide = dy < 0;
                        } else if (sign1 && !sign2) {
                            inSide = dx > 0;
                        } else if (!sign1 && sign2) {
                            inSide = dx < 0;
                        }
                        if (inSide) {
                            int toChildX = -relX;
                            int toChildY = -relY;
                            int lengthSq = (toChildX * toChildX) + (toChildY * toChildY);
                            if (lengthSq != 0) {
                                // The score is the dot product of the direction with the vector to
                                // the child's centre, shifted left 8 and divided by that vector's
                                // squared length, so nearer and better-aligned children score
                                // higher. With direction (1, 0), a child 10 pixels away scores
                                // 2560 / 100 = 25 and one 20 pixels away scores 5120 / 400 = 12.
                                int score = (((toChildX * dx) + (toChildY * dy)) << 8) / lengthSq;
                                if (score >= 0 && score > best) {
                                    best = score;
                                    MainCanvas.bestTargetId = targetEntry.id;
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Turns a node's interpolated scroll position into an entry value between getEntryValue(id, 1)
     * and getEntryValue(id, 2), dividing by motionState[24] and rounding to the nearest unit. A
     * nonzero getEntryValue(id, 4) selects the y axis (motionState[1] and [3]); otherwise x is
     * used ([0] and [2]). For the slider built by addSliderOption, motionState[24] is 288, so a
     * position of 2304 gives (2304 + 144) / 288 = 8. motionState[24] is read before the null
     * checks, so the node must already have its motion state.
     */
    public static int computeAnimOffset(int id) {
        ItemSlot entry = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
        int base = GameLogic.getEntryValue(id, 1);
        int top = GameLogic.getEntryValue(id, 2);
        int segCount = entry.motionState[24];
        int delta;
        if (GameLogic.getEntryValue(id, 4) != 0) {
            // root is the same node as entry, fetched again through mapIndex.
            ItemSlot root = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
            int pos;
            if (root.motionState == null) {
                pos = 0;
            } else {
                // tickAccumulator is taken out of 16 steps and scaled to 0..256, e.g. phase 8 gives
                // 128, an even blend of current and previous position.
                long weight = ((long) MainCanvas.tickAccumulator << 8) / 16L;
                pos = (int) (root.motionState[1] * weight + root.motionState[3] * (256L - weight) >> 8);
            }
            delta = (pos + (segCount >> 1)) / segCount;
        } else {
            ItemSlot root = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
            int pos;
            if (root.motionState == null) {
                pos = 0;
            } else {
                long weight = ((long) MainCanvas.tickAccumulator << 8) / 16L;
                pos = (int) (root.motionState[0] * weight + root.motionState[2] * (256L - weight) >> 8);
            }
            delta = (pos + (segCount >> 1)) / segCount;
        }
        // The result is held between base and top, so positions past either end report that end's
        // value.
        int result = delta + base;
        if (result < base) {
            result = base;
        } else if (result > top) {
            result = top;
        }
        return result;
    }

    /**
     * Marks node id for removal: removalStart -2 makes pollPending remove it on its next pass
     * whatever the delay, and GameUtils.propagateState(id, 4) runs right away.
     */
    public static void scheduleRemoval(int id) {
        ItemSlot entry = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
        entry.removalDelay = -2;
        entry.removalStart = -2;
        GameUtils.propagateState(id, 4);
    }

    /**
     * Takes the last index from freeStack (freeCount must be above 0) and resets that uiNodes
     * record as a new node of boxType under parentId. A node with parent -1 gets id 0; any other
     * node gets the next nextId that mapIndex reports unused, and GameLogic.setSlotValue writes
     * the id-to-slot link. The box type becomes refIds[0], which getSlotValue(id, 0) reads back.
     * The node is appended to the parent's childIds, and event 1024 is sent once it is linked.
     */
    public static ItemSlot allocateSlot(int boxType, int parentId) {
        boolean noParent = parentId == -1;
        int slot = MainCanvas.freeStack[MainCanvas.freeCount - 1];
        MainCanvas.freeCount--;
        ItemSlot entry = MainCanvas.uiNodes[slot];
        entry.isFree = false;
        if (noParent) {
            entry.id = 0;
        } else {
            // Because mapIndex folds ids of 250 and above, an id is also skipped when the id it
            // folds onto is in use.
            do {
                MainCanvas.nextId++;
            } while (mapIndex(MainCanvas.nextId) != -1);
            entry.id = MainCanvas.nextId;
        }
        GameLogic.setSlotValue(entry.id, slot);
        entry.parentId = parentId;
        entry.refIds = null;
        entry.refCount = 0;
        entry.linkIds = null;
        entry.linkCount = 0;
        // refIds was cleared just above, so this test holds, and growArray supplies a fresh array
        // before the box type is stored.
        if (entry.refIds == null || entry.refCount >= entry.refIds.length) {
            entry.refIds = GameUtils.growArray(entry.refIds);
        }
        entry.refIds[entry.refCount] = boxType;
        entry.refCount++;
        entry.kind = 0;
        entry.extras = null;
        entry.priority = 0;
        entry.x = 0;
        entry.y = 0;
        entry.height = 0;
        entry.width = 0;
        entry.removalDelay = 0;
        entry.flags = 831;
        entry.eventMask = 12520575;
        // removalStart -1 keeps pollPending from removing the node until a removal is scheduled.
        entry.removalStart = -1;
        entry.motionState = null;
        entry.level = 0;
        entry.childIds = null;
        entry.childCount = 0;
        entry.eventTimes = new int[24];
        MainCanvas.spriteCount++;
        // mode starts at -1 and is then set to 0 through GameUtils.setMode rather than directly.
        entry.mode = -1;
        GameUtils.setMode(entry.id, 0);
        if (parentId != -1) {
            ItemSlot parent = MainCanvas.uiNodes[GameHelper.mapIndex(parentId)];
            ItemSlot child = MainCanvas.uiNodes[GameHelper.mapIndex(entry.id)];
            child.parentId = parent.id;
            if (parent.childIds == null || parent.childCount >= parent.childIds.length) {
                parent.childIds = GameUtils.growArray(parent.childIds);
            }
            parent.childIds[parent.childCount] = child.id;
            parent.childCount++;
        }
        GameScreen.sendEvent(entry.id, 1024);
        return entry;
    }

    /**
     * Returns the node's mode, which drawBox passes on as the drawing style; id -1 gives -1.
     */
    public static int getSlotLayer(int id) {
        if (id == -1) {
            return -1;
        }
        return MainCanvas.uiNodes[GameHelper.mapIndex(id)].mode;
    }

    /**
     * Id -1 stands for no node and gives width 0.
     */
    public static int getNodeWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return MainCanvas.uiNodes[GameHelper.mapIndex(id)].width;
    }

    /**
     * Reads refIds[index], or 0 when the node has no refIds or fewer than index + 1 entries. Index
     * 0 holds the box type set by allocateSlot, and drawBox reads index 3 as a packed slide
     * animation.
     */
    public static int getSlotValue(int id, int index) {
        if (MainCanvas.uiNodes[GameHelper.mapIndex(id)].refIds != null && MainCanvas.uiNodes[GameHelper.mapIndex(id)].refCount > index) {
            return MainCanvas.uiNodes[GameHelper.mapIndex(id)].refIds[index];
        }
        return 0;
    }

    /**
     * Removes at most one node per call, the first in slot order whose removal is due, through
     * GameUtils.removeObject(id, false).
     */
    public static void pollPending() {
        for (int i = 0; i < 250; i++) {
            ItemSlot entry = MainCanvas.uiNodes[i];
            // A slot with removalStart -1 is never removed here; removal happens once its cooldown
            // has passed or it is marked -2.
            if (!entry.isFree && entry.removalStart != -1 && (MainCanvas.currentTime - entry.removalStart >= entry.removalDelay || entry.removalStart == -2)) {
                GameUtils.removeObject(entry.id, false);
                return;
            }
        }
    }

    /**
     * One physics step for a node, then, recursively, for each child. Positions in motionState are
     * 8.8 fixed point: [0],[1] hold the current position and [2],[3] the previous one, so velocity
     * is their difference. Several terms add forces: a spring toward the target ([6],[7] minus
     * [4],[5]), a follow term for overflow past the limits, grid snapping (mode in [21]) and an
     * explicit target ([28],[29]). Each is weighted and summed into a clamped acceleration.
     * Friction then damps the velocity, and the step is trimmed so the node does not pass its
     * balance point.
     */
    public static void updateSprite(ItemSlot entry) {
        if (entry.motionState != null) {
            int posX = entry.motionState[0];
            int posY = entry.motionState[1];
            int targetX = entry.motionState[6];
            int targetY = entry.motionState[7];
            int baseTargetX = entry.motionState[4];
            int baseTargetY = entry.motionState[5];
            int minLimitX = entry.motionState[9];
            int maxLimitX = entry.motionState[8];
            int minLimitY = entry.motionState[11];
            int maxLimitY = entry.motionState[10];
            int prevX = entry.motionState[2];
            int prevY = entry.motionState[3];
            int snapToX = entry.motionState[28];
            int snapToY = entry.motionState[29];
            int springX = entry.motionState[12];
            int springY = entry.motionState[13];
            int followX = entry.motionState[14];
            int followY = entry.motionState[15];
            int frictionX = entry.motionState[16];
            int frictionY = entry.motionState[17];
            int frictionScale = entry.motionState[18];
            int snapWeightX = entry.motionState[22];
            int snapWeightY = entry.motionState[23];
            int snappedCell = entry.motionState[27];
            int anchorX = entry.motionState[30] << 8;
            int anchorY = entry.motionState[31] << 8;
            // Flag 256 enables the x follow term and flag 512 the y term; when a term is disabled
            // its overflow is zeroed so it adds no force.
            boolean followYEnabled = (entry.flags & 512) != 0;
            boolean followXEnabled = (entry.flags & 256) != 0;
            int startX = posX;
            int startY = posY;
            int pullX = targetX - baseTargetX;
            int pullY = targetY - baseTargetY;
            // computeOverflow and clampToRange give the displacements used by the follow terms on
            // x and y.
            int followOffsetX = GameHelper.computeOverflow(entry, posX);
            int followOffsetY = GameUtils.clampToRange(entry, posY);
            if (!followYEnabled) {
                followOffsetY = 0;
            }
            if (!followXEnabled) {
                followOffsetX = 0;
            }
            int velX = posX - prevX;
            int velY = posY - prevY;
            long forceFollowY = followY * followOffsetY;
            long forceSpringY = springY * pullY;
            long forceFollowX = followX * followOffsetX;
            long forceSpringX = springX * pullX;
            int snapMode = entry.motionState[21];
            int snapDX = 0;
            int snapDY = 0;
            if (snapMode != 0) {
                int gridY = entry.motionState[26];
                int gridX = entry.motionState[25];
                // frictionX and frictionY must be nonzero whenever a snap mode is set, since they
                // divide here. Example: velocity 1024 (4 pixels per tick) with friction 256 leaves
                // rest 768, and 768 * 768 / 256 = 2304, halved to 1152, which is 4.5 pixels still
                // to travel.
                long restX = velX - (long) (velX == 0 ? 0 : velX < 0 ? -1 : 1) * frictionX;
                long restY = velY - (long) (velY == 0 ? 0 : velY < 0 ? -1 : 1) * frictionY;
                // distance still travelled before friction stops the motion
                long brakeX = (velX == 0 ? 0 : velX < 0 ? -1 : 1) * (restX * restX / frictionX) >> 1;
                long brakeY = (velY == 0 ? 0 : velY < 0 ? -1 : 1) * (restY * restY / frictionY) >> 1;
                int biasX = 0;
                int biasY = 0;
                // The bias pushes the probe toward the anchor by the amount in motionState 32 and 33.
                if (posX - anchorX > 0) {
                    biasX = -entry.motionState[32] << 8;
                }
                if (posX - anchorX < 0) {
                    biasX = entry.motionState[32] << 8;
                }
                if (posY - anchorY > 0) {
                    biasY = -entry.motionState[33] << 8;
                }
                if (posY - anchorY < 0) {
                    biasY = entry.motionState[33] << 8;
                }
                // Mode 1 snaps to another node. findNearestTarget looks up the grid point shifted
                // back by the braking distance, and also the grid point itself; only a match
                // between the two counts. When the matched node changes, param 0 is set to its id,
                // the id is stored in [27], and event 65536 is sent once per change.
                if (snapMode == 1) {
                    int probeX = (gridX << 8) - (int) brakeX;
                    int probeY = (gridY << 8) - (int) brakeY;
                    int anchorFlags = entry.motionState[24];
                    int hitAhead = GameScreen.findNearestTarget(entry.id, (biasX + probeX) >> 8, (biasY + probeY) >> 8, anchorFlags);
                    int hitHere = GameScreen.findNearestTarget(entry.id, (biasX >> 8) + gridX, (biasY >> 8) + gridY, anchorFlags);
                    if (hitAhead != -1 && hitHere != -1 && hitAhead == hitHere) {
                        ItemSlot selected = MainCanvas.uiNodes[GameHelper.mapIndex(hitAhead)];
                        if (snappedCell != hitHere) {
                            GameLogic.setParam(0, hitAhead);
                            entry.motionState[27] = hitAhead;
                            GameScreen.sendEvent(entry.id, 65536);
                            snappedCell = hitHere;
                        }
                        // The pull applies only in modes 0 and 1. The hit point is the target's
                        // corner plus the node's pixel position, moved to the target's horizontal
                        // centre or right edge by anchor flags 1 and 8, and to its vertical middle
                        // or bottom by flags 2 and 32. Example: target x 40, width 20, posX 0 and
                        // flag 1 give hitX 50, so with gridX 64 the pull is snapDX = 14 << 8 =
                        // 3584.
                        if (entry.mode == 0 || entry.mode == 1) {
                            int hitX = selected.x + (posX >> 8);
                            int hitY = selected.y + (posY >> 8);
                            if ((anchorFlags & 1) != 0) {
                                hitX += selected.width >> 1;
                            }
                            if ((anchorFlags & 8) != 0) {
                                hitX += selected.width;
                            }
                            if ((anchorFlags & 2) != 0) {
                                hitY += selected.height >> 1;
                            }
                            if ((anchorFlags & 32) != 0) {
                                hitY += selected.height;
                            }
                            snapDX = (gridX - hitX) << 8;
                            snapDY = (gridY - hitY) << 8;
                        }
                    }
                }
                // Modes 2 and 3 snap x or y to multiples of motionState[24], in 8.8. The ahead
                // value rounds the predicted resting place and the here value rounds the current
                // one, and both are held within the limits. With cell 288, bias 0, position 1000
                // and braking 400, the ahead value rounds 1400 to 1440 and the here value rounds
                // 1000 to 864. Since they differ, there is no pull yet; it starts once both round
                // to the same cell.
                if (snapMode == 2 || snapMode == 3) {
                    int cellSize = entry.motionState[24];
                    if (snapMode == 2) {
                        int aheadX = roundToMultiple((-biasX) + posX + ((int) brakeX), cellSize);
                        int hereX = roundToMultiple((-biasX) + posX, cellSize);
                        if ((aheadX >> 8) < minLimitX) {
                            aheadX = minLimitX << 8;
                        }
                        if ((hereX >> 8) < minLimitX) {
                            hereX = minLimitX << 8;
                        }
                        if ((aheadX >> 8) > maxLimitX) {
                            aheadX = maxLimitX << 8;
                        }
                        if ((hereX >> 8) > maxLimitX) {
                            hereX = maxLimitX << 8;
                        }
                        // snappedCell holds the rounded pixel of the predicted cell position,
                        // while the event parameter is the nearest cell index, (aheadX + cellSize
                        // / 2) / cellSize.
                        if (snappedCell != (aheadX + 128) >> 8) {
                            GameLogic.setParam(0, (aheadX + (cellSize / 2)) / cellSize);
                            GameScreen.sendEvent(entry.id, 65536);
                            snappedCell = (aheadX + 128) >> 8;
                        }
                        if (aheadX == hereX && (entry.mode == 0 || entry.mode == 1)) {
                            snapDX = aheadX - posX;
                        }
                    }
                    if (snapMode == 3) {
                        int aheadY = roundToMultiple((-biasY) + posY + ((int) brakeY), cellSize);
                        int hereY = roundToMultiple((-biasY) + posY, cellSize);
                        if ((aheadY >> 8) < minLimitY) {
                            aheadY = minLimitY << 8;
                        }
                        if ((hereY >> 8) < minLimitY) {
                            hereY = minLimitY << 8;
                        }
                        if ((aheadY >> 8) > maxLimitY) {
                            aheadY = maxLimitY << 8;
                        }
                        if ((hereY >> 8) > maxLimitY) {
                            hereY = maxLimitY << 8;
                        }
                        // The y mode truncates here: snappedCell is aheadY >> 8 and the parameter
                        // is aheadY / cellSize, without the rounding that the x mode uses.
                        if (snappedCell != aheadY >> 8) {
                            GameLogic.setParam(0, aheadY / cellSize);
                            GameScreen.sendEvent(entry.id, 65536);
                            snappedCell = aheadY >> 8;
                        }
                        if (aheadY == hereY && (entry.mode == 0 || entry.mode == 1)) {
                            snapDY = aheadY - posY;
                        }
                    }
                }
            }
            int snapOffsetX = 0;
            int snapOffsetY = 0;
            // An explicit target of Integer.MIN_VALUE means none. The target is dropped once its
            // offset lies in 0..255, less than one pixel at or past it, but that offset still acts
            // on this step.
            if (snapToX != Integer.MIN_VALUE && (snapOffsetX = snapToX - posX) >> 8 == 0) {
                entry.motionState[28] = Integer.MIN_VALUE;
            }
            if (snapToY != Integer.MIN_VALUE && (snapOffsetY = snapToY - posY) >> 8 == 0) {
                entry.motionState[29] = Integer.MIN_VALUE;
            }
            // A live explicit target replaces the grid snap pull on that axis.
            if (snapOffsetX != 0) {
                snapDX = 0;
            }
            if (snapOffsetY != 0) {
                snapDY = 0;
            }
            long forceSnapX = snapWeightX * snapDX;
            long forceSnapY = snapWeightY * snapDY;
            long forceTargetX = snapWeightX * snapOffsetX;
            long forceTargetY = snapWeightY * snapOffsetY;
            // The weights multiply 8.8 displacements, so the sum is shifted down by 8 to return to
            // 8.8 units.
            int accelX = (int) ((forceSpringX + forceFollowX + forceSnapX + forceTargetX) >> 8);
            int accelY = (int) ((forceSpringY + forceFollowY + forceSnapY + forceTargetY) >> 8);
            // 35 times motionState[19] or [20] caps both the acceleration and, further down, the
            // velocity on that axis.
            int maxVx = 35 * entry.motionState[19];
            int maxVy = 35 * entry.motionState[20];
            int clampedAccelX = accelX < -maxVx ? -maxVx : accelX > maxVx ? maxVx : accelX;
            int clampedAccelY = accelY < -maxVy ? -maxVy : accelY > maxVy ? maxVy : accelY;
            int newVelX = velX + clampedAccelX;
            int newVelY = velY + clampedAccelY;
            int dampX = frictionX;
            int dampY = frictionY;
            // While a spring or follow displacement is present, friction is multiplied by
            // motionState[18].
            if (followOffsetX != 0 || pullX != 0) {
                dampX = frictionX * frictionScale;
            }
            if (followOffsetY != 0 || pullY != 0) {
                dampY = frictionY * frictionScale;
            }
            // Friction opposes the new velocity but is cut to the velocity's size, so it can bring
            // the node to rest without reversing it: velocity 100 with damping 256 gives a brake
            // of -100 and a final 0.
            int brakeVelX = dampX * -(newVelX == 0 ? 0 : newVelX < 0 ? -1 : 1);
            int brakeVelY = dampY * -(newVelY == 0 ? 0 : newVelY < 0 ? -1 : 1);
            if ((brakeVelX < 0 ? -brakeVelX : brakeVelX) > (newVelX < 0 ? -newVelX : newVelX)) {
                brakeVelX = -newVelX;
            }
            if ((brakeVelY < 0 ? -brakeVelY : brakeVelY) > (newVelY < 0 ? -newVelY : newVelY)) {
                brakeVelY = -newVelY;
            }
            int finalDx = newVelX + brakeVelX;
            int finalDy = newVelY + brakeVelY;
            // averageY is the weighted mean of the active displacements, which is the distance to
            // the balance point. If the half step would carry the node past that point in the same
            // direction, both acceleration and velocity are scaled by |average| / |halfStep| and
            // halved. Example: average 200 with acceleration 400 and velocity 600 (half step 800)
            // gives 49 and 74, so the step becomes 74 + 24 = 98.
            int averageY = (int) ((forceTargetY + forceSnapY + forceFollowY + forceSpringY)
                    / ((followOffsetY != 0 ? followY : 0) + springY + (snapDY != 0 ? snapWeightY : 0) + (snapOffsetY != 0 ? snapWeightY : 0)));
            int halfStepY = finalDy + (clampedAccelY >> 1);
            int limitY;
            if (clampedAccelY != 0
                    && (halfStepY == 0 ? 0 : halfStepY < 0 ? -1 : 1) == (averageY == 0 ? 0 : averageY < 0 ? -1 : 1)
                    && (averageY < 0 ? -averageY : averageY) < (halfStepY < 0 ? -halfStepY : halfStepY)
                    && (limitY = halfStepY < 0 ? -halfStepY : halfStepY) > 0) {
                clampedAccelY = (int) (((long) (int) ((long) (averageY < 0 ? -averageY : averageY) * clampedAccelY >> 8) << 8) / limitY) >> 1;
                finalDy = (int) (((long) (int) ((long) (averageY < 0 ? -averageY : averageY) * finalDy >> 8) << 8) / limitY) >> 1;
            }
            int averageX = (int) ((forceTargetX + forceSnapX + forceFollowX + forceSpringX)
                    / ((followOffsetX != 0 ? followX : 0) + springX + (snapDX != 0 ? snapWeightX : 0) + (snapOffsetX != 0 ? snapWeightX : 0)));
            int halfStepX = finalDx + (clampedAccelX >> 1);
            int limitX;
            if (clampedAccelX != 0
                    && (halfStepX == 0 ? 0 : halfStepX < 0 ? -1 : 1) == (averageX == 0 ? 0 : averageX < 0 ? -1 : 1)
                    && (averageX < 0 ? -averageX : averageX) < (halfStepX < 0 ? -halfStepX : halfStepX)
                    && (limitX = halfStepX < 0 ? -halfStepX : halfStepX) > 0) {
                clampedAccelX = (int) (((long) (int) ((long) (averageX < 0 ? -averageX : averageX) * clampedAccelX >> 8) << 8) / limitX) >> 1;
                finalDx = (int) (((long) (int) ((long) (averageX < 0 ? -averageX : averageX) * finalDx >> 8) << 8) / limitX) >> 1;
            }
            int clampedDx = finalDx < (-maxVx) ? -maxVx : finalDx > maxVx ? maxVx : finalDx;
            int clampedDy = finalDy < (-maxVy) ? -maxVy : finalDy > maxVy ? maxVy : finalDy;
            // The position moves by the velocity plus half the acceleration, and the step is also
            // kept in [34],[35].
            int stepX = clampedDx + (clampedAccelX >> 1);
            int stepY = clampedDy + (clampedAccelY >> 1);
            entry.motionState[34] = stepX;
            entry.motionState[35] = stepY;
            int newX = posX + stepX;
            int newY = posY + stepY;
            // The old position becomes the previous one, so the next step's velocity equals this
            // step.
            entry.motionState[2] = startX;
            entry.motionState[3] = startY;
            entry.motionState[6] = targetX;
            entry.motionState[7] = targetY;
            entry.motionState[0] = newX;
            entry.motionState[1] = newY;
            entry.motionState[27] = snappedCell;
        }
        // Children are stepped after their parent, depth first, whether or not the parent has a
        // motion state.
        for (int k = 0; k < entry.childCount; k++) {
            int id = entry.childIds[k];
            updateSprite(MainCanvas.uiNodes[GameHelper.mapIndex(id)]);
        }
    }

    /**
     * Switches selection to mode 1 and selects defaultSelection, or item 0 when that is -1;
     * nothing changes when mode 1 is already set.
     */
    public static void selectDefaultItem(int track) {
        if (1 != MainCanvas.selectMode) {
            int oldMode = MainCanvas.selectMode;
            MainCanvas.selectMode = 1;
            if (MainCanvas.defaultSelection != -1) {
                GameScreen.setSelectedItem(MainCanvas.defaultSelection);
            } else {
                GameScreen.setSelectedItem(0);
            }
            if (oldMode == 1) {
                GameScreen.setSelectedItem(-1);
            }
        }
    }

    /**
     * True while the scroll started at scrollStartTime is still within scrollDuration of
     * currentTime.
     */
    public static boolean isTimerActive() {
        return MainCanvas.scrollStartTime + MainCanvas.scrollDuration > MainCanvas.currentTime;
    }

    public static boolean handleNavigation(int direction) {
        // A 4 pressed while the offset has a fraction and no scroll is running first returns to
        // the current stop instead of stepping back.
        if (direction == 4 && (MainCanvas.progressValue & 1023) != 0 && !isTimerActive()) {
            GameUtils.startScroll(250, -(MainCanvas.progressValue - (MainCanvas.lineBreakY[MainCanvas.scrollStop] << 10)));
            return true;
        } else if (direction == 2) {
            MainCanvas.scrollStop++;
            if (MainCanvas.scrollStop > MainCanvas.lastScrollStop) {
                MainCanvas.scrollStop = MainCanvas.lastScrollStop;
                return false;
            }
        } else if (direction == 4) {
            MainCanvas.scrollStop--;
            if (MainCanvas.scrollStop < 0) {
                MainCanvas.scrollStop = 0;
                return false;
            }
        }
        GameUtils.startScroll(250, (MainCanvas.lineBreakY[MainCanvas.scrollStop] << 10) - MainCanvas.progressValue);
        return true;
    }

    /**
     * Pages text forward, over 500 ms, to the farthest stop that is within storedMaxHeight pixels
     * of the current stop and not past lastScrollStop. When the next stop alone is farther than
     * that, it still moves one stop. It returns false without scrolling when the search reaches
     * breakCount.
     */
    public static boolean advanceSnap(int direction) {
        int i = MainCanvas.scrollStop + 1;
        while (i < MainCanvas.breakCount) {
            // Moves to the farthest milestone within one view height (storedMaxHeight) of the
            // current one, or at least one step on.
            if (MainCanvas.lineBreakY[i] - MainCanvas.lineBreakY[MainCanvas.scrollStop] > MainCanvas.storedMaxHeight || i > MainCanvas.lastScrollStop) {
                // Example: stops at 0, 12, 24 and 36 pixels, storedMaxHeight 30 and current stop
                // 0. 36 is the first stop beyond 30, so i drops to 2 and the scroll targets 24 <<
                // 10.
                i--;
                if (MainCanvas.scrollStop != i) {
                    MainCanvas.scrollStop = i;
                } else {
                    MainCanvas.scrollStop++;
                }
                GameUtils.startScroll(500, (MainCanvas.lineBreakY[MainCanvas.scrollStop] << 10) - MainCanvas.progressValue);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Draws text in a bitmap font, one glyph at a time, with font ids starting at 3. For each
     * font, recordHeader holds offsets into per-glyph tables: the sprite frame (stored plus 1, so
     * 0 draws nothing), the x and y draw offsets, and the advance. x moves by the advance for
     * every character, whether or not a frame is drawn.
     */
    public static void drawText(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = GameHelper.findCharIndex(font, text.charAt(i));
            byte frame = MainCanvas.recordHeader[9 + (MainCanvas.recordHeader[8 + (font - 3)] + glyph)];
            if (frame > 0) {
                GameScreen.drawSprite(frame - 1, x + MainCanvas.recordHeader[2 + (MainCanvas.recordHeader[1 + (font - 3)] + glyph)], y + MainCanvas.recordHeader[3 + (MainCanvas.recordHeader[2 + (font - 3)] + glyph)], 20, 0);
            }
            x += MainCanvas.recordHeader[1 + (MainCanvas.recordHeader[font - 3] + glyph)];
        }
    }

    /**
     * Creates the shared Random on first use; masking off the sign bit gives a value in
     * 0..Integer.MAX_VALUE.
     */
    public static int randomNonNegative() {
        if (MainCanvas.random == null) {
            MainCanvas.random = new Random();
        }
        return MainCanvas.random.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Intersects the rectangle with the current clip (clipX, clipY, clipWidth, clipHeight) and
     * applies the result; a disjoint rectangle gives width or height 0, never a negative one.
     * Example: clip 0, 0, 128, 160 and a request of 100, 150, 50, 50 give 100, 150, 28, 10.
     */
    public static void setClipRegion(int baseX, int baseY, int width, int height) {
        int x = MainCanvas.clipX >= baseX ? MainCanvas.clipX : baseX;
        int y = MainCanvas.clipY >= baseY ? MainCanvas.clipY : baseY;
        int right = MainCanvas.clipX + MainCanvas.clipWidth <= baseX + width ? MainCanvas.clipX + MainCanvas.clipWidth : baseX + width;
        int bottom = MainCanvas.clipY + MainCanvas.clipHeight <= baseY + height ? MainCanvas.clipY + MainCanvas.clipHeight : baseY + height;
        if (right < x) {
            right = x;
        }
        if (bottom < y) {
            bottom = y;
        }
        GameUtil.setClipRect(x, y, right - x, bottom - y);
    }

    /**
     * Returns the low 16 bits as 0..65535. For negatives, adding 65536 first gives the same bits,
     * so -1 gives 65535, and 70000 gives 4464.
     */
    public static int toUnsigned16(int value) {
        if (value < 0) {
            return (value + 65536) & 65535;
        }
        return value & 65535;
    }

    /**
     * Drops the floating-text arrays. floatingTextStrings must be non-null here, and drawEntries
     * indexes floatingTexts, so it must not run until the arrays are set again.
     */
    public static void releaseBuffers() {
        MainCanvas.floatingTexts = null;
        for (int k = 0; k < MainCanvas.floatingTextStrings.length; k++) {
            MainCanvas.floatingTextStrings[k] = null;
        }
        MainCanvas.floatingTextStrings = null;
    }

    public static void resetAllEntries() {
        for (int k = 0; k < 5; k++) {
            GameLogic.clearSlot(k);
        }
    }

    /**
     * Draws the five floating-text entries, stored as four ints each in floatingTexts. Field 0 is
     * a packed timer (kind in bits 24-29, elapsed in 12-23, total in 0-11), and field 1 is passed
     * as the first drawing argument. Fields 2 and 3 hold the start and end points, each packed
     * with x in the high 16 bits and y in the low 16. An entry whose timer is 0 is empty.
     */
    public static void drawEntries() {
        for (int i = 0; i < 5; i++) {
            int packed = MainCanvas.floatingTexts[i << 2];
            if (packed != 0) {
                // progress runs from 0 to 100, and an active entry's total in bits 0-11 must be
                // nonzero.
                int progress = ((packed >> 12) & 4095) * 100 / (packed & 4095);
                int kind = (packed >> 24) & 63;
                int fromX = GameUtils.toSignedShort(MainCanvas.floatingTexts[(i << 2) + 2] >> 16);
                int fromY = GameUtils.toSignedShort(MainCanvas.floatingTexts[(i << 2) + 2] & 65535);
                int toX = GameUtils.toSignedShort(MainCanvas.floatingTexts[(i << 2) + 3] >> 16);
                int toY = GameUtils.toSignedShort(MainCanvas.floatingTexts[(i << 2) + 3] & 65535);
                int itemId = MainCanvas.floatingTexts[(i << 2) + 1];
                if (kind == 1) {
                    int y = fromY + (toY - fromY) * progress / 100;
                    int lineX = fromX + (toX - fromX) * progress / 100;
                    // Kind 1 moves along the line from the start to the end point and swings
                    // sideways on a sine. The angle index is progress * 540 / 100 mod 360, which
                    // gives one and a half cycles over the move, and the multiplier progress >> 1
                    // grows from 0 to 50.
                    int x = lineX + ((MainCanvas.sinTable[progress * 540 / 100 % 360] * (progress >> 1)) >> 14);
                    MainCanvas.textStyle = 2;
                    GameLogic.drawColoredText(itemId, MainCanvas.floatingTextStrings[i], x, y, 33);
                    MainCanvas.textStyle = 0;
                } else if (kind == 2) {
                    GameLogic.drawColoredText(itemId, MainCanvas.floatingTextStrings[i], fromX, fromY, 33);
                } else if (kind == 3 || kind == 4) {
                    MainCanvas.textStyle = 6;
                    // Kinds 3 and 4 wrap the text into a 112-pixel column centred on the start x.
                    GameScreen.wrapLinesWithMarkers(itemId, MainCanvas.floatingTextStrings[i], fromX - 56, fromY, 112, 0, true, true, 1);
                    MainCanvas.textStyle = 0;
                }
            }
        }
    }

    /**
     * markerTo 0 means no marker, so drawMarker draws nothing until one is placed.
     */
    public static void clearMarker() {
        MainCanvas.markerFrom = 0;
        MainCanvas.markerTo = 0;
        MainCanvas.pairTimer = 0;
    }

    public static void placeMarkerAt(int x, int y) {
        // Packs x into the high 16 bits and y into the low 16 bits.
        placeMarker(((x << 16) & (-65536)) | (y & 65535));
    }

    /**
     * From and to are the same and the timer is 0, so the marker appears at once without sliding.
     */
    public static void placeMarker(int target) {
        MainCanvas.markerFrom = target;
        MainCanvas.markerTo = target;
        MainCanvas.pairTimer = 0;
    }

    /**
     * Draws sprite 50 at the marker. While pairTimer is positive and the start point is not (0,
     * 0), the marker slides from markerFrom to markerTo with progress = 65536 - pairTimer * 65536
     * / 150. A timer of 75 draws it halfway, and a timer of 0 draws it at the end.
     */
    public static void drawMarker() {
        if (MainCanvas.markerTo != 0) {
            int fromX = GameUtils.toSignedShort(MainCanvas.markerFrom >> 16);
            int fromY = GameUtils.toSignedShort(MainCanvas.markerFrom & 65535);
            int toX = GameUtils.toSignedShort(MainCanvas.markerTo >> 16);
            int toY = GameUtils.toSignedShort(MainCanvas.markerTo & 65535);
            int x = toX;
            int y = toY;
            if (MainCanvas.pairTimer > 0 && (fromX != 0 || fromY != 0)) {
                int progress = 65536 - ((MainCanvas.pairTimer << 16) / 150);
                x = fromX + ((progress * (toX - fromX)) >> 16);
                y = fromY + ((progress * (toY - fromY)) >> 16);
            }
            // Packing and unpacking again truncates x and y to signed 16-bit values before
            // drawing.
            int packed = ((x << 16) & (-65536)) | (y & 65535);
            GameScreen.drawSprite(50, GameUtils.toSignedShort(packed >> 16), GameUtils.toSignedShort(packed & 65535), 20, 0);
        }
    }

    /**
     * Clears option byte 4 and saves the options.
     */
    public static void resetTextState() {
        MainCanvas.recordOptions[4] = 0;
        GameScreen.saveOptions();
    }

    /**
     * Empties the 10-entry queue; -500 marks an empty id, as in the box and record tables.
     */
    public static void resetCounters() {
        MainCanvas.queueSize = 0;
        for (int i = 0; i < 10; i++) {
            MainCanvas.queueIds[i] = -500;
            MainCanvas.queueValues[i] = 0;
        }
    }

    /**
     * The box table holds four shorts per box (x, y, width, height), and an x of -500 marks an
     * empty box, which hitTestBoxes, findNeighborBox and drawHighlight check.
     */
    public static void clearBoxes() {
        for (int i = 0; i < MainCanvas.shortRects.length; i++) {
            MainCanvas.shortRects[i] = -500;
        }
    }

    /**
     * Returns the vertical centre of box index: y + height / 2.
     */
    public static short boxCenterY(int index) {
        int base = index << 2;
        return (short) (MainCanvas.shortRects[base + 1] + (MainCanvas.shortRects[base + 3] >> 1));
    }

    /**
     * intRecords rows are 15 ints wide, and every field of the row becomes -500.
     */
    public static void clearRow(int row) {
        int index = row * 15;
        for (int i = 0; i < 15; i++) {
            MainCanvas.intRecords[index + i] = -500;
        }
    }

    /**
     * Checks the 25 boxes from last to first, so a later box wins where boxes overlap; returns -1
     * when no box holds the point.
     */
    public static int hitTestBoxes(int baseX, int baseY) {
        for (int i = 24; i >= 0; i--) {
            int index = i << 2;
            if (MainCanvas.shortRects[index] != -500 && GameUtils.containsPoint(baseX, baseY, MainCanvas.shortRects[index], MainCanvas.shortRects[index + 1], MainCanvas.shortRects[index + 2], MainCanvas.shortRects[index + 3])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs findNeighborBox with no box blocked.
     */
    public static int pickNearestBox(int index, int direction) {
        boolean[] visited = new boolean[25];
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        return findNeighborBox(index, direction, visited);
    }

    /**
     * Chooses the box to move to from box index. Direction 0 means larger y, 2 smaller y, 1
     * smaller x and 3 larger x; 4 to 7 are diagonals that keep an x step and so are judged on the
     * x axis. A candidate must lie ahead on that axis. Within 45 degrees of the axis beats outside
     * it, within 12 pixels of the axis beats both, and within a rank the nearer centre wins.
     * Blocked and empty boxes are skipped, and with no candidate, index itself is returned.
     */
    public static int findNeighborBox(int index, int direction, boolean[] blocked) {
        int dx = 0;
        int dy = 0;
        switch (direction) {
            case 0:
            case 4:
            case 7:
                dy = 1;
                break;
            case 2:
            case 5:
            case 6:
                dy = -1;
                break;
        }
        switch (direction) {
            case 1:
            case 4:
            case 5:
                dx = -1;
                break;
            case 3:
            case 6:
            case 7:
                dx = 1;
                break;
        }
        boolean directionIsHorizontal = dx != 0;
        boolean directionIsVertical = !directionIsHorizontal;
        int originX = GameLogic.boxCenterX(index);
        int originY = boxCenterY(index);
        int best = index;
        int bestDistance = 999999;
        int bestRank = 999999;
        for (int i = 0; i < 25; i++) {
            if (best != i && !blocked[i] && MainCanvas.shortRects[i << 2] != -500) {
                int targetX = GameLogic.boxCenterX(i);
                int targetY = boxCenterY(i);
                int relX = targetX - originX;
                int relY = targetY - originY;
                String path = "";
                int absX = relX < 0 ? relX * (-1) : relX;
                int absY = relY < 0 ? relY * (-1) : relY;
                int distance = (relX * relX) + (relY * relY);
                // rank 3: in the right direction, 2: mostly along the axis, 1: nearly on the axis
                int rank = 3;
                // Example: moving in direction 3 from a centre at (20, 50), a box centred at (60,
                // 55) has absX 40 and absY 5, so it reaches rank 1.
                if ((directionIsHorizontal && dx * relX > 0) || (directionIsVertical && dy * relY > 0)) {
                    path = path + "a";
                    // bestUpdated becomes true when the candidate beats the current best at any
                    // rank it reaches, which orders candidates by lowest rank first and distance
                    // second.
                    boolean bestUpdated = 3 < bestRank || (3 == bestRank && distance < bestDistance);
                    if ((directionIsHorizontal && absY <= absX) || (directionIsVertical && absX <= absY)) {
                        rank--;
                        bestUpdated |= 2 < bestRank || (2 == bestRank && distance < bestDistance);
                        path = path + "b";
                        if ((directionIsHorizontal && absY < 12) || (directionIsVertical && absX < 12)) {
                            rank--;
                            bestUpdated |= 1 < bestRank || (1 == bestRank && distance < bestDistance);
                            path = path + "c";
                        }
                    }
                    if (bestUpdated) {
                        bestRank = rank;
                        bestDistance = distance;
                        best = i;
                        path = path + "d";
                    }
                }
            }
        }
        return best;
    }

    /**
     * stationRecords holds 15 records of 11 ints each, with the box index in field 1. Returns the
     * first station on the box, or -1.
     */
    public static int stationAtBox(int box) {
        for (int i = 0; i < 15; i++) {
            if (MainCanvas.stationRecords[(i * 11) + 1] == box) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pops the head of the station's queue, which is held in fields 3..7. Field 3 is returned,
     * fields 4..7 shift down by one, and field 7 keeps its value. The count in field 2 drops by
     * one but not below 1.
     */
    public static int popQueue(int index) {
        int base = index * 11;
        int result = MainCanvas.stationRecords[base + 3];
        for (int j = 0; j < 4; j++) {
            MainCanvas.stationRecords[base + 3 + j] = MainCanvas.stationRecords[base + 3 + j + 1];
        }
        MainCanvas.stationRecords[base + 2]--;
        if (MainCanvas.stationRecords[base + 2] < 1) {
            MainCanvas.stationRecords[base + 2] = 1;
        }
        return result;
    }

    /**
     * Acts only on screen 2. saveData[110..123] receive the 14 upgrade levels: copied when reset
     * is set, otherwise kept at the larger of the saved and current values. saveData[124..133]
     * receive the box index of the first 10 stations as bytes.
     */
    public static void updateMenuCache(boolean reset) {
        if (MainCanvas.screenId == 2) {
            for (int i = 0; i < 14; i++) {
                MainCanvas.saveData[110 + i] = reset ? MainCanvas.upgradeLevels[i] : (byte) Math.max((int) MainCanvas.saveData[110 + i], (int) MainCanvas.upgradeLevels[i]);
            }
            for (int i = 0; i < 10; i++) {
                MainCanvas.saveData[i + 124] = (byte) MainCanvas.stationRecords[(i * 11) + 1];
            }
        }
    }

    public static void drawIconAt(int id, int x, int y) {
        drawIconStack(id, x, y, 100);
    }

    /**
     * Draws a stacked icon: bits 24-27 of id give the layer count, and GameHelper.extractLevel
     * gives each layer's level. Odd layers use sprite 318, 358 or 398 plus level - 1. Even layers
     * use 326, 366 or 406 plus 8 per level step plus the level below, so each even layer has eight
     * forms per lower level. Each further pair of layers is drawn higher. Example: two layers at
     * levels 3 and 2 draw sprites 320 and 336.
     */
    public static void drawIconStack(int id, int x, int y, int colorPalette) {
        if (((id >> 24) & 15) >= 1) {
            int tier1 = GameHelper.extractLevel(id, 1);
            GameScreen.drawSprite(tier1 + 318 - 1, x, y, 33, 0);
            if (((id >> 24) & 15) >= 2) {
                GameScreen.drawSprite(326 + 8 * (GameHelper.extractLevel(id, 2) - 1) + (tier1 - 1), x, y - 1, 33, 0);
                if (((id >> 24) & 15) >= 3) {
                    int tier3 = GameHelper.extractLevel(id, 3);
                    GameScreen.drawSprite(tier3 + 358 - 1, x, y - 5, 33, 0);
                    if (((id >> 24) & 15) >= 4) {
                        GameScreen.drawSprite(366 + 8 * (GameHelper.extractLevel(id, 4) - 1) + (tier3 - 1), x, y - 6, 33, 0);
                        if (((id >> 24) & 15) >= 5) {
                            int tier5 = GameHelper.extractLevel(id, 5);
                            GameScreen.drawSprite(tier5 + 398 - 1, x, y - 11, 33, 0);
                            if (((id >> 24) & 15) >= 6) {
                                GameScreen.drawSprite(406 + 8 * (GameHelper.extractLevel(id, 6) - 1) + (tier5 - 1), x, y - 12, 33, 0);
                                // Flag bit 20 adds sprite 272 + bits 21-23. It is drawn only after
                                // an even-numbered layer: at y - 5 for two layers, y - 8 for four,
                                // and y - 12 for six or more.
                                if (((id >> 20) & 1) != 0) {
                                    GameScreen.drawSprite(((id >> 21) & 7) + 1 + 272 - 1, x, y - 12, 33, 0);
                                    return;
                                }
                            }
                            return;
                        }
                        if (((id >> 20) & 1) != 0) {
                            GameScreen.drawSprite(((id >> 21) & 7) + 1 + 272 - 1, x, y - 8, 33, 0);
                        }
                    }
                    return;
                }
                if (((id >> 20) & 1) != 0) {
                    GameScreen.drawSprite(((id >> 21) & 7) + 1 + 272 - 1, x, y - 5, 33, 0);
                }
            }
        }
    }

    /**
     * Draws nothing unless bits 28-31 of icon equal 3; the shift keeps the sign, so a negative
     * icon never matches. Low bits 2 and 3 pick sprites 316 and 317, while 0 and 1 both give 315.
     */
    public static void drawTypeIcon(int icon, int x, int y) {
        if ((icon >> 28) != 3) {
            return;
        }
        int typeId = 315;
        if ((icon & 3) == 1) {
            typeId = 315;
        } else if ((icon & 3) == 2) {
            typeId = 316;
        } else if ((icon & 3) == 3) {
            typeId = 317;
        }
        GameScreen.drawSprite(typeId, x, y, 33, 0);
    }

    /**
     * Sums the first count costs of the 8-entry row for id in slotCosts (row id - 1), with count
     * forced to 3 unless it is 5. Id 0 gives 0.
     */
    public static int sumStats(int id, int count) {
        int sum = 0;
        if (id == 0) {
            return 0;
        }
        if (count != 5) {
            count = 3;
        }
        for (int i = 0; i < count; i++) {
            sum += MainCanvas.slotCosts[(8 * (id - 1)) + i];
        }
        return sum;
    }

    /**
     * Draws a unit marker for id. Field 0 of its matrix row carries a state in bits 6-13, of which
     * only the low 5 bits are tested, and a type in bits 25-29. State 5 draws nothing, and state 4
     * draws a single sprite chosen by computeUnitValue. States other than 3 draw a filled ellipse
     * with up to five ratio pips, and states 0, 1 and 2 then add their own sprite. flag picks the
     * offset from (x, y): (+9, +10) when set, (-3, +23) when not.
     */
    public static void drawUnit(int id, int x, int y, boolean flag) {
        if (GameLogic.isNullEntry(id)) {
            return;
        }
        if ((((GameUtil.getMatrixValue(id, 0) >> 6) & 255) & 31) == 5) {
            return;
        }
        int type = (GameUtil.getMatrixValue(id, 0) >> 25) & 31;
        int drawX = x;
        int drawY = y;
        if (!flag) {
            drawX -= 3;
            drawY += 23;
        } else {
            drawX += 9;
            drawY += 10;
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) == 4) {
            int sprite = 225;
            int power = GameUtils.computeUnitValue(id);
            // A value of 20 or less keeps sprite 225, 21 to 35 gives 226, and above 35 gives 227.
            if (power > 20 && power <= 35) {
                sprite++;
            } else if (power > 35) {
                sprite += 2;
            }
            GameScreen.drawSprite(sprite, drawX, (drawY + 10) - (frameHeight(sprite) >> 2), 3, 0);
            return;
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) == 3 && MainCanvas.screenId == 2 && type != 21) {
            GameScreen.drawSprite(282, drawX, drawY + 12, 33, 0);
        }
        int circleX = drawX;
        int circleY = drawY;
        int fillColor = 16777215;
        int flashLevel = 0;
        boolean lowHealthBlink = true;
        // Types 9, 16, 10 and 7 with bit 0 of field 12 clear flash instead of using the low-ratio
        // blink. Types 9 and 16 take a percentage from field 13 out of 10000; the others use 100
        // minus field 10's share of 10000, with the share capped at 100. The flash period grows
        // with the percentage rounded down to a multiple of 20: 47 becomes 40, giving 100 + 40 *
        // 400 / 100 = 260 ms, and every other period fills with colour 36038.
        if (type == 9 || type == 16 || type == 10 || type == 7) {
            if ((GameUtil.getMatrixValue(id, 12) & 1) == 0) {
                int percent;
                if (type != 9 && type != 16) {
                    int ratio = GameUtil.getMatrixValue(id, 10) * 100 / 10000;
                    if (ratio > 100) {
                        ratio = 100;
                    }
                    percent = 100 - ratio;
                } else {
                    percent = GameUtil.getMatrixValue(id, 13) * 100 / 10000;
                }
                int cycle = 100 + percent / 20 * 20 * 400 / 100;
                if ((MainCanvas.currentTime / cycle) % 2 == 0) {
                    flashLevel = 2;
                    fillColor = 36038;
                }
                lowHealthBlink = false;
            }
        }
        // Below a ratio of 20, and only for units that do not flash, flashLevel 1 is set during
        // even 256 ms periods of currentTime; the fill then turns to colour 14483456 while
        // (currentTime >> 2) % 128 exceeds 32.
        if (GameUtil.computeRatio(id) < 20 && lowHealthBlink && (MainCanvas.currentTime >> 8) % 2 == 0) {
            flashLevel = 1;
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) != 3) {
            if (flag) {
                circleY++;
            }
            if (flashLevel == 1) {
                if ((MainCanvas.currentTime >> 2) % 128 > 32) {
                    fillColor = 14483456;
                }
                MainCanvas.paintGraphics.setColor(fillColor);
            }
            MainCanvas.paintGraphics.setColor(fillColor);
            MainCanvas.paintGraphics.fillArc(circleX - 9, circleY - 10, 18, 21, 0, 360);
            MainCanvas.paintGraphics.setColor(11271678);
            MainCanvas.paintGraphics.drawArc(circleX - 9, circleY - 10, 18, 21, 0, 360);
            int value = GameUtil.computeRatio(id);
            GameScreen.drawSprite(222, drawX - 6, drawY - 7, 3, 0);
            // Pips for 0, 20, 40, 60 and 80 percent sit down the left of the ellipse, and a pip
            // within 5 of its threshold blinks off in even 256 ms periods. Example: ratio 43 draws
            // the first three pips, and the third one blinks.
            for (int i = 0; i < 5; i++) {
                int threshold = i * 20;
                int offX = 0;
                int offY = 0;
                switch (i) {
                    case 0:
                        offX = -6;
                        offY = -7;
                        break;
                    case 1:
                        offX = -8;
                        offY = -4;
                        break;
                    case 2:
                        offX = -9;
                        offY = 0;
                        break;
                    case 3:
                        offX = -8;
                        offY = 4;
                        break;
                    case 4:
                        offX = -6;
                        offY = 7;
                        break;
                }
                if (value >= threshold) {
                    boolean draw = true;
                    if (value < threshold + 5 && (MainCanvas.currentTime >> 8) % 2 == 0) {
                        draw = false;
                    }
                    if (draw) {
                        GameScreen.drawSprite(222, drawX + offX, drawY + offY, 3, 0);
                    }
                }
            }
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) == 0) {
            GameScreen.drawSprite(224, drawX, drawY, 3, 0);
            return;
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) == 1) {
            GameScreen.drawSprite(223, drawX, drawY, 3, 0);
            return;
        }
        if (((GameUtil.getMatrixValue(id, 0) >> 6) & 255 & 31) == 2) {
            // Type 3 in state 2 cycles through sprites 218 to 221, one per 1024 ms of totalTime.
            // Other types draw field 7's sprite while the high 16 bits of field 9 are zero, and
            // field 8's otherwise.
            if (type == 3) {
                int clock = MainCanvas.totalTime;
                if (MainCanvas.screenId == 2) {
                    clock = MainCanvas.totalTime;
                }
                GameScreen.drawSprite(218 + (clock >> 10) % 4, drawX, drawY, 3, 0);
                return;
            }
            int idleType = GameUtil.getMatrixValue(id, 7);
            int pendingType = GameUtil.getMatrixValue(id, 8);
            if (GameUtils.toSignedShort(GameUtil.getMatrixValue(id, 9) >> 16) == 0) {
                GameScreen.drawRoutedSprite(idleType, drawX, drawY + 5);
                return;
            }
            GameScreen.drawRoutedSprite(pendingType, drawX, drawY + 5);
        }
    }

    /**
     * Returns true when entry 3 is empty. On screen 2 it also fills row 3 with a new record whose
     * serial (unitSerial mod 64) sits in bits 14-19 of the first value, and unitSerial then
     * increases. Returns false when entry 3 is present.
     */
    public static boolean tryActivateSkill() {
        if (GameLogic.isNullEntry(3)) {
            if (MainCanvas.screenId == 2) {
                int serial = MainCanvas.unitSerial;
                MainCanvas.unitSerial = serial + 1;
                GameHelper.setRowData(3, 704643072 | ((serial & 63) << 14), 0, 60000, 60000, 2000, 2000, GameHelper.rollItemCode(1), 0, 0, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes flags into bits 6-13 of field 0 for id; the mask -16321 clears exactly those bits. On
     * screen 2, when the item slot is enabled and a use is queued for slot id + 18, that use is
     * carried out now through handleSlotAction, and the pending use and its flags are cleared.
     */
    public static void setCellFlags(int id, int flags) {
        GameLogic.setTableValue(id, 0, (GameUtil.getMatrixValue(id, 0) & -16321) | ((flags & 255) << 6));
        if (GameHelper.isItemSlotEnabled(id) && MainCanvas.screenId == 2) {
            int slot = id + 18;
            if (MainCanvas.pendingUseSlot == slot && MainCanvas.useQueued) {
                int item = MainCanvas.pendingUseItem;
                MainCanvas.pendingUseSlot = -1;
                MainCanvas.pendingUseItem = -1;
                GameScreen.handleSlotAction(slot, item);
                MainCanvas.useSelected = false;
                MainCanvas.useQueued = false;
                GameUtil.updateHistory();
            }
        }
    }

    /**
     * Draws a node by its slot kind and script op; the node's mode from getSlotLayer is passed on
     * as style. Every path returns true except op 80, which returns drawButton's result, and
     * nothing is drawn while transitionTimer runs or drawSuppressed is set. State 0 draws the
     * body, and state 1 draws the selection mark for op 8.
     */
    public static boolean drawBox(int id, int[] script, int state, int baseX, int baseY, int width, int height) {
        if (MainCanvas.transitionTimer == 0 && !MainCanvas.drawSuppressed) {
            int style = getSlotLayer(id);
            int op = script[0];
            if (state == 0) {
                int type = GameLogic.getSlotKind(id);
                // Kind 3, which addToggleOption sets, draws sprite 18 and, when active, sprite 17
                // 6 pixels in. Kind 1, the slider, draws its track centred and places its knob 9/8
                // pixel per value unit from the left edge.
                if (type == 3) {
                    switch (op) {
                        case 9: {
                            int offsetY = height >> 1;
                            GameScreen.drawSprite(18, baseX, baseY + offsetY, 6, 0);
                            if (GameUtil.isActive(id)) {
                                GameScreen.drawSprite(17, baseX + 6, baseY + offsetY, 3, 0);
                            }
                            return true;
                        }
                        default:
                            break;
                    }
                } else if (type == 1) {
                    switch (op) {
                        case 7: {
                            int value = GameLogic.getEntryValue(id, 3);
                            int centerY = baseY + (height >> 1);
                            GameScreen.drawSprite(20, baseX + (width >> 1), centerY, 3, 0);
                            GameScreen.drawSprite(19, baseX + value * 9 / 8, centerY, 3, 0);
                            return true;
                        }
                        default:
                            break;
                    }
                } else if (type == 0) {
                    switch (op) {
                        case 2:
                        case 10:
                        case 11:
                        case 55: {
                            int boxX = baseX;
                            int boxY = baseY;
                            int boxW = width;
                            int boxH = height;
                            // getSlotValue(id, 3) carries a slide animation, and pct is elapsed /
                            // total in 16.16 fixed point, reaching 65536 at the end.
                            int itemState = getSlotValue(id, 3);
                            if (itemState != 0) {
                                // packed animation: kind in bits 24-29, elapsed in 12-23, total in 0-11
                                int motion = itemState >> 24 & 63;
                                int pct = (((itemState >> 12) & 4095) << 16) / (itemState & 4095);
                                int animX = boxX;
                                int animY = boxY;
                                // Motions 1, 2 and 4 ease in from three box widths to the left,
                                // three widths to the right, or three heights below. Motion 5
                                // keeps the box off screen at x 1000 until pct reaches 65536.
                                // Motions 6 and 7 move linearly toward three heights below and
                                // three widths to the left.
                                switch (motion) {
                                    case 1: {
                                        int fromX = boxX - boxW * 3;
                                        animX = fromX + (GameUtil.easeValue(pct) * (animX - fromX) >> 16);
                                        break;
                                    }
                                    case 2: {
                                        int fromX = boxX + boxW * 3;
                                        animX = fromX + (GameUtil.easeValue(pct) * (animX - fromX) >> 16);
                                        break;
                                    }
                                    case 3: {
                                        int pivotX = GameUtils.toSignedShort(0);
                                        int pivotY = GameUtils.toSignedShort(0);
                                        int endAngle = -30;
                                        if (boxY < pivotY) {
                                            endAngle = 30;
                                        }
                                        int angle = (90 + (pct * (endAngle - 90) >> 16) + 360) % 360;
                                        int radius = 0;
                                        int offset = MainCanvas.sinTable[(angle + 90) % 360] * radius >> 14 << 16 & -65536
                                                | MainCanvas.sinTable[angle] * radius >> 14 & 65535;
                                        int offsetY = GameUtils.toSignedShort(offset & 65535);
                                        animX = pivotX + GameUtils.toSignedShort(offset >> 16) - (boxW >> 1);
                                        animY = pivotY - offsetY - (boxH >> 1);
                                        break;
                                    }
                                    case 4: {
                                        int fromY = boxY + boxH * 3;
                                        animY = fromY + (GameUtil.easeValue(pct) * (animY - fromY) >> 16);
                                        break;
                                    }
                                    case 5:
                                        if ((pct >> 16) < 1) {
                                            animX = 1000;
                                        }
                                        break;
                                    case 6:
                                        animY += pct * (boxY + boxH * 3 - animY) >> 16;
                                        break;
                                    case 7:
                                        animX += pct * (boxX - boxW * 3 - animX) >> 16;
                                        break;
                                    default:
                                        break;
                                }
                                // Packing and unpacking truncates the animated position to signed
                                // 16-bit values.
                                int packed = ((animX << 16) & -65536) | (animY & 65535);
                                boxX = GameUtils.toSignedShort(packed >> 16);
                                boxY = GameUtils.toSignedShort(packed & 65535);
                            }
                            String name = GameUtils.getNameAt(id);
                            // Op 55 with an empty name draws item box 25 instead of the named box.
                            if (op == 55 && name.equals("")) {
                                GameUtils.drawItemBox(25, boxX, boxY, boxW, boxH, style);
                            } else {
                                GameHelper.setTextStyle(1);
                                // Script value 15 adds a frame holding menuText above the box,
                                // taller by one font-1024 line plus 10 pixels.
                                if (script[1] == 15) {
                                    int h = 10 + GameUtil.getFontHeight(1024);
                                    GameUtils.drawFrame(boxX - 10, boxY - h - 10, boxW + 20, boxH + 20 + h, 13, 14, 15);
                                    GameUtils.drawStyledText(0, MainCanvas.menuText, boxX + (boxW >> 1), boxY - h, 17);
                                }
                                MainCanvas.paintGraphics.setColor(13039360);
                                // Styles 1 and 2 take the fill 16765440; all other styles take
                                // 13039360.
                                if (style != 5 && (style == 2 || style == 1)) {
                                    MainCanvas.paintGraphics.setColor(16765440);
                                }
                                MainCanvas.paintGraphics.fillRect(boxX, boxY, boxW, boxH);
                                MainCanvas.paintGraphics.setColor(0);
                                MainCanvas.paintGraphics.drawRect(boxX, boxY, boxW, boxH);
                                GameLogic.drawColoredText(1024, name, boxX + boxW / 2, boxY + (boxH - GameUtil.getFontHeight(1024)) / 2, 17);
                                // The selection sprite is drawn under the full 128 x 160 clip, and
                                // the saved clip is restored afterwards.
                                if (MainCanvas.initialized) {
                                    GameScreen.saveBounds();
                                    GameUtil.setClipRect(0, 0, 128, 160);
                                    if (style == 1 && GameScreen.getSelectMode() == 1) {
                                        GameScreen.drawSprite(50, boxX, boxY + boxH, 3, 4);
                                    }
                                    GameHelper.restoreSavedClip();
                                }
                            }
                            return true;
                        }
                        case 4:
                            GameHelper.drawGradient(40703, 16777215);
                            MainCanvas.paintGraphics.setColor(2509568);
                            MainCanvas.outlineColor = 14743935;
                            // The text list is drawn at pixel offset progressValue >> 10. The up
                            // arrow shows while the text is scrolled down, and the down arrow
                            // while text lies before the last stop.
                            GameHelper.drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
                            drawScrollArrows(MainCanvas.progressValue > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
                            return true;
                        case 5:
                        case 6:
                        case 71:
                        case 72:
                            GameUtils.drawItemBox(GameHelper.getItemWeight(op), baseX, baseY, width, height, style);
                            return true;
                        // Op 8 draws no body, only the name label after the switch; op 82 draws
                        // box 24 and then falls through to the label as well.
                        case 8:
                            break;
                        case 15:
                        case 73:
                        case 74:
                        case 83:
                        case 84:
                            GameUtils.drawItemBox(GameHelper.getItemWeight(op), baseX, baseY, width, height, style);
                            return true;
                        case 16:
                            if (style == 2) {
                                baseX++;
                                baseY++;
                            }
                            GameScreen.drawSprite(63, baseX + (width >> 1), baseY + (height >> 1), 3, 0);
                            GameScreen.drawSprite(65, baseX + (width >> 1), baseY + (height >> 1), 3, 0);
                            return true;
                        case 20:
                        case 21:
                        case 30:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 49:
                        case 52:
                        case 85:
                            GameUtils.drawItemBox(27, baseX, baseY, width, height, style);
                            return true;
                        case 22:
                            GameHelper.drawPanelLayout(baseX, baseY, width, height);
                            return true;
                        case 23:
                        case 27:
                        case 53:
                        case 57:
                        case 68:
                            GameUtils.drawItemBox(24, baseX, baseY, width, height, style);
                            return true;
                        case 24:
                        case 50:
                        case 58:
                            GameUtils.drawItemBox(23, baseX, baseY, width, height, style);
                            return true;
                        case 26:
                            GameHelper.drawBarsOnly(baseX, baseY, width, height);
                            return true;
                        case 28:
                            return true;
                        case 39:
                        case 61:
                        case 69:
                            GameUtils.drawItemBox(25, baseX, baseY, width, height, style);
                            return true;
                        case 47:
                            GameUtils.drawItemBox(26, baseX, baseY, width, height, style);
                            return true;
                        case 51:
                            GameUtils.drawItemBox(29, baseX, baseY, width, height, style);
                            return true;
                        case 54:
                            GameHelper.drawPopupPanel();
                            return true;
                        case 56:
                            return true;
                        case 62:
                        case 65:
                        case 66:
                            return true;
                        case 70:
                        case 81:
                        case 89:
                            GameUtils.drawItemBox(25, baseX, baseY, width, height, style);
                            return true;
                        case 75:
                            GameUtils.drawItemBox(31, baseX, baseY, width, height, style);
                            return true;
                        case 76:
                            GameUtils.drawItemBox(32, baseX, baseY, width, height, style);
                            return true;
                        case 77:
                            GameUtils.drawItemBox(30, baseX, baseY, width, height, style);
                            return true;
                        case 78:
                            GameScreen.drawButton(baseX, baseY, width, height, MainCanvas.texts[48], style, true);
                            return true;
                        case 79:
                            GameScreen.drawButton(baseX, baseY, width, height, MainCanvas.texts[50], style, true);
                            return true;
                        case 80:
                            return GameScreen.drawButton(baseX, baseY, width, height, MainCanvas.texts[47], style, false);
                        case 82:
                            GameUtils.drawItemBox(24, baseX, baseY, width, height, style);
                            break;
                        default:
                            return true;
                    }
                    GameHelper.setTextStyle(1);
                    // Script value 1 draws the name left-aligned 13 pixels in and vertically
                    // centred; any other value centres it at the top edge.
                    if (script[1] == 1) {
                        GameLogic.drawColoredText(1024, GameUtils.getNameAt(id), baseX + 1 + 12, baseY + (height - GameUtil.getFontHeight(1024)) / 2, 20);
                    } else {
                        GameLogic.drawColoredText(1024, GameUtils.getNameAt(id), baseX + (width >> 1) - 2, baseY, 17);
                    }
                    return true;
                }
            } else {
                if (state == 1 && GameLogic.getSlotKind(id) == 0) {
                    switch (op) {
                        case 8:
                            // In state 1, op 8 draws sprite 50 at the left middle when the node's
                            // style is 1 and select mode 1 is on.
                            if (style == 1 && GameScreen.getSelectMode() == 1) {
                                GameScreen.drawSprite(50, baseX, baseY + height / 2, 24, 4);
                            }
                            return true;
                        case 22:
                            return true;
                        default:
                            break;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Adds a toggle row under parentId: a box of type 8 as wide as the label plus 20 pixels, and
     * inside it a box of type 9 with kind 3 covering the row. The toggle's array slot 0 holds the
     * option index, and slot 1 holds the on state from recordOptions (0 when option is negative).
     * Returns the row id.
     */
    public static int addToggleOption(int parentId, int option, String str, int x, int y, int height) {
        int w = GameScreen.measureText(1024, str) + 12 + 8;
        int row = GameHelper.createBox(8, parentId, x, y, w, height, true);
        GameLogic.setName(row, str);
        GameScreen.setRefValue(row, 1, 1);
        int toggle = GameHelper.createBox(9, row, 0, 0, w, height, true);
        MainCanvas.uiNodes[GameHelper.mapIndex(toggle)].kind = 3;
        GameUtil.setArrayValue(toggle, 0, option);
        int flag = 0;
        if (option >= 0) {
            flag = MainCanvas.recordOptions[option] != 0 ? 1 : 0;
        }
        GameUtil.setArrayValue(toggle, 1, flag);
        GameUtils.setOrClearFlags(toggle, 128, true);
        return row;
    }

    public static int addSliderOption(int parentId, int option, String label, int x, int y, int height) {
        GameScreen.measureText(1024, label);
        int row = GameHelper.createBox(8, parentId, x, y, 87, height, true);
        GameLogic.setName(row, label);
        GameScreen.setRefValue(row, 1, 2);
        // The slider (kind 1, drawn by op 7) sits under the label. Its value 0..64 is its scroll
        // x at 9/8 pixel per unit (motionState[24] = 288 in 8.8), so the knob runs along the 72-pixel
        // track; a left/right move steps it by 8 and the change is written to its option byte.
        int sliderId = GameHelper.createBox(7, row, (87 - 72) >> 1, height - 11, 72, 11, true);
        ItemSlot slider = MainCanvas.uiNodes[GameHelper.mapIndex(sliderId)];
        slider.kind = 1;
        GameHelper.ensureMotionState(slider);
        slider.motionState[24] = 288;
        slider.eventMask |= 0x400000;
        // Array slots: 0 is the option index, 1 and 2 are the value bounds, 3 is the current value
        // from recordOptions (0 for a negative option), 4 is 0, and 5 is the step.
        GameUtil.setArrayValue(sliderId, 0, option);
        GameUtil.setArrayValue(sliderId, 1, 0);
        GameUtil.setArrayValue(sliderId, 2, 64);
        GameUtil.setArrayValue(sliderId, 3, option >= 0 ? MainCanvas.recordOptions[option] : 0);
        GameUtil.setArrayValue(sliderId, 4, 0);
        GameUtil.setArrayValue(sliderId, 5, 8);
        GameLogic.setSliderValue(sliderId, GameLogic.getEntryValue(sliderId, 3));
        GameUtils.setOrClearFlags(sliderId, 128, true);
        return row;
    }

    /**
     * Draws the icons of soft-key slots 0 and 1 when they are not empty, at positions packed with
     * x high and y low. Flag 4 in table field 4 gives style 5; otherwise flag 2 gives style 2;
     * otherwise the style is 0.
     */
    public static void drawSoftKeyIcons() {
        if (!GameScreen.isSlotEmpty(0)) {
            int style = 0;
            if ((GameUtils.getSlotTableValue(0, 4) & 4) != 0) {
                style = 5;
            } else if ((GameUtils.getSlotTableValue(0, 4) & 2) != 0) {
                style = 2;
            }
            int pos = MainCanvas.leftKeyIconPos;
            GameUtils.drawSlotIcon(0, GameUtils.toSignedShort(pos >> 16), GameUtils.toSignedShort(pos & 65535), 16, 16, style);
        }
        if (!GameScreen.isSlotEmpty(1)) {
            int style = 0;
            if ((GameUtils.getSlotTableValue(1, 4) & 4) != 0) {
                style = 5;
            } else if ((GameUtils.getSlotTableValue(1, 4) & 2) != 0) {
                style = 2;
            }
            int pos = MainCanvas.rightKeyIconPos;
            GameUtils.drawSlotIcon(1, GameUtils.toSignedShort(pos >> 16), GameUtils.toSignedShort(pos & 65535), 16, 16, style);
        }
    }

    /**
     * Returns false unless input capture is on. Entry 14 in flags uses slot 0; entry 13 uses slot
     * 1, or slot 0 once introShown is set.
     */
    public static boolean canUseHotkey(int flags) {
        if (!MainCanvas.captureInput) {
            return false;
        }
        // No hotkey while a scene change is under way (its fade, or a scene already requested).
        if (MainCanvas.sceneFadeTimer != 0 || MainCanvas.nextScene != 0) {
            return false;
        }
        if (GameUtil.containsEntry(flags, 14)) {
            return tryUseItem(0);
        }
        if (GameUtil.containsEntry(flags, 13)) {
            if (MainCanvas.introShown) {
                return tryUseItem(0);
            }
            return tryUseItem(1);
        }
        return false;
    }

    /**
     * For slot 0 or 1, when the slot is free, sends handleEvent with fields 1 and 2 of that slot's
     * table and mask 64, then returns true. A slot that is not free, or any other slot number,
     * returns false.
     */
    public static boolean tryUseItem(int slot) {
        if (slot == 0) {
            if (GameHelper.isSlotFree(0)) {
                GameHelper.handleEvent(-1, new int[]{GameUtils.getSlotTableValue(0, 1), GameUtils.getSlotTableValue(0, 2), 0, 0}, 64);
                return true;
            }
            return false;
        } else if (slot != 1) {
            return false;
        } else {
            if (GameHelper.isSlotFree(1)) {
                GameHelper.handleEvent(-1, new int[]{GameUtils.getSlotTableValue(1, 1), GameUtils.getSlotTableValue(1, 2), 0, 0}, 64);
                return true;
            }
            return false;
        }
    }

    /**
     * Draws the text panel around the text box, then the text list, the scroll arrows and, once
     * reached, the rank sprite.
     */
    public static void drawPanel(int x, int y, int width, int height) {
        int startLeft = MainCanvas.textBoxX;
        int startTop = MainCanvas.textBoxY;
        int startWidth = MainCanvas.textBoxW;
        int startHeight = MainCanvas.textBoxH + 5;
        // Scrollable text extends the panel 14 pixels above and below to make room for the arrows.
        if (isScrollable()) {
            startTop -= 14;
            startHeight += 28;
        }
        GameLogic.drawPanel(startLeft, startTop, startWidth, startHeight);
        MainCanvas.paintGraphics.setColor(16777215);
        MainCanvas.outlineColor = 14743935;
        GameHelper.drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
        drawScrollArrows(MainCanvas.progressValue > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
        int bubbleOffset = 0;
        // While rankTimer runs, the rank sprite drops from 25 pixels above into place along the
        // ease curve; it shows only after messageTimer has ended.
        if (MainCanvas.rankTimer != 0) {
            bubbleOffset = 25 - (GameUtil.easeValue((((MainCanvas.rankTimer >> 12) & 4095) << 16) / (MainCanvas.rankTimer & 4095)) * 25 >> 16);
        }
        if (MainCanvas.rankReached && MainCanvas.messageTimer == 0) {
            GameScreen.drawSprite(46, startLeft, startTop - bubbleOffset, 3, 0);
        }
    }

    /**
     * Acts only when no message timer runs. It pages the text forward if any remains below;
     * otherwise, on screen 2, it clears the pending state and the selection.
     */
    public static void processTimedEvent() {
        if (MainCanvas.messageTimer != 0) {
            return;
        }
        if (MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10) {
            advanceSnap(1);
        } else if (MainCanvas.screenId == 2) {
            GameHelper.clearPending();
            GameLogic.clearSelection();
        }
    }

    /**
     * Code 1 asks to leave the screen; any code is consumed and reset to -1.
     */
    public static void applyPendingState() {
        switch (MainCanvas.pendingCode) {
            case 1:
                MainCanvas.leaveScreen = true;
                break;
        }
        MainCanvas.pendingCode = -1;
    }

    /**
     * Per-frame update for game screens. A running scene fade advances first and records its
     * percentage. Then either the scene in nextScene is entered or screen-specific work runs for
     * screens 1, 2, 8-11 and 15, followed by the intro and result message timers and entry 0.
     * Returns false when stopUpdates is set, otherwise sets syncPending and returns true.
     */
    public static boolean updateGameTick() {
        if (MainCanvas.sceneFadeTimer > 0) {
            MainCanvas.sceneFadeTimer = GameLogic.addClamped(MainCanvas.sceneFadeTimer, MainCanvas.deltaTime);
            int timer = MainCanvas.sceneFadeTimer;
            int percent = (((timer >> 12) & 4095) * 100) / (timer & 4095);
            MainCanvas.sceneFadePercent = percent;
            if (percent >= 100) {
                MainCanvas.sceneFadeTimer = 0;
            }
        }
        // A requested scene change waits for the fade to end and skips the screen work for that
        // frame.
        if (MainCanvas.nextScene != 0 && MainCanvas.sceneFadeTimer == 0) {
            GameLogic.changeScene(MainCanvas.nextScene);
            if (MainCanvas.stopUpdates) {
                return false;
            }
            MainCanvas.syncPending = true;
            return true;
        } else if (MainCanvas.sceneFadeTimer <= 0) {
            switch (MainCanvas.screenId) {
                case 1:
                    GameHelper.updateMeters(MainCanvas.deltaTime);
                    GameScreen.tickPairTimer(MainCanvas.deltaTime);
                    if (MainCanvas.menuTimer != 0) {
                        MainCanvas.menuTimer = GameLogic.addClamped(MainCanvas.menuTimer, MainCanvas.deltaTime);
                        int timer = MainCanvas.menuTimer;
                        if (((((timer >> 12) & 4095) * 100) / (timer & 4095)) == 100) {
                            MainCanvas.menuTimer = 0;
                        }
                    }
                    if (MainCanvas.highlightsDirty) {
                        MainCanvas.highlightsDirty = false;
                        GameLogic.clearHighlights();
                    }
                    break;
                case 2:
                    GameHelper.updateLevel();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    GameUtil.initButtons();
                    if (MainCanvas.screenTimer != 0) {
                        MainCanvas.screenTimer = GameLogic.addClamped(MainCanvas.screenTimer, MainCanvas.deltaTime);
                        int timer = MainCanvas.screenTimer;
                        if (((((timer >> 12) & 4095) * 100) / (timer & 4095)) >= 100) {
                            MainCanvas.screenTimer = 0;
                            break;
                        } else {
                            break;
                        }
                    }
                    break;
                case 15:
                    // Screen 15 resumes the game each time the more-text-below state flips, and
                    // stores the new state.
                    if ((MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10) != MainCanvas.moreTextBelow) {
                        MainCanvas.moreTextBelow = MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10;
                        GameUtil.resumeGame();
                        break;
                    }
                    break;
            }
            if (MainCanvas.introShown && MainCanvas.messageTimer != 0) {
                MainCanvas.messageTimer = GameLogic.addClamped(MainCanvas.messageTimer, MainCanvas.deltaTime);
                int timer = MainCanvas.messageTimer;
                if (((((timer >> 12) & 4095) * 100) / (timer & 4095)) == 100) {
                    MainCanvas.messageTimer = 0;
                }
            }
            if (MainCanvas.resultShown) {
                if (MainCanvas.messageTimer != 0) {
                    MainCanvas.messageTimer = GameLogic.addClamped(MainCanvas.messageTimer, MainCanvas.deltaTime);
                    int timer = MainCanvas.messageTimer;
                    if (((((timer >> 12) & 4095) * 100) / (timer & 4095)) == 100) {
                        MainCanvas.messageTimer = 0;
                        // When the result message ends with the rank reached, rankTimer starts, so
                        // drawPanel's rank sprite follows the message.
                        if (MainCanvas.rankReached) {
                            MainCanvas.rankTimer = 16777516;
                        }
                    }
                }
                if (MainCanvas.rankTimer != 0) {
                    MainCanvas.rankTimer = GameLogic.addClamped(MainCanvas.rankTimer, MainCanvas.deltaTime);
                    int timer = MainCanvas.rankTimer;
                    if (((((timer >> 12) & 4095) * 100) / (timer & 4095)) == 100) {
                        MainCanvas.rankTimer = 0;
                    }
                }
            }
            GameHelper.updateEntryState(0, MainCanvas.deltaTime);
            if (MainCanvas.stopUpdates) {
                return false;
            }
            MainCanvas.syncPending = true;
            return true;
        } else {
            // While a fade is still running, only entry 0 is updated.
            GameHelper.updateEntryState(0, MainCanvas.deltaTime);
            if (MainCanvas.stopUpdates) {
                return false;
            }
            MainCanvas.syncPending = true;
            return true;
        }
    }

    /**
     * Maps an id to a value: 1 gives 1025, 8 gives 1024, and 5 and 11 give 1. Ids 2, 3, 4, 6, 7, 9
     * and 10 give 0, and any other id gives 1.
     */
    public static int musicTrackFor(int id) {
        if (id == 1) {
            return 1025;
        }
        if (id == 2) {
            return 0;
        }
        if (id == 3) {
            return 0;
        }
        if (id == 4) {
            return 0;
        }
        if (id == 5) {
            return 1;
        }
        if (id == 6) {
            return 0;
        }
        if (id == 7) {
            return 0;
        }
        if (id == 8) {
            return 1024;
        }
        if (id == 9) {
            return 0;
        }
        if (id == 10) {
            return 0;
        }
        if (id == 11) {
            return 1;
        }
        return 1;
    }

    /**
     * True unless scrolling is disabled, or the text is both at the top (progressValue 0 or less)
     * and has nothing before the last stop.
     */
    public static boolean isScrollable() {
        if (MainCanvas.scrollDisabled) {
            return false;
        }
        if ((MainCanvas.scrollStopCount <= 0 || MainCanvas.progressValue >= MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10) && MainCanvas.progressValue <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws the header text at the top centre and the total from GameUtils.getSlotValue(4) at the
     * bottom. When menuCursor is set, it adds a 108 x 80 framed card with a title, a sprite, the
     * amount when positive, and saveData[8 + cursor] - 1 copies of sprite 46 spaced 6.5 pixels
     * apart. Only cursor 0 has its own title and frame (count + 76); other cursors use frame 0 and
     * no title.
     */
    public static void drawStreetInfo() {
        MainCanvas.textStyle = 4;
        GameLogic.drawColoredText(1025, MainCanvas.texts[98], 64, 0, 17);
        String total = "" + GameUtils.getSlotValue(4);
        GameLogic.drawColoredText(1025, GameLogic.replacePlaceholder(MainCanvas.texts[80], total, 1), 64, 160, 33);
        MainCanvas.textStyle = 0;
        int frame = 0;
        if (MainCanvas.menuCursor != -1) {
            int count = MainCanvas.saveData[8 + MainCanvas.menuCursor] - 1;
            String title = "";
            switch (MainCanvas.menuCursor) {
                case 0:
                    frame = count + 76;
                    title = MainCanvas.texts[114];
                    break;
            }
            String amountText = GameLogic.replacePlaceholder(MainCanvas.texts[80], "" + MainCanvas.cardAmount, 1);
            int lineH = GameUtil.getFontHeight(1025);
            // iconY is pushed down so that iconY minus the sprite height is at least lineH + 49.
            // With lineH 10, iconY starts at 90, and a 60-pixel sprite moves it to 119.
            int iconY = lineH + 40 + 40;
            int overflow = lineH + 49 - (iconY - frameHeight(frame));
            if (overflow > 0) {
                iconY += overflow;
            }
            GameUtils.drawFrame(10, 42, 108, 80, 13, 14, 15);
            MainCanvas.textStyle = 4;
            GameLogic.drawColoredText(1025, title, 64, 45, 17);
            MainCanvas.textStyle = 0;
            MainCanvas.paintGraphics.setColor(7623991);
            int iconX;
            // With an amount, the sprite moves left of x 64 to leave room for the amount text
            // there; without one, it is centred on x 64.
            if (MainCanvas.cardAmount > 0) {
                GameLogic.drawColoredText(1025, amountText, 64, 82, 20);
                int frameW = frameWidth(frame);
                iconX = 64 - (frameW + (frameW >> 2) + 3);
            } else {
                iconX = 64 - ((frameWidth(frame) >> 1) + 3);
            }
            GameScreen.drawSprite(frame, iconX + 3, iconY, 36, 0);
            for (int n = 0; n < count; n++) {
                GameScreen.drawSprite(46, ((n * 13) >> 1) + iconX, iconY, 6, 0);
            }
        }
    }

    /**
     * Moves the card cursor to box: the pending point goes to the box centre (5 pixels lower for
     * boxes 0 to 3), and the card phase and lock are reset. Box -1 is ignored.
     */
    public static void setCardIndex(int box) {
        if (box == -1) {
            return;
        }
        short x = GameLogic.boxCenterX(box);
        int y = boxCenterY(box);
        if (box <= 3) {
            y += 5;
        }
        GameScreen.setPendingPair(x, y);
        MainCanvas.menuCursor = box;
        MainCanvas.cardPhase = 0;
        MainCanvas.cardLocked = false;
        GameScreen.setPendingCommand(0, true);
    }

    /**
     * Clears the page stack and sets up the message and soft keys for messageType. Type 3 shows a
     * message with the goal and rank scores unpacked from scoreGoals and questNumber + 1, and
     * starts messageTimer with introShown set. Type 2 shows the result, widening the box beyond 98
     * pixels to fit the reward line while keeping it centred on x 64, and sets rankReached when
     * score reaches the rank score. Other nonzero types set the soft keys, adding slot 88 only
     * when GameUtils.hasPendingWork holds.
     */
    public static void showMessageDialog() {
        MainCanvas.pageStackTop = -1;
        GameUtil.refreshDisplay();
        GameUtils.initAll();
        if (MainCanvas.messageType != 0) {
            if (MainCanvas.messageType == 3) {
                int goalScore = GameUtils.toSignedShort(MainCanvas.scoreGoals >> 16);
                int rankScore = GameUtils.toSignedShort(MainCanvas.scoreGoals & 65535);
                GameUtil.setPlayerSlot(true, 1, 30);
                GameLogic.showMessage(1, GameLogic.replacePlaceholder(GameLogic.replacePlaceholder(GameLogic.replacePlaceholder(MainCanvas.texts[105], "" + goalScore, 2), "" + rankScore, 3), "" + (MainCanvas.questNumber + 1), 1), 10, 40, 109, 70, 9, 9, 15);
                MainCanvas.messageTimer = 16777516;
                MainCanvas.introShown = true;
            } else if (MainCanvas.messageType == 2) {
                int score = MainCanvas.score;
                int goalScore = GameUtils.toSignedShort(MainCanvas.scoreGoals >> 16);
                int rankScore = GameUtils.toSignedShort(MainCanvas.scoreGoals & 65535);
                int textWidth = 10 + GameScreen.measureText(0, MainCanvas.texts[100] + GameLogic.replacePlaceholder(MainCanvas.texts[80], "" + MainCanvas.rewardAmount, 1));
                MainCanvas.messageExtraWidth = textWidth > 98 ? textWidth - 98 : 0;
                MainCanvas.resultShown = true;
                GameUtil.setPlayerSlot(true, 1, 35);
                GameUtil.setPlayerSlot(false, 1, 39);
                String text = GameLogic.replacePlaceholder(GameLogic.replacePlaceholder(MainCanvas.texts[106], score < goalScore ? MainCanvas.texts[66] : MainCanvas.texts[67], 1), "" + score, 2);
                MainCanvas.rankReached = score >= rankScore;
                GameScreen.setPendingCommand(0, true);
                GameLogic.showMessage(0, text, 64 - ((98 + MainCanvas.messageExtraWidth) >> 1), 19, 98 + MainCanvas.messageExtraWidth, 120, 9, 9, 15);
                MainCanvas.messageTimer = 16777516;
            } else {
                // The day shows no text box: the arrows leave its scrolling for the board cursor.
                GameScreen.setPendingCommand(0, true);
                GameUtil.setPlayerSlot(false, 1, 16);
                if (GameUtils.hasPendingWork()) {
                    GameUtil.setPlayerSlot(true, 1, 88);
                }
            }
        } else if (MainCanvas.pageStackTop == -1) {
            // pageStackTop was set to -1 at the start, so with messageType 0 these soft keys are
            // set on every call.
            GameUtil.setPlayerSlot(true, 1, 20);
            GameUtil.setPlayerSlot(false, 1, 65);
        }
    }

    /**
     * Outlines every non-empty box whose station shares highlightCategory, then sets the colour to
     * -16777216.
     */
    public static void drawHighlight() {
        if (MainCanvas.highlightCategory >= 0) {
            MainCanvas.paintGraphics.setColor(-8926);
            for (int i = 0; i < 25; i++) {
                int index = i << 2;
                if (GameScreen.isSameCategory(MainCanvas.highlightCategory, stationAtBox(i)) && MainCanvas.shortRects[index] != -500) {
                    MainCanvas.paintGraphics.drawRect(MainCanvas.shortRects[index], MainCanvas.shortRects[index + 1], MainCanvas.shortRects[index + 2], MainCanvas.shortRects[index + 3]);
                }
            }
            MainCanvas.paintGraphics.setColor(-16777216);
        }
    }

    /**
     * Draws the cursor at cursorPos together with its held item and effect, using cursorOffsets,
     * which holds an x, y pair per direction. Directions 4 and 7 draw the effect first so it lies
     * behind; all others draw it last. Directions 1 and 5 draw tray sprite 151 and the item before
     * the chef parts; all others draw them after. The held item is drawn by its kind: the stacked
     * icon for kind one, the type icon when bits 28-31 are 3, and rank marks when they are 4.
     */
    public static void drawCursorSprite() {
        if (MainCanvas.messageType == 0) {
            GameScreen.drawSprite(89, GameUtils.toSignedShort(MainCanvas.cursorPos >> 16), GameUtils.toSignedShort(MainCanvas.cursorPos & 65535), 3, 0);
        }
        byte frame = MainCanvas.upgradeLevels[13];
        int effectBehind = 0;
        if (MainCanvas.cursorDirection == 4 || MainCanvas.cursorDirection == 7) {
            effectBehind = 1;
        }
        int x = GameUtils.toSignedShort(MainCanvas.cursorPos >> 16);
        int y = GameUtils.toSignedShort(MainCanvas.cursorPos & 65535);
        int offsetX = MainCanvas.cursorOffsets[MainCanvas.cursorDirection * 2];
        int offsetY = MainCanvas.cursorOffsets[(MainCanvas.cursorDirection * 2) + 1];
        int iconX = offsetX;
        int iconY = offsetY - 2;
        if (effectBehind != 0) {
            GameHelper.drawEffect(frame, GameUtils.toSignedShort(MainCanvas.cursorPos >> 16), GameUtils.toSignedShort(MainCanvas.cursorPos & 65535), 17);
        }
        int itemBehind = 0;
        if (MainCanvas.cursorDirection == 5 || MainCanvas.cursorDirection == 1) {
            itemBehind = 1;
        }
        if (itemBehind != 0) {
            GameScreen.drawSprite(151, x + offsetX, y + offsetY, 33, 0);
            if (GameLogic.isKindOne(MainCanvas.heldItem)) {
                drawIconAt(MainCanvas.heldItem, x + iconX, y + iconY);
            } else if ((MainCanvas.heldItem >> 28) == 3) {
                drawTypeIcon(MainCanvas.heldItem, x + iconX, (y + iconY) - 1);
            } else if (((MainCanvas.heldItem >> 28) & 15) == 4) {
                GameUtils.drawRankMarks(MainCanvas.heldItem, x + iconX, (y + iconY) - 1);
            }
            GameHelper.drawChefParts();
        } else {
            GameHelper.drawChefParts();
            GameScreen.drawSprite(151, x + offsetX, y + offsetY, 33, 0);
            if (GameLogic.isKindOne(MainCanvas.heldItem)) {
                drawIconAt(MainCanvas.heldItem, x + iconX, y + iconY);
            } else if ((MainCanvas.heldItem >> 28) == 3) {
                drawTypeIcon(MainCanvas.heldItem, x + iconX, (y + iconY) - 1);
            } else if (((MainCanvas.heldItem >> 28) & 15) == 4) {
                GameUtils.drawRankMarks(MainCanvas.heldItem, x + iconX, (y + iconY) - 1);
            }
        }
        if (effectBehind == 0) {
            GameHelper.drawEffect(frame, GameUtils.toSignedShort(MainCanvas.cursorPos >> 16), GameUtils.toSignedShort(MainCanvas.cursorPos & 65535), 17);
        }
    }

    /**
     * Starts a cursor move from cursorPos to (x, y) and faces the cursor along the larger axis: 1
     * or 3 for smaller or larger x, 2 or 0 for smaller or larger y, with ties going to y. The
     * duration in ms is distance * 1000 / speed, and speed is 150 when fastCursor is set, so 60
     * pixels take 400 ms. A zero move gets duration 1 and keeps the old direction. The duration
     * goes into both 16-bit halves of cursorDuration.
     */
    public static void startCursorMove(int x, int y) {
        MainCanvas.cursorMoving = true;
        MainCanvas.cursorStart = MainCanvas.cursorPos;
        MainCanvas.cursorDest = ((x << 16) & -65536) | (y & 65535);
        int delta = GameLogic.subtractPacked(MainCanvas.cursorDest, MainCanvas.cursorStart);
        int deltaX = GameUtils.toSignedShort(delta >> 16);
        int deltaY = GameUtils.toSignedShort(delta & 65535);
        int distX = GameScreen.absoluteValue(deltaX);
        int distY = GameScreen.absoluteValue(deltaY);
        int distance;
        if (distX == 0 && distY == 0) {
            distance = 0;
        } else if (distX > distY) {
            distance = distX;
            if (deltaX < 0) {
                MainCanvas.cursorDirection = 1;
            } else {
                MainCanvas.cursorDirection = 3;
            }
        } else {
            distance = distY;
            if (deltaY < 0) {
                MainCanvas.cursorDirection = 2;
            } else {
                MainCanvas.cursorDirection = 0;
            }
        }
        int duration;
        if (distance == 0) {
            duration = 1;
        } else {
            int speed = MainCanvas.serviceSpeed;
            if (MainCanvas.fastCursor) {
                speed = 150;
            }
            duration = distance * 1000 / speed;
        }
        MainCanvas.cursorDuration = ((duration << 16) & -65536) | (duration & 65535);
    }

    /**
     * Stores the target, then sets the pending point to the target's position from targetPosition.
     */
    public static void setCursorTarget(int target) {
        MainCanvas.cursorSlot = target;
        int pos = targetPosition(target);
        GameScreen.setPendingPair(GameUtils.toSignedShort(pos >> 16), GameUtils.toSignedShort(pos & 65535));
    }

    // Targets of 10000 and above name a side of the map center; smaller ones are hit box indices.
    public static int targetPosition(int target) {
        // The side is target / 10000, so 25000 gives side 2. Each side point lies 20 pixels (half
        // size 9 plus 11) from (cursorX, cursorY): side 1 toward larger y, 2 toward smaller x, 3
        // toward smaller y and 4 toward larger x, while 5 is the centre. Sides above 5, and
        // negative targets, give (0, 0).
        int x = 0;
        int y = 0;
        if (target >= 10000) {
            int side = target / 10000;
            int centerX = MainCanvas.cursorX;
            int centerY = MainCanvas.cursorY;
            int left = centerX - 9;
            int top = centerY - 9;
            int right = centerX + 9;
            int bottom = centerY + 9;
            int px = 0;
            int py = 0;
            switch (side) {
                case 1:
                    px = centerX;
                    py = bottom + 11;
                    break;
                case 2:
                    px = left - 11;
                    py = centerY;
                    break;
                case 3:
                    px = centerX;
                    py = top - 11;
                    break;
                case 4:
                    px = right + 11;
                    py = centerY;
                    break;
                case 5:
                    px = centerX;
                    py = centerY;
                    break;
            }
            x = px;
            y = py;
        } else if (target >= 0) {
            x = GameLogic.boxCenterX(target);
            y = boxCenterY(target);
        }
        return ((x << 16) & -65536) | (y & 65535);
    }

    public static void computeLayoutOffset() {
        // With min(155, 160) = 155, extra is 45 / 3 = 15 and panelTop is 80 - 77 + 52 + 15 = 70.
        int extra = (GameUtil.min(155, 160) - 110) / 3;
        MainCanvas.panelTop = 80 - (GameUtil.min(155, 160) >> 1) + GameUtil.min(155, 160) * 17 / 50 + extra;
    }

    // Allocates the menu entry list (the item table at shortTable[550..629] holds at most 20
    // items), loads the front end's image group 0 and clears the marker, highlight and timers
    // before the first screen is shown.
    public static void initScreens() {
        GameLogic.incrementRef(0);
        MainCanvas.entryList = new short[20];
        MainCanvas.highlightCategory = -1;
        clearMarker();
        resetTimers();
    }

    // Makes screen the only page on the menu stack (now in use) and builds it.
    public static void showScreen(int screen) {
        MainCanvas.selectionValid = true;
        MainCanvas.pageStackTop = -1;
        GameLogic.pushState(screen);
        buildPage();
    }

    // Main Street: the card of the building under the cursor, then the cursor marker.
    public static void drawTitle() {
        drawStreetInfo();
        drawMarker();
    }

    // Drawn over the shop: the outlines of the stations that can swap with the chosen one, then
    // the soft-key icons.
    public static void drawPanelFrame() {
        drawHighlight();
        drawSoftKeyIcons();
    }

    // Text markup names the font directly: a font change tag N selects font id N, so ids 3 and
    // up reach the bitmap fonts.
    public static int fontForStyle(int style) {
        return style;
    }

    // Clears the packed timers that updateGameState and updateGameTick advance.
    public static void resetTimers() {
        MainCanvas.transitionTimer = 0;
        MainCanvas.effectTimer = 0;
        MainCanvas.menuTimer = 0;
        MainCanvas.screenTimer = 0;
        MainCanvas.messageTimer = 0;
        MainCanvas.rankTimer = 0;
    }

    // Main Street state kept here: no station highlight and no moving marker.
    public static void resetMenuState() {
        MainCanvas.cardPhase = 0;
        MainCanvas.cardLocked = false;
        MainCanvas.highlightCategory = -1;
        clearMarker();
    }

    // Starts the Main Street cursor animation from entry index in direction 2 (up) or 0 (down);
    // the packed timer runs 300 ms.
    public static void setItemAnimation(int index, int direction) {
        MainCanvas.menuFrame = index;
        MainCanvas.menuStep = direction;
        MainCanvas.menuTimer = 300;
    }

    // Chooses the station whose category drawHighlight outlines; -1 shows none.
    public static void setHighlightCategory(int slot) {
        MainCanvas.highlightCategory = slot;
    }

    // The message follows the level phase: 0 shop, 1 play, 2 result, 3 intro.
    public static void resetPhase() {
        MainCanvas.introShown = false;
        MainCanvas.resultShown = false;
        MainCanvas.rankReached = false;
        MainCanvas.messageType = MainCanvas.phase;
        showMessageDialog();
    }

    // Opens the in-game menu by injecting the menu key.
    public static void requestMenu() {
        // Sends the same key code that updateGameState sends on its exit path.
        MainCanvas.instance.keyPressed(MainCanvas.shortTable[18] - 20);
    }

    // Resets the timer of every station to its full length.
    public static void refreshAll() {
        for (int slot = 0; slot < 14; slot++) {
            GameLogic.updateField(slot);
        }
    }

    // Random event: stations finish at once for one second per upgrade level of station 11.
    public static void triggerEvent() {
        MainCanvas.frozen = true;
        // Index 131 is 11 * 11 + 10, field 10 of the station record at index 11.
        MainCanvas.freezeTimer = 1000 * GameUtils.getUpgradeLevel(MainCanvas.stationRecords[131]);
    }
}
