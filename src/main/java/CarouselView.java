/*
 * Runs a horizontally scrolling carousel of ScrollMenu items, with optional wrap-around, an
 * optional second row that moves with the same scroll offset, and arrow indicators; all of its
 * state is static. initIndicator must create the arrows before setItems runs. setItemSize derives
 * startPos and wrapDistance from itemCount and gap, so it has to run after setItems. Key presses
 * reach slideLeft or slideRight through handleKey, and startScroll drives longer programmatic
 * moves. Each update advances scrollPos through updateScroll and moveScroll, wraps it across the
 * ends and recomputes currentIndex. The paint methods then draw from scrollPos.
 */
import javax.microedition.lcdui.Graphics;

public class CarouselView {
	/**
	 * Scroll speeds in pixels per second, since updateScroll and moveScroll scale them by
	 * delta/1000. They grow with canvas width relative to 400 but never drop below the minimum;
	 * for example, a 480-wide canvas gives 480, 600, 720 and 1800. They are computed once, when
	 * the class initializes.
	 */
	public static final int SIZE_SMALL = Math.max(GameCanvas.getCanvasWidth(), 400);
	public static final int SIZE_MEDIUM = Math.max(GameCanvas.getCanvasWidth() * 500 / 400, 500);
	public static final int SIZE_LARGE = Math.max(GameCanvas.getCanvasWidth() * 600 / 400, 600);
	public static final int SIZE_XLARGE = Math.max(GameCanvas.getCanvasWidth() * 1500 / 400, 1500);
	/**
	 * Current speed in pixels per second. Each slide, hold or release resets it to one of the
	 * SIZE_ values, and startScroll sets it to the caller's speed.
	 */
	private static int speed = SIZE_SMALL;
	private static int margin = 0;
	/**
	 * Target scrollPos of the running move. finishSlide copies it into scrollPos exactly, so
	 * intermediate steps may stop short of it.
	 */
	private static int snapPos = -1;
	/**
	 * Vertical target passed to approxDistance next to rowOffset, which the code here only ever
	 * sets to 0.
	 */
	private static int rowTarget = -1;
	private static boolean circular = false;
	private static boolean compact = false;
	/**
	 * Pixels between neighbouring items. It is 6 in compact mode and 0 otherwise, and it is added
	 * to itemSize in every position formula.
	 */
	private static int gap = 0;
	private static boolean overlayVisible = false;
	/**
	 * Arrow placement mode for paintArrows: 0 and 1 place the arrows at the frame tile's top or
	 * bottom corners, and 2 places them at the screen edges.
	 */
	private static int alignment = 0;
	private static int itemSize;
	private static int offsetY;
	private static int adjustX;
	private static int adjustY;
	private static int secondAdjustX;
	private static int secondAdjustY;
	private static int anchorPos;
	/**
	 * Boundary that updateScroll advances by half an item, then by whole items, to decide when to
	 * check for wrap-around during a move.
	 */
	private static int snapBase;
	/**
	 * Horizontal offset of the strip. Item n (1-based) is centred when scrollPos equals
	 * positionOf(n), so values run from 0 for the first item down to startPos for the last item,
	 * and briefly beyond either end while wrapping.
	 */
	private static int scrollPos = 0;
	private static int rowOffset = 0;
	private static int itemWidth;
	private static int itemHeight;
	private static int secondItemWidth;
	private static int secondItemHeight;
	/**
	 * Number of primary items; indices used elsewhere in this class are 1-based from 1 to
	 * itemCount.
	 */
	public static int itemCount;
	/**
	 * Index at which the current move started, used by moveScroll and tryStartSlide to recognise
	 * wrap moves.
	 */
	private static int lastIndex;
	public static int currentIndex;
	/**
	 * Index seen on the previous update. A change sets pendingSnap, which lets a held key switch
	 * into auto-advance.
	 */
	private static int lastSeenIndex;
	private static boolean animating;
	/**
	 * 0 is idle, 1 is a single key slide, 2 is holding or releasing after a hold, and 3 is a
	 * startScroll move.
	 */
	private static int state = 0;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean leftEnabled;
	private static boolean rightEnabled;
	/**
	 * 1 moves toward lower indices (scrollPos rises), 2 toward higher indices (scrollPos falls),
	 * and 0 means no move.
	 */
	private static int direction = 0;
	/**
	 * Hold timer in delta units. It starts at 300 on each key slide and counts down only while
	 * slideActive.
	 */
	private static int remainingTime;
	private static boolean slideActive;
	private static boolean autoAdvance;
	/**
	 * Set once the index changes during a slide. When the hold timer also runs out, update
	 * switches to auto-advance.
	 */
	private static boolean pendingSnap;
	/**
	 * positionOf(itemCount), the scrollPos of the last item.
	 */
	private static int startPos;
	/**
	 * Length of one full lap; adding or subtracting it moves scrollPos to the equivalent position
	 * past the other end.
	 */
	private static int wrapDistance;
	private static ScrollMenu[] primaryItems;
	private static ScrollMenu[] secondaryItems;
	/**
	 * Last on-screen position of each item, written only for items that passed the visibility test
	 * in the latest paint.
	 */
	private static int[] primaryXs;
	private static int[] primaryYs;
	private static int[] secondaryXs;
	private static int[] secondaryYs;
	private static TileCursor frame;
	private static TileCursor leftArrow;
	private static TileCursor rightArrow;
	/**
	 * Once initIndicator(3) sets this, later initIndicator calls do nothing and getPadding returns
	 * 0.
	 */
	private static boolean locked;
	private static boolean dragActive;
	private static boolean leftArrowFlash;
	private static boolean rightArrowFlash;
	/**
	 * True until the first half-item boundary after a move starts has been crossed. After that,
	 * updateScroll tracks whole-item boundaries.
	 */
	private static boolean snapPending;
	/**
	 * Number of speed-up bands scaleFlick uses near the start of a startScroll move; 0 disables
	 * the ramp.
	 */
	private static int flickBandCount;
	private static int bandCount;
	/**
	 * 0-based target item that startScroll applies after the move wraps. It is -1 when no wrap is
	 * expected.
	 */
	private static int wrapTarget;

