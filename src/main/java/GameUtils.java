/*
 * Static helpers that all work on shared static fields of MainCanvas. One path copies a pixel
 * block from rawPixels into imageBuffer, mirrored or transposed, and encodePng turns those pixels
 * into a PNG made of uncompressed deflate blocks. encodePng records pngOffset, which the copy
 * methods use as their offset, and the copy methods set frameRotated, which encodePng reads to
 * swap width and height. A tree of ItemSlot nodes, reset by initAll, is changed through removal,
 * mode, priority, layout and attribute helpers that find nodes with GameHelper.mapIndex.
 * layoutText breaks tagged text into word, image and line-break tables for later drawing, and the
 * rest draws frames, markers and panels, and runs a 10-entry event queue, three unit rows and the
 * soft keys.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameUtils {
	
	/**
	 * Stores value big-endian into chunkBuffer. Each byte cast keeps only the low 8 bits, so >>
	 * versus >>> makes no difference here.
	 */
	private static void writeIntAt(int offset, int value) {
		// Callers fill chunkBuffer from offset 0 before each writeChunk; encodePng uses this for
		// the IHDR width and height and for the Adler-32 trailer.
		MainCanvas.chunkBuffer[offset] = (byte) (value >> 24);
		MainCanvas.chunkBuffer[offset+1] = (byte) (value >>> 16);
		MainCanvas.chunkBuffer[offset+2] = (byte) (value >>> 8);
		MainCanvas.chunkBuffer[offset+3] = (byte) value;
	}

	/**
	 * Appends value big-endian at the imageBuffer cursor pngWritePos and advances it by 4.
	 */
	public static void writeIntToStream(int value) {
		// pngWritePos must already point at the next free byte, and imageBuffer needs 4 free bytes
		// there.
		MainCanvas.imageBuffer[MainCanvas.pngWritePos++] = (byte) (value >> 24);
		MainCanvas.imageBuffer[MainCanvas.pngWritePos++] = (byte) (value >>> 16);
		MainCanvas.imageBuffer[MainCanvas.pngWritePos++] = (byte) (value >>> 8);
		MainCanvas.imageBuffer[MainCanvas.pngWritePos++] = (byte) value;
	}
	
	// Encodes the paletted pixels starting at position as an uncompressed (stored deflate) PNG.
	public static int encodePng(int position) {
		
		int nlen;
		// Adler-32 runs over the uncompressed zlib data, filter bytes included: A starts at 1 and
		// B at 0, and both are kept below 65521.
		int adlerA = 1;
		int adlerB = 0;
		int unfiltered, unfilteredRemaining;
		int rawLength;
		int blockLength;
		// pngWritePos restarts at 0, so every call writes a complete PNG from the start of the
		// output.
		MainCanvas.pngWritePos = 0;
		// The 8-byte PNG signature comes before any chunk.
		GameLogic.writeBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);

		// frameRotated is set by copyPixelsRotated, which transposes the image, so width and height
		// swap for rotated copies.
		int realWidth = (MainCanvas.frameRotated) ? MainCanvas.imageHeight : MainCanvas.imageWidth;
		int realHeight = (MainCanvas.frameRotated) ? MainCanvas.imageWidth : MainCanvas.imageHeight;
		int palette = MainCanvas.framePalette;
		// IHDR payload: width and height big-endian in bytes 0..7, then bit depth 8, colour type 3
		// (indexed), and compression, filter and interlace methods 0, 13 bytes in all.
		writeIntAt(0, realWidth);
		writeIntAt(4, realHeight);
		MainCanvas.chunkBuffer[8] = 8;
		MainCanvas.chunkBuffer[9] = 3;
		MainCanvas.chunkBuffer[10] = 0;
		MainCanvas.chunkBuffer[11] = 0;
		MainCanvas.chunkBuffer[12] = 0;
		GameLogic.writeChunk(MainCanvas.ihdrType, 13);

		// Palette entries are RGB565 values widened to 8 bits per channel by repeating the top
		// bits in the low ones: 31 becomes 248 + 7 = 255, 63 becomes 252 + 3 = 255, and 0 stays 0.
		// Entry i fills chunkBuffer[i*3] to chunkBuffer[i*3+2], and the loop starts at entry 1.
		for (int i = 1; i < MainCanvas.palettes[palette].length; i++) {
			int rgb = MainCanvas.palettes[palette][i];
			int r5 = rgb >> 11 & 31;
			MainCanvas.chunkBuffer[i*3] = (byte) ((r5 << 3) + (r5 >> 2));
			int g6 = rgb >> 5 & 63;
			MainCanvas.chunkBuffer[i*3+1] = (byte) ((g6 << 2) + (g6 >> 4));
			int b5 = rgb & 31;
			MainCanvas.chunkBuffer[i*3+2] = (byte) ((b5 << 3) + (b5 >> 2));
		}

		// PLTE carries three bytes per palette entry; tRNS carries one byte, the alpha of palette
		// index 0, taken from chunkBuffer[0].
		GameLogic.writeChunk(MainCanvas.plteType, MainCanvas.palettes[palette].length * 3);
		GameLogic.writeChunk(MainCanvas.trnsType, 1);
		// Records where the pixel data starts relative to frameDataStart, so the copyPixels methods
		// can address the same region later.
		MainCanvas.pngOffset = position-MainCanvas.frameDataStart;
		// The two-byte zlib header is sent as an IDAT chunk of its own. PNG decoders join the data
		// of consecutive IDAT chunks, so the header, the blocks and the checksum can each go in a
		// separate chunk.
		MainCanvas.chunkBuffer[0] = 120;
		MainCanvas.chunkBuffer[1] = -38;
		GameLogic.writeChunk(MainCanvas.idatType, 2);
		// Every row starts with filter byte 0 (None), so each row takes width + 1 bytes. For a 3x2
		// image rawLength is 8, and indices 0 and 4 are filter bytes.
		rawLength = unfilteredRemaining = (realWidth + 1) * realHeight;
		unfiltered = 0;
		do {
			blockLength = unfilteredRemaining;
			// 4087 data bytes plus the 5-byte block header fill 4092 bytes, which keeps each block
			// inside chunkBuffer.
			if (unfilteredRemaining > 4087) {
				blockLength = 4087;
			}
			unfilteredRemaining -= blockLength;
			for (int i = 0; i < blockLength; i++) {
				int data = 0;
				// At filter positions 0 is emitted without consuming a pixel; every other position
				// takes the next byte at position.
				if (unfiltered % (realWidth + 1) != 0) {
					data = MainCanvas.imageBuffer[position];
					position++;
				}

				unfiltered++;

				MainCanvas.chunkBuffer[i + 5] = (byte) data;

				// Java bytes are signed. The checksum needs the unsigned value, and the byte
				// already stored is left as it was.
				if (data < 0) {
					data += 256;
				}

				adlerA += data;
				adlerB += adlerA;
				// Reducing after every byte keeps adlerB far from int overflow.
				adlerA %= 65521;
				adlerB %= 65521;
			}

			// The first header byte holds BFINAL with block type 00 (stored), and it is 1 only on
			// the last block.
			if (unfilteredRemaining == 0) {
				MainCanvas.chunkBuffer[0] = 1;
			} else {
				MainCanvas.chunkBuffer[0] = 0;
			}

			// LEN goes little-endian, then NLEN as its ones' complement; a full block with LEN
			// 4087 gives NLEN 61448.
			MainCanvas.chunkBuffer[1] = (byte) blockLength;
			MainCanvas.chunkBuffer[2] = (byte) (blockLength >>> 8);
			nlen = 65535 - blockLength;
			MainCanvas.chunkBuffer[3] = (byte) nlen;
			MainCanvas.chunkBuffer[4] = (byte) (nlen >>> 8);
			GameLogic.writeChunk(MainCanvas.idatType, blockLength + 5);
		} while (unfilteredRemaining > 0);

		// The Adler-32 trailer goes big-endian, B in the high 16 bits and A in the low ones. It
		// closes the zlib stream and is sent as one more IDAT chunk before IEND.
		writeIntAt(0, (adlerB << 16) + adlerA);
		GameLogic.writeChunk(MainCanvas.idatType, 4);
		GameLogic.writeChunk(MainCanvas.iendType, 0);
		// pngLength keeps the finished PNG length once pngWritePos has moved past IEND.
		MainCanvas.pngLength = MainCanvas.pngWritePos;
		// Returns the index just past the last pixel read, which is the starting position plus
		// realWidth * realHeight.
		return position;
	}

	/**
	 * Copies an imageWidth x imageHeight pixel block from rawPixels into imageBuffer, optionally
	 * mirrored. The source is always read in order; only the destination walk changes.
	 */
	public static void copyPixelsNormal(boolean flipHorizontal, boolean flipVertical) {
		// Cleared so that the next encodePng keeps width and height as they are.
		MainCanvas.frameRotated = false;
		int destPos;
		int srcPos;

		int horizontalStep = 1;
		int rowAdjust = 0;

		// Source and destination share the pngOffset recorded by encodePng: the source lies in
		// rawPixels and the destination in imageBuffer past frameDataStart.
		destPos = MainCanvas.frameDataStart + MainCanvas.pngOffset;
		srcPos = MainCanvas.pngOffset;

		// A horizontal flip walks each destination row from right to left. With width 3 the cursor
		// writes 2, 1, 0 and ends at -1, and rowAdjust 2 * 3 = 6 brings it to 5, the right end of
		// the next row.
		if (flipHorizontal) {
			horizontalStep = -1;
			destPos += MainCanvas.imageWidth - 1;

			if (!flipVertical) {
				rowAdjust = MainCanvas.imageWidth << 1;
			}
		}

		// A vertical flip starts at the last row and climbs: after a row the cursor stands one row
		// further on, and subtracting two rows takes it to the start of the row above. With both
		// flips the walk just runs backwards from the last pixel, so rowAdjust stays 0.
		if (flipVertical) {
			destPos += MainCanvas.imageWidth * (MainCanvas.imageHeight - 1);

			if (!flipHorizontal) {
				rowAdjust = -MainCanvas.imageWidth << 1;
			}
		}

		for (int row = 0; row < MainCanvas.imageHeight; row++) {
			for (int col = 0; col < MainCanvas.imageWidth; col++) {
				MainCanvas.imageBuffer[destPos] = MainCanvas.rawPixels[srcPos];
				destPos += horizontalStep;
				srcPos++;
			}
			destPos += rowAdjust;
		}
	}

	/**
	 * Copies the block transposed into imageBuffer: each source row becomes a destination column of
	 * length imageHeight. encodePng then treats width and height as swapped.
	 */
	public static void copyPixelsRotated(boolean flipHorizontal, boolean flipVertical) {
		// Set so that encodePng swaps width and height for this frame.
		MainCanvas.frameRotated = true;
		int destPos;
		int srcPos;

		int horizontalStep = MainCanvas.imageHeight;
		// After a source row the cursor has moved imageWidth columns down; this brings it back to
		// the top and one column right. With width 3 and height 2: 0, 2, 4, then 6 - 6 + 1 = 1.
		int rowAdjust = -MainCanvas.imageWidth * MainCanvas.imageHeight + 1;

		destPos = MainCanvas.frameDataStart + MainCanvas.pngOffset;
		srcPos = MainCanvas.pngOffset;

		// With both flips, width 3 and height 2, the walk starts at 5 and writes 5, 3, 1. The
		// cursor then stands at -1, and -1 + 5 = 4, so the second row writes 4, 2, 0.
		if (flipHorizontal && flipVertical) {
			horizontalStep = -MainCanvas.imageHeight;
			rowAdjust = MainCanvas.imageHeight * MainCanvas.imageWidth - 1;
			destPos += MainCanvas.imageWidth * MainCanvas.imageHeight - 1;
		} else if (flipHorizontal) {
			rowAdjust = -MainCanvas.imageHeight * MainCanvas.imageWidth - 1;
			destPos += MainCanvas.imageHeight - 1;
		} else if (flipVertical) {
			rowAdjust = MainCanvas.imageHeight * MainCanvas.imageWidth + 1;
			horizontalStep = -MainCanvas.imageHeight;
			destPos += MainCanvas.imageHeight * (MainCanvas.imageWidth - 1);
		}

		for (int row = 0; row < MainCanvas.imageHeight; row++) {
			for (int col = 0; col < MainCanvas.imageWidth; col++) {
				MainCanvas.imageBuffer[destPos] = MainCanvas.rawPixels[srcPos];
				destPos += horizontalStep;
				srcPos++;
			}
			destPos += rowAdjust;
		}
	}
	
	
	/**
	 * Gives the x offset to subtract for a MIDP Graphics anchor. Bit 1 (HCENTER) gives half the
	 * width and is tested first, bit 8 (RIGHT) gives the full width, and any other anchor gives 0.
	 * Width 41 with HCENTER gives 20.
	 */
	public static int anchorShiftX(int anchor, int width) {
		if ((anchor & 1) != 0)
			return width >> 1;
		if ((anchor & 8) != 0)
			return width;
		return 0;
	}
	
	
	/**
	 * Draws text in style fontId & 0x7f. Styles 3 and up go through GameEngine.drawText, which
	 * takes no anchor, so the anchor is first turned into a top-left position here; lower styles
	 * pass the anchor to Graphics.drawString. Bit 0x400 adds an outline.
	 */
	public static void drawStyledText(int fontId, String text, int x, int y, int anchor) {

		// A null text is drawn as an empty string, so measureText and drawString always get a
		// non-null string.
		if (text == null) {
			text = "";
		}

		if ((fontId & 0x7f) >= 3) {
			x = x - anchorShiftX(anchor, GameScreen.measureText(fontId, text));
			y = y - GameHelper.scaleByFlags(anchor, GameUtil.getFontHeight(fontId));
		}

		Graphics graphics = MainCanvas.paintGraphics;
		int style = fontId & 0x7f;
		// setFont is called only when the target Graphics, the font version counter or the style
		// differs from the cached one, so raising MainCanvas.fontVersion forces the font to be set
		// again.
		if (MainCanvas.fontGraphics != graphics || MainCanvas.cachedFontVersion != MainCanvas.fontVersion
				|| MainCanvas.cachedFontStyle != style) {
			MainCanvas.fontGraphics = graphics;
			MainCanvas.cachedFontVersion = MainCanvas.fontVersion;
			MainCanvas.cachedFontStyle = style;
			graphics.setFont(fontForStyle(style));
		}

		// The colour is saved before switching to outlineColor and restored before the main draw,
		// even when no outline is drawn.
		int savedColor = MainCanvas.paintGraphics.getColor();
		MainCanvas.paintGraphics.setColor(MainCanvas.outlineColor);

		// Flag 0x400 draws an outline: four copies in outlineColor offset by one pixel left, up,
		// right and down. The text in the original colour is drawn last, on top of them.
		if ((fontId & 0x400) != 0) {
			if ((fontId & 0x7f) >= 3)
				GameEngine.drawText(fontId & 0x7f, text, x - 1, y);
			else
				MainCanvas.paintGraphics.drawString(text, x - 1, y, anchor);

			if ((fontId & 0x7f) >= 3)
				GameEngine.drawText(fontId & 0x7f, text, x, y - 1);
			else
				MainCanvas.paintGraphics.drawString(text, x, y - 1, anchor);

			if ((fontId & 0x7f) >= 3)
				GameEngine.drawText(fontId & 0x7f, text, x + 1, y);
			else
				MainCanvas.paintGraphics.drawString(text, x + 1, y, anchor);

			if ((fontId & 0x7f) >= 3)
				GameEngine.drawText(fontId & 0x7f, text, x, y + 1);
			else
				MainCanvas.paintGraphics.drawString(text, x, y + 1, anchor);
		}

		MainCanvas.paintGraphics.setColor(savedColor);

		if ((fontId & 0x7f) >= 3)
			GameEngine.drawText(fontId & 0x7f, text, x, y);
		else
			MainCanvas.paintGraphics.drawString(text, x, y, anchor);
	}

	/**
	 * Maps the low 7 bits to one of four preloaded fonts. Styles 3 to 15 and 17 and above give
	 * null.
	 */
	public static Font fontForStyle(int fontId) {
		switch (fontId & 0x7f) {
		case 0:
			return MainCanvas.fontSmallBold;
		case 1:
			return MainCanvas.fontMediumBold;
		case 2:
			return MainCanvas.fontLargePlain;
		case 16:
			return MainCanvas.fontDefault;
		}
		return null;
	}
	
	
	/**
	 * Runs the action of entry index in the table at shortTable[550], which holds four shorts per
	 * entry: field 0 is the action type and field 1 its argument. Type 1 opens a state, 4 toggles
	 * an option, 5 saves the options, and types 2 and 3 run code for particular indices only when
	 * GameHelper.tryActivate(index) agrees.
	 */
	public static void handleAction(int index, int value) {

		int type = MainCanvas.shortTable[550 + (index << 2)];
		int data = MainCanvas.shortTable[550 + ((index << 2) + 1)];
		if (type == 1) {
			GameLogic.openState(data);
		}
		if (type == 4) {
			// 1 - v swaps 0 and 1, so options are expected to hold only those two values. Option 0
			// also refreshes the lights.
			MainCanvas.recordOptions[data] = (byte) (1 - MainCanvas.recordOptions[data]);
			GameScreen.saveOptions();
			if (data == 0) {
				GameHelper.updateLights();
			}
		}
		if (type == 5) {
			GameScreen.saveOptions();
		}
		if (type == 2) {
			if (GameHelper.tryActivate(index)) {
				if (index == 7) {
					MainCanvas.leaveScreen = true;
				}
				if (index == 5) {
					MainCanvas.midlet.destroyApp(false);
				}
				if (index == 9) {
					GameUtil.resetState();
				}
				if (index == 10) {
					// Index 10 confirms. A selected entry first has its own action run, by
					// recursion with value 1, and its pending command cleared. Then the dialog
					// closes and onStateChange gets the menu target, or 0 when there is none.
					if (MainCanvas.selectedIndex != -1) {
						handleAction(MainCanvas.selectedIndex, 1);
						MainCanvas.dialogOpen = false;
						GameScreen.setPendingCommand(MainCanvas.menuSlot, false);
					} else {
						MainCanvas.dialogOpen = false;
					}
					int target;
					if (MainCanvas.hasMenuTarget && MainCanvas.menuTarget >= 0) {
						target = MainCanvas.menuTargets[MainCanvas.menuTarget];
					} else {
						target = 0;
					}
					GameScreen.onStateChange(target, 3, MainCanvas.selectedIndex);
				}
				if (index == 11) {
					// Index 11 cancels. It works like index 10, except that the selected entry's
					// action is not run.
					MainCanvas.dialogOpen = false;
					if (MainCanvas.selectedIndex != -1) {
						GameScreen.setPendingCommand(MainCanvas.menuSlot, false);
					}
					int target;
					if (MainCanvas.hasMenuTarget && MainCanvas.menuTarget >= 0) {
						target = MainCanvas.menuTargets[MainCanvas.menuTarget];
					} else {
						target = 0;
					}
					GameScreen.onStateChange(target, 3, MainCanvas.selectedIndex);
				}
			}
		}
		if (type == 3 && GameHelper.tryActivate(index)) {
			if (index == 1) {
				// Index 1 stores pending code 1, clears the load request and applies the state at
				// once, then returns so that nothing else runs.
				MainCanvas.pendingCode = 1;
				MainCanvas.loadRequested = false;
				GameEngine.applyPendingState();
				return;
			}
			if (index == 8) {
				// Index 8 goes back. Screen 1 stops the updates, screens 2, 3, 4 and 5 return to
				// menu states 8, 9, 10 and 11, and any other screen returns to state 1.
				MainCanvas.leaveScreen = true;
				if (MainCanvas.screenId == 1) {
					// Leaves the game for the front end: updateGameTick returns false and run() tears the scene down.
					MainCanvas.stopUpdates = true;
					return;
				}
				if (MainCanvas.screenId == 2) {
					GameHelper.setMenuState(8);
					return;
				}
				if (MainCanvas.screenId == 4) {
					GameHelper.setMenuState(10);
					return;
				}
				if (MainCanvas.screenId == 3) {
					GameHelper.setMenuState(9);
					return;
				}
				if (MainCanvas.screenId == 5) {
					GameHelper.setMenuState(11);
					return;
				}
				GameHelper.setMenuState(1);
				return;
			}
			if (index == 12) {
				GameHelper.handleKey(MainCanvas.screenId);
				MainCanvas.leaveScreen = true;
				return;
			}
			if (index == 14) {
				GameLogic.restartCampaign();
			}
		}
	}
	
	/**
	 * Returns the id of the index-th visible child of parentId, or -1. shortTable[543 + parentId]
	 * locates the parent's record in the table at 503, where field 2 holds the child count and the
	 * fields from 3 onward hold the child ids. Ids of -1, and entries whose field 2 in the table
	 * at 550 equals 2, are skipped and not counted. With children 7, -1, 9, both visible, index 0
	 * gives 7, index 1 gives 9 and index 2 gives -1.
	 */
	public static int findChildAt(int parentId, int index) {
		int childIndex = MainCanvas.shortTable[543 + parentId];
		int count = 0;

		for (int i = 3; i < MainCanvas.shortTable[503 + (childIndex + 2)] + 3; i++) {
			int id = MainCanvas.shortTable[503 + (childIndex + i)];

			if (id == -1 || MainCanvas.shortTable[550 + ((id << 2) + 2)] == 2) {
				continue;
			}

			if (count == index) {
				return id;
			}

			count++;
		}
		return -1;
	}
	
	/**
	 * Returns a copy of double the length, with the old values at the same indices and zeros after
	 * them; null gives a new 8-element array. An empty array doubles to length 0, so it never
	 * grows.
	 */
	public static int[] growArray(int[] array) {
		if (array != null) {
			int[] newArray = new int[array.length << 1];
			int i = 0;
			while (i < array.length) {
				newArray[i] = array[i];
				i++;
			}
			return newArray;
		} else {
			return new int[8];
		}
	}
	
	
	/**
	 * Walks from node id up toward the root, keeping each node inside its parent's visible area at
	 * the parent's current scroll offset. Scroll values in motionState are 8.8 fixed point, hence
	 * the shift by 8. When a node would stick out, setLimits on the parent gets the offset that
	 * puts the node's edge on the parent's edge, with Integer.MIN_VALUE for the axis it does not
	 * adjust. The walk stops at the first parent without motionState.
	 */
	public static void updateLayout(int id) {
		ItemSlot slot;
		while ((slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)]).parentId != -1) {
			ItemSlot parent = MainCanvas.uiNodes[GameHelper.mapIndex(slot.parentId)];
			if (parent.motionState == null)
				return;
			
			int snapX = GameHelper.pickValue(slot.id, parent.motionState[0] >> 8);
			int snapY = snapOrDefault(slot.id, parent.motionState[1] >> 8);

			// Example: slot.x 10 and snapX -20 put the left edge at -10, so the limit becomes -10
			// and the node's left edge meets the parent's.
			if (slot.x + snapX < 0) {
				GameHelper.setLimits(slot.parentId, -slot.x, 0x80000000);
			} else if ((slot.x + slot.width) + snapX > parent.width) {
				GameHelper.setLimits(slot.parentId, parent.width - slot.width - slot.x, 0x80000000);
			}

			if (slot.y + snapY < 0) {
				GameHelper.setLimits(slot.parentId, 0x80000000, -slot.y);
			} else if ((slot.y + slot.height) + snapY > parent.height) {
				GameHelper.setLimits(slot.parentId, 0x80000000, parent.height - slot.height - slot.y);
			}
			id = slot.parentId;
		}
	}
	
	public static void setOrClearFlags(int id, int flags, boolean set) {
		if (set) {
			GameLogic.setFlags(id, flags);
		} else {
			GameUtil.clearBits(id, flags);
		}
	}
	
	/**
	 * Removes node id and its whole subtree, and the 131072 event goes out before anything is
	 * freed. Children are removed with stopSynchro true, so they do not unlink themselves from
	 * this node's childIds while this loop is still walking that array. Only the top node is
	 * unlinked from its parent.
	 */
	public static void removeObject(int id, boolean stopSynchro) {
		GameScreen.sendEvent(id, 131072);
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
		for (int i = 0; i < slot.childCount; i++) {
			removeObject(slot.childIds[i], true);
		}

		// If the removed node held focus, focus moves to the nearest ancestor with flag 0x80, or
		// to the root 0 when no ancestor has it.
		if (MainCanvas.focusIndex == id) {
			int newFocusId = MainCanvas.focusIndex;
			if (newFocusId != 0) {
				do {
					newFocusId = MainCanvas.uiNodes[GameHelper.mapIndex(newFocusId)].parentId;
				} while (newFocusId != 0 && (MainCanvas.uiNodes[GameHelper.mapIndex(newFocusId)].flags & 0x80) == 0);
			}
			GameScreen.setCursor(newFocusId);
		}

		ItemSlot parent = MainCanvas.uiNodes[GameHelper.mapIndex(slot.parentId)];
		if (slot.parentId != -1 && !stopSynchro) {
			for (int i = 0; i < parent.childCount; i++) {
				if (parent.childIds[i] == id) {
					for (int j = i; j < parent.childCount - 1; j++) {
						parent.childIds[j] = parent.childIds[j + 1];
					}

					parent.childCount--;
					break;
				}
			}

		}
		
		// Returns the node's storage index to freeStack, the stack that initAll fills, and clears
		// the slot. freeCount and spriteCount change once for each removed node, children
		// included.
		MainCanvas.freeStack[MainCanvas.freeCount] = GameHelper.mapIndex(id);
		MainCanvas.freeCount++;
		GameLogic.setSlotValue(id, -1);
		GameLogic.clearEntry(slot);
		MainCanvas.spriteCount--;
	}
	
	
	/**
	 * Only a raised priority re-sorts the children. A lower priority is just stored, and the order
	 * stays as it is until the next sort.
	 */
	public static void setPriority(int id, int priority) {
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
		boolean raised = priority > slot.priority;
		slot.priority = priority;
		if (raised) {
			GameUtil.sortChildren(id);
			return;
		}
		return;
	}
	
	/**
	 * Applies setMode to id first and then to each descendant, depth first, so setMode's rules
	 * (mode 4 is final, and each change sends events) apply to every node.
	 */
	public static void propagateState(int id, int state) {
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
		setMode(id, state);
		for (int i = 0; i < slot.childCount; i++) {
			propagateState(slot.childIds[i], state);
		}
	}
	
	/**
	 * Changes a node's mode and sends events for the change. Mode 4 is final: once a node is in
	 * it, later calls do nothing. The enter and leave events go out while slot.mode still holds
	 * the old mode; the new mode is stored afterwards, and event 1048576 follows.
	 */
	public static void setMode(int id, int mode) {

		if (id == -1) {
			return;
		}
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)];

		if (slot.mode == 4) {
			return;
		}

		if (slot.mode != mode) {

			int oldMode = slot.mode;
			// Entering mode 4 sends 2048, entering mode 5 sends 524288, and leaving mode 5 sends
			// 262144.
			if (mode == 4) {
				GameScreen.sendEvent(id, 2048);
			}

			if (mode == 5) {
				GameScreen.sendEvent(id, 524288);
			} else if (slot.mode == 5) {
				GameScreen.sendEvent(id, 262144);
			}

			// Mode 3 makes sure motionState exists. When motionState[21] is set, it derives
			// motionState[36] from [27]: type 1 copies the value, while types 2 and 3 divide it by
			// [24] as 8.8 fixed point, so [24] must then be nonzero. Base 3 with [24] equal to 2
			// gives 384, and other types store 0.
			if (mode == 3) {
				int slotId = slot.id;
				GameHelper.ensureMotionState(MainCanvas.uiNodes[GameHelper.mapIndex(slotId)]);
				if (MainCanvas.uiNodes[GameHelper.mapIndex(slotId)].motionState[21] != 0) {
					ItemSlot owner = MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)];
					int base = owner.motionState[27];
					int value;
					switch (owner.motionState[21]) {
					case 1:
						value = base;
						break;

					case 2:
					case 3:
						value = (base << 8) / owner.motionState[24];
						break;

					default:
						value = 0;
						break;
					}
					slot.motionState[36] = value;
				}
			} else if (slot.mode != 3) {
				// Among modes 0, 1 and 2 the events are: 0 to 1 sends 4, 1 to 0 sends 8, 2 to 0
				// sends 32, 0 to 2 and 1 to 2 send 16, and 2 to 1 sends nothing. A change away
				// from mode 3 sends none of these.
				if (slot.mode == 2) {
					if (mode == 1) {
						;
					} else if (mode == 0) {
						GameScreen.sendEvent(id, 32);
					}
				} else if (slot.mode == 0) {
					if (mode == 1) {
						GameScreen.sendEvent(id, 4);
					} else if (mode == 2) {
						GameScreen.sendEvent(id, 16);
					}
				} else if (slot.mode == 1) {
					if (mode == 0) {
						GameScreen.sendEvent(id, 8);
					} else if (mode == 2) {
						GameScreen.sendEvent(id, 16);
					}
				}
			}
			// Entering mode 2 (pressed) moves the slot in front of its lower-priority siblings.
			if (mode == 2) {
				GameUtil.sortChildren(slot.id);
			}
			slot.mode = mode;
			// The last event goes out only while id still maps to a slot with that id. modeChange
			// is filled first, so its handler can read both the old and the new mode.
			if (isOwnedBy(id)) {
				MainCanvas.modeChange[0] = oldMode;
				MainCanvas.modeChange[1] = mode;
				GameScreen.sendEvent(id, 1048576);
			}
		}
	}
	
	/**
	 * Only type 1 slots can snap, and only for request kind 2. The slot's own id is returned when
	 * the drag (dx, dy) runs mostly along its axis. Everything else gives Integer.MIN_VALUE.
	 */
	public static int findSnapTarget(int id, int request, int drag[]) {
		if (id == -1) {
			return -1;
		}
		int snap = Integer.MIN_VALUE;
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(id)];
		switch (slot.kind) {
		case 1: {
			// An entry value 4 that is nonzero marks a vertical slot, and a drag of (3, -10) snaps
			// it because 3 < 10. A horizontal slot needs |dx| > |dy|, and equal components never
			// snap.
			boolean vertical = GameLogic.getEntryValue(id, 4) != 0;
			if (request == 2) {
				int dx = drag[0];
				int dy = drag[1];
				if (vertical) {
					if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
						snap = id;
					}
				} else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
					snap = id;
				}
				break;
			}
			snap = Integer.MIN_VALUE;
			break;
		}

		case 2:
			snap = Integer.MIN_VALUE;
			break;
			
		case 3:
			snap = Integer.MIN_VALUE;
			break;
		}
		return snap;
	}
	
	
	/**
	 * Calls findSnapTarget with kind 1, which yields Integer.MIN_VALUE for every slot type, so
	 * fallback comes back unchanged.
	 */
	public static int snapOrDefault(int id, int fallback) {
		int snap;
		if ((snap = findSnapTarget(id, 1, null)) != Integer.MIN_VALUE) {
			fallback = snap;
		}
		return fallback;
	}
	
	/**
	 * Adds the y of id and of every ancestor to offset. Each non-root node also adds its parent's
	 * interpolated y through snapOrDefault, which returns it unchanged. Node y 5 under a parent at
	 * y 20 scrolled by 3, under a root at y 0 with no scroll, gives offset + 5 + 3 + 20 + 0 =
	 * offset + 28.
	 */
	public static int accumulateOffset(int id, int offset) {
		int current = id, snapY;
		while (current != -1) {
			ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(current)];
			snapY = (slot.parentId == -1) ? 0 : snapOrDefault(slot.id, GameHelper.getInterpolatedY(slot.parentId));
			current = slot.parentId;
			offset += (slot.y + snapY);
		}
		return offset;
	}
	
	/**
	 * Resets the UI tree to a single root. All 250 slots are cleared, every index is pushed onto
	 * freeStack in descending order so that 0 is pushed last, and the id map is set to -1. Then a
	 * 128x160 root node with id 0, flag 1024 and the name ROOT is created.
	 */
	public static void initAll() {
		for (int i = 0; i < 250; i++) {
			GameLogic.clearEntry(MainCanvas.uiNodes[i]);
		}
		MainCanvas.freeCount = 0;
		int id = 249;
		while (id >= 0) {
			MainCanvas.freeStack[MainCanvas.freeCount] = id;
			MainCanvas.freeCount++;
			id--;
		}
		MainCanvas.queueCount = 0;
		MainCanvas.spriteCount = 0;
		for (int i = 0; i < 250; i++) {
			MainCanvas.slotIndexById[i] = -1;
		}
		MainCanvas.treeCount = 0;
		ItemSlot root = GameEngine.allocateSlot(0, -1);
		
		root.id = 0;
		root.y = 0;
		root.x = 0;
		root.width = 128;
		root.height = 160;

		setOrClearFlags(0, 1024, true);
		GameLogic.setName(0, "ROOT");
		// selectMode is 1 only during this rebuild, then goes back to 0, so selectDefaultItem(1)
		// below selects the default item of the new tree.
		MainCanvas.selectMode = 1;
		GameScreen.setSelectedItem(-1);
		MainCanvas.selectMode = 0;
		// focusIndex is cleared before setCursor(0), so no id from the old tree remains as the
		// focus.
		MainCanvas.focusIndex = -1;
		GameScreen.setCursor(0);
		GameEngine.selectDefaultItem(1);
		
		MainCanvas.hoverX = 0;
		MainCanvas.hoverY = -1;
		
		// initDone stays 0 until openMenuScreen has finished building its window.
		MainCanvas.initDone = 0;
	}
	
	
	public static String getNameAt(int id) {
		return MainCanvas.uiNodes[GameHelper.mapIndex(id)].label;
	}

	/**
	 * Creates a box node under parent with the label and flags 128, 2048 and 4096. Flag 128 is the
	 * one removeObject looks for when moving focus to an ancestor, and placeIcon clears it again
	 * for its icons.
	 */
	public static int createLabeledNode(int parent, int type, String label, int x, int y, int width, int height) {

		int id = GameHelper.createBox(parent, type, x, y, width, height, true);
		GameLogic.setName(id, label);

		GameLogic.setFlags(id, 128);
		GameLogic.setFlags(id, 2048);
		GameLogic.setFlags(id, 4096);

		return id;
	}
	
	
	/**
	 * True only when id maps to a slot index and that slot still carries id. An unmapped id
	 * (mapIndex -1) gives false.
	 */
	public static boolean isOwnedBy(int id) {
		if (GameHelper.mapIndex(id) != -1) {
			if (MainCanvas.uiNodes[GameHelper.mapIndex(id)].id == id) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	
	/**
	 * Bit 0x8000 in field asks for value to be stored as 8.8 fixed point: it is shifted left by 8
	 * and the bit is removed from the index.
	 */
	public static void setAttribute(int id, int field, int value) {
		// Example: field 0x8000 | 14 with value 40 stores 10240 in motionState[14], which is the
		// same as openMenuScreen passing 14 and 10240 directly.
		if ((field & 0x8000) != 0) {
			field &= 0xffff7fff;
			value <<= 8;
		}

		GameHelper.ensureMotionState(MainCanvas.uiNodes[GameHelper.mapIndex(id)]);

		MainCanvas.uiNodes[GameHelper.mapIndex(id)].motionState[field] = value;
	}

	/**
	 * Returns how far an 8.8 fixed-point value must move to lie inside the node's range, which is
	 * in whole units. motionState[11] is the minimum and [10] the maximum, and Integer.MIN_VALUE
	 * and MAX_VALUE mean no bound. Minimum 0 with value -512 gives 512. Inside the range, or
	 * without motionState, the result is 0, and if both tests hit, the maximum's correction wins.
	 */
	public static int clampToRange(ItemSlot slot, int value) {
		int correction = 0;

		if (slot.motionState != null) {

			int min = slot.motionState[11];
			int max = slot.motionState[10];

			if (value < (min << 8) && min != 0x80000000) {
				correction = (min << 8) - value;
			}

			if (value > (max << 8) && max != 0x7fffffff) {
				correction = (max << 8) - value;
			}
		}

		return correction;
	}

	/**
	 * Starts a scroll from the current progressValue at currentTime, covering distance over
	 * duration with zero velocity. layoutText calls it with 0, 0 to stop any scroll.
	 */
	public static void startScroll(int duration, int distance) {
		MainCanvas.scrollFrom = MainCanvas.progressValue;
		MainCanvas.scrollStartTime = MainCanvas.currentTime;
		MainCanvas.scrollDistance = distance;
		MainCanvas.scrollDuration = duration;
		MainCanvas.scrollVelocity = 0;
	}
	
	// Breaks text into word and image operations; tags have the form <code><number>:
	public static void layoutText(int eventId, int fontId, String text, int maxWidth, int maxHeight, boolean remember, boolean center) {
		// Lays the text out in one pass. wordTable gets 6-short word operations (start, length, x,
		// y, width, height) mixed with single negative shorts for font and other tag markers,
		// which are told apart by sign. iconTable gets 4-short image operations (tag id, x, y,
		// height), and lineBreakY gets the y of each line start. All of these are stored as
		// shorts, so positions must stay inside the short range.
		MainCanvas.scrollStep = 0;
		MainCanvas.breakCount = 0;
		MainCanvas.progressValue = 0;
		startScroll(0, 0);
		int timer = (int)System.currentTimeMillis();
		MainCanvas.textReady = false;
		// remember stores the parameters in the prompt fields; the state below is overwritten on
		// every call.
		if(remember) {
			MainCanvas.promptEventId = eventId;
			MainCanvas.promptFont = fontId;
			MainCanvas.textWidth = maxWidth;
			MainCanvas.textHeight = maxHeight;
			MainCanvas.promptText = text;
			MainCanvas.promptCentered = center;
		}
		MainCanvas.timedEventId = eventId;
		MainCanvas.dialogText = null;
		MainCanvas.dialogText = text;
		MainCanvas.storedMaxHeight = maxHeight;
		MainCanvas.opCount = 0;
		MainCanvas.scrollStopCount = 0;
		MainCanvas.widestLine = 0;
		MainCanvas.lineStart = -1;
		int textOpCount = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int lineH = GameUtil.getFontHeight(fontId);
		int spaceW = GameScreen.measureText(fontId, " ");
		int rowHeight = 0;
		int textAlign = center ? 2 : 0;
		MainCanvas.lineBreakY[0] = 0;
		int breakIdx = 1;
		int penX = 0;
		int rightEdge = maxWidth;
		int lineOpIdx = 0;
		int leftMargin = 0;
		int rightMargin = maxWidth;
		int imageBottom = -1;
		int vAlignLineOp = 0;
		int hAlignLineOp = 0;
		int wordWidth = 0;
		int vAlignTextOp = 0;
		boolean alignChanged = false;
		int hAlignTextOp = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = textAlign;
		int len = text.length();

		while (pos < len) {

			// When the device is not slow, or timers are off, the board is redrawn at most every
			// 250 ms with busy set, so the screen keeps updating during a long layout.
			if ((!MainCanvas.slowDevice || !MainCanvas.useTimer && MainCanvas.slowDevice)
					&& (int) (System.currentTimeMillis() - timer) > 250) {
				MainCanvas.busy = true;
				GameLogic.drawBoard();
				timer = (int) System.currentTimeMillis();
			}
			
			char c = text.charAt(pos);
			pos++;
			boolean lineDone = false;
			boolean hardBreak = false;
			switch (c) {
			// A newline ends the line. When a floating image is still beside it, lineY is raised
			// so that, after rowHeight is added, the next line starts at imageBottom; the float is
			// then dropped, so the margins reset.
			case '\n':
				if (lineY < imageBottom - rowHeight) {
					lineY = imageBottom - rowHeight;
				}
				imageBottom = -1;
				lineDone = true;
				hardBreak = true;
				break;
			
			case '\u0013':
			case '\u0019':
			case '\u001b':
			case '\u001c': {
				// A tag carries a decimal id ended by a colon, so a tag followed by 45: gives id
				// 45, and pos ends just after the colon. Every tag needs its colon, since
				// otherwise charAt runs past the end of the text and throws.
				int tagStart = pos - 1;
				int tagId = 0;
				for (; text.charAt(pos) != ':'; pos++) {
					tagId = tagId * 10 + (text.charAt(pos) - 48);
				}
				pos++;
				// Code 0x1B stores -(id + 16384) in wordTable. Code 0x13 stores -(id + 1) and
				// switches the font, updating the space width and line height, and also the row
				// height when nothing is on the line yet.
				if (c != '\u0019' && c != '\u001c') {
					if (c == '\u001b') {
						MainCanvas.wordTable[textOpCount++] = (short) -(tagId + 1 + 16383);
						break;
					}
					MainCanvas.wordTable[textOpCount++] = (short) -(tagId + 1);
					spaceW = GameScreen.measureText(fontId = GameEngine.fontForStyle(tagId), " ");
					lineH = GameUtil.getFontHeight(fontId);
					if (penX == lineStartX) {
						rowHeight = lineH;
					}
					break;
				}
				int tagSize = getTagSize(tagId);
				int tagW = tagSize >> 16 & 0xffff;
				int tagH = tagSize & 0xffff;
				// Code 0x19 places an inline image at the pen. If the image overflows but would
				// fit on an empty line, pos goes back to the tag so it is read again at the start
				// of the next line; an image wider than maxWidth is placed anyway.
				if (c == '\u0019') {
					itemX = penX;
					if ((penX += tagW) > rightEdge && maxWidth >= tagW) {
						pos = tagStart;
						lineDone = true;
						penX -= tagW;
						break;
					}
					MainCanvas.iconTable[lineOpIdx++] = (short) tagId;
					MainCanvas.iconTable[lineOpIdx++] = (short) itemX;
					MainCanvas.iconTable[lineOpIdx++] = (short) lineY;
					MainCanvas.iconTable[lineOpIdx++] = (short) tagH;
					if (rowHeight < tagH) {
						rowHeight = tagH;
					}
					lineEndX = penX;
					if (pos == len) {
						lineDone = true;
					}
					break;
				}
				// Code 0x1C is a floating image, accepted only at the very start of a line;
				// anywhere else it ends the line and is read again. Left floats move leftMargin
				// past the image, right floats pull rightMargin and rightEdge in, and centred ones
				// sit alone on the row, with a break recorded every lineH inside the image.
				// imageBottom keeps the margins in force until lineY passes it.
				if (penX == 0) {
					switch (textAlign) {
					case 0:
						itemX = 0;
						leftMargin = tagW;
						penX = tagW;
						break;
					case 1: {
						int edge = maxWidth - tagW;
						itemX = edge;
						rightMargin = edge;
						rightEdge = edge;
						break;
					}
					case 2:
						itemX = (maxWidth - tagW) / 2;
						rowHeight = tagH;
						lineDone = true;
						hardBreak = true;
						for (int offsetY = lineH; offsetY < tagH; offsetY += lineH) {
							MainCanvas.lineBreakY[breakIdx] = (short) (lineY + offsetY);
							breakIdx++;
						}
						break;
					default:
						break;
					}
					lineStartX = penX;
					imageBottom = lineY + tagH + 2;
					MainCanvas.iconTable[lineOpIdx++] = (short) tagId;
					MainCanvas.iconTable[lineOpIdx++] = (short) itemX;
					MainCanvas.iconTable[lineOpIdx++] = (short) lineY;
					MainCanvas.iconTable[lineOpIdx++] = (short) tagH;
					// Moving both alignment cursors past the float keeps it out of the line's
					// horizontal shift and out of the vertical centring.
					vAlignLineOp = lineOpIdx;
					hAlignLineOp = lineOpIdx;
					break;
				}
				lineDone = true;
				hardBreak = true;
				pos = tagStart;
				break;
			}
				
			case '\u0014':
			case '\u0015':
			case '\u0016':
				// Codes 0x14, 0x15 and 0x16 select alignment 0 (left), 1 (right) or 2 (centre) for
				// the next segment. Leaving centred text, or going from right to left alignment in
				// a centred layout, ends the line when text is already on it.
				alignChanged = true;
				nextAlign = c - 20;
				if (center && textAlign == 1 && nextAlign == 0 && penX > lineStartX)
					lineDone = true;
				if (textAlign == 2 && nextAlign != 2 && penX > lineStartX)
					lineDone = true;
				break;

			// A space moves the pen only after the line's first item, and a run of spaces counts
			// as one.
			case ' ':
				if (penX > lineStartX)
					penX += spaceW;
				for (; pos < len && text.charAt(pos) == ' '; pos++) {
				}
				break;
				
			default: {
				// Words are grouped: the scan goes on past spaces while the text so far still
				// fits, and lastFit records the end of the longest run that fits. Characters 9, 10
				// and 32, the codes 19 to 28 and the end of the text each end a word.
				pos--;
				int wordStart = pos;
				int lastFit = -1;
				int available = rightEdge - penX;
				boolean breakAfter = false;
				int fullWidth = rightMargin - leftMargin;
				for (; pos <= len; pos++) {
					int ch = pos == len ? -1 : (int) text.charAt(pos);
					if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
						int measured = GameScreen.measureText(fontId, text.substring(wordStart, pos));
						// Nothing more fits. If some run fitted, the scan cuts back to it and ends
						// the line after it when the next word would fit on a full line. Otherwise
						// a word that would fit on a fresh line ends this line untouched: with
						// maxWidth 100, penX 60 and a 50-wide word, available is 40, so the line
						// ends and the word is tried again at penX 0.
						if (measured > available) {
							if (lastFit >= 0) {
								pos = lastFit;
								if (ch == 32 && measured - wordWidth < fullWidth)
									breakAfter = true;
								break;
							}
							if (available < fullWidth && measured < fullWidth) {
								pos = wordStart;
								lineDone = true;
								break;
							}
							// A word wider than the full line is split by characters: pos grows
							// until the measured prefix reaches available, and fitWidth keeps the
							// last width below it. If not even one character fits, the line ends
							// when that character would fit on a full line; otherwise one
							// character is taken anyway, so the layout keeps moving forward.
							pos = wordStart + 1;
							int partWidth;
							int fitWidth = partWidth = GameScreen.measureText(fontId, text.substring(wordStart, pos));
							for (; partWidth < available; partWidth = GameScreen.measureText(fontId, text.substring(wordStart, pos))) {
								pos++;
								fitWidth = partWidth;
							}
							wordWidth = fitWidth;
							if (wordStart == --pos) {
								if (partWidth < fullWidth) {
									lineDone = true;
									break;
								}
								pos++;
								wordWidth = GameScreen.measureText(fontId, text.substring(wordStart, pos));
							}
							break;
						}
						lastFit = pos;
						wordWidth = measured;
						// A delimiter other than a space ends the group; trailing spaces are cut
						// off and the width is measured again without them.
						if (ch != 32) {
							for (; text.charAt(pos - 1) == ' '; pos--) {
							}
							wordWidth = pos > wordStart ? GameScreen.measureText(fontId, text.substring(wordStart, pos)) : 0;
							break;
						}
					}
				}
				if (!lineDone) {
					itemX = penX;
					lineEndX = penX += wordWidth;
					MainCanvas.wordTable[textOpCount++] = (short) wordStart;
					MainCanvas.wordTable[textOpCount++] = (short) (pos - wordStart);
					MainCanvas.wordTable[textOpCount++] = (short) itemX;
					MainCanvas.wordTable[textOpCount++] = (short) lineY;
					MainCanvas.wordTable[textOpCount++] = (short) wordWidth;
					MainCanvas.wordTable[textOpCount++] = (short) lineH;
					if (breakAfter)
						lineDone = true;
					if (rowHeight < lineH)
						rowHeight = lineH;
				}
				break;
			}
			}
			if (pos == len)
				lineDone = true;
			// Closes the current alignment segment. Right and centred segments are shifted by the
			// free space rightEdge - lineEndX, which is halved and rounded up for centre:
			// rightEdge 100 and lineEndX 70 give a shift of 30, or 15 when centred. Markers
			// (negative) are skipped one short at a time, and word operations six at a time.
			if (alignChanged || lineDone) {
				if (MainCanvas.widestLine < penX)
					MainCanvas.widestLine = penX;
				if (textAlign != 0) {
					int shift = rightEdge - lineEndX;
					if (textAlign == 2)
						shift = (shift + 1) / 2;
					while (hAlignTextOp < textOpCount) {
						if (MainCanvas.wordTable[hAlignTextOp] >= 0) {
							MainCanvas.wordTable[hAlignTextOp + 2] += shift;
							hAlignTextOp += 6;
							continue;
						}
						hAlignTextOp++;
					}
					for (; hAlignLineOp < lineOpIdx; hAlignLineOp += 4)
						MainCanvas.iconTable[hAlignLineOp + 1] += shift;

					// After a right-aligned segment the pen goes back to the segment's start, and
					// rightEdge stops where the shifted text begins, so later text on the same
					// line stays to its left.
					if (textAlign == 1) {
						MainCanvas.widestLine = rightEdge;
						penX = lineStartX;
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						penX = lineEndX;
					} else {
						penX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignTextOp = textOpCount;
					hAlignLineOp = lineOpIdx;
				}
				lineStartX = penX;
				alignChanged = false;
				textAlign = nextAlign;
			}
			// Ends the row. Each operation added since the last row is centred vertically in
			// rowHeight, so a 12-high word in a 16-high row moves down 2. Then lineY grows by
			// rowHeight, and the margins go back to full width once lineY is past a float's
			// bottom.
			if (lineDone) {
				while (vAlignTextOp < textOpCount) {
					if (MainCanvas.wordTable[vAlignTextOp] >= 0) {
						MainCanvas.wordTable[vAlignTextOp + 3] += (rowHeight - MainCanvas.wordTable[vAlignTextOp + 5]) / 2;
						vAlignTextOp += 6;
						continue;
					}
					vAlignTextOp++;
				}
				for (; vAlignLineOp < lineOpIdx; vAlignLineOp += 4)
					MainCanvas.iconTable[vAlignLineOp + 2] += (rowHeight - MainCanvas.iconTable[vAlignLineOp + 3]) / 2;

				lineY += rowHeight;
				rowHeight = lineH;
				if (lineY > imageBottom) {
					penX = 0;
					rightEdge = maxWidth;
					leftMargin = 0;
					rightMargin = maxWidth;
				} else {
					penX = leftMargin;
					rightEdge = rightMargin;
				}
				lineStartX = penX;
				lineEndX = penX;
				MainCanvas.lineBreakY[breakIdx] = (short) lineY;
				breakIdx++;
			}
		}
		// A float taller than the remaining text gets extra breaks, one every lineH, until lineY
		// passes its bottom, so the whole image lies within totalHeight.
		while (lineY <= imageBottom) {
			lineY += lineH;
			MainCanvas.lineBreakY[breakIdx] = (short) lineY;
			breakIdx++;
		}
		MainCanvas.totalHeight = lineY;
		MainCanvas.opCount = textOpCount;
		MainCanvas.iconOpCount = lineOpIdx;
		MainCanvas.breakCount = breakIdx;

		// scrollStopCount ends as the first break index from which the rest of the text fits in
		// maxHeight. Scrolling uses it as its limit.
		while (breakIdx > 1) {
			// Example with breaks 0, 12, 24, 36 and maxHeight 20: breakIdx 3 tests lineBreakY[2] =
			// 24 and leaves 12 pixels; breakIdx 2 tests 12 and leaves 24, which is too much, so
			// the count ends at 3. When all of the text fits, the loop ends at 1.
			breakIdx--;
			if (MainCanvas.lineBreakY[MainCanvas.breakCount - 1] - MainCanvas.lineBreakY[breakIdx - 1] > maxHeight) {
				breakIdx++;
				break;
			}
		}

		MainCanvas.scrollStopCount = breakIdx;
		MainCanvas.textReady = true;
		MainCanvas.busy = false;
	}
	
	// Packed size of an inline image: width in the high half, height in the low half.
	private static int getTagSize(int id) {
		switch (id) {
		case 44:
		case 45:
		case 46:
		case 47:
			return 1245202;
		case 48:
		case 49:
		case 50:
		case 51:
			return 1114126;
		case 52:
		case 53:
		case 54:
		case 55:
			return 1048592;
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
			return 1114129;
		case 64:
		case 65:
		case 66:
		case 67:
			return 786440;
		case 68:
			return 327689;
		case 69:
			return 786442;
		case 70:
			return 786442;
		case 71:
			return 2097169;
		case 93:
		case 94:
		case 95:
		case 96:
			return 1179669;
		case 144:
			return 2162715;
		case 145:
			return 2162715;
		case 146:
			return 2162715;
		case 147:
			return 2162715;
		case 148:
		case 149:
			return 2162715;
		// Id 4096 is sized at run time: iconWidth wide and 5 high. Ids not listed get the same
		// size as ids 52 to 55.
		case 4096:
			return MainCanvas.iconWidth << 16 | 5;
		default:
			return 1048592;
		}
	}
	
	/**
	 * Sign-extends the low 16 bits and ignores the higher ones: 0x7FFF stays 32767, 0x8000 gives
	 * -32768 and 0xFFFF gives -1.
	 */
	public static int toSignedShort(int value) {
		int low = 0xffff & value;
		if ((low & 32768) != 0) {
			low -= 65536;
		}
		return low;
	}
	
	
	/**
	 * Both edges count as inside, so a box at bx 10 with width 5 accepts x from 10 to 15, one
	 * pixel more than its width.
	 */
	public static boolean containsPoint(int x, int y, int bx, int by, int bwidth, int bheight) {
		if (bx <= x && x <= bx + bwidth && by <= y && y <= by + bheight) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whatever wrapLines gives for the text in a 112-wide area at the origin with both
	 * trailing options off; paintX and paintY do not affect the result.
	 */
	public static int measureWrappedHeight(int flags, String text, int paintX, int paintY) {
		return GameScreen.wrapLines(flags, text, 0, 0, 112, 0, false, false);
	}

	/**
	 * Always draws with anchor 33, which is HCENTER | BOTTOM in MIDP Graphics, whatever anchor is
	 * passed.
	 */
	public static void drawTextAnchored(int fontId, String text, int x, int y, int anchor) {
		drawStyledText(fontId, text, x, y, 33);
	}
	
	/**
	 * Draws a box from one corner sprite, one edge sprite and an optional fill. The corners use
	 * anchors 20, 24, 36 and 40 (TOP or BOTTOM combined with LEFT or RIGHT), so each sits inside
	 * its own corner of the box. Edges are tiled between the corners under a clip that keeps them
	 * off the corners. saveBounds is called once, and each clip is undone with restoreSavedClip
	 * before the next one is set.
	 */
	public static void drawFrame(int x, int y, int width, int height, int cornerImage, int edgeImage, int fillImage) {
		int frameW = GameEngine.frameWidth(cornerImage);
		int frameH = GameEngine.frameHeight(cornerImage);
		GameScreen.drawSprite(cornerImage, x, y, 20, 0);
		GameScreen.drawSprite(cornerImage, x + width, y, 24, 1);
		GameScreen.drawSprite(cornerImage, x, y + height, 36, 3);
		GameScreen.drawSprite(cornerImage, x + width, y + height, 40, 2);
		GameScreen.saveBounds();
		GameEngine.setClipRegion(x + frameW, y, width - (frameW << 1), height);
		for (int i = x + frameW; i < x + width - frameW; i += GameEngine.frameWidth(edgeImage)) {
			GameScreen.drawSprite(edgeImage, i, y, 20, 0);
			GameScreen.drawSprite(edgeImage, i, y + height, 36, 2);
		}
		GameHelper.restoreSavedClip();
		GameEngine.setClipRegion(x, y + frameH, width, height - frameH * 2);
		for (int j = y + frameH; j < y + height - frameH; j += GameEngine.frameHeight(edgeImage)) {
			GameScreen.drawSprite(edgeImage, x, j, 20, 3);
			GameScreen.drawSprite(edgeImage, x + width, j, 24, 1);
		}
		// The fill is skipped when fillImage is -1 or the box is no taller than two corner
		// heights.
		if (fillImage != -1 && height > frameH << 1) {
			GameHelper.restoreSavedClip();
			GameEngine.setClipRegion(x + frameW, y + frameH, width - (frameW << 1), height - (frameH << 1));
			// The fill steps by the edge sprite's size rather than the fill sprite's, and its
			// loops run past the box; the clip cuts off the overshoot.
			for (int j = y + frameH; j < y + frameH + height; j += GameEngine.frameHeight(edgeImage)) {
				for (int i = x + frameW; i < x + frameW + width; i += GameEngine.frameWidth(edgeImage)) {
					GameScreen.drawSprite(fillImage, i, j, 20, 0);
				}
			}
		}
		GameHelper.restoreSavedClip();
	}
	
	/**
	 * Puts a new unit in the first empty one of the three rows and returns that row, or -1 when
	 * all three are taken. Any nonzero kind is stored as 1.
	 */
	public static int spawnUnitIndex(int type, int kind, int x, int y) {
		int slot = -1;
		for (int i = 0; i < 3; i++) {
			if (GameLogic.isNullEntry(i)) {
				slot = i;
				break;
			}
		}
		if (slot == -1) {
			return -1;
		}
		int kindFlag = kind;
		if (kind != 0) {
			kindFlag = 1;
		}
		// Header bits: the type goes in bits 25..29, the kind in bits 20..24, and a 6-bit counter
		// goes in bits 14..19, wrapping after 64 spawns.
		int header = 0 | type << 25 | (kindFlag & 0x1f) << 20 | (MainCanvas.spawnCounter++ & 0x3f) << 14;
		int param = GameUtil.getStatValue(type, 8);
		int amount;
		// Example: param (5 << 16) | 9 = 327689 gives low 5 and range 4, so amount is 5 +
		// randomNonNegative() % 5. Values up to 1000 are used as they are.
		if (param > 1000) {
			// a packed min/max range picks a random value within it
			int low = toSignedShort(param >> 16);
			int range = toSignedShort(param & 0xffff) - low;
			amount = range == 0 ? low : low + GameEngine.randomNonNegative() % (range + 1);
		} else {
			amount = param;
		}
		// The third value is 20 * stat 1 scaled by stat 0 * 10 percent, so stat 0 = 5 and stat 1 =
		// 3 give 60 * 50 / 100 = 30.
		int percent = GameUtil.getStatValue(type, 0) * 10;
		int scaled = 20 * GameUtil.getStatValue(type, 1);
		GameHelper.setRowData(slot, header, amount, scaled * percent / 100, GameUtil.getStatValue(type, 0) * 10,
				GameUtil.getStatValue(type, 2), 2000, x, y, 0, 0);
		return slot;
	}
	
	/**
	 * Starts a new day: the day clock and the start flag go back to 0, and the intro message is
	 * over, so its timer stops.
	 */
	public static void resetDay() {
		MainCanvas.dayClock = 0;
		MainCanvas.started = false;
		MainCanvas.introShown = false;
		MainCanvas.messageTimer = 0;
	}

	/**
	 * Runs once when play starts: the first random event is scheduled 12000 to 18999 time units
	 * ahead, like the ones after it.
	 */
	public static void startLevel() {
		MainCanvas.eventTimer = 12000 + GameEngine.randomNonNegative() % 7000;
	}
	
	/**
	 * Tiles sprite type over the rectangle, passing 0 as drawSprite's last argument.
	 */
	public static void drawTiledArea(int type, int x, int y, int width, int height) {
		drawTiledBorderInternal(type, x, y, width, height, 0, 0);
	}

	/**
	 * Always tiles sprite 3, since type is not passed on; align becomes drawSprite's last
	 * argument.
	 */
	public static void drawTiledBackground(int type, int x, int y, int width, int height, int align) {
		drawTiledBorderInternal(3, x, y, width, height, align, 0);
	}
	
	/**
	 * Saves the clip fields, clips to the rectangle and tiles the sprite from the top-left corner
	 * with anchor 20 (TOP | LEFT) in steps of its frame size, so tiles at the edges are cut by the
	 * clip; then the old clip is restored. wOffset is toSignedShort(0), which is 0, so the tiles
	 * do not overlap. A zero frame width or height would keep the loops from advancing.
	 */
	private static void drawTiledBorderInternal(int type, int x, int y, int width, int height, int align, int unused) {

		int oldClipX = MainCanvas.clipX;
		int oldClipY = MainCanvas.clipY;
		int oldClipWidth = MainCanvas.clipWidth;
		int oldClipHeight = MainCanvas.clipHeight;
		int wOffset = toSignedShort(0);
		GameUtil.setClipRect(x, y, width, height);
		int imgWidth = GameEngine.frameWidth(type);
		int imgHeight = GameEngine.frameHeight(type);
		for (int tileX = x; tileX < x + width; tileX += imgWidth - wOffset) {
			for (int tileY = y; tileY < y + height; tileY += imgHeight) {
				GameScreen.drawSprite(type, tileX, tileY, 20, align);
			}
		}
		GameUtil.setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	/**
	 * Appends to a queue of fixed size 10. When the queue is full, the event is dropped without
	 * notice.
	 */
	public static void enqueueEvent(int code, int value) {
		if (MainCanvas.queueSize != 10) {
			MainCanvas.queueIds[MainCanvas.queueSize] = code;
			MainCanvas.queueValues[MainCanvas.queueSize++] = value;
		}
	}

	/**
	 * Removes the oldest event and returns its code, or -1 when the queue is empty. All ten
	 * entries shift forward, and the freed last entry becomes -500 and 0. Only the code is
	 * returned, so a caller that needs the value must read queueValues[0] before calling, because
	 * the shift overwrites it.
	 */
	public static int dequeueEvent() {
		if (MainCanvas.queueSize != 0) {
			int id = MainCanvas.queueIds[0];
			for (int i = 1; i < 10; i++) {
				MainCanvas.queueIds[i - 1] = MainCanvas.queueIds[i];
				MainCanvas.queueValues[i - 1] = MainCanvas.queueValues[i];
			}

			MainCanvas.queueIds[9] = -500;
			MainCanvas.queueValues[9] = 0;
			MainCanvas.queueSize--;
			return id;
		} else {
			return -1;
		}
	}
	
	/**
	 * Each slot owns 4 consecutive shortRects entries, and -500 marks them empty.
	 */
	private static void clearRect(int index) {
		index <<= 2;
		for (int i = 0; i < 4; i++)
			MainCanvas.shortRects[index + i] = -500;

	}
	
	
	public static byte getUpgradeLevel(int id) {
		return MainCanvas.upgradeLevels[id];
	}
	
	
	/**
	 * Only ids 0 and 4 are backed by data, which is read as ints at those same offsets; every
	 * other id gives 0.
	 */
	public static int getSlotValue(int id) {
		if (id == 0) {
			return GameLogic.readInt(0);
		}
		if (id == 4) {
			return GameLogic.readInt(4);
		}
		return 0;
	}
	
	/**
	 * The kind sits in bits 24..27, and only odd kinds stack: (slot - 1) is added, shifted left by
	 * kind * 3 bits, and the kind goes up by one. Base 0x01000000 with slot 3 gives 0x02000010.
	 * Even kinds return -1.
	 */
	public static int getStackedValue(int base, int slot) {
		int kind = base >> 24 & 0xf;
		if (kind % 2 == 1) {
			return base + ((slot - 1) << kind * 3) + 0x1000000;
		}
		return -1;
	}
	
	/**
	 * Draws only for values whose top 4 bits are 4. Bits 0..5 give the number of marks and bits
	 * 6..11 the layout size. Sizes 1, 3, 4, 5 and 6 have layouts with a top row at y - 4 and a
	 * bottom row at y, and other sizes draw nothing. The last argument to drawCircleAt varies with
	 * the layout. Size 1 draws only when exactly one mark is set.
	 */
	public static void drawRankMarks(int base, int x, int y) {

		if ((base >> 28 & 0xf) != 4) {
			return;
		}

		int marks = base & 0x3f;
		int positions = base >> 6 & 0x3f;
		if (positions == 1) {
			if (marks == 1) {
				GameScreen.drawCircleAt(x, y - 4, 100);
			}

		} else if (positions == 3) {
			if (marks >= 1) {
				GameScreen.drawCircleAt(x - 2, y - 4, 100);
			}

			if (marks >= 2) {
				GameScreen.drawCircleAt(x + 2, y - 4, 100);
			}

			if (marks >= 3) {
				GameScreen.drawCircleAt(x, y, 100);
			}
		} else if (positions == 4) {
			if (marks >= 1) {
				GameScreen.drawCircleAt(x - 2, y - 4, 85);
			}

			if (marks >= 2) {
				GameScreen.drawCircleAt(x + 2, y - 4, 85);
			}

			if (marks >= 3) {
				GameScreen.drawCircleAt(x - 2, y, 100);
			}

			if (marks >= 4) {
				GameScreen.drawCircleAt(x + 2, y, 100);
			}
		} else if (positions == 5) {
			if (marks >= 1) {
				GameScreen.drawCircleAt(x - 2, y - 4, 70);
			}

			if (marks >= 2) {
				GameScreen.drawCircleAt(x + 2, y - 4, 70);
			}

			if (marks >= 3) {
				GameScreen.drawCircleAt(x, y - 4, 70);
			}

			if (marks >= 4) {
				GameScreen.drawCircleAt(x - 2, y, 100);
			}

			if (marks >= 5) {
				GameScreen.drawCircleAt(x + 2, y, 100);
			}
		} else if (positions == 6) {
			if (marks >= 1) {
				GameScreen.drawCircleAt(x - 2, y - 4, 70);
			}

			if (marks >= 2) {
				GameScreen.drawCircleAt(x + 2, y - 4, 70);
			}

			if (marks >= 3) {
				GameScreen.drawCircleAt(x, y - 4, 70);
			}

			if (marks >= 4) {
				GameScreen.drawCircleAt(x - 2, y, 85);
			}

			if (marks >= 5) {
				GameScreen.drawCircleAt(x + 2, y, 85);
			}

			if (marks >= 6) {
				GameScreen.drawCircleAt(x, y, 85);
			}
		}
	}
	
	/**
	 * The value is the cost of fields 7 and 8, or 0 for type 3 or field 13 for type 18, plus field
	 * 1 times the multiplier level / 20 + 1. The ratio is capped at 99, so 100 gives a multiplier
	 * of 5 rather than 6, and 45 gives 3.
	 */
	public static int computeUnitValue(int unit) {
		int value = GameUtil.computeCost(GameUtil.getMatrixValue(unit, 7)) + GameUtil.computeCost(GameUtil.getMatrixValue(unit, 8));
		int type = GameUtil.getMatrixValue(unit, 0) >> 25 & 0x1f;
		if (type == 3) {
			value = 0;
		} else if (type == 18) {
			value = GameUtil.getMatrixValue(unit, 13);
		}
		int level = GameUtil.computeRatio(unit);
		if (level == 100) {
			level = 99;
		}
		return value + (level / 20 + 1) * GameUtil.getMatrixValue(unit, 1);
	}
	
	/**
	 * Advances one unit's timers by elapsed. Field 0 packs the type in bits 25..29 and a state
	 * byte in bits 6..13; the low 5 bits of that byte are the state, and its bits 5..6 are a flag
	 * pair. The gauge in field 2 drains toward 0 unless the state is 3 or 4, the type is 3, the
	 * type is 19 on screen 2, or another row holds a type 6 unit.
	 */
	public static void updateUnitTimers(int unit, int elapsed) {
		int gauge = GameUtil.getMatrixValue(unit, 2);
		int type = GameUtil.getMatrixValue(unit, 0) >> 25 & 0x1f;
		int remaining = gauge - elapsed;
		if (remaining < 0) {
			remaining = 0;
		}
		boolean drain = true;
		if ((GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & 0x1f) == 4 || (GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & 0x1f) == 3) {
			drain = false;
		}
		if (MainCanvas.screenId == 2 && (GameUtil.getMatrixValue(unit, 0) >> 25 & 0x1f) == 19) {
			drain = false;
		}
		boolean pausedByOther = false;
		for (int other = 0; other < 3; other++) {
			if (other != unit && (GameUtil.getMatrixValue(other, 0) >> 25 & 0x1f) == 6) {
				pausedByOther = true;
			}
		}
		if (pausedByOther) {
			drain = false;
		}
		if (type == 3) {
			drain = false;
		}
		// While the flag pair is set, field 10 counts up even when draining is off. At 6000 the
		// flags are cleared and field 10 starts again, and no other timer runs.
		if (((GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff) >> 5 & 3) != 0) {
			if (drain) {
				GameLogic.setTableValue(unit, 2, remaining);
			}
			GameLogic.setTableValue(unit, 10, GameUtil.getMatrixValue(unit, 10) + elapsed);
			if (GameUtil.getMatrixValue(unit, 10) >= 6000) {
				GameEngine.setCellFlags(unit, GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & ~0x60);
				GameLogic.setTableValue(unit, 10, 0);
			}
			return;
		}
		// Without the flag pair, field 10 counts only while the gauge drains.
		if (drain) {
			GameLogic.setTableValue(unit, 2, remaining);
			GameLogic.setTableValue(unit, 10, GameUtil.getMatrixValue(unit, 10) + elapsed);
		}
		// States 1, 3 and 5 count down the high half of fields 4, 5 and 6 respectively, stopping
		// at 0 and keeping the low half. State 3 does this even though its gauge does not drain.
		if ((GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & 0x1f) == 1) {
			int packed = GameUtil.getMatrixValue(unit, 4);
			int left = toSignedShort(packed >> 16) - elapsed;
			if (left < 0) {
				left = 0;
			}
			GameLogic.setTableValue(unit, 4, left << 16 & ~0xffff | toSignedShort(packed & 0xffff) & 0xffff);
		}
		if ((GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & 0x1f) == 3) {
			int packed = GameUtil.getMatrixValue(unit, 5);
			int left = toSignedShort(packed >> 16) - elapsed;
			if (left < 0) {
				left = 0;
			}
			GameLogic.setTableValue(unit, 5, left << 16 & ~0xffff | toSignedShort(packed & 0xffff) & 0xffff);
		}
		if ((GameUtil.getMatrixValue(unit, 0) >> 6 & 0xff & 0x1f) == 5) {
			int packed = GameUtil.getMatrixValue(unit, 6);
			int left = toSignedShort(packed >> 16) - elapsed;
			if (left < 0) {
				left = 0;
			}
			GameLogic.setTableValue(unit, 6, left << 16 & ~0xffff | toSignedShort(packed & 0xffff) & 0xffff);
		}
		int timer = GameUtil.getMatrixValue(unit, 11);
		// Field 11 runs only when bits 24..29 are nonzero. When its count in bits 12..23 times 100
		// divided by its total in bits 0..11 comes to exactly 100, the field resets to 0. The
		// total must be nonzero for the division.
		if ((timer >> 24 & 0x3f) != 0) {
			int advanced = GameLogic.addClamped(timer, elapsed);
			if ((advanced >> 12 & 0xfff) * 100 / (advanced & 0xfff) == 100) {
				advanced = 0;
			}
			GameLogic.setTableValue(unit, 11, advanced);
		}
		if (type == 8) {
			int counter = GameUtil.getMatrixValue(unit, 13);
			if (counter > 0) {
				int rest = counter - elapsed;
				if (rest <= 0) {
					// When the countdown ends, the unit passes itself to the first eligible
					// type 8 unit with a lower serial and is removed. If none qualifies, the
					// counter stays as it was.
					int serial = GameUtil.getMatrixValue(unit, 0) >> 14 & 0x3f;
					for (int other = 0; other < 3; other++) {
						if (other != unit && !GameLogic.isNullEntry(other) && (GameUtil.getMatrixValue(other, 0) >> 14 & 0x3f) < serial
								&& (GameUtil.getMatrixValue(other, 0) >> 25 & 0x1f) == 8
								&& ((GameUtil.getMatrixValue(other, 0) >> 6 & 0xff) >> 5 & 3) == 0
								&& ((GameUtil.getMatrixValue(other, 0) >> 6 & 0xff & 0x1f) == 0
										|| (GameUtil.getMatrixValue(other, 0) >> 6 & 0xff & 0x1f) == 1
										|| (GameUtil.getMatrixValue(other, 0) >> 6 & 0xff & 0x1f) == 2)
								&& (GameUtil.getMatrixValue(other, 0) >> 20 & 0x1f) == 0) {
							GameLogic.setTableValue(other, 8, GameUtil.getMatrixValue(unit, 7));
							GameLogic.setTableValue(other, 0, GameUtil.getMatrixValue(other, 0) & 0xfe0fffff | (GameUtil.getMatrixValue(unit, 0) >> 25 & 0x1f) << 20);
							GameLogic.setTableValue(other, 9, toSignedShort(GameUtil.getMatrixValue(other, 9) >> 16) << 16 & ~0xffff);
							GameEngine.clearRow(unit);
							GameScreen.startCustomerAnim(other, 7);
							return;
						}
					}
					return;
				}
				GameLogic.setTableValue(unit, 13, rest);
			}
			return;
		}
		int counter;
		// Types 9 and 16 count field 13 down to 0 and stay there.
		if ((type == 9 || type == 16) && (counter = GameUtil.getMatrixValue(unit, 13)) > 0) {
			int rest = counter - elapsed;
			if (rest <= 0) {
				rest = 0;
			}
			GameLogic.setTableValue(unit, 13, rest);
		}
	}
	
	/**
	 * Fills the box in the normal colour, or in the highlight colour for states 1 and 2. Then it
	 * outlines the box in black and centres the sprite with anchor 3 (HCENTER | VCENTER). drawRect
	 * covers width + 1 by height + 1 pixels, one more than the fill.
	 */
	public static void drawItemBox(int image, int x, int y, int width, int height, int state) {
		MainCanvas.paintGraphics.setColor(13039360);
		if (state != 5 && (state == 2 || state == 1)) {
			MainCanvas.paintGraphics.setColor(16765440);
		}
		MainCanvas.paintGraphics.fillRect(x, y, width, height);
		MainCanvas.paintGraphics.setColor(0);
		MainCanvas.paintGraphics.drawRect(x, y, width, height);
		GameScreen.drawSprite(image, x + (width >> 1), y + (height >> 1), 3, 0);
	}
	
	/**
	 * Turns a MIDP anchor in opts into the top-left corner of a 16x16 node. BOTTOM moves it up 16,
	 * VCENTER up 8, RIGHT left 16 and HCENTER left 8, each only when it is the one vertical or
	 * horizontal bit set. HCENTER | VCENTER (3) at 50, 50 gives 42, 42. The node gets an empty
	 * label and loses flag 128, so removeObject's focus search passes over it.
	 */
	public static int placeIcon(int parent, int imageId, int x, int y, int opts, boolean flag) {

		if ((opts & 0x32) == 32) {
			y -= 16;
		}
		if ((opts & 0xd) == 8) {
			x -= 16;
		}
		if ((opts & 0x32) == 2) {
			y -= 8;
		}
		if ((opts & 0xd) == 1) {
			x -= 8;
		}
		int height = 16;
		int width = 16;
		int objectId = createLabeledNode(parent, 0, "", x, y, width, height);
		GameUtil.clearBits(objectId, 128);
		return objectId;
	}
	
	
	/**
	 * Runs the pending command once. Commands 75 and 76 clear soundFlag and open state 1 or 4,
	 * commands 3 and 83 clear the pending state, and anything else does nothing. pendingCommand is
	 * reset to -1 in every case.
	 */
	public static void processPendingAction() {
		switch (MainCanvas.pendingCommand) {
		case 75:
			MainCanvas.soundFlag = false;
			GameLogic.openState(1);
			break;

		case 76:
			MainCanvas.soundFlag = false;
			GameLogic.openState(4);
			break;

		case 3:
		case 83:
			GameHelper.clearPending();
			break;
		}
		MainCanvas.pendingCommand = -1;
	}
	
	/**
	 * softKeySlots holds six ints per slot; drawSlotIcon reads field 0 as the kind and field 1 as
	 * the icon.
	 */
	public static int getSlotTableValue(int slot, int field) {
		return MainCanvas.softKeySlots[slot * 6 + field];
	}
	
	/**
	 * Icons 16 and 88 draw sprite 63 with overlay 65 or 64, centred at (x + 8, y + 9) and moved
	 * one pixel down and right when state is 2. Any other icon draws nothing for kinds 2 and 3,
	 * and a 16x16 item box otherwise.
	 */
	public static void drawSlotIcon(int slot, int x, int y, int width, int height, int state) {
		int icon = getSlotTableValue(slot, 1);
		int kind = getSlotTableValue(slot, 0);
		switch (icon) {
		case 16:
		case 88: {
			if (state == 2) {
				x++;
				y++;
			}
			int iconY = y + 16 - 14;
			int iconX = x + 8 - 7;
			int overlay = 65;
			if (icon == 88) {
				overlay = 64;
			}
			GameScreen.drawSprite(63, iconX + 7, iconY + 7, 3, 0);
			GameScreen.drawSprite(overlay, iconX + 7, iconY + 7, 3, 0);
			return;
		}
		default:
			if (kind == 2) {
				return;
			}
			if (kind == 3) {
				return;
			}
			drawItemBox(GameHelper.getItemWeight(icon), x, y, 16, 16, state);
			return;
		}
	}
	
	/**
	 * Closes the menu, scrolls it back to 0 and calls setPendingCommand(0, true).
	 */
	public static void resetMenu() {
		MainCanvas.menuActive = false;
		MainCanvas.menuScroll = 0;
		GameScreen.setPendingCommand(0, true);
	}
	
	/**
	 * Rebuilds the UI tree and opens screen as a window under node 1. Tile values 0 and 5 get menu
	 * entries, 1 and 4 get a titled message box, and other values get only the window. Afterwards
	 * the window is laid out, its attributes 14 and 17 are set, the soft keys get their labels,
	 * and initDone becomes 1.
	 */
	public static void openMenuScreen(int screen) {
		initAll();
		if (screen == 0) {
			int top;
			// Screen 0 centres a list of countOpenNeighbours + 1 rows, each as high as font 1024
			// plus 10, around y 80, but keeps top at least twice the height of font 1025. With 3
			// neighbours and heights 10 and 12, top = 80 - 40 + 12 = 52, so the window starts at
			// 69 and is 160 - 52 - 35 = 73 high.
			if ((top = 80 - (((GameScreen.countOpenNeighbours(screen) + 1) * (GameUtil.getFontHeight(1024) + 6 + 4)) >> 1)
					+ GameUtil.getFontHeight(1025)) - (GameUtil.getFontHeight(1025) << 1) < 0) {
				top = GameUtil.getFontHeight(1025) << 1;
			}
			MainCanvas.menuTop = top;
			MainCanvas.menuWindow = GameHelper.createBox(1, 0, 0, top + 17, 128, 160 - top - 17 - 18, true);
		} else {
			MainCanvas.menuWindow = GameHelper.createBox(1, 0, 0, 0, 128, 160, true);
		}
		if (GameHelper.getTileValue(screen) != 0 && GameHelper.getTileValue(screen) != 5) {
			if (GameHelper.getTileValue(screen) == 1 || GameHelper.getTileValue(screen) == 4) {
				MainCanvas.boxX = 16;
				MainCanvas.boxY = 30;
				MainCanvas.boxW = 96;
				MainCanvas.boxH = 120;
				// A title wider than the box minus 16 widens the box around x 64; if the box would
				// then be wider than 128, it is clamped to the full width.
				if (GameScreen.measureText(1025, MainCanvas.texts[MainCanvas.titleTextId]) + 16 > MainCanvas.boxW) {
					MainCanvas.boxW = GameScreen.measureText(1025, MainCanvas.texts[MainCanvas.titleTextId]) + 16;
					MainCanvas.boxX = 64 - (MainCanvas.boxW >> 1);
				}
				if (MainCanvas.boxX < 0) {
					MainCanvas.boxX = 0;
					MainCanvas.boxW = 128;
				}
				int titleHeight = GameScreen.wrapLines(1025, MainCanvas.texts[MainCanvas.titleTextId], 0, 0, MainCanvas.boxW, 0, true, false);
				int textX = MainCanvas.boxX + 4;
				int textY = MainCanvas.boxY + titleHeight;
				int textWidth = MainCanvas.boxW - 8;
				int textHeight = MainCanvas.boxH - titleHeight - 10;
				String message = MainCanvas.pendingText;
				if (screen == 3) {
					message = GameLogic.replacePlaceholder(message, MainCanvas.texts[21], 1);
				}
				GameScreen.layoutTextBox(0, message, textX, textY, textWidth, textHeight, 0, 0, 8, true);
				GameScreen.setPendingCommand(-1, true);
			}
		} else {
			GameHelper.buildMenuEntries(screen);
		}
		GameUtil.layoutNode(MainCanvas.menuWindow, 0);
		setAttribute(MainCanvas.menuWindow, 14, 10240);
		setAttribute(MainCanvas.menuWindow, 17, 64);
		// The left soft key is kept only when stateCode is not -1 and the screen is not 2; the
		// right one is cleared when there is no panel style.
		if (GameEngine.stateCode() != -1 && screen != 2) {
			GameEngine.stateCode();
		} else {
			MainCanvas.leftCommand = -1;
		}
		if (GameScreen.getPanelStyle() == -1) {
			MainCanvas.rightCommand = -1;
		}
		GameUtil.refreshDisplay();
		// The labels come from texts, indexed by stateCode and getPanelStyle. The right label is
		// set only for menu screens (tile value 0 or 5).
		if (GameEngine.stateCode() != -1) {
			MainCanvas.leftLabel = MainCanvas.texts[GameEngine.stateCode()];
			GameUtil.setPlayerSlot(false, 3, 83);
		}
		if (GameScreen.getPanelStyle() != -1 && (GameHelper.getTileValue(screen) == 0 || GameHelper.getTileValue(screen) == 5)) {
			MainCanvas.rightLabel = MainCanvas.texts[GameScreen.getPanelStyle()];
			GameUtil.setPlayerSlot(true, 3, 89);
			GameLogic.setFlagBit(0, false);
		}
		MainCanvas.initDone = 1;
	}
	
	
	/**
	 * Rebuilds an empty tree, refreshes the display and sets both soft keys.
	 */
	public static void reloadResources() {
		initAll();
		GameUtil.refreshDisplay();
		GameUtil.setPlayerSlot(false, 1, 15);
		GameUtil.setPlayerSlot(true, 1, 49);
	}
	
	/**
	 * True while events are queued or a target slot is set.
	 */
	public static boolean hasPendingWork() {
		if (MainCanvas.queueSize == 0 && MainCanvas.targetSlot == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the main loop to repaint the board on its next pass.
	 */
	public static void requestRedraw() {
		MainCanvas.syncPending = true;
	}

	/**
	 * When saveData[9] is 25 and unlock 3 is not yet set, it is set and saved, and the menu goes
	 * to state 1; in every other case it goes to state 8.
	 */
	public static void handleSelect() {
		if (MainCanvas.saveData[9] == 25 && !GameUtil.isUnlocked(3)) {
			GameUtil.unlock(3);
			GameUtil.saveLevel();
			GameHelper.setMenuState(1);
			return;
		}
		GameHelper.setMenuState(8);
	}
	
	/**
	 * Updates the touch rectangles in shortRects. In board mode 1 the upgrade level of station
	 * flag stationRecords[142] decides: level 0 removes rects 15 and 16, level 1 removes only 16,
	 * and the matching stationRecords entries become -1. Rows 0 to 2 get rect 18 + row, 27 pixels
	 * apart, while occupied and not in state 5; otherwise the rect is cleared and any selection on
	 * it is dropped. Rect 12 follows entry 3 in the same way.
	 */
	public static void updateButtons() {
		int id;
		if (MainCanvas.boardMode == 1) {
			int flagId = MainCanvas.stationRecords[142];
			byte state;
			if ((state = getUpgradeLevel(flagId)) == 0) {
				clearRect(15);
				MainCanvas.stationRecords[133] = -1;
				clearRect(16);
				MainCanvas.stationRecords[144] = -1;
			} else if (state == 1) {
				clearRect(16);
				MainCanvas.stationRecords[144] = -1;
			}
		}
		for (id = 0; id < 3; id++)
			if (!GameLogic.isNullEntry(id) && (GameUtil.getMatrixValue(id, 0) >> 6 & 0xff & 0x1f) != 5) {
				int buttonX = 0;
				int buttonY = 0;
				switch (id) {
				case 0:
					buttonX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 - 7;
					buttonY = MainCanvas.panelTop - 16 - 7 - 7;
					break;

				case 1:
					buttonX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 - 7;
					buttonY = MainCanvas.panelTop - 16 - 7 - 7;
					break;

				case 2:
					buttonX = 64 - (GameUtil.min(155, 128) >> 1) + 7 + 13 + 27 + 27 - 7;
					buttonY = MainCanvas.panelTop - 16 - 7 - 7;
					break;
				}
				GameLogic.setRect(id + 18, buttonX + 4 - 9, buttonY + 10 + 2, 18, 21);
			} else {
				clearRect(id + 18);
				if (MainCanvas.targetSlot == id + 18) {
					MainCanvas.targetSlot = -1;
					MainCanvas.targetParam = -1;
					MainCanvas.buttonPressed = false;
				}
			}
		if (GameLogic.isNullEntry(3)) {
			clearRect(12);
			if (MainCanvas.targetSlot == 12) {
				MainCanvas.targetSlot = -1;
				MainCanvas.targetParam = -1;
				MainCanvas.buttonPressed = false;
				return;
			}
		} else {
			GameLogic.setRect(12, 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 10 - 10, MainCanvas.panelTop + 47 - 3 - 22, 18, 21);
		}
	}
	
	
	/**
	 * Opens the choice panel of kind and fills choiceItems[0..3] and the cursor position from a
	 * station. Station records are 11 ints each: field 0 is a direction, field 1 a tile slot and
	 * field 10 an upgrade flag id. Kinds 1 to 3 use stations 0 to 2 and become 10 to 12 when
	 * rowIndex is nonzero and GameLogic.isKindOne(rowIndex) holds. Kinds 4 to 9 use stations 3 to
	 * 5, kinds 14 and 15 stations 7 and 8, kind 13 station 6 and kind 16 station 10.
	 */
	public static void refreshPanel(int kind, int rowIndex, int columnIndex) {
		GameScreen.startPanelSlide(false);
		MainCanvas.panelOpen = true;
		MainCanvas.panelKind = kind;
		if (kind == 1) {
			for (int k = 0; k < 4; k++) {
				MainCanvas.choiceItems[k] = 0x11000000 | MainCanvas.optionsLow[k] - 1;
			}
			int slot = MainCanvas.stationRecords[1];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 9 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + 25 + dy;
			if (rowIndex != 0 && GameLogic.isKindOne(rowIndex)) {
				MainCanvas.panelKind = 10;
			}
		} else if (MainCanvas.panelKind == 2) {
			for (int k = 0; k < 4; k++) {
				MainCanvas.choiceItems[k] = 0x11000000 | MainCanvas.optionsLow[k] - 1;
			}
			int slot = MainCanvas.stationRecords[12];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 9 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + 25 + dy;
			if (rowIndex != 0 && GameLogic.isKindOne(rowIndex)) {
				MainCanvas.panelKind = 11;
			}
		} else if (MainCanvas.panelKind == 3) {
			for (int k = 0; k < 4; k++) {
				MainCanvas.choiceItems[k] = 0x11000000 | MainCanvas.optionsLow[k] - 1;
			}
			int slot = MainCanvas.stationRecords[23];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 9 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + 25 + dy;
			if (rowIndex != 0 && GameLogic.isKindOne(rowIndex)) {
				MainCanvas.panelKind = 12;
			}
		} else if (MainCanvas.panelKind == 4 || MainCanvas.panelKind == 5 || MainCanvas.panelKind == 6) {
			for (int k = 0; k < 4; k++) {
				MainCanvas.choiceItems[k] = getStackedValue(rowIndex, MainCanvas.optionsMid[k]);
			}
			int row = 0;
			switch (MainCanvas.panelKind) {
			case 4:
				row = 3;
				break;

			case 5:
				row = 4;
				break;

			case 6:
				row = 5;
				break;

			default:
				break;
			}
			int slot = MainCanvas.stationRecords[row * 11 + 1];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 8 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + dy;
		} else if (MainCanvas.panelKind == 7 || MainCanvas.panelKind == 8 || MainCanvas.panelKind == 9) {
			MainCanvas.choiceItems[0] = 0;
			MainCanvas.choiceItems[1] = GameUtil.composeId(rowIndex, columnIndex);
			MainCanvas.choiceItems[2] = rowIndex;
			MainCanvas.choiceItems[3] = GameUtil.composeId(columnIndex, rowIndex);
			int row = 0;
			switch (MainCanvas.panelKind) {
			case 7:
				row = 3;
				break;

			case 8:
				row = 4;
				break;

			case 9:
				row = 5;
				break;

			default:
				break;
			}
			int slot = MainCanvas.stationRecords[row * 11 + 1];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 8 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + dy;
		} else if (MainCanvas.panelKind == 14 || MainCanvas.panelKind == 15) {
			int itemOffset = MainCanvas.panelKind == 15 ? 4 : 0;
			int row = 0;
			switch (MainCanvas.panelKind) {
			case 14:
				row = 7;
				break;

			case 15:
				row = 8;
				break;

			default:
				break;
			}
			int flagId = MainCanvas.stationRecords[row * 11 + 10];
			byte count;
			// Upgrade level 1 leaves choiceItems as they were. Levels 2 and 3 fill two or three
			// items and put 0 in the unused places, and any other level fills all four. Kind 15
			// numbers its items from 5 instead of 1.
			if ((count = getUpgradeLevel(flagId)) == 1) {
				;
			} else if (count == 2) {
				MainCanvas.choiceItems[0] = 0;
				MainCanvas.choiceItems[1] = GameLogic.encodeRef(rowIndex, 1 + itemOffset);
				MainCanvas.choiceItems[2] = 0;
				MainCanvas.choiceItems[3] = GameLogic.encodeRef(rowIndex, 2 + itemOffset);
			} else if (count == 3) {
				MainCanvas.choiceItems[0] = 0;
				MainCanvas.choiceItems[1] = GameLogic.encodeRef(rowIndex, 1 + itemOffset);
				MainCanvas.choiceItems[2] = GameLogic.encodeRef(rowIndex, 2 + itemOffset);
				MainCanvas.choiceItems[3] = GameLogic.encodeRef(rowIndex, 3 + itemOffset);
			} else {
				for (int k = 0; k < 4; k++) {
					MainCanvas.choiceItems[k] = GameLogic.encodeRef(rowIndex, k + 1 + itemOffset);
				}
			}
			int slot = MainCanvas.stationRecords[row * 11 + 1];
			int offset = GameLogic.getIconOffset(slot);
			int dx = toSignedShort(offset >> 16);
			int dy = toSignedShort(offset & 0xffff);
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 9 + dx;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + dy;
		} else if (MainCanvas.panelKind == 13) {
			int flagId = MainCanvas.stationRecords[76];
			byte count;
			if ((count = getUpgradeLevel(flagId)) == 1) {
				;
			} else if (count == 2) {
				MainCanvas.choiceItems[0] = 0;
				MainCanvas.choiceItems[1] = 0x30000002;
				MainCanvas.choiceItems[2] = 0;
				MainCanvas.choiceItems[3] = 0x30000001;
			} else if (count == 3) {
				MainCanvas.choiceItems[0] = 0;
				MainCanvas.choiceItems[1] = 0x30000002;
				MainCanvas.choiceItems[2] = 0x30000001;
				MainCanvas.choiceItems[3] = 0x30000003;
			}
			int slot = MainCanvas.stationRecords[67];
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 11 + 10;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1);
		} else if (MainCanvas.panelKind == 16) {
			for (int k = 1; k <= 4; k++)
				MainCanvas.choiceItems[k - 1] = k;

			int slot = MainCanvas.stationRecords[111];
			MainCanvas.cursorX = GameScreen.getTileValue(slot, 0) + 11 + 11;
			MainCanvas.cursorY = GameScreen.getTileValue(slot, 1) + 11 + 11;
		} else if (MainCanvas.panelKind == 19 || MainCanvas.panelKind == 20) {
			int left;
			int top;
			if (MainCanvas.panelKind == 19) {
				left = 64 - (GameUtil.min(155, 128) >> 1) + 5 - 2;
				top = MainCanvas.panelTop + 47 - 5 + 6;
			} else {
				left = 64 - (GameUtil.min(155, 128) >> 1) + 5 + 7;
				top = MainCanvas.panelTop + 47 - 5 + 3;
			}
			MainCanvas.choiceItems[0] = 0;
			MainCanvas.choiceItems[1] = rowIndex;
			MainCanvas.choiceItems[2] = 0;
			MainCanvas.choiceItems[3] = columnIndex;
			MainCanvas.cursorX = left + 15;
			MainCanvas.cursorY = top + 7;
		} else if (MainCanvas.panelKind == 17 || MainCanvas.panelKind == 18) {
			int left;
			int top;
			if (MainCanvas.panelKind == 17) {
				left = 64 - (GameUtil.min(155, 128) >> 1) + 5 - 2;
				top = MainCanvas.panelTop + 47 - 5 + 6;
			} else {
				left = 64 - (GameUtil.min(155, 128) >> 1) + 5 + 7;
				top = MainCanvas.panelTop + 47 - 5 + 3;
			}
			MainCanvas.choiceItems[0] = 0;
			MainCanvas.choiceItems[1] = GameUtil.composeId(rowIndex, columnIndex);
			MainCanvas.choiceItems[2] = rowIndex;
			MainCanvas.choiceItems[3] = GameUtil.composeId(columnIndex, rowIndex);
			MainCanvas.cursorX = left + 15;
			MainCanvas.cursorY = top + 7;
		}
		// keep the 63x63 panel around the cursor inside the screen
		int left = MainCanvas.cursorX - 31;
		int right = left + 63;
		int top = MainCanvas.cursorY - 31;
		int bottom = top + 63;
		if (left < 5)
			MainCanvas.cursorX = 64 - (GameUtil.min(155, 128) >> 1) + 5 + 31;
		if (right > 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 5)
			MainCanvas.cursorX = 64 - (GameUtil.min(155, 128) >> 1) + GameUtil.min(155, 128) - 5 - 31;
		if (top < 5)
			MainCanvas.cursorY = 80 - (GameUtil.min(155, 160) >> 1) + 5 + 31;
		if (bottom > 80 - (GameUtil.min(155, 160) >> 1) + GameUtil.min(155, 160) - 5)
			MainCanvas.cursorY = 80 - (GameUtil.min(155, 160) >> 1) + GameUtil.min(155, 160) - 5 - 31;
		// A pending fade below 10000 places the marker fade + 50000.
		if (MainCanvas.pendingFade != -1 && MainCanvas.pendingFade < 10000) {
			GameEngine.placeMarker(MainCanvas.pendingFade + 50000);
		}
	}
	
	
	/**
	 * Draws a blinking marker on each upgraded station except the one at selectedSlot, plus one at
	 * markerPos (x in the high half, y in the low half). The frame cycles from 41 to 44, one step
	 * per 64 time units, so currentTime 200 gives frame 44.
	 */
	public static void drawStationMarkers(int roomId, int rows, int selectedSlot) {
		int frameIndex = 41 + (MainCanvas.currentTime >> 6) % 4;
		for (int row = 0; row < 14; row++) {
			int flagId = MainCanvas.stationRecords[row * 11 + 10];
			if (getUpgradeLevel(flagId) <= 0) {
				continue;
			}
			int slot = MainCanvas.stationRecords[row * 11 + 1];
			if (slot == selectedSlot) {
				continue;
			}
			int direction = MainCanvas.stationRecords[row * 11];
			int left = GameScreen.getTileValue(slot, 0);
			int top = GameScreen.getTileValue(slot, 1);
			int width = GameScreen.getTileValue(slot, 2);
			int height = GameScreen.getTileValue(slot, 3);
			int markX = left + (width >> 1);
			int markY = top + (height >> 1);
			// Markers start at the tile centre and move by a quarter of the tile. Direction 1
			// moves left and up, since it falls through into 4; 4 moves up; 2, 5 and 6 move left
			// and down; 9 moves down; any other direction stays centred.
			switch (direction) {
			case 1:
				markX -= width >> 2; // fall through

			case 4:
				markY -= height >> 2;
				break;

			case 2:
			case 5:
			case 6:
				markX -= width >> 2;
				markY += height >> 2;
				break;

			case 9:
				markY += height >> 2;
				break;
			}
			GameScreen.drawSprite(frameIndex, markX, markY, 3, 0);
		}

		GameScreen.drawSprite(frameIndex, toSignedShort(MainCanvas.markerPos >> 16), toSignedShort(MainCanvas.markerPos & 0xffff), 3, 0);
	}

	/**
	 * Switches between frames 93 and 94 every 256 time units, centred on x, y.
	 */
	public static void drawCursorIcon(int x, int y) {
		int frame = 93;
		if ((MainCanvas.currentTime >> 8) % 2 == 1)
			frame++;
		GameScreen.drawSprite(frame, x, y, 3, 0);
	}
	
	
	/**
	 * Draws two 11-pixel bands of the given width, the upper one in the first colour and the lower
	 * one in the line colour, with side lines one pixel outside them and a line across the top.
	 */
	public static void drawProgressBar(int x, int y, int width) {
		MainCanvas.paintGraphics.setColor(13403444);
		MainCanvas.paintGraphics.fillRect(x, y, width, 10 + 1);
		MainCanvas.paintGraphics.setColor(6434324);
		MainCanvas.paintGraphics.fillRect(x, y + 10 + 1, width, 10 + 1);
		GameHelper.setGraphicsColor(6434324);
		MainCanvas.paintGraphics.drawLine(x - 1, y, x - 1, y + (10 + 1) * 2 - 1);
		MainCanvas.paintGraphics.drawLine(x + width, y, x + width, y + (10 + 1) * 2 - 1);
		MainCanvas.paintGraphics.drawLine(x, y, x + width, y);
	}

	/**
	 * Draws a 10x10 circle above (x, y) and shows only its top part. value packs a count in the
	 * high half and a total in the low half, and the clip height is 10 - 10 * count / total, so 3
	 * of 10 shows 7 pixels and a full count shows none. The total must be nonzero.
	 */
	public static void drawCircleMarker(int x, int y, int value) {
		GameScreen.saveBounds();
		GameUtil.setClipRect(x - 5, y - 10, 10, 10 - 10 * toSignedShort(value >> 16) / toSignedShort(value & 0xffff));
		MainCanvas.paintGraphics.setColor(16777215);
		MainCanvas.paintGraphics.fillArc(x - 5, y - 10, 10, 10, 0, 360);
		MainCanvas.paintGraphics.setColor(0);
		MainCanvas.paintGraphics.drawArc(x - 5, y - 10, 10, 10, 0, 360);
		GameHelper.restoreSavedClip();
	}
}
