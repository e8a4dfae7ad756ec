/*
 * Holds the static helpers behind a MIDP game canvas: CRC and record-store persistence, text and
 * sprite drawing into MainCanvas.paintGraphics, focus movement over the uiNodes tree, key and menu
 * command dispatch, and the per-step level update. No state lives here; every method reads and
 * writes MainCanvas's static fields, so the methods cooperate through those fields. For example,
 * the text block in wordTable, iconTable, lineBreakY, scrollStopCount and progressValue is read by
 * drawTextList, clampScroll, handleCommand and the panel painters. Values are often packed into
 * one int, either as two signed 16-bit halves or as a 12-bit elapsed and 12-bit duration pair that
 * is read as a percentage. The drawing methods expect paintGraphics to be set for the current
 * paint.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static and works on MainCanvas's shared fields, so calls from different screens
 * see and change the same state.
 */
public class GameHelper {

	/**
	 * Feeds length bytes into the running CRC-32 held in MainCanvas.crcValue. Any starting value
	 * and final inversion are up to the caller, because this method only advances the register.
	 * length must not exceed data.length.
	 */
	public static void updateCrc32(byte[] data, int length) {
		// CRC-32 lookup table is built on first use
		if (MainCanvas.crcTable == null) {
			// Each of the 256 entries is its index shifted right eight times, with the reflected
			// polynomial XORed in whenever a set bit falls out of the low end. This is the usual
			// reflected CRC-32 table, so entry 0 stays 0.
			MainCanvas.crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 0x1) != 0)
						c = 0xEDB88320 ^ (c >>> 1);
					else
						c >>>= 1;
				MainCanvas.crcTable[n] = c;
			}
		}
		// data[n] is sign-extended when it is promoted, but the & 0xFF keeps only the low eight
		// bits of the XOR, so bytes such as -1 index entry 255 of the table correctly. The
		// register then shifts right eight and takes the table value.
		for (int n = 0; n < length; n++)
			MainCanvas.crcValue = MainCanvas.crcTable[(MainCanvas.crcValue ^ data[n]) & 0xFF] ^ (MainCanvas.crcValue >>> 8);
	}

	/**
	 * Builds an immutable Image with Image.createImage from the first length bytes of data;
	 * createImage throws IllegalArgumentException when those bytes are not a decodable image.
	 */
	public static Image loadImage(byte[] data, int offset, int length) {
		Image image;
		image = Image.createImage(data, 0, length);
		return image;
	}

	/**
	 * Returns the imageVariants index just past the first entry equal to value, scanning from the
	 * start stored at shortTable[id + 57]. The scan stops at the terminator 15, and in that case
	 * the index of the terminator is returned. A value of 0 skips the scan and returns the start
	 * index.
	 */
	public static int findSlot(int id, int value) {
		int n = MainCanvas.shortTable[id + 57];
		if (value != 0) {
			int imageId;
			// Worked example with start 4, imageVariants[4] = 7, [5] = 9 and [6] = 15. A value of
			// 9 steps past 7, then reads 9 and returns 6. A value of 3 stops at the terminator and
			// also returns 6.
			while ((imageId = MainCanvas.imageVariants[n]) != 15) {
				n++;
				if (imageId == value)
					return n;
			}
		}
		return n;
	}

	public static void setGraphicsColor(int rgb) {
		int masked;
		// Keeps the high nibble of red, green and blue and copies it into the low nibble. Masking
		// leaves the low nibbles zero, so the addition cannot carry into the next channel.
		// Example: 0x3A7FC2 masks to 0x3070C0, and adding 0x03070C gives 0x3377CC.
		int color = (masked = rgb & 0xF0F0F0) + (masked >> 4);
		MainCanvas.paintGraphics.setColor(color);
	}

	/**
	 * Bit 0x2 is tested first, so when both bits are set the result is value >> 1. That is an
	 * arithmetic shift, so -3 gives -2. With only 0x20 set the value comes back unchanged, and
	 * with neither bit set the result is 0.
	 */
	public static int scaleByFlags(int flags, int value) {
		if ((flags & 0x2) != 0)
			return value >> 1;
		if ((flags & 0x20) != 0)
			return value;
		return 0;
	}

	/**
	 * Opens the store with createIfNecessary false, so a name that was never written is not
	 * created. Any failure, including a missing store or a missing record 1, leaves data null, so
	 * callers must treat null as nothing saved.
	 */
	public static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception e) {
		}
		// Closing sits in its own try, so the store is still closed after a failed getRecord. An
		// error while closing does not change the result.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Keeps data as the store's only record: it adds a record when the store has none and
	 * overwrites record 1 otherwise. The result is false when opening, copying or writing throws;
	 * a failure to close is ignored.
	 */
	public static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * Reads byteCount / 4 ints with readInt from resource "b" + fileIndex, starting at offset,
	 * through the shared MainCanvas.resourceStream. Example: a byteCount of 10 gives two ints, and
	 * the last two bytes are not read. An exception ends the loop, and the entries not read stay 0
	 * in the returned array.
	 */
	public static int[] readIntArray(int fileIndex, int offset, int byteCount, int[] buffer) {
		int[] values = new int[byteCount >> 2];
		try {
			GameUtil.loadResource("b" + fileIndex, offset);
			for (int n = 0; n < byteCount >> 2; n++)
				values[n] = MainCanvas.resourceStream.readInt();
			GameLogic.closeStream();
		} catch (Exception e) {
		}
		return values;
	}

	public static void updateLights() {
		// The backlight is on only when the global lightsEnabled flag and option 0 of
		// recordOptions are both set.
		boolean on = MainCanvas.lightsEnabled && MainCanvas.recordOptions[0] != 0;
		try {
			// DeviceControl.setLights takes a level from 0 to 100, so this is either full
			// brightness or off. Any exception it throws is swallowed, so the call does nothing
			// where lights cannot be set.
			DeviceControl.setLights(0, on ? 100 : 0);
		} catch (Exception e) {
		}
	}

	public static void clearRange(int id) {
		// shortTable[33 + id] and shortTable[33 + id + 1] bound a half-open range of texts
		// indices. Example: [37] = 100 and [38] = 120 make clearRange(4) null texts[100] to
		// texts[119]. Ids must stay below the last boundary entry.
		for (int n = MainCanvas.shortTable[id + 33]; n < MainCanvas.shortTable[33 + (id + 1)]; n++)
			MainCanvas.texts[n] = null;
	}

	public static boolean tryActivate(int entryId) {
		// Each entry owns four shorts starting at shortTable[550 + 4 * entryId]. Offset 0 is the
		// kind that buildMenuEntries tests, offset 1 is read here as the kind, and offset 3 is the
		// label text index.
		short kind = MainCanvas.shortTable[550 + ((entryId << 2) + 1)];
		// A confirmation starts only for kind 1 while no dialog is open. The method then returns
		// false, and it returns true in every other case, including a second call while the dialog
		// is still open.
		if (!MainCanvas.dialogOpen && kind == 1) {
			MainCanvas.dialogOpen = true;
			MainCanvas.selectedIndex = entryId;
			MainCanvas.previousScene = MainCanvas.currentScene;
			// Entries 12, 8 and 14 have their own message texts, and entry 8 picks between two of
			// them by screenId. Every other entry gets null here and falls through to the template
			// below.
			MainCanvas.currentText = (entryId == 12 ? MainCanvas.texts[82] : entryId == 8 ? (MainCanvas.screenId == 1 ? MainCanvas.texts[111] : MainCanvas.texts[83]) : entryId == 14 ? MainCanvas.texts[84] : null);
			// Builds the message from template texts[3], with the entry's label text passed to
			// replacePlaceholder.
			if (MainCanvas.currentText == null)
				MainCanvas.currentText = GameLogic.replacePlaceholder(MainCanvas.texts[3], MainCanvas.texts[MainCanvas.shortTable[550 + ((entryId << 2) + 3)]], 1);
			// The first argument is the top page of pageStack when selectionValid is set and the
			// stack is not empty, and 0 otherwise. getItemWeight uses the same expression.
			GameScreen.onStateChange(MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0, 2, entryId);
			return false;
		}
		return true;
	}

	public static int getTileValue(int index) {
		short tile = MainCanvas.shortTable[index + 543];
		// This is a two-step lookup: shortTable[543 + index] picks a tile, and shortTable[503 +
		// tile] is returned with bit 15 cleared. The cast back to short keeps the result between 0
		// and 32767; a stored -1 comes back as 32767.
		return (short) (MainCanvas.shortTable[503 + tile] & ~32768);
	}

	public static void handleBack() {
		// pageStackTop above 0 means more than one page is stacked, so Back pops. On the bottom
		// page Back runs action 5 unless a menu is open; with a menu open it only sets
		// backRequested, for code that reads that flag.
		if (MainCanvas.pageStackTop > 0) {
			GameUtil.popState();
		} else if (!MainCanvas.menuOpen) {
			GameUtils.handleAction(5, 1);
		} else {
			MainCanvas.backRequested = true;
		}
	}

	public static int mapIndex(int id) {
		// -1 means no node and is passed through unchanged, so callers can test for it. Every
		// other id goes through GameEngine.mapIndex to its index in uiNodes.
		return (id == -1) ? -1 : GameEngine.mapIndex(id);
	}

	/**
	 * Moves keyboard focus one step in the direction (deltaX, deltaY). The direction is first
	 * scaled to about length 256. The focused node then gets event 2097152 and a chance to choose
	 * the target through findSnapTarget. If it does not choose, the nearest node along the
	 * direction is searched for, first around the focus and then from the far side of the root
	 * node.
	 */
	public static void moveFocus(int deltaX, int deltaY) {
		if (MainCanvas.focusIndex == -1)
			return;
		// integer square root of the squared length
		int dist2 = deltaX * deltaX + deltaY * deltaY;
		int root = 0;
		int shift = 0;
		// Dividing dist2 by 4 per step, while shift counts the steps, brings it below 32768. That
		// keeps the square root below 182, so candidate squares fit an int, and shift scales the
		// root back afterwards. Example: (300, 400) gives 250000, which takes two steps to reach
		// 15625, so the root is 125 and len is 500.
		while (dist2 >= 32768) {
			dist2 >>= 2;
			shift++;
		}
		// Square root bit by bit: from bit 15 downward, a bit is kept when the candidate with that
		// bit still squares to no more than dist2, which yields floor(sqrt(dist2)).
		for (int bit = 15; bit >= 0; bit--) {
			int candidate;
			if ((candidate = root | 1 << bit) * candidate <= dist2)
				root |= candidate;
		}
		int len = root << shift;
		// Scales the components so the vector is about 256 long; integer division truncates. The
		// (300, 400) example gives (153, 204).
		int nx = (deltaX << 8) / len;
		int ny = (deltaY << 8) / len;
		ItemSlot slot = MainCanvas.uiNodes[mapIndex(MainCanvas.focusIndex)];
		// motionDelta is filled before sendEvent, so the direction is already in place during that
		// call.
		MainCanvas.motionDelta[0] = nx;
		MainCanvas.motionDelta[1] = ny;
		GameScreen.sendEvent(slot.id, 2097152);
		int start = MainCanvas.focusIndex;
		// findSnapTarget, called with mode 2 and the direction, returns Integer.MIN_VALUE when it
		// has no answer. Any other value ends the search, and a value equal to the current focus
		// just leaves the focus where it is.
		int found = start == -1 ? -1 : GameUtils.findSnapTarget(start, 2, new int[] { nx, ny });
		if (found != Integer.MIN_VALUE) {
			if (found != MainCanvas.focusIndex)
				GameScreen.setCursor(found);
			return;
		}
		int ty = ny;
		int tx = nx;
		int from = MainCanvas.focusIndex;
		ItemSlot fromSlot;
		// The search point starts at the centre of the focused node, in that node's own
		// coordinates.
		int cx = (fromSlot = MainCanvas.uiNodes[mapIndex(from)]).width >> 1;
		int cy = fromSlot.height >> 1;
		int walk = from;
		int hit = -1;
		// In snap mode 0 the search climbs the parent chain through walk. The centre point is
		// moved into each parent's coordinates as it goes, by adding the child's x and y, so every
		// level is searched in its own frame.
		if (MainCanvas.snapMode == 0) {
			while (hit == -1 && walk != -1) {
				hit = GameUtil.findNearestTarget(walk, cx, cy, tx, ty, 128, MainCanvas.snapMode);
				cx += MainCanvas.uiNodes[mapIndex(walk)].x;
				cy += MainCanvas.uiNodes[mapIndex(walk)].y;
				walk = MainCanvas.uiNodes[mapIndex(walk)].parentId;
			}
		} else {
			hit = GameUtil.findNearestTarget(from, cx, cy, tx, ty, 128, MainCanvas.snapMode);
		}
		// Nothing was found near the focus, so the search starts again from the side of the root
		// opposite the direction. After the climb in mode 0, cx and cy are in the same frame as
		// rootSlot.x and rootSlot.y.
		if (hit == -1) {
			ItemSlot rootSlot = MainCanvas.uiNodes[mapIndex(0)];
			int ox = -tx;
			int oy = -ty;
			int px = cx;
			int py = cy;
			// Mode 0 puts the start on the root edge opposite each moving axis; moving right (tx >
			// 0) starts at rootSlot.x. The line equations below then slide the other coordinate
			// along the line through (cx, cy) with direction (tx, ty).
			if (MainCanvas.snapMode == 0) {
				if (ox < 0)
					px = rootSlot.x;
				if (ox > 0)
					px = rootSlot.x + rootSlot.width;
				if (oy < 0)
					py = rootSlot.y;
				if (oy > 0)
					py = rootSlot.y + rootSlot.height;
				// For a purely horizontal move ty is 0, so px keeps the edge value. The next step
				// then gives py = (0 + cy * tx) / tx = cy, which means the search starts level
				// with the centre.
				if (ty != 0)
					px = (tx * (py - cy) + cx * ty) / ty;
				if (tx != 0)
					py = (ty * (px - cx) + cy * tx) / tx;
			} else {
				// Other snap modes place the start at a large fixed coordinate on the side
				// opposite each moving axis. An axis with no movement stays at the centre value.
				if (ty < 0)
					py = 25600000;
				if (ty > 0)
					py = -25600000;
				if (tx < 0)
					px = 25600000;
				if (tx > 0)
					px = -25600000;
			}
			// The fallback search always starts from node 0, the root; hit stays -1 only if this
			// search also fails, and then the focus is left unchanged.
			hit = GameUtil.findNearestTarget(0, px, py, tx, ty, 128, MainCanvas.snapMode);
		}
		if (hit != -1)
			GameScreen.setCursor(hit);
	}

	/**
	 * Creates the motionState array lazily and only once. Indices 8 and 10 default to MAX_VALUE and
	 * 9 and 11 to MIN_VALUE, which mark the axes as unbounded. Indices 28 and 29 default to
	 * MIN_VALUE. The values 256 and 1024 are fixed-point settings that other code scales.
	 */
	public static void ensureMotionState(ItemSlot slot) {
		if (slot.motionState == null) {
			// Entries that are not set below (24 to 27, 30, 31 and 34 to 36) start at 0 when the
			// array is created.
			slot.motionState = new int[37];
			slot.motionState[1] = 0;
			slot.motionState[0] = 0;
			slot.motionState[3] = 0;
			slot.motionState[2] = 0;
			slot.motionState[5] = 0;
			slot.motionState[4] = 0;
			slot.motionState[7] = 0;
			slot.motionState[6] = 0;
			slot.motionState[9] = Integer.MIN_VALUE;
			slot.motionState[11] = Integer.MIN_VALUE;
			slot.motionState[8] = Integer.MAX_VALUE;
			slot.motionState[10] = Integer.MAX_VALUE;
			slot.motionState[29] = Integer.MIN_VALUE;
			slot.motionState[28] = Integer.MIN_VALUE;
			slot.motionState[12] = 1024;
			slot.motionState[13] = 1024;
			slot.motionState[32] = 0;
			slot.motionState[33] = 0;
			slot.motionState[14] = 256;
			slot.motionState[15] = 256;
			slot.motionState[16] = 256;
			slot.motionState[17] = 256;
			slot.motionState[18] = 256;
			slot.motionState[19] = 1024;
			slot.motionState[20] = 1024;
			slot.motionState[21] = 0;
			slot.motionState[22] = 256;
			slot.motionState[23] = 256;
		}
	}

	public static void setSoftKeyVisible(int id, boolean visible) {
		// Hiding always sets mode 5. Showing only undoes a hide: mode 0 is set only when the
		// slot's layer currently reads 5, so a slot in any other mode keeps it.
		if (!visible) {
			GameUtils.setMode(id, 5);
		} else if (GameEngine.getSlotLayer(id) == 5) {
			GameUtils.setMode(id, 0);
		}
	}

	public static int pickValue(int id, int defaultValue) {
		// Calls findSnapTarget with mode 0 and no direction; its Integer.MIN_VALUE, meaning no
		// answer, is replaced by defaultValue.
		int resolved = GameUtils.findSnapTarget(id, 0, null);
		return (resolved != Integer.MIN_VALUE) ? resolved : defaultValue;
	}

	/**
	 * tickAccumulator 0..16 is mapped to a weight t of 0..256. The result blends motionState[1],
	 * weighted by t, with motionState[3], weighted by 256 - t, then drops 16 bits. For example, a
	 * timer of 8 gives t = 128, an equal mix. A slot without motionState yields 0.
	 */
	public static int getInterpolatedY(int id) {
		ItemSlot slot;
		if ((slot = MainCanvas.uiNodes[mapIndex(id)]).motionState == null)
			return 0;
		// A tickAccumulator above 16 gives a t above 256, which puts a negative weight on
		// motionState[3] and extrapolates past motionState[1].
		long t = ((long) MainCanvas.tickAccumulator << 8) / 16L;
		return (int) (slot.motionState[1] * t + slot.motionState[3] * (256L - t) >> 16);
	}

	public static int createBox(int id, int slotId, int x, int y, int w, int h, boolean visible) {
		ItemSlot slot;
		(slot = GameEngine.allocateSlot(id, slotId)).x = x;
		slot.y = y;
		slot.width = w;
		slot.height = h;
		// Flag 0x40 is set on top of whatever flags allocateSlot left, and no other flags are
		// cleared.
		slot.flags |= 0x40;
		return slot.id;
	}

	/**
	 * The limits in motionState[9] (minimum) and [8] (maximum) are whole units, while value is 8.8
	 * fixed point. The result is the signed distance back into range: positive below the minimum,
	 * negative above the maximum, and 0 inside the range or when there is no motionState. Example:
	 * a minimum of 10 and a value of 2000 give 2560 - 2000 = 560.
	 */
	public static int computeOverflow(ItemSlot slot, int value) {
		int overflow = 0;
		if (slot.motionState != null) {
			int min = slot.motionState[9];
			int max = slot.motionState[8];
			// The sentinel checks matter because Integer.MIN_VALUE << 8 overflows to 0 and
			// Integer.MAX_VALUE << 8 to -256. Without them an unbounded axis would report
			// overflow.
			if (value < min << 8 && min != Integer.MIN_VALUE)
				overflow = (min << 8) - value;
			if (value > max << 8 && max != Integer.MAX_VALUE)
				overflow = (max << 8) - value;
		}
		return overflow;
	}

	/**
	 * Integer.MIN_VALUE for x or y leaves that axis untouched. Other values are clamped to the
	 * slot's limits and stored in 8.8 fixed point. This needs motionState to exist already; see
	 * ensureMotionState.
	 */
	public static void setLimits(int id, int x, int y) {
		ItemSlot slot = MainCanvas.uiNodes[mapIndex(id)];
		if (x != Integer.MIN_VALUE) {
			if (x < slot.motionState[9])
				x = slot.motionState[9];
			if (x > slot.motionState[8])
				x = slot.motionState[8];
			// Uses the same 8-bit shift that computeOverflow expects. Example: x = 300 with limits
			// 0 to 200 is clamped to 200 and stored as 51200. With the default sentinel limits no
			// clamping happens.
			slot.motionState[28] = x << 8;
		}
		if (y != Integer.MIN_VALUE) {
			if (y < slot.motionState[11])
				y = slot.motionState[11];
			if (y > slot.motionState[10])
				y = slot.motionState[10];
			slot.motionState[29] = y << 8;
		}
	}

	public static void addElapsed(int delta) {
		// Each call adds delta and restarts scrollDuration at 0, so a run of calls builds up
		// distance while the duration counts only from the last call.
		MainCanvas.scrollDistance += delta;
		MainCanvas.scrollDuration = 0;
	}

	/**
	 * progressValue is in units of 1/1024 and is compared with the last page stop in
	 * lineBreakY shifted left by 10. Without page stops only the lower bound of 0 applies.
	 */
	public static void clampScroll() {
		if (MainCanvas.progressValue < 0) {
			MainCanvas.progressValue = 0;
			return;
		}
		// Example: a last page stop of 40 caps progressValue at 40 << 10 = 40960. Only the last
		// stop is used as a bound; earlier stops do not limit the value.
		if (MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue > MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10)
			MainCanvas.progressValue = MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10;
	}

	/**
	 * Drops the laid-out text block: drawTextList draws nothing until layoutText runs again, and
	 * with no page stops left the scroll gate in handleCommand lets the confirm key through.
	 */
	public static void clearPending() {
		MainCanvas.textReady = false;
		MainCanvas.pendingText = null;
		MainCanvas.scrollStopCount = 0;
		MainCanvas.lineStart = -1;
		MainCanvas.progressValue = 0;
	}

	/**
	 * Draws the text block at (x, y), scrolled up by scroll pixels and clipped to the text area. A
	 * wordTable entry is either one negative style code or six shorts: text start, length, x, y,
	 * an unused slot and the height. An iconTable entry is four shorts: code, x, y and height.
	 * Both loops stop at the first entry past the visible area, so entries must be stored in
	 * increasing y.
	 */
	public static void drawTextList(int font, int x, int y, int scroll) {
		if (!MainCanvas.textReady)
			return;
		int color = MainCanvas.paintGraphics.getColor();
		int defaultFont = font;
		int index = 0;
		int clipX = MainCanvas.clipX;
		int clipY = MainCanvas.clipY;
		int clipW = MainCanvas.clipWidth;
		int clipH = MainCanvas.clipHeight;
		int clipRight = clipX + clipW;
		int clipBottom = clipY + clipH;
		int top;
		// The clip bottom is the box height minus twice the gap between bubbleY and textBoxY, plus
		// 2, measured from top = y - 1. Example: y 20, textBoxH 60 and a gap of 5 give 19 + 60 -
		// 10 + 2 = 71.
		int bottom = (top = y - 1) + MainCanvas.textBoxH - (MainCanvas.bubbleY - MainCanvas.textBoxY << 1) + 2;
		int left = clipX < 0 ? 0 : clipX;
		int clipTop = top > clipY ? top : clipY;
		// Intersects the text area with the caller's clip. The left edge is at least 0 and the
		// right edge at most 128; the full clip is restored at the end.
		GameUtil.setClipRect(left, clipTop, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
		int offset = scroll;
		// limit is where drawing stops, in scrolled coordinates. It is the page stop at lineStart
		// when one is set, and one past storedMaxHeight otherwise, which lets the whole area show.
		int limit = MainCanvas.lineStart >= 0 ? MainCanvas.lineBreakY[MainCanvas.lineStart] : MainCanvas.storedMaxHeight + 1;
		int maxScroll;
		// The scroll is capped only when the content is taller than the area. Example: totalHeight
		// 300, storedMaxHeight 100 and scroll 250 give an offset of 200.
		if ((maxScroll = MainCanvas.totalHeight - MainCanvas.storedMaxHeight) > 0 && scroll > maxScroll)
			offset = maxScroll;
		while (index < MainCanvas.opCount) {
			// negative entries switch the font or the color
			if (MainCanvas.wordTable[index] < 0) {
				int code;
				// A style entry stores -(code + 1). Codes below 16383 choose a font, and 0
				// restores the font passed in. Codes from 16383 up choose a color after 16383 is
				// subtracted: 0 restores the color in effect on entry, known codes map to fixed
				// RGB values, and unknown codes give 0. Example: -16385 gives code 16384, which is
				// color 1.
				if ((code = -MainCanvas.wordTable[index] - 1) < 16383) {
					font = code == 0 ? defaultFont : GameEngine.fontForStyle(code);
				} else {
					code -= 16383;
					Graphics g = MainCanvas.paintGraphics;
					int c;
					if (code == 0) {
						c = color;
					} else {
						switch (code) {
						case 1:
							c = 16711680;
							break;
						case 2:
							c = 65280;
							break;
						case 3:
							c = 255;
							break;
						case 8:
							c = 2509568;
							break;
						case 9:
							c = 4269580;
							break;
						case 10:
							c = 16777215;
							break;
						case 11:
							c = 2509568;
							break;
						default:
							c = 0;
							break;
						}
					}
					g.setColor(c);
				}
				// A style entry takes one slot and a word entry takes six, so the index has to
				// advance by the right amount or the rest of the table is misread.
				index++;
				continue;
			}
			int lineY;
			if ((lineY = MainCanvas.wordTable[index + 3] - offset) >= limit)
				break;
			// A word is drawn when any part of it can show: its top is below minus its height and
			// not below storedMaxHeight. A word below the area ends the loop, because every later
			// entry is lower. A word still above the top is skipped.
			if (lineY > -MainCanvas.wordTable[index + 5] && lineY <= MainCanvas.storedMaxHeight) {
				int ty = lineY + y;
				int tx = x + MainCanvas.wordTable[index + 2];
				short start = MainCanvas.wordTable[index];
				// The characters come from dialogText; each word is a substring drawn with anchor
				// 20, TOP | LEFT in MIDP Graphics.
				GameUtils.drawStyledText(font, MainCanvas.dialogText.substring(start, start + MainCanvas.wordTable[index + 1]), tx, ty, 20);
			} else if (lineY >= 0) {
				break;
			}
			index += 6;
		}
		int iconY;
		// Icons get the same visibility test, with the height at offset 3. The loop condition also
		// stops at limit, the same bound the words use.
		for (int k = 0; k < MainCanvas.iconOpCount && (iconY = MainCanvas.iconTable[k + 2] - offset) < limit; k += 4) {
			if (iconY >= -MainCanvas.iconTable[k + 3] && iconY < MainCanvas.storedMaxHeight) {
				int ix = x + MainCanvas.iconTable[k + 1];
				short code = MainCanvas.iconTable[k];
				int iy = iconY + y;
				switch (code) {
				case 44:
				case 45:
				case 46:
				case 47: {
					// Codes 44 to 47 become badge variants 1 to 4 at the icon's own position.
					GameLogic.drawSlotBadge((byte) (code - 44 + 1), 0, 0, 0, 0, ix, iy);
					break;
				}
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92: {
					int idx;
					// Maps codes 48 to 92 to a row and a variant sub from 0 to 3, with extra row
					// steps at 52, 68, 69 and 81. Traced: code 48 gives row 2, sub 0; code 52
					// gives row 4, sub 0; code 68 gives row 9, sub 0; code 69 gives row 10, sub 0;
					// code 92 gives row 16, sub 3.
					int sub = (idx = code - 44) % 4;
					int row;
					if (code > 68) {
						sub = (idx - 1) % 4;
						row = (idx - 1) / 4 + 2;
					} else if (code == 68) {
						sub = 0;
						row = idx / 4 + 1;
					} else {
						row = idx / 4;
					}
					if (code >= 81)
						row++;
					if (code >= 52)
						row++;
					// Row 10 draws one of three sprites by sub, centred at x 64 with anchor 17
					// (TOP | HCENTER); sub 3 falls back to sprite 280.
					if (++row == 10) {
						int sprite = 280;
						if (sub == 1)
							sprite = 281;
						else if (sub == 2)
							sprite = 128;
						GameScreen.drawSprite(sprite, 64, iy, 17, 0);
						break;
					}
					// Rows 1 to 9 draw through drawSlot with variant sub + 1, at x 64 minus a
					// small per-row amount; row 3 stays at 64.
					if (row <= 10) {
						byte variant = (byte) (sub + 1);
						int bw = 64;
						switch (row) {
						case 1:
							bw -= 9;
							break;
						case 2:
							bw -= 8;
							break;
						case 4:
							bw -= 8;
							break;
						case 5:
						case 6:
							bw -= 8;
							break;
						case 7:
							bw -= 6;
							break;
						case 8:
							bw -= 10;
							break;
						case 9:
							bw -= 2;
							break;
						default:
							break;
						}
						GameUtil.drawSlot(row, variant, 0, 0, 0, 0, bw, iy, false);
						break;
					}
					// Row 16 draws one of three sprites by sub. Sub 3 on row 16, and every sub on
					// rows 11 to 15, draw nothing.
					if (row == 16) {
						if (sub == 0) {
							GameScreen.drawSprite(215, 64, iy, 17, 0);
							break;
						}
						if (sub == 1) {
							GameScreen.drawSprite(216, 64, iy, 17, 0);
							break;
						}
						if (sub == 2)
							GameScreen.drawSprite(128, 64, iy, 17, 0);
					}
					break;
				}
				case 93:
				case 94:
				case 95:
				case 96: {
					// Codes 93 to 96 map to sprites 108 to 111, centred at x 64 rather than at the
					// icon's x.
					GameScreen.drawSprite(108 + (code - 93), 64, iy, 17, 0);
					break;
				}
				// Codes 144 to 149 all draw sprite 76 at the icon position with anchor TOP | LEFT.
				case 144:
					GameScreen.drawSprite(76, ix, iy, 20, 0);
					break;
				case 145:
					GameScreen.drawSprite(76, ix, iy, 20, 0);
					break;
				case 146:
					GameScreen.drawSprite(76, ix, iy, 20, 0);
					break;
				case 147:
					GameScreen.drawSprite(76, ix, iy, 20, 0);
					break;
				case 148:
				case 149:
					GameScreen.drawSprite(76, ix, iy, 20, 0);
					break;
				case 4096:
					// Code 4096 draws two bars, each 2 pixels tall and textBoxW wide, with a
					// 1-pixel gap between them.
					MainCanvas.paintGraphics.setColor(7623991);
					MainCanvas.paintGraphics.fillRect(ix, iy, MainCanvas.textBoxW, 2);
					MainCanvas.paintGraphics.fillRect(ix, iy + 2 + 1, MainCanvas.textBoxW, 2);
					break;
				default:
					break;
				}
			} else if (iconY >= 0)
				break;
		}
		// Restores the caller's clip and color, both saved on entry, so the text drawing leaves no
		// style changes behind.
		GameUtil.setClipRect(clipX, clipY, clipW, clipH);
		MainCanvas.paintGraphics.setColor(color);
	}

	public static int findCharIndex(int id, char ch) {
		// The index 3 + (id - 3) reduces to id. So recordHeader[id] and recordHeader[id + 1] bound
		// table id, whose characters are stored from recordHeader[4 + start]. The result is ch's
		// position within that table, or 0 when ch is not there.
		for (int n = 0; n < MainCanvas.recordHeader[3 + (id + 1 - 3)] - MainCanvas.recordHeader[3 + (id - 3)]; n++)
			if (MainCanvas.recordHeader[4 + (MainCanvas.recordHeader[3 + (id - 3)] + n)] == ch)
				return n;
		return 0;
	}

	public static void restoreSavedClip() {
		GameUtil.setClipRect(MainCanvas.savedClipX, MainCanvas.savedClipY, MainCanvas.savedClipWidth, MainCanvas.savedClipHeight);
	}

	public static void setTextStyle(int value) {
		MainCanvas.textStyle = value;
	}

	/**
	 * Paints 32 bands, 5 pixels apart. Each channel goes from top toward bottom by step / 32, so
	 * the last band stops one step short of bottom. Example: a channel going from 0 to 255 reads
	 * 127 at step 16. setColor ignores the alpha byte placed in the top 8 bits.
	 */
	public static void drawGradient(int top, int bottom) {
		int alpha = 255;
		int r0 = top >> 16 & 255;
		int g0 = top >> 8 & 255;
		int b0 = top & 255;
		int r1 = bottom >> 16 & 255;
		int g1 = bottom >> 8 & 255;
		int b1 = bottom & 255;
		for (int step = 0; step < 32; step++) {
			int y = step * 5;
			int c = alpha << 24 | (r0 + (r1 - r0) * step / 32 & 255) << 16 | (g0 + (g1 - g0) * step / 32 & 255) << 8 | (b0 + (b1 - b0) * step / 32 & 255);
			MainCanvas.paintGraphics.setColor(c);
			MainCanvas.paintGraphics.fillRect(0, y, 128, y + 5);
		}
	}

	public static void drawFramedText(int style, String text, int px, int py, int flags, int color, int mode) {
		int boxX = px;
		int boxY = py;
		// The box is 8 pixels wider than the text and 4 taller than the font. flags act like MIDP
		// anchors: (flags & 0xD) of 1 centres horizontally and 8 right-aligns; (flags & 0x32) of 2
		// centres vertically and 32 bottom-aligns. Otherwise (px, py) is the top-left corner.
		int w = GameScreen.measureText(0, text) + 8;
		int fontH;
		int boxH = (fontH = GameUtil.getFontHeight(0)) + 4;
		if ((flags & 0xD) == 1)
			boxX = px - w / 2;
		else if ((flags & 0xD) == 8)
			boxX = px - w;
		if ((flags & 0x32) == 2)
			boxY = py - boxH / 2;
		else if ((flags & 0x32) == 32)
			boxY = py - boxH;
		// Draws the corners with anchors 20, 24, 36 and 40, which are top-left, top-right,
		// bottom-left and bottom-right. The right-hand copies use transform 4.
		GameScreen.drawSprite(56, boxX, boxY, 20, 0);
		GameScreen.drawSprite(56, boxX + w, boxY, 24, 4);
		GameScreen.drawSprite(60, boxX, boxY + boxH, 36, 0);
		GameScreen.drawSprite(60, boxX + w, boxY + boxH, 40, 4);
		// Each tiling pass sets a clip first, so the 4-pixel tiles stop at the frame's inner edges
		// instead of running over the corners.
		GameUtil.setClipRect(boxX + 4, boxY, w - 8, boxH);
		for (int x1 = boxX + 4; x1 < boxX + w - 4; x1 += 4) {
			GameScreen.drawSprite(57, x1, boxY, 20, 0);
			GameScreen.drawSprite(61, x1, boxY + boxH, 36, 0);
		}
		GameUtil.setClipRect(boxX, boxY + 4, w, boxH - 8);
		for (int y1 = boxY + 4; y1 < boxY + boxH - 4; y1 += 4) {
			GameScreen.drawSprite(58, boxX, y1, 20, 0);
			GameScreen.drawSprite(58, boxX + w, y1, 24, 4);
		}
		GameUtil.setClipRect(boxX + 4, boxY + 4, w - 8, boxH - 8);
		for (int y1 = boxY + 4; y1 < boxY + 4 + boxH; y1 += 4)
			for (int x1 = boxX + 4; x1 < px + 4 + w; x1 += 4)
				GameScreen.drawSprite(59, x1, y1, 20, 0);
		// Resets the clip to the full 128 by 160 area rather than to the caller's earlier clip.
		GameUtil.setClipRect(0, 0, 128, 160);
		MainCanvas.paintGraphics.setColor(color);
		// textStyle is set only for this text draw and then put back to 0.
		MainCanvas.textStyle = mode;
		// Anchor 33 is BOTTOM | HCENTER. The text's bottom lands at boxY + fontH + 2, which leaves
		// 2 pixels above and below; with fontH 12 the box is 16 tall and the text spans boxY + 2
		// to boxY + 14.
		GameLogic.drawColoredText(0, text, boxX + w / 2, boxY + (boxH + fontH) / 2, 33);
		MainCanvas.textStyle = 0;
	}

	/**
	 * Advances the five floatingTexts timers. Each head word holds the type in bits 24 to 29,
	 * elapsed in bits 12 to 23 and duration in bits 0 to 11, the layout that addStatSlot writes. A
	 * slot is cleared once elapsed * 100 / duration reaches 100. Example: a duration of 1500
	 * clears when elapsed reaches 1500.
	 */
	public static void updateMeters(int value) {
		for (int k = 0; k < 5; k++) {
			int entry;
			if ((entry = MainCanvas.floatingTexts[k << 2]) != 0) {
				// Type 4 divides the step by 10 before it is added.
				if ((entry >> 24 & 63) == 4)
					value /= 10;
				int updated;
				if (((updated = GameLogic.addClamped(entry, value)) >> 12 & 4095) * 100 / (updated & 4095) >= 100)
					GameLogic.clearSlot(k);
				else
					MainCanvas.floatingTexts[k << 2] = updated;
			}
		}
	}

	public static void addStatSlot(String text, int style, int startX, int startY, int endX, int endY, int duration, int type) {
		// Takes the first of five slots whose head word is 0. When none is free, the search leaves
		// slot 0, which is overwritten.
		int slot = 0;
		for (int n = 0; n < 5; n++) {
			if (MainCanvas.floatingTexts[n << 2] == 0) {
				slot = n;
				break;
			}
		}
		// The head starts with elapsed 0 and duration in the low 12 bits, so durations must stay
		// below 4096.
		int head = type << 24 | duration;
		// Points pack x into the high 16 bits and y into the low 16. Example: (30, 40) becomes
		// 0x001E0028, and a negative y is masked to its 16-bit form.
		int startPoint = (startX << 16) & 0xFFFF0000 | (startY & 65535);
		int endPoint = (endX << 16) & 0xFFFF0000 | (endY & 65535);
		MainCanvas.floatingTexts[slot << 2] = head;
		MainCanvas.floatingTexts[(slot << 2) + 2] = startPoint;
		MainCanvas.floatingTexts[(slot << 2) + 3] = endPoint;
		MainCanvas.floatingTexts[(slot << 2) + 1] = 1;
		MainCanvas.floatingTextStrings[slot] = text;
	}

	public static void clearBuffers() {
		MainCanvas.slotBuffer = null;
		MainCanvas.intRecords = null;
		MainCanvas.rowFlags = null;
		MainCanvas.rowSizes = null;
		MainCanvas.rowIcons = null;
		MainCanvas.rowExtra = null;
	}

	public static void resetSlots() {
		// Clears rows 0 to 2 of the unit matrix; row 3, which updateLevel handles separately, is
		// left as it is.
		for (int n = 0; n < 3; n++)
			GameEngine.clearRow(n);
	}

	public static void setRowData(int row, int value0, int value1, int value2, int value3, int size, int extra, int limitA, int limitB, int extraB, int extraC) {
		// Each row owns 15 ints in intRecords, starting at row * 15; row 2 uses indices 30 to 44.
		// Offset 4 repeats size in both 16-bit halves, offsets 5 and 6 start at 2000 in both
		// halves, and offset 9 packs one flag per limit, set when that limit is 0. Example: limitA
		// 0 and limitB 5 give 0x00010000.
		int baseIndex = row * 15;
		MainCanvas.intRecords[baseIndex] = value0;
		MainCanvas.intRecords[baseIndex + 1] = value1;
		MainCanvas.intRecords[baseIndex + 2] = value2;
		MainCanvas.intRecords[baseIndex + 3] = value3;
		MainCanvas.intRecords[baseIndex + 4] = (size << 16) & 0xFFFF0000 | (size & 65535);
		MainCanvas.intRecords[baseIndex + 5] = (2000 << 16) & 0xFFFF0000 | (2000 & 65535);
		MainCanvas.intRecords[baseIndex + 6] = (2000 << 16) & 0xFFFF0000 | (2000 & 65535);
		MainCanvas.intRecords[baseIndex + 7] = limitA;
		MainCanvas.intRecords[baseIndex + 8] = limitB;
		MainCanvas.intRecords[baseIndex + 9] = ((limitA == 0 ? 1 : 0) << 16) & 0xFFFF0000 | ((limitB == 0 ? 1 : 0) & 65535);
		MainCanvas.intRecords[baseIndex + 10] = 0;
		MainCanvas.intRecords[baseIndex + 11] = 0;
		MainCanvas.intRecords[baseIndex + 12] = 0;
		MainCanvas.intRecords[baseIndex + 13] = 0;
		MainCanvas.intRecords[baseIndex + 14] = 0;
	}

	public static void setMenuState(int state) {
		// Records the scene to switch to; the switch itself happens wherever nextScene is read.
		MainCanvas.nextScene = state;
		// The first request for scene 1 made while saveData[9] is 25 and unlock 1 is missing
		// becomes scene 15 instead. The unlock is saved at once, so this detour happens only once.
		if (state == 1 && !GameUtil.isUnlocked(1) && MainCanvas.saveData[9] == 25) {
			MainCanvas.nextScene = 15;
			GameUtil.unlock(1);
			GameUtil.saveLevel();
		}
		if (state == 15)
			MainCanvas.nextScene = 15;
	}

	/**
	 * Sets the front end's state, which applyPendingState reads: 1 once the title is left, 3 once
	 * the game's scene has ended. Play sets 1 again to leave the menus for the game.
	 */
	public static void switchState(int state) {
		MainCanvas.pendingCode = state;
	}

	public static void handleSceneChange(int sceneId) {
		// Releases what the scene being left had loaded: reference counts are dropped, text ranges
		// cleared and arrays set to null. GameUtils.initAll then runs for every scene id,
		// including ids that have no case.
		switch (sceneId) {
		case 1: {
			GameUtil.decrementRef(2);
			clearRange(4);
			MainCanvas.pendingText = null;
			break;
		}
		case 2: {
			// Money spent during the level, collected in coinsPending by the buy command, is
			// credited back to counter 0 unless setPhase set resetPending after the level was
			// cleared.
			if (!MainCanvas.resetPending)
				GameLogic.addCapped(0, MainCanvas.coinsPending);
			GameUtil.decrementRef(7);
			// Hides the soft key n + 1 for each of the 20 low bits set in unlockMask.
			for (int n = 0; n < 20; n++)
				if ((MainCanvas.unlockMask & 1 << n) != 0)
					GameUtil.setSoftKeyVisible(n + 1, false);
			MainCanvas.stationRecords = null;
			MainCanvas.menuLabels = null;
			MainCanvas.menuIcons = null;
			GameUtil.decrementRef(11);
			GameUtil.decrementRef(4);
			GameUtil.decrementRef(10);
			GameUtil.decrementRef(9);
			clearRange(8);
			GameUtil.decrementRef(-1);
			GameUtil.decrementRef(6);
			clearRange(7);
			GameUtil.decrementRef(5);
			clearRange(6);
			MainCanvas.levelData = null;
			MainCanvas.optionsLow = null;
			MainCanvas.optionsMid = null;
			MainCanvas.headerItems = null;
			break;
		}
		case 8:
		case 9:
		case 10:
		case 11: {
			GameUtil.decrementRef(3);
			clearRange(5);
			// Screen 8 also drops the reference held under id -1, which the other list screens
			// keep.
			switch (MainCanvas.screenId) {
			case 8:
				GameUtil.decrementRef(-1);
				break;
			default:
				break;
			}
			MainCanvas.optionItems = null;
			MainCanvas.infoItems = null;
			break;
		}
		default:
			break;
		}
		GameUtils.initAll();
	}

	/**
	 * Ignores input while busyTimer runs. Outside scene 0, only mask 131084 gets through, and only
	 * once scrolling has reached the last page stop; before that, it starts a fade instead.
	 */
	public static void handleCommand(int screen, int keys) {
		if (MainCanvas.busyTimer > 0)
			return;
		int busy;
		if (MainCanvas.currentScene != 0) {
			if (GameUtil.containsEntry(keys, 131084)) {
				if (MainCanvas.scrollStopCount <= 0 || MainCanvas.progressValue >= MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10) {
					busy = 0;
				} else {
					GameEngine.placeMarker(1);
					busy = 1;
				}
			} else {
				busy = 1;
			}
		} else {
			busy = 0;
		}
		if (busy != 0)
			return;
		// Key handling runs unless a menu press (pressedA or pressedB) comes together with confirm
		// mask 131084. In that case the switch is skipped and only the screen 2 handling after it
		// runs.
		if (!MainCanvas.pressedA && !MainCanvas.pressedB || !GameUtil.containsEntry(keys, 131084)) {
			switch (screen) {
			case 1: {
				MainCanvas.cursorTimer = 0;
				// menuCursor -1 means nothing is focused yet, so any key first focuses card 0.
				if (MainCanvas.menuCursor == -1) {
					GameEngine.setCardIndex(0);
					break;
				}
				// Masks 131072 and 131074 step the selection by +1 and -1 through adjustSelection.
				// The card index changes only when the selection actually moved, for example when
				// it was not already at an end.
				if (GameUtil.containsEntry(keys, 131072)) {
					GameEngine.setItemAnimation(MainCanvas.menuCursor, 2);
					int nextCursor;
					if ((nextCursor = GameLogic.adjustSelection(1)) != MainCanvas.menuCursor)
						GameEngine.setCardIndex(nextCursor);
					break;
				}
				if (GameUtil.containsEntry(keys, 131074)) {
					GameEngine.setItemAnimation(MainCanvas.menuCursor, 0);
					int nextCursor;
					if ((nextCursor = GameLogic.adjustSelection(-1)) != MainCanvas.menuCursor)
						GameEngine.setCardIndex(nextCursor);
					break;
				}
				if (GameUtil.containsEntry(keys, 131084)) {
					if (MainCanvas.menuCursor == -1) {
						GameEngine.setCardIndex(0);
						break;
					}
					// Confirming card 0 also ends the intro and resets introStep before the card
					// opens.
					if (MainCanvas.menuCursor == 0) {
						GameEngine.setCardIndex(0);
						MainCanvas.introActive = false;
						GameScreen.setPendingCommand(0, true);
						MainCanvas.introStep = 0;
					}
					MainCanvas.cardOpen = true;
					GameLogic.returnToMenu();
				}
				return;
			}
			case 2: {
				MainCanvas.dragActive = false;
				if (MainCanvas.panelKind != 0) {
					// focus cell encodes the direction in the ten-thousands digit
					if (MainCanvas.cursorSlot < 10000) {
						GameEngine.setCursorTarget(MainCanvas.cursorSlot + 10000);
						break;
					}
					// The direction dir runs from 1 to 5 and the cell sits in the low four digits.
					// A direction key sets its dir, returns to dir 5 from the opposite dir, and
					// does nothing when it is already at its own dir. Example: cell 7 at dir 1
					// (10007) with 131072 becomes 50007, and pressing it again gives 30007.
					int dir = MainCanvas.cursorSlot / 10000;
					if (GameUtil.containsEntry(keys, 131072)) {
						if (dir == 1) {
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 50000);
						} else {
							if (dir == 3)
								break;
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 30000);
						}
					} else if (GameUtil.containsEntry(keys, 131074)) {
						if (dir == 3) {
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 50000);
						} else {
							if (dir == 1)
								break;
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 10000);
						}
					} else if (GameUtil.containsEntry(keys, 131076)) {
						if (dir == 4) {
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 50000);
						} else {
							if (dir == 2)
								break;
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 20000);
						}
					} else {
						if (!GameUtil.containsEntry(keys, 131078)) {
							if (GameUtil.containsEntry(keys, 131084)) {
								// Confirm taps a point 20 pixels from the cursor centre, 9 to the
								// cell edge plus 11, on the side given by dir: 1 below, 2 left, 3
								// above, 4 right. Dir 5 taps the centre itself.
								int cellX = MainCanvas.cursorX;
								int cellY = MainCanvas.cursorY;
								int left = cellX - 9;
								int top = cellY - 9;
								int right = cellX + 9;
								int bottom = cellY + 9;
								int tapX = 0;
								int tapY = 0;
								switch (dir) {
								case 1:
									tapX = cellX;
									tapY = bottom + 11;
									break;
								case 2:
									tapX = left - 11;
									tapY = cellY;
									break;
								case 3:
									tapX = cellX;
									tapY = top - 11;
									break;
								case 4:
									tapX = right + 11;
									tapY = cellY;
									break;
								case 5:
									tapX = cellX;
									tapY = cellY;
									break;
								default:
									break;
								}
								GameScreen.handleTouchRegion(tapX, tapY);
							}
							break;
						}
						if (dir == 2) {
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 50000);
						} else {
							if (dir == 4)
								break;
							GameEngine.setCursorTarget(MainCanvas.cursorSlot % 10000 + 40000);
						}
					}
				} else {
					// panelKind 0 is the board. A cursorSlot of -1 first focuses box 0, and the
					// arrow keys move the board cursor only while no upgrade box is open.
					if (MainCanvas.cursorSlot == -1) {
						GameEngine.setCursorTarget(0);
						break;
					}
					if (MainCanvas.upgradeBox == -1) {
						if (GameUtil.containsEntry(keys, 131072))
							GameScreen.moveBoardCursor(2);
						else if (GameUtil.containsEntry(keys, 131074))
							GameScreen.moveBoardCursor(0);
						else if (GameUtil.containsEntry(keys, 131076))
							GameScreen.moveBoardCursor(1);
						else if (GameUtil.containsEntry(keys, 131078))
							GameScreen.moveBoardCursor(3);
					}
					if (GameUtil.containsEntry(keys, 131084)) {
						if (MainCanvas.upgradeBox != -1) {
							// With an upgrade box open, confirm tries item 0 when isSlotFree(0)
							// holds and item 1 otherwise; the break only skips code that would not
							// run anyway.
							if (isSlotFree(0) ? !GameEngine.tryUseItem(0) : !GameEngine.tryUseItem(1))
								break;
						} else {
							short cellX = GameLogic.boxCenterX(MainCanvas.cursorSlot);
							short cellY = GameEngine.boxCenterY(MainCanvas.cursorSlot);
							MainCanvas.dragActive = false;
							// In phase 1, a confirm on empty space inside the panel polygon starts
							// a walk there when no move is pending; pathX and pathY are reset
							// first.
							if (MainCanvas.phase == 1) {
								if (MainCanvas.panelKind == 0 || GameScreen.handleTouchRegion(cellX, cellY)) {
									int hit;
									if ((hit = GameEngine.hitTestBoxes(cellX, cellY)) == -1) {
										if (MainCanvas.pendingMove == -1 && GameLogic.pointInPolygon(cellX, cellY, MainCanvas.panelXs, MainCanvas.panelYs)) {
											MainCanvas.pathX = -1;
											MainCanvas.pathY = -1;
											GameEngine.startCursorMove(cellX, cellY);
										}
										break;
									}
									int select = 1;
									int slot;
									if ((slot = GameEngine.stationAtBox(hit)) != -1) {
										// A station whose level is 0 is walked to instead of
										// clicked. Station 1 is the exception when station 2's
										// level, at stationRecords[32], is also 0: then box 0 is
										// clicked.
										if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]] <= 0) {
											select = 0;
											if (slot == 1 && MainCanvas.upgradeLevels[MainCanvas.stationRecords[32]] <= 0) {
												hit = 0;
												select = 1;
											}
										}
									}
									if (select != 0) {
										GameLogic.handleClick(hit);
										break;
									}
									if (MainCanvas.pendingMove == -1 && GameLogic.pointInPolygon(cellX, cellY, MainCanvas.panelXs, MainCanvas.panelYs)) {
										MainCanvas.pathX = -1;
										MainCanvas.pathY = -1;
										GameEngine.startCursorMove(cellX, cellY);
									}
								}
							} else if (MainCanvas.phase == 0 && MainCanvas.upgradeBox == -1) {
								int hit;
								// In phase 0, box 17 opens the upgrade box for slot -1 at the
								// level setSpeedLevel keeps in upgradeLevels[13], with a maximum
								// of 4. Other boxes search the stations for the one whose field 1
								// matches.
								if ((hit = GameEngine.hitTestBoxes(cellX, cellY)) == 17) {
									MainCanvas.cursorSlot = hit;
									GameEngine.setHighlightCategory(GameEngine.stationAtBox(hit));
									GameScreen.showUpgradeBox(-1, MainCanvas.upgradeLevels[13], 4);
									break;
								}
								for (int slot = 0; slot < 14; slot++) {
									// Skips station 10. It also skips station 2 when its own level
									// and station 1's level, at stationRecords[21], are both 0,
									// and the search then goes on with later stations.
									if (hit == MainCanvas.stationRecords[slot * 11 + 1] && slot != 10) {
										if (slot == 2) {
											if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]] == 0) {
												if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[21]] == 0)
													continue;
											}
										}
										MainCanvas.cursorSlot = hit;
										GameEngine.setHighlightCategory(GameEngine.stationAtBox(hit));
										// Boxes 14 to 16 are focused as box 14 once the station's
										// level is above 1, and as box 15 otherwise.
										if (MainCanvas.cursorSlot == 15 || MainCanvas.cursorSlot == 16 || MainCanvas.cursorSlot == 14) {
											if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]] > 1) {
												MainCanvas.cursorSlot = 14;
												GameEngine.setHighlightCategory(GameEngine.stationAtBox(14));
											} else {
												MainCanvas.cursorSlot = 15;
												GameEngine.setHighlightCategory(GameEngine.stationAtBox(15));
											}
										}
										if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]] > 0) {
											GameScreen.showUpgradeBox(slot, MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]], GameScreen.getCategoryWeight(MainCanvas.stationRecords[slot * 11]));
											return;
										}
										GameScreen.showUpgradeBox(slot, MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]], GameScreen.getCategoryWeight(MainCanvas.stationRecords[slot * 11]));
										return;
									}
								}
							}
						}
					}
				}
				return;
			}
			case 8:
			case 9:
			case 10:
			case 11: {
				// On list screens 8 to 11, 131072 or 131076 moves the cursor by -1 and 131074 or
				// 131078 by +1. Confirm only has an effect on screen 8.
				if (!GameUtil.containsEntry(keys, 131072) && !GameUtil.containsEntry(keys, 131076)) {
					if (!GameUtil.containsEntry(keys, 131074) && !GameUtil.containsEntry(keys, 131078)) {
						if (GameUtil.containsEntry(keys, 131084))
							requestMenuIfMode();
						return;
					}
					GameUtil.moveCursor(1);
					break;
				}
				GameUtil.moveCursor(-1);
				break;
			}
			case 15:
				if (GameUtil.containsEntry(keys, 131084))
					setMenuState(1);
				break;
			default:
				break;
			}
			return;
		}
		// Reached only when a menu press came with confirm. On screen 2 with gameState 0, phase 3
		// starts a new day, phase 2 opens the menu, and phase 0 acts on the station held in
		// cursorY.
		if (MainCanvas.screenId == 2) {
			if (MainCanvas.gameState == 0) {
				if (MainCanvas.phase == 3) {
					GameUtils.resetDay();
					setPhase(1);
					return;
				}
				if (MainCanvas.phase == 2) {
					GameEngine.requestMenu();
					return;
				}
				if (MainCanvas.phase == 0 && MainCanvas.cursorY >= 0) {
					int hit;
					int slot;
					if ((hit = GameEngine.pickNearestBox(0, 0)) >= 0 && (slot = GameEngine.stationAtBox(hit)) >= 0) {
						MainCanvas.cursorSlot = hit;
						GameEngine.setHighlightCategory(GameEngine.stationAtBox(hit));
						// Picking the same station again opens its upgrade box. Picking another
						// station of the same category swaps their box positions in field 1, and
						// either way cursorY is cleared.
						if (MainCanvas.cursorY == slot) {
							GameScreen.showUpgradeBox(slot, MainCanvas.upgradeLevels[MainCanvas.stationRecords[slot * 11 + 10]], GameScreen.getCategoryWeight(MainCanvas.stationRecords[slot * 11]));
						} else if (GameScreen.isSameCategory(MainCanvas.cursorY, slot)) {
							// swap the positions of the two slots
							int from = MainCanvas.cursorY;
							int swap = MainCanvas.stationRecords[slot * 11 + 1];
							MainCanvas.stationRecords[slot * 11 + 1] = MainCanvas.stationRecords[from * 11 + 1];
							MainCanvas.stationRecords[from * 11 + 1] = swap;
						}
					}
					MainCanvas.cursorY = -1;
				}
			}
		}
	}

	public static void handleKey(int scene) {
		// Scene 2 reopens the level screen with the current level selected, and scene 15 asks for
		// 15 again; every other scene is ignored.
		switch (scene) {
		case 2:
			MainCanvas.selectedLevel = MainCanvas.currentLevel;
			setMenuState(2);
			return;
		case 15:
			setMenuState(15);
			break;
		default:
			break;
		}
	}

	public static boolean isUsableItem(int bits) {
		// Bit 20 set rejects the item. Of the 4-bit kind in bits 24 to 27, only 0, 2 and 4 pass:
		// 0x02000000 gives true and 0x03000000 gives false.
		if ((bits >> 20 & 1) != 0)
			return false;
		if ((bits >> 24 & 15) >= 5)
			return false;
		if ((bits >> 24 & 15) >= 1 && (bits >> 24 & 15) < 2)
			return false;
		return (bits >> 24 & 15) < 3 || (bits >> 24 & 15) >= 4;
	}

	public static int extractLevel(int packed, int level) {
		// Fields are 3 bits each: level 1 uses bits 0 to 2 and level 2 bits 3 to 5, and the result
		// runs from 1 to 8. Example: packed 0x2A with level 2 reads 5 and returns 6.
		return (packed >> (level - 1) * 3 & 7) + 1;
	}

	public static int rollItemCode(int kind) {
		// A pick ORs 0x11000000 with one of the first four optionsLow entries minus 1 and passes
		// the result to getStackedValue with one of the first four optionsMid entries. Both arrays
		// need at least four entries.
		int code = GameUtils.getStackedValue(0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1, MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]);
		// Kind 0 adds a second pick 35% of the time and, after that, a third 35% of the time
		// (12.25% overall). Kinds 2 and 5 always have two picks and kinds 3 and 6 three; kinds 4,
		// 5 and 6 add encodeRef with a random value from 1 to 8. Kind 1 and unknown kinds keep a
		// single pick.
		if (kind == 0) {
			if (GameEngine.randomNonNegative() % 100 < 35) {
				code = GameUtils.getStackedValue(GameUtil.composeId(code, 0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1), MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]);
				if (GameEngine.randomNonNegative() % 100 < 35)
					code = GameUtils.getStackedValue(GameUtil.composeId(code, 0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1), MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]);
			}
		} else if (kind == 4) {
			code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % 8 + 1);
		} else if (kind != 2 && kind != 5) {
			if (kind == 3 || kind == 6) {
				code = GameUtils.getStackedValue(GameUtil.composeId(GameUtils.getStackedValue(GameUtil.composeId(code, 0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1),
						MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]), 0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1), MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]);
				if (kind == 6)
					code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % 8 + 1);
			}
		} else {
			code = GameUtils.getStackedValue(GameUtil.composeId(code, 0x11000000 | MainCanvas.optionsLow[GameEngine.randomNonNegative() % 4] - 1), MainCanvas.optionsMid[GameEngine.randomNonNegative() % 4]);
			if (kind == 5)
				code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % 8 + 1);
		}
		return code;
	}

	/**
	 * Draws the one or two sprite layers of the unit at slotIndex around (px, py). Word 0 holds
	 * kindA in bits 25 to 29, kindB in bits 20 to 24, and a state byte in bits 6 to 13. The low 5
	 * bits of that byte are a mode, and modes 4 and 5 draw nothing; bit 6 of the byte adds sprite
	 * 228 on top.
	 */
	public static void drawItemAt(int slotIndex, int px, int py) {
		if (GameLogic.isNullEntry(slotIndex))
			return;
		int clock = 0;
		if (MainCanvas.screenId == 2)
			clock = MainCanvas.dayClock;
		int kindA = GameUtil.getMatrixValue(slotIndex, 0) >> 25 & 31;
		if ((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF & 31) == 4)
			return;
		if ((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF & 31) == 5)
			return;
		int kindB = GameUtil.getMatrixValue(slotIndex, 0) >> 20 & 31;
		int timer;
		int tier = (timer = GameUtil.getMatrixValue(slotIndex, 11)) >> 24 & 63;
		int ia = GameUtil.getMatrixValue(slotIndex, 0) >> 25 & 31;
		int ib = GameUtil.getMatrixValue(slotIndex, 0) >> 20 & 31;
		int packed, da, db;
		// Each layer's frame is computeOffset of its kind plus a stat. Bit 5 of the state byte
		// fixes stat 5. A tier in word 11 (bits 24 to 29) other than 0 uses stat tier - 1,
		// advanced by the timer percentage, and tier 10 draws nothing. Otherwise stat 6 or stat 3
		// is used, as below.
		if (((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF) >> 5 & 1) != 0) {
			da = GameEngine.sumStats(ia, 5);
			db = GameEngine.sumStats(ib, 5);
			packed = (da << 16) & 0xFFFF0000 | (db & 65535);
		} else if (tier != 0) {
			if (tier == 10) {
				packed = 0;
			} else {
				tier--;
				// pct is word 11's 12-bit elapsed and duration pair as a percentage. Example: 300
				// of 1200 gives 25, which adds a quarter of getTableValue(ia, tier).
				int pct = (timer >> 12 & 4095) * 100 / (timer & 4095);
				int va = GameEngine.sumStats(ia, tier) + pct * GameUtil.getTableValue(ia, tier) / 100;
				int vb;
				// Tier 7, counted after the decrement, uses stat 6 for layer B unless kindB is 2,
				// 7, 9, 10, 16 or 20.
				if ((ib != 2 && ib != 7 && ib != 9 && ib != 10 && ib != 16 && ib != 20) && tier == 7)
					vb = GameEngine.sumStats(ib, 6) + pct * GameUtil.getTableValue(ib, 6) / 100;
				else
					vb = GameEngine.sumStats(ib, tier) + pct * GameUtil.getTableValue(ib, tier) / 100;
				packed = (va << 16) & 0xFFFF0000 | (vb & 65535);
			}
		} else {
			if (GameUtil.computeRatio(slotIndex) < 20 && (GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF) != 3) {
				// Units with computeRatio under 20, outside state 3, cycle stat 6 one frame per
				// 128 clock units. clock is 0 off screen 2, which holds the first frame.
				da = GameEngine.sumStats(ia, 6) + (clock >> 7) % GameUtil.getTableValue(ia, 6);
				db = GameEngine.sumStats(ib, 6) + (clock >> 7) % GameUtil.getTableValue(ib, 6);
			} else {
				int cyclePos = GameUtil.getMatrixValue(slotIndex, 10) % 5000;
				da = GameEngine.sumStats(ia, 3);
				db = GameEngine.sumStats(ib, 3);
				// Stat 3 advances only in the last 625 units of each 5000-unit cycle of word 10.
				// Example: cyclePos 4687 is 312 into that part, so (312 << 8) / 625 = 127, about
				// half of getTableValue.
				if (cyclePos > 4375) {
					da += (cyclePos - 4375 << 8) / 625 * GameUtil.getTableValue(ia, 3) >> 8;
					db += (cyclePos - 4375 << 8) / 625 * GameUtil.getTableValue(ib, 3) >> 8;
				}
			}
			packed = (da << 16) & 0xFFFF0000 | (db & 65535);
		}
		int iconB = -1;
		if (kindB != 0)
			iconB = GameLogic.computeOffset(kindB) + GameUtils.toSignedShort(packed & 65535);
		int baseA = GameLogic.computeOffset(kindA);
		if ((GameUtil.getMatrixValue(slotIndex, 11) >> 24 & 63) == 10)
			return;
		int iconA = baseA + GameUtils.toSignedShort(packed >> 16);
		// A single layer: kind 8 is raised by half its height, kind 12 is drawn at py, and other
		// kinds 15 lower. The anchor is 33, BOTTOM | HCENTER.
		if (iconB == -1) {
			int hA = GameEngine.frameHeight(iconA);
			int dy;
			if (kindA == 8)
				dy = -(hA >> 1);
			else if (kindA == 12)
				dy = 0;
			else
				dy = 15;
			GameScreen.drawSprite(iconA, px, py + dy, 33, 0);
			if (((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF) >> 6 & 1) != 0)
				GameScreen.drawSprite(228, px, py, 33, 0);
			return;
		}
		int widthA = GameEngine.frameWidth(iconA);
		int order;
		// order 0 draws A first and order 1 draws B first. B goes first unless it is narrower than
		// A, and even then the pair kindA 12 with kindB 1 keeps B first.
		if (GameEngine.frameWidth(iconB) < widthA) {
			if ((kindA == 12 && kindB == 1 ? 1 : 0) == 0)
				order = 0;
			else
				order = 1;
		} else
			order = 1;
		// draw the two layers in the order that keeps the wider one behind
		for (int k = 0; k < 2; k++) {
			if ((k == 0 && order != 0) || (k == 1 && order == 0)) {
				GameEngine.frameHeight(iconB);
				int dyB;
				if (kindB == 8)
					dyB = -(GameEngine.frameHeight(iconB) >> 1);
				else
					dyB = 15;
				// Layer B is shifted left by half its own width relative to A, and its badge
				// follows it.
				GameScreen.drawSprite(iconB, px - (GameEngine.frameWidth(iconB) >> 1), py + dyB, 33, 0);
				if (((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF) >> 6 & 1) != 0)
					GameScreen.drawSprite(228, px - (GameEngine.frameWidth(iconB) >> 1), py, 33, 0);
			}
			if ((k == 0 && order == 0) || (k == 1 && order != 0)) {
				int hA = GameEngine.frameHeight(iconA);
				int dyA;
				if (kindA == 8)
					dyA = -(hA >> 1);
				else
					dyA = 15;
				GameScreen.drawSprite(iconA, px, py + dyA, 33, 0);
				if (((GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF) >> 6 & 1) != 0)
					GameScreen.drawSprite(228, px, py, 33, 0);
			}
		}
	}

	public static boolean isItemSlotEnabled(int slotIndex) {
		// True for modes 0, 2 and 4 in the low five bits of the state byte, which are bits 6 to 10
		// of word 0.
		return (GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF & 31) == 0 || (GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF & 31) == 2
				|| (GameUtil.getMatrixValue(slotIndex, 0) >> 6 & 0xFF & 31) == 4;
	}

	public static int getItemWeight(int code) {
		switch (code) {
		case 83: {
			// Code 83 depends on the top page, with the same expression as tryActivate: 24 on page
			// 0 or with no valid page, and 22 otherwise. Unlisted codes fall through to 23.
			if ((MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0) == 0)
				return 24;
			return 22;
		}
		case 47:
			return 26;
		case 24:
		case 50:
		case 58:
			return 23;
		case 77:
			return 30;
		case 36:
		case 37:
		case 38:
		case 20:
		case 21:
		case 30:
		case 49:
		case 52:
		case 35:
			return 27;
		case 70:
		case 71:
		case 87:
		case 86:
		case 89:
		case 5:
		case 85:
			return 25;
		case 65:
		case 66:
		case 73:
		case 39:
		case 69:
		case 15:
		case 74:
			return 22;
		case 72:
		case 82:
		case 23:
		case 57:
		case 27:
		case 6:
		case 53:
			return 24;
		case 75:
			return 31;
		case 51:
			return 29;
		case 76:
			return 32;
		}
		return 23;
	}

	/**
	 * Kind 1 handles mask 131084 for op 7; kind 64 handles menu commands. All events are ignored
	 * unless panelReady is set.
	 */
	public static void handleEvent(int id, int[] args, int kind) {
		if (!MainCanvas.panelReady)
			return;
		int op = args[0];
		if (kind == 1) {
			switch (op) {
			case 7:
				if (GameUtil.isKeyHeld(131084)) {
					// With confirm held, the slider is set to level2 when level3 does not exceed
					// level1, and to level1 otherwise.
					int level3 = GameLogic.getEntryValue(id, 3);
					int level2 = GameLogic.getEntryValue(id, 2);
					int level1 = GameLogic.getEntryValue(id, 1);
					if (level3 <= level1) {
						GameLogic.setSliderValue(id, level2);
						return;
					}
					GameLogic.setSliderValue(id, level1);
				}
				break;
			default:
				break;
			}
			return;
		}
		if (kind == 64) {
			// Every menu command first clears lastKeyAction, so updateEntryState requests no
			// redraw for it.
			MainCanvas.lastKeyAction = -1;
			switch (op) {
			case 2: {
				// Action 15 also clears menuOpenFlag before it runs.
				if (args[1] == 15)
					MainCanvas.menuOpenFlag = false;
				GameUtils.handleAction(args[1], 1);
				return;
			}
			case 5:
				GameUtils.handleAction(10, 1);
				return;
			case 6:
				GameUtils.handleAction(11, 1);
				return;
			case 10:
				// While sound is on, sends keyPressed a key code derived from shortTable[18].
				if (MainCanvas.soundOn)
					MainCanvas.instance.keyPressed(MainCanvas.shortTable[18] - 20);
				return;
			case 11:
				GameUtil.resetState();
				return;
			case 15:
				setMenuState(1);
				return;
			case 16:
				GameUtil.resetState();
				return;
			case 20:
				setPhase(3);
				return;
			case 21:
				return;
			case 23:
				clearMenuState();
				return;
			case 24: {
				// buy one level
				int changed = 0;
				short price = 0;
				if (MainCanvas.screenId == 2) {
					if (MainCanvas.upgradeSlot == -1) {
						int level;
						// The speed level (upgradeSlot -1) is capped by maxUpgradeLevel, and a
						// station's level by getCategoryWeight of its category. The price is the
						// first of three shorts per level in levelThresholds, at index 3 *
						// (getTierOffset + level - 1); tier offset 5 at level 2 reads index 18.
						if ((level = MainCanvas.upgradeLevel + 1) <= MainCanvas.maxUpgradeLevel) {
							setSpeedLevel(level);
							changed = 1;
							price = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(-1) + (level - 1))];
							MainCanvas.highlightSlot = -1;
							MainCanvas.highlightTimer = 0;
						}
					} else {
						int max;
						if ((max = GameScreen.getCategoryWeight(MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11])) > 0) {
							int levelIndex = MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11 + 10];
							int level;
							if ((level = MainCanvas.upgradeLevels[levelIndex] + 1) <= max) {
								MainCanvas.upgradeLevels[MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11 + 10]] = (byte) level;
								GameUtil.layoutBoard();
								GameScreen.resetStationTimer(MainCanvas.upgradeSlot);
								changed = 1;
								price = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11]) + (level - 1))];
								MainCanvas.highlightSlot = MainCanvas.upgradeSlot;
								MainCanvas.highlightTimer = 16777616;
							}
						}
					}
				}
				if (changed != 0) {
					// The price is taken from counter 0 and added to coinsPending, which
					// handleSceneChange credits back when the level is left without being cleared.
					GameLogic.addCapped(0, price * -1);
					MainCanvas.coinsPending += price;
				}
				clearMenuState();
				return;
			}
			case 25: {
				// sell one level
				int changed = 0;
				short price = 0;
				if (MainCanvas.screenId == 2) {
					if (MainCanvas.upgradeSlot == -1) {
						int level;
						if ((level = MainCanvas.upgradeLevel - 1) >= 0) {
							setSpeedLevel(level);
							changed = 1;
							price = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(-1) + (MainCanvas.upgradeLevel - 1))];
						}
					} else {
						int max;
						if ((max = GameScreen.getCategoryWeight(MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11])) > 0) {
							int levelIndex = MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11 + 10];
							int level;
							if ((level = MainCanvas.upgradeLevels[levelIndex] - 1) >= 0) {
								MainCanvas.upgradeLevels[MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11 + 10]] = (byte) level;
								GameUtil.layoutBoard();
								GameScreen.resetStationTimer(MainCanvas.upgradeSlot);
								changed = 1;
								price = MainCanvas.levelThresholds[3 * (GameLogic.getTierOffset(MainCanvas.stationRecords[MainCanvas.upgradeSlot * 11]) + (MainCanvas.upgradeLevel - 1))];
							}
						}
					}
				}
				// A sale credits counter 0 with the price, refreshes the menu cache and saves
				// immediately.
				if (changed != 0) {
					GameLogic.addCapped(0, price);
					GameEngine.updateMenuCache(true);
					GameUtil.saveLevel();
				}
				clearMenuState();
				return;
			}
			case 27:
				return;
			case 28:
				return;
			case 29:
				if (MainCanvas.gameState == 0 && MainCanvas.screenId == 2) {
					GameUtils.resetDay();
					setPhase(1);
					return;
				}
				break;
			case 30:
				GameUtils.resetDay();
				setPhase(1);
				return;
			case 34:
				GameEngine.requestMenu();
				return;
			case 35:
				resetMenu();
				GameUtils.handleSelect();
				return;
			case 37:
				return;
			case 38:
				resetMenu();
				return;
			case 39: {
				String text = MainCanvas.texts[82];
				// A popup that is already open is reset before the new message is shown. Choices 4
				// and 1 become its left and right results.
				if (MainCanvas.popupOpen)
					GameScreen.resetScreen(true);
				MainCanvas.popupOpen = true;
				MainCanvas.infoText = text;
				MainCanvas.popupLeftChoice = 4;
				MainCanvas.popupRightChoice = 1;
				showPopup();
				return;
			}
			case 44:
				GameUtil.showResultScreen(MainCanvas.menuCursor, MainCanvas.saveData[8 + MainCanvas.menuCursor]);
				return;
			case 45:
			case 80:
				if (MainCanvas.menuCursor == 0) {
					// selectedLevel follows the furthest unlocked level in saveData[9], capped at
					// 24.
					if ((MainCanvas.selectedLevel = MainCanvas.saveData[9]) >= 25)
						MainCanvas.selectedLevel = 24;
					setMenuState(8);
				}
				return;
			case 46:
				if (MainCanvas.menuCursor == 0) {
					MainCanvas.shopReturn = false;
					if ((MainCanvas.selectedLevel = MainCanvas.saveData[9]) >= 25)
						MainCanvas.selectedLevel = 24;
					setMenuState(2);
				}
				return;
			case 47:
				GameUtil.resetState();
				return;
			case 49:
				requestMenuIfMode();
				return;
			case 50:
				return;
			case 51:
				return;
			case 52:
				return;
			case 53:
				return;
			case 55:
			case 71:
			case 72: {
				// Popup choices: 1 closes, 2 closes and shows the menu, 3 closes and buys, 4
				// closes and re-enters the screen through handleKey, and 5 resets with false.
				int choice = args[1];
				if (choice == 1) {
					GameScreen.resetScreen(true);
					break;
				}
				if (choice == 2) {
					GameScreen.resetScreen(true);
					MainCanvas.menuVisible = true;
					break;
				}
				if (choice == 3) {
					GameScreen.resetScreen(true);
					buyUpgrade();
					break;
				}
				if (choice == 4) {
					GameScreen.resetScreen(true);
					handleKey(MainCanvas.screenId);
					break;
				}
				if (choice == 5)
					GameScreen.resetScreen(false);
				return;
			}
			case 56:
			case 57:
				MainCanvas.highlightsDirty = true;
				return;
			case 58:
			case 78:
			case 79:
				MainCanvas.highlightsDirty = true;
				buyUpgrade();
				return;
			case 61:
				return;
			case 62:
				if (GameEngine.isScrollable())
					return;
				break;
			case 65:
				setMenuState(8);
				return;
			case 66:
				setMenuState(10);
				return;
			case 70:
				GameUtil.clearPlayback();
				return;
			case 73:
				MainCanvas.menuVisible = true;
				return;
			case 74:
				return;
			case 75:
				GameScreen.setPendingAction(75);
				return;
			case 76:
				GameScreen.setPendingAction(76);
				return;
			case 77:
				GameScreen.setPendingAction(77);
				break;
			case 82:
				MainCanvas.highlightsDirty = true;
				return;
			case 83:
				handleBack();
				return;
			case 84:
				return;
			case 85:
				setMenuState(1);
				return;
			case 88:
				// Op 88 resets the selection only while work is pending on the board (panelKind
				// 0).
				if (GameUtils.hasPendingWork() && MainCanvas.panelKind == 0) {
					GameUtil.resetSelection();
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	// enables scrolling of the menu panel when its content is taller than the panel
	public static void buildMenuEntries(int mode) {
		// Modes 0 and 1 always lay out the list in menuWindow; other modes do so only when
		// getTileValue(mode) is neither 1 nor 4. Entry 12 is left out on screen 1. In the modes
		// other than 0, menuBounds starts as an empty box at (64, 80) and grows around every node
		// added.
		int yOffset = 0;
		int count = GameScreen.countOpenNeighbours(mode);
		int windowH = GameScreen.getNodeHeight(MainCanvas.menuWindow);
		MainCanvas.menuBoundsX = 64;
		MainCanvas.menuBoundsY = 80;
		MainCanvas.menuBoundsW = 0;
		MainCanvas.menuBoundsH = 0;
		if (mode == 0) {
			MainCanvas.menuText = "";
			// Mode 0 measures every label first, so all rows share the widest width, maxW. Entry 1
			// shows texts[73] instead of its label when saveData[339] is above 0.
			int maxW = 0;
			int rowsH = 0;
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					int w;
					if (entry == 1 && MainCanvas.saveData[339] > 0)
						w = GameScreen.measureText(1024, MainCanvas.texts[73]) + 4;
					else
						w = GameScreen.measureText(1024, MainCanvas.texts[label]) + 4;
					if (w > maxW)
						maxW = w;
				}
			}
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					String text = MainCanvas.texts[label];
					if (entry == 1 && MainCanvas.saveData[339] > 0)
						text = MainCanvas.texts[73];
					int node;
					GameScreen.setRefValue(node = GameLogic.drawTextCentered(text, 2, MainCanvas.menuWindow, 64, rowsH, 17, true, maxW), 1, entry);
					if (entry == 1)
						GameScreen.setCursor(node);
					// Each row moves down by the font height plus 10.
					rowsH += GameUtil.getFontHeight(1024) + 6 + 4;
				}
			}
			// Scrolling is set up only when the rows are more than one pixel taller than the
			// window.
			if (rowsH > windowH + 1) {
				GameScreen.enableScrolling(MainCanvas.menuWindow, 28672);
				GameUtil.layoutNode(MainCanvas.menuWindow, 0);
				GameUtils.setAttribute(MainCanvas.menuWindow, 14, 10240);
				GameUtils.setAttribute(MainCanvas.menuWindow, 17, 64);
			}
			return;
		}
		if (mode == 1) {
			int heightLimit = windowH;
			int yPos = 20 + GameUtil.getFontHeight(1024);
			int maxW = 0;
			int totalH = 0;
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short kind = MainCanvas.shortTable[550 + (entry << 2)];
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					if (kind == 4) {
						int w;
						maxW = (w = GameScreen.measureText(1024, MainCanvas.texts[label]) + 12 + 8 - 8) > maxW ? w : maxW;
					}
					totalH += GameUtil.getFontHeight(1024) + 7 + 2;
				}
			}
			// When the entries fit, the start is moved up from y 80 by half of the block height
			// less one row. Example: font 12, four rows of 21, (84 - 22) / 2 = 31, so yPos is 49.
			if (totalH < heightLimit)
				yPos = 80 - (totalH - (GameUtil.getFontHeight(1024) + 10) >> 1);
			int focused = 0;
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short kind = MainCanvas.shortTable[550 + (entry << 2)];
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					int node;
					if (kind == 4) {
						int h = GameUtil.getFontHeight(1024) + 7;
						node = GameEngine.addToggleOption(MainCanvas.menuWindow, MainCanvas.shortTable[550 + ((entry << 2) + 1)], MainCanvas.texts[label], 64 - (maxW >> 1), yPos, h);
						yPos += h + 2;
					} else if (kind == 5) {
						int h = GameUtil.getFontHeight(1024) + 2 + 11;
						node = GameEngine.addSliderOption(MainCanvas.menuWindow, MainCanvas.shortTable[550 + ((entry << 2) + 1)], MainCanvas.texts[label], 23, yPos, h);
						yPos += h + 2;
					} else {
						int h = GameUtil.getFontHeight(1024) + 7;
						node = GameLogic.drawTextLine(MainCanvas.texts[label], 2, MainCanvas.menuWindow, 64, yPos, 17, true);
						yPos += h + 2;
						GameScreen.setRefValue(node, 1, entry);
					}
					// The node's box, widened by 4 pixels on each side and by 10 above and below,
					// is added to menuBounds.
					int left = 64 - (GameEngine.getNodeWidth(node) >> 1) - 4;
					int top = GameUtils.accumulateOffset(node, 0) - 10;
					int w = GameEngine.getNodeWidth(node) + 8;
					int hh = GameScreen.getNodeHeight(node) + 20;
					int right = left + w;
					int bottom = top + hh;
					if (left < MainCanvas.menuBoundsX)
						MainCanvas.menuBoundsX = left;
					if (top < MainCanvas.menuBoundsY)
						MainCanvas.menuBoundsY = top;
					if (right > MainCanvas.menuBoundsX + MainCanvas.menuBoundsW)
						MainCanvas.menuBoundsW = right - MainCanvas.menuBoundsX;
					if (bottom > MainCanvas.menuBoundsY + MainCanvas.menuBoundsH)
						MainCanvas.menuBoundsH = bottom - MainCanvas.menuBoundsY;
					if (focused == 0 && node != -1) {
						focused = 1;
						if (kind != 4 && kind != 5) {
							GameScreen.setCursor(node);
						} else {
							// A toggle or slider takes focus on its first child when it has one,
							// and on itself otherwise.
							int target = -1;
							int first = MainCanvas.uiNodes[mapIndex(node)].childCount > 0
									? MainCanvas.uiNodes[mapIndex(node)].childIds[0]
									: -1;
							if (0 < MainCanvas.uiNodes[mapIndex(node)].childCount)
								target = first;
							if (target == -1)
								target = node;
							GameScreen.setCursor(target);
						}
					}
				}
			}
			int headerW;
			// A title wider than the entries widens the bounds by the same amount on both sides.
			if ((headerW = GameScreen.measureText(1025, MainCanvas.texts[MainCanvas.titleTextId]) + 8) > MainCanvas.menuBoundsW) {
				MainCanvas.menuBoundsX -= headerW - MainCanvas.menuBoundsW >> 1;
				MainCanvas.menuBoundsW = headerW;
			}
			if (yPos > heightLimit) {
				GameScreen.enableScrolling(MainCanvas.menuWindow, 28672);
				GameUtil.layoutNode(MainCanvas.menuWindow, 0);
				GameUtils.setAttribute(MainCanvas.menuWindow, 14, 10240);
				GameUtils.setAttribute(MainCanvas.menuWindow, 17, 64);
			}
			return;
		}
		if (getTileValue(mode) != 1 && getTileValue(mode) != 4) {
			int maxW = 0;
			int sumH = 0;
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short kind = MainCanvas.shortTable[550 + (entry << 2)];
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					if (kind != 4 && kind != 5) {
						int w;
						maxW = (w = GameScreen.measureText(1024, MainCanvas.texts[label])) > maxW ? w : maxW;
					}
					sumH += GameUtil.getFontHeight(1024) + 6 + 5;
				}
			}
			maxW += 4;
			yOffset = 20 + GameUtil.getFontHeight(1024);
			if (sumH < windowH)
				yOffset = 80 - (sumH - (GameUtil.getFontHeight(1024) + (GameUtil.getFontHeight(1024) << 1)) >> 1);
			int focused = 0;
			for (int n = 0; n < count; n++) {
				int entry = GameUtils.findChildAt(mode, n);
				short kind = MainCanvas.shortTable[550 + (entry << 2)];
				short label = MainCanvas.shortTable[550 + ((entry << 2) + 3)];
				if (entry != 12 || MainCanvas.screenId != 1) {
					int h = GameUtil.getFontHeight(1024) + 6;
					int node;
					if (kind == 4) {
						node = GameEngine.addToggleOption(MainCanvas.menuWindow, MainCanvas.shortTable[550 + ((entry << 2) + 1)], MainCanvas.texts[label], 64, yOffset, h);
					} else if (kind == 5) {
						h = GameUtil.getFontHeight(1024) + 2 + 11;
						node = GameEngine.addSliderOption(MainCanvas.menuWindow, MainCanvas.shortTable[550 + ((entry << 2) + 1)], MainCanvas.texts[label], 64, yOffset, h);
					} else {
						node = GameLogic.drawTextCentered(MainCanvas.texts[label], 2, MainCanvas.menuWindow, 64, yOffset, 17, true, maxW);
					}
					GameScreen.setRefValue(node, 1, entry);
					if (focused == 0 && node != -1) {
						focused = 1;
						GameScreen.setCursor(node);
					}
					yOffset += h + 5;
					int left = GameUtil.computeOffset(node, 0) - 4;
					int top = GameUtils.accumulateOffset(node, 0) - 10;
					int w = GameEngine.getNodeWidth(node) + 8;
					int hh = GameScreen.getNodeHeight(node) + 20;
					int right = left + w;
					int bottom = top + hh;
					if (left < MainCanvas.menuBoundsX)
						MainCanvas.menuBoundsX = left;
					if (top < MainCanvas.menuBoundsY)
						MainCanvas.menuBoundsY = top;
					if (right > MainCanvas.menuBoundsX + MainCanvas.menuBoundsW)
						MainCanvas.menuBoundsW = right - MainCanvas.menuBoundsX;
					if (bottom > MainCanvas.menuBoundsY + MainCanvas.menuBoundsH)
						MainCanvas.menuBoundsH = bottom - MainCanvas.menuBoundsY;
				}
			}
			int headerW;
			if ((headerW = GameScreen.measureText(1025, MainCanvas.texts[MainCanvas.titleTextId]) + 8) > MainCanvas.menuBoundsW) {
				MainCanvas.menuBoundsX -= headerW - MainCanvas.menuBoundsW >> 1;
				MainCanvas.menuBoundsW = headerW;
			}
		}
		// Only the third branch gets here, because the first two return. yOffset stays 0 when
		// getTileValue ruled that branch out, so no scrolling is set up.
		if (yOffset > windowH + 5) {
			GameScreen.enableScrolling(MainCanvas.menuWindow, 28672);
			GameUtil.layoutNode(MainCanvas.menuWindow, 0);
			GameUtils.setAttribute(MainCanvas.menuWindow, 14, 10240);
			GameUtils.setAttribute(MainCanvas.menuWindow, 17, 64);
		}
	}

	/**
	 * Advances field 3 of each child of node id by elapsed, using the packed elapsed and duration
	 * layout, and resets the field to 0 once it reaches 100%.
	 */
	public static void updateEntryState(int id, int elapsed) {
		if (id == -1)
			return;
		if (!GameUtils.isOwnedBy(id))
			return;
		int n = 0;
		int cur = MainCanvas.uiNodes[mapIndex(id)].childCount > 0 ? MainCanvas.uiNodes[mapIndex(id)].childIds[0] : -1;
		while (true) {
			int childId = cur;
			if (n >= MainCanvas.uiNodes[mapIndex(id)].childCount)
				break;
			int childTimer;
			if ((childTimer = GameEngine.getSlotValue(childId, 3)) != 0) {
				int updated;
				int pct;
				if ((pct = ((updated = GameLogic.addClamped(childTimer, elapsed)) >> 12 & 4095) * 100 / (updated & 4095)) >= 100)
					updated = 0;
				GameScreen.setRefValue(childId, 3, updated);
			}
			int[] kids = MainCanvas.uiNodes[mapIndex(id)].childIds;
			// The modulo keeps the read made after the last child inside childIds; the loop test
			// on n then ends the walk.
			cur = kids[++n % MainCanvas.uiNodes[mapIndex(id)].childCount];
		}
		if (MainCanvas.lastKeyAction != -1)
			GameUtils.requestRedraw();
		// A pending timed event runs after the children are updated.
		if (MainCanvas.timedEventId != -1)
			GameEngine.processTimedEvent();
	}

	public static void clearSoftKey(boolean left) {
		// Each soft key owns six ints in softKeySlots: the left key uses 0 to 5 and the right key
		// 6 to 11.
		int base = (left ? 0 : 1) * 6;
		int id;
		// Kinds 2 and 3 hold a resource in field 5, which is freed before all six fields become
		// -1.
		if ((id = MainCanvas.softKeySlots[base]) == 2 || id == 3) {
			GameUtil.freeIfLoaded(MainCanvas.softKeySlots[base + 5]);
			MainCanvas.softKeySlots[base + 5] = -1;
		}
		for (int n = 0; n < 6; n++)
			MainCanvas.softKeySlots[base + n] = -1;
		if (left)
			MainCanvas.leftSoftLabel = "";
		else
			MainCanvas.rightSoftLabel = "";
	}

	public static boolean isSlotFree(int id) {
		// True when the slot is not empty and the 4 bit of its table field 4 is clear.
		return !GameScreen.isSlotEmpty(id) && (GameUtils.getSlotTableValue(id, 4) & 4) == 0;
	}

	public static void drawPopupPanel() {
		drawGradient(40703, 16777215);
		MainCanvas.paintGraphics.setColor(2509568);
		MainCanvas.outlineColor = 14743935;
		// progressValue is in units of 1/1024 of a pixel, so shifting right by 10 gives the pixel
		// scroll that drawTextList expects.
		drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
		// The up arrow shows while progressValue is above 0, and the down arrow while it is below
		// the last page stop.
		GameEngine.drawScrollArrows(MainCanvas.progressValue > 0,
				MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
	}

	public static void showPopup() {
		// Runs only while popupOpen is set, so callers set that flag first, as handleEvent does.
		if (!MainCanvas.popupOpen)
			return;
		int n = 0;
		int cur = MainCanvas.uiNodes[mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[mapIndex(0)].childIds[0] : -1;
		while (true) {
			int childId = cur;
			if (n >= MainCanvas.uiNodes[mapIndex(0)].childCount)
				break;
			// Hides every child of the root except id 0 before the popup is built.
			if (childId != 0)
				setSoftKeyVisible(childId, false);
			int[] kids = MainCanvas.uiNodes[mapIndex(0)].childIds;
			cur = kids[++n % MainCanvas.uiNodes[mapIndex(0)].childCount];
		}
		GameUtil.refreshDisplay();
		GameLogic.showMessage(1024, MainCanvas.infoText, 7, 7, 114, 160 - (GameUtil.getFontHeight(1024) + 3) / 2 - 14, 11, 11, 15);
		// The panel is at least as wide as the two soft-key labels, each padded by 8, plus 12.
		int minW = GameScreen.measureText(1024, MainCanvas.texts[1]) + 8 + (GameScreen.measureText(1024, MainCanvas.texts[2]) + 8) + 12;
		int panelW;
		if ((panelW = MainCanvas.textBoxW) < minW)
			panelW = minW;
		int panelH;
		// The panel is half a line taller than the text box. listY sits a line and a half above
		// its bottom; with a font of 12 that is textBoxH - 15.
		int listY = (panelH = MainCanvas.textBoxH + (GameUtil.getFontHeight(1024) + 3) / 2) - (GameUtil.getFontHeight(1024) + 3) / 2
				- (GameUtil.getFontHeight(1024) + 3);
		GameUtils.setPriority(MainCanvas.popupEntity = createBox(54, 0, 64 - panelW / 2, 80 - panelH / 2, panelW, panelH, true), 2147483646);
		// With a right choice, the two soft keys carry the choices. Otherwise one labelled node
		// inside the panel carries the left choice.
		if (MainCanvas.popupRightChoice != -1) {
			GameUtil.setPlayerSlot(false, 3, 72);
			GameScreen.setSlotField(1, 2, MainCanvas.popupRightChoice);
			GameUtil.setPlayerSlot(true, 3, 71);
			GameScreen.setSlotField(0, 2, MainCanvas.popupLeftChoice);
			return;
		}
		int row;
		GameUtils.setOrClearFlags(row = GameUtils.createLabeledNode(55, MainCanvas.popupEntity, "", panelW / 2 - 8, listY, 16, 16), 128, false);
		GameScreen.setRefValue(row, 1, MainCanvas.popupLeftChoice);
		GameUtil.queueDrawEntry(row, 262152, 1);
	}

	public static void drawPanelLayout(int x, int y, int w, int h) {
		int panelX = MainCanvas.textBoxX;
		int panelY = MainCanvas.textBoxY;
		int panelW = MainCanvas.textBoxW;
		int panelH = MainCanvas.textBoxH;
		// A scrollable panel is drawn 15 pixels wider on each side.
		if (GameEngine.isScrollable()) {
			panelX -= 15;
			panelW += 30;
		}
		GameUtils.drawFrame(panelX, panelY, panelW, panelH, 13, 14, 15);
		MainCanvas.outlineColor = 16777215;
		drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
		GameEngine.drawScrollArrows(MainCanvas.progressValue > 0,
				MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
		// Leaves the color at 0 for the caller.
		MainCanvas.paintGraphics.setColor(0);
	}

	public static void drawBarsOnly(int x, int y, int w, int h) {
		drawTextList(MainCanvas.bubbleFont, MainCanvas.bubbleX, MainCanvas.bubbleY, MainCanvas.progressValue >> 10);
		GameEngine.drawScrollArrows(MainCanvas.progressValue > 0,
				MainCanvas.scrollStopCount > 0 && MainCanvas.progressValue < MainCanvas.lineBreakY[MainCanvas.scrollStopCount - 1] << 10);
	}

	public static void clearMenuState() {
		// Both the upgrade box and any secondary popup are sent back to their default item before
		// they are cleared.
		GameEngine.selectDefaultItem(MainCanvas.upgradeBox);
		if (MainCanvas.secondaryPopup != -1) {
			GameEngine.selectDefaultItem(MainCanvas.secondaryPopup);
			MainCanvas.secondaryPopup = -1;
		}
		MainCanvas.upgradeBox = -1;
		GameScreen.setPendingCommand(0, true);
		GameLogic.cleanupScene(MainCanvas.screenId);
	}

	public static void resetMenu() {
		MainCanvas.pressedB = false;
		MainCanvas.gameState = 0;
		GameScreen.setPendingCommand(0, true);
	}

	public static boolean isMenuActive() {
		// True when no popup is open and either menu press flag is set.
		return !MainCanvas.popupOpen && (MainCanvas.pressedB || MainCanvas.pressedA);
	}

	public static void clearLists() {
		for (int n = 0; n < MainCanvas.menuLayout.length; n++)
			MainCanvas.menuLayout[n] = -1;
		for (int n = 0; n < MainCanvas.menuTitles.length; n++)
			MainCanvas.menuTitles[n] = "";
	}

	public static void layoutHud() {
		MainCanvas.visibleColumns = 5;
		// Picks the largest column count up to 5 for which (columns + 2) * 19 fits in 128: 5 gives
		// 133, so the result is 4, which gives 114.
		while (128 < (MainCanvas.visibleColumns + 2) * 19)
			MainCanvas.visibleColumns--;
		GameUtil.initButtons();
		// The first visible row starts 3 rows above the selected level, but never below 0.
		if ((MainCanvas.firstVisibleRow = MainCanvas.selectedLevel - 3) < 0)
			MainCanvas.firstVisibleRow = 0;
	}

	public static void requestMenuIfMode() {
		// Has an effect only on screen 8, where it marks shopReturn and asks for scene 2.
		if (MainCanvas.screenId == 8) {
			MainCanvas.shopReturn = true;
			setMenuState(2);
		}
	}

	public static void buyUpgrade() {
		MainCanvas.highlightSlot = MainCanvas.menuCursor;
		MainCanvas.highlightTimer = 0;
		MainCanvas.currentFunds = GameUtils.getSlotValue(4);
		byte ownedLevel;
		// Only menu item 0 below level 5 in saveData[8] can be bought, and the price of the next
		// level is compared with currentFunds, read from counter 4.
		if (MainCanvas.menuCursor == 0 && (ownedLevel = MainCanvas.saveData[8]) < 5) {
			int price = GameUtil.getPriceValue(MainCanvas.menuCursor, ownedLevel + 1);
			// With too little money, the highlight is cleared and the method returns before
			// fundsFlash is set.
			if (MainCanvas.currentFunds < price) {
				MainCanvas.highlightSlot = -1;
				MainCanvas.highlightTimer = 0;
				return;
			}
			GameLogic.addCapped(4, price * -1);
			MainCanvas.saveData[8] = (byte) (ownedLevel + 1);
			GameLogic.clearHighlights();
			GameUtil.saveLevel();
		}
		// fundsFlash is also set when nothing was bought because the cursor was elsewhere or the
		// level was already 5.
		MainCanvas.fundsFlash = 16777516;
	}

	/**
	 * Saves the campaign record. Inside a level nothing is saved: purchases there are settled only
	 * when the level is left (see handleSceneChange), and a save would make them final.
	 */
	public static void autoSave() {
		if (MainCanvas.saveData != null && MainCanvas.screenId != 2)
			GameUtil.saveLevel();
	}

	public static void drawChefParts() {
		// cursorPos packs x in the high 16 bits and y in the low 16.
		int baseX = GameUtils.toSignedShort(MainCanvas.cursorPos >> 16);
		int baseY = GameUtils.toSignedShort(MainCanvas.cursorPos & 65535);
		int start = MainCanvas.recipeOffsets[0];
		// While moving, the part list is chosen by direction: recipeOffsets is indexed with sums
		// of the counts at chefPartData[0] to [3]. When idle, list 0 is used. Each list begins
		// with its entry count.
		if (MainCanvas.cursorMoving) {
			if (MainCanvas.cursorDirection == 0)
				start = MainCanvas.recipeOffsets[MainCanvas.chefPartData[0] + MainCanvas.chefPartData[1]];
			else if (MainCanvas.cursorDirection == 2)
				start = MainCanvas.recipeOffsets[MainCanvas.chefPartData[0] + MainCanvas.chefPartData[1] + MainCanvas.chefPartData[2]];
			else if (MainCanvas.cursorDirection == 1)
				start = MainCanvas.recipeOffsets[MainCanvas.chefPartData[0] + MainCanvas.chefPartData[1] + 2 * MainCanvas.chefPartData[2]];
			else if (MainCanvas.cursorDirection == 3)
				start = MainCanvas.recipeOffsets[MainCanvas.chefPartData[0] + MainCanvas.chefPartData[1] + 2 * MainCanvas.chefPartData[2] + MainCanvas.chefPartData[3]];
		} else {
			start = MainCanvas.recipeOffsets[0];
		}
		int[] data = MainCanvas.chefPartData;
		int count = data[start];
		// each entry holds sprite, x, y, anchor and transform
		for (int n = 0; n < count; n++) {
			int at = start + 1 + n * 5;
			if (data[at] >= 0) {
				int flags;
				int visible;
				// Transform values of 65536 or more carry a parity flag in bit 16. On screen 2,
				// entries with the bit clear show only while waveState is 0, and entries with the
				// bit set only while it is not.
				if ((flags = data[at + 4]) >= 65536) {
					int odd = (flags & 65536) != 0 ? 1 : 0;
					if (MainCanvas.screenId == 2)
						visible = MainCanvas.waveState == 0 ? odd == 0 ? 1 : 0 : odd;
					else
						visible = 1;
				} else
					visible = 1;
				if (visible != 0) {
					int sprite = data[at];
					// (v << 8) >> 10 divides by 4, rounding toward minus infinity: 40 gives 10 and
					// -6 gives -2. y is subtracted, so positive data moves the part up.
					int sx = baseX + (data[at + 1] << 8 >> 10);
					int sy = baseY - (data[at + 2] << 8 >> 10);
					int anchor;
					// Known anchor values pass through unchanged, and any other value becomes 20.
					switch (data[at + 3]) {
					case 1:
						anchor = 1;
						break;
					case 2:
						anchor = 2;
						break;
					case 3:
						anchor = 3;
						break;
					case 4:
						anchor = 4;
						break;
					case 6:
						anchor = 6;
						break;
					case 8:
						anchor = 8;
						break;
					case 10:
						anchor = 10;
						break;
					case 16:
						anchor = 16;
						break;
					case 17:
						anchor = 17;
						break;
					case 20:
						anchor = 20;
						break;
					case 24:
						anchor = 24;
						break;
					case 32:
						anchor = 32;
						break;
					case 33:
						anchor = 33;
						break;
					case 36:
						anchor = 36;
						break;
					case 40:
						anchor = 40;
						break;
					default:
						anchor = 20;
						break;
					}
					int transform;
					// Once the flag is dropped, only transform 4 is passed on, and every other
					// value draws untransformed.
					if ((transform = data[at + 4]) >= 65536)
						transform %= 65536;
					GameScreen.drawSprite(sprite, sx, sy, anchor, transform == 4 ? 4 : 0);
				}
			}
		}
	}

	public static void updateLevel() {
		int elapsed;
		// Steps shorter than 10 return before lastUpdateTime moves, so they build up until a later
		// call.
		if ((elapsed = MainCanvas.currentTime - MainCanvas.lastUpdateTime) < 10)
			return;
		GameLogic.advanceCounter(elapsed);
		if (MainCanvas.phase == 1) {
			// While work is pending, left soft key action 88 is shown; once there is none, the
			// left key is cleared.
			if (GameUtils.hasPendingWork()) {
				if (GameScreen.isSlotEmpty(0))
					GameUtil.setPlayerSlot(true, 1, 88);
			} else if (!GameScreen.isSlotEmpty(0))
				clearSoftKey(true);
		}
		// highlightTimer and spawnFlash use the packed elapsed and duration layout and drop to 0
		// at 100%.
		if (MainCanvas.highlightTimer != 0
				&& ((MainCanvas.highlightTimer = GameLogic.addClamped(MainCanvas.highlightTimer, elapsed)) >> 12 & 4095) * 100 / (MainCanvas.highlightTimer & 4095) == 100)
			MainCanvas.highlightTimer = 0;
		if (MainCanvas.spawnFlash != 0
				&& ((MainCanvas.spawnFlash = GameLogic.addClamped(MainCanvas.spawnFlash, elapsed)) >> 12 & 4095) * 100 / (MainCanvas.spawnFlash & 4095) == 100)
			MainCanvas.spawnFlash = 0;
		updateMeters(elapsed);
		GameScreen.tickPairTimer(elapsed);
		if (!MainCanvas.levelFinished && MainCanvas.phase == 1) {
			GameUtils.updateButtons();
			// Once station record 109 has a level and fields 108 and 102 are 0, record 9 receives
			// bit 30 with level + 2 in two 6-bit fields; level 2 gives 0x40000104. Field 108 then
			// blocks a repeat until setPhase(3) resets it.
			if (GameUtils.getUpgradeLevel(MainCanvas.stationRecords[109]) > 0 && MainCanvas.stationRecords[108] == 0 && MainCanvas.stationRecords[102] == 0) {
				int level = 3 + GameUtils.getUpgradeLevel(MainCanvas.stationRecords[109]) - 1;
				GameScreen.addToRecord(9, 0x40000000 | level & 63 | (level & 63) << 6);
				MainCanvas.stationRecords[108] = 1;
				GameLogic.updateField(9);
			}
			if (MainCanvas.energyFilling) {
				int value;
				// Gauges keep the current value in the high half and the target in the low half.
				// Filling stops, exactly on the target, when current plus elapsed reaches it.
				if ((value = GameUtils.toSignedShort(MainCanvas.energyGauge >> 16) + elapsed) >= GameUtils.toSignedShort(MainCanvas.energyGauge & 65535)) {
					value = GameUtils.toSignedShort(MainCanvas.energyGauge & 65535);
					MainCanvas.energyFilling = false;
				}
				MainCanvas.energyGauge = value << 16 & ~65535 | GameUtils.toSignedShort(MainCanvas.energyGauge & 65535) & 65535;
			}
			if (MainCanvas.alertFilling) {
				int value;
				if ((value = GameUtils.toSignedShort(MainCanvas.alertGauge >> 16) + elapsed) >= GameUtils.toSignedShort(MainCanvas.alertGauge & 65535)) {
					value = GameUtils.toSignedShort(MainCanvas.alertGauge & 65535);
					MainCanvas.alertFilling = false;
				}
				MainCanvas.alertGauge = value << 16 & ~65535 | GameUtils.toSignedShort(MainCanvas.alertGauge & 65535) & 65535;
			}
			for (int slot = 0; slot < 14; slot++) {
				// Stations with field 9 set to 1 count down the high half of field 8, never below
				// 0. While frozen, every station except 10 drops to 0 at once. Reaching 0 clears
				// field 9 and completes the entry.
				if (MainCanvas.stationRecords[slot * 11 + 9] == 1) {
					int packed;
					int remaining;
					if ((remaining = GameUtils.toSignedShort((packed = MainCanvas.stationRecords[slot * 11 + 8]) >> 16) - elapsed) < 0)
						remaining = 0;
					if (MainCanvas.frozen && slot != 10)
						remaining = 0;
					MainCanvas.stationRecords[slot * 11 + 8] = remaining << 16 & ~65535 | GameUtils.toSignedShort(packed & 65535) & 65535;
					if (remaining == 0) {
						MainCanvas.stationRecords[slot * 11 + 9] = 0;
						GameUtil.completeEntry(slot);
					}
				}
			}
			// The cursor moves only while the alert gauge is not filling, so an alert pauses the
			// walk without losing its timing.
			if (MainCanvas.cursorMoving && !MainCanvas.alertFilling) {
				MainCanvas.idleTime = 0;
				int remaining;
				if ((remaining = GameUtils.toSignedShort(MainCanvas.cursorDuration >> 16) - elapsed) < 0)
					remaining = 0;
				MainCanvas.cursorDuration = remaining << 16 & ~65535 | GameUtils.toSignedShort(MainCanvas.cursorDuration & 65535) & 65535;
				if (remaining == 0) {
					MainCanvas.cursorMoving = false;
					MainCanvas.cursorPos = MainCanvas.cursorDest;
					MainCanvas.cursorDirection = 0;
					GameLogic.applyPendingTarget();
				} else {
					// interpolate between the start and the target position
					int delta = GameLogic.subtractPacked(MainCanvas.cursorDest, MainCanvas.cursorStart);
					int total;
					// Each half moves by done / total of the delta. Example: x from 10 to 50,
					// total 400 and remaining 100 give 10 + 40 * 300 / 400 = 40.
					int done = (total = GameUtils.toSignedShort(MainCanvas.cursorDuration & 65535)) - remaining;
					MainCanvas.cursorPos = GameUtils.toSignedShort(MainCanvas.cursorStart >> 16) + GameUtils.toSignedShort(delta >> 16) * done / total << 16 & ~65535
							| GameUtils.toSignedShort(MainCanvas.cursorStart & 65535) + GameUtils.toSignedShort(delta & 65535) * done / total & 65535;
				}
			} else if (!MainCanvas.alertFilling) {
				// An idle chef sets off for the first queued target.
				GameUtil.startQueuedTarget();
			}
			for (int n = 0; n < 4; n++) {
				if (!GameLogic.isNullEntry(n)) {
					int kind = GameUtil.getMatrixValue(n, 0) >> 25 & 31;
					int before = GameUtil.computeRatio(n) / 20;
					GameUtils.updateUnitTimers(n, elapsed);
					int after = GameUtil.computeRatio(n) / 20;
					// A unit whose ratio reaches 0, outside mode 5 and not of kind 3, switches to
					// mode 5 and raises the alert gauge. Unit 3 in mode 0 is cleared instead.
					if (GameUtil.computeRatio(n) == 0 && (GameUtil.getMatrixValue(n, 0) >> 6 & 0xFF & 31) != 5 && kind != 3) {
						if (n != 3) {
							GameUtil.resetSelection();
							MainCanvas.alertGauge = 1000;
							MainCanvas.alertFilling = true;
							GameEngine.setCellFlags(n, 5);
						} else if ((GameUtil.getMatrixValue(n, 0) >> 6 & 0xFF & 31) != 0) {
							GameUtil.resetSelection();
							MainCanvas.alertGauge = 1000;
							MainCanvas.alertFilling = true;
							GameEngine.setCellFlags(n, 5);
						} else {
							GameEngine.clearRow(n);
						}
					}
					// Mode 1 with the high half of word 4 at 0 moves on to mode 2 and picks a
					// random entry.
					if ((GameUtil.getMatrixValue(n, 0) >> 6 & 0xFF & 31) == 1 && GameUtils.toSignedShort(GameUtil.getMatrixValue(n, 4) >> 16) == 0) {
						GameEngine.setCellFlags(n, 2);
						GameUtil.pickRandomEntry(n);
					}
					// Mode 3 with word 5's high half at 0 ends service. Kind 21 pays
					// computeUnitValue and shows it as floating text. Kind 18 adds the cost to
					// word 13 and counts visits in word 14, leaving after 3 visits and otherwise
					// taking a new bonus item. Other kinds leave, and kinds 10 and 7 clear bits 5
					// and 6 of their partner's state.
					if ((GameUtil.getMatrixValue(n, 0) >> 6 & 0xFF & 31) == 3 && GameUtils.toSignedShort(GameUtil.getMatrixValue(n, 5) >> 16) == 0) {
						if (kind == 21) {
							int reward = GameUtils.computeUnitValue(n);
							short cellX = GameLogic.boxCenterX(13);
							short cellY = GameEngine.boxCenterY(13);
							// The text rises 25 pixels, drifts up to 9 pixels right, and lasts
							// 1500 with type 1.
							int endX = cellX + GameEngine.randomNonNegative() % 10;
							int endY = cellY - 25;
							GameLogic.addScore(reward);
							addStatSlot(GameLogic.replacePlaceholder(MainCanvas.texts[80], "" + reward, 1), 1, cellX, cellY,
									endX, endY, 1500, 1);
							MainCanvas.earned += GameUtils.computeUnitValue(n);
							GameEngine.clearRow(n);
						} else if (kind == 18) {
							int cost = GameUtil.computeCost(GameUtil.getMatrixValue(n, 7)) + GameUtil.computeCost(GameUtil.getMatrixValue(n, 8));
							GameLogic.setTableValue(n, 13, GameUtil.getMatrixValue(n, 13) + cost);
							GameLogic.setTableValue(n, 14, GameUtil.getMatrixValue(n, 14) + 1);
							if (GameUtil.getMatrixValue(n, 14) == 3) {
								GameEngine.setCellFlags(n, 4);
								GameScreen.startCustomerAnim(n, 8);
							} else {
								GameUtil.initSlotStats(n);
								GameEngine.setCellFlags(n, 1);
								GameScreen.startCustomerAnim(n, 4);
								GameLogic.setTableValue(n, 9, 1);
								GameLogic.setTableValue(n, 7, rollBonusItem(n));
							}
						} else {
							GameEngine.setCellFlags(n, 4);
							GameScreen.startCustomerAnim(n, 8);
							if (kind == 10 || kind == 7) {
								int partner = GameUtil.getMatrixValue(n, 13);
								for (int k = 0; k < 3; k++) {
									if ((GameUtil.getMatrixValue(k, 0) >> 14 & 63) == partner) {
										GameEngine.setCellFlags(k, GameUtil.getMatrixValue(k, 0) >> 6 & 0xFF & ~0x60);
										break;
									}
								}
							}
						}
					}
					if ((GameUtil.getMatrixValue(n, 0) >> 6 & 0xFF & 31) == 5 && GameUtils.toSignedShort(GameUtil.getMatrixValue(n, 6) >> 16) == 0) {
						int loss;
						// Mode 5 with word 6's high half at 0: the unit leaves, and the score
						// loses roundUp100(value * 10) / 100, which is also added to lost.
						GameLogic.addScore(loss = -1 * GameUtil.roundUp100(GameUtils.computeUnitValue(n) * 10) / 100);
						MainCanvas.lost += loss;
						GameEngine.clearRow(n);
						GameUtil.showCount(loss);
					}
					// Kind 2 dropping from ratio 20 to 39 to below 20 pushes one neighbour into
					// mode 5. The neighbour must be in rows 0 to 2, in modes 0 to 2, with bits 5
					// and 6 clear. When both sides qualify the left is picked in 49 of 100 rolls.
					if (kind == 2 && before == 1 && after == 0) {
						int left = n - 1;
						int right = n + 1;
						int leftOk = left >= 0 && ((GameUtil.getMatrixValue(left, 0) >> 6 & 0xFF) >> 5 & 3) == 0
								&& ((GameUtil.getMatrixValue(left, 0) >> 6 & 0xFF & 31) == 0 || (GameUtil.getMatrixValue(left, 0) >> 6 & 0xFF & 31) == 1
										|| (GameUtil.getMatrixValue(left, 0) >> 6 & 0xFF & 31) == 2) ? 1 : 0;
						int rightOk = right < 3 && ((GameUtil.getMatrixValue(right, 0) >> 6 & 0xFF) >> 5 & 3) == 0
								&& ((GameUtil.getMatrixValue(right, 0) >> 6 & 0xFF & 31) == 0 || (GameUtil.getMatrixValue(right, 0) >> 6 & 0xFF & 31) == 1
										|| (GameUtil.getMatrixValue(right, 0) >> 6 & 0xFF & 31) == 2) ? 1 : 0;
						if (leftOk != 0 && rightOk != 0) {
							GameEngine.setCellFlags(GameEngine.randomNonNegative() % 100 > 50 ? left : right, 5);
						} else if (leftOk != 0) {
							GameEngine.setCellFlags(left, 5);
						} else if (rightOk != 0) {
							GameEngine.setCellFlags(right, 5);
						}
						if (leftOk != 0 || rightOk != 0) {
							GameUtil.resetSelection();
							MainCanvas.alertGauge = 1000;
							MainCanvas.alertFilling = true;
							GameScreen.addPatience(n, 60);
							GameScreen.startCustomerAnim(n, 6);
						}
					}
				}
			}
			if (!MainCanvas.started) {
				// Before the start, the level waits for startRequested while counting idleTime.
				// The first rowFlags and rowSizes values are read before startLevel runs.
				if (MainCanvas.startRequested != 0) {
					MainCanvas.started = true;
					int first = MainCanvas.rowFlags[0];
					int second = MainCanvas.rowSizes[0];
					GameUtils.startLevel();
					GameLogic.placeStart(first, second);
				} else {
					MainCanvas.lastWaveState = MainCanvas.waveState;
					MainCanvas.idleTime += elapsed;
				}
			} else {
				MainCanvas.idleTime = 0;
			}
			MainCanvas.dayClock += elapsed;
			// spawn the next scheduled customer when its time has come
			if (MainCanvas.spawnIndex < MainCanvas.levelData[3] && MainCanvas.dayClock / 1000 < MainCanvas.dayLength
					&& MainCanvas.dayClock >= MainCanvas.levelData[4 + 5 * MainCanvas.spawnIndex + 2] * 1000) {
				// levelData[3] is the number of spawns. Entries are five ints from index 4: the
				// type, a value for spawnUnitIndex, the time compared against dayClock / 1000, and
				// two order slots.
				int type = MainCanvas.levelData[4 + 5 * MainCanvas.spawnIndex];
				int orderA = MainCanvas.levelData[4 + 5 * MainCanvas.spawnIndex + 3];
				int orderB = MainCanvas.levelData[4 + 5 * MainCanvas.spawnIndex + 4];
				int codeA = GameScreen.rollItemForSlot(orderA);
				int codeB = GameScreen.rollItemForSlot(orderB);
				// If both order rolls give 0, a single-pick code is used, so every unit gets at
				// least one order.
				if (codeA == 0 && codeB == 0)
					codeA = rollItemCode(1);
				int spawned;
				// spawnIndex advances only when a unit was placed, so a failed spawn is tried
				// again on the next step.
				if ((spawned = GameUtils.spawnUnitIndex(type, MainCanvas.levelData[4 + 5 * MainCanvas.spawnIndex + 1], codeA, codeB)) != -1) {
					MainCanvas.spawnFlash = spawned << 24 | 0x12c;
					MainCanvas.spawnIndex++;
					if (type == 5 && GameUtils.getUpgradeLevel(10) > 0) {
						GameUtil.updateEntryFlag(10);
						GameLogic.updateField(10);
						GameScreen.addToRecord(10, 1);
						GameLogic.updateField(10);
						MainCanvas.stationRecords[119] = 1;
						GameLogic.updateField(10);
					}
				}
			}
			if (MainCanvas.frozen && (MainCanvas.freezeTimer -= elapsed) <= 0)
				MainCanvas.frozen = false;
			// Once every unit has spawned and none is active, the day clock jumps to its end.
			if (GameScreen.allCustomersSpawned() && GameScreen.countActiveSlots() == 0)
				MainCanvas.dayClock = MainCanvas.dayLength * 1000;
			if (MainCanvas.dayClock / 1000 < MainCanvas.dayLength && GameUtils.getUpgradeLevel(MainCanvas.stationRecords[131]) != 0
					&& (MainCanvas.eventTimer -= elapsed) <= 0) {
				GameEngine.triggerEvent();
				MainCanvas.eventTimer = 12000 + GameEngine.randomNonNegative() % 7000;
			}
			// The day closes when it is over, nothing is active, waveState is 0, unit 3 is empty
			// and GameLogic.isEmpty holds. Held items are then charged: every station except 12
			// and 13, plus records 135 and 146 when upgrade 12 is at level 1 or 2. After that the
			// level enters phase 2.
			if (MainCanvas.dayClock / 1000 >= MainCanvas.dayLength && GameScreen.countActiveSlots() == 0 && MainCanvas.waveState == 0
					&& GameLogic.isNullEntry(3) && GameLogic.isEmpty()) {
				byte count;
				if ((count = GameUtils.getUpgradeLevel(12)) > 0 && count < 3) {
					int first = MainCanvas.stationRecords[135];
					int second = MainCanvas.stationRecords[146];
					if (first != 0) {
						int loss;
						GameLogic.addScore(loss = -1 * GameUtil.computeCost(first));
						MainCanvas.lost += loss;
					}
					if (second != 0) {
						int loss;
						GameLogic.addScore(loss = -1 * GameUtil.computeCost(second));
						MainCanvas.lost += loss;
					}
				}
				for (int slot = 0; slot < 14; slot++) {
					if (slot != 12 && slot != 13) {
						if (MainCanvas.stationRecords[slot * 11 + 9] == 1) {
							MainCanvas.stationRecords[slot * 11 + 9] = 0;
							GameLogic.updateField(slot);
						}
						int held;
						if ((held = MainCanvas.stationRecords[slot * 11 + 3]) != 0) {
							int loss;
							GameLogic.addScore(loss = -1 * GameUtil.computeCost(held));
							MainCanvas.lost += loss;
						}
					}
				}
				setPhase(2);
			}
		}
		// Moves forward on every call past the 10-unit check, including calls outside phase 1.
		MainCanvas.lastUpdateTime = MainCanvas.currentTime;
	}

	private static int rollBonusItem(int entry) {
		// A special code comes up 40% of the time, or 5% of the time for a unit with no visits
		// yet, and never when station 76's level is 0.
		int chance = 40;
		if (GameUtil.getMatrixValue(entry, 14) == 0)
			chance = 5;
		if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[76]] == 0)
			chance = 0;
		int code;
		if (GameEngine.randomNonNegative() % 100 < chance) {
			byte level;
			if ((level = MainCanvas.upgradeLevels[MainCanvas.stationRecords[76]]) == 1) {
				// Level 1 gives 0x30000000 | 2, level 2 picks 1 or 2 evenly, and higher levels
				// pick 1 to 3.
				code = 805306370;
			} else if (level == 2) {
				code = 0x30000000 | (GameEngine.randomNonNegative() % 100 < 50 ? 2 : 1);
			} else {
				code = 0x30000000 | GameEngine.randomNonNegative() % 3 + 1;
			}
		} else {
			code = rollItemCode(0);
			// A normal roll gets a reference 25% of the time: 1 to station 87's level, or 5 to 4
			// plus station 98's level, picked evenly when both stations are built.
			if (GameEngine.randomNonNegative() % 100 < 25) {
				byte firstLevel = MainCanvas.upgradeLevels[MainCanvas.stationRecords[87]];
				byte secondLevel = MainCanvas.upgradeLevels[MainCanvas.stationRecords[98]];
				if (firstLevel > 0 && secondLevel > 0) {
					if (GameEngine.randomNonNegative() % 100 < 50)
						code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % firstLevel + 1);
					else
						code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % secondLevel + 4 + 1);
				} else if (firstLevel > 0) {
					code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % firstLevel + 1);
				} else if (secondLevel > 0) {
					code = GameLogic.encodeRef(code, GameEngine.randomNonNegative() % secondLevel + 4 + 1);
				}
			}
		}
		return code;
	}

	public static void setPhase(int newPhase) {
		MainCanvas.phase = newPhase;
		if (newPhase == 2) {
			int best = GameLogic.readInt(10 + 4 * MainCanvas.currentLevel);
			int cleared = 0;
			// Reaching the first goal, the high half of scoreGoals, records a new best score and
			// unlocks the next level if this was the newest. Meeting the second goal also sets
			// this level's medal bit.
			if (GameUtils.toSignedShort(MainCanvas.scoreGoals >> 16) <= MainCanvas.score) {
				if (best < MainCanvas.score)
					GameLogic.encode(10 + 4 * MainCanvas.currentLevel, MainCanvas.score);
				if (MainCanvas.currentLevel == MainCanvas.saveData[9]) {
					MainCanvas.saveData[9] = (byte) (MainCanvas.currentLevel + 1);
					if ((MainCanvas.selectedLevel = MainCanvas.currentLevel + 1) >= 25)
						MainCanvas.selectedLevel = MainCanvas.currentLevel;
				}
				int medals;
				if (GameUtils.toSignedShort(MainCanvas.scoreGoals & 65535) <= MainCanvas.score
						&& ((medals = GameLogic.readInt(335)) >> MainCanvas.currentLevel & 1) != 1)
					GameLogic.encode(335, medals | 1 << MainCanvas.currentLevel);
				// The score is split between two counters: a score of 101 gives 50 to counter 0
				// and 51 to counter 4.
				GameLogic.addCapped(0, MainCanvas.score / 2);
				GameLogic.addCapped(4, MainCanvas.score - MainCanvas.score / 2);
				cleared = 1;
			}
			if (cleared != 0) {
				GameEngine.updateMenuCache(false);
				// The held items of stations 12 and 13 carry over to the next level only when
				// station 12's level, read through record 142, is 3; phase 3 reads them back from
				// the previous level's slots.
				if (MainCanvas.upgradeLevels[MainCanvas.stationRecords[142]] == 3) {
					GameLogic.encode(135 + 4 * MainCanvas.currentLevel, MainCanvas.stationRecords[135]);
					GameLogic.encode(235 + 4 * MainCanvas.currentLevel, MainCanvas.stationRecords[146]);
				}
				GameUtil.saveLevel();
				GameEngine.refreshAll();
				// resetPending keeps handleSceneChange from crediting coinsPending back, so
				// purchases made in a cleared level stay paid.
				MainCanvas.resetPending = true;
			}
		}
		GameEngine.resetPhase();
		if (newPhase != 1 && newPhase == 3) {
			resetSlots();
			GameLogic.resetCustomers();
			for (int slot = 0; slot < 14; slot++) {
				int base = slot * 11;
				MainCanvas.stationRecords[base + 2] = 1;
				for (int k = 0; k < 5; k++)
					MainCanvas.stationRecords[base + 3 + k] = 0;
				int max = GameUtils.toSignedShort(MainCanvas.stationRecords[base + 8] & 65535);
				// Refills field 8: the high half, the remaining time, is set to the maximum held
				// in the low half.
				MainCanvas.stationRecords[base + 8] = max << 16 & ~65535 | max & 65535;
				MainCanvas.stationRecords[base + 9] = 0;
			}
			if (MainCanvas.currentLevel > 0) {
				int first = GameLogic.readInt(135 + 4 * (MainCanvas.currentLevel - 1));
				int second = GameLogic.readInt(235 + 4 * (MainCanvas.currentLevel - 1));
				GameUtil.updateEntryFlag(12);
				GameScreen.addToRecord(12, first);
				GameLogic.updateField(12);
				GameUtil.updateEntryFlag(13);
				GameScreen.addToRecord(13, second);
				GameLogic.updateField(13);
			}
			MainCanvas.waveState = 0;
			MainCanvas.score = 0;
			MainCanvas.panelKind = 0;
			MainCanvas.levelFinished = false;
			MainCanvas.highlightSlot = -1;
			MainCanvas.highlightTimer = 0;
			MainCanvas.spawnIndex = 0;
			GameUtil.resetSelection();
		}
		// Any pending move is dropped on every phase change.
		MainCanvas.pendingMove = -1;
	}

	public static void setSpeedLevel(int level) {
		// Levels 0 to 4 give a serviceSpeed of 50 + 25 * level. Any other value is stored but
		// leaves serviceSpeed unchanged.
		MainCanvas.upgradeLevels[13] = (byte) level;
		switch (level) {
		case 0:
			MainCanvas.serviceSpeed = 50;
			return;
		case 1:
			MainCanvas.serviceSpeed = 75;
			return;
		case 2:
			MainCanvas.serviceSpeed = 100;
			return;
		case 3:
			MainCanvas.serviceSpeed = 125;
			return;
		case 4:
			MainCanvas.serviceSpeed = 150;
			break;
		default:
			break;
		}
	}

	public static void drawEffect(int level, int x, int y, int flags) {
		if (level > 0) {
			int frame;
			// Plays four frames, (currentTime >> 7) % 4, each lasting 128 time units. The sprites
			// for each level start at 112 + 4 * (level - 1), so level 2 starts at 116.
			if ((frame = (MainCanvas.currentTime >> 7) % 4) == 0) {
				int sprite = 112 + (level - 1 << 2);
				switch (MainCanvas.cursorDirection) {
				case 0: {
					// Direction 0 draws a mirrored pair; levels 2 and 3 push the two copies 4
					// pixels apart.
					int gap = 0;
					if (level == 2 || level == 3)
						gap = 4;
					GameScreen.drawSprite(sprite, x - gap, y, 40, 4);
					GameScreen.drawSprite(sprite, x + gap, y, 36, 0);
					return;
				}
				case 1:
					GameScreen.drawSprite(sprite, x + 8, y, 36, 0);
					return;
				case 2:
					GameScreen.drawSprite(sprite, x, y, 3, 0);
					return;
				case 3:
					GameScreen.drawSprite(sprite, x - 8, y, 40, 4);
					break;
				case 4:
					GameScreen.drawSprite(sprite, x + 8, y - GameEngine.frameHeight(sprite), 36, 0);
					return;
				case 5:
					GameScreen.drawSprite(sprite, x, y, 3, 0);
					return;
				case 6:
					GameScreen.drawSprite(sprite, x, y, 3, 4);
					return;
				case 7:
					GameScreen.drawSprite(sprite, x, y - GameEngine.frameHeight(sprite), 10, 4);
					return;
				default:
					break;
				}
				return;
			}
			if (frame > 0) {
				// Frames 1 to 3 draw base + frame, and behind it base + frame - 1, offset along
				// cursorDirection by the first sprite's width or height.
				int sprite = 112 + (level - 1 << 2) + (frame - 1);
				switch (MainCanvas.cursorDirection) {
				case 0: {
					int gap = 0;
					if (level == 2 || level == 3)
						gap = 4;
					GameScreen.drawSprite(sprite + 1, x - gap, y, 40, 4);
					GameScreen.drawSprite(sprite + 1, x + gap, y, 36, 0);
					// At level 2 in direction 0, the second sprite is also drawn as a pair, offset
					// outward by half the first sprite's width.
					if (level == 2) {
						GameScreen.drawSprite(sprite, x - gap - GameEngine.frameWidth(sprite + 1) / 2, y, 40, 4);
						GameScreen.drawSprite(sprite, x + gap + GameEngine.frameWidth(sprite + 1) / 2, y, 36, 0);
					}
					return;
				}
				case 1:
					GameScreen.drawSprite(sprite + 1, x + 8, y, 36, 0);
					GameScreen.drawSprite(sprite, x + 8 + GameEngine.frameWidth(sprite + 1), y, 36, 0);
					return;
				case 2:
					GameScreen.drawSprite(sprite + 1, x, y, 3, 0);
					GameScreen.drawSprite(sprite, x, y + GameEngine.frameHeight(sprite + 1), 3, 0);
					return;
				case 3:
					GameScreen.drawSprite(sprite + 1, x - 8, y, 40, 4);
					GameScreen.drawSprite(sprite, x - 8 - GameEngine.frameWidth(sprite + 1), y, 40, 4);
					break;
				case 4:
					GameScreen.drawSprite(sprite + 1, x, y - GameEngine.frameHeight(112), 36, 0);
					GameScreen.drawSprite(sprite, x + 4, y - 3 * GameEngine.frameHeight(112) / 2, 36, 0);
					return;
				case 5:
					GameScreen.drawSprite(sprite + 1, x, y, 6, 0);
					GameScreen.drawSprite(sprite, x + 4, y + GameEngine.frameHeight(sprite + 1) / 2, 6, 0);
					return;
				case 6:
					GameScreen.drawSprite(sprite + 1, x, y, 10, 4);
					GameScreen.drawSprite(sprite, x - 4, y + GameEngine.frameHeight(sprite + 1) / 2, 10, 4);
					return;
				case 7:
					GameScreen.drawSprite(sprite + 1, x, y - GameEngine.frameHeight(112), 10, 4);
					GameScreen.drawSprite(sprite, x - 4, y - 3 * GameEngine.frameHeight(112) / 2, 10, 4);
					return;
				default:
					break;
				}
			}
		}
	}
}