	/**
	 * Returns 4 until indicators are locked by initIndicator(3), and 0 afterwards.
	 */
	public static int getPadding() {
		int padding = 0;
		if (!locked) {
			padding += 4;
		}
		return padding;
	}

	/**
	 * Modes 0 to 2 load the frame, left arrow and right arrow sprites, rewinding the arrows to
	 * their first frame. Mode 3 locks the indicators.
	 */
	public static void initIndicator(int mode) {
		if (!locked) {
			switch (mode) {
			case 0: {
				frame = new TileCursor(ImageCache.getSprite(196721));
				break;
			}
			case 1: {
				leftArrow = new TileCursor(ImageCache.getSprite(196731));
				leftArrow.rewind(0);
				break;
			}
			case 2: {
				rightArrow = new TileCursor(ImageCache.getSprite(196815));
				rightArrow.rewind(0);
				break;
			}
			case 3: {
				locked = true;
				break;
			}
			}
		}
	}

	/**
	 * Resets the carousel to item 1 with no scroll and no running move. The primary array must
	 * hold at least one item. The secondary array, if given, is indexed by currentIndex-1 and
	 * iterated up to itemCount, so it needs at least as many entries.
	 */
	public static void setItems(ScrollMenu[] items, ScrollMenu[] secondItems, boolean wrap, boolean compactValue, int alignValue) {
		primaryItems = items;
		secondaryItems = secondItems;
		if (primaryItems != null) {
			primaryXs = new int[primaryItems.length];
			primaryYs = new int[primaryItems.length];
		}
		if (secondaryItems != null) {
			secondaryXs = new int[secondaryItems.length];
			secondaryYs = new int[secondaryItems.length];
		}
		// The sizes of element 0 stand in for every item in the layout formulas.
		itemCount = primaryItems.length;
		itemWidth = primaryItems[0].getWidth();
		itemHeight = primaryItems[0].getHeight();
		if (secondaryItems != null) {
			secondItemWidth = secondaryItems[0].getWidth();
			secondItemHeight = secondaryItems[0].getHeight();
		}
		scrollPos = 0;
		rowOffset = 0;
		snapPos = scrollPos;
		rowTarget = rowOffset;
		currentIndex = 1;
		lastIndex = currentIndex;
		lastSeenIndex = currentIndex;
		circular = wrap;
		compact = compactValue;
		gap = 0;
		if (compact) {
			gap = 6;
		}
		alignment = alignValue;
		// Both arrows must already exist through initIndicator(1) and initIndicator(2).
		leftArrow.rewind(0);
		rightArrow.rewind(0);
		leftHeld = false;
		rightHeld = false;
		leftEnabled = true;
		rightEnabled = true;
		resetState();
	}

	/**
	 * Disposes every item and drops the arrays. Afterwards update and paintItems skip item work,
	 * but the arrows still animate and draw.
	 */
	public static void releaseItems() {
		if (primaryItems != null) {
			for (int index = 0; index < primaryItems.length; ++index) {
				primaryItems[index].dispose();
			}
			primaryItems = null;
		}
		if (secondaryItems != null) {
			for (int index = 0; index < secondaryItems.length; ++index) {
				secondaryItems[index].dispose();
			}
			secondaryItems = null;
		}
		if (primaryXs != null) {
			primaryXs = null;
		}
		if (primaryYs != null) {
			primaryYs = null;
		}
		if (secondaryXs != null) {
			secondaryXs = null;
		}
		if (secondaryYs != null) {
			secondaryYs = null;
		}
	}

	public static boolean isAnimating() {
		return animating;
	}

	/**
	 * Stops any move and returns to idle at small speed, leaving scrollPos where it is.
	 */
	public static void resetState() {
		animating = false;
		slideActive = false;
		autoAdvance = false;
		speed = SIZE_SMALL;
		state = 0;
		direction = 0;
	}

	/**
	 * Type 0 is a press and type 1 a release. A press starts a slide and blocks further slides in
	 * both directions until update sees neither key held. A release stops the hold timer.
	 */
	public static void handleKey(int keyCode, int type) {
		int action = GameCanvas.mapKeyCode(keyCode);
		if (type == 0) {
			switch (action) {
			case 52: {
				slideLeft();
				leftHeld = true;
				leftEnabled = false;
				rightEnabled = false;
				break;
			}
			case 54: {
				slideRight();
				rightHeld = true;
				leftEnabled = false;
				rightEnabled = false;
				break;
			}
			}
		} else if (type == 1) {
			switch (action) {
			case 52: {
				leftHeld = false;
				slideActive = false;
				// Releasing the key that drives an auto-advance stops the constant-speed scroll
				// and lets prepareRelease choose the nearest item to settle on.
				if (state == 2 && direction == 1) {
					autoAdvance = false;
					prepareRelease();
				}
				break;
			}
			case 54: {
				rightHeld = false;
				slideActive = false;
				if (state == 2 && direction == 2) {
					autoAdvance = false;
					prepareRelease();
				}
				break;
			}
			}
		}
	}

	/**
	 * Starts or retargets a move one item toward lower indices. It is ignored while
	 * auto-advancing, during a startScroll move, or while the direction is disabled after a press.
	 */
	public static void slideLeft() {
		if ((state == 0 || state == 1 || (state == 2 && !autoAdvance)) && leftEnabled) {
			boolean canSlide = true;
			// Without wrap-around, the first item is a hard stop.
			if (!circular && currentIndex == 1) {
				canSlide = false;
			}
			if (canSlide) {
				// During a running move the slide only happens if tryStartSlide finds a matching
				// case; otherwise the press is ignored.
				if (isAnimating()) {
					if (tryStartSlide(1)) {
						state = 1;
						direction = 1;
						animating = true;
						slideActive = true;
						remainingTime = 300;
						pendingSnap = false;
					}
				} else {
					state = 1;
					direction = 1;
					prepareSlide();
					animating = true;
					slideActive = true;
					remainingTime = 300;
					pendingSnap = false;
				}
			}
		}
	}

