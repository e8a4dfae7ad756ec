import java.io.DataInputStream;

public class GameUtil {
	/**
	 * Returns the height for an identifier: table values for 3 and above,
	 * font heights for 0, 1, 2 and 16.
	 *
	 * @param id the identifier, only the low 7 bits are used
	 * @return the height, or -1 if undefined
	 */
	public static int getFontHeight(int id){
		int index;
		// Only the low 7 bits take part, so 128 and 0 both give the height of font 0 and 131
		// reads the same table entry as 3.
		if((index = id&127) >=3){
			// Identifiers 3 and up read recordHeader starting at index 4, so id 3 maps to
			// recordHeader[4] and id 5 to recordHeader[6].
			return (MainCanvas.recordHeader[4+(index-3)]);
		}
		switch(index){
			case 2:
				return (MainCanvas.fontLargePlain.getHeight());
			case 1:
				return (MainCanvas.fontMediumBold.getHeight());
			case 0:
				return (MainCanvas.fontSmallBold.getHeight());
			// This case can never be reached, because any index of 3 or more has already returned
			// from the table branch above.
			case 16:
				return (MainCanvas.fontDefault.getHeight());
		}
		// The -1 result is reached only for an index that the table branch and the switch both
		// leave unmatched, and that set is empty for indices below 3.
		return (-1);
	}

	/**
	 * Sets the current clipping region for the paint graphics context.
	 * Updates global clipX, clipY, clipWidth, clipHeight and applies to paintGraphics.
	 *
	 * @param x clip region x coordinate
	 * @param y clip region y coordinate
	 * @param width clip region width
	 * @param height clip region height
	 */
	public static void setClipRect(int x, int y, int width, int height){
		MainCanvas.clipX = x;
		MainCanvas.clipY = y;
		MainCanvas.clipWidth = width;
		MainCanvas.clipHeight = height;
		MainCanvas.paintGraphics.setClip(MainCanvas.clipX, MainCanvas.clipY, MainCanvas.clipWidth, MainCanvas.clipHeight);
		return;
	}

	/**
	 * Opens a resource from the JAR, skips the given number of bytes
	 * and stores the stream globally. Errors are ignored.
	 *
	 * @param resourceName the name of the resource file
	 * @param skipBytes number of bytes to skip in the stream
	 */
	public static void loadResource(String resourceName, long skipBytes){
		try{
			// The skip amount is cast to int for the screen refresh, so a value above
			// Integer.MAX_VALUE wraps in this call only.
			GameEngine.refreshScreen(4, (int)skipBytes);
			GameLogic.closeStream();
			DataInputStream dataInputStream;
			// The skip loop repeats because skip may return fewer bytes than asked. If skip
			// returns 0 before the end, the loop never finishes.
			for(dataInputStream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/" + resourceName)); skipBytes > 0L; skipBytes -= dataInputStream.skip(skipBytes)){
			}
			// The stream is stored only after the skip has finished. Any exception leaves
			// resourceStream as closeStream left it.
			MainCanvas.resourceStream = dataInputStream;
		} catch(Exception e){
		}
		return;
	}

	/**
	 * Checks if a key is currently held, by its code or a packed list of codes.
	 * Handles single key codes (<65536) or short arrays for multi-key checks.
	 *
	 * @param keyCode the key code to check, or offset for array-based checks
	 * @return true if the key(s) are marked, false otherwise
	 */
	public static boolean isKeyHeld(int keyCode){
		int i;
		// A value below 65536 is a single key code. Larger values pack a count in the high 16 bits
		// and a shortTable start in the low 16 bits.
		if(keyCode < 65536){
			// Codes of 80 and above are outside keyHeld and count as not held.
			if(keyCode < 80){
				return (MainCanvas.keyHeld[keyCode]);
			}
		} else{
			// For example, 131086 is 2 in the high half and 14 in the low half, so it checks
			// shortTable[14] and shortTable[15].
			for(i = 0; i < keyCode >> 16; i++){
				short code;
				// Table entries of 80 or more are skipped, the same bound the single-code branch
				// uses.
				if((code=MainCanvas.shortTable[(keyCode&65535) + i]) < 80){
					if(MainCanvas.keyHeld[code]){
						return (true);
					}
				}
			}
		}
		return (false);
	}

	/**
	 * Checks if the short array (offset) contains the specified short value.
	 * Used for searching in compressed key code arrays.
	 *
	 * @param value the short value to search for
	 * @param offset the offset in the array (high 16 bits: length, low 16 bits: start)
	 * @return true if the value is found, false otherwise
	 */
	public static boolean containsEntry(int value, int offset){
		int i;
		// A value below 65536 is not a table reference. In that case the match is a plain equality
		// with value.
		if(offset < 65536){
			if(value == offset){
				return (true);
			}
		} else{
			// The high half holds the entry count and the low half holds the start in shortTable,
			// the same packing isKeyHeld uses.
			for(i = 0; i < offset >> 16; i++){
				if(MainCanvas.shortTable[(offset&65535) + i] == value){
					return (true);
				}
			}
		}
		return (false);
	}

	/**
	 * Clears the pending flag and triggers a state update via GameLogic.
	 */
	public static void resetState(){
		MainCanvas.leaveScreen = false;
		GameLogic.updateState();
		GameEngine.buildPage();
	}

	/**
	 * Pops the current state from the stack by drawing status panels, decrementing the depth,
	 * restoring the mode, and entering the level via GameEngine.
	 */
	public static void popState(){
		// The status panels are drawn for the screen on top before the depth is lowered. A
		// disabled or empty stack uses screen 0.
		GameScreen.onStateChange((MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0), 1, 0);
		// Nothing here checks the depth. Popping at depth 0 makes modeStack get read at index -1.
		MainCanvas.pageStackTop--;
		MainCanvas.currentMode = MainCanvas.modeStack[MainCanvas.pageStackTop];
		GameEngine.buildPage();
	}

	/**
	 * Finds the nearest object in the given direction, measured between centers along
	 * the dominant axis of the direction.
	 *
	 * @param referenceId reference object id
	 * @param refX x offset added to the reference position
	 * @param refY y offset added to the reference position
	 * @param directionX horizontal search direction
	 * @param directionY vertical search direction
	 * @param flagMask flag mask that candidates must match
	 * @param searchMode 0 delegates to the engine, 1 searches the objects here
	 * @return nearest object id, or -1 if none found
	 */
	public static int findNearestTarget(int referenceId, int refX, int refY, int directionX, int directionY, int flagMask, int searchMode){
		int minDistance;
		int bestCandidate;
		int referenceX;
		int referenceY;
		int useXAxis;
		int i;

		// The result goes through MainCanvas.bestTargetId, so in mode 0 it is whatever
		// traceCollision leaves there, and any other mode returns -1.
		MainCanvas.bestTargetId = -1;
		switch(searchMode){
			case 0: {
				GameEngine.traceCollision(referenceId, refX, refY, directionX, directionY, flagMask, Integer.MIN_VALUE);
				break;
			}
			case 1: {
				minDistance = Integer.MAX_VALUE;
				bestCandidate = -1;
				// The reference point is the absolute x of the target plus refX; it is not a
				// centre, whereas the candidates are measured from their centres.
				referenceX = computeOffset(referenceId, 0) + refX;
				referenceY = GameUtils.accumulateOffset(referenceId, 0) + refY;
				// Compare along x when the horizontal direction dominates, otherwise along y
				useXAxis = (Math.abs(directionX) > Math.abs(directionY)) ? 1 : 0;

				i = 0;
				// The first id is read before the loop, and each step fetches the next one with i
				// % 250. When i reaches 250, the wrap reads slot 0 again without indexing past the
				// array.
				int candidateId = MainCanvas.uiNodes[i].id;

				// Iterate through all objects (up to 250)
				while(i < 250){
					// Skip inactive objects, the reference itself and those mismatching the flag mask
					if(!MainCanvas.uiNodes[i].isFree && candidateId != referenceId){
						if((MainCanvas.uiNodes[GameHelper.mapIndex(candidateId)].flags& flagMask) == flagMask){
							if(useXAxis != 0){
								// getNodeWidth is halved here as a width to find the centre, to
								// match the layoutNode use of getNodeWidth as the horizontal
								// extent.
								int targetCenterX = computeOffset(candidateId, 0) + (GameEngine.getNodeWidth(candidateId) >> 1);
								// Only candidates strictly on the side of the reference named by
								// the sign of directionX are kept. A direction of 0 accepts both
								// sides.
								if((directionX <= 0 || targetCenterX > referenceX) && (directionX >= 0 || targetCenterX < referenceX)){
									// Distance is measured on one axis only. Ties keep the
									// candidate found first, because the test is strict less-than.
									if((referenceX-targetCenterX < 0 ? -(referenceX-targetCenterX) : referenceX-targetCenterX) < minDistance){
										minDistance = referenceX-targetCenterX < 0 ? -(referenceX-targetCenterX) : referenceX-targetCenterX;
										bestCandidate = candidateId;
									}
								}
							} else{
								int targetCenterY = GameUtils.accumulateOffset(candidateId, 0) + (GameScreen.getNodeHeight(candidateId) >> 1);
								if((directionY <= 0 || targetCenterY > referenceY) && (directionY >= 0 || targetCenterY < referenceY)){
									if((referenceY-targetCenterY < 0 ? -(referenceY-targetCenterY) : referenceY-targetCenterY) < minDistance){
										minDistance = referenceY-targetCenterY < 0 ? -(referenceY-targetCenterY) : referenceY-targetCenterY;
										bestCandidate = candidateId;
									}
								}
							}
						}
					}
					// Move to next object and update its id for the next iteration
					i++;
					candidateId = MainCanvas.uiNodes[i % 250].id;
				}
				MainCanvas.bestTargetId = bestCandidate;
				break;
			}
			default: {
				break;
			}
		}
		return (MainCanvas.bestTargetId);
	}

	/**
	 * Appends an entry to the actor queue with the given position and the current time.
	 *
	 * @param x x value of the entry
	 * @param y y value of the entry
	 * @param priority unused
	 */
	public static void queueDrawEntry(int x, int y, int priority){
		// No bound is checked, so keyBindingCount must stay below keyBindings.length. The priority
		// argument is never read.
		MainCanvas.keyBindings[MainCanvas.keyBindingCount].trigger = y;
		MainCanvas.keyBindings[MainCanvas.keyBindingCount].targetId = x;
		MainCanvas.keyBindings[MainCanvas.keyBindingCount].actionType = 1;
		// Each entry is stamped with the frame time so later code can measure its age.
		MainCanvas.keyBindings[MainCanvas.keyBindingCount].time = MainCanvas.currentTime;
		MainCanvas.keyBindingCount++;
		return;
	}

