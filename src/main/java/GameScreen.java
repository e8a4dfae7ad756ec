/**
 * Lays out, draws and drives the game's menus, its node-based user interface and the main play
 * screen, and applies player actions to kitchen stations and customer seats. Every method is
 * static, and the methods share state through fields on MainCanvas rather than through return
 * values. The node tree in MainCanvas.uiNodes is advanced by updateGameTick in fixed 16-unit steps
 * and drawn recursively by drawNodeTree. Events reach it through sendEvent, which passes each
 * event up the parent chain until some node's eventMask accepts it. Station records in
 * stationRecords hold 11 ints per station: handleTouchRegion fills them from the item-choice
 * wheel, and handleSlotAction moves items between stations, the held item, seats and the bin.
 * onStateChange runs menu transitions, while drawMenuScreen, drawStatusMenu and drawMainPanel
 * paint whichever screen is current.
 */
public class GameScreen {
  /**
   * Draws one frame of sprite id with the point x, y taken as the anchor named by anim, then
   * paints the image chosen for this id and flip with Graphics anchor 0, which MIDP treats as
   * top-left.
   */
  public static void drawSprite(int id, int x, int y, int anim, int flip) {
    int w = GameEngine.frameWidth(id);
    int h = GameEngine.frameHeight(id);
    // Flip values 1, 3, 6 and 7 swap width and height, so the anchor shift below uses the drawn
    // size. Example: a 10 by 20 frame drawn with flip 1 is shifted as a 20 by 10 box.
    if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
      int t = w; w = h; h = t;
    }
    // The anchor shifts are subtracted, so x, y become the top-left corner that drawImage expects.
    x -= GameUtils.anchorShiftX(anim, w);
    y -= GameHelper.scaleByFlags(anim, h);
    // findSlot maps the sprite and flip pair to an index into MainCanvas.images; the flip is
    // passed as the second key.
    int index = GameHelper.findSlot(id, flip);
    MainCanvas.paintGraphics.drawImage(MainCanvas.images[index], x, y, 0);
    return;
  }

  /**
   * Returns the pixel width of text. When the low 7 bits of font are 3 or more, widths are summed
   * per character from recordHeader. Smaller font numbers use the platform Font's stringWidth, so
   * a style such as 1024 (whose low 7 bits are 0) takes the fallback path.
   */
  public static int measureText(int font, String text) {
    if ((font & 127) >= 3) {
      // Bits above the low 7 are dropped before indexing. Example: font 131 becomes 3 and reads
      // the first font's base at recordHeader[0].
      font &= 127;
      int w = 0;
      for (int p = 0; p < text.length(); p++) {
        int glyph = GameHelper.findSlot(font, text.charAt(p));
        // recordHeader[font - 3] is this font's base offset, and each glyph's width sits at 1 +
        // base + glyph. Example: font 3 with base 40 and glyph 5 adds recordHeader[46].
        w += MainCanvas.recordHeader[1 + (MainCanvas.recordHeader[0 + (font - 3)] + glyph)];
      }
      return w;
    }
    return GameUtils.fontForStyle(font).stringWidth(text);
  }

  /**
   * Clears pointer, scroll and focus input, the four timer flags and pendingCount, restarts
   * startTime and asks for a refresh. onStateChange calls it on menu entry unless keepInput is
   * set.
   */
  public static void resetState() {
    MainCanvas.pointerX = 0;
    MainCanvas.pointerY = 0;
    MainCanvas.deltaTime = 0;
    MainCanvas.scrollDeltaY = 0;
    MainCanvas.hasFocus = false;
    // currentTimeMillis is cast to int, which keeps its low 32 bits, and currentTime is subtracted
    // from the result.
    MainCanvas.startTime = (int)System.currentTimeMillis() - MainCanvas.currentTime;
    for (int i = 0; i < 4; i++) MainCanvas.timerFlags[i] = 0;
    MainCanvas.lastSaveTime = 0L;
    MainCanvas.needsRefresh = true;
    MainCanvas.pendingCount = 0;
    return;
  }

  /**
   * Writes the whole recordOptions byte array as the record named ropt. setCheckboxValue and
   * slider events call this after each single option change.
   */
  public static void saveOptions() {
    GameHelper.writeRecord("ropt", MainCanvas.recordOptions);
    return;
  }

  // The arguments are not used; the first five bytes of resource "b1" are read.
  public static byte[] readBlock(int first, int second, int third, byte[] data) {
    // The buffer is returned whatever happens, so a failed load leaves some or all of its five
    // bytes at zero.
    byte result[] = new byte[5];
    try {
      GameUtil.loadResource(new StringBuffer().append("b").append(1).toString(), 204);
      GameEngine.readFully(0, 5, result);
      GameLogic.closeStream();
    } catch (Exception e) {}
    return result;
  }

  /**
   * Handles a menu transition for state. Change 0 resets selection, sets state-specific flags and
   * opens the state's menu. Change 1 hides the HUD, shows the buttons and, for state 2 with a
   * non-zero detail, rebuilds the layout of the current screenId. Change 2 opens a centred dialog
   * and hides the other root children from soft keys. Change 3 clears playback. Change 4 reopens
   * the menu when relayoutOnRefresh is set.
   */
  public static void onStateChange(int state, int change, int detail) {
    if (change == 0) {
      // On change 0 the selection starts again at index 0, with no cursor and both queued action
      // flags cleared.
      MainCanvas.selectedIndex = 0;
      MainCanvas.cursorIndex = -1;
      MainCanvas.actionQueued = false;
      MainCanvas.backQueued = false;
      // In state 0 the buttons are hidden. From the second pass on the hint is also shown, because
      // menuShownBefore is set only after the first check.
      if (state == 0) {
        MainCanvas.buttonsVisible = false;
        if (MainCanvas.menuShownBefore) {
          MainCanvas.buttonsVisible = false;
          MainCanvas.hintVisible = true;
        }
        MainCanvas.menuShownBefore = true;
      } else if (state == 6) {
        // state 6 keeps the current flags
      } else if (state == 2) {
        MainCanvas.buttonsVisible = false;
      } else {
        // Every state other than 0, 2 and 6 starts the popup effect. Value 100 has duration 100 in
        // its low 12 bits and progress 0 in bits 12..23, which is how drawMenuScreen reads it.
        MainCanvas.effectTimer = 100;
      }
      GameUtils.openMenuScreen(state);
      // This test reduces to !keepInput, so input is reset whenever keepInput is false, whatever
      // forceReset holds.
      if (!MainCanvas.keepInput && (MainCanvas.forceReset || !MainCanvas.keepInput)) {
        resetState();
      }
      GameLogic.resetFlags();
      // On the first entry into state 0, a positive resume option in recordOptions[4] sets
      // resumeRequested. firstEntry is cleared, so later entries skip this check unless firstEntry
      // is set again.
      if (state == 0 && MainCanvas.firstEntry) {
        MainCanvas.firstEntry = false;
        if (MainCanvas.recordOptions[4] > 0) MainCanvas.resumeRequested = true;
      }
      MainCanvas.hudEnabled = true;
    } else if (change == 1) {
      // On change 1 the cursor moves to entity 0, and command 0 becomes both the pending and the
      // queued command.
      setCursor(0);
      MainCanvas.hudEnabled = false;
      setPendingCommand(0, true);
      // On returning to state 2 with a non-zero detail, the scene of screenId is torn down and
      // then that screen's layout is rebuilt, as chosen by screen number below.
      if (state == 2 && detail != 0) {
        GameLogic.cleanupScene(MainCanvas.screenId);
        switch (MainCanvas.screenId) {
          case 1:
            GameLogic.layoutHud();
            GameEngine.setCardIndex(MainCanvas.selectedItem);
            break;

          case 2:
            // The day's clock goes on from where the pause menu stopped it.
            MainCanvas.lastUpdateTime = MainCanvas.currentTime;
            GameEngine.computeLayoutOffset();
            GameLogic.layoutPanels();
            GameUtil.layoutBoard();
            if (MainCanvas.phase == 1)
              GameUtils.updateButtons();
            // targetPosition packs two signed 16-bit values into one int, and toSignedShort
            // restores the sign of each half. Example: 0x0010FFFE gives 16 for the high half and
            // -2 for the low half.
            if (MainCanvas.cursorSlot != -1) {
              int coord;
              GameEngine.placeMarkerAt(GameUtils.toSignedShort((coord = GameEngine.targetPosition(MainCanvas.cursorSlot)) >> 16), GameUtils.toSignedShort(coord & 0xffff));
            }
            break;

          case 8:
          case 9:
          case 10:
          case 11:
            GameHelper.layoutHud();
            break;

          case 14:
            GameEngine.computeLayoutOffset();
            break;

          case 15:
            GameLogic.showTitle();
            break;

          default:
            break;
        }
      } else if (state == 0) {
        // State 0 always ends with the buttons visible. Once the menu has been shown before, the
        // hint set on change 0 is hidden again.
        if (MainCanvas.menuShownBefore) {
          MainCanvas.buttonsVisible = true;
          MainCanvas.hintVisible = false;
        }
        MainCanvas.buttonsVisible = true;
      } else if (state == 2) {
        MainCanvas.buttonsVisible = true;
      }
      GameLogic.resetFlags();
    } else if (change == 2) {
      // Change 2 first clears playback owned by any existing dialog and schedules that dialog for
      // removal before a new box is created.
      if (GameUtils.isOwnedBy(MainCanvas.dialogNode))
        GameUtil.clearPlayback();
      MainCanvas.dialogDelay = 200;
      // Lays out currentText in font 1024 over a 128 by 160 area with 11-pixel padding and align
      // 15 (all four alignment bits), which sets the textBox and bubble fields that the dialog
      // reads.
      layoutTextBox(1024, MainCanvas.currentText, 0, 0, 128, 160, 11, 11, 15, true);
      MainCanvas.dialogWidth = 128;
      MainCanvas.dialogHeight = 160;
      setPendingCommand(-1, true);
      if (GameUtils.isOwnedBy(MainCanvas.dialogNode))
        GameEngine.scheduleRemoval(MainCanvas.dialogNode);
      // The box is centred on the point 64, 80, so a 128 by 160 dialog starts at 0, 0.
      MainCanvas.dialogNode = GameHelper.createBox(4, 0, 64 - MainCanvas.dialogWidth / 2, 80 - MainCanvas.dialogHeight / 2, MainCanvas.dialogWidth, MainCanvas.dialogHeight, true);
      // twoButtons is set to 1 here, so the two-slot branch below is the one taken.
      int twoButtons = 1;
      measureText(1024, MainCanvas.texts[1]);
      measureText(1024, MainCanvas.texts[2]);
      GameUtil.getFontHeight(1024);
      GameUtil.getFontHeight(1024);
      // Priority 0x7ffffffe is one below Integer.MAX_VALUE.
      GameUtils.setPriority(MainCanvas.dialogNode, 0x7ffffffe);
      GameUtil.refreshDisplay();
      if (twoButtons != 0) {
        GameUtil.setPlayerSlot(true, 3, 5);
        GameUtil.setPlayerSlot(false, 3, 6);
      } else {
        GameUtil.setPlayerSlot(true, 3, 70);
      }
      // The menu window is hidden from soft keys only while it is still owned, and its siblings
      // are hidden by the loop below.
      if (MainCanvas.menuWindow != -1 && GameUtils.isOwnedBy(MainCanvas.menuWindow)) {
        GameHelper.setSoftKeyVisible(MainCanvas.menuWindow, false);
        int i = 0;
        int child;
        // every root child except the dialog entities gets the same state
        for (child = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[0] : -1; i < MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount; child = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[++i % MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount]) {
          if (child != MainCanvas.menuWindow && child != MainCanvas.ownSlotNode && child != MainCanvas.dialogNode && child != MainCanvas.otherSlotNode)
            GameHelper.setSoftKeyVisible(child, false);
        }
      }
    } else if (change == 3) {
      GameUtil.clearPlayback();
    } else if (change == 4) {
      // Change 4 reopens the state's menu only when relayoutOnRefresh is set; otherwise it does
      // nothing.
      if (MainCanvas.relayoutOnRefresh)
        GameUtils.openMenuScreen(state);
    }
    return;
  }

  /**
   * Counts the links of a shortTable record that are present and whose target is not in state 2.
   * The record's start is at shortTable[index + 543], and its fields sit at 503 + start: [0] is
   * the kind, [2] the link count and [3..] the linked ids. Only kinds 0 and 5 are counted; any
   * other kind returns 0.
   */
  public static int countOpenNeighbours(int index) {
    short start = MainCanvas.shortTable[index + 543];
    short kind;
    if ((kind = MainCanvas.shortTable[503 + start]) != 5 && kind != 0)
      return 0;
    int count = 0;
    for (int j = 3; j < MainCanvas.shortTable[503 + (start + 2)] + 3; j++) {
      short neighbour;
      // A link of -1 is empty. A linked record's state is at 550 + id * 4 + 2, four shorts per id.
      // Example: id 3 reads shortTable[564], one of the entries that initGame sets to 2.
      if ((neighbour = MainCanvas.shortTable[503 + (start + j)]) != -1 && MainCanvas.shortTable[550 + ((neighbour << 2) + 2)] != 2)
        count++;
    }
    return count;
  }

  /**
   * Returns -1 without custom graphics. Otherwise it returns 88 for a large panel, 1 for a small
   * one and 4 for neither, and largePanel wins when both flags are set.
   */
  public static int getPanelStyle() {
    if (!MainCanvas.customGraphics)
      return -1;
    if (MainCanvas.largePanel)
      return 88;
    if (MainCanvas.smallPanel)
      return 1;
    else
      return 4;
  }

  /**
   * Moves the selection highlight. The previous selection and each ancestor that is not a special
   * type drop to mode 0. The new entity, if selectable (flag 0x80) and not special, goes to mode 1
   * along with its ancestors on layer 0. selectedEntity takes entityId even when no highlight is
   * set.
   */
  public static void setSelectedItem(int entityId) {
    if (GameUtils.isOwnedBy(MainCanvas.selectedEntity) && MainCanvas.selectedEntity != -1) {
      int previous;
      if (!GameLogic.isSpecialType(previous = MainCanvas.selectedEntity))
        GameUtils.setMode(previous, 0);
      // Ancestors are followed through parentId until it is -1.
      for (int parent = MainCanvas.uiNodes[GameHelper.mapIndex(previous)].parentId; parent != -1; parent = MainCanvas.uiNodes[GameHelper.mapIndex(parent)].parentId)
        if (!GameLogic.isSpecialType(parent))
          GameUtils.setMode(parent, 0);
    }
    // Passing -1 skips the highlight, and so does an entity without flag 0x80 or of a special
    // type; such an entity still becomes selectedEntity below.
    if (entityId != -1 && (MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].flags & 128) != 0 && !GameLogic.isSpecialType(entityId)) {
      GameUtils.setMode(entityId, 1);
      for (int parent = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].parentId; parent != -1; parent = MainCanvas.uiNodes[GameHelper.mapIndex(parent)].parentId)
        if (GameEngine.getSlotLayer(parent) == 0)
          GameUtils.setMode(parent, 1);
    }
    MainCanvas.selectedEntity = entityId;
    // Layout is updated only for a real entity, so passing -1 only clears the selection.
    if (entityId != -1)
      GameUtils.updateLayout(MainCanvas.selectedEntity);
    return;
  }

  /**
   * Copies the slider position from computeAnimOffset into entry field 3 when it differs and keeps
   * the old value in motionDelta[0]. It then fires event 0x400000, which sendEvent handles for
   * kind 1 by saving field 3 to the option in field 0.
   */
  public static void syncSliderValue(int entityId) {
    int stored = GameLogic.getEntryValue(entityId, 3);
    int current = GameEngine.computeAnimOffset(entityId);
    if (stored != current) {
      GameUtil.setArrayValue(entityId, 3, current);
      MainCanvas.motionDelta[0] = stored;
      sendEvent(entityId, 0x400000);
    }
    return;
  }

  /**
   * Stores a checkbox state (1 or 0) in entry field 1. Only on a change does it fire event
   * 0x400000 and write the state into recordOptions at the index held in field 0; a negative index
   * links to no option. Setting the same value again does nothing, which is why updateTree can
   * call this on every tick.
   */
  public static void setCheckboxValue(int entityId, boolean on) {
    int value = on ? 1 : 0;
    if (value != GameLogic.getEntryValue(entityId, 1)) {
      GameUtil.setArrayValue(entityId, 1, value);
      sendEvent(entityId, 0x400000);
      int option;
      if ((option = GameLogic.getEntryValue(entityId, 0)) >= 0) {
        // The byte is stored first and then the whole options record is written, so the change is
        // kept at once.
        MainCanvas.recordOptions[option] = (byte)value;
        saveOptions();
        // Option 0 is the backlight, as in the toggle action (GameUtils.handleAction type 4).
        if (option == 0)
          GameHelper.updateLights();
      }
    }
    return;
  }

  /**
   * Ensures the node has motion state and widens its eventMask so that three more event bits stop
   * at this node instead of passing to its parent.
   */
  public static void enableScrolling(int entityId, int value) {
    ItemSlot slot;
    GameHelper.ensureMotionState(slot = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)]);
    // 0x7000 adds bits 12, 13 and 14. Bit 12 is event 4096, for which sendEvent stores the
    // interpolated y in motionState[31].
    slot.eventMask = slot.eventMask | 0x7000;
    return;
  }

  /**
   * Returns the id of the child whose anchor point is closest to targetX, targetY by squared
   * distance. It returns -1 when there are no children or when no distance is below 0x7fffffff.
   * Child positions are offset by the node's motion origin, motionState[0] and [1] with their 8
   * fixed-point bits dropped, as passed through snapOrDefault.
   */
  public static int findNearestTarget(int entityId, int targetX, int targetY, int anchor) {
    ItemSlot slot;
    int originX = (slot = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)]).motionState[0] >> 8;
    int originY = slot.motionState[1] >> 8;
    long bestDistance = 0x7fffffffL;
    int best = -1;
    for (int j = 0; j < slot.childCount; j++) {
      ItemSlot child;
      int cx = (child = MainCanvas.uiNodes[GameHelper.mapIndex(slot.childIds[j])]).x + GameUtils.snapOrDefault(child.id, originX);
      int cy = child.y + GameUtils.snapOrDefault(child.id, originY);
      // anchor bits choose the point on each child: 1 adds half the width, 8 the whole width, 2
      // half the height and 0x20 the whole height, and the bits add up. Example: anchor 3 measures
      // from the child's centre.
      if ((anchor & 1) != 0)
        cx += child.width >> 1;
      if ((anchor & 8) != 0)
        cx += child.width;
      if ((anchor & 2) != 0)
        cy += child.height >> 1;
      if ((anchor & 0x20) != 0)
        cy += child.height;
      // Distances are squared in long, so offsets above about 46340 do not overflow as they would
      // in int.
      long dx = cx - targetX;
      long dy = cy - targetY;
      long distance;
      // Strict less-than keeps the first child found when two are equally close.
      if ((distance = dx * dx + dy * dy) < bestDistance) {
        bestDistance = distance;
        best = child.id;
      }
    }
    return best;
  }

  /**
   * An id of -1 means no node and gives height 0.
   */
  public static int getNodeHeight(int entityId) {
    if (entityId == -1)
      return 0;
    return MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].height;
  }

  /**
   * sendEvent stores this value in motionState[30] when it handles event 128.
   */
  public static int getInterpolatedX(int entityId) {
    ItemSlot slot;
    // A slot without a motionState array reads as 0.
    if ((slot = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)]).motionState == null) {
      return 0;
    } else {
      long weight = ((long)MainCanvas.tickAccumulator << 8) / 16L;
      // Blends motionState[0] and motionState[2] by the tick fraction. weight is
      // tickAccumulator*256/16, so it lies in 0..255 while the accumulator is below 16. Example:
      // accumulator 8 gives weight 128, an even mix. The >>16 drops 8 bits of weight and 8 bits of
      // fixed point from the values.
      return (int)(slot.motionState[0] * weight + slot.motionState[2] * (256L - weight) >> 16);
    }
  }

  /**
   * focusIndex always takes entityId, including -1, even when the selection is left unchanged.
   */
  public static void setCursor(int entityId) {
    MainCanvas.focusIndex = entityId;
    // Hover becomes the selection only in key select mode 1, and only when there is no selection
    // yet or the hovered node is selectable (flag 0x80).
    if (MainCanvas.selectMode == 1 && MainCanvas.focusIndex != -1 && (MainCanvas.selectedEntity == -1 || (MainCanvas.uiNodes[GameHelper.mapIndex(MainCanvas.focusIndex)].flags & 0x80) != 0))
      setSelectedItem(MainCanvas.focusIndex);
    return;
  }

  // Key-bound action 0: the focus moves to the node, which is then activated (event 64) as the
  // select key activates the focused node.
  public static void activateItem(int entityId) {
    setCursor(entityId);
    sendEvent(entityId, 64);
    return;
  }

  /**
   * Sets refIds[index] on the node. When index is at or past refCount, the list is first extended
   * with zeros, so that refCount becomes index + 1. Example: with refCount 1 and index 2, zeros
   * are appended at 1 and 2, and then value is written at 2.
   */
  public static void setRefValue(int entityId, int index, int value) {
    if (MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refCount <= index) {
      for (int i = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refCount; i <= index; i++) {
        // Before each zero is appended, the array is replaced through growArray if it is null or
        // refCount has reached its length.
        if (MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds == null || MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refCount >= MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds.length)
          MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds = GameUtils.growArray(MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds);
        MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds[MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refCount] = 0;
        MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refCount++;
      }
    }
    MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].refIds[index] = value;
    return;
  }

  /**
   * Paints a visible node (flag 1) and its subtree. A node with flag 0x40 is drawn in phase 0,
   * then its children are drawn clipped to its bounds, then phase 1 is drawn with the caller's
   * clip restored. Kind 0 nodes draw through drawBox with their refIds; other kinds draw through
   * drawItem.
   */
  public static void drawNodeTree(ItemSlot slot) {
    if ((slot.flags & 1) == 0)
      return;
    int oldClipX = MainCanvas.clipX;
    int oldClipY = MainCanvas.clipY;
    int oldClipWidth = MainCanvas.clipWidth;
    int oldClipHeight = MainCanvas.clipHeight;
    int left = GameUtil.computeOffset(slot.id, 0);
    int top = GameUtils.accumulateOffset(slot.id, 0);
    if ((slot.flags & 0x40) != 0) {
      if (slot.kind != 0)
        GameUtil.drawItem(slot.id, 0, left, top, slot.width, slot.height);
      else
        GameEngine.drawBox(slot.id, slot.refIds, 0, left, top, slot.width, slot.height);
    }
    // The clip rectangle is one pixel wider and taller than the node, so the column and row at
    // left + width and top + height stay drawable. It is intersected with the current clip, so
    // children never draw outside any ancestor's area.
    int width = slot.width + 1;
    int height = slot.height + 1;
    int clipLeft = MainCanvas.clipX;
    int clipTop = MainCanvas.clipY;
    int clipRight = clipLeft + MainCanvas.clipWidth;
    int clipBottom = clipTop + MainCanvas.clipHeight;
    int x1 = left;
    int y1 = top;
    int x2 = left + width;
    int y2 = top + height;
    if (left < clipLeft)
      x1 = clipLeft;
    if (x2 > clipRight)
      x2 = clipRight;
    if (top < clipTop)
      y1 = clipTop;
    if (y2 > clipBottom)
      y2 = clipBottom;
    GameUtil.setClipRect(x1, y1, x2 - x1, y2 - y1);
    // Children are drawn from last to first, so childIds[0] is painted last and appears on top.
    for (int j = slot.childCount - 1; j >= 0; j--)
      drawNodeTree(MainCanvas.uiNodes[GameUtil.getChildId(slot, j)]);

    // The clip is restored before phase 1, so the second pass is not limited to the node's own
    // rectangle.
    GameUtil.setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    if ((slot.flags & 0x40) != 0) {
      if (slot.kind != 0)
        GameUtil.drawItem(slot.id, 1, left, top, slot.width, slot.height);
      else
        GameEngine.drawBox(slot.id, slot.refIds, 1, left, top, slot.width, slot.height);
    }
    return;
  }

  /**
   * Walks the tree each tick and pulls outside values into widgets. Kind 1 sliders resync their
   * position. Kind 3 checkboxes take the recordOptions value for the option in field 0, and -1
   * there means no option. A hidden node skips its whole subtree.
   */
  private static void updateTree(ItemSlot slot) {
    if (slot.hidden)
      return;
    int id = slot.id;
    switch (MainCanvas.uiNodes[GameHelper.mapIndex(id)].kind) {
      case 1:
        syncSliderValue(id);
        break;

      case 3: {
        int option;
        if ((option = GameLogic.getEntryValue(id, 0)) != -1)
          setCheckboxValue(id, MainCanvas.recordOptions[option] != 0);
        break;
      }

      default:
        break;
    }
    for (int i = 0; i < slot.childCount; i++)
      updateTree(MainCanvas.uiNodes[GameUtil.getChildId(slot, i)]);

    return;
  }

  public static int getSelectMode() {
    return MainCanvas.selectMode;
  }

  /**
   * Adds deltaTime to tickAccumulator and runs one fixed step per 16 units it holds, leaving a
   * remainder below 16 for the blend in getInterpolatedX. Example: an accumulator of 5 plus a
   * delta of 40 is 45, which gives two steps and leaves 13. updateTree and pollPending then run
   * once per call, not once per step.
   */
  public static void updateGameTick() {
    int delta = MainCanvas.deltaTime;
    MainCanvas.tickAccumulator += MainCanvas.deltaTime;
    // fixed steps of 16 time units
    for (; MainCanvas.tickAccumulator >= 16; MainCanvas.tickAccumulator -= 16) {
      // While in key select mode 1, a selected entity that is no longer owned falls back to entity 0
      // before each step.
      if (MainCanvas.selectMode == 1 && !GameUtils.isOwnedBy(MainCanvas.selectedEntity))
        MainCanvas.selectedEntity = 0;
      // Each step updates sprites and then layout, both starting from the root node uiNodes[0].
      GameEngine.updateSprite(MainCanvas.uiNodes[0]);
      GameUtil.updateLayout(MainCanvas.uiNodes[0]);
    }

    updateTree(MainCanvas.uiNodes[0]);
    GameEngine.pollPending();
    MainCanvas.lastTickDelta = delta;
    return;
  }

  public static int getSlotStat(int entityId) {
    return MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].motionState[34];
  }

  /**
   * Delivers an event to an entity. While the node's eventMask shares no bit with the event, it is
   * passed to the parent. It is dropped when captureInput is off or the id reaches -1. The
   * receiving node stamps its event times, applies built-in handling by event code and widget
   * kind, and then passes the event to GameHelper.handleEvent with its refIds.
   */
  public static void sendEvent(int entityId, int event) {
    if (!MainCanvas.captureInput)
      return;
    if (entityId == -1)
      return;
    ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(entityId)];
    // Passing an event to the parent is recursive, one call per ancestor that does not accept it.
    if ((event & slot.eventMask) == 0) {
      sendEvent(slot.parentId, event);
      return;
    }
    int bits = event;
    // Stamps startTime into eventTimes for each of the low 24 event bits that are set. Bits above 23
    // are ignored here.
    for (int i = 0; i < 24; i++) {
      if ((bits & 1) == 1)
        slot.eventTimes[i] = MainCanvas.startTime;
      bits >>= 1;
    }

    // Event 128 stores the interpolated x in motionState[30], and event 4096 stores the
    // interpolated y in motionState[31]. Both need the node to have a motionState array.
    if (event == 128)
      slot.motionState[30] = getInterpolatedX(entityId);
    if (event == 4096)
      slot.motionState[31] = GameHelper.getInterpolatedY(entityId);
    // Events 4 and 16 re-sort the children of nodes that have flag 0x800.
    if ((event == 4 || event == 16) && (slot.flags & 0x800) != 0)
      GameUtil.sortChildren(slot.id);
    // Removes every key binding (keyBindings) targeting this entity by shifting the later ones down
    // one place. j is stepped back so the binding shifted into position j is checked too.
    if (event == 0x20000)
      for (int j = 0; j < MainCanvas.keyBindingCount; j++)
        if (MainCanvas.keyBindings[j].targetId == entityId) {
          MainCanvas.keyBindingCount--;
          for (int k = j; k < MainCanvas.keyBindingCount; k++) {
            MainCanvas.keyBindings[k].actionType = MainCanvas.keyBindings[k + 1].actionType;
            MainCanvas.keyBindings[k].targetId = MainCanvas.keyBindings[k + 1].targetId;
            MainCanvas.keyBindings[k].trigger = MainCanvas.keyBindings[k + 1].trigger;
            MainCanvas.keyBindings[k].time = MainCanvas.keyBindings[k + 1].time;
          }
          j--;
        }

    // Built-in handling by widget kind. Kind 0 nodes skip the switch and go straight to
    // handleEvent.
    if (slot.kind != 0)
      switch (MainCanvas.uiNodes[GameHelper.mapIndex(entityId)].kind) {
        case 1: {
          int layer = GameEngine.getSlotLayer(entityId);
          if (event == 0x400000) {
            int option = GameLogic.getEntryValue(entityId, 0);
            byte value = (byte)GameLogic.getEntryValue(entityId, 3);
            // Saved at once, as a checkbox change is (setCheckboxValue).
            if (option >= 0) {
              MainCanvas.recordOptions[option] = value;
              saveOptions();
            }
          }
          // Event 0x10000 resyncs the slider unless it is on layer 3. Events 256 and 8192 always
          // resync it.
          if (event == 0x10000 ? layer != 3 : event == 256 || event == 8192)
            syncSliderValue(entityId);
          // Event 0x200000 is a drag, with dx in motionDelta[0] and dy in motionDelta[1]. A
          // vertical slider (field 4 non-zero) moves one step (field 5) only on a mostly vertical
          // drag, and a negative dy increases it. A horizontal slider moves only on a mostly
          // horizontal drag, and a positive dx increases it. Example: dx 2 and dy -9 on a vertical
          // slider add one step.
          if (event == 0x200000) {
            int dx = MainCanvas.motionDelta[0];
            int dy = MainCanvas.motionDelta[1];
            int vertical = GameLogic.getEntryValue(entityId, 4) != 0 ? 1 : 0;
            int increase = 0;
            int decrease = 0;
            if (vertical != 0) {
              // When the two magnitudes are equal, neither test passes and the slider stays where
              // it is.
              if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                if (dy < 0)
                  increase = 1;
                if (dy > 0)
                  decrease = 1;
              }
            } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
              if (dx > 0)
                increase = 1;
              if (dx < 0)
                decrease = 1;
            }
            int step = GameLogic.getEntryValue(entityId, 5);
            if (increase != 0)
              GameLogic.setSliderValue(entityId, GameEngine.computeAnimOffset(entityId) + step);
            if (decrease != 0)
              GameLogic.setSliderValue(entityId, GameEngine.computeAnimOffset(entityId) - step);
          }
          break;
        }

        // Event 64, the activate event that activateItem sends, flips a checkbox from its current
        // isActive state.
        case 3:
          if (event == 64) {
            setCheckboxValue(entityId, !GameUtil.isActive(entityId));
          }
          break;

        default:
          break;
      }

    GameHelper.handleEvent(entityId, slot.refIds, event);
    return;
  }

  /**
   * id always becomes pendingCommand; queuedCommand changes only when queue is true.
   */
  public static void setPendingCommand(int id, boolean queue) {
    if (queue)
      MainCanvas.queuedCommand = id;
    MainCanvas.pendingCommand = id;
    return;
  }

  /**
   * Wraps text to fit a padded box and sets the textBox and bubble fields on MainCanvas. After
   * GameUtils.layoutText has run, it reads breakCount, lineBreakY, totalHeight and widestLine to
   * count pages and align the text. In align, bits 4 and 8 are vertical and bits 1 and 2 are
   * horizontal.
   */
  public static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean flag) {
    boolean wrap = true;
    // The inner size removes the padding from both sides. Example: 128 by 160 with pads of 11
    // gives 106 by 138, and layoutText gets a width of 104.
    int innerHeight = height - (padY << 1);
    int innerWidth = width - (padX << 1);
    GameUtils.layoutText(-1, font, text, innerWidth - 2, innerHeight, wrap, true);
    // visibleLines is at least 1, even when one line is taller than the inner height.
    if ((MainCanvas.visibleLines = innerHeight / GameUtil.getFontHeight(font)) < 1)
      MainCanvas.visibleLines = 1;
    MainCanvas.pageCount = 1;
    // Starts a new page whenever a line's offset from the page start reaches storedMaxHeight.
    // It reads scrollStop before this call resets it to 0.
    for (int i = 1; i < MainCanvas.breakCount; i++)
      if (MainCanvas.lineBreakY[i] - MainCanvas.lineBreakY[MainCanvas.scrollStop] >= MainCanvas.storedMaxHeight) {
        // Example: with storedMaxHeight 40 and line tops 0, 15, 30 and 45, the line at i = 3 is 45
        // below the page start, so scrollStop becomes 2 and pageCount becomes 2.
        MainCanvas.scrollStop = i - 1;
        MainCanvas.pageCount++;
      }

    MainCanvas.lastScrollStop = MainCanvas.scrollStopCount - 1;
    MainCanvas.textBoxX = x + padX;
    MainCanvas.textBoxY = y + padY;
    MainCanvas.textBoxW = width - (padX << 1);
    MainCanvas.textBoxH = height - (padY << 1);
    MainCanvas.bubbleX = MainCanvas.textBoxX;
    MainCanvas.bubbleY = MainCanvas.textBoxY;
    int blockHeight;
    // Text shorter than the box has its bubble centred vertically by adding half the spare height.
    // Example: a box of 138 with text 60 high moves the bubble down 39.
    if ((blockHeight = MainCanvas.totalHeight) < MainCanvas.textBoxH)
      MainCanvas.bubbleY += MainCanvas.textBoxH - blockHeight >> 1;
    if (align != 0) {
      // Vertical alignment is applied only when the text fits on one page.
      if (MainCanvas.pageCount == 1) {
        int spareY = height - (padY << 1) - blockHeight;
        // Bits 4 and 8 together centre the box on the text and shrink it to the text height. Bit 4
        // alone moves the box to the bottom with the bubble. Bit 8 alone keeps the top and shrinks
        // the height.
        if ((align & 4) != 0 && (align & 8) != 0) {
          MainCanvas.textBoxY += spareY >> 1;
          MainCanvas.textBoxH -= spareY;
        } else if ((align & 4) != 0) {
          MainCanvas.textBoxY = MainCanvas.bubbleY = MainCanvas.textBoxY + MainCanvas.textBoxH - blockHeight;
          MainCanvas.textBoxH = blockHeight;
        } else if ((align & 8) != 0) {
          MainCanvas.bubbleY = MainCanvas.textBoxY;
          MainCanvas.textBoxH = blockHeight;
        }
      }
      // Bits 1 and 2 together centre the box and shrink it to widestLine. Bit 1 alone moves the
      // left edge in by half the spare width and keeps the right edge. Bit 2 alone pulls the right
      // edge in by half the spare width.
      int spareX = width - (padX << 1) - MainCanvas.widestLine;
      if ((align & 1) != 0 && (align & 2) != 0) {
        MainCanvas.textBoxX += spareX >> 1;
        MainCanvas.textBoxW -= spareX;
      } else if ((align & 1) != 0) {
        MainCanvas.textBoxX += spareX >> 1;
        MainCanvas.textBoxW -= spareX >> 1;
      } else if ((align & 2) != 0) {
        MainCanvas.textBoxW -= spareX >> 1;
      }
    }
    // The padding is added back, so the textBox fields describe the outer frame around the text.
    MainCanvas.textBoxX -= padX;
    MainCanvas.textBoxY -= padY;
    MainCanvas.textBoxW += padX << 1;
    MainCanvas.textBoxH += padY << 1;
    MainCanvas.bubbleFont = font;
    MainCanvas.scrollStop = 0;
    return;
  }

  /**
   * Integer.MIN_VALUE stays negative, because negating it overflows back to itself.
   */
  public static int absoluteValue(int i) {
    if (i < 0)
      i = -i;
    return i;
  }

  public static void saveBounds() {
    MainCanvas.savedClipX = MainCanvas.clipX;
    MainCanvas.savedClipY = MainCanvas.clipY;
    MainCanvas.savedClipWidth = MainCanvas.clipWidth;
    MainCanvas.savedClipHeight = MainCanvas.clipHeight;
    return;
  }

  /**
   * Draws centred lines with spacing 0 through wrapLines and returns their total height.
   */
  public static int drawCenteredLines(int font, String text, int x, int y, int width, int spacing, boolean centered) {
    return wrapLines(font, text, x, y, width, 0, true, true);
  }

  /**
   * Does the same as wrapLinesWithMarkers with marker 0, so no marker sprites are drawn.
   */
  public static int wrapLines(int font, String text, int x, int y, int width, int spacing, boolean centered, boolean draw) {
    return wrapLinesWithMarkers(font, text, x, y, width, spacing, centered, draw, 0);
  }

  /**
   * Splits text into lines no wider than width and returns lines times (font height + spacing);
   * when draw is false, it only measures. On each pass it takes the rest of the text, drops one
   * leading space or newline, stops at the next newline, and shortens the line until it fits.
   */
  public static int wrapLinesWithMarkers(int font, String text, int x, int y, int width, int spacing, boolean centered, boolean draw, int marker) {
    int pos = 0;
    int line = 0;
    // lineHeight is taken from the requested font before font is forced to 0 when custom graphics
    // are off.
    int lineHeight = GameUtil.getFontHeight(font) + spacing;
    if (!MainCanvas.customGraphics)
      font = 0;
    while (pos < text.length()) {
      int end = text.length();
      String part;
      // Only one leading space or newline is skipped per line, so a double space leaves one space
      // at the start of the next line.
      if ((part = text.substring(pos, end)).length() > 0 && (part.charAt(0) == ' ' || part.charAt(0) == '\n')) {
        part = part.substring(1);
        pos++;
      }
      int newline = part.indexOf(10);
      // indexOf(10) finds a newline. The line ends there, and the newline itself is skipped at the
      // start of the next pass.
      if (part.length() > 0 && newline >= 0) {
        part = part.substring(0, newline);
        end = pos + newline;
      }
      // shorten the line to the last break that fits, or by one character
      while (part.length() > 0 && end > pos && measureText(font, part) > width) {
        int cut = -1;
        // Cuts at the last space or newline in the line and measures again, so a long line may be
        // cut several times. Example: if ab cd ef is too wide it becomes ab cd, and if that is
        // still too wide it becomes ab.
        for (int k = part.length() - 1; k >= 0; k--) {
          if (part.charAt(k) == ' ' || part.charAt(k) == '\n') {
            cut = k;
            break;
          }
        }
        if (cut == -1) {
          // With no space left, one character is removed per pass, so a single long word is split
          // inside the word.
          end--;
          part = part.substring(0, part.length() - 1);
        } else {
          end -= part.length() - cut;
          part = part.substring(0, cut);
        }
      }
      if (draw) {
        if (centered) {
          // Centred lines are drawn at the middle of width with anchor 17 (HCENTER|TOP); other
          // lines use anchor 20 (TOP|LEFT) at x.
          GameLogic.drawColoredText(font, part, x + (width >> 1), y + line * lineHeight, 17);
          if (marker == 1) {
            int partWidth = measureText(font, part);
            // The markers sit 5 pixels inside each end of the drawn line, vertically centred in
            // the line.
            int leftX = x + (width >> 1) - (partWidth >> 1) + 5;
            int rightX = x + (width >> 1) + (partWidth >> 1) - 5;
            int markerY = y + line * lineHeight + (lineHeight >> 1);
            // The marker frame is one of 41..44, picked by startTime >> 6.
            drawSprite(41 + (MainCanvas.startTime >> 6) % 4, leftX, markerY, 3, 0);
            drawSprite(41 + (MainCanvas.startTime >> 6) % 4, rightX, markerY, 3, 0);
          }
        } else {
          GameLogic.drawColoredText(font, part, x, y + line * lineHeight, 20);
        }
      }
      // pos advances by the drawn text only; a skipped leading character was already counted
      // above.
      pos += part.length();
      line++;
    }
    return line * lineHeight;
  }

  /**
   * Returns base plus sinTable[(phase % 6) * 60] * 3 >> 14. Example: phase 7 reads sinTable[60].
   * drawStatusMenu feeds startTime >> 7 as the phase, so its arrows move through six positions.
   */
  private static int computeShift(int base, int amplitude, int phase, int steps) {
    return base + (MainCanvas.sinTable[phase % 6 * 360 / 6] * 3 >> 14);
  }

  /**
   * Counts pairTimer down by ms and stops it at 0. While it is 0, markerFrom copies markerTo, so
   * both hold the same packed pair once the hold set by setPendingPair runs out.
   */
  public static void tickPairTimer(int ms) {
    if (MainCanvas.pairTimer > 0 && (MainCanvas.pairTimer -= ms) < 0)
      MainCanvas.pairTimer = 0;
    if (MainCanvas.pairTimer == 0)
      MainCanvas.markerFrom = MainCanvas.markerTo;
    return;
  }

  public static void setPendingPair(int high, int low) {
    // With a pair already active and a non-zero new pair, the new value is packed as high<<16 |
    // low and held for 150 units. Otherwise the pair is applied directly through placeMarkerAt.
    if (MainCanvas.markerTo != 0 && (high != 0 || low != 0)) {
      MainCanvas.markerFrom = MainCanvas.markerTo;
      // high fills the upper 16 bits and the low 16 bits of low fill the rest. Example: 3 and 5
      // pack to 0x00030005.
      MainCanvas.markerTo = high << 16 & ~0xffff | low & 0xffff;
      MainCanvas.pairTimer = 150;
      return;
    }
    GameEngine.placeMarkerAt(high, low);
  }

  /**
   * Removes id from the fixed 10-entry queue by moving later entries down one place and filling
   * the last place with -500 and value 0. When id appears more than once, only the last match is
   * removed.
   */
  public static void removeFromQueue(int id) {
    // An empty queue is left untouched even if the id is present.
    if (MainCanvas.queueSize != 0) {
      int found = -1;
      for (int j = 0; j < 10; j++)
        if (MainCanvas.queueIds[j] == id)
          found = j;

      if (found != -1) {
        for (int j = found + 1; j < 10; j++) {
          MainCanvas.queueIds[j - 1] = MainCanvas.queueIds[j];
          MainCanvas.queueValues[j - 1] = MainCanvas.queueValues[j];
        }

        MainCanvas.queueIds[9] = -500;
        MainCanvas.queueValues[9] = 0;
        MainCanvas.queueSize--;
      }
    }
    return;
  }

  /**
   * shortRects holds four shorts per row. drawStatusMenu reads columns 0, 1 and 2 as x, y and
   * width, and drawMainPanel adds column 3 to y. Example: row 2, column 1 reads index 9.
   */
  public static short getTileValue(int row, int column) {
    return MainCanvas.shortRects[(row << 2) + column];
  }

  /**
   * Counts the entries among the first three that are not null.
   */
  public static int countActiveSlots() {
    int count = 0;
    for (int j = 0; j < 3; j++)
      if (!GameLogic.isNullEntry(j))
        count++;

    return count;
  }

  // Each slot record is 11 ints: [2] holds the item count, items start at [3].
  public static boolean addToRecord(int slot, int item) {
    slot *= 11;
    // Each record holds at most 6 items at offsets 3..8, before the busy flag at 9 and the level
    // index at 10. A full record rejects the item and returns false.
    if (MainCanvas.stationRecords[slot + 2] < 6) {
      // Example: slot 2 starts at 22; with a count of 4 at [24], the item goes to [29] and the
      // count becomes 5.
      MainCanvas.stationRecords[slot + 3 + MainCanvas.stationRecords[slot + 2]] = item;
      MainCanvas.stationRecords[slot + 2]++;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Weights: -1 and categories 1, 2, 5, 6, 7, 11, 12, 14 and 15 give 4; categories 4, 8, 10 and 16
   * give 3; 9 gives 1. Any other value, such as 0, 3 or 13, gives 0.
   */
  public static int getCategoryWeight(int category) {
    switch (category) {
      case -1:
        return 4;

      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 11:
      case 12:
      case 14:
      case 15:
        return 4;

      case 4:
      case 8:
      case 10:
      case 16:
        return 3;

      case 9:
        return 1;

      default:
        return 0;
    }
  }

  /**
   * Returns true only when spawnIndex equals levelData[3] exactly.
   */
  public static boolean allCustomersSpawned() {
    if (MainCanvas.spawnIndex == MainCanvas.levelData[3])
      return true;
    else
      return false;
  }

  /**
   * Reads saveData from the record for the current saveSlot only when saveData is not already in
   * memory, and builds it with initSaveData when nothing of the expected size was loaded.
   */
  public static void ensureMainStreetMap() {
    if (MainCanvas.saveData == null)
      MainCanvas.saveData = GameHelper.readRecord((new StringBuffer()).append("CM4MainStreet_").append(MainCanvas.saveSlot).toString());
    // A stored map whose length differs from saveDataSize is dropped and rebuilt by
    // initSaveData.
    if (MainCanvas.saveData != null && MainCanvas.saveData.length != MainCanvas.saveDataSize) {
      MainCanvas.saveData = null;
      MainCanvas.saveData = null;
    }
    if (MainCanvas.saveData == null)
      GameLogic.initSaveData();
    return;
  }

  public static void drawCircleAt(int x, int y, int unused) {
    drawSprite(150, x, y, 3, 0);
    return;
  }

  /**
   * Chooses a drawer by item code: kind-one items draw as icons, codes whose top nibble is 3 as
   * type icons, and codes whose top nibble is 4 as rank marks. Other codes draw nothing.
   */
  public static void drawRoutedSprite(int item, int x, int y) {
    if (GameLogic.isKindOne(item)) {
      GameEngine.drawIconAt(item, x, y);
      return;
    }
    // The shift is arithmetic, so a code with its top bit set gives a negative value and never
    // equals 3. The next test masks with 0xf for the same nibble.
    if (item >> 28 == 3) {
      GameEngine.drawTypeIcon(item, x, y);
      return;
    }
    if ((item >> 28 & 0xf) == 4)
      GameUtils.drawRankMarks(item, x, y);
    return;
  }

  /**
   * Sets a customer's animation. It stores mode + 1 in bits 24 and up of field 11 and a duration
   * below that. For modes below 8, first and second are table values for the customer's two 5-bit
   * type fields, bits 25..29 and 20..24 of field 0. Mode 8 uses 3 and mode 9 uses 5 as the factor.
   */
  public static void startCustomerAnim(int slot, int mode) {
    int base = 200;
    int first = 1;
    int second = 1;
    if (mode < 8) {
      first = GameUtil.getTableValue(GameUtil.getMatrixValue(slot, 0) >> 25 & 0x1f, mode);
      second = GameUtil.getTableValue(GameUtil.getMatrixValue(slot, 0) >> 20 & 0x1f, mode);
      base = 200;
      if ((GameUtil.getMatrixValue(slot, 0) >> 25 & 0x1f) == 12 && mode == 2)
        base = 400;
    } else if (mode == 8) {
      first = 3;
    } else if (mode == 9) {
      first = 5;
    }
    int duration;
    // The duration is base times the larger factor, with at least 1, and it is doubled when it is
    // 400 or less. Example: base 200 with factors 2 and 1 gives 400, which doubles to 800; a
    // factor of 3 gives 600, which is kept.
    if ((duration = base * (1 > (first > second ? first : second) ? 1 : first > second ? first : second)) <= 400)
      duration <<= 1;
    // Shift binds weaker than +, so mode 2 stores 3 << 24 combined with the duration.
    GameLogic.setTableValue(slot, 11, mode + 1 << 24 | duration);
    return;
  }

  public static void addPatience(int slot, int percent) {
    raisePatience(slot, percent, false);
    return;
  }

  /**
   * Adds percent of the maximum (field 3) to the current value (field 2), caps it at the maximum
   * and stores it. With snap, a value between 20-percent marks is raised to one percent below the
   * next mark, and max must then be non-zero, as it is divided by.
   */
  public static void raisePatience(int slot, int percent, boolean snap) {
    int max;
    int value;
    if ((value = GameUtil.getMatrixValue(slot, 2) + (max = GameUtil.getMatrixValue(slot, 3)) * percent / 100) > max)
      value = max;
    if (snap) {
      // round up to the next multiple of 20 percent (minus one)
      int current;
      // Example: max 200 and value 90 give 45 percent. The step is 40, next becomes 59, and the
      // value becomes 59 * 200 / 100 = 118.
      int step = (current = value * 100 / max) / 20 * 20;
      if (current > step) {
        int next = step + 20;
        next--;
        if ((value = next * max / 100) > max)
          value = max;
      }
    }
    GameLogic.setTableValue(slot, 2, value);
    return;
  }

  public static int measureTextSimple(String s) {
    return measureText(1024, s) + 8;
  }

  /**
   * Fills a button in 0x777777 for style 5, 0xffd200 for styles 1 and 2 and 0xc6f700 otherwise,
   * outlines it in black and centres s in font 1024. Style 1 in select mode 1 also draws sprite 50
   * at the bottom-left corner. It always returns true.
   */
  public static boolean drawButton(int x, int y, int width, int height, String s, int style, boolean flag) {
    MainCanvas.textStyle = 1;
    MainCanvas.paintGraphics.setColor(0xc6f700);
    if (style != 5) {
      if (style == 2 || style == 1)
        MainCanvas.paintGraphics.setColor(0xffd200);
    } else {
      MainCanvas.paintGraphics.setColor(0x777777);
    }
    MainCanvas.paintGraphics.fillRect(x, y, width, height);
    MainCanvas.paintGraphics.setColor(0);
    MainCanvas.paintGraphics.drawRect(x, y, width, height);
    // The text top is moved down by half the spare height. Example: height 20 with a font height
    // of 12 puts it 4 pixels below y.
    GameLogic.drawColoredText(1024, s, x + width / 2, y + (height - GameUtil.getFontHeight(1024)) / 2, 17);
    if (style == 1 && MainCanvas.selectMode == 1)
      drawSprite(50, x, y + height, 3, 4);
    return true;
  }

  /**
   * Stores the action, clears actionQueued and processes the action at once instead of leaving it
   * queued.
   */
  public static void setPendingAction(int action) {
    MainCanvas.pendingAction = action;
    MainCanvas.actionQueued = false;
    GameUtils.processPendingAction();
    return;
  }

  /**
   * softKeySlots holds six ints per slot; field 0 is -1 when the slot is empty.
   */
  public static boolean isSlotEmpty(int slot) {
    if (MainCanvas.softKeySlots[slot * 6] == -1)
      return true;
    else
      return false;
  }

  /**
   * Writing field 2 of a slot whose kind in field 0 is 2 or 3 also copies the value into ref 1 of
   * the node whose id is in field 5.
   */
  public static void setSlotField(int slot, int field, int value) {
    MainCanvas.softKeySlots[slot * 6 + field] = value;
    int kind;
    if (field == 2 && ((kind = MainCanvas.softKeySlots[slot * 6]) == 2 || kind == 3))
      setRefValue(MainCanvas.softKeySlots[slot * 6 + 5], 1, value);
    return;
  }

  /**
   * Closes any popup, makes every root child visible to soft keys again (reversing the hiding done
   * in onStateChange change 2), tears down the current screen's scene when asked, and sets
   * skipNextKey so that the next key press is skipped.
   */
  public static void resetScreen(boolean cleanup) {
    MainCanvas.popupOpen = false;
    if (MainCanvas.popupEntity != -1)
      GameEngine.scheduleRemoval(MainCanvas.popupEntity);
    MainCanvas.popupEntity = -1;
    int index = 0;
    int child = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[0] : -1;
    while (index < MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount) {
      GameHelper.setSoftKeyVisible(child, true);
      child = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[++index % MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount];
    }
    if (cleanup)
      GameLogic.cleanupScene(MainCanvas.screenId);
    GameLogic.resetFlags();
    MainCanvas.skipNextKey = true;
    return;
  }

  public static void showUpgradeBox(int slot, int level, int maxLevel) {
    // An upgrade box already on screen restores the saved clip first.
    if (MainCanvas.upgradeBox != -1)
      GameHelper.restoreSavedClip();
    GameUtils.initAll();
    MainCanvas.upgradeSlot = slot;
    // upgradeSlot is recorded even on screens other than 2 and 4, which return here without
    // building a box.
    if (MainCanvas.screenId != 2 && MainCanvas.screenId != 4)
      return;
    MainCanvas.upgradeLevel = level;
    MainCanvas.maxUpgradeLevel = maxLevel;
    int canUpgrade = MainCanvas.upgradeLevel < MainCanvas.maxUpgradeLevel ? 1 : 0;
    int affordable = 0;
    int unlocked = 0;
    if (canUpgrade != 0) {
      int money = 0;
      int kind = -1;
      if (slot != -1)
        kind = MainCanvas.stationRecords[slot * 11];
      // levelThresholds has three shorts per row: [0] is the cost and [1] the required level. The
      // row is the kind's tier offset plus the current level. Example: offset 5 at level 1 reads
      // the cost at 18 and the requirement at 19.
      short required = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(kind) + (MainCanvas.upgradeLevel + 1 - 1)) + 1];
      if (MainCanvas.upgradeSlot != -1)
        kind = MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11];
      if (MainCanvas.screenId == 2) {
        money = GameUtils.getSlotValue(0);
      } else if (MainCanvas.screenId == 4) {
        money = GameUtils.getSlotValue(2);
      }
      // The upgrade is unlocked when its requirement is not above selectedLevel, and affordable
      // when money, from slot value 0 on screen 2 or 2 on screen 4, reaches the next level's cost.
      if ((unlocked = required <= MainCanvas.selectedLevel ? 1 : 0) != 0 && money >= MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(kind) + (level + 1 - 1))])
        affordable = 1;
    }
    int kind = -1;
    if (MainCanvas.upgradeSlot != -1)
      kind = MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11];
    int nextLevel;
    // nextLevel is capped at maxUpgradeLevel, so a station at its maximum shows its top-level
    // text.
    if ((nextLevel = MainCanvas.upgradeLevel + 1) > MainCanvas.maxUpgradeLevel)
      nextLevel = MainCanvas.maxUpgradeLevel;
    MainCanvas.upgradeBox = GameHelper.createBox(22, 0, 22, 71, 84, 6, true);
    String template = MainCanvas.texts[107];
    String text;
    // Placeholder 1 gets text 86 at the maximum level and text 78 otherwise.
    if (MainCanvas.upgradeLevel >= MainCanvas.maxUpgradeLevel) {
      text = GameLogic.replacePlaceholder(template, MainCanvas.texts[86], 1);
    } else {
      text = GameLogic.replacePlaceholder(template, MainCanvas.texts[78], 1);
    }
    // On screen 2, placeholder 2 gets the kind's description for nextLevel, with each kind's texts
    // starting at its own base. Example: kind 1 at next level 2 uses text 149.
    if (MainCanvas.screenId == 2) {
      int textId;
      switch (kind) {
        case -1:
          textId = 141 + (nextLevel - 1);
          break;

        case 1:
          textId = 148 + (nextLevel - 1);
          break;

        case 2:
          textId = 152 + (nextLevel - 1);
          break;

        case 4:
          textId = 164 + (nextLevel - 1);
          break;

        case 5:
          textId = 156 + (nextLevel - 1);
          break;

        case 6:
          textId = 160 + (nextLevel - 1);
          break;

        case 7:
          textId = 136 + (nextLevel - 1);
          break;

        case 8:
          textId = 145 + (nextLevel - 1);
          break;

        case 9:
          textId = 140;
          break;

        case 10:
          textId = 167 + (nextLevel - 1);
          break;

        default:
          textId = 141;
          break;
      }
      text = GameLogic.replacePlaceholder(text, MainCanvas.texts[textId], 2);
    }
    // This test passes only for kind 9, whose level is then treated as 0 for the soft key check
    // below.
    if (kind != -1 && kind >= 8 && kind >= 9 && kind <= 9)
      level = 0;
    int showCost = 1;
    // nextRequired is the next level's requirement plus one, and it fills texts 109 and 110.
    int nextRequired = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(kind) + (nextLevel - 1)) + 1] + 1;
    short cost = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(kind) + (nextLevel - 1))];
    // A locked upgrade shows text 110 with the requirement in placeholder 4 and leaves placeholder
    // 5 empty; otherwise the cost and requirement are shown.
    if (unlocked == 0 && canUpgrade != 0) {
      showCost = 0;
    }
    String message;
    if (showCost != 0) {
      String withCost;
      if (MainCanvas.upgradeLevel >= MainCanvas.maxUpgradeLevel) {
        withCost = GameLogic.replacePlaceholder(text, "", 4);
      } else {
        withCost = GameLogic.replacePlaceholder(text, GameLogic.replacePlaceholder(MainCanvas.texts[108], (new StringBuffer()).append("").append(cost).toString(), 1), 4);
      }
      message = GameLogic.replacePlaceholder(withCost, GameLogic.replacePlaceholder(MainCanvas.texts[109], (new StringBuffer()).append("").append(nextRequired).toString(), 1), 5);
    } else {
      String locked = GameLogic.replacePlaceholder(text, GameLogic.replacePlaceholder(MainCanvas.texts[110], (new StringBuffer()).append("").append(nextRequired).toString(), 1), 4);
      message = GameLogic.replacePlaceholder(locked, "", 5);
    }
    GameLogic.showMessage(0, message, 22, 10, 84, 125, 7, 2, 15);
    GameUtil.setPlayerSlot(false, 1, 23);
    GameUtil.setPlayerSlot(true, 1, 24);
    // Flag bit 0 is cleared when the upgrade is not possible or cannot be afforded.
    if (canUpgrade == 0 || affordable == 0)
      GameLogic.setFlagBit(0, false);
    if (level >= maxLevel)
      GameHelper.clearSoftKey(true);
    // Below the maximum, the child box holds the next level in ref 1 and a state in ref 2: 2 means
    // unaffordable and 1 means locked, and the two can combine. At the maximum it holds the
    // current level with state 0.
    if (MainCanvas.upgradeLevel + 1 <= MainCanvas.maxUpgradeLevel) {
      if (MainCanvas.upgradeLevel > 0) {
        int state = 0;
        int box;
        setRefValue(box = GameHelper.createBox(28, MainCanvas.upgradeBox, 6, 3, 73, 40, true), 1, MainCanvas.upgradeLevel + 1);
        if (affordable == 0)
          state = 2;
        if (unlocked == 0)
          state |= 1;
        setRefValue(box, 2, state);
        return;
      }
      int box;
      setRefValue(box = GameHelper.createBox(28, MainCanvas.upgradeBox, 6, 3, 73, 40, true), 1, MainCanvas.upgradeLevel + 1);
      int state = 0;
      if (affordable == 0)
        state = 2;
      if (unlocked == 0)
        state |= 1;
      setRefValue(box, 2, state);
      return;
    }
    int box;
    setRefValue(box = GameHelper.createBox(28, MainCanvas.upgradeBox, 6, 3, 73, 40, true), 1, MainCanvas.upgradeLevel);
    setRefValue(box, 2, 0);
    return;
  }

  /**
   * Paints a menu state over a gradient. States 0 and 6 draw the hint and the menu window's scroll
   * arrows. Other states draw the popup box, which shrinks while effectTimer runs, and its title;
   * states whose getTileValue is 1 or 4 also draw the paged text and its arrows. Afterwards the
   * root is refreshed, state 4 adds its own arrows, and the soft key icons go on top.
   */
  public static void drawMenuScreen(int state) {
    MainCanvas.buttonsVisible = true;
    switch (state) {
      case 0:
      case 6:
        GameHelper.drawGradient(40703, 0xffffff);
        if (MainCanvas.hintVisible) {
          MainCanvas.textStyle = 4;
          // The hint's wrapped height is measured first so that its last line ends at
          // screenBottom.
          int hintHeight = GameUtils.measureWrappedHeight(1025, MainCanvas.texts[21], 112, 0);
          drawCenteredLines(1025, MainCanvas.texts[21], 8, MainCanvas.screenBottom - hintHeight, 112, 0, true);
          MainCanvas.textStyle = 0;
        }
        if (MainCanvas.menuWindow != -1) {
          GameUtil.computeBounds(MainCanvas.menuWindow);
          // The up arrow shows once the window has scrolled above -1. The down arrow shows while
          // the content extent exceeds height minus the scroll plus 3. Example: height 100
          // scrolled to -20 shows it when the extent is over 123.
          int visible = MainCanvas.boundsMaxY - MainCanvas.boundsMinY;
          int height = getNodeHeight(MainCanvas.menuWindow);
          boolean canScrollUp = false;
          boolean canScrollDown = false;
          if (GameHelper.getInterpolatedY(MainCanvas.menuWindow) < -1)
            canScrollUp = true;
          if (visible > height - GameHelper.getInterpolatedY(MainCanvas.menuWindow) + 3)
            canScrollDown = true;
          GameEngine.drawScrollArrows(canScrollUp, canScrollDown);
        }
        break;

      default: {
        GameHelper.drawGradient(40703, 0xffffff);
        int lineHeight = GameUtil.getFontHeight(1024) + 10;
        int offset = 0;
        // States whose getTileValue is 1 or 4 keep the box in place; other states move it with the
        // menu window's scroll.
        if (GameHelper.getTileValue(state) != 1 && GameHelper.getTileValue(state) != 4 && MainCanvas.menuWindow != -1 && GameUtils.isOwnedBy(MainCanvas.menuWindow))
          offset = GameHelper.getInterpolatedY(MainCanvas.menuWindow);
        if (MainCanvas.boxW > 0 && MainCanvas.boxH > 0) {
          int shrinkWidth = 0;
          int shrinkHeight = 0;
          if (MainCanvas.effectTimer != 0) {
            int shrink;
            // effectTimer packs an animation: bits 12..23 are progress and the low 12 bits are
            // duration. This gives a 16.16 fraction that shrinks the popup. The low 12 bits must
            // be non-zero whenever effectTimer is non-zero.
            shrinkWidth = shrink = MainCanvas.boxW - (((MainCanvas.effectTimer >> 12 & 0xfff) << 16) / (MainCanvas.effectTimer & 0xfff) * MainCanvas.boxW >> 16);
            // Example: effectTimer 0x032064 is progress 50 of 100, a fraction of 0x8000, so a box
            // 100 wide shrinks by 50. The height shrinks in the same ratio.
            shrinkHeight = shrink * MainCanvas.boxH / MainCanvas.boxW;
          }
          // Boxes narrower than 96 are widened to 96 about their centre. This changes boxX and
          // boxW themselves, so later frames start from the widened box.
          if (MainCanvas.boxW < 96) {
            int extra = 96 - MainCanvas.boxW;
            MainCanvas.boxX -= extra / 2;
            MainCanvas.boxW += extra;
          }
          // Half the shrink is taken from each side so that the box shrinks about its centre. The
          // top is raised by one line height (font height + 10) to make room for the title.
          int boxX = MainCanvas.boxX + (shrinkWidth >> 1);
          int boxY = MainCanvas.boxY + (shrinkHeight >> 1) + offset - lineHeight;
          int boxWidth = MainCanvas.boxW - shrinkWidth;
          int boxHeight = MainCanvas.boxH - shrinkHeight + lineHeight;
          if (MainCanvas.customGraphics) {
            GameUtils.drawFrame(boxX, boxY, boxWidth, boxHeight, 13, 14, 15);
          } else {
            MainCanvas.paintGraphics.setColor(0xffffff);
            MainCanvas.paintGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            MainCanvas.paintGraphics.setColor(0xabfdfe);
            MainCanvas.paintGraphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
          }
          MainCanvas.textStyle = 4;
          MainCanvas.paintGraphics.setColor(0x41260c);
          MainCanvas.outlineColor = 0xffffff;
          // The title is centred across boxW about x 64 and starts one font height above boxY plus
          // the scroll offset.
          wrapLines(1025, MainCanvas.texts[MainCanvas.titleTextId], 64 - (MainCanvas.boxW >> 1), MainCanvas.boxY + offset - GameUtil.getFontHeight(1024), MainCanvas.boxW, 0, true, true);
          if (GameHelper.getTileValue(state) != 1 && GameHelper.getTileValue(state) != 4) {
            break;
          }
          MainCanvas.paintGraphics.setColor(0x41260c);
          MainCanvas.outlineColor = 0xe0f97f;
          // progressValue is the text scroll in 1/1024-pixel units, so >> 10 gives pixels. The
          // down arrow shows while it is below the last scroll stop's lineBreakY << 10.
          GameHelper.drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
          GameEngine.drawScrollArrows(MainCanvas.progressValue > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
        }
        break;
      }
    }
    GameLogic.refreshRoot();
    if (state == 4) {
      GameUtil.computeBounds(MainCanvas.menuWindow);
      int visible = MainCanvas.boundsMaxY - MainCanvas.boundsMinY;
      int height = getNodeHeight(MainCanvas.menuWindow);
      boolean canScrollUp = false;
      boolean canScrollDown = false;
      // State 4 shows arrows only when the content extent exceeds the node height minus three font
      // heights. The down arrow then needs the scroll to be above visible - height.
      if (visible > height - (GameUtil.getFontHeight(1024) + (GameUtil.getFontHeight(1024) << 1))) {
        if (GameHelper.getInterpolatedY(MainCanvas.menuWindow) < -1)
          canScrollUp = true;
        if (GameHelper.getInterpolatedY(MainCanvas.menuWindow) > visible - height)
          canScrollDown = true;
      }
      GameEngine.drawScrollArrows(canScrollUp, canScrollDown);
    }
    GameEngine.drawSoftKeyIcons();
    return;
  }

  /**
   * Resets all per-run state: tables, boxes, rows, queues, counters and flags. It loads or
   * rebuilds saveData and enters menu state 1, or state 2 at the saved level when the resume
   * option recordOptions[4] is between 1 and 25. On the first run saveData[339] is 0, and it is
   * set to 1 and saved.
   */
  public static void initGame() {
    // Sets the state field (550 + id * 4 + 2) of ids 14 and 3 to 2, the value that
    // countOpenNeighbours skips.
    MainCanvas.shortTable[608] = 2;
    MainCanvas.shortTable[564] = 2;
    GameUtil.refreshDisplay();
    MainCanvas.shortRects = new short[100];
    GameEngine.clearBoxes();
    MainCanvas.intRecords = new int[60];
    // Rows 0..2 are the three seats that handleSlotAction clears one by one; row 3 is the entry
    // that box 12 uses.
    for (int j = 0; j < 3; j++)
      GameEngine.clearRow(j);

    GameEngine.clearRow(3);
    MainCanvas.scoreCounter = 0;
    MainCanvas.resumeLevel = false;
    MainCanvas.selectionActive = false;
    MainCanvas.panelKind = 0;
    MainCanvas.screenId = 0;
    MainCanvas.choiceItems = new int[4];
    MainCanvas.stageNumber = 1;
    MainCanvas.stageProgress = 0;
    MainCanvas.queueSize = 0;
    MainCanvas.queueIds = new int[10];
    MainCanvas.queueValues = new int[10];
    MainCanvas.slotCounters = new int[3];
    GameEngine.resetCounters();
    MainCanvas.alertShown = false;
    MainCanvas.bonusShown = false;
    MainCanvas.timerVisible = false;
    MainCanvas.failShown = false;
    MainCanvas.goalShown = false;
    MainCanvas.selectedLevel = 0;
    MainCanvas.statCounter = 0;
    MainCanvas.bonusCounter = 0;
    MainCanvas.endShown = false;
    // saveData must be in memory before saveData[339] is read below.
    ensureMainStreetMap();
    MainCanvas.menuOffset = 0;
    MainCanvas.menuCursor = 0;
    MainCanvas.floatingTexts = new int[20];
    MainCanvas.floatingTextStrings = new String[5];
    for (int k = 0; k < 5; k++) {
      GameLogic.clearSlot(k);
    }
    GameLogic.loadStrings(3);
    GameLogic.incrementRef(1);
    MainCanvas.paused = false;
    GameUtils.initAll();
    int nextState = 1;
    if (MainCanvas.recordOptions[4] > 0) {
      int resumeState = -1;
      // Resume option values 1..25 restart at that level, using a zero-based selectedLevel, in
      // state 2.
      if (MainCanvas.recordOptions[4] >= 1 && MainCanvas.recordOptions[4] <= 25) {
        resumeState = 2;
        MainCanvas.resumeLevel = true;
        MainCanvas.selectedLevel = MainCanvas.recordOptions[4] - 1;
      }
      if (resumeState != -1)
        nextState = resumeState;
    }
    GameHelper.setMenuState(nextState);
    if (MainCanvas.saveData[339] == 0) {
      MainCanvas.saveData[339] = 1;
      GameUtil.saveLevel();
    }
    MainCanvas.frameCount = 0;
    return;
  }

  /**
   * Draws the level list for screens 8 and up. The title is text 114 + (screenId - 8). Up to four
   * level buttons are drawn from firstVisibleRow, stopping at the first locked level, and moving
   * arrows show when more levels lie above or below.
   */
  public static void drawStatusMenu() {
    GameHelper.drawGradient(40703, 0xffffff);
    GameUtils.drawFrame(8, 5, 113, 133, 13, 14, 15);
    int titleId = MainCanvas.screenId - 8 + 114;
    String title = MainCanvas.texts[titleId];
    // The title width includes 21 + 5 pixels for sprite 81, so the sprite at the left and the text
    // ending at the right (anchor 24, TOP|RIGHT) are centred together on x 64.
    int titleWidth = measureText(1, title) + 21 + 5;
    drawSprite(81, 64 - (titleWidth >> 1), 8, 20, 0);
    MainCanvas.textStyle = 4;
    GameLogic.drawColoredText(1, title, 64 + (titleWidth >> 1), 18 - (GameUtil.getFontHeight(1) >> 1), 24);
    MainCanvas.textStyle = 0;
    for (int row = 0; row < 4; row++) {
      int level = MainCanvas.firstVisibleRow + row;
      if (!MainCanvas.levelUnlocked[level])
        break;
      short buttonX = getTileValue(row, 0);
      short buttonY = getTileValue(row, 1);
      short buttonWidth = getTileValue(row, 2);
      int score = 0;
      // Only screen 8 reads saved scores, at 10 + level * 4; other screens show a score of 0.
      if (MainCanvas.screenId == 8)
        score = GameLogic.readInt(10 + level * 4);
      // levelTargets holds two shorts per level. A score at or above the first one draws sprite 46
      // on the button.
      short target = MainCanvas.levelTargets[level * 2];
      String label = GameLogic.replacePlaceholder(MainCanvas.texts[134], (new StringBuffer()).append("").append(level + 1).toString(), 1);
      GameLogic.replacePlaceholder(MainCanvas.texts[135], (new StringBuffer()).append("").append(score).toString(), 1);
      // The button of selectedLevel uses style 2.
      int style = level == MainCanvas.selectedLevel ? 2 : 0;
      drawButton(buttonX, buttonY, buttonWidth, GameUtil.getFontHeight(0) + 4, label, style, true);
      if (score >= target)
        drawSprite(46, buttonX, buttonY, 3, 0);
    }

    int showUp = 0;
    int showDown = 0;
    if (MainCanvas.firstVisibleRow > 0) {
      showUp = 1;
    }
    byte levels = 0;
    if (MainCanvas.screenId == 8)
      levels = MainCanvas.saveData[9];
    if (levels >= 25)
      levels = 24;
    // levels is capped at 24, so the second test always holds. Example: 10 levels with
    // firstVisibleRow 6 show the down arrow, because row 9 is still below 10.
    if (MainCanvas.firstVisibleRow + 4 - 1 < levels && levels < 25) {
      showDown = 1;
    }
    int topY = GameEngine.boxCenterY(0) - 8;
    int bottomY = GameEngine.boxCenterY(3) + 8;
    if (showUp != 0) {
      drawSprite(48, 116, computeShift(topY, 3, MainCanvas.startTime >> 7, 6), 40, 3);
    }
    if (showDown != 0) {
      drawSprite(48, 116, bottomY - computeShift(0, 3, MainCanvas.startTime >> 7, 6), 24, 1);
    }
  }

  /**
   * Paints the main play screen in layers: slot details, the three front units with any sliding
   * one offset, the upgrade bar, the counter area, the board and cursor, the day clock bar and the
   * countdown. Later calls draw over earlier ones, so the order of the showSlotDetails and draw
   * calls decides what appears on top.
   */
  public static void drawMainPanel() {
    GameLogic.showSlotDetails(11, false, false);
    int sliding = -1;
    int slideOffset = 0;
    if (MainCanvas.slideAnim != 0) {
      // slideAnim packs the sliding unit in bits 24..29, progress in bits 12..23 and duration in
      // the low 12 bits, and the eased fraction takes the offset from 25 down to 0. Example: if
      // easeValue returns 0x8000, the offset is 25 - 12 = 13.
      sliding = MainCanvas.slideAnim >> 24 & 0x3f;
      slideOffset = 25 - (GameUtil.easeValue(((MainCanvas.slideAnim >> 12 & 0xfff) << 16) / (MainCanvas.slideAnim & 0xfff)) * 25 >> 16);
    }
    GameHelper.drawItemAt(2, 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 + 27 + (sliding == 2 ? slideOffset : 0), MainCanvas.panelTop - 16 - 7 - 7 + 33);
    GameHelper.drawItemAt(1, 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 + (sliding == 1 ? slideOffset : 0), MainCanvas.panelTop - 16 - 7 - 7 + 33);
    GameHelper.drawItemAt(0, 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + (sliding == 0 ? slideOffset : 0), MainCanvas.panelTop - 16 - 7 - 7 + 33);
    GameLogic.showSlotDetails(0, false, false);
    GameLogic.showSlotDetails(3, false, false);
    GameLogic.showSlotDetails(4, false, false);
    // Fields 10, 21 and 32 are the level indexes of stations 0, 1 and 2. The bar is drawn when any
    // of them has a level above 0, and best picks the sprite set.
    byte level1 = MainCanvas.upgradeLevels[MainCanvas.stationRecords[10]];
    byte level2 = MainCanvas.upgradeLevels[MainCanvas.stationRecords[21]];
    byte level3 = MainCanvas.upgradeLevels[MainCanvas.stationRecords[32]];
    byte higher;
    byte best;
    if ((best = (higher = level1 > level2 ? level1 : level2) > level3 ? higher : level3) > 0) {
      // The bar sits at the bottom of row 0 and rises 12 pixels in every case, plus 12 more for
      // each of stations 1 and 2 that has a level.
      int barY = getTileValue(0, 1) + getTileValue(0, 3);
      barY -= 12;
      if (level2 > 0)
        barY -= 12;
      if (level3 > 0)
        barY -= 12;
      short left = getTileValue(0, 0);
      int barX = getTileValue(0, 0) - 1;
      int barWidth = getTileValue(0, 2) + 2;
      // Bar sprites come in threes per level: the cap is 137 + 3 * (best - 1) and the fill is the
      // next sprite. Example: best 2 uses cap 140 and fill 141.
      int capSprite = 137 + 3 * (best - 1);
      GameUtils.drawTiledArea(138 + 3 * (best - 1), barX + GameEngine.frameWidth(capSprite), barY - GameEngine.frameHeight(capSprite), barWidth - 2 * GameEngine.frameWidth(capSprite), GameEngine.frameHeight(capSprite));
      drawSprite(capSprite, barX, barY, 36, 0);
      drawSprite(capSprite, barX + barWidth, barY, 40, 4);
      // The four option icons are spaced evenly over row 0: spacing is (width + 1) / 4, and each
      // icon is centred in its quarter.
      int spacing = getTileValue(0, 2) + 1 >> 2;
      for (int j = 0; j < 4; j++)
        drawSprite(240 + MainCanvas.optionsLow[j] - 1, left + spacing / 2 + j * spacing, barY - 3, 3, 0);
    }
    GameUtils.drawProgressBar(64 - (GameUtil.min(155, 128) >> 1), MainCanvas.panelTop, 89);
    MainCanvas.paintGraphics.setColor(0xcc8534);
    MainCanvas.paintGraphics.fillRect(64 - (GameUtil.min(155, 128) >> 1), MainCanvas.panelTop + 1, 27, 47);
    GameHelper.setGraphicsColor(0x622e14);
    MainCanvas.paintGraphics.drawLine(64 - (GameUtil.min(155, 128) >> 1) + 27, MainCanvas.panelTop + 11 + 1, 64 - (GameUtil.min(155, 128) >> 1) + 27, MainCanvas.panelTop + 47);
    GameUtil.drawSlot(3, (byte)0, 0, 0, 0, 0, 64 - (GameUtil.min(155, 128) >> 1) + 65, MainCanvas.panelTop + 22 - 7, false);
    // Each unit is drawn here at its rest position unless it is the one sliding.
    if (sliding != 0) {
      int slotX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13;
      int slotY = MainCanvas.panelTop - 16 - 7 - 7;
      GameEngine.drawUnit(0, slotX, slotY, false);
    }
    if (sliding != 1) {
      int slotX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27;
      int slotY = MainCanvas.panelTop - 16 - 7 - 7;
      GameEngine.drawUnit(1, slotX, slotY, false);
    }
    if (sliding != 2) {
      int slotX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 + 27;
      int slotY = MainCanvas.panelTop - 16 - 7 - 7;
      GameEngine.drawUnit(2, slotX, slotY, false);
    }
    GameLogic.showSlotDetails(7, false, false);
    GameLogic.showSlotDetails(6, false, false);
    GameLogic.showSlotDetails(5, false, false);
    GameEngine.drawCursorSprite();
    GameUtils.drawProgressBar(64 - (GameUtil.min(155, 128) >> 1), MainCanvas.panelTop + 47, GameUtil.min(155, 128));
    GameLogic.showSlotDetails(13, false, false);
    GameEngine.drawUnit(3, 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 10 - 10, MainCanvas.panelTop + 47 - 3 - 22, true);
    GameUtil.drawSlot(10, MainCanvas.upgradeLevels[12], 0, 0, 0, 0, getTileValue(14, 0), getTileValue(14, 1), false);
    GameLogic.showSlotDetails(1, false, false);
    GameLogic.showSlotDetails(10, false, false);
    GameLogic.showSlotDetails(9, false, false);
    GameLogic.showSlotDetails(8, false, false);
    int served = MainCanvas.score;
    // scoreGoals packs two signed 16-bit targets. The first is shown until the score reaches it,
    // and then the second is shown.
    int firstTarget = GameUtils.toSignedShort(MainCanvas.scoreGoals >> 16);
    int secondTarget = GameUtils.toSignedShort(MainCanvas.scoreGoals & 0xffff);
    for (int j = 0; j < 10; j++) {
      // Ten copies of sprite 62, 13 pixels apart, line the bottom at y 160.
      drawSprite(62, j * 13, 160, 36, 0);
    }
    if (firstTarget != 0 || secondTarget != 0) {
      MainCanvas.textStyle = 5;
      String goalText = GameLogic.replacePlaceholder(MainCanvas.texts[52], GameLogic.replacePlaceholder(MainCanvas.texts[80], new StringBuffer().append("").append(served).toString(), 1), 1);
      int shown = firstTarget;
      if (served >= firstTarget)
        shown = secondTarget;
      GameLogic.drawColoredText(0, GameLogic.replacePlaceholder(goalText, new StringBuffer().append("").append(shown).toString(), 2), 64, 154 + (GameUtil.getFontHeight(0) >> 1), 33);
      MainCanvas.textStyle = 0;
    }
    GameLogic.drawBoard();
    GameLogic.drawCursorOverlay();
    if (MainCanvas.cursorSlot != -1)
      GameEngine.drawMarker();
    int elapsed;
    // elapsed is dayClock capped at dayLength * 1000, and phase 2 always shows a finished day with
    // text 53.
    if ((elapsed = MainCanvas.dayClock) > MainCanvas.dayLength * 1000)
      elapsed = MainCanvas.dayLength * 1000;
    if (MainCanvas.phase == 2)
      elapsed = MainCanvas.dayLength * 1000;
    int limit = MainCanvas.dayLength * 1000;
    if (elapsed >= limit) {
      GameHelper.drawFramedText(0, MainCanvas.texts[53], 0, 3, 20, 0x41260c, 0);
    } else {
      // anchor is fixed at 20 (TOP|LEFT), so none of the shifts below apply and the bar sits at 0,
      // 3.
      int anchor = 20;
      int barX = 0;
      int barY = 3;
      if ((anchor & 0xd) == 1)
        barX -= 15;
      if ((anchor & 0xd) == 8)
        barX -= 30;
      if ((anchor & 0x32) == 2)
        barY -= 5;
      if ((anchor & 0x32) == 32)
        barY -= 10;
      MainCanvas.paintGraphics.setColor(0xffffff);
      MainCanvas.paintGraphics.fillRect(barX, barY, 30, 10);
      // ratio is the elapsed share out of 1024. Above 819 (80 percent) it uses 0xdd0000, above 614
      // (60 percent) 0xe0f97f, and otherwise 0x50c878. The coloured part shrinks as time passes.
      // Example: half a day gives ratio 512 and 15 of 30 pixels.
      int ratio = (elapsed << 10) / limit;
      int color = 0x50c878;
      if (ratio > 819)
        color = 0xdd0000;
      else if (ratio > 614)
        color = 0xe0f97f;
      MainCanvas.paintGraphics.setColor(color);
      int remaining = 30 - (ratio * 30 >> 10);
      MainCanvas.paintGraphics.fillRect(barX, barY, remaining, 10);
      MainCanvas.paintGraphics.setColor(0);
      MainCanvas.paintGraphics.drawRect(barX, barY, remaining, 10);
      MainCanvas.paintGraphics.drawRect(barX, barY, 30, 10);
    }
    if (MainCanvas.timerVisible) {
      // The remaining milliseconds are shown as two-digit minutes and seconds, never below zero.
      // Example: 75500 ms shows 01 and 15.
      int seconds = MainCanvas.remainingTime / 1000;
      String s = MainCanvas.texts[22];
      if (seconds < 0)
        seconds = 0;
      int minutes = seconds / 60;
      String minuteText = new StringBuffer().append("").append(minutes).toString();
      if (minutes < 10)
        minuteText = new StringBuffer().append("0").append(minuteText).toString();
      int rest = seconds % 60;
      String secondText = new StringBuffer().append("").append(rest).toString();
      if (rest < 10)
        secondText = new StringBuffer().append("0").append(secondText).toString();
      GameHelper.drawFramedText(0, GameLogic.replacePlaceholder(GameLogic.replacePlaceholder(s, minuteText, 1), secondText, 2), 64, 0, 17, 0x41260c, 3);
    }
    return;
  }

  /**
   * Resolves a touch on the item-choice wheel around the cursor and applies it to the station of
   * the open panel. Region 1 is below, 2 left, 3 above, 4 right and 5 the centre, and 0 means a
   * miss. Regions 1..4 take choiceItems[region - 1], and the centre uses the carried item where
   * the panel allows. It returns true when the touch should be passed on, as for a miss, and false
   * when the panel used it.
   */
  public static boolean handleTouchRegion(int touchX, int touchY) {
    int centerX = MainCanvas.cursorX;
    int centerY = MainCanvas.cursorY;
    int left = centerX - 9;
    int top = centerY - 9;
    int right = centerX + 9;
    int bottom = centerY + 9;
    int region = 0;
    // Regions are tested in order, so a point inside two of them counts as the first. The boxes
    // above and below are 22 wide, and the others are 19 by 19.
    if (GameUtils.containsPoint(touchX, touchY, left, bottom, 22, 19)) {
      region = 1;
    } else if (GameUtils.containsPoint(touchX, touchY, left - 19, top, 19, 19)) {
      region = 2;
    } else if (GameUtils.containsPoint(touchX, touchY, left, top - 19, 22, 19)) {
      region = 3;
    } else if (GameUtils.containsPoint(touchX, touchY, right, top, 19, 19)) {
      region = 4;
    } else if (GameUtils.containsPoint(touchX, touchY, left, top, 19, 19)) {
      region = 5;
    }
    // Panels 1..3 add any chosen item, even 0, to stations 0..2; the centre only closes the panel.
    if (MainCanvas.panelKind == 1 || MainCanvas.panelKind == 2 || MainCanvas.panelKind == 3) {
      int slot = 0;
      switch (MainCanvas.panelKind) {
        case 1:
          slot = 0;
          break;

        case 2:
          slot = 1;
          break;

        case 3:
          slot = 2;
          break;
      }
      // Field 1 of a station record is the target that enqueueEvent receives.
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region != 5 && region != 0) {
        addToRecord(slot, MainCanvas.choiceItems[region - 1]);
        GameUtils.enqueueEvent(target, 0);
        clearSelection();
        return false;
      }
      clearSelection();
      if (region == 0)
        return true;
      return false;
    }
    // Panels 10..12 also fill stations 0..2. Here the centre moves the carried item onto the
    // station with event 55.
    if (MainCanvas.panelKind == 10 || MainCanvas.panelKind == 11 || MainCanvas.panelKind == 12) {
      int slot = 0;
      switch (MainCanvas.panelKind) {
        case 10:
          slot = 0;
          break;

        case 11:
          slot = 1;
          break;

        case 12:
          slot = 2;
          break;
      }
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region == 0) {
        clearSelection();
        return true;
      }
      if (region == 5) {
        addToRecord(slot, MainCanvas.carriedItem);
        MainCanvas.carriedItem = 0;
        GameUtils.enqueueEvent(target, 55);
        clearSelection();
      } else {
        addToRecord(slot, MainCanvas.choiceItems[region - 1]);
        GameUtils.enqueueEvent(target, 0);
        clearSelection();
      }
      return false;
    }
    // Panels 4..6 fill stations 3..5 and pass over empty choices.
    if (MainCanvas.panelKind == 4 || MainCanvas.panelKind == 5 || MainCanvas.panelKind == 6) {
      int slot = 3;
      switch (MainCanvas.panelKind) {
        case 4:
          slot = 3;
          break;

        case 5:
          slot = 4;
          break;

        case 6:
          slot = 5;
          break;
      }
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region != 5 && region != 0 && MainCanvas.choiceItems[region - 1] != 0) {
        MainCanvas.carriedItem = 0;
        addToRecord(slot, MainCanvas.choiceItems[region - 1]);
        GameUtils.enqueueEvent(target, 0);
        clearSelection();
        return false;
      }
      clearSelection();
      if (region == 0)
        return true;
      return false;
    }
    // Panels 7..9 work on stations 3..5. Misses and region 1 pass through, region 3 swaps the
    // carried item for the station's newest item, and other regions place the chosen item. The
    // event is region + 50, which handleSlotAction reads back as an arg above 50.
    if (MainCanvas.panelKind == 7 || MainCanvas.panelKind == 8 || MainCanvas.panelKind == 9) {
      int slot = 3;
      switch (MainCanvas.panelKind) {
        case 7:
          slot = 3;
          break;

        case 8:
          slot = 4;
          break;

        case 9:
          slot = 5;
          break;
      }
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region == 5 || region == 0 || region == 1) {
        clearSelection();
        if (region != 5)
          return true;
        return false;
      }
      if (region == 3) {
        int last = MainCanvas.stationRecords[slot * 11 + 3 + MainCanvas.stationRecords[slot * 11 + 2] - 1];
        addToRecord(slot, MainCanvas.carriedItem);
        MainCanvas.carriedItem = last;
      } else {
        MainCanvas.carriedItem = 0;
        addToRecord(slot, MainCanvas.choiceItems[region - 1]);
      }
      GameUtils.enqueueEvent(target, region + 50);
      clearSelection();
      return false;
    }
    // Panels 14 and 15 fill stations 7 and 8. An empty choice closes the panel and passes the
    // touch on.
    if (MainCanvas.panelKind == 14 || MainCanvas.panelKind == 15) {
      int slot = 7;
      switch (MainCanvas.panelKind) {
        case 14:
          slot = 7;
          break;

        case 15:
          slot = 8;
          break;
      }
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region == 5 || region == 0) {
        clearSelection();
        if (region == 0)
          return true;
        return false;
      }
      if (MainCanvas.choiceItems[region - 1] == 0) {
        clearSelection();
        return true;
      }
      MainCanvas.carriedItem = 0;
      addToRecord(slot, MainCanvas.choiceItems[region - 1]);
      GameUtils.enqueueEvent(target, 0);
      clearSelection();
      return false;
    }
    // Panel 16 serves the chosen item to every seated customer whose order matches: stat 6 of its
    // type must equal the item, and bits 5..6 of the byte at bits 6..13 of field 0 must be 0. Each
    // such customer gains 20 percent per point of stat 7 and starts animation mode 2.
    if (MainCanvas.panelKind == 16) {
      if (region == 0) {
        clearSelection();
        return true;
      }
      if (region == 5) {
        clearSelection();
        return false;
      }
      if (MainCanvas.choiceItems[region - 1] == 0) {
        clearSelection();
        return true;
      }
      int item = MainCanvas.choiceItems[region - 1];
      for (int j = 0; j < 3; j++) {
        int kind;
        if (!GameLogic.isNullEntry(j) && ((GameUtil.getMatrixValue(j, 0) >> 6 & 0xff) >> 5 & 3) == 0 && GameUtil.getStatValue(kind = GameUtil.getMatrixValue(j, 0) >> 25 & 0x1f, 6) == item) {
          int percent = GameUtil.getStatValue(kind, 7) * 20;
          raisePatience(j, percent, false);
          // Mode 2 is passed to startCustomerAnim after the gauge is set.
          startCustomerAnim(j, 2);
        }
      }

      // Station 10 is popped, given the item, popped again and marked busy at index 119, which is
      // 10 * 11 + 9.
      GameUtil.updateEntryFlag(10);
      GameEngine.popQueue(10);
      addToRecord(10, MainCanvas.choiceItems[region - 1]);
      GameEngine.popQueue(10);
      MainCanvas.stationRecords[119] = 1;
      GameLogic.updateField(10);
      clearSelection();
      return false;
    }
    // Panels 17..20 work on stations 12 and 13. handleSlotAction reads event 1989 as taking the
    // station's item into the hand, and 2000 or 3000 as dropping the held item.
    if (MainCanvas.panelKind == 17 || MainCanvas.panelKind == 18) {
      int slot = 12;
      if (MainCanvas.panelKind == 18)
        slot = 13;
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region == 0) {
        clearSelection();
        return true;
      }
      if (region != 5) {
        if (MainCanvas.choiceItems[region - 1] == 0) {
          clearSelection();
          return true;
        }
        // On panels 17 and 18, regions 2 and 4 place the choice, and regions 1 and 3 swap the
        // carried item for the station's newest item.
        if (region != 2 && region != 4) {
          int last = MainCanvas.stationRecords[slot * 11 + 3 + MainCanvas.stationRecords[slot * 11 + 2] - 1];
          addToRecord(slot, MainCanvas.carriedItem);
          MainCanvas.carriedItem = last;
          GameUtils.enqueueEvent(target, 1989);
        } else {
          addToRecord(slot, MainCanvas.choiceItems[region - 1]);
          MainCanvas.carriedItem = 0;
          GameUtils.enqueueEvent(target, 3000);
        }
      }
      clearSelection();
      return false;
    }
    if (MainCanvas.panelKind == 19 || MainCanvas.panelKind == 20) {
      int slot = 12;
      if (MainCanvas.panelKind == 20)
        slot = 13;
      int target = MainCanvas.stationRecords[slot * 11 + 1];
      if (region == 0) {
        clearSelection();
        return true;
      }
      if (region != 5) {
        if (MainCanvas.choiceItems[region - 1] == 0) {
          clearSelection();
          return true;
        }
        // On panels 19 and 20, only region 2 places the choice; regions 1, 3 and 4 swap.
        if (region == 2) {
          addToRecord(slot, MainCanvas.choiceItems[region - 1]);
          MainCanvas.carriedItem = 0;
          GameUtils.enqueueEvent(target, 2000);
        } else {
          int last = MainCanvas.stationRecords[slot * 11 + 3 + MainCanvas.stationRecords[slot * 11 + 2] - 1];
          addToRecord(slot, MainCanvas.carriedItem);
          MainCanvas.carriedItem = last;
          GameUtils.enqueueEvent(target, 1989);
        }
      }
      clearSelection();
      return false;
    }
    // Panel 13 works on station 6, whose target is at index 67 (6 * 11 + 1). Region 1 passes
    // through, and the centre accepts only a carried item whose top nibble is 3.
    if (MainCanvas.panelKind == 13) {
      int target = MainCanvas.stationRecords[67];
      if (region == 0 || region == 1) {
        clearSelection();
        return true;
      }
      if (region == 5) {
        if (MainCanvas.carriedItem >> 28 == 3) {
          addToRecord(6, MainCanvas.carriedItem);
          MainCanvas.carriedItem = 0;
          GameUtils.enqueueEvent(target, region);
        }
        clearSelection();
      } else {
        if (MainCanvas.choiceItems[region - 1] == 0) {
          clearSelection();
          return true;
        }
        addToRecord(6, MainCanvas.choiceItems[region - 1]);
        GameUtils.enqueueEvent(target, region);
        clearSelection();
      }
      return false;
    }
    return true;
  }

  /**
   * Applies an action on a board box. stationAtBox maps the box to a station, whose field 9 is the
   * busy flag and field 3 its first item. Acting on a busy station stores slotId and arg in
   * pendingSlot and pendingArg. Otherwise items move between the station and heldItem, and
   * feedbackId reports the outcome. Boxes with no station fall through to the bin, the seats and
   * the counter.
   */
  public static void handleSlotAction(int slotId, int arg) {
    int slot = GameEngine.stationAtBox(slotId);
    if (slot == 0 || slot == 1 || slot == 2) {
      // Stations 0..2: an item on the station goes into the hand. With the station empty, a held
      // item and an arg above 50 clear it; otherwise the station is marked busy.
      if (MainCanvas.stationRecords[slot * 11 + 9] != 1) {
        if (MainCanvas.stationRecords[slot * 11 + 3] != 0) {
          int item = MainCanvas.stationRecords[slot * 11 + 3];
          GameEngine.popQueue(slot);
          // feedbackId is 1 when the hand was empty and 0 when a held item was replaced.
          if (MainCanvas.heldItem == 0) {
            MainCanvas.feedbackId = 1;
          } else {
            MainCanvas.feedbackId = 0;
          }
          MainCanvas.heldItem = item;
          MainCanvas.heldFromStack = false;
          return;
        }
        if (MainCanvas.heldItem != 0 && arg > 50) {
          GameEngine.popQueue(slot);
          MainCanvas.heldItem = 0;
          MainCanvas.feedbackId = 2;
          return;
        }
        MainCanvas.stationRecords[slot * 11 + 9] = 1;
        GameLogic.updateField(slot);
        MainCanvas.feedbackId = 4;
        return;
      }
      MainCanvas.pendingSlot = slotId;
      MainCanvas.pendingArg = arg;
      return;
    }
    if (slot == 3 || slot == 4 || slot == 5) {
      if (MainCanvas.stationRecords[slot * 11 + 9] == 1) {
        MainCanvas.pendingSlot = slotId;
        MainCanvas.pendingArg = arg;
        return;
      }
      if (MainCanvas.stationRecords[slot * 11 + 3] != 0) {
        if (MainCanvas.heldItem != 0) {
          // An arg above 50 comes from panels 7..9 as region + 50. Region 3 puts the station's
          // item in the hand, and any other region empties the hand and pops the station.
          if (arg > 50) {
            arg -= 50;
            if (arg == 3) {
              MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
              MainCanvas.heldFromStack = false;
              GameEngine.popQueue(slot);
              MainCanvas.feedbackId = 0;
              MainCanvas.heldFromStack = false;
              return;
            }
            MainCanvas.heldItem = 0;
            GameEngine.popQueue(slot);
            MainCanvas.feedbackId = 6;
            return;
          }
          // arg 118 empties the hand and pops the station; any other arg empties the hand and
          // marks the station busy.
          if (arg == 118) {
            MainCanvas.heldItem = 0;
            GameEngine.popQueue(slot);
            MainCanvas.feedbackId = 6;
            return;
          }
          MainCanvas.heldItem = 0;
          MainCanvas.stationRecords[slot * 11 + 9] = 1;
          GameLogic.updateField(slot);
          MainCanvas.feedbackId = 9;
          return;
        }
        MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
        GameEngine.popQueue(slot);
        MainCanvas.feedbackId = 7;
        return;
      }
      if (MainCanvas.heldItem != 0) {
        // Placing a held item on an empty station 3..5 marks it busy only when bit 20 is clear and
        // the layer count in bits 24..27 is odd; otherwise the item is dropped and the station
        // popped.
        if ((MainCanvas.heldItem >> 20 & 1) == 0 && (MainCanvas.heldItem >> 24 & 0xf) % 2 == 1) {
          MainCanvas.heldItem = 0;
          MainCanvas.stationRecords[slot * 11 + 9] = 1;
          GameLogic.updateField(slot);
          MainCanvas.feedbackId = 9;
          return;
        }
        MainCanvas.heldItem = 0;
        GameEngine.popQueue(slot);
        MainCanvas.feedbackId = 8;
        return;
      }
      return;
    }
    if (slot == 7 || slot == 8) {
      if (MainCanvas.stationRecords[slot * 11 + 9] == 1) {
        MainCanvas.pendingSlot = slotId;
        MainCanvas.pendingArg = arg;
        return;
      }
      if (MainCanvas.stationRecords[slot * 11 + 3] != 0) {
        if (MainCanvas.heldItem == 0) {
          MainCanvas.feedbackId = 10;
        } else {
          MainCanvas.feedbackId = 0;
        }
        MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
        MainCanvas.heldFromStack = false;
        GameEngine.popQueue(slot);
        return;
      }
      if (MainCanvas.heldItem != 0) {
        // Stations 7 and 8 follow the same rule but need an even layer count.
        if ((MainCanvas.heldItem >> 20 & 1) == 0 && (MainCanvas.heldItem >> 24 & 0xf) % 2 == 0) {
          MainCanvas.heldItem = 0;
          MainCanvas.stationRecords[slot * 11 + 9] = 1;
          GameLogic.updateField(slot);
          MainCanvas.feedbackId = 13;
          return;
        }
        MainCanvas.heldItem = 0;
        GameEngine.popQueue(slot);
        MainCanvas.feedbackId = 11;
        return;
      }
      return;
    }
    if (slot == 6) {
      if (MainCanvas.stationRecords[slot * 11 + 9] != 1) {
        if (MainCanvas.stationRecords[slot * 11 + 3] != 0) {
          if (MainCanvas.heldItem == 0) {
            MainCanvas.feedbackId = 14;
          } else {
            MainCanvas.feedbackId = 0;
          }
          MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
          MainCanvas.heldFromStack = false;
          GameEngine.popQueue(slot);
          return;
        }
        // With station 6 empty, arg 5 pops it and empties the hand; any other arg marks it busy.
        if (arg == 5) {
          GameEngine.popQueue(slot);
          MainCanvas.heldItem = 0;
          MainCanvas.feedbackId = 15;
          return;
        }
        MainCanvas.stationRecords[slot * 11 + 9] = 1;
        GameLogic.updateField(slot);
        MainCanvas.feedbackId = 17;
        return;
      }
      MainCanvas.pendingSlot = slotId;
      MainCanvas.pendingArg = arg;
      return;
    }
    if (slot == 9) {
      if (MainCanvas.stationRecords[slot * 11 + 9] == 1) {
        MainCanvas.pendingSlot = slotId;
        MainCanvas.pendingArg = arg;
        return;
      }
      if (MainCanvas.stationRecords[slot * 11 + 3] != 0) {
        MainCanvas.heldFromStack = false;
        // Station 9 always gives 0x40000041. Its top nibble of 4 matches the item kind that seats
        // test for a patience boost.
        MainCanvas.heldItem = 1073741889;
        MainCanvas.feedbackId = 18;
        GameEngine.popQueue(slot);
        return;
      }
      return;
    }
    // Stations 12 and 13 need no busy check. An empty station takes the held item, and a full one
    // gives its item to an empty hand.
    if (slot == 12 || slot == 13) {
      if (MainCanvas.stationRecords[slot * 11 + 3] == 0) {
        if (MainCanvas.heldItem != 0) {
          MainCanvas.heldItem = 0;
          GameEngine.popQueue(slot);
          MainCanvas.feedbackId = 22;
          return;
        }
        return;
      }
      if (MainCanvas.heldItem == 0) {
        MainCanvas.feedbackId = 21;
        // heldFromStack is set to true only for items taken from stations 12 and 13.
        MainCanvas.heldFromStack = true;
        MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
        GameEngine.popQueue(slot);
        return;
      }
      // With a full hand, only args 1989, 2000 and 3000 do anything; other args leave both the
      // hand and the station unchanged.
      if (arg != 1989) {
        if (arg != 2000 && arg != 3000)
          return;
        MainCanvas.heldItem = 0;
        GameEngine.popQueue(slot);
        MainCanvas.feedbackId = 24;
        return;
      }
      MainCanvas.heldItem = MainCanvas.stationRecords[slot * 11 + 3];
      MainCanvas.heldFromStack = true;
      GameEngine.popQueue(slot);
      MainCanvas.feedbackId = 0;
      return;
    }
    // remaining slots are the bin (2), the customer seats (18..20) and the counter (12)
    if (slotId == 2) {
      if (MainCanvas.heldItem != 0) {
        int penalty;
        // Binning a held item subtracts roundUp100(30 * cost) / 100 from the score, adds it to
        // penaltyTotal and shows it for penaltyTimer 300.
        GameLogic.addScore(penalty = -1 * GameUtil.roundUp100(30 * GameUtil.computeCost(MainCanvas.heldItem)) / 100);
        MainCanvas.penaltyTotal += penalty;
        MainCanvas.heldItem = 0;
        MainCanvas.penaltyTimer = 300;
        MainCanvas.penaltyShown = true;
        GameUtil.showCount(penalty);
      }
      MainCanvas.feedbackId = 0;
      return;
    }
    // Box i + 18 is seat i. An empty seat ignores the action, and a disabled one stores it as
    // pending.
    for (int i = 0; i < 3; i++) {
      if (i + 18 == slotId) {
        if (GameLogic.isNullEntry(i))
          return;
        if (!GameHelper.isItemSlotEnabled(i)) {
          MainCanvas.pendingSlot = slotId;
          MainCanvas.pendingArg = arg;
          return;
        }
        MainCanvas.feedbackId = 25;
        // A seat's state is the low 5 bits of the byte at bits 6..13 of field 0. An item of kind
        // 4, given when bits 5..6 of that byte are 0 and the state is 0, 1 or 2, raises patience
        // by 20 percent per point of stat 4, snapped, and starts mode 1.
        if ((MainCanvas.heldItem >> 28 & 0xf) == 4 && ((GameUtil.getMatrixValue(i, 0) >> 6 & 0xff) >> 5 & 3) == 0 && ((GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 0 || (GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 1 || (GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 2)) {
          raisePatience(i, 20 * GameUtil.getStatValue(GameUtil.getMatrixValue(i, 0) >> 25 & 0x1f, 4), true);
          startCustomerAnim(i, 1);
          MainCanvas.heldItem = 0;
          GameLogic.setTableValue(i, 10, 0);
        } else if ((GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 0) {
          // State 0 takes the order: cell flags 1, animation mode 4, field 10 cleared and patience
          // raised by stat 3.
          GameEngine.setCellFlags(i, 1);
          startCustomerAnim(i, 4);
          GameLogic.setTableValue(i, 10, 0);
          addPatience(i, 20 * GameUtil.getStatValue(GameUtil.getMatrixValue(i, 0) >> 25 & 0x1f, 3));
        } else if ((GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 2) {
          // In state 2, type 3 customers accept any held item and finish at once. Other types
          // match field 7 first and then field 8. Field 9 holds one flag per item, the high half
          // for field 7 and the low half for field 8; 0x10001 completes the order, and otherwise
          // patience rises 40 percent.
          if ((GameUtil.getMatrixValue(i, 0) >> 25 & 0x1f) == 3) {
            if (MainCanvas.heldItem != 0) {
              MainCanvas.heldItem = 0;
              GameEngine.setCellFlags(i, 3);
              startCustomerAnim(i, 2);
            } else {
              MainCanvas.feedbackId = 0;
            }
          } else if (MainCanvas.heldItem != 0) {
            // Field 7's item is accepted only while its flag is not yet 1, and field 8's only
            // after field 7's flag is set.
            if (GameUtil.getMatrixValue(i, 7) == MainCanvas.heldItem && GameUtils.toSignedShort(GameUtil.getMatrixValue(i, 9) >> 16) != 1) {
              if (MainCanvas.heldItem >> 28 == 3) {
                addPatience(i, 20 * GameUtil.getStatValue(GameUtil.getMatrixValue(i, 0) >> 25 & 0x1f, 5));
                startCustomerAnim(i, 0);
              }
              MainCanvas.heldItem = 0;
              GameLogic.setTableValue(i, 9, 0x10000 | GameUtils.toSignedShort(GameUtil.getMatrixValue(i, 9) & 0xffff) & 0xffff);
              if (GameUtil.getMatrixValue(i, 9) == 0x10001) {
                GameEngine.setCellFlags(i, 3);
                startCustomerAnim(i, 2);
              } else {
                addPatience(i, 40);
              }
            } else if (GameUtil.getMatrixValue(i, 8) == MainCanvas.heldItem && GameUtils.toSignedShort(GameUtil.getMatrixValue(i, 9) & 0xffff) != 1 && GameUtils.toSignedShort(GameUtil.getMatrixValue(i, 9) >> 16) == 1) {
              if (MainCanvas.heldItem >> 28 == 3) {
                addPatience(i, 20 * GameUtil.getStatValue(GameUtil.getMatrixValue(i, 0) >> 25 & 0x1f, 5));
                startCustomerAnim(i, 0);
              }
              MainCanvas.heldItem = 0;
              GameLogic.setTableValue(i, 9, GameUtils.toSignedShort(GameUtil.getMatrixValue(i, 9) >> 16) << 16 & ~0xffff | 1);
              if (GameUtil.getMatrixValue(i, 9) == 0x10001) {
                GameEngine.setCellFlags(i, 3);
                startCustomerAnim(i, 2);
              } else {
                addPatience(i, 40);
              }
            } else {
              MainCanvas.feedbackId = 0;
            }
          } else {
            MainCanvas.feedbackId = 0;
          }
        } else if ((GameUtil.getMatrixValue(i, 0) >> 6 & 0xff & 0x1f) == 4) {
          // State 4 pays out. earned goes to the score, the tip (ratio / 20 + 1) * field 1 is
          // counted apart from income, a floating text rises 25 pixels over 1500, and the seat row
          // is cleared. Example: ratio 45 and field 1 of 3 give a tip of 9.
          int earned = GameUtils.computeUnitValue(i);
          int tip = (GameUtil.computeRatio(i) / 20 + 1) * GameUtil.getMatrixValue(i, 1);
          short textX = GameLogic.boxCenterX(i + 18);
          int textY = getTileValue(i + 18, 1) + getTileValue(i + 18, 3);
          // The text drifts 0 to 9 pixels to the right, chosen at random.
          int targetX = textX + GameEngine.randomNonNegative() % 10;
          GameHelper.addStatSlot(GameLogic.replacePlaceholder(MainCanvas.texts[80], new StringBuffer().append("").append(earned).toString(), 1), 1, textX, textY, targetX, textY - 25, 1500, 1);
          GameLogic.addScore(earned);
          MainCanvas.tipTotal += tip;
          MainCanvas.incomeTotal += earned - tip;
          GameEngine.clearRow(i);
          MainCanvas.feedbackId = 26;
        } else {
          MainCanvas.feedbackId = 0;
        }
      }
    }
    // Box 12 uses entry 3 with the same state tests as a seat, but with no patience or animation
    // changes.
    if (12 != slotId)
      return;
    if (GameLogic.isNullEntry(3))
      return;
    MainCanvas.feedbackId = 25;
    if ((GameUtil.getMatrixValue(3, 0) >> 6 & 0xff & 0x1f) == 0) {
      GameEngine.setCellFlags(3, 1);
      GameLogic.setTableValue(3, 10, 0);
      return;
    }
    if ((GameUtil.getMatrixValue(3, 0) >> 6 & 0xff & 0x1f) == 2) {
      if (MainCanvas.heldItem != 0) {
        if (GameUtil.getMatrixValue(3, 7) == MainCanvas.heldItem) {
          MainCanvas.heldItem = 0;
          GameLogic.setTableValue(3, 9, 0x10000 | GameUtils.toSignedShort(GameUtil.getMatrixValue(3, 9) & 0xffff) & 0xffff);
          if (GameUtil.getMatrixValue(3, 9) == 0x10001)
            GameEngine.setCellFlags(3, 3);
          return;
        }
        if (GameUtil.getMatrixValue(3, 8) == MainCanvas.heldItem) {
          MainCanvas.heldItem = 0;
          GameLogic.setTableValue(3, 9, GameUtils.toSignedShort(GameUtil.getMatrixValue(3, 9) >> 16) << 16 & ~0xffff | 1);
          if (GameUtil.getMatrixValue(3, 9) == 0x10001)
            GameEngine.setCellFlags(3, 3);
          return;
        }
        MainCanvas.feedbackId = 0;
        return;
      }
      MainCanvas.feedbackId = 0;
      return;
    }
    MainCanvas.feedbackId = 0;
  }

  /**
   * Groups station ids into categories: 0..2 share one, 6, 9, 10, 11, 12 and 13 each have their
   * own, and every other id falls into a shared default. Ids such as 3 and 7 therefore match each
   * other. -1 never matches.
   */
  public static boolean isSameCategory(int first, int second) {
    if (first == -1 || second == -1)
      return false;
    int firstCategory = 1;
    int secondCategory = 1;
    if (first == 0 || first == 1 || first == 2) {
      firstCategory = 0;
    } else if (first == 6) {
      firstCategory = 2;
    } else if (first == 9) {
      firstCategory = 3;
    } else if (first == 10) {
      firstCategory = 4;
    } else if (first == 11) {
      firstCategory = 5;
    } else if (first == 12) {
      firstCategory = 6;
    } else if (first == 13) {
      firstCategory = 7;
    }
    if (second == 0 || second == 1 || second == 2) {
      secondCategory = 0;
    } else if (second == 6) {
      secondCategory = 2;
    } else if (second == 9) {
      secondCategory = 3;
    } else if (second == 10) {
      secondCategory = 4;
    } else if (second == 11) {
      secondCategory = 5;
    } else if (second == 12) {
      secondCategory = 6;
    } else if (second == 13) {
      secondCategory = 7;
    }
    if (firstCategory == secondCategory)
      return true;
    else
      return false;
  }

  /**
   * Produces the item code a station hands out. Slot 0 gives 0, and kind-one slots give their own
   * code. Slots 10..12 give 0x30000000 plus a kind limited by station 6's level (field 76 = 6 * 11
   * + 10). Other slots roll through GameHelper.rollItemCode. Kind-one results then have their
   * topping tier capped by the levels owned, and their even layers are checked against optionsMid.
   */
  public static int rollItemForSlot(int slot) {
    int code;
    if (slot == 0) {
      code = 0;
    } else if (GameLogic.isKindOne(slot)) {
      code = slot;
    } else if (slot >= 10 && slot <= 12) {
      int kind = slot - 9;
      byte level = MainCanvas.upgradeLevels[MainCanvas.stationRecords[76]];
      int required = 1;
      // Kind 1 needs level 2, kind 3 needs level 3 and kind 2 needs level 1. A level below the
      // need falls back to kind 2, and level 0 rolls a slot 1 item instead. Example: slot 12 at
      // level 2 gives kind 2.
      if (kind == 1) {
        required = 2;
      } else if (kind == 3) {
        required = 3;
      }
      if (level < required)
        kind = 2;
      if (level == 0) {
        code = GameHelper.rollItemCode(1);
      } else {
        code = 0x30000000 | kind;
      }
    } else {
      code = GameHelper.rollItemCode(slot);
    }
    if (GameLogic.isKindOne(code)) {
      // limit the topping tier to the upgrade levels owned
      if ((code >> 20 & 1) != 0) {
        int tier;
        if ((tier = (code >> 21 & 7) + 1) <= 4) {
          byte owned;
          if ((owned = MainCanvas.upgradeLevels[MainCanvas.stationRecords[87]]) == 0) {
            code = code & ~0xe00000 & ~0x100000;
          } else if (owned < tier) {
            code = GameLogic.encodeRef(code & ~0xe00000 & ~0x100000, owned);
          }
        } else {
          byte owned;
          if ((owned = MainCanvas.upgradeLevels[MainCanvas.stationRecords[98]]) == 0) {
            byte lower;
            if ((lower = MainCanvas.upgradeLevels[MainCanvas.stationRecords[87]]) == 0) {
              code = code & ~0xe00000 & ~0x100000;
            } else if (lower < tier) {
              code = GameLogic.encodeRef(code & ~0xe00000 & ~0x100000, lower);
            }
          } else if (owned < tier) {
            // Example: tier 7 with station 8 at level 1 becomes encodeRef(stripped code, 5).
            code = GameLogic.encodeRef(code & ~0xe00000 & ~0x100000, owned + 4);
          }
        }
      }
      int result = code;
      int layers = code >> 24 & 0xf;
      // Even layers must use parts from optionsMid. A missing part is swapped for a random one
      // of its first 4 entries, stored minus one in that layer's 3-bit field.
      for (int layer = 1; layer <= layers; layer++) {
        int part = GameHelper.extractLevel(result, layer);
        if (layer % 2 != 1) {
          boolean found = false;
          for (int k = 0; k < MainCanvas.optionsMid.length; k++) {
            if (MainCanvas.optionsMid[k] == part) {
              found = true;
              break;
            }
          }
          if (!found) {
            int replacement = MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4];
            // Example: layer 2 uses bits 3..5, so a replacement of 4 is stored there as 3.
            result = result & ~(7 << 3 * (layer - 1)) | replacement - 1 << 3 * (layer - 1);
          }
        }
      }
      code = result;
    }
    return code;
  }

  /**
   * Sets a station's duration from a tier table and its current level, read from upgradeLevels at
   * field 10. Stations 0..2 use table 1, 3..5 table 2, 6 table 4, 7 table 5, 8 table 6, 9 table 7
   * and 10 table 8. Any other slot is left unchanged.
   */
  public static void resetStationTimer(int slot) {
    switch (slot) {
      case 0:
      case 1:
      case 2: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(1, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 3:
      case 4:
      case 5: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(2, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 6: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(4, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 7: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(5, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 8: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(6, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 9: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(7, MainCanvas.upgradeLevels[levelIndex]));
        return;
      }

      case 10: {
        int levelIndex = MainCanvas.stationRecords[slot * 11 + 10];
        GameUtil.setEntryDuration(slot, GameUtil.getTierDuration(8, MainCanvas.upgradeLevels[levelIndex]));
        break;
      }

      default:
        break;
    }
  }

  /**
   * Starts sliding the choice panel: closing slides toward offset 0 and opening toward -20.
   * slideProgress begins as far along as slideOffset already is, so a slide that starts part-way
   * continues from the current offset.
   */
  public static void startPanelSlide(boolean closing) {
    int target = 0;
    if (!closing)
      target = -20;
    int offset = MainCanvas.slideOffset;
    // Percent is how far slideOffset is from its target, on a scale of 20. Example: offset -10
    // toward target 0 gives 50%, so the slide starts at progress 100 of 200 (0x010640c8).
    int percent = (target - offset < 0 ? -1 * (target - offset) : target - offset) * 100 / 20;
    // bits 24+: direction, bits 12..23: progress so far, low bits: total of 200
    MainCanvas.slideProgress = (MainCanvas.slideProgress = (closing ? 1 : 2) << 24 | 0xc8) & ~0xfff000 | (100 - percent) * 20 * 10 / 100 << 12;
    return;
  }

  /**
   * Moves the board cursor to the neighbouring box in direction, passing over boxes blocked in the
   * current phase. Phase 0 always blocks boxes 2, 11 and 16. It also blocks 15 or 14 by whether
   * station 12's level (index 142) is above 1, and box 4 when stations 1 and 2 both have level 0.
   * Phase 1 blocks boxes 13, 14 and 17, empty or state-5 seats, an empty counter and boxes whose
   * station has level 0.
   */
  public static void moveBoardCursor(int direction) {
    if (MainCanvas.cursorSlot == -1)
      return;
    boolean blocked[] = new boolean[25];
    for (int j = 0; j < blocked.length; j++) {
      blocked[j] = false;
      if (MainCanvas.phase == 0) {
        if (j == 2 || j == 16 || j == 11)
          blocked[j] = true;
        if (j == 15 && MainCanvas.upgradeLevels[MainCanvas.stationRecords[142]] > 1)
          blocked[j] = true;
        if (j == 14 && MainCanvas.upgradeLevels[MainCanvas.stationRecords[142]] <= 1)
          blocked[j] = true;
        if (j == 4 && MainCanvas.upgradeLevels[MainCanvas.stationRecords[32]] == 0 && MainCanvas.upgradeLevels[MainCanvas.stationRecords[21]] == 0)
          blocked[j] = true;
        continue;
      }
      if (MainCanvas.phase != 1)
        continue;
      if (j == 13 || j == 14 || j == 17)
        blocked[j] = true;
      else if (j >= 18 && j <= 20) {
        int seat;
        if (GameLogic.isNullEntry(seat = j - 18) || (GameUtil.getMatrixValue(seat, 0) >> 6 & 0xff & 0x1f) == 5)
          blocked[j] = true;
      } else if (j == 12) {
        if (GameLogic.isNullEntry(3))
          blocked[j] = true;
      } else {
        int slot;
        if ((slot = GameEngine.stationAtBox(j)) != -1)
          if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]] == 0)
            blocked[j] = true;
      }
    }

    GameEngine.setCursorTarget(GameEngine.findNeighborBox(MainCanvas.cursorSlot, direction, blocked));
    return;
  }

  /**
   * Closes the choice panel: the selection is cleared, panelKind becomes 0 and a closing slide
   * starts. A cursor slot of 10000 or more is reduced modulo 10000 to its box.
   */
  private static void clearSelection() {
    MainCanvas.selectionActive = false;
    MainCanvas.panelKind = 0;
    startPanelSlide(true);
    if (MainCanvas.cursorSlot >= 10000)
      GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000);
    return;
  }
}