	/**
	 * Mirror of slideLeft toward higher indices, blocked at the last item when wrap-around is off.
	 */
	public static void slideRight() {
		if ((state == 0 || state == 1 || (state == 2 && !autoAdvance)) && rightEnabled) {
			boolean canSlide = true;
			if (!circular && currentIndex == itemCount) {
				canSlide = false;
			}
			if (canSlide) {
				if (isAnimating()) {
					if (tryStartSlide(2)) {
						state = 1;
						direction = 2;
						animating = true;
						slideActive = true;
						remainingTime = 300;
						pendingSnap = false;
					}
				} else {
					state = 1;
					direction = 2;
					prepareSlide();
					animating = true;
					slideActive = true;
					remainingTime = 300;
					pendingSnap = false;
				}
			}
		}
	}

	public static final int getState() {
		return state;
	}

	public static final int getDirection() {
		return direction;
	}

	/**
	 * For example, with 5 items, size 100 and gap 0, startPos is -400 and wrapDistance is 500.
	 */
	public static void setItemSize(int value) {
		itemSize = value;
		startPos = positionOf(itemCount);
		wrapDistance = itemCount * (itemSize + gap);
	}

	public static void setOffsetY(int value) {
		offsetY = value;
	}

	public static void setSecondItemSize(int value) {
		secondItemSize = value;
	}

	public static void setSecondOriginY(int value) {
		secondOriginY = value;
	}

	public static final int getScrollPos() {
		return scrollPos;
	}

	public static void setAdjustX(int value) {
		adjustX = value;
	}

	public static void setAdjustY(int value) {
		adjustY = value;
	}

	public static void setSecondAdjustX(int value) {
		secondAdjustX = value;
	}

	public static void setSecondAdjustY(int value) {
		secondAdjustY = value;
	}

	public static final void setWrapAround(boolean value) {
		circular = value;
	}

	public static int getStartPos() {
		return startPos;
	}

	public static int getWrapDistance() {
		return wrapDistance;
	}

	public static final void setLayout(int value) {
		alignment = value;
	}

	public static final void setOverlayVisible(boolean value) {
		overlayVisible = value;
	}

	/**
	 * Runs once per frame with the elapsed time. The order matters: the hold timer may switch to
	 * state 2, then scrollPos moves, then currentIndex is recomputed from the new scrollPos before
	 * the current item is updated.
	 */
	public static void update(int delta) {
		if (primaryItems != null) {
			// Directions are re-enabled only after both keys have been released, so holding one
			// key cannot start a second slide.
			if ((!leftEnabled || !rightEnabled) && !leftHeld && !rightHeld) {
				leftEnabled = true;
				rightEnabled = true;
			}
			if (isAnimating()) {
				// A key held for the full 300 units after the index has changed turns the slide
				// into constant-speed auto-advance at medium speed.
				if (slideActive && (remainingTime > 0 || pendingSnap)) {
					remainingTime -= delta;
					if (remainingTime <= 0 && pendingSnap) {
						slideActive = false;
						autoAdvance = true;
						state = 2;
						speed = SIZE_MEDIUM;
					}
				}
			}
			if (isAnimating()) {
				updateScroll(delta);
			}
			updateCurrentIndex();
			// currentIndex is always kept in 1..itemCount by computeIndex, so this stays within
			// the arrays.
			int idx = currentIndex - 1;
			if (primaryItems[idx].isVisible()) {
				primaryItems[idx].getItemBounds(delta);
			}
			if (secondaryItems != null && secondaryItems[idx].isVisible()) {
				secondaryItems[idx].getItemBounds(delta);
			}
		}
		if (overlayVisible) {
			updateArrows(delta);
		}
	}

	/**
	 * Any change of index since the last frame marks pendingSnap for the hold logic in update.
	 */
	private static void updateCurrentIndex() {
		currentIndex = computeIndex();
		if (lastSeenIndex != currentIndex) {
			pendingSnap = true;
		}
		lastSeenIndex = currentIndex;
	}

	/**
	 * Maps scrollPos to a 1-based index. While moving, it shifts by half a span so the index flips
	 * at the midpoint. For example, with span 100, scrollPos -160 while moving gives -210/100 = -2
	 * and index 3; when idle it gives index 2. Out-of-range results wrap to the other end.
	 */
	private static int computeIndex() {
		int span = itemSize + gap;
		int pos = scrollPos;
		if (direction == 1 || direction == 2) {
			pos -= span >> 1;
		}
		int idx = -(pos / span) + 1;
		if (idx > itemCount) {
			idx = 1;
		} else if (idx < 1) {
			idx = itemCount;
		}
		return idx;
	}

	/**
	 * Counts whole spans from scrollPos up to 0, minus one. It returns -1 for scrollPos of 0 or
	 * above, and itemCount-1 once scrollPos is more than itemCount-1 spans below 0, i.e. past the
	 * last item.
	 */
	private static int countWrapped() {
		int span = itemSize + gap;
		int count = -1;
		for (int pos = scrollPos; pos < 0; pos += span) {
			++count;
		}
		return count;
	}

	public static void setDragging(boolean dragging, boolean rewind) {
		if (dragging) {
			dragActive = true;
		} else {
			dragActive = false;
		}
		if (rewind) {
			leftArrow.rewind(0);
			rightArrow.rewind(0);
		}
	}

	public static boolean isDragging() {
		return dragActive;
	}

