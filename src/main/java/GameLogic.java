/**
 * Static game logic over the state held in MainCanvas. It writes PNG chunks into imageBuffer and
 * reads shorts and UTF strings from the resource stream. It also keeps the menu page stack, turns
 * key input into actor triggers or focus moves, and draws text, panels, the order board and the
 * cursor's choice overlay. changeScene tears down the current screen, sets the new screen's fields
 * and only then loads its resources, so routines that read stationRecords, upgradeLevels or the
 * loaded tables rely on that order having run. Progress lives in saveData as 4-byte big-endian
 * ints and single bytes at fixed offsets, written by encode and read back by readInt. In the play
 * scene, handleClick and moveCursorToSlot compare a box against field 1 of each 11-int station
 * record and move items between carriedItem and the station rows through addToRecord.
 */
public class GameLogic {
   /**
    * Copies the first length bytes of data into imageBuffer, starting at pngWritePos and advancing
    * it, so pngWritePos is left just past the last byte written. There is no bounds check against
    * either array.
    */
   public static void writeBytes(byte[] data, int length) {
      for (int index = 0; index < length; index++) {
         // pngWritePos is incremented before the store is checked, so a store that fails still
         // leaves the position one past the failed byte.
         MainCanvas.imageBuffer[MainCanvas.pngWritePos++] = data[index];
      }
   }

   /**
    * Writes one chunk in the PNG layout: a 4-byte length, the 4-byte type from header, length
    * payload bytes taken from chunkBuffer, then the CRC-32 of type plus payload. The payload must
    * already be in chunkBuffer.
    */
   public static void writeChunk(byte[] header, int length) {
      // crcValue is a shared register: it is preset to all ones here and complemented when written
      // at the end, as the PNG CRC-32 requires, so nothing else may update it until this method
      // returns.
      MainCanvas.crcValue = -1;
      GameUtils.writeIntToStream(length);
      writeBytes(header, 4);
      writeBytes(MainCanvas.chunkBuffer, length);
      // The CRC covers the 4 type bytes and the payload but not the length written above; it is
      // computed from the same arrays after they were copied, so header and chunkBuffer must not
      // change in between.
      GameHelper.updateCrc32(header, 4);
      GameHelper.updateCrc32(MainCanvas.chunkBuffer, length);
      GameUtils.writeIntToStream(~MainCanvas.crcValue);
   }

   /**
    * Closes resourceStream if one is open and nulls it even when close throws, so the next
    * loadResource starts with no stream left over. Close errors are dropped.
    */
   public static void closeStream() {
      if (MainCanvas.resourceStream != null) {
         try {
            MainCanvas.resourceStream.close();
         } catch (Exception e) {
         }

         MainCanvas.resourceStream = null;
      }
   }