	/**
	 * Draws an item unless the engine handles it. Type 1 draws a bar, type 2 a tiled
	 * icon and type 3 a box that is crossed when the item is active.
	 *
	 * @param itemId item ID to draw
	 * @param state drawing state; type 2 items are drawn only when it is 0
	 * @param x x-coordinate for drawing
	 * @param y y-coordinate for drawing
	 * @param width width of the drawing area
	 * @param height height of the drawing area
	 */
	public static void drawItem(int itemId, int state, int x, int y, int width, int height){
		// Attempt to dispatch the action for the item; if not handled, proceed to drawing
		if(!GameEngine.drawBox(itemId, MainCanvas.uiNodes[GameHelper.mapIndex(itemId)].refIds, state, x, y, width, height)){
			ItemSlot item = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
			int itemKind = item.kind;
			// Draw based on item type (only types 1, 2, 3 are handled)
			switch(itemKind){
				case 1: { // Progress bar
					int fillValue = 0;
					// Fill background with gray (0x00AAAAAA)
					MainCanvas.paintGraphics.setColor(0x00AAAAAA);
					MainCanvas.paintGraphics.fillRect(x, y, width, height);
					MainCanvas.paintGraphics.setColor(0x00FFFFFF);
					ItemSlot currentItem = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
					// The inner switch repeats the outer type. It is only ever reached with type
					// 1, so the type 2 and type 3 cases do nothing.
					switch(currentItem.kind){
						case 2:
							fillValue = 0;
							break;
						case 3:
							fillValue = 0;
							break;
						case 1: {
							int valueCheck = 0;
							int value;
							// valueCheck is fixed at 0, so only the clamped gauge branch runs.
							switch(valueCheck){
								case 0: {
									// Gauge value clamped to the bar size
									if((GameLogic.getEntryValue(itemId, 4)) != 0){
										// The vertical gauge is clamped to [0, height] and the
										// horizontal gauge to [0, width]. For example, a gauge of
										// 130 on a width of 100 fills 100 pixels.
										value = (GameHelper.getInterpolatedY(itemId)) < 0 ? 0 : ((GameHelper.getInterpolatedY(itemId)) > MainCanvas.uiNodes[GameHelper.mapIndex(itemId)].height ? MainCanvas.uiNodes[GameHelper.mapIndex(itemId)].height : (GameHelper.getInterpolatedY(itemId)));
									} else{
										value = (GameScreen.getInterpolatedX(itemId)) < 0 ? 0 : ((GameScreen.getInterpolatedX(itemId)) > MainCanvas.uiNodes[GameHelper.mapIndex(itemId)].width ? MainCanvas.uiNodes[GameHelper.mapIndex(itemId)].width : (GameScreen.getInterpolatedX(itemId)));
									}
									break;
								}
								case 1: {
									value = GameLogic.getEntryValue(itemId, 3);
									break;
								}
								default:
									value = 0;
									break;
							}
							fillValue = (value);
							break;
						}
					}
					// The fill width is the clamped value in pixels and is not scaled to the width
					// argument.
					MainCanvas.paintGraphics.fillRect(x, y, fillValue, height); // Draw filled bar
					break;
				}
				case 2: { // Image/icon
					if(state == 0){
						GameUtils.drawStyledText(GameLogic.getEntryValue(itemId, 0), GameUtils.getNameAt(itemId), x, y, 20);
					}
					break;
				}
				case 3: { // Selection box
					// Fill background black (0x00000000)
					MainCanvas.paintGraphics.setColor(0x00000000);
					MainCanvas.paintGraphics.fillRect(x, y, width, height);
					// Draw white border
					MainCanvas.paintGraphics.setColor(0x00FFFFFF);
					// drawRect covers width+1 by height+1 pixels, one more in each direction than
					// the fill drawn above.
					MainCanvas.paintGraphics.drawRect(x, y, width, height);
					// Draw X if active
					if(isActive(itemId)){
						MainCanvas.paintGraphics.drawLine(x, y, x+width, y+height);
						MainCanvas.paintGraphics.drawLine(x+width, y, x, y+height);
					}
					break;
				}
			}
		}
		return;
	}

	/**
	 * Checks if an item has a non-zero quality attribute 1.
	 *
	 * @param itemId the item ID
	 * @return true if quality 1 is non-zero, false otherwise
	 */
	public static boolean isActive(int itemId){
		if(GameLogic.getEntryValue(itemId, 1) != 0){
			return (true);
		}
		return (false);
	}

	/**
	 * Clears specific bits in the flags attribute of the specified item.
	 *
	 * @param itemId the item ID to modify
	 * @param bitsToClear bits mask to clear in flags
	 */
	public static void clearBits(int itemId, int bitsToClear){
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
		// Clearing an already clear bit is harmless, and a mask of 0 changes nothing.
		slot.flags&= ~bitsToClear;
	}

	/**
	 * Retrieves the mapped child index at a specified position.
	 *
	 * @param slot the object containing child identifiers
	 * @param index the position of the child to retrieve
	 * @return the mapped index of the child at the given position
	 */
	public static int getChildId(ItemSlot slot, int index){
		return (GameHelper.mapIndex(slot.childIds[index]));
	}

	/**
	 * Moves a node to its place among its siblings by order, then repeats for each ancestor.
	 *
	 * @param itemId the starting object identifier for sorting the hierarchy
	 */
	public static void sortChildren(int itemId){
		ItemSlot node;
		int currentId;
		int index;
		int newPosition;
		ItemSlot parent;
		int oldPosition;
		currentId = itemId;
		// Process each node until no parent exists.
		while((node = MainCanvas.uiNodes[GameHelper.mapIndex(currentId)]).parentId != -1){
			parent = MainCanvas.uiNodes[GameHelper.mapIndex(node.parentId)];
			oldPosition = -1;
			// Locate the current node's index in its parent's children.
			for(index = 0; index < parent.childCount; index++){
				if(parent.childIds[index] == node.id){
					oldPosition = index;
					break;
				}
			}
			newPosition = -1;
			// Find the appropriate position by comparing with preceding siblings.
			for(index = oldPosition; (index >= 0); index--){
				// The position is just after the nearest earlier sibling whose order is greater.
				// Siblings are kept in descending order, and the node is only ever moved toward
				// the front.
				if((index == 0) || MainCanvas.uiNodes[GameHelper.mapIndex(parent.childIds[index-1])].priority > node.priority){
					newPosition = index;
					break;
				}
			}
			// Shift children to accommodate the correct order.
			for(index = oldPosition; index > newPosition; index--){
				parent.childIds[index] = parent.childIds[index-1];
			}
			parent.childIds[newPosition] = node.id;
			// This break can never fire, because the loop condition has already required a parent.
			if(node.parentId == -1){
				break;
			}
			currentId = node.parentId;
		}
		return;
	}

	/**
	 * Computes the total offset from a root (parent-less) ancestor to the specified object.
	 *
	 * @param itemId the starting object identifier to compute the offset from
	 * @param total initial offset value
	 * @return the calculated offset value
	 */
	public static int computeOffset(int itemId, int total){
		ItemSlot node;
		int offset;
		int currentId;
		currentId = itemId;
		// The loop stops at the node whose parent is -1. That root's own x is still added.
		while(currentId != -1){
			offset = 0;
			node = MainCanvas.uiNodes[GameHelper.mapIndex(currentId)];
			if(node.parentId != -1){
				// Add the offset of the node within its parent.
				offset = GameHelper.pickValue(node.id, GameScreen.getInterpolatedX(node.parentId));
			}
			currentId = node.parentId;
			// Each level adds the node's x plus its matrix offset within its parent. For example,
			// x values 5, 10 and 2 with no offsets give total+17.
			total+= node.x+offset;
		}
		return (total);
	}

	/**
	 * Updates the value at the specified index within the dynamic array for the given object.
	 * Expands the dynamic array if the index is out of bounds.
	 *
	 * @param itemId object identifier
	 * @param index the index within the dynamic array to update
	 * @param value the new value to be set
	 */
	public static void setArrayValue(int itemId, int index, int value){
		ItemSlot slot;
		int i;

		slot = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
		// Expand the dynamic array if necessary.
		if(slot.linkCount <= index){
			for(i = slot.linkCount; i <= index; i++){
				// The array is grown before each append, so linkIds.length always stays above
				// linkCount.
				if((slot.linkIds == null) || (slot.linkCount >= slot.linkIds.length)){
					slot.linkIds = GameUtils.growArray(slot.linkIds);
				}
				slot.linkIds[slot.linkCount] = 0;
				slot.linkCount++;
			}
		}
		slot.linkIds[index] = value;
		return;
	}