	/**
	 * While dragging, each arrow animates until frame 4 and then holds there, and its flash flag
	 * follows ChallengeScreen.isGameFlagI every frame. Otherwise the arrows keep animating.
	 */
	private static void updateArrows(int delta) {
		leftArrowFlash = false;
		rightArrowFlash = false;
		if (dragActive) {
			if (leftArrow != null) {
				if (leftArrow.getIndex() == 4) {
					if (ChallengeScreen.isGameFlagI()) {
						leftArrowFlash = true;
					}
				} else {
					leftArrow.advance(delta);
				}
			}
			if (rightArrow != null) {
				if (rightArrow.getIndex() == 4) {
					if (ChallengeScreen.isGameFlagI()) {
						rightArrowFlash = true;
					}
				} else {
					rightArrow.advance(delta);
				}
			}
		} else {
			if (leftArrow != null) {
				leftArrow.advance(delta);
			}
			if (rightArrow != null) {
				rightArrow.advance(delta);
			}
		}
	}

	/**
	 * States 1 and 3, and state 2 after release, ease toward snapPos through moveScroll.
	 * Auto-advance moves at a constant speed. When scrollPos crosses past either end, the branches
	 * below shift both scrollPos and snapBase by a lap and move the target so it lies inside the
	 * range.
	 */
	private static final void updateScroll(int delta) {
		boolean slideDone = false;
		if (state == 1 || state == 3) {
			slideDone = moveScroll(delta);
		} else if (state == 2) {
			if (autoAdvance) {
				// For example, speed 500 and delta 40 give a 20-pixel step.
				int step = speed * delta / 1000;
				switch (direction) {
				case 1: {
					scrollPos += step;
					break;
				}
				case 2: {
					scrollPos -= step;
					break;
				}
				}
			} else {
				slideDone = moveScroll(delta);
			}
		}
		if (slideDone) {
			finishSlide();
		} else if (state == 1) {
			// Only the first half-item crossing is checked in state 1, because a single slide
			// covers just one item.
			if (snapPending) {
				switch (direction) {
				case 1: {
					if (scrollPos >= snapBase + (itemSize >> 1)) {
						snapBase += itemSize >> 1;
						// Crossing above 0 jumps to the far end by one lap. The target becomes the
						// last item unless it is already the extended item itemCount-1 target set
						// by tryStartSlide.
						if (countWrapped() == -1) {
							scrollPos -= wrapDistance;
							snapBase -= wrapDistance;
							if (snapPos != positionOf(itemCount - 1)) {
								snapPos = -(itemCount - 1) * (itemSize + gap);
							}
						}
						snapPending = false;
					}
					break;
				}
				case 2: {
					if (scrollPos <= snapBase - (itemSize >> 1)) {
						snapBase -= itemSize >> 1;
						// Crossing below the last item jumps back by one lap; the target becomes
						// the first item unless it is already item 2.
						if (countWrapped() == itemCount - 1) {
							scrollPos = wrapDistance + scrollPos;
							snapBase = wrapDistance + snapBase;
							if (snapPos != positionOf(2)) {
								snapPos = 0 * (itemSize + gap);
							}
						}
						snapPending = false;
					}
					break;
				}
				}
			}
		} else if (state == 2) {
			switch (direction) {
			case 1: {
				if (snapPending) {
					if (scrollPos >= snapBase + (itemSize >> 1)) {
						snapBase += itemSize >> 1;
						if (countWrapped() == -1) {
							scrollPos -= wrapDistance;
							snapBase -= wrapDistance;
							if (!autoAdvance) {
								snapPos = -(itemCount - 1) * (itemSize + gap);
							}
						}
						snapPending = false;
					}
				} else if (scrollPos >= snapBase + itemSize) {
					snapBase += itemSize;
					if (countWrapped() == -1) {
						scrollPos -= wrapDistance;
						snapBase -= wrapDistance;
						if (!autoAdvance) {
							snapPos = -(itemCount - 1) * (itemSize + gap);
						}
					}
				}
				break;
			}
			case 2: {
				if (snapPending) {
					if (scrollPos <= snapBase - (itemSize >> 1)) {
						snapBase -= itemSize >> 1;
						if (countWrapped() == itemCount - 1) {
							scrollPos = wrapDistance + scrollPos;
							snapBase = wrapDistance + snapBase;
							if (!autoAdvance) {
								snapPos = 0 * (itemSize + gap);
							}
						}
						snapPending = false;
					}
				} else if (scrollPos <= snapBase - itemSize) {
					snapBase -= itemSize;
					if (countWrapped() == itemCount - 1) {
						scrollPos = wrapDistance + scrollPos;
						snapBase = wrapDistance + snapBase;
						if (!autoAdvance) {
							snapPos = 0 * (itemSize + gap);
						}
					}
				}
				break;
			}
			}
		} else if (state == 3) {
			switch (direction) {
			case 1: {
				if (snapPending) {
					if (scrollPos >= snapBase + (itemSize >> 1)) {
						snapBase += itemSize >> 1;
						if (countWrapped() == -1) {
							scrollPos -= wrapDistance;
							snapBase -= wrapDistance;
							// A startScroll move that wraps lands on the item stored in
							// wrapTarget.
							if (wrapTarget > 0) {
								snapPos = -wrapTarget * (itemSize + gap);
							}
						}
						snapPending = false;
					}
				} else if (scrollPos >= snapBase + itemSize) {
					snapBase += itemSize;
					if (countWrapped() == -1) {
						scrollPos -= wrapDistance;
						snapBase -= wrapDistance;
						if (wrapTarget > 0) {
							snapPos = -wrapTarget * (itemSize + gap);
						}
					}
				}
				break;
			}
			case 2: {
				if (snapPending) {
					if (scrollPos <= snapBase - (itemSize >> 1)) {
						snapBase -= itemSize >> 1;
						if (countWrapped() == itemCount - 1) {
							scrollPos = wrapDistance + scrollPos;
							snapBase = wrapDistance + snapBase;
							// A target of -wrapDistance means startScroll was aimed at item 1
							// through the wrap, so the move settles at 0.
							if (snapPos == -(itemCount * (itemSize + gap))) {
								snapPos = 0;
							} else {
								snapPos = -wrapTarget * (itemSize + gap);
							}
						}
						snapPending = false;
					}
				} else if (scrollPos <= snapBase - itemSize) {
					snapBase -= itemSize;
					if (countWrapped() == itemCount - 1) {
						scrollPos = wrapDistance + scrollPos;
						snapBase = wrapDistance + snapBase;
						if (snapPos == -(itemCount * (itemSize + gap))) {
							snapPos = 0;
						} else {
							snapPos = -wrapTarget * (itemSize + gap);
						}
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Commits the move: places scrollPos exactly on snapPos, records the index as the new starting
	 * point, returns to idle and restarts the current items' animation.
	 */
	private static void finishSlide() {
		lastIndex = currentIndex;
		lastSeenIndex = currentIndex;
		scrollPos = snapPos;
		speed = SIZE_SMALL;
		state = 0;
		animating = false;
		if (primaryItems[currentIndex - 1].isVisible()) {
			primaryItems[currentIndex - 1].resetAnimation();
		}
		if (secondaryItems != null && secondaryItems[currentIndex - 1].isVisible()) {
			secondaryItems[currentIndex - 1].resetAnimation();
		}
	}

	/**
	 * Moves scrollPos one eased step toward snapPos and returns true when the next step would
	 * reach or overshoot it. The final placement is left to finishSlide.
	 */
	private static boolean moveScroll(int delta) {
		boolean done = false;
		// Both terms are absolute values, so dist is zero only when both differences are zero.
		int dist = approxDistance(snapPos - scrollPos, rowTarget - rowOffset);
		if (dist == 0 || dist < 0) {
			done = true;
		} else {
			int step = 0;
			if (direction == 1) {
				step = speed;
			} else if (direction == 2) {
				step = -speed;
			}
			// The band width is canvas width divided by 64; for example, 3 pixels on a 240-wide
			// canvas.
			step = scaleByDistance(step, GameCanvas.getCanvasWidth() >> 1 >> 5);
			if (step != 0) {
				int increment = step * delta / 1000;
				if (state == 3) {
					// Minimum step sizes of 3 pixels in state 3 and 1 pixel otherwise keep a
					// slowed move from stalling at zero.
					if (increment == 0 || Math.abs(increment) < 3) {
						if (direction == 1) {
							increment = 3;
						} else if (direction == 2) {
							increment = -3;
						}
					}
				} else if (increment == 0 || Math.abs(increment) < 1) {
					if (direction == 1) {
						increment = 1;
					} else if (direction == 2) {
						increment = -1;
					}
				}
				if (direction == 1) {
					// Wrapping left from the first item toward the last: once scrollPos passes
					// half an item above 0 it jumps back a lap. Afterwards it approaches startPos
					// from above with no overshoot check until the index reaches itemCount.
					if (snapPos == startPos && (lastIndex == 2 || lastIndex == 1 || lastIndex == itemCount) && currentIndex != itemCount) {
						if (scrollPos >= itemSize >> 1) {
							scrollPos -= wrapDistance;
						}
						scrollPos += increment;
					} else if (snapPos == positionOf(itemCount - 1) && lastIndex == 1) {
						if (scrollPos > 0) {
							scrollPos += increment;
						} else if (scrollPos + increment >= snapPos) {
							done = true;
						} else {
							scrollPos += increment;
						}
					} else if (scrollPos + increment >= snapPos) {
						done = true;
					} else {
						scrollPos += increment;
					}
				} else if (direction == 2) {
					// Wrapping right from the last item toward the first: past half an item beyond
					// startPos, scrollPos jumps forward a lap and then falls toward 0. The
					// ordinary overshoot check takes over once the index reaches 1.
					if (snapPos == 0 && (lastIndex == itemCount - 1 || lastIndex == itemCount || lastIndex == 1) && currentIndex != 1) {
						scrollPos += increment;
						if (scrollPos <= startPos - (itemSize >> 1)) {
							scrollPos = wrapDistance + scrollPos;
						}
					} else if (snapPos == positionOf(2) && lastIndex == itemCount) {
						if (scrollPos < startPos) {
							scrollPos += increment;
						} else if (scrollPos + increment <= snapPos) {
							done = true;
						} else {
							scrollPos += increment;
						}
					} else if (scrollPos + increment <= snapPos) {
						done = true;
					} else {
						scrollPos += increment;
					}
				}
			} else {
				done = true;
			}
		}
		return done;
	}

	/**
	 * Ramps speed up near anchorPos, the start of a startScroll move. Band b returns
	 * b*(base/flickBandCount). For example, with base 600, 70 bands and step 3, a position 4
	 * pixels past the anchor falls in band 1 and moves at 8. If no band matches, or flickBandCount
	 * is 0, base is returned.
	 */
	private static int scaleFlick(int base, int step) {
		for (int band = 1; band < flickBandCount; ++band) {
			if (direction == 2) {
				int upper = anchorPos - (band - 1) * step;
				int lower = anchorPos - band * step - band * step;
				if (scrollPos <= upper && scrollPos > lower) {
					return band * (base / flickBandCount);
				}
			} else if (direction == 1) {
				int upper = anchorPos + (band - 1) * step;
				int lower = anchorPos + band * step + band * step;
				if (scrollPos >= upper && scrollPos < lower) {
					return band * (base / flickBandCount);
				}
			}
		}
		return base;
	}

	/**
	 * Slows a move over its last bandCount-1 bands of distance. For example, with value 400,
	 * bandCount 15 and step 3, a 5-pixel remainder falls in band 2 and returns 400 - 13*26 = 62.
	 * At a distance of 0 no band matches, so no slowdown applies.
	 */
	private static int scaleByDistance(int value, int step) {
		int abs = Math.abs(snapPos - scrollPos);
		for (int band = 1; band < bandCount; ++band) {
			if (abs <= band * step && abs > (band - 1) * step) {
				return value - (bandCount - band) * (value / bandCount);
			}
		}
		// Only startScroll moves get the additional start-up ramp.
		if (state == 3) {
			value = scaleFlick(value, step);
		}
		return value;
	}

	/**
	 * For example, with size 100 and gap 6, index 3 sits at -212.
	 */
	public static int positionOf(int index) {
		return -(index - 1) * (itemSize + gap);
	}

	/**
	 * Sets a fresh one-item target from the idle position. The index is counted by stepping spans
	 * down until reaching scrollPos; for example, -150 with span 100 gives index 3.
	 */
	private static void prepareSlide() {
		currentIndex = 1;
		for (int pos = 0; pos > scrollPos; pos -= itemSize + gap) {
			++currentIndex;
		}
		bandCount = 15;
		lastIndex = currentIndex;
		lastSeenIndex = currentIndex;
		snapBase = scrollPos;
		snapPending = true;
		switch (direction) {
		case 1: {
			// Wrap targets: left from item 1 goes to the last item, and right from the last item
			// goes to 0.
			if (currentIndex == 1) {
				snapPos = startPos;
			} else {
				snapPos = -(currentIndex - 1 - 1) * (itemSize + gap);
			}
			break;
		}
		case 2: {
			if (currentIndex == itemCount) {
				snapPos = 0;
			} else {
				snapPos = -(currentIndex + 1 - 1) * (itemSize + gap);
			}
			break;
		}
		}
		// The same vertical centre formula that paintItems uses for the primary row.
		rowTarget = offsetY + GameCanvas.getCanvasHeight() / 2 - itemHeight / 2 + adjustY;
	}

	/**
	 * Retargets a running move when the key is pressed again. A press in the same direction
	 * extends the target by one item at medium speed. A press in the opposite direction reverses
	 * toward the nearer item at small speed. Returns false when no case matches the current
	 * position.
	 */
	private static boolean tryStartSlide(int dir) {
		boolean started = false;
		bandCount = 15;
		switch (dir) {
		case 1: {
			// Already wrapping toward the last item: a further press extends the target to the
			// item before it.
			if ((lastIndex == 1 || lastIndex == itemCount) && snapPos == startPos) {
				started = true;
				speed = SIZE_MEDIUM;
				snapPos = positionOf(itemCount - 1);
			} else if (lastIndex == itemCount && (scrollPos < startPos || scrollPos > 0)) {
				started = true;
				speed = SIZE_SMALL;
				snapPos = startPos;
			} else if (snapPos > scrollPos && scrollPos > snapPos - (itemSize + gap)) {
				started = true;
				speed = SIZE_MEDIUM;
				if (lastIndex == 2 && scrollPos > positionOf(2)) {
					snapPos = startPos;
				} else if (snapPending) {
					snapPos = -(currentIndex - 2 - 1) * (itemSize + gap);
				} else {
					snapPos = -(currentIndex - 1 - 1) * (itemSize + gap);
					lastIndex = currentIndex;
					lastSeenIndex = currentIndex;
					snapBase = scrollPos;
					snapPending = true;
				}
			} else if (snapPos < scrollPos && scrollPos < snapPos + (itemSize + gap)) {
				started = true;
				speed = SIZE_SMALL;
				if (snapPending) {
					snapPos = -(currentIndex - 1) * (itemSize + gap);
				} else {
					snapPos = -(currentIndex - 1 - 1) * (itemSize + gap);
					lastIndex = currentIndex;
					lastSeenIndex = currentIndex;
					snapBase = scrollPos;
					snapPending = true;
				}
			}
			break;
		}
		case 2: {
			if ((lastIndex == itemCount || lastIndex == 1) && snapPos == 0) {
				started = true;
				speed = SIZE_MEDIUM;
				snapPos = positionOf(2);
			} else if (lastIndex == 1 && (scrollPos < startPos || scrollPos > 0)) {
				started = true;
				speed = SIZE_SMALL;
				snapPos = 0;
			} else if (snapPos < scrollPos && scrollPos < snapPos + (itemSize + gap)) {
				started = true;
				speed = SIZE_MEDIUM;
				if (lastIndex == itemCount - 1 && scrollPos < positionOf(itemCount - 1)) {
					snapPos = 0;
				} else if (snapPending) {
					snapPos = -(currentIndex + 2 - 1) * (itemSize + gap);
				} else {
					snapPos = -(currentIndex + 1 - 1) * (itemSize + gap);
					lastIndex = currentIndex;
					lastSeenIndex = currentIndex;
					snapBase = scrollPos;
					snapPending = true;
				}
			} else if (snapPos > scrollPos && scrollPos > snapPos - (itemSize + gap)) {
				started = true;
				speed = SIZE_SMALL;
				if (snapPending) {
					snapPos = -(currentIndex - 1) * (itemSize + gap);
				} else {
					snapPos = -(currentIndex + 1 - 1) * (itemSize + gap);
					lastIndex = currentIndex;
					lastSeenIndex = currentIndex;
					snapBase = scrollPos;
					snapPending = true;
				}
			}
			break;
		}
		}
		return started;
	}

	/**
	 * Chooses where a released hold settles, using 6 bands for a short approach. If the move has
	 * not yet passed the current item's position, it settles there; otherwise it carries on to the
	 * neighbouring item.
	 */
	private static void prepareRelease() {
		bandCount = 6;
		switch (direction) {
		case 1: {
			// Left of item 1 in the wrapped region, the nearest item is the last one.
			if (currentIndex == 1 && scrollPos < startPos) {
				snapPos = positionOf(itemCount);
			} else {
				int limit = -(currentIndex - 1) * (itemSize + gap);
				if (scrollPos <= limit) {
					snapPos = limit;
				} else {
					snapPos = -(currentIndex - 1 - 1) * (itemSize + gap);
				}
			}
			break;
		}
		case 2: {
			int limit = -(currentIndex - 1) * (itemSize + gap);
			if (scrollPos >= limit) {
				snapPos = limit;
			} else {
				snapPos = -(currentIndex + 1 - 1) * (itemSize + gap);
			}
			break;
		}
		}
		rowTarget = offsetY + GameCanvas.getCanvasHeight() / 2 - itemHeight / 2 + adjustY;
	}

	/**
	 * Moves programmatically from item index to item target (both 1-based) in state 3. The move
	 * starts exactly on index, and anchorPos records that start for scaleFlick.
	 */
	public static void startScroll(int index, int target, int newSpeed, boolean reverse) {
		if (reverse) {
			direction = 2;
		} else {
			direction = 1;
		}
		currentIndex = index;
		lastIndex = currentIndex;
		lastSeenIndex = currentIndex;
		scrollPos = -(index - 1) * (itemSize + gap);
		snapBase = scrollPos;
		anchorPos = scrollPos;
		wrapTarget = -1;
		// Without wrapping, the target's own position is enough.
		snapPos = -((target - 1) * (itemSize + gap));
		if (direction == 1) {
			// Moving left toward a higher index requires a wrap. snapPos is made positive so the
			// move runs past 0, where updateScroll replaces it with the real target. For example,
			// with 5 items and span 100, going from 2 to 4 starts with snapPos 300.
			if (target > index) {
				wrapTarget = target - 1;
				snapPos = -snapPos;
			}
		} else if (direction == 2) {
			// Moving right to item 1 aims one lap past the first item, and updateScroll turns that
			// into 0 when the wrap happens. A lower target is likewise placed past the wrap point
			// until the wrap sets the real position.
			if (target == 1) {
				snapPos = -(itemCount * (itemSize + gap));
			} else if (target < index) {
				wrapTarget = target - 1;
				snapPos = -((itemCount - 1 + (index - 1)) * (itemSize + gap));
			}
		}
		rowTarget = offsetY + GameCanvas.getCanvasHeight() / 2 - itemHeight / 2 + adjustY;
		speed = newSpeed;
		// Speeds other than these three leave the band counts as they were.
		if (speed == SIZE_SMALL) {
			flickBandCount = 0;
			bandCount = 30;
		} else if (speed == SIZE_MEDIUM) {
			flickBandCount = 0;
			bandCount = 30;
		} else if (speed == SIZE_LARGE) {
			flickBandCount = 70;
			bandCount = 100;
		}
		state = 3;
		animating = true;
		snapPending = true;
	}

	/**
	 * Jumps without animation to the 0-based item value, which becomes currentIndex value+1.
	 */
	public static void setIndexPosition(int value) {
		currentIndex = value + 1;
		lastIndex = currentIndex;
		lastSeenIndex = currentIndex;
		scrollPos = -value * (itemSize + gap);
	}

	/**
	 * Draws each item centred in its slot, offset by scrollPos, and skips items more than one item
	 * size off screen. Near the ends, the item that wraps around is drawn beside the visible one
	 * so the strip looks continuous.
	 */
	public static void paintItems(Graphics graphics) {
		if (primaryItems != null) {
			int canvasWidth = GameCanvas.getCanvasWidth();
			int canvasHeight = GameCanvas.getCanvasHeight();
			int drawPos = scrollPos;
			for (int index = 0; index < itemCount; ++index) {
				int baseX = index * (itemSize + gap) + canvasWidth / 2 - itemWidth / 2 + adjustX;
				int baseY = offsetY + canvasHeight / 2 - itemHeight / 2 + adjustY;
				int x;
				// Beyond the last item, the first item is drawn one slot after the last.
				if (index == 0 && scrollPos < startPos) {
					drawPos = scrollPos + wrapDistance;
					x = baseX + drawPos;
				} else if (index == itemCount - 1 && scrollPos > 0) {
					int scroll = scrollPos;
					drawPos = wrapDistance - scroll;
					x = baseX - drawPos;
				} else {
					drawPos = scrollPos;
					x = baseX + drawPos;
				}
				if (x > -itemWidth && x < canvasWidth + itemWidth && baseY > -itemHeight && baseY < canvasHeight + itemHeight) {
					primaryItems[index].paintItem(graphics, x, baseY);
					primaryXs[index] = x;
					primaryYs[index] = baseY;
				}
			}
			// With wrap-around on, the neighbour across the end is drawn at the first or last
			// item. It uses drawPos as left by the loop's final pass.
			if (circular) {
				int baseX;
				int baseY;
				int x;
				if (currentIndex == 1) {
					baseX = -1 * (itemSize + gap) + canvasWidth / 2 - itemWidth / 2 + adjustX;
					baseY = offsetY + canvasHeight / 2 - itemHeight / 2 + adjustY;
					x = baseX + drawPos;
					if (x > -itemWidth && x < canvasWidth + itemWidth && baseY > -itemHeight && baseY < canvasHeight + itemHeight) {
						primaryItems[itemCount - 1].paintItem(graphics, x, baseY);
					}
				} else if (currentIndex == itemCount) {
					baseX = itemCount * (itemSize + gap) + canvasWidth / 2 - itemWidth / 2 + adjustX;
					baseY = offsetY + canvasHeight / 2 - itemHeight / 2 + adjustY;
					x = baseX + drawPos;
					if (x > -itemWidth && x < canvasWidth + itemWidth && baseY > -itemHeight && baseY < canvasHeight + itemHeight) {
						primaryItems[0].paintItem(graphics, x, baseY);
					}
				}
			}
		}
	}

	/**
	 * Same layout as paintItems for the second row, using the second row's slot size, origin and
	 * adjustments but the shared scrollPos and gap.
	 */
	public static void paintSecondaryItems(Graphics graphics) {
		if (secondaryItems != null) {
			int canvasWidth = GameCanvas.getCanvasWidth();
			int canvasHeight = GameCanvas.getCanvasHeight();
			int drawPos = scrollPos;
			for (int index = 0; index < itemCount; ++index) {
				int baseX = index * (secondItemSize + gap) + canvasWidth / 2 - secondItemWidth / 2 + secondAdjustX;
				int baseY = secondOriginY + canvasHeight / 2 - secondItemHeight / 2 + secondAdjustY;
				int x;
				if (index == 0 && scrollPos < startPos) {
					drawPos = scrollPos + wrapDistance;
					x = baseX + drawPos;
				} else if (index == itemCount - 1 && scrollPos > 0) {
					int scroll = scrollPos;
					drawPos = wrapDistance - scroll;
					x = baseX - drawPos;
				} else {
					drawPos = scrollPos;
					x = baseX + drawPos;
				}
				if (x > -secondItemWidth && x < canvasWidth + secondItemWidth && baseY > -secondItemHeight && baseY < canvasHeight + secondItemHeight) {
					secondaryItems[index].paintItem(graphics, x, baseY);
					secondaryXs[index] = x;
					secondaryYs[index] = baseY;
				}
			}
			if (circular) {
				int baseX;
				int baseY;
				int x;
				if (currentIndex == 1) {
					baseX = -1 * (secondItemSize + gap) + canvasWidth / 2 - secondItemWidth / 2 + secondAdjustX;
					baseY = secondOriginY + canvasHeight / 2 - secondItemHeight / 2 + secondAdjustY;
					x = baseX + drawPos;
					if (x > -secondItemWidth && x < canvasWidth + secondItemWidth && baseY > -secondItemHeight && baseY < canvasHeight + secondItemHeight) {
						secondaryItems[itemCount - 1].paintItem(graphics, x, baseY);
					}
				} else if (currentIndex == itemCount) {
					baseX = itemCount * (secondItemSize + gap) + canvasWidth / 2 - secondItemWidth / 2 + secondAdjustX;
					baseY = secondOriginY + canvasHeight / 2 - secondItemHeight / 2 + secondAdjustY;
					x = baseX + drawPos;
					if (x > -secondItemWidth && x < canvasWidth + secondItemWidth && baseY > -secondItemHeight && baseY < canvasHeight + secondItemHeight) {
						secondaryItems[0].paintItem(graphics, x, baseY);
					}
				}
			}
		}
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static int getItemCount() {
		return itemCount;
	}

	/**
	 * With edgeOnly, both arrows are drawn at the screen edges, centred vertically, whatever the
	 * index. Otherwise arrows appear only when idle or in a single slide, and only toward sides
	 * that have an item. getSpan and getFlags serve as the arrow's width and height in these
	 * offsets.
	 */
	public static void paintArrows(Graphics graphics, boolean edgeOnly) {
		if (overlayVisible) {
			if (edgeOnly) {
				leftArrow.draw(graphics, margin * leftArrow.getSpan(), (GameCanvas.getCanvasHeight() >> 1) - (leftArrow.getFlags() >> 1));
				rightArrow.draw(graphics, GameCanvas.getCanvasWidth() - (margin + 1) * rightArrow.getSpan(), (GameCanvas.getCanvasHeight() >> 1) - (rightArrow.getFlags() >> 1));
			} else if (state == 0 || state == 1) {
				Tile bounds = null;
				switch (alignment) {
				case 0: {
					bounds = frame.getTile(0);
					break;
				}
				case 1: {
					bounds = frame.getTile(0);
					break;
				}
				}
				int drawLeft = 0;
				int drawRight = 0;
				// Wrap-around always has a neighbour on both sides.
				if (circular) {
					drawLeft = 1;
					drawRight = 1;
				} else {
					if (currentIndex > 1) {
						drawLeft = 1;
					}
					if (currentIndex < itemCount) {
						drawRight = 1;
					}
				}
				if (drawLeft != 0) {
					switch (alignment) {
					case 0: {
						leftArrow.draw(graphics, bounds.getX(), bounds.getY());
						break;
					}
					case 1: {
						leftArrow.draw(graphics, bounds.getX(), bounds.getY() + bounds.getHeight() - leftArrow.getFlags());
						break;
					}
					case 2: {
						int arrowX = margin * leftArrow.getSpan();
						int arrowY = (GameCanvas.getCanvasHeight() >> 1) - (leftArrow.getFlags() >> 1);
						// The flash flag nudges each arrow 2 pixels outward.
						if (leftArrowFlash) {
							arrowX -= 2;
						}
						leftArrow.draw(graphics, arrowX, arrowY);
						break;
					}
					}
				}
				if (drawRight != 0) {
					switch (alignment) {
					case 0: {
						rightArrow.draw(graphics, bounds.getX() + bounds.getWidth() - rightArrow.getSpan(), bounds.getY());
						break;
					}
					case 1: {
						rightArrow.draw(graphics, bounds.getX() + bounds.getWidth() - rightArrow.getSpan(), bounds.getY() + bounds.getHeight() - rightArrow.getFlags());
						break;
					}
					case 2: {
						int arrowX = GameCanvas.getCanvasWidth() - (margin + 1) * rightArrow.getSpan();
						int arrowY = (GameCanvas.getCanvasHeight() >> 1) - (rightArrow.getFlags() >> 1);
						if (rightArrowFlash) {
							arrowX += 2;
						}
						rightArrow.draw(graphics, arrowX, arrowY);
						break;
					}
					}
				}
			}
		}
	}

	// Approximates the length of the vector (a, b) without a square root.
	private static int approxDistance(int a, int b) {
		// The result is max + min*104/256, about max + 0.41*min; for example, (30, 40) gives 40 +
		// 12 = 52, where the exact length is 50.
		int absA = Math.abs(a);
		int absB = Math.abs(b);
		int min = Math.min(absA, absB);
		return Math.max(absA, absB) + ((min << 7) - (min << 4) - (min << 3) >> 8);
	}

	/**
	 * Slot width and vertical origin of the second row, set by setSecondItemSize and
	 * setSecondOriginY.
	 */
	private static int secondItemSize;
	private static int secondOriginY;
}