   /**
    * Reads byteLength / 2 shorts from resource "b1" at offset into a new array and returns it.
    * byteLength >> 1 rounds down, so an odd length drops its last byte, and 204 gives 102 shorts.
    * The array is made before the read, so a read that throws still returns an array of full size
    * whose unread entries stay 0.
    */
   public static short[] readShorts(int bank, int offset, int byteLength, short[] target) {
      short[] result = new short[byteLength >> 1];

      try {
         GameUtil.loadResource(new StringBuffer().append("b").append(1).toString(), offset);

         for (int index = 0; index < byteLength >> 1; index++) {
            result[index] = MainCanvas.resourceStream.readShort();
         }

         closeStream();
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Loads text group group into texts on first use. The group covers texts[shortTable[33 +
    * group]] up to but not including texts[shortTable[34 + group]], read in order with readUTF
    * from resource "l" at offset intTable[group]. For example, if shortTable[34] is 10 and
    * shortTable[35] is 25, group 1 fills texts[10] to texts[24]. A group counts as loaded when its
    * first slot is non-null, so a second call reads nothing.
    */
   public static void loadStrings(int group) {
      if (MainCanvas.texts[MainCanvas.shortTable[group + 33]] == null) {
         try {
            GameUtil.loadResource("l", MainCanvas.intTable[group + 0]);

            // If a read fails after the first string, the exception is dropped and the group still
            // counts as loaded, with the strings after the failure left null.
            for (int index = MainCanvas.shortTable[group + 33]; index < MainCanvas.shortTable[33 + (group + 1)]; index++) {
               MainCanvas.texts[index] = MainCanvas.resourceStream.readUTF();
            }

            closeStream();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Replaces only the first occurrence of %number with value; text comes back unchanged when the
    * marker is absent. Example: ("%1 of %2", "3", 2) gives "%1 of 3". The marker for 1 also
    * matches the start of %10, so "%10" with number 1 becomes value followed by 0.
    */
   public static String replacePlaceholder(String text, String value, int number) {
      String placeholder = new StringBuffer().append("%").append(number).toString();
      int position;
      return (position = text.indexOf(placeholder)) == -1 ? text : (new StringBuffer())
            .append(text.substring(0, position))
            .append(value)
            .append(text.substring(position + placeholder.length(), text.length()))
            .toString();
   }

   /**
    * Drops any queued key events and releases every held key. The queue count is cleared while
    * holding the keyQueue monitor, so code that synchronizes on keyQueue sees either the old queue
    * or an empty one; keyHeld is cleared outside the lock.
    */
   public static void resetFlags() {
      synchronized (MainCanvas.keyQueue) {
         MainCanvas.keyQueueSize = 0;
      }

      for (int key = 0; key < MainCanvas.keyHeld.length; key++) {
         MainCanvas.keyHeld[key] = false;
      }
   }

   /**
    * Does nothing unless frameDone is true on entry. It sets gcRequested, asks for a repaint,
    * yields until frameDone reads true, then clears gcRequested and runs System.gc. The wait ends
    * the first time frameDone reads true, so it only lasts until a frame is painted if other code
    * clears frameDone in between.
    */
   public static void stopAndCollect() {
      if (MainCanvas.frameDone) {
         MainCanvas.gcAllowed = false;
         MainCanvas.gcRequested = true;
         MainCanvas.instance.requestRepaint();

         while (true) {
            try {
               Thread.yield();
            } catch (Exception e) {
            }

            if (MainCanvas.frameDone) {
               break;
            }
         }

         MainCanvas.gcRequested = false;
         System.gc();
      }
   }

   /**
    * Runs once when the game is entered from the front end, before the first scene is built. The
    * loading box is painted for one frame and the front end's garbage is collected while it shows;
    * the loading screen is then switched off again, or the game would never be painted.
    */
   public static void loadScene() {
      MainCanvas.loadScreenActive = true;
      MainCanvas.loadingTextVisible = true;
      stopAndCollect();
      MainCanvas.loadScreenActive = false;
   }

   /**
    * Rebuilds the page stack for the current situation. With titleRequested set, only text group 1
    * is loaded and the stack is left alone. After a scene has loaded, the pending select page or
    * page 2 becomes the only page. Otherwise text group 2 is loaded, page 0 is the base, and
    * pendingAction goes on top of it.
    */
   public static void updateState() {
      if (MainCanvas.titleRequested) {
         loadStrings(1);
      } else {
         MainCanvas.gameActive = false;
         // An empty stack at -1 means the first pushState below calls no onStateChange, since no
         // page is on top yet.
         MainCanvas.pageStackTop = -1;
         if (MainCanvas.sceneLoaded) {
            if (MainCanvas.pendingSelect != -1) {
               pushState(MainCanvas.pendingSelect);
               MainCanvas.pendingSelect = -1;
            } else {
               pushState(2);
            }
         } else {
            loadStrings(2);
            // The first pass after selectionValid is cleared resets the menu tracking once and then
            // sets selectionValid again.
            if (!MainCanvas.selectionValid && !MainCanvas.selectionValid) {
               MainCanvas.needsRefresh = true;
               MainCanvas.lastMenuIndex = -1;
               MainCanvas.menuDirty = false;
               MainCanvas.selectionValid = true;
            }

            pushState(0);
            // pendingAction goes one level above page 0, and both pending values are reset to -1
            // once pushed, so each is used only once.
            if (MainCanvas.pendingAction != -1) {
               pushState(MainCanvas.pendingAction);
               MainCanvas.pendingAction = -1;
            }
         }
      }
   }

   /**
    * Pushes page 2 on top of the current stack without emptying it first, unlike updateState, and
    * drops pendingText.
    */
   public static void clearSelection() {
      pushState(2);
      MainCanvas.pendingText = null;
   }

   /**
    * Before pushing, the current top state's item is disabled. The stack has no bound check, so
    * pageStack must hold every nested push. Each push restarts stateTimer and the engine
    * counters.
    */
   public static void pushState(int state) {
      if (MainCanvas.pageStackTop >= 0) {
         // The argument repeats the pageStackTop >= 0 test made just above, so it is the current
         // top page when selectionValid is set and 0 otherwise.
         GameScreen.onStateChange(
            MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0,
            1,
            0
         );
      }

      // Incrementing first means an empty stack at -1 puts the first page in pageStack[0], and
      // pageStackTop always names the top page.
      MainCanvas.pageStackTop++;
      MainCanvas.pageStack[MainCanvas.pageStackTop] = state;
      MainCanvas.stateTimer = 0;
      GameEngine.resetCounters();
   }

   // Opens page state on top of the stack and builds it (menu item type 1, commands 'K'/'L').
   public static void openState(int state) {
      pushState(state);
      // buildPage runs after the push, so the new state is already on top and stateTimer is 0 when
      // the page is built.
      GameEngine.buildPage();
   }

   /**
    * Stores value in slotIndexById for slot id slot. Ids below 250 index the array directly, and
    * ids from 250 up wrap with slot % 249 + 1. Examples: 250 gives 250 % 249 + 1 = 2, 300 gives 51
    * + 1 = 52, and 498 gives 0 + 1 = 1.
    */
   public static void setSlotValue(int slot, int value) {
      int index;
      if (slot >= 250) {
         index = slot % 249 + 1;
      } else {
         index = slot;
      }

      MainCanvas.slotIndexById[index] = value;
   }

   /**
    * Scales how far value is from the entry's base stat 1 by the 8.8 fixed-point factor in
    * motionState[24]. A factor of 256 means 1.0: with delta 10 and scale 128, the offset is 10 *
    * 128 >> 8 = 5. Stat 4 chooses whether the offset goes on y (nonzero) or on x.
    */
   public static void setSliderValue(int entry, int value) {
      // Both stats come from the node's linkIds, so the entry needs at least five link values and
      // must not be a freed slot.
      int delta = value - getEntryValue(entry, 1);
      int vertical = getEntryValue(entry, 4) != 0 ? 1 : 0;
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      int scale = slot.motionState[24];
      if (vertical != 0) {
         // The other axis keeps its current interpolated coordinate, so each call changes only one
         // coordinate of the position.
         GameUtil.setPosition(entry, GameScreen.getInterpolatedX(entry), delta * scale >> 8);
      } else {
         GameUtil.setPosition(entry, delta * scale >> 8, GameHelper.getInterpolatedY(entry));
      }
   }

   /**
    * Sets the given bits in the node's flags with OR; this method only adds bits and never clears
    * any.
    */
   public static void setFlags(int entry, int flags) {
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      slot.flags |= flags;
   }

   public static int getSlotKind(int entry) {
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      return slot.kind;
   }

   /**
    * Drops every owned array and the label, zeroes the matching counts, and marks the slot free
    * (isFree), so that allocateSlot may hand it out again. After this call the slot must not be
    * read through linkIds or motionState.
    */
   public static void clearEntry(ItemSlot slot) {
      if (slot.childIds != null) {
         slot.childIds = null;
      }

      if (slot.refIds != null) {
         slot.refIds = null;
         // Each count is zeroed only together with its array, so a count whose array was already
         // null is left as it is.
         slot.refCount = 0;
      }

      if (slot.linkIds != null) {
         slot.linkIds = null;
         slot.linkCount = 0;
      }

      if (slot.extras != null) {
         slot.extras = null;
      }

      if (slot.motionState != null) {
         slot.motionState = null;
      }

      if (slot.label != null) {
         slot.label = null;
      }

      slot.isFree = true;
   }

   /**
    * Stores a new String built from name; a null name becomes the text "null", as
    * StringBuffer.append does for a null String.
    */
   public static void setName(int entry, String name) {
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      slot.label = (new StringBuffer()).append("").append(name).toString();
   }

   /**
    * Returns linkIds[index] of the entry's node. In this class index 1 is the base value read by
    * setSliderValue and index 4 is its axis choice.
    */
   public static int getEntryValue(int entry, int index) {
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      return slot.linkIds[index];
   }

   public static void refreshRoot() {
      GameScreen.drawNodeTree(MainCanvas.uiNodes[0]);
   }

   /**
    * True exactly when the slot's layer is 4 or 5. processMove skips the bound action for such
    * targets but still counts the binding as fired.
    */
   public static boolean isSpecialType(int id) {
      int layer;
      return (layer = GameEngine.getSlotLayer(id)) != 5 && layer != 4 ? false : true;
   }

   public static int getLevel(int entry) {
      ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entry)];
      return slot.motionState[35];
   }

   /**
    * params is a shared argument array; processMove writes the input to params[0] before sending
    * an event, and half sizes to params[2] and params[3] before event 64.
    */
   public static void setParam(int index, int value) {
      MainCanvas.params[index] = value;
   }

   /**
    * Handles one input. In input mode 1 with pressed set, every actor whose trigger matches fires
    * once. If none fires, the input is treated as a move or select key. The result is true unless
    * the outcome was 3 or the previously selected actor is blocked (flag 1024). Outcome 1, a move
    * onto a different actor that is not blocked on both ends, always returns true.
    */
   public static boolean processMove(int input, boolean pressed) {
      // Saved before any event is sent, since the events below may move focusIndex; the blocked
      // test at the end is made on this actor.
      int previousActor = MainCanvas.focusIndex;
      // defaultMode is read once here to choose the branch, while action 0 below reads it again,
      // so an event that changes it during the loop affects activation but not the branch.
      int mode = MainCanvas.defaultMode;
      GameEngine.placeMarker(1);
      // params[0] carries the input to the event sent next, which is 1 for a press and 2 for a
      // release.
      MainCanvas.params[0] = input;
      GameScreen.sendEvent(MainCanvas.focusIndex, pressed ? 1 : 2);
      int result = 0;
      if (mode == 1) {
         int outcome = 0;
         if (pressed) {
            boolean handled = false;
            int pass = 0;
            int target;
            // Each pass triggers the next matching actor until none is left.
            do {
               target = -1;
               int match = 0;

               // match counts the qualifying bindings in this pass, and only the one whose
               // position equals pass fires. A binding qualifies when its trigger contains input,
               // its target is owned and currentTime is past its time. With three qualifying
               // bindings, passes 0, 1 and 2 fire them in order, and pass 3 finds none, which ends
               // the loop. Each pass rescans from the first binding, so an action that changes
               // ownership or times shifts which binding the next pass reaches.
               for (int index = 0; index < MainCanvas.keyBindingCount; index++) {
                  if (GameUtil.containsEntry(input, MainCanvas.keyBindings[index].trigger)
                     && GameUtils.isOwnedBy(MainCanvas.keyBindings[index].targetId)
                     && MainCanvas.currentTime > MainCanvas.keyBindings[index].time) {
                     if (match == pass) {
                        int targetId = MainCanvas.keyBindings[index].targetId;
                        int action = MainCanvas.keyBindings[index].actionType;
                        if (!isSpecialType(targetId)) {
                           switch (action) {
                              case 0:
                                 if (MainCanvas.defaultMode == 1) {
                                    GameScreen.activateItem(targetId);
                                 }
                                 break;
                              case 1:
                                 int halfWidth = GameEngine.getNodeWidth(targetId) >> 1;
                                 MainCanvas.params[2] = halfWidth;
                                 int halfHeight = GameScreen.getNodeHeight(targetId) >> 1;
                                 MainCanvas.params[3] = halfHeight;
                                 GameScreen.sendEvent(targetId, 64);
                           }
                        }

                        // target is set whether or not the action ran, and outcome is recomputed
                        // after every pass, so the final outcome is that of the last binding
                        // fired.
                        target = MainCanvas.keyBindings[index].targetId;
                     }

                     match++;
                  }
               }

               if (target != -1) {
                  handled = true;
                  // Outcome 2 can make the key count as handled at the end, while outcome 3 never
                  // does.
                  if (GameUtils.isOwnedBy(target) && (MainCanvas.uiNodes[GameHelper.mapIndex(target)].flags & 1024) == 0) {
                     outcome = 2;
                  } else {
                     outcome = 3;
                  }
               }

               pass++;
            } while (target != -1);

            // The key acts as navigation only when no binding fired. The input tests run in order
            // and the first match wins; the last test sends event 64 to the focused actor without
            // setting moved, so outcome stays 0.
            if (!handled) {
               boolean moved = false;
               int oldActor = MainCanvas.focusIndex;
               if (GameUtil.containsEntry(input, 131074)) {
                  GameHelper.moveFocus(0, 1);
                  moved = true;
               } else if (GameUtil.containsEntry(input, 131072)) {
                  GameHelper.moveFocus(0, -1);
                  moved = true;
               } else if (GameUtil.containsEntry(input, 131076)) {
                  GameHelper.moveFocus(-1, 0);
                  moved = true;
               } else if (GameUtil.containsEntry(input, 131078)) {
                  GameHelper.moveFocus(1, 0);
                  moved = true;
               } else if (GameUtil.containsEntry(input, 262152)) {
                  GameScreen.sendEvent(MainCanvas.focusIndex, 64);
               }

               // If moveFocus leaves focusIndex where it was, nothing changes and outcome stays 0.
               if (moved && oldActor != MainCanvas.focusIndex) {
                  boolean wasBlocked = (MainCanvas.uiNodes[GameHelper.mapIndex(oldActor)].flags & 1024) != 0;
                  boolean isBlocked = (MainCanvas.uiNodes[GameHelper.mapIndex(MainCanvas.focusIndex)].flags & 1024) != 0;
                  if (wasBlocked && isBlocked) {
                     outcome = 3;
                  } else {
                     outcome = 1;
                  }
               }
            }
         }

         // In any mode other than 1, result stays 0 and the method returns false.
         result = outcome;
      }

      boolean blocked = false;
      // A previous actor of -1, or one that is not owned, leaves blocked false.
      if (previousActor != -1 && GameUtils.isOwnedBy(previousActor)) {
         blocked = (MainCanvas.uiNodes[GameHelper.mapIndex(previousActor)].flags & 1024) != 0;
      }

      // pollPending runs on every path, whatever the outcome, before the result is returned.
      GameEngine.pollPending();
      // The key is handled when the focus moved, or when an owned target fired and the old focus
      // was not blocked; otherwise the caller hands it on.
      return result == 1 || result == 2 && !blocked;
   }

   /**
    * A nonzero textStyle replaces the fill color, sets outlineColor as the outline color, and adds
    * style flag 1024. Style 0 draws with the current color untouched. The previous color is always
    * restored afterwards, but outlineColor is not.
    */
   public static void drawColoredText(int style, String text, int x, int y, int anchor) {
      int oldColor = MainCanvas.paintGraphics.getColor();
      // fontStyle stays the caller's style for textStyle 0 and also for values outside 1 to 7. For
      // those other values the fill is set back to the old color and the outline to 0, and flag
      // 1024 is not added.
      int fontStyle = style;
      if (MainCanvas.textStyle != 0) {
         int color = oldColor;
         int outline = 0;
         switch (MainCanvas.textStyle) {
            case 1:
               color = 2509568;
               outline = 14743935;
               fontStyle = style | 1024;
               break;
            case 2:
               color = 4269580;
               outline = 14743935;
               fontStyle = style | 1024;
               break;
            case 3:
               color = 16777215;
               outline = 4269580;
               fontStyle = style | 1024;
               break;
            case 4:
               color = 4269580;
               outline = 16777215;
               fontStyle = style | 1024;
               break;
            case 5:
               color = 36038;
               outline = 16777215;
               fontStyle = style | 1024;
               break;
            case 6:
               color = 4656788;
               outline = 11271678;
               fontStyle = style | 1024;
               break;
            case 7:
               color = 16777215;
               outline = 36038;
               fontStyle = style | 1024;
         }

         MainCanvas.paintGraphics.setColor(color);
         MainCanvas.outlineColor = outline;
      }

      GameUtils.drawStyledText(fontStyle, text, x, y, anchor);
      MainCanvas.paintGraphics.setColor(oldColor);
   }

   /**
    * Subtracts two packed pairs half by half. Each int holds one value in the high 16 bits and one
    * in the low 16, as cursorPos does. Each half is read through toSignedShort, the differences
    * are formed separately, and each result is masked into its own 16 bits, so a borrow in the low
    * half never reaches the high half. Example: (10, 8) minus (3, 5) gives 7 in the high half and
    * 3 in the low half.
    */
   public static int subtractPacked(int first, int second) {
      int firstHigh = GameUtils.toSignedShort(first >> 16);
      int secondHigh = GameUtils.toSignedShort(second >> 16);
      int firstLow = GameUtils.toSignedShort(first & '\uffff');
      int secondLow = GameUtils.toSignedShort(second & '\uffff');
      return GameEngine.toUnsigned16(firstHigh - secondHigh) << 16 & -65536 | GameEngine.toUnsigned16(firstLow - secondLow) & '\uffff';
   }

   /**
    * value packs a count in bits 12 to 23 and its limit in bits 0 to 11. amount is added to the
    * count, which is capped at the limit, while the limit and bits 24 and up are kept. Example:
    * count 100, limit 150 and amount 80 give 180, which is capped to 150. updateProgress keeps a
    * direction in bits 24 to 29 of the same word.
    */
   public static int addClamped(int value, int amount) {
      int current = value >> 12 & 4095;
      int limit = value & 4095;
      if ((current += amount) > limit) {
         current = limit;
      }

      return value & ~0xfff000 | current << 12;
   }

   /**
    * Even-odd test: inside flips once for each edge that spans x and has a larger y than the point
    * at that x. Fewer than three vertices, or arrays of different length, give false. Example: for
    * the square (0,0), (10,0), (10,10), (0,10) and the point (5,5), only the edge at y 10 counts,
    * so the result is true.
    */
   public static boolean pointInPolygon(int x, int y, int[] xs, int[] ys) {
      boolean inside = false;
      if (xs.length >= 3 && xs.length == ys.length) {
         int count = xs.length;
         int prevX = xs[count - 1];
         int prevY = ys[count - 1];

         for (int index = 0; index < count; index++) {
            int curX = xs[index];
            int curY = ys[index];
            int leftX;
            int leftY;
            int rightX;
            int rightY;
            if (curX > prevX) {
               leftX = prevX;
               leftY = prevY;
               rightX = curX;
               rightY = curY;
            } else {
               leftX = curX;
               leftY = curY;
               rightX = prevX;
               rightY = prevY;
            }

            // The x test holds for x in the half-open range (left x, right x], so a vertex shared
            // by two edges is counted once and vertical edges never count. The slope test is
            // cross-multiplied to stay in integers; since rightX - leftX is positive there, it is
            // the same as y being less than the edge's y at x.
            if ((curX < x) == (x <= prevX) && (y - leftY) * (rightX - leftX) < (rightY - leftY) * (x - leftX)) {
               inside = !inside;
            }

            prevX = curX;
            prevY = curY;
         }

         return inside;
      } else {
         return false;
      }
   }

   /**
    * Draws a framed panel back to front: the bottom strip, the interior fill, the edge rows and
    * columns, then the four corner sprites last so they cover the ends of the edge rows. Each tile
    * count adds 1 to an integer division so a partial last tile still covers the remainder; width
    * 60 gives a fill width of 40, and 40 / 10 + 1 = 5 tiles along the top and bottom.
    */
   public static void drawPanel(int x, int y, int width, int height) {
      GameScreen.drawSprite(36, x, y + height, 36, 0);
      GameScreen.drawSprite(36, x + width, y + height, 40, 4);
      int innerWidth;
      int bottomTiles = (innerWidth = width - 16) / 5 + 1;

      for (int tile = 0; tile < bottomTiles; tile++) {
         GameScreen.drawSprite(37, x + 8 + tile * 5, y + height, 36, 0);
      }

      int fillX = x + 10;
      int fillWidth = width - 20;
      int fillY = y + 10;
      // The bottom 9 px are left out of the fill, where the lower edge row is drawn at y + height
      // - 9; a height of 29 or less leaves no fill area.
      int fillHeight = height - 20 - 9;
      GameHelper.setGraphicsColor(7176025);
      MainCanvas.paintGraphics.fillRect(fillX, fillY, fillWidth, fillHeight);
      int columns = fillWidth / 10 + 1;

      for (int tile = 0; tile < columns; tile++) {
         GameScreen.drawSprite(34, fillX + 10 * tile, y, 20, 0);
         GameScreen.drawSprite(34, fillX + 10 * tile, y + height - 9, 36, 5);
      }

      int rows = fillHeight / 10 + 1;

      for (int tile = 0; tile < rows; tile++) {
         GameScreen.drawSprite(35, x, fillY + tile * 10, 20, 0);
         GameScreen.drawSprite(35, x + width, fillY + tile * 10, 24, 4);
      }

      GameScreen.drawSprite(33, x, y, 20, 0);
      GameScreen.drawSprite(33, x + width, y, 24, 4);
      GameScreen.drawSprite(33, x + width, y + height - 9, 40, 2);
      GameScreen.drawSprite(33, x, y + height - 9, 36, 5);
   }

   /**
    * Each slot owns four consecutive ints in floatingTexts, starting at slot * 4.
    */
   public static void clearSlot(int slot) {
      for (int index = 0; index < 4; index++) {
         MainCanvas.floatingTexts[(slot << 2) + index] = 0;
      }

      // isEmpty tests only the first of the four ints, so clearing it is what makes the slot count
      // as free.
      MainCanvas.floatingTextStrings[slot] = "";
   }

   /**
    * Main menu command 14: starts the campaign over. The resume byte of "ropt" is cleared first,
    * so a level left running is not resumed, and initSaveData then writes the default save image
    * together with the options.
    */
   public static void restartCampaign() {
      MainCanvas.recordOptions[4] = 0;
      initSaveData();
   }

   /**
    * True only if the first int of each of the five slots, at indices 0, 4, 8, 12 and 16, is 0;
    * the other three ints of each slot are not checked.
    */
   public static boolean isEmpty() {
      for (int slot = 0; slot < 5; slot++) {
         if (MainCanvas.floatingTexts[slot << 2] != 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * A resource moving from 0 to 1 references is passed to loadSprites first. Negative ids are
    * ignored, which is why callers can pass -1.
    */
   public static void incrementRef(int resource) {
      if (resource >= 0) {
         if (MainCanvas.groupRefCounts[resource] == 0) {
            GameEngine.loadSprites(resource);
         }

         MainCanvas.groupRefCounts[resource]++;
      }
   }

   /**
    * Stores a box as four shorts at index * 4, in the order x, y, width, height. The casts keep
    * only the low 16 bits, so values outside -32768 to 32767 wrap. layoutHud stores box 0 at (64,
    * 80) with size 24 by 20, which boxCenterX reads back as 64 + 12 = 76.
    */
   public static void setRect(int index, int x, int y, int width, int height) {
      int base = index << 2;
      MainCanvas.shortRects[base] = (short)x;
      MainCanvas.shortRects[base + 1] = (short)y;
      MainCanvas.shortRects[base + 2] = (short)width;
      MainCanvas.shortRects[base + 3] = (short)height;
   }

   /**
    * Returns the horizontal center, left + width / 2. For example, x 64 and
    * width 24 give 76.
    */
   public static short boxCenterX(int index) {
      int base = index << 2;
      return (short)(MainCanvas.shortRects[base] + (MainCanvas.shortRects[base + 2] >> 1));
   }

   /**
    * intRecords is a flat table of 15-int records, so field must be below 15 or the write lands in
    * the next record. Example: record 2, field 3 writes index 33.
    */
   public static void setTableValue(int record, int field, int value) {
      MainCanvas.intRecords[record * 15 + field] = value;
   }

   /**
    * A record whose field 0 is -500 counts as empty; handleClick uses this for order rows 0 to 3.
    */
   public static boolean isNullEntry(int record) {
      if (MainCanvas.intRecords[record * 15] == -500) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * These are the same three counters that changeScene zeroes inline for the play scene.
    */
   public static void resetCounters() {
      MainCanvas.countA = 0;
      MainCanvas.countB = 0;
      MainCanvas.countC = 0;
   }

   /**
    * Clears status, timers, entries and slots, and then empties record 3 with clearRow.
    */
   public static void resetGameState() {
      // choiceItems holds the four side choices that drawCursorOverlay draws, 0 meaning no choice
      // on that side.
      for (int index = 0; index < 4; index++) {
         MainCanvas.choiceItems[index] = 0;
      }

      GameEngine.resetTimers();
      GameEngine.resetAllEntries();
      GameHelper.resetSlots();
      GameEngine.clearRow(3);

      for (int index = 0; index < MainCanvas.counterArr.length; index++) {
         MainCanvas.counterArr[index] = 0;
      }

      resetCounters();
      MainCanvas.counter = 0;
   }

   /**
    * Completes the customer reset of a restarted day: resetSlots empties the three seats, this
    * empties the counter record 3, sets the level clock back to 0 so the customer schedule starts
    * over, and re-arms the event timer.
    */
   public static void resetCustomers() {
      GameEngine.clearRow(3);
      MainCanvas.dayClock = 0;
      // The timer is 12000 plus the remainder by 7000, which lies between 12000 and 18999 when
      // randomNonNegative returns a value that is not negative; changeScene arms the timer the
      // same way.
      MainCanvas.eventTimer = 12000 + GameEngine.randomNonNegative() % 7000;
   }

   /**
    * Puts the two starting items into the display cases, first into slot 12 and second into slot
    * 13, the same way a day carries the previous level's display items over.
    */
   public static void placeStart(int first, int second) {
      GameUtil.updateEntryFlag(12);
      GameScreen.addToRecord(12, first);
      updateField(12);
      GameUtil.updateEntryFlag(13);
      GameScreen.addToRecord(13, second);
      updateField(13);
   }

   /**
    * The loading screen (loadScreenActive) is painted for the whole switch, so no frame draws
    * the new scene before its data is loaded. The old scene's state is reset and left while
    * screenId still names it; only then is nextScene stored. The first switch sets the new
    * scene's fields; the second loads its resources. They must stay in this order, because case 2
    * of the second switch reads stationRecords, which the first switch allocates.
    */
   public static void changeScene(int nextScene) {
      MainCanvas.loadScreenActive = true;
      MainCanvas.showingHud = false;
      MainCanvas.showingMenu = false;
      MainCanvas.cardOpen = false;
      GameHelper.restoreSavedClip();
      GameScreen.layoutTextBox(1024, "", -100, -100, 50, 50, 0, 0, 15, true);
      GameScreen.setPendingCommand(0, true);
      MainCanvas.canInput = true;
      MainCanvas.drawPending = false;
      GameEngine.clearMarker();
      GameUtil.resetArrays(MainCanvas.screenId);
      GameHelper.handleSceneChange(MainCanvas.screenId);
      MainCanvas.screenId = nextScene;
      GameUtil.refreshDisplay();
      GameScreen.setPendingCommand(0, true);
      switch (MainCanvas.screenId) {
         case 1:
            MainCanvas.menuTimer = 0;
            MainCanvas.menuFrame = 0;
            MainCanvas.menuStep = 0;
            MainCanvas.menuCursor = -1;
            MainCanvas.menuScrollY = 0;
            MainCanvas.menuScrollX = 0;
            MainCanvas.menuHighlight = 0;
            MainCanvas.menuOpen = false;
            GameScreen.setPendingCommand(0, true);
            MainCanvas.menuEntry = -1;
            MainCanvas.chosenItem = -1;
            MainCanvas.chosenProgress = 0;
            MainCanvas.menuConfirmed = false;
            MainCanvas.menuCancelled = false;
            MainCanvas.textStyle = 0;
            // cardOpen was cleared above and menuCursor is now -1, so returnToMenu takes its
            // closing branch and does not reopen a result card.
            returnToMenu();
            MainCanvas.activeSlotTimer = 0;
            MainCanvas.activeSlot = -1;
            MainCanvas.focusEntry = -1;
            MainCanvas.hoverEntry = -1;
            MainCanvas.captionEntry = -1;
            MainCanvas.frameEntry = -1;
            MainCanvas.cardOpen = false;
            MainCanvas.hudOffsetX = 0;
            MainCanvas.hudOffsetY = 0;
            GameEngine.resetMenuState();
            break;
         case 2:
            // sceneLoaded stays false while the play data is rebuilt and becomes true at the end
            // of this case; layoutPanels, called below, reads it to decide whether to read its
            // shape tables again.
            MainCanvas.sceneLoaded = false;
            resetGameState();
            GameEngine.computeLayoutOffset();
            MainCanvas.actionDelay = 75;
            MainCanvas.actionCount = 0;
            MainCanvas.actionPending = false;
            MainCanvas.targetSlot = -1;
            MainCanvas.targetParam = -1;
            MainCanvas.pendingCursorX = -1;
            MainCanvas.pendingCursorY = -1;
            MainCanvas.boardActive = true;
            MainCanvas.focusedSlot = -1;
            MainCanvas.boardDirty = false;
            MainCanvas.activeSlot = -1;
            MainCanvas.activeSlotTimer = 0;
            MainCanvas.focusTimer = 0;
            MainCanvas.comboCount = 0;
            MainCanvas.comboActive = false;
            MainCanvas.bonusActive = false;
            MainCanvas.scoreDelta = 0;
            MainCanvas.countA = 0;
            MainCanvas.countB = 0;
            MainCanvas.countC = 0;
            MainCanvas.targetPending = false;
            MainCanvas.targetLocked = false;
            MainCanvas.queueSize = 0;
            MainCanvas.eventActive = false;

            for (int index = 0; index < MainCanvas.counterArr.length; index++) {
               MainCanvas.counterArr[index] = 0;
            }

            MainCanvas.slideStart = 0;
            MainCanvas.slideOffset = 0;
            MainCanvas.slideProgress = 0;
            MainCanvas.slideDone = false;
            MainCanvas.panelKind = 0;
            // 4194384 is 64 << 16 | 80, so layoutPanels below computes a shift of 0 on both axes.
            MainCanvas.screenCenter = 4194384;
            MainCanvas.cursorHidden = false;
            MainCanvas.progressValue = 0;
            MainCanvas.lastTick = MainCanvas.currentTime;
            MainCanvas.heldCount = 0;
            MainCanvas.carriedItem = 0;
            MainCanvas.heldItem = 0;
            MainCanvas.heldTimer = 0;
            // Packed position: x in the high 16 bits, y in the low 16 bits.
            MainCanvas.cursorPos = 64 - (GameUtil.min(155, 128) >> 1) + (GameUtil.min(155, 128) >> 1) + 8 << 16 & -65536
               | 80 - (GameUtil.min(155, 160) >> 1) + (GameUtil.min(155, 160) >> 1) + 16 & '\uffff';
            MainCanvas.hintDelay = 300;
            MainCanvas.helpVisible = false;
            MainCanvas.panelXs = new int[4];
            MainCanvas.panelYs = new int[4];
            // panelXs was just allocated with zeros, so layoutPanels sees a track width of 0 and
            // takes its shift branch, and with screenCenter at (64, 80) both shifts are 0. The min
            // terms in cursorPos above cancel, so the cursor keeps x 72 and y 96, that is 64 + 8
            // and 80 + 16.
            layoutPanels();
            // Fifteen station records of 11 ints, all -1 until filled. Field 1 of record n, at n *
            // 11 + 1, holds the board box that handleClick compares against.
            MainCanvas.stationRecords = new int[165];

            for (int index = 0; index < MainCanvas.stationRecords.length; index++) {
               MainCanvas.stationRecords[index] = -1;
            }

            MainCanvas.levelThresholds = null;
            // Resource b1 from offset 0, 204 bytes, gives 102 shorts, which getMaxTierAtLevel
            // reads as 34 triples.
            MainCanvas.levelThresholds = readShorts(1, 0, 204, null);
            MainCanvas.eventTimer = 12000 + GameEngine.randomNonNegative() % 7000;
            GameEngine.resetTimers();
            MainCanvas.openSlot = -1;
            GameEngine.resetTextState();
            // The first four ints of chefPartData are counts, and the number of recipe offsets is
            // count0 + count1 + 2 * count2 + 2 * count3.
            MainCanvas.chefPartData = GameHelper.readIntArray(1, 561, 656, null);
            MainCanvas.recipeOffsets = new int[MainCanvas.chefPartData[0] + MainCanvas.chefPartData[1] + 2 * MainCanvas.chefPartData[2] + 2 * MainCanvas.chefPartData[3]];

            for (int index = 0; index < MainCanvas.recipeOffsets.length; index++) {
               if (index == 0) {
                  MainCanvas.recipeOffsets[index] = 4;
               } else {
                  // Each offset points at a record whose first int is a count, followed by count
                  // entries of 5 ints. For example, if header[4] is 2, the next offset is 4 + 5 *
                  // 2 + 1 = 15. Every offset must stay inside chefPartData.
                  MainCanvas.recipeOffsets[index] = MainCanvas.recipeOffsets[index - 1] + 5 * MainCanvas.chefPartData[MainCanvas.recipeOffsets[index - 1]] + 1;
               }
            }

            // Set only after recipeOffsets is complete.
            MainCanvas.sceneLoaded = true;
            break;
         case 15:
            showTitle();
      }

      switch (MainCanvas.screenId) {
         case 1:
            resetGameState();
            MainCanvas.menuData = GameScreen.readBlock(1, 204, 5, null);
            // The street buildings' prices (getPriceValue) are intTable record 2 of the b files.
            MainCanvas.priceTable = GameHelper.readIntArray(MainCanvas.intTable[17 + 2 * 3], MainCanvas.intTable[17 + (2 * 3 + 1)], MainCanvas.intTable[17 + (2 * 3 + 2)], null);
            // Sprite group 2 is loaded on its first reference, and text group 4 is read if it is
            // not already present.
            incrementRef(2);
            loadStrings(4);
            GameEngine.resetTextState();
            MainCanvas.screenCenter = 4194384;
            // screenCenter was just set to (64, 80), so layoutHud shifts hudLeftPos and
            // hudRightPos by 0 and only resets the HUD offset and box 0.
            layoutHud();
            GameEngine.setCardIndex(0);
            break;
         case 2:
            // Sprite groups 9, 10, 4, 6, 5 and 11 and text groups 8, 7 and 6 are loaded before any
            // upgrade or level data is read; sprite group 7 follows after loadLevel.
            incrementRef(9);
            loadStrings(8);
            incrementRef(-1);
            incrementRef(10);
            incrementRef(4);
            incrementRef(6);
            loadStrings(7);
            incrementRef(5);
            loadStrings(6);
            incrementRef(11);
            int level = MainCanvas.selectedLevel;
            // Each upgrade level starts from its saved byte at 110 to 123. It is then capped at the
            // highest tier the current level allows for the same item, and the result is cut to a
            // byte.
            MainCanvas.upgradeLevels[0] = MainCanvas.saveData[110];
            // For example, a saved byte of 3 with getMaxTierAtLevel returning 2 leaves 2, and a
            // saved 0 stays 0.
            MainCanvas.upgradeLevels[0] = (byte)GameUtil.min(getMaxTierAtLevel(1, level), MainCanvas.upgradeLevels[0]);
            MainCanvas.upgradeLevels[1] = MainCanvas.saveData[111];
            MainCanvas.upgradeLevels[1] = (byte)GameUtil.min(getMaxTierAtLevel(1, level), MainCanvas.upgradeLevels[1]);
            MainCanvas.upgradeLevels[2] = MainCanvas.saveData[112];
            MainCanvas.upgradeLevels[2] = (byte)GameUtil.min(getMaxTierAtLevel(1, level), MainCanvas.upgradeLevels[2]);
            MainCanvas.upgradeLevels[3] = MainCanvas.saveData[113];
            MainCanvas.upgradeLevels[3] = (byte)GameUtil.min(getMaxTierAtLevel(2, level), MainCanvas.upgradeLevels[3]);
            MainCanvas.upgradeLevels[4] = MainCanvas.saveData[114];
            MainCanvas.upgradeLevels[4] = (byte)GameUtil.min(getMaxTierAtLevel(2, level), MainCanvas.upgradeLevels[4]);
            MainCanvas.upgradeLevels[5] = MainCanvas.saveData[115];
            MainCanvas.upgradeLevels[5] = (byte)GameUtil.min(getMaxTierAtLevel(2, level), MainCanvas.upgradeLevels[5]);
            MainCanvas.upgradeLevels[6] = MainCanvas.saveData[116];
            MainCanvas.upgradeLevels[6] = (byte)GameUtil.min(getMaxTierAtLevel(4, level), MainCanvas.upgradeLevels[6]);
            MainCanvas.upgradeLevels[7] = MainCanvas.saveData[117];
            MainCanvas.upgradeLevels[7] = (byte)GameUtil.min(getMaxTierAtLevel(5, level), MainCanvas.upgradeLevels[7]);
            MainCanvas.upgradeLevels[8] = MainCanvas.saveData[118];
            MainCanvas.upgradeLevels[8] = (byte)GameUtil.min(getMaxTierAtLevel(6, level), MainCanvas.upgradeLevels[8]);
            MainCanvas.upgradeLevels[9] = MainCanvas.saveData[119];
            MainCanvas.upgradeLevels[9] = (byte)GameUtil.min(getMaxTierAtLevel(7, level), MainCanvas.upgradeLevels[9]);
            MainCanvas.upgradeLevels[10] = MainCanvas.saveData[120];
            MainCanvas.upgradeLevels[10] = (byte)GameUtil.min(getMaxTierAtLevel(8, level), MainCanvas.upgradeLevels[10]);
            MainCanvas.upgradeLevels[11] = MainCanvas.saveData[121];
            MainCanvas.upgradeLevels[11] = (byte)GameUtil.min(getMaxTierAtLevel(9, level), MainCanvas.upgradeLevels[11]);
            MainCanvas.upgradeLevels[12] = MainCanvas.saveData[122];
            MainCanvas.upgradeLevels[12] = (byte)GameUtil.min(getMaxTierAtLevel(10, level), MainCanvas.upgradeLevels[12]);
            MainCanvas.upgradeLevels[13] = MainCanvas.saveData[123];
            // Entry 13 uses item -1, whose tier triples start at offset 26 in getTierOffset.
            MainCanvas.upgradeLevels[13] = (byte)GameUtil.min(getMaxTierAtLevel(-1, level), MainCanvas.upgradeLevels[13]);
            // The customer types' stats (getStatValue) and their 8 factors each (getTableValue)
            // are intTable records 0 and 1 of the b files, loaded as the street's prices are.
            MainCanvas.statTable = GameHelper.readIntArray(MainCanvas.intTable[17 + 0 * 3], MainCanvas.intTable[17 + (0 * 3 + 1)], MainCanvas.intTable[17 + (0 * 3 + 2)], null);
            MainCanvas.slotCosts = GameHelper.readIntArray(MainCanvas.intTable[17 + 1 * 3], MainCanvas.intTable[17 + (1 * 3 + 1)], MainCanvas.intTable[17 + (1 * 3 + 2)], null);
            // loadLevel runs after the upgrade levels and the three tables are in place.
            GameUtil.loadLevel(2, MainCanvas.selectedLevel);
            if (MainCanvas.currentLevel == 0 && MainCanvas.tutorialEnabled) {
               GameHelper.setPhase(3);
            } else {
               GameHelper.setPhase(0);
            }

            incrementRef(7);
            // If unlockMask has the bit in the char mask set, bit 12 (4096) is set as well, so the
            // loop below also shows soft key 13.
            if ((MainCanvas.unlockMask & '耀') != 0) {
               MainCanvas.unlockMask |= 4096;
            }

            // Bit n of unlockMask shows soft key n + 1, for n from 0 to 19; keys are only made
            // visible here, never hidden.
            for (int bit = 0; bit < 20; bit++) {
               if ((MainCanvas.unlockMask & 1 << bit) != 0) {
                  GameUtil.setSoftKeyVisible(bit + 1, true);
               }
            }

            MainCanvas.layoutData = GameHelper.readIntArray(1, 209, 44, null);
            MainCanvas.slotStates = null;
            MainCanvas.rowSizes = new byte[1];
            MainCanvas.slotStates = new byte[8];
            MainCanvas.rowSizes[0] = 2;
            MainCanvas.slotStates[0] = 0;
            MainCanvas.slotStates[1] = 0;
            MainCanvas.slotStates[2] = 0;
            MainCanvas.slotStates[3] = 1;
            MainCanvas.slotStates[4] = 0;
            MainCanvas.slotStates[5] = 1;
            MainCanvas.slotStates[6] = 0;
            MainCanvas.slotStates[7] = 0;
            GameUtil.clearPlayback();
            // clearPlayback clears the soft keys; the phase's message and soft keys are set after it.
            GameEngine.showMessageDialog();
            // For entries 0 to 12 the second argument equals the item number that caps the same
            // upgrade slot above, and each duration comes from that slot's current tier; entries
            // 11 to 13 get duration 0.
            GameUtil.setEntry(0, 1, 0, GameUtil.getTierDuration(1, MainCanvas.upgradeLevels[0]), 0);
            GameUtil.setEntry(1, 1, 3, GameUtil.getTierDuration(1, MainCanvas.upgradeLevels[1]), 1);
            GameUtil.setEntry(3, 2, 1, GameUtil.getTierDuration(2, MainCanvas.upgradeLevels[3]), 3);
            GameUtil.setEntry(4, 2, 5, GameUtil.getTierDuration(2, MainCanvas.upgradeLevels[4]), 4);
            GameUtil.setEntry(2, 1, 4, GameUtil.getTierDuration(1, MainCanvas.upgradeLevels[2]), 2);
            GameUtil.setEntry(5, 2, 6, GameUtil.getTierDuration(2, GameUtils.getUpgradeLevel(5)), 5);
            GameUtil.setEntry(6, 4, 7, GameUtil.getTierDuration(4, GameUtils.getUpgradeLevel(6)), 6);
            GameUtil.setEntry(7, 5, 8, GameUtil.getTierDuration(5, GameUtils.getUpgradeLevel(7)), 7);
            GameUtil.setEntry(8, 6, 9, GameUtil.getTierDuration(6, GameUtils.getUpgradeLevel(8)), 8);
            GameUtil.setEntry(9, 7, 10, GameUtil.getTierDuration(7, GameUtils.getUpgradeLevel(9)), 9);
            GameUtil.setEntry(10, 8, 11, GameUtil.getTierDuration(8, GameUtils.getUpgradeLevel(10)), 10);
            GameUtil.setEntry(11, 9, 13, 0, 11);
            GameUtil.setEntry(12, 10, 15, 0, 12);
            GameUtil.setEntry(13, 10, 16, 0, 12);

            // Save bytes 124 to 133 hold the boxes of stations 0 to 9. A stored -1, the default
            // from initSaveData, leaves the record's field 1 as it is.
            for (int slot = 0; slot < 10; slot++) {
               if (MainCanvas.saveData[slot + 124] != -1) {
                  MainCanvas.stationRecords[slot * 11 + 1] = MainCanvas.saveData[slot + 124];
               }
            }

            // resumeIndex n picks the n-th pair of saved ints, at 135 + 4(n - 1) and 235 + 4(n -
            // 1). For n = 2 that reads offsets 139 and 239, and placeStart puts the two values
            // into station rows 12 and 13.
            if (MainCanvas.resumeIndex > 0) {
               int firstValue = readInt(135 + 4 * (MainCanvas.resumeIndex - 1));
               int secondValue = readInt(235 + 4 * (MainCanvas.resumeIndex - 1));
               placeStart(firstValue, secondValue);
            }

            GameHelper.setSpeedLevel(GameUtils.getUpgradeLevel(13));
            // The board's cell boxes, as the return from the pause menu lays them out again.
            GameUtil.layoutBoard();
            // Focus starts on box 0, and the marker is placed at its packed target position, split
            // into its high and low shorts.
            MainCanvas.focusedSlot = 0;
            int position;
            GameEngine.placeMarkerAt(GameUtils.toSignedShort((position = GameEngine.targetPosition(0)) >> 16), GameUtils.toSignedShort(position & '\uffff'));
            break;
         case 8:
         case 9:
         case 10:
         case 11:
            // Screens 8 to 11 all go through startLevel, which branches again on screenId for
            // screen 8.
            startLevel();
      }

      // Stores currentLevel + 1, so level 0 is written as 1, and a 0 byte, as restartCampaign
      // writes, means no level.
      if (MainCanvas.screenId == 2) {
         MainCanvas.recordOptions[4] = (byte)(MainCanvas.currentLevel + 1);
      }

      GameScreen.saveOptions();
      // The scene request is consumed, or updateGameTick would change scene again every tick.
      MainCanvas.nextScene = 0;
      // Keys pressed during the load are dropped here.
      resetFlags();
      GameScreen.resetState();
      // lastTick is set to currentTime after all the loading, so the next tick measures from the
      // end of the switch, not from before it.
      MainCanvas.lastTick = MainCanvas.currentTime;
      MainCanvas.loadScreenActive = false;
   }

   /**
    * Runs the step for screens 1, 2, 8 to 11 and 15 by id, then showPopup; any other id only gets
    * showPopup.
    */
   public static void cleanupScene(int scene) {
      switch (scene) {
         case 1:
            returnToMenu();
            break;
         case 2:
            GameEngine.showMessageDialog();
            break;
         case 8:
         case 9:
         case 10:
         case 11:
            GameUtils.reloadResources();
            break;
         case 15:
            GameUtil.resumeGame();
      }

      GameHelper.showPopup();
   }

   /**
    * Rewrites field 8 of the station record so that both 16-bit halves hold the low half read
    * through toSignedShort, replacing the old high half. placeStart calls it after putting an item
    * into rows 12 and 13. Example: a low half of 3 gives 3 << 16 | 3.
    */
   public static void updateField(int slot) {
      int base = slot * 11;
      MainCanvas.stationRecords[base + 8] = GameUtils.toSignedShort(MainCanvas.stationRecords[base + 8] & '\uffff') << 16 & -65536
         | GameUtils.toSignedShort(MainCanvas.stationRecords[base + 8] & '\uffff') & '\uffff';
   }

   /**
    * Returns the highest tier from 1 to the item's tier count whose threshold is at or below level,
    * or 0 if there is none. Thresholds are stored as triples, with the level in the second short,
    * starting at triple getTierOffset(item).
    */
   public static int getMaxTierAtLevel(int item, int level) {
      int tierCount = GameScreen.getCategoryWeight(item);

      // Searching from the top tier down returns the highest tier whose threshold is met, even
      // when the thresholds are not in order. Example: item 2 starts at triple 4, so tier 2 reads
      // levelThresholds[3 * 5 + 1], index 16. With tier thresholds of 0, 3 and 7 and level 5, tier
      // 3 fails and 2 is returned.
      for (int tier = tierCount; tier > 0; tier--) {
         if (level >= MainCanvas.levelThresholds[3 * (getTierOffset(item) + (tier - 1)) + 1]) {
            return tier;
         }
      }

      return 0;
   }

   /**
    * Gives the start triple of each item's tier thresholds in levelThresholds. Items 3 and 13 and
    * any unlisted id fall through to 0, the same start as item 1.
    */
   public static int getTierOffset(int item) {
      switch (item) {
         case -1:
            return 26;
         case 1:
            return 0;
         case 2:
            return 4;
         case 3:
         default:
            break;
         case 4:
            return 16;
         case 5:
            return 8;
         case 6:
            return 12;
         case 7:
            return 22;
         case 8:
            return 30;
         case 9:
            return 33;
         case 10:
            return 19;
         case 11:
            return 34;
         case 12:
            return 38;
         case 13:
            break;
         case 14:
            return 42;
         case 15:
            return 46;
         case 16:
            return 50;
      }

      return 0;
   }

   /**
    * Builds the default save image: saveData is allocated on first use, zeroed, filled with its
    * defaults at fixed offsets and stored with saveLevel. The layout is: ints at 0 and 4; bytes 8
    * and 9; a 4-byte int per level at 10 to 109; upgrade bytes 110 to 123; station box bytes 124
    * to 133; two tables of 25 ints at 135 and 235; and the reached mask that startLevel writes at
    * 335. saveDataSize must therefore be at least 339.
    */
   public static void initSaveData() {
      if (MainCanvas.saveData == null) {
         MainCanvas.saveData = new byte[MainCanvas.saveDataSize];
      }

      for (int index = 0; index < MainCanvas.saveData.length; index++) {
         MainCanvas.saveData[index] = 0;
      }

      encode(0, 0);
      encode(4, 0);
      // returnToMenu reads bytes 8 to 11 as the progress of menu items 0 to 3. startLevel unlocks
      // level n when n is at most byte 9, so the default 0 opens only level 0.
      MainCanvas.saveData[8] = 1;
      MainCanvas.saveData[9] = 0;

      for (int level = 0; level < 25; level++) {
         encode(10 + level * 4, 0);
      }

      // Upgrade slots 0, 3, 6 and 7 start at level 1 and the rest at 0; changeScene caps each with
      // getMaxTierAtLevel for the chosen level.
      MainCanvas.saveData[110] = 1;
      MainCanvas.saveData[111] = 0;
      MainCanvas.saveData[112] = 0;
      MainCanvas.saveData[113] = 1;
      MainCanvas.saveData[114] = 0;
      MainCanvas.saveData[115] = 0;
      MainCanvas.saveData[116] = 1;
      MainCanvas.saveData[117] = 1;
      MainCanvas.saveData[118] = 0;
      MainCanvas.saveData[119] = 0;
      MainCanvas.saveData[120] = 0;
      MainCanvas.saveData[121] = 0;
      MainCanvas.saveData[122] = 0;
      MainCanvas.saveData[123] = 0;

      // -1 marks a station box as unsaved, so changeScene keeps that record's own field 1.
      for (int slot = 0; slot < 10; slot++) {
         MainCanvas.saveData[slot + 124] = -1;
      }

      for (int level = 0; level < 25; level++) {
         int firstOffset = 135 + (level << 2);
         int secondOffset = 235 + (level << 2);
         encode(firstOffset, 0);
         encode(secondOffset, 0);
      }

      GameUtil.saveLevel();
   }

   /**
    * Writes value big-endian over four bytes: offset gets bits 24 to 31 and offset + 3 gets bits 0
    * to 7. Example: 99999 is 0x0001869F and is stored as 00 01 86 9F.
    */
   public static void encode(int offset, int value) {
      for (int index = 0; index < 4; index++) {
         MainCanvas.saveData[offset + index] = (byte)(value >> 8 * (3 - index));
      }
   }

   /**
    * Inverse of encode. Each byte is masked with 255, so a stored 0x9F, which is -97 as a Java
    * byte, adds 159 instead of sign-extending over the higher bytes.
    */
   public static int readInt(int offset) {
      int value = 0;

      for (int index = 0; index < 4; index++) {
         value |= (MainCanvas.saveData[offset + index] & 255) << 8 * (3 - index);
      }

      return value;
   }

   /**
    * Adds amount to the saved int at offset and caps the total at 99999, with no lower bound.
    * Example: 99990 + 20 is stored as 99999.
    */
   public static void addCapped(int offset, int amount) {
      int total;
      if ((total = readInt(offset) + amount) > 99999) {
         total = 99999;
      }

      encode(offset, total);
   }

   /**
    * Adds a signed amount to the day's score: customer payments, tips and penalties. Like the
    * money counters it is capped at 99999, with no lower bound.
    */
   public static void addScore(int amount) {
      if ((MainCanvas.score += amount) > 99999) {
         MainCanvas.score = 99999;
      }
   }

   /**
    * The top four bits of an item value are its kind, and this tests kind 1; other code here tests
    * kinds 3 and 4 the same way. Example: 1 << 28 | 5 is kind one, while -1 has 15 in its top four
    * bits.
    */
   public static boolean isKindOne(int value) {
      if ((value >> 28 & 15) == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns -1 when bit 20 is already set; otherwise adds level - 1 at bit 21 and sets bit 20.
    * Example: level 1 adds 0, so 0x10000005 becomes 0x10100005, and level 5 adds 4 << 21.
    * handleClick calls it only for items with bit 20 clear, with level 1 or 5.
    */
   public static int encodeRef(int value, int level) {
      if ((value >> 20 & 1) != 0) {
         return -1;
      } else {
         value += level - 1 << 21;
         return value + 1048576;
      }
   }

   /**
    * First frame of a customer type (row): 230 plus the frames of the types before it, a type's
    * frames being its 8 animation lengths (getTableValue). Row 1 is at 230.
    */
   public static int computeOffset(int row) {
      int offset = 230;

      // The loop covers types 1 to row - 1, so rows 0 and 1 both give 230, and row 3 adds the 8
      // lengths of types 1 and 2.
      for (int index = 1; index < row; index++) {
         for (int anim = 0; anim < 8; anim++) {
            offset += GameUtil.getTableValue(index, anim);
         }
      }

      return offset;
   }

   /**
    * anchor uses the MIDP Graphics bits. The code moves the box left or up for RIGHT (8), HCENTER
    * (1), BOTTOM (32) and VCENTER (2), so createLabeledNode always gets the top-left corner. Entries
    * that are not selectable lose flag 128.
    */
   public static int drawTextLine(String text, int style, int color, int x, int y, int anchor, boolean selectable) {
      int textWidth = GameScreen.measureTextSimple(text);
      int lineHeight = GameUtil.getFontHeight(1024) + 6;
      // anchor & 50 keeps the TOP, BOTTOM and VCENTER bits, and anchor & 13 keeps the LEFT, RIGHT
      // and HCENTER bits. Only a pure BOTTOM, RIGHT, VCENTER or HCENTER moves the box. Example:
      // BOTTOM | HCENTER (33), for text 40 px wide with a line height of 16, moves x left by 20
      // and y up by 16.
      if ((anchor & 50) == 32) {
         y -= lineHeight;
      }

      if ((anchor & 13) == 8) {
         x -= textWidth;
      }

      if ((anchor & 50) == 2) {
         y -= lineHeight >> 1;
      }

      if ((anchor & 13) == 1) {
         x -= textWidth >> 1;
      }

      int entry = GameUtils.createLabeledNode(style, color, text, x, y, textWidth, lineHeight);
      if (!selectable) {
         GameUtil.clearBits(entry, 128);
      }

      return entry;
   }

   /**
    * Places a one-line box at x 64 - width / 2 with style 2; a width of 100 starts at x 14.
    */
   public static int drawTextCentered(String text, int style, int color, int x, int y, int anchor, boolean selectable, int width) {
      return GameUtils.createLabeledNode(2, color, text, 64 - (width >> 1), y, width, GameUtil.getFontHeight(1024) + 6);
   }

   /**
    * Clears both texts and rebuilds softKeySlots as fresh empty records, so every earlier soft-key
    * assignment is dropped; messagesCleared records that this happened.
    */
   public static void resetMessages() {
      MainCanvas.softKeySlots = null;
      MainCanvas.messagesCleared = true;
      MainCanvas.titleText = "";
      MainCanvas.subtitleText = "";
      // Two soft-key records of six ints, left then right, each -1 while empty.
      MainCanvas.softKeySlots = new int[12];

      for (int index = 0; index < MainCanvas.softKeySlots.length; index++) {
         MainCanvas.softKeySlots[index] = -1;
      }
   }

   /**
    * Reads field 4 of slot-table entry 0 and writes it back with bit value 4 set.
    */
   public static void setFlagBit(int index, boolean enabled) {
      int value = GameUtils.getSlotTableValue(0, 4);
      GameScreen.setSlotField(0, 4, value | 4);
   }

   /**
    * Stores the dialog in dialogParams and dialogTexts, with the last parameter fixed at 15, and
    * lays it out at once unless type is -1. A laid-out dialog also sets pending command -1 and
    * turns canInput off, so input stays off until other code, such as changeScene, turns it on
    * again.
    */
   public static void showMessage(int type, String text, int x, int y, int width, int height, int offsetX, int offsetY, int style) {
      MainCanvas.dialogParams[0] = type;
      MainCanvas.dialogParams[1] = x;
      MainCanvas.dialogParams[2] = y;
      MainCanvas.dialogParams[3] = width;
      MainCanvas.dialogParams[4] = height;
      MainCanvas.dialogParams[5] = offsetX;
      MainCanvas.dialogParams[6] = offsetY;
      MainCanvas.dialogParams[7] = 15;
      MainCanvas.dialogTexts[0] = text;
      // Type -1 keeps the stored values but draws nothing and leaves input enabled.
      if (MainCanvas.dialogParams[0] != -1) {
         GameScreen.layoutTextBox(
            MainCanvas.dialogParams[0],
            MainCanvas.dialogTexts[0],
            MainCanvas.dialogParams[1],
            MainCanvas.dialogParams[2],
            MainCanvas.dialogParams[3],
            MainCanvas.dialogParams[4],
            MainCanvas.dialogParams[5],
            MainCanvas.dialogParams[6],
            MainCanvas.dialogParams[7],
            true
         );
         GameScreen.setPendingCommand(-1, true);
         MainCanvas.canInput = false;
      }
   }

   /**
    * Shared start for screens 8 to 11. Keys, the level timer, resources and game state are reset,
    * and sprite group 3 and text group 5 are loaded. levelUnlocked starts as 25 false values that
    * only screen 8 fills.
    */
   public static void startLevel() {
      resetFlags();
      MainCanvas.levelTimer = 0;
      MainCanvas.levelStarted = false;
      GameUtils.reloadResources();
      resetGameState();
      incrementRef(3);
      loadStrings(5);
      MainCanvas.levelUnlocked = new boolean[25];
      switch (MainCanvas.screenId) {
         case 8:
            incrementRef(-1);

            // Level n is unlocked when n is at most save byte 9; with the default 0, only level 0
            // is open.
            for (int level = 0; level < MainCanvas.levelUnlocked.length; level++) {
               MainCanvas.levelUnlocked[level] = level <= MainCanvas.saveData[9];
            }

            // Resource b1 at offset 253, 100 bytes, gives 50 shorts: a pair per level, with the
            // target in the second.
            MainCanvas.levelTargets = readShorts(1, 253, 100, null);
            int reachedMask = 0;

            // A level whose saved int at 10 + 4n has reached its target sets bit n; if levels 0
            // and 2 qualify, the mask is 5. The mask is written to offset 335 and the save is
            // stored.
            for (int level = 0; level < 25; level++) {
               if (readInt(10 + level * 4) >= MainCanvas.levelTargets[level * 2 + 1]) {
                  reachedMask |= 1 << level;
               }
            }

            encode(335, reachedMask);
            GameUtil.saveLevel();
            MainCanvas.firstVisibleRow = 0;
      }

      GameHelper.layoutHud();
      MainCanvas.levelCursorPos = 16777816;
   }

   /**
    * Resets the HUD offset and box 0. It then moves hudLeftPos and hudRightPos by the difference
    * between (64, 80) and the current screenCenter, and sets screenCenter back to (64, 80). A
    * second call in a row moves nothing, since it sees a shift of 0. Example: a screenCenter of
    * (60, 90) moves both points by 4 in x and -10 in y.
    */
   public static void layoutHud() {
      MainCanvas.hudOffsetX = 0;
      MainCanvas.hudOffsetY = 0;
      setRect(0, 64, 80, 24, 20);
      int shiftX = 64 - GameUtils.toSignedShort(MainCanvas.screenCenter >> 16);
      int shiftY = 80 - GameUtils.toSignedShort(MainCanvas.screenCenter & '\uffff');
      MainCanvas.hudLeftPos = GameUtils.toSignedShort(MainCanvas.hudLeftPos >> 16) + shiftX << 16 & -65536 | GameUtils.toSignedShort(MainCanvas.hudLeftPos & '\uffff')
         + shiftY & '\uffff';
      MainCanvas.hudRightPos = GameUtils.toSignedShort(MainCanvas.hudRightPos >> 16) + shiftX << 16 & -65536 | GameUtils.toSignedShort(MainCanvas.hudRightPos & '\uffff')
         + shiftY & '\uffff';
      MainCanvas.screenCenter = 4194384;
   }

   /**
    * Reopens the result card when a card was open on a chosen menu item. Items 0 to 3 take their
    * progress from save bytes 8 to 11, and a higher item keeps the chosenProgress it already had.
    * Otherwise the menu is marked closed and pending command 0 is set.
    */
   public static void returnToMenu() {
      GameUtils.initAll();
      GameUtil.refreshDisplay();
      GameUtil.setPlayerSlot(false, 1, 47);
      if (MainCanvas.menuCursor != -1 && MainCanvas.cardOpen) {
         MainCanvas.chosenItem = MainCanvas.menuCursor;
         if (MainCanvas.menuCursor <= 3) {
            MainCanvas.chosenProgress = MainCanvas.saveData[8 + MainCanvas.menuCursor];
         }

         GameUtil.showResultScreen(MainCanvas.chosenItem, MainCanvas.chosenProgress);
      } else {
         MainCanvas.menuOpen = false;
         GameScreen.setPendingCommand(0, true);
      }
   }

   /**
    * Frees the buttons of the building card shown last, before the card is built again. They are
    * the ones showResultScreen made for the stored level and rank: Buy at rank 0, OK at rank 5,
    * and OK plus Upgrade otherwise; levels above 3 have none.
    */
   public static void freeCardButtons() {
      if (MainCanvas.resultLevel <= 3) {
         if (MainCanvas.resultRank == 0) {
            GameUtil.freeIfLoaded(MainCanvas.buyButton);
         } else {
            GameUtil.freeIfLoaded(MainCanvas.okButton);
            if (MainCanvas.resultRank != 5) {
               GameUtil.freeIfLoaded(MainCanvas.secondButton);
            }
         }
      }
   }

   /**
    * Returns the index pickNearestBox chose, or 0 when going back from 1, even when the card did
    * not change; direction 0 returns the cursor as it was.
    */
   public static int adjustSelection(int direction) {
      int cursor = MainCanvas.menuCursor;
      if (direction > 0) {
         // pickNearestBox is given 2 for forward and 0 for back; the cursor only moves when the
         // index changes. Going back from 1 always lands on 0.
         if ((cursor = GameEngine.pickNearestBox(MainCanvas.menuCursor, 2)) != MainCanvas.menuCursor) {
            GameEngine.setCardIndex(cursor);
         }
      } else if (direction < 0) {
         cursor = GameEngine.pickNearestBox(MainCanvas.menuCursor, 0);
         if (MainCanvas.menuCursor == 1) {
            cursor = 0;
         }

         if (cursor != MainCanvas.menuCursor) {
            GameEngine.setCardIndex(cursor);
         }
      }

      return cursor;
   }

   /**
    * Frees the menu entry and re-enables every child of the node at mapIndex(0) except the focus
    * and hover entries, by making it visible and setting flag 128. It then frees focus, hover,
    * caption and frame and closes the card.
    */
   public static void clearHighlights() {
      GameUtil.freeIfLoaded(MainCanvas.menuEntry);
      MainCanvas.menuEntry = -1;
      int index = 0;
      // child starts at the first child id, or at -1 when there are no children, in which case the
      // loop does not run.
      int child = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[0] : -1;

      while (index < MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount) {
         if (child != MainCanvas.focusEntry && child != MainCanvas.hoverEntry) {
            GameHelper.setSoftKeyVisible(child, true);
            GameUtils.setOrClearFlags(child, 128, true);
         }

         // The index wraps with %, so after the last child the read goes to childIds[0] instead of
         // past the end; the loop condition stops before that value is used.
         child = MainCanvas.uiNodes[GameHelper.mapIndex(0)]
            .childIds[++index % MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount];
      }

      GameUtil.refreshDisplay();
      GameUtil.setPlayerSlot(false, 1, 47);
      GameScreen.setCursor(0);
      // Focus and hover, which the loop skipped, are freed here.
      GameUtil.freeIfLoaded(MainCanvas.focusEntry);
      GameUtil.freeIfLoaded(MainCanvas.hoverEntry);
      GameUtil.freeIfLoaded(MainCanvas.captionEntry);
      GameUtil.freeIfLoaded(MainCanvas.frameEntry);
      MainCanvas.focusEntry = -1;
      MainCanvas.hoverEntry = -1;
      MainCanvas.captionEntry = -1;
      MainCanvas.frameEntry = -1;
      MainCanvas.cardOpen = false;
      MainCanvas.textStyle = 0;
      GameScreen.setPendingCommand(0, true);
   }

   /**
    * Recomputes the four panel corners from panelTop and rescales both shape tables, keeping the
    * cursor at the same relative spot. When the old track from panelXs[1] to panelXs[2] had width,
    * the cursor's x becomes a percentage of it, applied to the new track, and its y keeps its
    * offset from panelYs[0]. Otherwise the cursor moves by the screenCenter shift. dragStart,
    * dragEnd, cursorX and cursorY move by that shift in both cases.
    */
   public static void layoutPanels() {
      int trackWidth = MainCanvas.panelXs[2] - MainCanvas.panelXs[1];
      int percent = 0;
      if (trackWidth > 0) {
         percent = (GameUtils.toSignedShort(MainCanvas.cursorPos >> 16) - MainCanvas.panelXs[0]) * 100 / trackWidth;
      }

      int offsetY = GameUtils.toSignedShort(MainCanvas.cursorPos & '\uffff') - MainCanvas.panelYs[0];
      // Corners 0 and 1 share the left x and corners 2 and 3 share the right x; corners 0 and 3
      // sit at panelTop + 27, and corners 1 and 2 at panelTop + 47. If min returns the smaller
      // value, the left x is 64 - 64 + 32 = 32 and the right x is 64 - 64 + 128 - 5 = 123.
      MainCanvas.panelXs[0] = 64 - (GameUtil.min(155, 128) >> 1) + 27 + 5;
      MainCanvas.panelYs[0] = MainCanvas.panelTop + 22 + 5;
      MainCanvas.panelXs[1] = 64 - (GameUtil.min(155, 128) >> 1) + 27 + 5;
      MainCanvas.panelYs[1] = MainCanvas.panelTop + 47;
      MainCanvas.panelXs[2] = 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 5;
      MainCanvas.panelYs[2] = MainCanvas.panelTop + 47;
      MainCanvas.panelXs[3] = 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 5;
      MainCanvas.panelYs[3] = MainCanvas.panelTop + 22 + 5;
      // Once the scene is loaded, both tables are dropped and read again on each call, so the
      // in-place rescaling below starts from the stored data.
      if (MainCanvas.sceneLoaded) {
         if (MainCanvas.panelShape != null) {
            MainCanvas.panelShape = null;
         }

         if (MainCanvas.buttonShape != null) {
            MainCanvas.buttonShape = null;
         }
      }

      if (MainCanvas.panelShape == null) {
         MainCanvas.panelShape = GameHelper.readIntArray(1, 353, 144, null);
      }

      if (MainCanvas.buttonShape == null) {
         MainCanvas.buttonShape = GameHelper.readIntArray(1, 497, 64, null);
      }

      for (int index = 0; index < MainCanvas.panelShape.length; index++) {
         // << 8 >> 10 keeps the low 24 bits as a signed value and divides by 4, rounding toward
         // minus infinity. Example: 40 becomes 10, and 0x00FFFFF8, which is -8 in 24 bits, becomes
         // -2.
         MainCanvas.panelShape[index] = MainCanvas.panelShape[index] << 8 >> 10;
      }

      for (int index = 0; index < MainCanvas.buttonShape.length; index++) {
         MainCanvas.buttonShape[index] = MainCanvas.buttonShape[index] << 8 >> 10;
      }

      int shiftX = 64 - GameUtils.toSignedShort(MainCanvas.screenCenter >> 16);
      int shiftY = 80 - GameUtils.toSignedShort(MainCanvas.screenCenter & '\uffff');
      int cursorX = GameUtils.toSignedShort(MainCanvas.cursorPos >> 16);
      int cursorY = GameUtils.toSignedShort(MainCanvas.cursorPos & '\uffff');
      if (trackWidth > 0) {
         // Example: a cursor at 25 percent of the old track stays at 25 percent of the new one,
         // that is at panelXs[1] plus a quarter of its width.
         MainCanvas.cursorPos = (MainCanvas.panelXs[1] + percent * (MainCanvas.panelXs[2] - MainCanvas.panelXs[1]) / 100) << 16 & -65536
            | MainCanvas.panelYs[0] + offsetY & '\uffff';
      } else {
         MainCanvas.cursorPos = cursorX + shiftX << 16 & -65536 | cursorY + shiftY & '\uffff';
      }

      MainCanvas.dragStart = GameUtils.toSignedShort(MainCanvas.dragStart >> 16) + shiftX << 16 & -65536
         | GameUtils.toSignedShort(MainCanvas.dragStart & '\uffff') + shiftY & '\uffff';
      MainCanvas.dragEnd = GameUtils.toSignedShort(MainCanvas.dragEnd >> 16) + shiftX << 16 & -65536
         | GameUtils.toSignedShort(MainCanvas.dragEnd & '\uffff') + shiftY & '\uffff';
      MainCanvas.cursorX += shiftX;
      MainCanvas.cursorY += shiftY;
      MainCanvas.screenCenter = 4194384;
   }

   /**
    * Shows or hides the detail panel of the station on box slot; a box with no station
    * (stationAtBox below 0) does nothing. The station index chooses the panel type and the offsets
    * used when closing.
    */
   public static void showSlotDetails(int slot, boolean closing, boolean animate) {
      int index;
      if ((index = GameEngine.stationAtBox(slot)) < 0) {
         return;
      }

      int offsetX = 0;
      int offsetY = 0;
      int panelType = 1;
      switch (index) {
         case 0:
         case 1:
         case 2:
            offsetX = 9;
            offsetY = 9;
            panelType = 1;
            break;
         case 3:
         case 4:
         case 5:
            offsetX = 8;
            offsetY = 7;
            panelType = 2;
            break;
         case 6:
            offsetX = 8;
            offsetY = 8;
            panelType = 4;
            break;
         case 7:
            offsetX = 8;
            offsetY = 8;
            panelType = 5;
            break;
         case 8:
            offsetX = 8;
            offsetY = 8;
            panelType = 6;
            break;
         case 9:
            offsetX = 8;
            offsetY = 8;
            panelType = 7;
            break;
         case 10:
            offsetX = 8;
            offsetY = 8;
            panelType = 8;
            break;
         case 11:
            offsetX = 2;
            offsetY = 4;
            panelType = 9;
            break;
         case 12:
         case 13:
            offsetX = 6;
            offsetY = 5;
            panelType = 10;
      }

      // An open request for the station already in openSlot draws nothing, while closing always
      // draws.
      if (closing || MainCanvas.openSlot != index) {
         int x;
         int y;
         if (closing) {
            x = 0 - offsetX;
            y = 0 - offsetY;
         } else {
            int tableSlot;
            // Opening uses the tile x and y of the station's box, which is its record field 1; the
            // active station's y goes through adjustForTilt.
            x = GameScreen.getTileValue(tableSlot = MainCanvas.stationRecords[index * 11 + 1], 0);
            y = GameScreen.getTileValue(tableSlot, 1);
            if (MainCanvas.activeSlot == index) {
               y = GameUtil.adjustForTilt(y);
            }
         }

         // Animation is kept only when nothing is open or the open station is in the same
         // category; switching marks a change to another station of the same category.
         if (animate && MainCanvas.openSlot != -1 && !GameScreen.isSameCategory(MainCanvas.openSlot, index)) {
            animate = false;
         }

         boolean switching = false;
         if (MainCanvas.openSlot != -1 && GameScreen.isSameCategory(MainCanvas.openSlot, index) && MainCanvas.openSlot != index) {
            switching = true;
         }

         // Field 10 indexes upgradeLevels, and fields 9, 3, 4 and 8 feed the drawing; for station
         // 3 these are stationRecords[43], [42], [36], [37] and [41].
         int upgrade = MainCanvas.stationRecords[index * 11 + 10];
         GameUtil.drawSlotFull(
            panelType,
            MainCanvas.upgradeLevels[upgrade],
            MainCanvas.stationRecords[index * 11 + 9],
            MainCanvas.stationRecords[index * 11 + 3],
            MainCanvas.stationRecords[index * 11 + 3 + 1],
            MainCanvas.stationRecords[index * 11 + 8],
            x,
            y,
            animate,
            switching
         );
      }
   }

   /**
    * Numbers the board cells in order: the current target is 1 and queued cells follow, so with a
    * target the queue starts at 2, and without one at 1. A cell with one mark shows its number; a
    * cell with two shows text 25 with %1 and %2 replaced by both numbers.
    */
   public static void drawBoard() {
      MainCanvas.paintGraphics.setColor(13369344);
      MainCanvas.outlineColor = 16776960;
      int firstNumber = 1;
      if (MainCanvas.targetSlot != -1) {
         firstNumber = 2;
      }

      // The labels are not reset per cell, but each cell reads only the labels its own marks set.
      // handleClick refuses a third mark on a box, so at most two labels are needed.
      int firstLabel = 0;
      int secondLabel = 0;

      for (int slot = 0; slot < 25; slot++) {
         boolean marked = false;
         short left = GameScreen.getTileValue(slot, 0);
         short top = GameScreen.getTileValue(slot, 1);
         short width = GameScreen.getTileValue(slot, 2);
         short height = GameScreen.getTileValue(slot, 3);
         int centerX = left + (width >> 1);
         int centerY = top + (height >> 1);
         int marks = 0;

         // Order -1 stands for the current target, the rest for queued slots.
         for (int order = -1; order < MainCanvas.queueSize; order++) {
            if (order == -1) {
               if (MainCanvas.targetSlot != -1 && slot == MainCanvas.targetSlot) {
                  if (marks == 0) {
                     firstLabel = 1;
                  } else {
                     secondLabel = 1;
                  }

                  marks++;
                  marked = true;
               }
            } else if (MainCanvas.queueIds[order] == slot) {
               if (marks == 0) {
                  firstLabel = firstNumber + order;
               } else {
                  secondLabel = firstNumber + order;
               }

               marks++;
               marked = true;
            }
         }

         if (marked) {
            // textStyle 7 selects the fill and outline in drawColoredText and is set back to 0
            // after each cell, so other text is unaffected.
            MainCanvas.textStyle = 7;
            if (marks == 1) {
               GameScreen.drawSprite(55, centerX, centerY, 10, 0);
               drawColoredText(0, (new StringBuffer()).append("").append(firstLabel).toString(), centerX, centerY - (GameUtil.getFontHeight(0) >> 1), 20);
            } else {
               String label = MainCanvas.texts[25];
               label = replacePlaceholder(label, (new StringBuffer()).append("").append(firstLabel).toString(), 1);
               label = replacePlaceholder(label, (new StringBuffer()).append("").append(secondLabel).toString(), 2);
               int labelWidth;
               // A label that would reach past x 128 from the center moves left by half its width;
               // a center of 110 with width 30 reaches 140, so the center becomes 95.
               if ((labelWidth = GameScreen.measureText(0, label)) + centerX > 128) {
                  centerX -= labelWidth / 2;
               }

               GameScreen.drawSprite(55, centerX, centerY, 10, 0);
               drawColoredText(0, label, centerX, centerY - (GameUtil.getFontHeight(0) >> 1), 20);
            }

            MainCanvas.textStyle = 0;
         }
      }
   }

   /**
    * Draws the cursor with the choice marks and icons of its four sides; panelKind picks one of
    * three layouts, and 0 draws nothing. Sides 1 to 4 sit below, left, above and right of an 18-px
    * box around cursorX and cursorY.
    */
   public static void drawCursorOverlay() {
      if (MainCanvas.panelKind == 0) {
         return;
      }

      // For these kinds the center shows sprite 86, except kinds 10 to 12, and 13 while a kind-3
      // item is carried, which show the carried item instead. Side icons are drawn only for
      // kind-one and kind-3 values of at least 1000.
      if (MainCanvas.panelKind == 1
         || MainCanvas.panelKind == 10
         || MainCanvas.panelKind == 2
         || MainCanvas.panelKind == 11
         || MainCanvas.panelKind == 3
         || MainCanvas.panelKind == 12
         || MainCanvas.panelKind == 4
         || MainCanvas.panelKind == 5
         || MainCanvas.panelKind == 6
         || MainCanvas.panelKind == 14
         || MainCanvas.panelKind == 15
         || MainCanvas.panelKind == 13
         || MainCanvas.panelKind == 16) {
         int centerX = MainCanvas.cursorX;
         int centerY = MainCanvas.cursorY;
         GameScreen.drawSprite(84, centerX, centerY, 3, 0);
         int left = centerX - 9;
         int top = centerY - 9;
         int right = centerX + 9;
         int bottom = centerY + 9;
         if (MainCanvas.choiceItems[0] != 0) {
            GameScreen.drawSprite(85, left, bottom - 2, 20, 3);
         }

         if (MainCanvas.choiceItems[1] != 0) {
            GameScreen.drawSprite(85, left + 2, top, 24, 0);
         }

         if (MainCanvas.choiceItems[2] != 0) {
            GameScreen.drawSprite(85, left, top + 2, 36, 1);
         }

         if (MainCanvas.choiceItems[3] != 0) {
            GameScreen.drawSprite(85, right - 2, top, 20, 2);
         }

         if (MainCanvas.panelKind != 10
            && MainCanvas.panelKind != 11
            && MainCanvas.panelKind != 12
            && (MainCanvas.panelKind != 13 || MainCanvas.carriedItem >> 28 != 3)) {
            GameScreen.drawSprite(86, centerX, centerY, 3, 0);
         } else {
            GameScreen.drawRoutedSprite(MainCanvas.carriedItem, centerX, centerY + 5);
            GameScreen.drawSprite(88, centerX + 7, centerY + 5, 3, 0);
         }

         // Example: with cursorY 100, bottom is 109, so the icon below sits at y 109 + 9 + 5 =
         // 123.
         for (int side = 1; side <= 4; side++) {
            if (MainCanvas.choiceItems[side - 1] != 0) {
               int iconX = 0;
               int iconY = 0;
               switch (side) {
                  case 1:
                     iconX = left + right >> 1;
                     iconY = bottom + 9 + 5;
                     break;
                  case 2:
                     iconX = left - 9;
                     iconY = (top + bottom >> 1) + 5;
                     break;
                  case 3:
                     iconX = left + right >> 1;
                     iconY = top - 9 + 5;
                     break;
                  case 4:
                     iconX = right + 9;
                     iconY = (top + bottom >> 1) + 5;
               }

               if (MainCanvas.choiceItems[side - 1] >= 1000) {
                  if (isKindOne(MainCanvas.choiceItems[side - 1])) {
                     GameEngine.drawIconAt(MainCanvas.choiceItems[side - 1], iconX, iconY);
                  } else if (MainCanvas.choiceItems[side - 1] >> 28 == 3) {
                     GameEngine.drawTypeIcon(MainCanvas.choiceItems[side - 1], iconX, iconY);
                  }
               }
            }
         }
      } else if (MainCanvas.panelKind != 7
         && MainCanvas.panelKind != 8
         && MainCanvas.panelKind != 9
         && MainCanvas.panelKind != 17
         && MainCanvas.panelKind != 18) {
         // Reached for kinds not listed above and not 7, 8, 9, 17 or 18; only 19 and 20 draw, with
         // sprite 87 beside the right-hand icon.
         if (MainCanvas.panelKind == 19 || MainCanvas.panelKind == 20) {
            int centerX = MainCanvas.cursorX;
            int centerY = MainCanvas.cursorY;
            GameScreen.drawSprite(84, centerX, centerY, 3, 0);
            GameScreen.drawSprite(86, centerX, centerY, 3, 0);
            int left = centerX - 9;
            int top = centerY - 9;
            int right = centerX + 9;
            int bottom = centerY + 9;
            if (MainCanvas.choiceItems[0] != 0) {
               GameScreen.drawSprite(85, left, bottom - 2, 20, 3);
            }

            if (MainCanvas.choiceItems[1] != 0) {
               GameScreen.drawSprite(85, left + 2, top, 24, 0);
            }

            if (MainCanvas.choiceItems[2] != 0) {
               GameScreen.drawSprite(85, left, top + 2, 36, 1);
            }

            if (MainCanvas.choiceItems[3] != 0) {
               GameScreen.drawSprite(85, right - 2, top, 20, 2);
            }

            for (int side = 1; side <= 4; side++) {
               if (MainCanvas.choiceItems[side - 1] != 0) {
                  int iconX = 0;
                  int iconY = 0;
                  switch (side) {
                     case 1:
                        iconX = left + right >> 1;
                        iconY = bottom + 9 + 5;
                        break;
                     case 2:
                        iconX = left - 9;
                        iconY = (top + bottom >> 1) + 5;
                        break;
                     case 3:
                        iconX = left + right >> 1;
                        iconY = top - 9 + 5;
                        break;
                     case 4:
                        iconX = right + 9;
                        iconY = (top + bottom >> 1) + 5;
                  }

                  if (side == 4) {
                     GameEngine.drawIconAt(MainCanvas.choiceItems[side - 1], iconX, iconY);
                     GameScreen.drawSprite(87, iconX + 4, iconY, 3, 0);
                  } else {
                     GameEngine.drawIconAt(MainCanvas.choiceItems[side - 1], iconX, iconY);
                  }
               }
            }
         }
      } else {
         // Kinds 7, 8, 9, 17 and 18: sprite 87 marks the icon above the cursor.
         int centerX = MainCanvas.cursorX;
         int centerY = MainCanvas.cursorY;
         GameScreen.drawSprite(84, centerX, centerY, 3, 0);
         int left = centerX - 9;
         int top = centerY - 9;
         int right = centerX + 9;
         int bottom = centerY + 9;
         if (MainCanvas.choiceItems[0] != 0) {
            GameScreen.drawSprite(85, left, bottom - 2, 20, 3);
         }

         if (MainCanvas.choiceItems[1] != 0) {
            GameScreen.drawSprite(85, left + 2, top, 24, 0);
         }

         if (MainCanvas.choiceItems[2] != 0) {
            GameScreen.drawSprite(85, left, top + 2, 36, 1);
         }

         if (MainCanvas.choiceItems[3] != 0) {
            GameScreen.drawSprite(85, right - 2, top, 20, 2);
         }

         GameScreen.drawSprite(86, centerX, centerY, 3, 0);

         for (int side = 1; side <= 4; side++) {
            if (MainCanvas.choiceItems[side - 1] != 0) {
               int iconX = 0;
               int iconY = 0;
               switch (side) {
                  case 1:
                     iconX = left + right >> 1;
                     iconY = bottom + 9 + 5;
                     break;
                  case 2:
                     iconX = left - 9;
                     iconY = (top + bottom >> 1) + 5;
                     break;
                  case 3:
                     iconX = left + right >> 1;
                     iconY = top - 9 + 5;
                     break;
                  case 4:
                     iconX = right + 9;
                     iconY = (top + bottom >> 1) + 5;
               }

               if (side == 3) {
                  GameEngine.drawIconAt(MainCanvas.choiceItems[side - 1], iconX, iconY);
                  GameScreen.drawSprite(87, iconX + 4, iconY, 3, 0);
               } else {
                  GameEngine.drawIconAt(MainCanvas.choiceItems[side - 1], iconX, iconY);
               }
            }
         }
      }
   }

   /**
    * Starts a cursor move toward the point where box slot is worked and stores slot and param as
    * the target, which applyPendingTarget later passes to handleSlotAction. The checks run in this
    * order: boxes of stations 0 to 2; fixed boxes 1, 5, 6, 8 and 9; boxes of stations 6, 9, 12 and
    * 13; box 2; the order boxes; and box 12.
    */
   public static void moveCursorToSlot(int slot, int param) {
      if (slot != MainCanvas.stationRecords[1] && slot != MainCanvas.stationRecords[12] && slot != MainCanvas.stationRecords[23]) {
         if (slot != 1 && slot != 5 && slot != 6 && slot != 8 && slot != 9) {
            if (slot == MainCanvas.stationRecords[67]) {
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(GameScreen.getTileValue(slot, 0) + 8 + 25, GameScreen.getTileValue(slot, 1) + 16 + 10);
               return;
            }

            if (slot == MainCanvas.stationRecords[100]) {
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(GameScreen.getTileValue(slot, 0) + 8, GameScreen.getTileValue(slot, 1) + 17 + 2);
               return;
            }

            if (slot == MainCanvas.stationRecords[133]) {
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(
                  64 - (GameUtil.min(155, 128) >> 1) + 5 + -2 + 6 + 26, MainCanvas.panelTop + 47 - 5 + 6 + 10 + 5
               );
               return;
            }

            if (slot == MainCanvas.stationRecords[144]) {
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(64 - (GameUtil.min(155, 128) >> 1) + 5 + 7 + 6 + 18, MainCanvas.panelTop + 47 - 5 + 3 + 10 + 5);
               return;
            }

            if (slot == 2) {
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(64 - (GameUtil.min(155, 128) >> 1) + 65 + 6, MainCanvas.panelTop + 22 + -7 + 7 + 2);
               return;
            }

            // Boxes 18 to 20 are orders 0 to 2, placed 27 px apart. Unlike the branches above,
            // this loop does not return, so the box 12 test still runs.
            for (int order = 0; order < 3; order++) {
               if (order + 18 == slot) {
                  int baseX = 0;
                  int baseY = 0;
                  switch (order) {
                     case 0:
                        baseX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13;
                        baseY = MainCanvas.panelTop - 16 + -7 + -7;
                        break;
                     case 1:
                        baseX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27;
                        baseY = MainCanvas.panelTop - 16 + -7 + -7;
                        break;
                     case 2:
                        baseX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 + 27;
                        baseY = MainCanvas.panelTop - 16 + -7 + -7;
                  }

                  if (order == 3) {
                     baseX = 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 10 - 10;
                     baseY = MainCanvas.panelTop + 47 - 3 + -22;
                  }

                  int iconX = baseX + 4 + -9;
                  int iconY = baseY + 10;
                  MainCanvas.targetSlot = slot;
                  MainCanvas.targetParam = param;
                  GameEngine.startCursorMove(iconX + 9 + 7, iconY + 21 + 27);
               }
            }

            if (12 == slot) {
               int iconX = 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 10 - 10;
               int iconY = MainCanvas.panelTop + 47 - 3 + -22;
               MainCanvas.targetSlot = slot;
               MainCanvas.targetParam = param;
               GameEngine.startCursorMove(iconX + 9 - 7, iconY + 21 + 12);
            }
         } else {
            int iconX = 0;
            int iconY = 0;
            switch (slot) {
               case 1:
                  iconX = GameScreen.getTileValue(slot, 0) + 8;
                  iconY = GameScreen.getTileValue(slot, 1) + 14 + 2;
                  break;
               case 5:
                  iconX = GameScreen.getTileValue(slot, 0) + 8 + 25;
                  iconY = GameScreen.getTileValue(slot, 1) + 14 + 2;
                  break;
               case 6:
                  iconX = GameScreen.getTileValue(slot, 0) + 8 + 15;
                  iconY = GameScreen.getTileValue(slot, 1) + 14 + 2;
                  break;
               case 8:
                  iconX = GameScreen.getTileValue(slot, 0) + 8;
                  iconY = GameScreen.getTileValue(slot, 1) + 17 + 2;
                  break;
               case 9:
                  iconX = GameScreen.getTileValue(slot, 0) + 8;
                  iconY = GameScreen.getTileValue(slot, 1) + 17 + 2;
            }

            MainCanvas.targetSlot = slot;
            MainCanvas.targetParam = param;
            GameEngine.startCursorMove(iconX, iconY);
         }
      } else {
         // Boxes of stations 0 to 2: the move starts only when that station's upgrade level is not
         // 0. Boxes 3 and 4 go a further 18 or 36 px down, so box 3 ends with offsets -7 and 24.
         int index = GameEngine.stationAtBox(slot);
         int upgrade = 0;
         int offsetX = 0;
         int offsetY = 0;
         switch (index) {
            case 0:
               upgrade = 0;
               break;
            case 1:
               upgrade = 1;
               break;
            case 2:
               upgrade = 2;
         }

         switch (slot) {
            case 0:
               offsetX = -7;
               offsetY = 6;
               break;
            case 1:
            case 2:
            default:
               break;
            case 3:
               offsetX = -7;
               offsetY = 6;
               break;
            case 4:
               offsetX = -7;
               offsetY = 6;
         }

         if (slot == 3) {
            offsetY += 18;
         } else if (slot == 4) {
            offsetY += 36;
         }

         if (MainCanvas.upgradeLevels[upgrade] != 0) {
            MainCanvas.targetSlot = slot;
            MainCanvas.targetParam = param;
            GameEngine.startCursorMove(GameScreen.getTileValue(slot, 0) + 9 + offsetX, GameScreen.getTileValue(slot, 1) + 18 + offsetY);
         }
      }
   }

   /**
    * Applies a click on board box slot. The box is focused first. Then, unless the queue is full
    * or the box already has two marks, items move between carriedItem and the station on that box
    * through addToRecord, and an event is queued with enqueueEvent. A station's top item is
    * stationRecords[row * 11 + 3 + count - 1], with the count in field 2.
    */
   public static void handleClick(int slot) {
      MainCanvas.focusedSlot = slot;
      GameEngine.placeMarker(GameEngine.targetPosition(slot));
      // At 10 queued entries the click only moves focus; a box may hold at most two marks counting
      // the current target, which matches the two labels drawBoard can show.
      if (MainCanvas.queueSize == 10) {
         return;
      }

      int queued = 0;

      for (int index = 0; index < MainCanvas.queueSize; index++) {
         if (MainCanvas.queueIds[index] == slot) {
            queued++;
         }
      }

      if (queued + (slot == MainCanvas.targetSlot ? 1 : 0) >= 2) {
         return;
      }

      if (slot == MainCanvas.stationRecords[1] || slot == MainCanvas.stationRecords[12] || slot == MainCanvas.stationRecords[23]) {
         int row = 0;
         int action = 0;
         byte level = 0;
         if (slot == MainCanvas.stationRecords[1]) {
            row = 0;
            action = 1;
            level = MainCanvas.upgradeLevels[0];
         } else if (slot == MainCanvas.stationRecords[12]) {
            row = 1;
            action = 2;
            level = GameUtils.getUpgradeLevel(1);
         } else if (slot == MainCanvas.stationRecords[23]) {
            row = 2;
            action = 3;
            level = GameUtils.getUpgradeLevel(2);
         }

         if (level <= 0) {
            return;
         }

         int stored;
         // Example: row 1 with a count of 2 reads stationRecords[11 + 3 + 1], which is index 15. A
         // 0 there opens the panel for action instead.
         if ((stored = MainCanvas.stationRecords[row * 11 + 3 + MainCanvas.stationRecords[row * 11 + 2] - 1]) == 0) {
            GameUtils.refreshPanel(action, MainCanvas.carriedItem, 0);
            return;
         }

         // With an empty hand, the top item moves to the hand if addToRecord(row, 0) succeeds; a
         // carried kind-one item is swapped with it the same way.
         if (MainCanvas.carriedItem == 0) {
            if (GameScreen.addToRecord(row, 0)) {
               MainCanvas.carriedItem = stored;
               GameUtils.enqueueEvent(slot, 0);
               return;
            }
         } else if (isKindOne(MainCanvas.carriedItem) && GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
            MainCanvas.carriedItem = stored;
            GameUtils.enqueueEvent(slot, 0);
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[34] || slot == MainCanvas.stationRecords[45] || slot == MainCanvas.stationRecords[56]) {
         int row = 0;
         int action = 0;
         int mixAction = 0;
         byte level = 0;
         if (slot == MainCanvas.stationRecords[34]) {
            row = 3;
            action = 4;
            mixAction = 7;
            level = GameUtils.getUpgradeLevel(3);
         } else if (slot == MainCanvas.stationRecords[45]) {
            row = 4;
            action = 5;
            mixAction = 8;
            level = GameUtils.getUpgradeLevel(4);
         } else if (slot == MainCanvas.stationRecords[56]) {
            row = 5;
            action = 6;
            mixAction = 9;
            level = GameUtils.getUpgradeLevel(5);
         }

         if (level <= 0) {
            return;
         }

         int stored;
         // On an empty row, a kind-one item with bit 20 clear and an odd value in bits 24 to 27
         // opens the panel for action, and any other kind-one item is put down.
         if ((stored = MainCanvas.stationRecords[row * 11 + 3 + MainCanvas.stationRecords[row * 11 + 2] - 1]) == 0) {
            if (isKindOne(MainCanvas.carriedItem)) {
               if ((MainCanvas.carriedItem >> 20 & 1) == 0 && (MainCanvas.carriedItem >> 24 & 15) % 2 == 1) {
                  GameUtils.refreshPanel(action, MainCanvas.carriedItem, 0);
                  return;
               }

               if (GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
                  MainCanvas.carriedItem = 0;
                  GameUtils.enqueueEvent(slot, 0);
                  return;
               }
            }
         } else if (MainCanvas.carriedItem == 0) {
            if (GameScreen.addToRecord(row, 0)) {
               MainCanvas.carriedItem = stored;
               GameUtils.enqueueEvent(slot, 0);
               return;
            }
         } else if (isKindOne(MainCanvas.carriedItem)) {
            boolean storedUsable = GameHelper.isUsableItem(stored);
            if ((MainCanvas.carriedItem >> 20 & 1) == 0 && (MainCanvas.carriedItem >> 24 & 15) % 2 == 1) {
               // composeId returns -1 when the two items cannot be combined, and then nothing
               // happens.
               int combined = GameUtil.composeId(stored, MainCanvas.carriedItem);
               if (storedUsable && combined != -1) {
                  GameUtils.refreshPanel(action, combined, 0);
               }

               return;
            }

            boolean heldUsable = GameHelper.isUsableItem(MainCanvas.carriedItem);
            // Two usable items open the mix panel. If only one is usable, composeId combines them
            // with the usable one first, and the result replaces the top item.
            if (storedUsable || heldUsable) {
               if (storedUsable && heldUsable) {
                  GameUtils.refreshPanel(mixAction, stored, MainCanvas.carriedItem);
                  return;
               }

               if (storedUsable) {
                  int combined;
                  if ((combined = GameUtil.composeId(stored, MainCanvas.carriedItem)) != -1) {
                     GameScreen.addToRecord(row, combined);
                     GameUtils.enqueueEvent(slot, 118);
                  }

                  return;
               }

               int combined;
               if (heldUsable && (combined = GameUtil.composeId(MainCanvas.carriedItem, stored)) != -1) {
                  GameScreen.addToRecord(row, combined);
                  GameUtils.enqueueEvent(slot, 118);
               }
            }
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[78] || slot == MainCanvas.stationRecords[89]) {
         int row = 7;
         int action = 14;
         int refOffset = 0;
         if (slot == MainCanvas.stationRecords[78]) {
            row = 7;
            action = 14;
         } else if (slot == MainCanvas.stationRecords[89]) {
            row = 8;
            action = 15;
            refOffset = 4;
         }

         byte level;
         if ((level = GameUtils.getUpgradeLevel(MainCanvas.stationRecords[row * 11 + 10])) <= 0) {
            return;
         }

         int stored;
         if ((stored = MainCanvas.stationRecords[row * 11 + 3 + MainCanvas.stationRecords[row * 11 + 2] - 1]) == 0) {
            if (isKindOne(MainCanvas.carriedItem)) {
               // Rows 7 and 8 store an unmarked kind-one item with an even value in bits 24 to 27
               // through encodeRef, with level 1 for row 7 and 5 for row 8, but only while the
               // station's upgrade is 1; at higher levels the panel opens instead. Items with bit
               // 20 set are put down or swapped as they are.
               if ((MainCanvas.carriedItem >> 20 & 1) == 0 && (MainCanvas.carriedItem >> 24 & 15) % 2 == 0) {
                  if (level != 1) {
                     GameUtils.refreshPanel(action, MainCanvas.carriedItem, 0);
                     return;
                  }

                  if (GameScreen.addToRecord(row, encodeRef(MainCanvas.carriedItem, refOffset + 1))) {
                     MainCanvas.carriedItem = 0;
                     GameUtils.enqueueEvent(slot, 0);
                     return;
                  }
               } else if ((MainCanvas.carriedItem >> 20 & 1) != 0 && GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
                  MainCanvas.carriedItem = 0;
                  GameUtils.enqueueEvent(slot, 0);
                  return;
               }
            }
         } else if (isKindOne(MainCanvas.carriedItem)) {
            if ((MainCanvas.carriedItem >> 20 & 1) != 0 && GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
               MainCanvas.carriedItem = stored;
               GameUtils.enqueueEvent(slot, 0);
               return;
            }
         } else if (MainCanvas.carriedItem == 0 && GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
            MainCanvas.carriedItem = stored;
            GameUtils.enqueueEvent(slot, 0);
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[67]) {
         byte level;
         if ((level = GameUtils.getUpgradeLevel(6)) <= 0) {
            return;
         }

         int stored;
         // Row 6 keeps its count in field 68 and its items from index 69. On an empty row at
         // upgrade 1, the same value is added whether or not a kind-3 item is in hand, only the
         // queued event differs, and the hand is kept.
         if ((stored = MainCanvas.stationRecords[69 + MainCanvas.stationRecords[68] - 1]) == 0) {
            if (MainCanvas.carriedItem >> 28 == 3) {
               if (level != 1) {
                  GameUtils.refreshPanel(13, MainCanvas.carriedItem, 0);
                  return;
               }

               if (GameScreen.addToRecord(6, 805306370)) {
                  GameUtils.enqueueEvent(slot, 5);
                  return;
               }
            } else {
               if (level != 1) {
                  GameUtils.refreshPanel(13, 0, 0);
                  return;
               }

               if (GameScreen.addToRecord(6, 805306370)) {
                  GameUtils.enqueueEvent(slot, 0);
                  return;
               }
            }
         } else if (MainCanvas.carriedItem == 0) {
            if (GameScreen.addToRecord(6, 0)) {
               MainCanvas.carriedItem = stored;
               GameUtils.enqueueEvent(slot, 0);
               return;
            }
         } else if (MainCanvas.carriedItem >> 28 == 3 && GameScreen.addToRecord(6, MainCanvas.carriedItem)) {
            MainCanvas.carriedItem = stored;
            GameUtils.enqueueEvent(slot, 0);
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[100]) {
         if (GameUtils.getUpgradeLevel(9) <= 0) {
            return;
         }

         int stored;
         // With an empty hand one unit is taken. The low 6 bits are a count, so a count of 1 or
         // less empties the row; otherwise the count drops by 1, with bits 6 to 11 kept and bit 30
         // set. Example: count 4 with 2 in bits 6 to 11 stores bit 30 | 3 | 2 << 6.
         if ((stored = MainCanvas.stationRecords[102 + MainCanvas.stationRecords[101] - 1]) != 0
            && MainCanvas.carriedItem == 0
            && GameScreen.addToRecord(
               9, (stored & 63) <= 1 ? 0 : 1073741824 | (stored & 63) - 1 & 63 | (stored >> 6 & 63 & 63) << 6
            )) {
            MainCanvas.carriedItem = 1073741889;
            GameUtils.enqueueEvent(slot, 0);
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[133] || slot == MainCanvas.stationRecords[144]) {
         int row = 12;
         int mixAction = 17;
         int composeAction = 19;
         int required = 1;
         if (slot == MainCanvas.stationRecords[144]) {
            row = 13;
            mixAction = 18;
            composeAction = 20;
            required = 2;
         }

         // Row 12 needs upgrade level 1 and row 13 needs level 2. Any non-zero item can be put on
         // an empty row, and a pair that is not both kind-one is simply swapped.
         if (GameUtils.getUpgradeLevel(MainCanvas.stationRecords[row * 11 + 10]) < required) {
            return;
         }

         int stored;
         if ((stored = MainCanvas.stationRecords[row * 11 + 3 + MainCanvas.stationRecords[row * 11 + 2] - 1]) == 0) {
            if (MainCanvas.carriedItem != 0 && GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
               MainCanvas.carriedItem = 0;
               GameUtils.enqueueEvent(slot, 0);
               return;
            }
         } else if (MainCanvas.carriedItem != 0) {
            if (isKindOne(stored) && isKindOne(MainCanvas.carriedItem)) {
               boolean storedUsable = GameHelper.isUsableItem(stored);
               boolean heldUsable = GameHelper.isUsableItem(MainCanvas.carriedItem);
               if (!storedUsable && !heldUsable) {
                  if (!GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
                     return;
                  }

                  MainCanvas.carriedItem = stored;
                  GameUtils.enqueueEvent(slot, 1989);
               } else if (storedUsable && heldUsable) {
                  GameUtils.refreshPanel(mixAction, stored, MainCanvas.carriedItem);
               } else {
                  if (!storedUsable) {
                     int combined;
                     if (heldUsable && (combined = GameUtil.composeId(MainCanvas.carriedItem, stored)) != -1) {
                        GameUtils.refreshPanel(composeAction, combined, stored);
                     }

                     return;
                  }

                  int combined;
                  if ((combined = GameUtil.composeId(stored, MainCanvas.carriedItem)) != -1) {
                     GameUtils.refreshPanel(composeAction, combined, stored);
                  }
               }
            } else if (GameScreen.addToRecord(row, MainCanvas.carriedItem)) {
               MainCanvas.carriedItem = stored;
               GameUtils.enqueueEvent(slot, 1989);
               return;
            }
         } else if (GameScreen.addToRecord(row, 0)) {
            MainCanvas.carriedItem = stored;
            GameUtils.enqueueEvent(slot, 0);
         }

         return;
      }

      if (slot == MainCanvas.stationRecords[111]) {
         if (GameUtils.getUpgradeLevel(10) <= 0) {
            return;
         }

         // Box of station 10: the panel opens only while field 9 of its record, at index 119, is
         // not 1.
         if (MainCanvas.stationRecords[119] != 1) {
            GameUtils.refreshPanel(16, 0, 0);
         }

         return;
      }

      // Box 2 empties the hand. Boxes 18 to 20 are order rows 0 to 2, read through getMatrixValue,
      // and box 12 is order row 3.
      if (slot != 2) {
         for (int order = 0; order < 3; order++) {
            if (order + 18 == slot) {
               // Field 0, shifted down 6 and masked to 8 bits, is a state byte: if its bit 6 or
               // bit 5 is set the click does nothing, and its low 5 bits are tested below.
               if (isNullEntry(order)
                  || ((GameUtil.getMatrixValue(order, 0) >> 6 & 255) >> 6 & 1) != 0
                  || ((GameUtil.getMatrixValue(order, 0) >> 6 & 255) >> 5 & 1) != 0) {
                  return;
               }

               // A value of 2 in the low bits clears the hand when bits 25 to 29 of field 0 are 3,
               // or when field 7 or 8 equals the carried item. Low bits of 0 to 2 clear a kind-4
               // item.
               if ((GameUtil.getMatrixValue(order, 0) >> 6 & 255 & 31) == 2
                  && ((GameUtil.getMatrixValue(order, 0) >> 25 & 31) == 3
                     || GameUtil.getMatrixValue(order, 7) == MainCanvas.carriedItem
                     || GameUtil.getMatrixValue(order, 8) == MainCanvas.carriedItem)) {
                  MainCanvas.carriedItem = 0;
               }

               if (((GameUtil.getMatrixValue(order, 0) >> 6 & 255) >> 5 & 3) == 0
                  && ((GameUtil.getMatrixValue(order, 0) >> 6 & 255 & 31) == 0
                     || (GameUtil.getMatrixValue(order, 0) >> 6 & 255 & 31) == 1
                     || (GameUtil.getMatrixValue(order, 0) >> 6 & 255 & 31) == 2)
                  && (MainCanvas.carriedItem >> 28 & 15) == 4) {
                  MainCanvas.carriedItem = 0;
               }

               GameUtils.enqueueEvent(slot, 0);
               break;
            }
         }

         // Order boxes have already queued their event and stop here, as does any other box except
         // 12. Box 12 goes on to the shared enqueueEvent below unless order row 3 is empty.
         if (slot != 12 || isNullEntry(3)) {
            return;
         }

         if ((GameUtil.getMatrixValue(3, 0) >> 6 & 255 & 31) == 2 && GameUtil.getMatrixValue(3, 7) == MainCanvas.carriedItem) {
            MainCanvas.carriedItem = 0;
         }
      } else {
         MainCanvas.carriedItem = 0;
      }

      GameUtils.enqueueEvent(slot, 0);
   }

   /**
    * A pending cursor position wins over a pending slot target. targetSlot is cleared before
    * handleSlotAction, so the flags only stay set if handleSlotAction queues a new target.
    */
   public static void applyPendingTarget() {
      if (MainCanvas.pendingCursorX != -1) {
         GameEngine.startCursorMove(MainCanvas.pendingCursorX, MainCanvas.pendingCursorY);
         MainCanvas.pendingCursorX = -1;
         MainCanvas.pendingCursorY = -1;
      } else if (MainCanvas.targetSlot != -1) {
         int slot = MainCanvas.targetSlot;
         int param = MainCanvas.targetParam;
         MainCanvas.targetSlot = -1;
         MainCanvas.targetParam = -1;
         GameScreen.handleSlotAction(slot, param);
         MainCanvas.targetPending = MainCanvas.targetSlot != -1;
         MainCanvas.targetLocked = MainCanvas.targetSlot != -1;
         if (!MainCanvas.targetPending) {
            GameUtil.startQueuedTarget();
         }
      }
   }

   /**
    * Advances a slide packed the way addClamped expects: direction in bits 24 to 29 (0 means
    * idle), elapsed time in bits 12 to 23, and duration in bits 0 to 11, which must not be 0.
    * slideOffset goes from -20 to 0 for direction 1 and from 0 to -20 otherwise, and the slide is
    * cleared at 100 percent. Example: direction 1 at 30 of 120 is 25 percent, giving -20 + 20 * 25
    * / 100 = -15.
    */
   public static void updateProgress(int amount) {
      if ((MainCanvas.slideProgress >> 24 & 63) != 0) {
         MainCanvas.slideProgress = addClamped(MainCanvas.slideProgress, amount);
         int percent = (MainCanvas.slideProgress >> 12 & 4095) * 100 / (MainCanvas.slideProgress & 4095);
         int direction = MainCanvas.slideProgress >> 24 & 63;
         int from = 0;
         int to = -20;
         if (direction == 1) {
            from = -20;
            to = 0;
         }

         MainCanvas.slideOffset = from + (to - from) * percent / 100;
         if (percent == 100) {
            MainCanvas.slideProgress = 0;
         }
      }
   }

   /**
    * Adds amount to progressValue and shows a message from text 76 when the value crosses a
    * threshold packed in progressThresholds, checking the low half before the high half. Crossing
    * means being below the threshold before and at or above it after; if one call crosses both,
    * only the low-half message appears. Example: a low threshold of 50 with value 40 and amount 20
    * crosses it.
    */
   public static void advanceCounter(int amount) {
      int textHeight;
      if (MainCanvas.progressValue < GameUtils.toSignedShort(MainCanvas.progressThresholds & '\uffff')
         && MainCanvas.progressValue + amount >= GameUtils.toSignedShort(MainCanvas.progressThresholds & '\uffff')) {
         GameEngine.resetTextState();
         String message = replacePlaceholder(
            MainCanvas.texts[76], (new StringBuffer()).append(MainCanvas.texts[75]).append(" ").append(MainCanvas.texts[74]).toString(), 1
         );
         textHeight = GameUtils.measureWrappedHeight(1, message, 112, 0);
         // The message is centered around y 80 by subtracting half its height when wrapped at
         // width 112.
         GameHelper.addStatSlot(message, 1, 64, 80 - textHeight / 2, 0, 0, 3000, 3);
      } else if (MainCanvas.progressValue < GameUtils.toSignedShort(MainCanvas.progressThresholds >> 16)
         && MainCanvas.progressValue + amount >= GameUtils.toSignedShort(MainCanvas.progressThresholds >> 16)) {
         GameEngine.resetTextState();
         String message = replacePlaceholder(MainCanvas.texts[76], MainCanvas.texts[74], 1);
         textHeight = GameUtils.measureWrappedHeight(1, message, 112, 0);
         GameHelper.addStatSlot(message, 1, 64, 80 - textHeight / 2, 0, 0, 3000, 3);
      }

      MainCanvas.progressValue += amount;
   }

   /**
    * Returns a packed offset for a slot, x in the high 16 bits and y in the low 16, with 0 for
    * unlisted slots. Example: slot 4 gives -12 << 16, and slot 1 gives -10 in the low half, stored
    * as 0xFFF6.
    */
   public static int getIconOffset(int slot) {
      int offsetX = 0;
      int offsetY = 0;
      switch (slot) {
         case 0:
            offsetX = 0;
            offsetY = 0;
            break;
         case 1:
            offsetX = 0;
            offsetY = -10;
            break;
         case 2:
         case 7:
         case 10:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         default:
            break;
         case 3:
            offsetX = 0;
            offsetY = 0;
            break;
         case 4:
            offsetX = -12;
            offsetY = 0;
            break;
         case 5:
            offsetX = 0;
            offsetY = -10;
            break;
         case 6:
            offsetX = -12;
            offsetY = 0;
            break;
         case 8:
            offsetX = 0;
            offsetY = -10;
            break;
         case 9:
            offsetX = -12;
            offsetY = 0;
            break;
         case 11:
            offsetX = 22;
            offsetY = 22;
      }

      return offsetX << 16 & -65536 | offsetY & '\uffff';
   }

   /**
    * level picks frame 129 + level - 1 and shadow 133 + level - 1, so it must be at least 1; level
    * 1 uses 129 and 133. Mode 0 draws the item's icon for kind-one items, and mode 1 draws a
    * circle marker for value. Then level - 1 pips, 5 px apart, are centered on x + 9 at the
    * frame's bottom; level 3 draws 2 pips starting at x + 9 - 5 = x + 4.
    */
   public static void drawSlotBadge(byte level, int mode, int item, int column, int value, int x, int y) {
      int frame;
      GameScreen.drawSprite(frame = 129 + (level - 1), x, y, 20, 0);
      int shadow = 133 + (level - 1);
      int shadowY = y + GameEngine.frameHeight(frame);
      shadowY -= 2;
      GameScreen.drawSprite(shadow, x + GameEngine.frameWidth(frame) / 2, shadowY, 33, 0);
      if (mode == 0) {
         if (item != 1 && isKindOne(item)) {
            GameEngine.drawIconAt(item, x + 9, y + 16);
         }
      } else if (mode == 1) {
         GameUtils.drawCircleMarker(x + 9, y + 16, value);
      }

      int pipY = y + GameEngine.frameHeight(frame);
      int pipX = x + 9;
      if (level > 1) {
         int startX = pipX - (level - 1) * 5 / 2;

         for (int pip = 0; pip < level - 1; pip++) {
            GameScreen.drawSprite(47, startX + pip * 5, pipY, 36, 0);
         }
      }

      MainCanvas.paintGraphics.setColor(0);
   }

   /**
    * Sets the dialog box to x 8, y 30, 112 by 120, then narrows it to 98 and re-centers it on
    * width 128 at (128 - 98) / 2 = 15. It then shows text 55 as a type-1024 message, marks the
    * title shown and calls resumeGame.
    */
   public static void showTitle() {
      MainCanvas.boxX = 8;
      MainCanvas.boxY = 30;
      MainCanvas.boxW = 112;
      MainCanvas.boxH = 120;
      if (98 < MainCanvas.boxW) {
         MainCanvas.boxW = 98;
         MainCanvas.boxX = (128 - MainCanvas.boxW) / 2;
      }

      showMessage(1024, MainCanvas.texts[55], MainCanvas.boxX, MainCanvas.boxY, MainCanvas.boxW, MainCanvas.boxH, 0, 0, 15);
      GameScreen.setPendingCommand(-1, true);
      MainCanvas.titleShown = true;
      GameUtil.resumeGame();
   }
}