	/**
	 * Updates the state of the given ItemSlot after updating all of its child nodes.
	 *
	 * @param slot the object to update
	 */
	public static void updateLayout(ItemSlot slot){
		int nextChild;
		int scheduled;
		int wasScheduled;
		int i;
		i = 0;
		// Children are updated before their parent, so the parent's layout state sees the results
		// of its children.
		nextChild = MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)].childIds[0] : -1;
		// Traverse child nodes.
		while(i < MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)].childCount){
			updateLayout(MainCanvas.uiNodes[GameHelper.mapIndex(nextChild)]);
			int[] childIds = MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)].childIds;
			i++;
			// Update the next child id in a circular manner.
			nextChild = childIds[i % MainCanvas.uiNodes[GameHelper.mapIndex(slot.id)].childCount];
		}

		// Apply additional logic if a layout is defined.
		if(slot.motionState != null){
			scheduled = 0;
			// A cost or power magnitude of 128 or more, or layer 3, marks the slot as scheduled.
			if((Math.abs(GameScreen.getSlotStat(slot.id)) >= 128) || GameEngine.getSlotLayer(slot.id) == 3){
				scheduled = 1;
			}
			if((Math.abs(GameLogic.getLevel(slot.id)) >= 128) || GameEngine.getSlotLayer(slot.id) == 3){
				scheduled = 1;
			}
			wasScheduled = (slot.state&1) != 0 ? 1 : 0;
			// Post an event when the flag is about to be cleared.
			if(scheduled == 0 && wasScheduled != 0){
				GameScreen.sendEvent(slot.id, 8388608);
			}
			// -2 is ~1, so this clears bit 0 before it is set again from the current result.
			slot.state&= -2;
			// Set the enabled flag if required.
			if(scheduled != 0){
				slot.state|= 1;
			}
		}
		return;
	}

	/**
	 * Computes the minimum and maximum boundaries encompassing all child objects of the specified parent.
	 *
	 * @param itemId the parent object identifier whose child boundaries are computed
	 */
	public static void computeBounds(int itemId){
		ItemSlot parent;
		int i;
		// Initialize boundaries to extreme values.
		MainCanvas.boundsMinX = Integer.MAX_VALUE;
		MainCanvas.boundsMinY = Integer.MAX_VALUE;
		MainCanvas.boundsMaxX = Integer.MIN_VALUE;
		MainCanvas.boundsMaxY = Integer.MIN_VALUE;
		parent = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
		// Iterate through each child to expand the boundaries.
		for(i = 0; i < parent.childCount; i++){
			ItemSlot child = MainCanvas.uiNodes[GameHelper.mapIndex(parent.childIds[i])];
			if(MainCanvas.boundsMinX > child.x){
				MainCanvas.boundsMinX = child.x;
			}
			if(MainCanvas.boundsMinY > child.y){
				MainCanvas.boundsMinY = child.y;
			}
			// x+width can overflow for very large coordinates, since it is not widened.
			if(MainCanvas.boundsMaxX < child.x+child.width){
				MainCanvas.boundsMaxX = child.x+child.width;
			}
			if(MainCanvas.boundsMaxY < child.y+child.height){
				MainCanvas.boundsMaxY = child.y+child.height;
			}
		}
		return;
	}

	/**
	 * Updates the x and y coordinates of the specified object, clamped to its limits.
	 *
	 * @param itemId the identifier of the object to update
	 * @param x the new x coordinate, or Integer.MIN_VALUE to keep it
	 * @param y the new y coordinate, or Integer.MIN_VALUE to keep it
	 */
	public static void setPosition(int itemId, int x, int y){
		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
		// Adjust x coordinate if needed.
		if(x != Integer.MIN_VALUE){
			// motionState[9] is the lower bound and motionState[8] the upper bound. The upper bound
			// is applied last, so it wins when the two cross.
			if(x < slot.motionState[9]){
				x = slot.motionState[9];
			}
			if(x > slot.motionState[8]){
				x = slot.motionState[8];
			}
			// Positions are stored with 8 fractional bits. For example, x=3 is stored as 768 in
			// both the current and previous fields.
			slot.motionState[2] = slot.motionState[0] = x<<8;
			// Setting MIN_VALUE marks the x motion as not in progress.
			slot.motionState[28] = Integer.MIN_VALUE;
		}
		// Adjust y coordinate if needed.
		if(y != Integer.MIN_VALUE){
			if(y < slot.motionState[11]){
				y = slot.motionState[11];
			}
			if(y > slot.motionState[10]){
				y = slot.motionState[10];
			}
			slot.motionState[3] = slot.motionState[1] = y<<8;
			slot.motionState[29] = Integer.MIN_VALUE;
		}
		return;
	}

	/**
	 * Computes the child boundaries of an object, initializes its layout and stores its scroll limits.
	 *
	 * @param itemId the object identifier to be processed
	 * @param p unused
	 */
	public static void layoutNode(int itemId, int p){
		int height;
		int viewport;

		int leftLimit;
		int topLimit;
		int rightLimit;
		int bottomLimit;

		// Compute the boundaries of the children.
		computeBounds(itemId);
		height = GameScreen.getNodeHeight(itemId);
		viewport = GameEngine.getNodeWidth(itemId);
		// Content that starts left of or above the origin allows a positive offset equal to how
		// far it sticks out. Otherwise the limit is 0.
		topLimit = -MainCanvas.boundsMinY;
		bottomLimit = height-MainCanvas.boundsMaxY;
		leftLimit = -MainCanvas.boundsMinX;
		// Content wider than the viewport gives a negative minimum. For example, a viewport of 100
		// and content reaching 160 gives -60.
		rightLimit = viewport-MainCanvas.boundsMaxX;
		if(leftLimit <= 0){
			leftLimit = 0;
		}
		if(topLimit <= 0){
			topLimit = 0;
		}
		if(rightLimit >= 0){
			rightLimit = 0;
		}
		if(bottomLimit >= 0){
			bottomLimit = 0;
		}

		ItemSlot slot = MainCanvas.uiNodes[GameHelper.mapIndex(itemId)];
		// The motionState array is set up before the limits are written, so these four entries cannot
		// be overwritten by its defaults.
		GameHelper.ensureMotionState(slot);
		slot.motionState[8] = leftLimit; // maximum x
		slot.motionState[10] = topLimit; // maximum y
		slot.motionState[9] = rightLimit; // minimum x
		slot.motionState[11] = bottomLimit; // minimum y
	}

	/**
	 * Updates the current scroll offset and the current line.
	 */
	public static void updateScroll(){
		int entryIndex;

		// Exit if there is no dialog text.
		if(MainCanvas.dialogText == null){
			return;
		}

		// While a timed transition runs, ease from the base toward base + delta.
		if((MainCanvas.scrollStartTime+MainCanvas.scrollDuration > MainCanvas.currentTime) && (MainCanvas.scrollDuration != 0)){
			int half = MainCanvas.scrollDuration>>1;
			int elapsed = MainCanvas.currentTime-MainCanvas.scrollStartTime;
			int fromMiddle = elapsed - half;
			int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle; // Absolute value
			int remaining = half - distance;
			// The curve is an ease-in-out on [0, duration]. For example, with duration 100 and
			// elapsed 25, half is 50, fromMiddle is -25, remaining is 25, curve is 12, progress
			// becomes -(50-12)+50 = 12 out of 100.
			int curve = remaining*remaining/half;
			int progress = half - curve;
			if(fromMiddle < 0){
				progress = -progress;
			}

			progress+= half;
			// progress*scrollDistance is computed in int and can overflow for large deltas.
			MainCanvas.progressValue = MainCanvas.scrollFrom+progress*MainCanvas.scrollDistance/MainCanvas.scrollDuration;
			return;
		} else if(MainCanvas.scrollVelocity != 0){
			// Handle momentum (velocity-based scrolling)
			MainCanvas.scrollAccum+= MainCanvas.frameDelta;
			// Momentum advances in steps of 10 time units, so a long frame applies several steps
			// and any remainder carries over.
			while(MainCanvas.scrollAccum > 10){
				MainCanvas.progressValue+= MainCanvas.scrollVelocity;
				// The base follows the position so that a later eased scroll starts from where the
				// momentum stopped.
				MainCanvas.scrollFrom = MainCanvas.progressValue;
				// Apply deceleration to velocity
				MainCanvas.scrollVelocity = (MainCanvas.scrollVelocity*920)>>10;

				if((MainCanvas.scrollVelocity > -10) && (MainCanvas.scrollVelocity < 10)){
					MainCanvas.scrollVelocity = 0;
				}
				// Clamp scroll to valid range
				GameHelper.clampScroll();
				MainCanvas.scrollAccum-= 10;
			}
		} else{
			MainCanvas.progressValue = MainCanvas.scrollFrom + MainCanvas.scrollDistance;
		}

		// Clamp scroll to valid range
		GameHelper.clampScroll();

		// Find current line based on scroll position
		for(entryIndex = 0; entryIndex < MainCanvas.scrollStopCount; entryIndex++){
			// progressValue carries 10 fractional bits. lineBreakY must hold scrollStopCount+1
			// entries, because entry+1 is read.
			if((MainCanvas.lineBreakY[entryIndex] <= (MainCanvas.progressValue>>10)) && (MainCanvas.lineBreakY[entryIndex+1] > (MainCanvas.progressValue>>10))){
				MainCanvas.currentLine = entryIndex;
				break;
			}
		}
	}

	/**
	 * Processes directional keys to apply scrolling effects.
	 * Handles up/down scrolling with boundary checks.
	 */
	public static void applyKeyScroll(){
		if((MainCanvas.pendingCommand&1) != 0){
			// Scroll up while no timer is active and the position is above zero.
			if(isKeyHeld(131086) && (!GameEngine.isTimerActive()) && (MainCanvas.progressValue > 0)){
				GameHelper.addElapsed(((-MainCanvas.frameDelta)*48));
			}
			// Scroll down while no timer is active and the position is below the last line.
			if(isKeyHeld(131088) && (!GameEngine.isTimerActive()) && (MainCanvas.scrollStopCount > 0) && (MainCanvas.progressValue < (MainCanvas.lineBreakY[MainCanvas.scrollStopCount-1]<<10))){
				GameHelper.addElapsed(((MainCanvas.frameDelta)*48));
			}
		}
	}

	/**
	 * Returns the smaller of two integers.
	 *
	 * @param a first integer
	 * @param b second integer
	 * @return the smaller between a and b
	 */
	public static int min(int a, int b){
		return (a < b ? a : b);
	}

	/**
	 * Rounds the given integer up to the nearest multiple of 100.
	 * If the integer is already a multiple of 100, it remains unchanged.
	 *
	 * @param n the integer to round up
	 * @return the smallest multiple of 100 greater than or equal to n
	 */
	public static int roundUp100(int n){
		int remainder;
		// Only a positive remainder rounds up. Negative values are left as they are, for example
		// -150 stays -150, and values near MAX_VALUE overflow.
		if((remainder=n % 100) > 0){
			n = (n / 100 + 1) * 100;
		}
		return (n);
	}

	/**
	 * Evaluates a quadratic ease curve that can overshoot 1.
	 *
	 * @param t the time value in 16.16 fixed-point format
	 * @return the interpolated value in 16.16 fixed-point format
	 */
	public static int easeValue(int t){
		int u = (1<<16)-t;
		// Both factors are reduced to 8 fractional bits so the product stays in 16.16. For
		// example, t=0x8000 gives uq=0x4000.
		int uq = (t>>8) * (u>>8);
		// This is 2·t·(1−t)·432/256 + t², about 1.6875·2t(1−t) + t². At t=0.5 it gives about
		// 0.84+0.25=1.09, which is above 1.
		return ((2*uq) >> 8) * 432 + (t>>8)*(t>>8);
	}

	/**
	 * Resets the timers of the specified node if it is owned.
	 *
	 * @param nodeId the node ID, or -1
	 */
	public static void freeIfLoaded(int nodeId){
		// Only proceed if the ID is valid (not -1)
		if((nodeId != -1) && GameUtils.isOwnedBy(nodeId)){
			GameEngine.scheduleRemoval(nodeId);
		}
		return;
	}

	/**
	 * Decrements the reference count for the specified image group. Frees image resources if the count reaches zero.
	 *
	 * @param id the group id whose reference count is to be decremented
	 */
	public static void decrementRef(int id){
		if(id < 0){
			return;
		}

		// Check if the group is already unused
		if(MainCanvas.groupRefCounts[id] == 0){
			return;
		}

		MainCanvas.groupRefCounts[id]-= 1;

		// Free image resources when the count reaches zero
		if(MainCanvas.groupRefCounts[id] == 0){
			int startIndex = id;
			// Iterate through the group's images and release them
			for(int i = MainCanvas.shortTable[startIndex+43]; i < MainCanvas.shortTable[startIndex+1+43]; i++){
				MainCanvas.images[i] = null;
			}
		}
		return;
	}

	/**
	 * Retrieves the value at the calculated index in the 2D array.
	 * This method translates row and column into a one-dimensional array access.
	 *
	 * @param row the row index
	 * @param col the column index
	 * @return the value at the specified row and column
	 */
	public static int getMatrixValue(int row, int col){
		// The table is 15 columns wide, so row 2, column 3 is index 33.
		return MainCanvas.intRecords[(row*15) + col];
	}

	/**
	 * Releases the data arrays of a screen. Only index 2 has data to release.
	 *
	 * @param idx the screen index
	 */
	public static void resetArrays(int idx){
		if(idx == 2){
			GameLogic.resetGameState();
			MainCanvas.layoutCache = null;
			MainCanvas.textCache = null;
			MainCanvas.frameCache = null;
			MainCanvas.iconCache = null;
			MainCanvas.stateCache = null;
			MainCanvas.valueCache = null;
			MainCanvas.stationRecords = null;
			MainCanvas.levelThresholds = null;
		}
		return;
	}

	/**
	 * Sets the entry attributes at the specified ID.
	 *
	 * @param idx the identifier for the entry
	 * @param category the category of the entry, stored in word 0
	 * @param itemId the item of the entry, stored in word 1
	 * @param duration value stored in both halves of the timer word
	 * @param levelIndex the upgradeLevels index of the entry's level, stored in the last word
	 */
	public static void setEntry(int idx, int category, int itemId, int duration, int levelIndex){
		// Entries are 11 ints long, so entry 3 starts at index 33.
		int offset = idx*11;

		setEntryHead(offset, category, itemId);

		// Initialize default values
		for(int i = 0; i < 5; i++){
			MainCanvas.stationRecords[offset+3+i] = 0;
		}

		// The duration is repeated in both 16-bit halves. For example, 5 becomes 0x00050005, and
		// values above 0xffff lose their high bits.
		MainCanvas.stationRecords[offset+8] = ((duration<<16)&0xffff0000)|(duration&0xffff);
		MainCanvas.stationRecords[offset+9] = 0;
		MainCanvas.stationRecords[offset+10] = levelIndex;
	}

	// Writes the first three words of an entry.
	private static void setEntryHead(int offset, int category, int itemId){
		MainCanvas.stationRecords[offset] = category;
		MainCanvas.stationRecords[offset+1] = itemId;
		// Word 2 starts at 1. updateEntryFlag later turns it into 2 when word 9 is 1.
		MainCanvas.stationRecords[offset+2] = 1;
	}

	/**
	 * Stores a value in both halves of the timer word of an entry.
	 *
	 * @param idx the index of the entry to update
	 * @param duration the new value
	 */
	public static void setEntryDuration(int idx, int duration){
		int offset = idx*11;
		MainCanvas.stationRecords[offset+8] = ((duration<<16)&0xffff0000)|(duration&0xffff);
	}

	/**
	 * Sets the flag of the entry at the specified index to 1, or to 2 when its word 9 is 1.
	 *
	 * @param idx the index of the entry to update
	 */
	public static void updateEntryFlag(int idx){
		int offset = idx*11;
		MainCanvas.stationRecords[offset+2] = 1;
		if(MainCanvas.stationRecords[offset+9] == 1){
			MainCanvas.stationRecords[offset+2] = 2;
		}
	}

	/**
	 * Loads the data of a level and fills the option arrays from its bit mask.
	 *
	 * @param worldIndex unused
	 * @param levelIndex the index of the level
	 */
	public static void loadLevel(int worldIndex, int levelIndex){
		int mask;
		int count;
		int i;
		int j;
		int record;

		MainCanvas.blockedFlags = 0;

		// Read level data from resources based on the given level index
		record = levelIndex+7;
		// The resource index holds three ints per record, and level records begin at record 7.
		MainCanvas.levelData = GameHelper.readIntArray(MainCanvas.intTable[17+record*3], MainCanvas.intTable[17+(record*3+1)], MainCanvas.intTable[17+(record*3+2)], null);
		MainCanvas.currentLevel = levelIndex;

		// Each option array holds four entries, and any slot not filled by the mask stays 0.
		MainCanvas.optionsLow = new int[4];
		MainCanvas.optionsMid = new int[4];
		MainCanvas.optionsHigh = new int[4];

		// Bits 0-7 of the mask
		mask = MainCanvas.levelData[0];
		for(i = j = 0; i < 8; i++){
			if((mask&(1<<(i+0))) != 0){
				MainCanvas.optionsLow[j++] = i+1;
			}

			// The check is j > length, so a fifth set bit writes index 4 and throws before this
			// break is reached.
			if(j > MainCanvas.optionsLow.length){
				break;
			}
		}

		// Bits 8-13 of the mask
		for(i = j = 0; i < 6; i++){
			if((mask&(1<<(i+8))) != 0){
				MainCanvas.optionsMid[j++] = i+1;
			}

			if(j > MainCanvas.optionsMid.length){
				break;
			}
		}

		// Defaults for the high options
		for(i = 0; i < 4; i++){
			MainCanvas.optionsHigh[i] = i+1;
		}

		// Bits 14-21 of the mask
		for(i = j = 0; i < 8; i++){
			if((mask&(1<<(i+14))) != 0){
				MainCanvas.optionsHigh[j++] = i+1;
			}

			if(j > MainCanvas.optionsHigh.length){
				break;
			}
		}

		MainCanvas.dayLength = MainCanvas.levelData[1];
		MainCanvas.scoreGoals = MainCanvas.levelData[2];

		MainCanvas.extraBudget = 0;

		count = MainCanvas.levelData[3];
		// The count only decides whether bit 0 is set. Any count above zero gives blockedFlags 1.
		for(i = 0; i < count; i++){
			MainCanvas.blockedFlags|= 1;
			MainCanvas.blockedFlags|= 1;
		}

		MainCanvas.dayLength = MainCanvas.dayLength;
		return;
	}

	/**
	 * Checks if a level is unlocked.
	 *
	 * @param id level identifier
	 * @return true if the level is unlocked, false otherwise
	 */
	public static boolean isUnlocked(int id){
		// Unlock flags are kept in saveData starting at offset 340, one entry per level.
		if(MainCanvas.saveData[id+340] == 1){
			return (true);
		}
		return (false);
	}

	/**
	 * Unlocks the level with the specified ID
	 *
	 * @param id level identifier
	 */
	public static void unlock(int id){
		MainCanvas.saveData[id+340] = 1;
	}

	/**
	 * Saves the options and the save data to persistent storage.
	 */
	public static void saveLevel(){
		GameScreen.saveOptions();
		// Each save slot gets its own record name, made from a fixed prefix plus the slot number.
		GameHelper.writeRecord("CM4MainStreet_"+MainCanvas.saveSlot, MainCanvas.saveData);
	}

	/**
	 * Verifies and combines an object and a slot identifier into a single identifier.
	 *
	 * @param itemId the object identifier to be verified and processed
	 * @param slotId the slot identifier to be combined with the object identifier
	 * @return the combined identifier, or -1 if the object is not usable or the result is too long
	 */
	public static int composeId(int itemId, int slotId){
		int itemLength;
		int slotLength;
		int combined;

		// Check if the object identifier is usable
		if(GameHelper.isUsableItem(itemId)){
			// Bits 24 to 27 hold a length in 3-bit units. Two lengths adding to more than 6 units
			// would not fit in the low 18 bits.
			itemLength = ((itemId>>24)&0xf);
			slotLength = ((slotId>>24)&0xf);
			if(itemLength+slotLength > 6){
				return (-1);
			}
			// The slot's low length·3 bits are shifted above the item's bits. For example, item
			// length 1 and slot length 1 with low bits 5 adds 5<<3 = 40.
			combined = itemId+((slotId&((1<<(((slotId>>24)&0xf)*3))-1))<<(itemLength*3));
			// Add the second identifier's metadata
			combined+= (((((slotId>>21)&7)+1)-1)<<21);
			if(((slotId>>20)&1) != 0){
				combined+= (1<<20);
			}
			// The lengths add, so the result's length field is itemLength+slotLength.
			return ((combined+(slotLength<<24)));
		} else{
			return (-1);
		}
	}

	/**
	 * Computes the total usage cost of an item.
	 *
	 * @param id the item identifier
	 * @return the total cost required to use the specified item
	 */
	public static int computeCost(int id){
		int total;
		int length;
		int part;
		int base;

		base = total = 0;
		if(GameLogic.isKindOne(id)){
			base = id;
			// This repeat of the check always passes, because base equals id.
			if(!GameLogic.isKindOne(id)){
				return (0);
			}
			length = ((base>>24)&0xf);
			// Add costs for base component
			for(part = 0; part < length; part++){
				// Parts alternate in cost 20, 10, 20 and so on. For example, length 3 costs 50,
				// plus 10 when bit 20 is set.
				if(part%2 == 0){
					total+= 20;
				} else{
					total+= 10;
				}
			}
			// Add cost for modifier component, if any
			if(((base>>20)&1) != 0){
				total+= 10;
			}
			return (total);
		} else if(((id>>28) == 3)){
			base = id;
			if((id&3) == 1){
				return (3);
			} else if((base&3) == 2){
				return (2);
			} else if((base&3) == 3){
				return (4);
			}
		}
		return (0);
	}

	/**
	 * Shows the soft keys by setting mode 8, or hides them by releasing image group 8.
	 *
	 * @param itemId unused
	 * @param visible the new visibility state for the soft keys
	 */
	public static void setSoftKeyVisible(int itemId, boolean visible){
		if(visible){
			GameLogic.incrementRef(8);
		} else{
			decrementRef(8);
		}
		return;
	}

	/**
	 * Retrieves a value from the stat table for a degree and effect type.
	 * A degree beyond the table falls back to degree 1.
	 *
	 * @param degree the desired degree
	 * @param effectType the column in the table
	 * @return the value from the table
	 */
	public static int getStatValue(int degree, int effectType){
		// statTable[0] holds the number of degrees and statTable[1] the row width. Data starts at
		// index 2 and degrees start at 1, so degree 0 reads before the first row.
		if(degree > MainCanvas.statTable[0]){
			degree = 1;
		}
		return (MainCanvas.statTable[2+(MainCanvas.statTable[1]*(degree-1))+effectType]);
	}

	/**
	 * Reads the unlock table for a level and progress value.
	 * If the level is 0, returns 1; otherwise, retrieves the value and defaults to 1 if the result is 0.
	 *
	 * @param level the level index for which the unlock table is used
	 * @param progress the progress value within the level
	 * @return the table value, at least 1 when the stored value is 0
	 */
	public static int getTableValue(int level, int progress){
		if(level == 0){
			return 1;
		}
		// Each level has 8 progress entries. Level 1 starts at index 0.
		byte value = (byte)MainCanvas.slotCosts[(8 * (level - 1)) + progress];
		// Default to 1 if the value is 0
		return (value != 0) ? value : 1;
	}

	/**
	 * Computes column 2 of a row as a percentage of column 3.
	 * Returns 0 if column 3 is zero.
	 *
	 * @param row the row index to access the matrix
	 * @return the computed percentage, or 0 if the denominator is 0
	 */
	public static int computeRatio(int row){
		int part;
		int whole;

		part = getMatrixValue(row, 2);
		if((whole = getMatrixValue(row, 3)) == 0){
			return (0);
		}

		// part*100 can overflow when part is large. Division truncates toward zero.
		return ((part*100)/whole);
	}

	/**
	 * Initializes the attributes 4, 5 and 6 of a slot from the stat table.
	 *
	 * @param row the slot index
	 */
	public static void initSlotStats(int row){
		int value;

		// The degree is the 5-bit field at bit 25 of column 0 in the matrix row.
		value = getStatValue((getMatrixValue(row, 0)>>25)&31, 2);
		GameLogic.setTableValue(row, 4, ((value<<16)&0xffff0000)|(value&0xffff));
		// Each attribute holds the same value in both halves, such as 2000, which reads as current
		// and maximum.
		GameLogic.setTableValue(row, 5, ((2000<<16)&0xffff0000)|(2000&0xffff));
		GameLogic.setTableValue(row, 6, ((2000<<16)&0xffff0000)|(2000&0xffff));
	}

	/**
	 * Releases the player slot nodes when active and refreshes both status displays.
	 */
	public static void refreshDisplay(){
		if(MainCanvas.dirtyScreen){
			// Both nodes are released before they are forgotten, so the -1 values never hide a
			// live node.
			GameUtil.freeIfLoaded(MainCanvas.ownSlotNode);
			GameUtil.freeIfLoaded(MainCanvas.otherSlotNode);
			MainCanvas.ownSlotNode = -1;
			MainCanvas.otherSlotNode = -1;
		}
		// Reset counters if the display list is empty.
		if(MainCanvas.displayList == null){
			GameLogic.resetCounters();
		}

		GameHelper.clearSoftKey(true);
		GameHelper.clearSoftKey(false);
		return;
	}

	/**
	 * Configures the own or the other player slot and creates its node.
	 *
	 * @param own whether this is the own slot
	 * @param kind slot kind (2 or 3 create a node)
	 * @param value slot value
	 */
	public static void setPlayerSlot(boolean own, int kind, int value){
		int posX;
		int posY;
		int node;

		if(own){
			GameScreen.setSlotField(0, 0, kind);
			GameScreen.setSlotField(0, 1, value);
			GameScreen.setSlotField(0, 4, 0);

			switch(kind){
				case 3: {
					node = GameUtils.placeIcon(value, 0, GameUtils.toSignedShort(MainCanvas.ownSlotPos>>16), GameUtils.toSignedShort(MainCanvas.ownSlotPos&0xffff), MainCanvas.ownSlotAnchor, false);
					GameUtils.setPriority(node, Integer.MAX_VALUE);

					// Node 89 is queued only here. The own slot with value 89 is the one
					// showResultScreen creates.
					if(value != 89){
						queueDrawEntry(node, 262152, 1);
					}
					GameScreen.setSlotField(0, 5, node);
					MainCanvas.ownSlotNode = node;
					break;
				}
				case 2: {
					GameScreen.measureText(1024, MainCanvas.leftSoftLabel);
					// The return value is dropped. This call has no effect, since getFontHeight
					// only reads.
					getFontHeight(1024);
					posX = GameUtils.toSignedShort(MainCanvas.ownSlotPos>>16);
					posY = GameUtils.toSignedShort(MainCanvas.ownSlotPos&0xffff);
					node = GameLogic.drawTextLine(MainCanvas.leftSoftLabel, value, 0, posX, posY, MainCanvas.ownSlotAnchor, false);
					GameUtils.setPriority(node, Integer.MAX_VALUE);

					queueDrawEntry(node, 262152, 1);
					GameScreen.setSlotField(0, 5, node);
					MainCanvas.ownSlotNode = node;
					break;
				}
			}
			return;
		} else{
			GameScreen.setSlotField(1, 0, kind);
			GameScreen.setSlotField(1, 1, value);
			GameScreen.setSlotField(1, 4, 0);

			switch(kind){
				case 3: {
					node = GameUtils.placeIcon(value, 0, GameUtils.toSignedShort(MainCanvas.otherSlotPos>>16), GameUtils.toSignedShort(MainCanvas.otherSlotPos&0xffff), MainCanvas.otherSlotAnchor, false);
					GameUtils.setPriority(node, Integer.MAX_VALUE);
					queueDrawEntry(node, 13, 1);
					GameScreen.setSlotField(1, 5, node);
					MainCanvas.otherSlotNode = node;
					break;
				}
				case 2: {
					// This other-slot branch measures leftSoftLabel but then draws rightSoftLabel.
					GameScreen.measureText(1024, MainCanvas.leftSoftLabel);
					getFontHeight(1024);
					posX = GameUtils.toSignedShort(MainCanvas.otherSlotPos>>16);
					posY = GameUtils.toSignedShort(MainCanvas.otherSlotPos&0xffff);
					node = GameLogic.drawTextLine(MainCanvas.rightSoftLabel, value, 0, posX, posY, MainCanvas.otherSlotAnchor, false);
					GameUtils.setPriority(node, Integer.MAX_VALUE);
					queueDrawEntry(node, 13, 1);
					GameScreen.setSlotField(1, 5, node);
					MainCanvas.otherSlotNode = node;
					break;
				}
			}
		}
		return;
	}

	/**
	 * Releases the active node, the own and other nodes and every other root child,
	 * then refreshes the display and the HUD.
	 */
	public static void clearPlayback(){
		// dialogNode is checked for ownership only and not for -1, so it relies on isOwnedBy
		// accepting -1.
		if(GameUtils.isOwnedBy(MainCanvas.dialogNode)){
			GameEngine.scheduleRemoval(MainCanvas.dialogNode);
		}
		if((MainCanvas.ownSlotNode != -1) && GameUtils.isOwnedBy(MainCanvas.ownSlotNode)){
			GameHelper.setSoftKeyVisible(MainCanvas.ownSlotNode, true);
		}
		if(MainCanvas.otherSlotNode != -1){
			GameHelper.setSoftKeyVisible(MainCanvas.otherSlotNode, true);
		}
		int i = 0;
		// The root's children are walked the same way as in updateLayout, with a modulo read that
		// keeps the last step in range.
		int nextChildId = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[0] : -1;
		while(i < MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount){
			// Skip the nodes handled above
			if(!((nextChildId == MainCanvas.ownSlotNode) || (nextChildId == MainCanvas.otherSlotNode) || (nextChildId == MainCanvas.dialogNode))){
				GameHelper.setSoftKeyVisible(nextChildId, true);
			}
			int[] childIds = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds;
			i++;
			nextChildId = childIds[i % MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount];
		}
		MainCanvas.dialogNode = -1;
		MainCanvas.playbackActive = false;
		refreshDisplay();
		// The HUD is laid out again for the screen on top of the stack.
		if(MainCanvas.hudEnabled && (!MainCanvas.hudSuppressed)){
			// With the stack disabled or empty, screen 0 is laid out.
			GameUtils.openMenuScreen((MainCanvas.selectionValid && MainCanvas.pageStackTop >= 0 ? MainCanvas.pageStack[MainCanvas.pageStackTop] : 0));
			MainCanvas.hudMode = 1;
		}
		return;
	}

	/**
	 * Creates the boxes of the four buttons.
	 */
	public static void initButtons(){
		for(int i = 0; i < 4; i++){
			// The buttons sit 26 pixels apart, from y=37 down to y=115.
			GameLogic.setRect(i, 18, 45+(i*26)-8, 98, 17); // x, y, and size
		}
		return;
	}

	/**
	 * Adjusts the current cursor position based on the specified direction.
	 *
	 * @param delta the direction to move the cursor (positive for down, negative for up)
	 */
	public static void moveCursor(int delta){
		int position;
		int maxPos;

		// Calculate the potential new cursor position.
		position = MainCanvas.selectedLevel+delta;
		maxPos = 0;
		// Determine the maximum valid position based on the current screen.
		if(MainCanvas.screenId == 8){
			// Only screen 8 allows any movement. Every other screen keeps maxPos at 0, so the
			// cursor stays at 0.
			maxPos = MainCanvas.saveData[9];
		}

		// Validate and update the cursor position.
		if((position >= 0) && (position <= maxPos)){
			// Positions of 25 or more are refused even when save data allows them.
			if(position < 25){
				MainCanvas.selectedLevel = position;

				if(MainCanvas.selectedLevel < MainCanvas.firstVisibleRow){
					MainCanvas.firstVisibleRow = MainCanvas.selectedLevel;
				} else if(MainCanvas.selectedLevel >= (MainCanvas.firstVisibleRow+4)){
					// The view is four rows high. For example, cursor 6 with top 2 moves the top
					// to 3.
					MainCanvas.firstVisibleRow = MainCanvas.selectedLevel-4+1;
				}
			}
		}
		return;
	}

	/**
	 * Builds the result screen for the specified level and rank.
	 *
	 * @param level the level number to display
	 * @param rank the rank number to display
	 */
	public static void showResultScreen(int level, int rank){
		int i;
		int labelWidth;
		final int MAX_LEVELS = 3;

		// A second call lays the forms out again before rebuilding.
		if(MainCanvas.resultShown){
			GameLogic.freeCardButtons();
		}

		// Update all root nodes.
		i = 0;
		int nextChildId = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount > 0 ? MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds[0] : -1;
		while(i < MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount){
			GameHelper.setSoftKeyVisible(nextChildId, false);
			GameUtils.setOrClearFlags(nextChildId, 128, false);
			int[] childIds = MainCanvas.uiNodes[GameHelper.mapIndex(0)].childIds;
			i++;
			nextChildId = childIds[i % MainCanvas.uiNodes[GameHelper.mapIndex(0)].childCount];
		}

		// Measure the button labels.
		if(level <= MAX_LEVELS){
			if(rank == 0){
				GameScreen.measureTextSimple(MainCanvas.texts[48]);
			} else if(rank == 5){
				GameScreen.measureTextSimple(MainCanvas.texts[47]);
			} else{
				GameScreen.measureTextSimple(MainCanvas.texts[47]);
				GameScreen.measureTextSimple(MainCanvas.texts[50]);
			}
		}
		MainCanvas.resultLevel = level;
		MainCanvas.resultRank = rank;

		// Update text display
		if(level <= MAX_LEVELS){
			int bottomBarPadding = 56;
			int contentWidth = 66;
			String titleText;
			String textContent;

			int contentHeight = 0;
			titleText = GameLogic.replacePlaceholder(MainCanvas.texts[128], MainCanvas.texts[114+level], 1);

			contentHeight+= GameScreen.wrapLines(1025, titleText, 0, 0, contentWidth, 0, true, false);
			contentHeight+= bottomBarPadding;

			// This is 5 per rank plus 5 more at rank 5 or above. For example, rank 3 gives 15 and
			// rank 5 gives 30.
			int amount = (rank*5)+(5*(rank/5));
			if(amount != 0){
				textContent = GameLogic.replacePlaceholder(MainCanvas.texts[125], GameLogic.replacePlaceholder(MainCanvas.texts[80], amount+"", 1), 1);
				contentHeight+= GameScreen.wrapLines(0, textContent, 0, contentHeight, contentWidth, 0, true, false);
			}

			if(rank < 5){
				contentHeight+= getFontHeight(0);
			}
		}

		// Add buttons based on rank and position them around the centre.
		if(level <= MAX_LEVELS){
			if(rank == 0){
				labelWidth = GameScreen.measureTextSimple(MainCanvas.texts[48]);
				// The button is centred on x=64 using half the label width.
				MainCanvas.buyButton = GameUtils.createLabeledNode(78, 0, "", (64-(labelWidth>>1)), 103, labelWidth, 16);
				GameUtils.setPriority(MainCanvas.buyButton, 100);
				int price = getPriceValue(level, rank+1);
				// The button is disabled when the amount read with getSlotValue(4) is below the next
				// rank's price.
				if(GameUtils.getSlotValue(4) < price){
					GameHelper.setSoftKeyVisible(MainCanvas.buyButton, false);
				} else{
					GameScreen.setCursor(MainCanvas.buyButton);
				}
				MainCanvas.cardAmount = price;
			} else if(rank == 5){
				labelWidth = GameScreen.measureTextSimple(MainCanvas.texts[47]);
				MainCanvas.okButton = GameUtils.createLabeledNode(80, 0, "", (64-(labelWidth>>1)), 103, labelWidth, 16);
				GameUtils.setPriority(MainCanvas.okButton, 100);
				GameScreen.setCursor(MainCanvas.okButton);
			} else{
				labelWidth = GameScreen.measureTextSimple(MainCanvas.texts[47]);
				int secondWidth = GameScreen.measureTextSimple(MainCanvas.texts[50]);
				int totalWidth = labelWidth+secondWidth+3;

				// Two buttons side by side, centred together.
				MainCanvas.okButton = GameUtils.createLabeledNode(80, 0, "", (64+(totalWidth>>1))-labelWidth, 103, labelWidth, 16);
				GameUtils.setPriority(MainCanvas.okButton, 100);
				MainCanvas.secondButton = GameUtils.createLabeledNode(79, 0, "", (64-(totalWidth>>1)), 103, secondWidth, 16);
				GameUtils.setPriority(MainCanvas.secondButton, 100);
				int price = getPriceValue(level, rank+1);
				if(GameUtils.getSlotValue(4) < price){
					GameHelper.setSoftKeyVisible(MainCanvas.secondButton, false);
				}
				MainCanvas.cardAmount = price;
				GameScreen.setCursor(MainCanvas.okButton);
			}
			MainCanvas.resultShown = true;
			GameScreen.setPendingCommand(-1, true);
		}
		refreshDisplay();
		// The other slot is created before the own slot, so the own node is queued last.
		setPlayerSlot(false, 3, 82);
		setPlayerSlot(true, 3, 89);
		GameLogic.setFlagBit(0, false);
	}

	/**
	 * Reads the price for a level and rank from the price table.
	 *
	 * @param level the level index
	 * @param rank the rank (1-5)
	 * @return the price, or 0 if rank is 0 or the level is above 3
	 */
	public static int getPriceValue(int level, int rank){
		if (level <= 3) {
			if (rank == 0) {
				return 0;
			}
			// Prices are stored in hundreds. Each level has 5 ranks, and level 0 rank 1 reads
			// index 0.
			return (MainCanvas.priceTable[(level * 5) + (rank-1)] * 100);
		}
			return 0;
	}

	/**
	 * Retrieves an upgrade table value for a category and level.
	 *
	 * @param category the category, or -1
	 * @param level the level, starting at 1
	 * @return the table value, or 0 if invalid
	 */
	public static int getTierDuration(int category, byte level){
		if((category == -1) || (level <= 0)){
			return (0);
		}

		// The upgrade table holds 3 ints per row, and column 2 is returned. Row =
		// getTierOffset(category)+level-1.
		return ((MainCanvas.levelThresholds[3*((GameLogic.getTierOffset(category)+(level-1)))+2]));
	}

	/**
	 * Draws a slot without highlighting.
	 * Delegates to drawSlotFull with highlighted=false.
	 *
	 * @param slotType type of slot
	 * @param level level of the slot
	 * @param mode drawing mode
	 * @param slotData slot-specific data
	 * @param selectedItem selection value
	 * @param markerValue value passed to the marker
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param isLocked whether an empty slot is drawn
	 */
	public static void drawSlot(int slotType, byte level, int mode, int slotData, int selectedItem, int markerValue, int x, int y, boolean isLocked){
		GameUtil.drawSlotFull(slotType, level, mode, slotData, selectedItem, markerValue, x, y, isLocked, false);
		return;
	}

	/**
	 * Draws a slot with highlighting option.
	 * Handles different slot types and highlight effects.
	 *
	 * @param slotType type of slot
	 * @param level level of the slot
	 * @param mode drawing mode (0 draws the slot data, 1 the selection)
	 * @param slotData slot-specific data
	 * @param selectedItem selection value
	 * @param markerValue value passed to the marker
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param isLocked whether an empty slot is drawn
	 * @param highlighted highlight status
	 */
	public static void drawSlotFull(int slotType, byte level, int mode, int slotData, int selectedItem, int markerValue, int x, int y, boolean isLocked, boolean highlighted){
		int showMarker;

		showMarker = 0;
		// && binds before ||, so the marker shows for an empty locked slot or for any highlighted
		// slot. An empty locked slot is drawn as level 1.
		if((level == 0) && isLocked || highlighted){
			if((level == 0) && isLocked){
				level++;
			}
			showMarker = 1;
		}
		if(slotType == 1){
			if((level != 0) || isLocked){
				GameLogic.drawSlotBadge(level, mode, slotData, selectedItem, markerValue, x, y);
				if(showMarker != 0){
					GameScreen.drawSprite(70, x+19, y+18, 40, 0);
				}
			}
		} else if(slotType == 2){
			if((level != 0) || isLocked){
				GameScreen.drawSprite(248+(level-1), x, y, 20, 0);
				int pipY = y+5;
				int pipX = x+8;
				// One pip per level above the first
				if(level > 1){
					// The pips are centred on pipX at 5-pixel spacing. For example, level 3 starts
					// 5 pixels left of pipX.
					int startX = pipX-(level-1)*5/2;
					for(int i = 0; i < level-1; i++){
						GameScreen.drawSprite(47, startX+i*5, pipY, 36, 0);
					}
				}
				int selectedIndex = 0;
				if(selectedItem != 0){
					selectedIndex = GameHelper.extractLevel(selectedItem, (selectedItem>>24)&0xf);
				}
				int selectedX = 0;
				int selectedY = 0;
				for(int i = 0; i < 4; i++){
					// optionsMid is read without a check. A 0 entry picks frame 251.
					int frame = 252+MainCanvas.optionsMid[i]-1;
					int offsetX = 0;
					int offsetY = 0;
					int partIndex = 0;
					switch(i){
						case 0:
							offsetX = 2;
							offsetY = 7;
							partIndex = 1;
							break;
						case 1:
							offsetX = 6;
							offsetY = 9;
							partIndex = 0;
							break;
						case 2:
							offsetX = 10;
							offsetY = 9;
							partIndex = 3;
							break;
						case 3:
							offsetX = 13;
							offsetY = 7;
							partIndex = 2;
							break;
						default:
							break;
					}
					int partX = x+offsetX;
					int partY = y+offsetY;
					// partIndex+1 must match the index from extractLevel, so part 0 matches index
					// 1.
					if(mode == 1 && selectedIndex == partIndex+1){
						selectedX = partX;
						selectedY = partY;
					}
					GameScreen.drawSprite(frame, partX, partY, 3, 0);
				}
				if(mode == 1){
					GameUtils.drawCursorIcon(selectedX, selectedY);
				}
				if(mode == 0){
					if(slotData != 0 && GameLogic.isKindOne(slotData)){
						GameEngine.drawIconAt(slotData, x+8, y+5);
					}
				} else if(mode == 1){
					GameUtils.drawCircleMarker(x+8, y+5, markerValue);
				}
				MainCanvas.paintGraphics.setColor(0);
				if(showMarker != 0){
					GameScreen.drawSprite(70, x+17, y+14, 40, 0);
				}
			}
		} else if(slotType == 3){
			int frame = 256;
			if(MainCanvas.gaugeVisible){
				// The gauge holds current and maximum in its two halves. A maximum of 0 throws on
				// division.
				int percent = 100*GameUtils.toSignedShort(MainCanvas.gaugeValue>>16)/GameUtils.toSignedShort(MainCanvas.gaugeValue&0xffff);
				// (percent/34)&1 is 1 only for 34 to 67 percent, so frames 257 and 258 alternate
				// across the ranges.
				frame = 256+(1+((percent/34)&1));
			}
			GameScreen.drawSprite(frame, x, y, 20, 0);
		} else if(slotType == 4){
			if((level != 0) || isLocked){
				GameScreen.drawSprite(259+(level-1), x, y, 20, 0);
				int pipY = y+14;
				int pipX = x+11;
				if(level > 1){
					int startX = pipX-(level-1)*5/2;
					for(int i = 0; i < level-1; i++){
						GameScreen.drawSprite(47, startX+i*5, pipY, 36, 0);
					}
				}
				int selectedX = 0;
				int selectedY = 0;
				for(int i = 0; i < 3; i++){
					int frame = i+262;
					// Part 0 needs level 2, part 2 needs level 3
					if((i != 0 || level >= 2) && (i != 2 || level >= 3)){
						int offsetX = 0;
						int offsetY = 0;
						switch(i){
							case 0:
								offsetX = 2;
								offsetY = 1;
								break;
							case 1:
								offsetX = 1;
								offsetY = 5;
								break;
							case 2:
								offsetX = 1;
								offsetY = 10;
								break;
							default:
								break;
						}
						int partX = x+offsetX+(GameEngine.frameWidth(frame)>>1);
						int partY = y+offsetY+(GameEngine.frameHeight(frame)>>1);
						if(mode == 1 && selectedItem == (0x30000000|(i+1))){
							selectedX = partX;
							selectedY = partY;
						}
						GameScreen.drawSprite(frame, partX, partY, 3, 0);
					}
				}
				if(mode == 1){
					GameUtils.drawCursorIcon(selectedX, selectedY);
				}
				if(mode == 0){
					if(slotData != 0){
						GameScreen.drawRoutedSprite(slotData, x+11, y+14);
					}
				} else if(mode == 1){
					GameUtils.drawCircleMarker(x+11, y+14, markerValue);
				}
				MainCanvas.paintGraphics.setColor(0);
				if(showMarker != 0){
					GameScreen.drawSprite(70, x+16, y+16, 40, 0);
				}
			}
		} else if(slotType != 5 && slotType != 6){
			if(slotType == 7){
				if((level != 0) || isLocked){
					GameScreen.drawSprite(96+(level-1), x, y, 20, 0);
					if(level > 1){
						for(int i = 0; i < level-1; i++){
							GameScreen.drawSprite(47, x+i*5, y, 20, 0);
						}
					}
					int entry = MainCanvas.stationRecords[100];
					if(mode == 0){
						if(slotData != 0){
							int iconX = x+(GameScreen.getTileValue(entry, 2)>>1);
							int iconY = y+9;
							GameScreen.drawSprite(100+2*(level-1), iconX, y+5, 17, 0);
							GameScreen.drawSprite(95, x+3, y, 20, 0);
							GameUtils.drawRankMarks(slotData, iconX, iconY);
						}
					} else if(mode == 1){
						GameUtils.drawCircleMarker(x+(GameScreen.getTileValue(entry, 2)>>1), y+(GameScreen.getTileValue(entry, 3)>>1), markerValue);
					}
					if(showMarker != 0){
						GameScreen.drawSprite(70, x+12, y+8, 10, 0);
					}
				}
			} else if(slotType == 8){
				if(level != 0){
					int savedX = MainCanvas.clipX;
					int savedY = MainCanvas.clipY;
					int savedWidth = MainCanvas.clipWidth;
					int savedHeight = MainCanvas.clipHeight;
					int frame = 152+(level-1);
					// Clip the animation to the inside of the frame
					setClipRect(x+4, y+4, GameEngine.frameWidth(frame)-8, GameEngine.frameHeight(frame)-8);
					int offsetX = 0;
					int offsetY = 0;
					switch(level){
						case 1:
							offsetX = 0;
							offsetY = 1;
							break;
						case 2:
							offsetX = 1;
							offsetY = 1;
							break;
						case 3:
							offsetX = 1;
							offsetY = 1;
							break;
						default:
							break;
					}
					if(mode == 1){
						switch(slotData){
							case 1:
								// currentTime>>8 advances once every 256 time units, so the animation
								// steps at that rate and wraps at its frame count.
								frame = 163+(MainCanvas.currentTime>>8)%14;
								break;
							case 2:
								frame = 188+(MainCanvas.currentTime>>8)%12;
								break;
							case 3:
								frame = 200+(MainCanvas.currentTime>>8)%15;
								break;
							case 4:
								frame = 177+(MainCanvas.currentTime>>8)%11;
								break;
							default:
								break;
						}
						GameScreen.drawSprite(frame, x+offsetX, y+offsetY, 20, 0);
					} else{
						GameScreen.drawSprite(159+(MainCanvas.currentTime>>8)%4, x+offsetX, y+offsetY, 20, 0);
					}
					setClipRect(savedX, savedY, savedWidth, savedHeight);
					GameScreen.drawSprite(152+(level-1), x, y, 20, 0);
				}
			} else if(slotType == 9){
				if(level != 0){
					// The shake applies when flag 3 is clear and the low 5 bits of the 8-bit field
					// at bit 6 are zero.
					int shaking = !GameLogic.isNullEntry(3) && (((getMatrixValue(3, 0)>>6)&0xff)&0x1f) == 0 ? 1 : 0;
					GameScreen.drawSprite(91, x, y+3, 20, 0);
					if(shaking != 0){
						// Each axis moves by -1 or +1 at random.
						x+= ((GameEngine.randomNonNegative()%2)<<1)-1;
						y+= ((GameEngine.randomNonNegative()%2)<<1)-1;
					}
					GameScreen.drawSprite(90, x, y, 20, 0);
					if(shaking != 0 && ((MainCanvas.currentTime>>9)&1) == 1){
						GameScreen.drawSprite(92, x+2, y+1, 20, 0);
					}
					if(showMarker != 0){
						GameScreen.drawSprite(70, x+5, y+9, 10, 0);
					}
				}
			} else if(slotType == 10 && level != 0){
				if(level == 2){
					// min(155, 128) is always 128, so this left panel edge is 0.
					int markX = 64-(min(155, 128)>>1)+5+20;
					int markY = MainCanvas.panelTop+47-5+13;
					if(MainCanvas.tiltMode == 12 || MainCanvas.tiltMode == 13){
						markY = adjustForTilt(markY);
					}
					GameScreen.drawSprite(281, markX, markY, 40, 0);
					if(showMarker != 0){
						GameScreen.drawSprite(70, markX, markY, 40, 0);
					}
				} else if(level == 3){
					GameUtils.drawTiledArea(284, 64-(min(155, 128)>>1)+10, MainCanvas.panelTop+47-3, 7, 18);
					GameScreen.drawSprite(283, 64-(min(155, 128)>>1), MainCanvas.panelTop+47-3, 20, 0);
					GameScreen.drawSprite(283, 64-(min(155, 128)>>1)+27, MainCanvas.panelTop+47-3, 24, 4);
				}
				if(level >= 1){
					if(level == 3){
						int rightX = x+13;
						int iconY = y+18;
						int item = MainCanvas.stationRecords[135];
						int centerX = (x+rightX)>>1;
						if(item != 0){
							if(GameLogic.isKindOne(item)){
								GameEngine.drawIconStack(item, centerX, iconY, 75);
							} else{
								GameScreen.drawRoutedSprite(item, centerX, iconY);
							}
						}
					} else{
						int markX = x-2+12;
						int markY = y+6+10;
						if(level == 1){
							if(MainCanvas.tiltMode == 12 || MainCanvas.tiltMode == 13){
								markY = adjustForTilt(markY);
							}
							GameScreen.drawSprite(280, markX, markY, 40, 0);
							if(showMarker != 0){
								GameScreen.drawSprite(70, markX, markY, 40, 0);
							}
						}
						int item = MainCanvas.stationRecords[135];
						int centerX = (x-2+markX)>>1;
						int iconY = y+6+5;
						if(item != 0){
							GameScreen.drawRoutedSprite(item, centerX, iconY);
						}
					}
				}
				if(level >= 2){
					if(level == 3){
						int rightX = x+13+13;
						int iconY = y+18;
						int item = MainCanvas.stationRecords[146];
						int centerX = (x+13+rightX)>>1;
						if(item != 0){
							if(GameLogic.isKindOne(item)){
								GameEngine.drawIconStack(item, centerX, iconY, 75);
							} else{
								GameScreen.drawRoutedSprite(item, centerX, iconY);
							}
						}
					} else{
						int rightX = x+7+12;
						int item = MainCanvas.stationRecords[146];
						int centerX = (x+7+rightX)>>1;
						if(item != 0){
							GameScreen.drawRoutedSprite(item, centerX, y+3+5);
						}
					}
				}
				if(level == 3){
					int markX = 64-(min(155, 128)>>1)+27;
					GameUtils.drawTiledArea(286, 64-(min(155, 128)>>1)+10, MainCanvas.panelTop+47-3, 7, 18);
					GameScreen.drawSprite(285, 64-(min(155, 128)>>1), MainCanvas.panelTop+47-3, 20, 0);
					GameScreen.drawSprite(285, 64-(min(155, 128)>>1)+27, MainCanvas.panelTop+47-3, 24, 4);
					if(showMarker != 0){
						GameScreen.drawSprite(70, markX, MainCanvas.panelTop+47-3, 24, 0);
					}
				}
			}
		} else if((level != 0) || isLocked){
			// Slot types 5 and 6
			GameScreen.drawSprite(268+(level-1), x, y, 20, 0);
			int pipY = y+6;
			int pipX = x+9;
			if(level > 1){
				int startX = pipX-(level-1)*5/2;
				for(int i = 0; i < level-1; i++){
					GameScreen.drawSprite(47, startX+i*5, pipY, 36, 0);
				}
			}
			int selectedIndex = 0;
			if(selectedItem != 0){
				selectedIndex = ((selectedItem>>21)&7)+1;
			}
			int selectedX = 0;
			int selectedY = 0;
			for(int i = 0; i < 4; i++){
				int part;
				// Parts are drawn starting with the last one
				if((part = (i+3)%4)+1 <= level){
					int frame;
					int partIndex;
					if(slotType == 5){
						frame = part+272;
						partIndex = part+1;
					} else{
						frame = part+276;
						// Type 6 parts are numbered 5 to 8, after the four type 5 parts.
						partIndex = part+4+1;
					}
					int offsetX = 0;
					int offsetY = 0;
					switch(part){
						case 0:
							offsetX = 1;
							offsetY = 6;
							break;
						case 1:
							offsetX = 6;
							offsetY = 8;
							break;
						case 2:
							offsetX = 12;
							offsetY = 8;
							break;
						case 3:
							offsetX = 17;
							offsetY = 5;
							break;
						default:
							break;
					}
					int partX = x+offsetX;
					int partY = y+offsetY;
					if(mode == 1 && selectedIndex == partIndex){
						selectedX = partX;
						selectedY = partY;
					}
					GameScreen.drawSprite(frame, partX, partY, 3, 0);
				}
			}
			if(mode == 1){
				GameUtils.drawCursorIcon(selectedX, selectedY);
			}
			if(mode == 0){
				if(slotData != 0 && GameLogic.isKindOne(slotData)){
					GameEngine.drawIconAt(slotData, x+9, y+6);
				}
			} else if(mode == 1){
				GameUtils.drawCircleMarker(x+9, y+6, markerValue);
			}
			MainCanvas.paintGraphics.setColor(0);
			if(showMarker != 0){
				GameScreen.drawSprite(70, x+17, y+17, 40, 0);
			}
		}
		MainCanvas.paintGraphics.setColor(0);
	}

	/**
	 * Sets the boxes 14 to 16 of the station at the left edge, by the level of upgrade 12.
	 */
	public static void layoutLeftStationBoxes(){
		byte level;

		level = MainCanvas.upgradeLevels[12];
		if(level <= 2){
			GameLogic.setRect(15, ((64-(min(155, 128)>>1))+5)-2, ((MainCanvas.panelTop+47)-5)+6, 12, 10);
			GameLogic.setRect(16, ((64-(min(155, 128)>>1))+5)+7, ((MainCanvas.panelTop+47)-5)+3, 12, 10);
			GameLogic.setRect(14, ((64-(min(155, 128)>>1))+5), ((MainCanvas.panelTop+47)-5), 20, 13);
		} else{
			GameLogic.setRect(15, ((64-(min(155, 128)>>1))), ((MainCanvas.panelTop+47)-3), 13, 18);
			GameLogic.setRect(16, ((64-(min(155, 128)>>1))+13), ((MainCanvas.panelTop+47)-3), 13, 18);
			GameLogic.setRect(14, ((64-(min(155, 128)>>1))), ((MainCanvas.panelTop+47)-3), 27, 18);
		}
	}

	/**
	 * Completes the task of a station whose timer has run out: takes the next one from its queue
	 * and applies a pending item selection for it.
	 *
	 * @param station the station record index
	 */
	public static void completeEntry(int station){
		int itemId;

		int slot;

		switch(station){
			case 0: {
				GameEngine.popQueue(0);
				break;
			}
			case 1: {
				GameEngine.popQueue(1);
				break;
			}
			case 2: {
				GameEngine.popQueue(2);
				break;
			}
			case 3: {
				GameEngine.popQueue(3);
				break;
			}
			case 4: {
				GameEngine.popQueue(4);
				break;
			}
			case 5: {
				GameEngine.popQueue(5);
				break;
			}
			case 6: {
				GameEngine.popQueue(6);
				break;
			}
			case 7: {
				GameEngine.popQueue(7);
				break;
			}
			case 8: {
				GameEngine.popQueue(8);
				break;
			}
			case 9: {
				GameEngine.popQueue(9);
				break;
			}
			case 10: {
				GameUtil.updateEntryFlag(10);
				GameEngine.popQueue(10);
				break;
			}
		}
		// Every station reads the item from word 1 of its record. The switch above only covers
		// stations 0 to 10.
		itemId = MainCanvas.stationRecords[station*11+1];
		// Apply the pending selection if it belongs to this station.
		if((MainCanvas.pendingItem == itemId) && MainCanvas.itemPending){
			slot = MainCanvas.pendingSlot;
			MainCanvas.pendingItem = -1;
			MainCanvas.pendingSlot = -1;
			GameScreen.handleSlotAction(itemId, slot);
			MainCanvas.selectionActive = false;
			MainCanvas.itemPending = false;
			updateHistory();
		}
	}

	/**
	 * Assigns one of the two stored entries to a slot with a chance based on progress.
	 *
	 * @param row entry index
	 */
	public static void pickRandomEntry(int row){
		int usableA;
		int hitChance;
		int entryA;
		int entryB;
		byte level;
		int candidate, picked;


		level = MainCanvas.upgradeLevels[12];

		if(level > 0){
			hitChance = (level*5)+15;
			// A degree of 1 in the row's field at bit 25 always hits.
			if(((getMatrixValue(row, 0)>>25)&0x1f) == 1){
				hitChance = 100;
			}

			if(level == 1){
				candidate = MainCanvas.stationRecords[135];
				// Only ids with an even length field are used.
				if((GameLogic.isKindOne(candidate)) && (((candidate>>24)&15)%2) == 0){
					usableA = candidate;
				} else{
					usableA = 0;
				}

				if((usableA != 0) && (GameEngine.randomNonNegative()%100 < hitChance)){
					GameLogic.setTableValue(row, 7, usableA);
				}
				return;
			}

			entryA = MainCanvas.stationRecords[135];
			entryB = MainCanvas.stationRecords[146];
			if((GameLogic.isKindOne(entryA)) && (((entryA>>24)&15)%2) == 0){
				usableA = entryA;
			} else{
				usableA = 0;
			}

			if((GameLogic.isKindOne(entryB)) && (((entryB>>24)&15)%2) == 0){
				candidate = entryB;
			} else{
				candidate = 0;
			}

			if(usableA != 0 && candidate != 0){
				picked = usableA;
				// Either entry is chosen, each half of the time.
				if(GameEngine.randomNonNegative()%100 < 50){
					picked = candidate;
				}

				if(GameEngine.randomNonNegative()%100 < hitChance){
					GameLogic.setTableValue(row, 7, picked);
				}
			} else if(usableA != 0){
				if(GameEngine.randomNonNegative()%100 < hitChance){
					GameLogic.setTableValue(row, 7, usableA);
				}
			} else{
				if(candidate != 0){
					if(GameEngine.randomNonNegative()%100 < hitChance){
						GameLogic.setTableValue(row, 7, candidate);
					}
				}
			}
		}
	}

	/**
	 * Updates the history of selected choices and raises the streak bonus after three equal choices.
	 */
	public static void updateHistory(){
		int maxBonus;

		// Shift history values
		MainCanvas.choiceHistory[0] = MainCanvas.choiceHistory[1];
		MainCanvas.choiceHistory[1] = MainCanvas.choiceHistory[2];
		MainCanvas.choiceHistory[2] = MainCanvas.currentChoice;

		maxBonus = 20000;
		if((MainCanvas.screenId == 3) || (MainCanvas.screenId == 5)){
			maxBonus = 8000;
		}
		// Three equal non-zero choices in a row start the streak at full value. Later repeats add
		// 33% up to the cap.
		if((MainCanvas.currentChoice != 0) && (MainCanvas.choiceHistory[0] == MainCanvas.choiceHistory[1]) && (MainCanvas.choiceHistory[1] == MainCanvas.choiceHistory[2])){
			if(MainCanvas.streakActive){
				MainCanvas.streakBonus+= maxBonus*33/100;
				if(MainCanvas.streakBonus > maxBonus){
					MainCanvas.streakBonus = maxBonus;
				}
			} else{
				MainCanvas.streakActive = true;
				MainCanvas.streakBonus = maxBonus;
			}
		}
		return;
	}

	/**
	 * Resets all item-related flags and selection indices to their default values.
	 */
	public static void resetSelection(){
		int j;

		MainCanvas.itemsActive = false;
		MainCanvas.selectionActive = false;
		MainCanvas.itemPending = false;
		MainCanvas.pendingItem = -1;
		MainCanvas.pendingSlot = -1;
		MainCanvas.selectionCount = 0;
		MainCanvas.selectedRow = -1;
		MainCanvas.selectedColumn = -1;
		MainCanvas.selectionState = 0;
		GameEngine.resetCounters();
		// With the queued walks dropped, the chef will hold just what he holds now.
		MainCanvas.carriedItem = MainCanvas.heldItem;

		// Entries 0 to 14 are refreshed, which needs entries to hold at least 15·11 ints.
		for(j = 0; j < 10+5; j++){
			GameUtil.updateEntryFlag(j);
		}
	}

	/**
	 * Starts the next queued task once the current target is done: the oldest queued slot and its
	 * value become the new target. A slot that gives no target is dropped and the next is tried.
	 */
	public static void startQueuedTarget(){
		int slot;
		int value;

		while((MainCanvas.targetSlot == -1) && (MainCanvas.queueSize != 0)){
			value = MainCanvas.queueValues[0];
			slot = GameUtils.dequeueEvent();
			GameLogic.moveCursorToSlot(slot, value);
		}
	}

	/**
	 * Displays a count in a message.
	 *
	 * @param value the count to show
	 */
	public static void showCount(int value){
		int y;
		String counterText;

		if(value != 0){
			y = 39+GameEngine.randomNonNegative()%10;

			counterText = GameLogic.replacePlaceholder(MainCanvas.texts[80], value+"", 1);

			GameHelper.addStatSlot(counterText, 1, 38+1, 160, y, 135, 1500, 1);
		}
	}

	/**
	 * Calculates an adjusted position based on the tilt value.
	 *
	 * @param position base value for adjustment
	 * @return adjusted value
	 */
	public static int adjustForTilt(int position){
		int start;
		int rawTiltRatio;
		int tiltRatio;

		if(MainCanvas.tiltValue != 0){
			start = position-120;
			// tiltValue packs a numerator in bits 12 to 23 and a denominator in bits 0 to 11,
			// giving a 16.16 ratio. A zero denominator throws.
			rawTiltRatio = ((MainCanvas.tiltValue>>12)&4095)*65536 /(MainCanvas.tiltValue&4095);
			tiltRatio = easeValue(rawTiltRatio);
			// Reflect values above 1 back down
			if(tiltRatio > 65536){
				// This reflects around 1. For example, 1.1 becomes 0.9.
				tiltRatio = tiltRatio-(2*(tiltRatio-65536));
			}
			// The result runs from base−120 at a ratio of 0 up to the base at a ratio of 1.
			position = start+((120*tiltRatio)>>16);
		}
		return (position);
	}

	/**
	 * Creates the boxes of the board and sets the stations' item ids.
	 */
	public static void layoutBoard(){
		int i;

		int x;
		int y;

		MainCanvas.menuDirty = false;

		// Column right of the slot row, centred in the remaining width.
		x = 64-(min(155, 128)>>1)+7+13+27+27+13+(64-(min(155, 128)>>1)+min(155, 128)-(64-(min(155, 128)>>1)+7+13+27+27+13))/2-9;
		y = MainCanvas.panelTop+22-18+18;
		GameLogic.setRect(0, x, y-18, 19, 18);
		GameLogic.setRect(3, x, y-12-18, 19, 18);
		GameLogic.setRect(4, x, y-24-18, 19, 18);

		// Swap boxes 3 and 4.
		if(MainCanvas.upgradeLevels[1] == 0 && MainCanvas.upgradeLevels[2] != 0){
			short tempX = GameScreen.getTileValue(3, 0);
			short tempY = GameScreen.getTileValue(3, 1);
			short tempWidth = GameScreen.getTileValue(3, 2);
			short tempHeight = GameScreen.getTileValue(3, 3);

			GameLogic.setRect(3, GameScreen.getTileValue(4, 0), GameScreen.getTileValue(4, 1), GameScreen.getTileValue(4, 2), GameScreen.getTileValue(4, 3));

			GameLogic.setRect(4, tempX, tempY, tempWidth, tempHeight);
		}

		GameLogic.setRect(1, 64-(min(155, 128)>>1)+27+2*(17*(min(155, 128)-27-10)/63), MainCanvas.panelTop+47-4, GameEngine.frameWidth(248), GameEngine.frameHeight(248));
		GameLogic.setRect(5, 64-(min(155, 128)>>1)+2, MainCanvas.panelTop+47-15, GameEngine.frameWidth(248), GameEngine.frameHeight(248));
		GameLogic.setRect(2, 64-(min(155, 128)>>1)+65, MainCanvas.panelTop+22-7, GameEngine.frameWidth(256), GameEngine.frameHeight(256));
		GameLogic.setRect(6, 64-(min(155, 128)>>1)+10, MainCanvas.panelTop+20, GameEngine.frameWidth(248), GameEngine.frameHeight(248));
		GameLogic.setRect(7, 64-(min(155, 128)>>1)+2, MainCanvas.panelTop+3, GameEngine.frameWidth(259), GameEngine.frameHeight(259));
		GameLogic.setRect(8, 64-(min(155, 128)>>1)+27, MainCanvas.panelTop+47-5, GameEngine.frameWidth(268), GameEngine.frameHeight(268));
		GameLogic.setRect(9, 64-(min(155, 128)>>1)+27+17*(min(155, 128)-27-10)/63, MainCanvas.panelTop+47-5, GameEngine.frameWidth(269), GameEngine.frameHeight(269));
		GameLogic.setRect(10, 64-(min(155, 128)>>1)+27+(min(155, 128)-27-10)-12*(min(155, 128)-27-10)/63, MainCanvas.panelTop+47-2, GameEngine.frameWidth(99), GameEngine.frameHeight(99)+5);
		GameLogic.setRect(11, 1, 1, GameEngine.frameWidth(154), GameEngine.frameHeight(154));
		GameLogic.setRect(13, 64-(min(155, 128)>>1)+min(155, 128)-10, MainCanvas.panelTop+47-3, 5, 9);
		GameLogic.setRect(17, GameUtils.toSignedShort(MainCanvas.arrowPos>>16)-6, GameUtils.toSignedShort(MainCanvas.arrowPos&0xffff)-3, 12, 7);

		layoutLeftStationBoxes();

		// Initialize menu entry values.
		MainCanvas.stationRecords[1] = 0;
		MainCanvas.stationRecords[12] = 3;
		MainCanvas.stationRecords[23] = 4;
		MainCanvas.stationRecords[34] = 1;
		MainCanvas.stationRecords[45] = 5;
		MainCanvas.stationRecords[56] = 6;
		MainCanvas.stationRecords[67] = 7;
		MainCanvas.stationRecords[78] = 8;
		MainCanvas.stationRecords[89] = 9;
		MainCanvas.stationRecords[100] = 10;
		MainCanvas.stationRecords[111] = 11;
		MainCanvas.stationRecords[122] = 13;
		MainCanvas.stationRecords[133] = 15;
		MainCanvas.stationRecords[144] = 16;

		// Override entry values from the save data.
		for(i = 0; i < 10; i++){
			// A stored -1 keeps the default id.
			if(MainCanvas.saveData[i+124] != -1){
				MainCanvas.stationRecords[(i*11)+1] = MainCanvas.saveData[i+124];
			}
		}
	}

	/**
	 * Resumes the game.
	 */
	public static void resumeGame(){
		GameUtils.initAll();
		refreshDisplay();
		// While the text is short of its last stop, the tree is initialised and refreshed a second
		// time. At the end the own slot is created with kind 1, which creates no node.
		if(MainCanvas.moreTextBelow){
			GameUtils.initAll();
			refreshDisplay();
		} else{
			setPlayerSlot(true, 1, 85);
		}
	}

	/**
	 * Pauses a running game when the phone hides it: the pause menu is opened once the phone shows
	 * the game again, as no menu page is built while paused.
	 */
	public static void pauseGame(){
		while(MainCanvas.paused && MainCanvas.gameThread != null){
			try{
				Thread.sleep(100L);
			} catch(Exception ignored){
			}
		}
		resetState();
	}
}
