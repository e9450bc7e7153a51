/*
 * Builds and runs a keypad-driven scrolling panel that works either as a list of selectable rows
 * (alignMode 0) or as a block of wrapped text that scrolls smoothly (alignMode 1). Set-up runs in
 * order: the static setDefaultFonts and initLayouts first, then addItem to allocate the per-item
 * arrays, then the item setters, then setSize or setViewport, which measures the title and rows
 * (layoutContent, layoutTitle, layoutItems, layoutRows, layoutGridRow) and fixes the selection.
 * Each frame, getItemBounds advances scrolling, marquees and animations and hands back any action
 * that pointerPressed queued, and paint or paintItem draws the panel. Static fonts, arrow
 * templates, scroller copies and the scratch font used by wrapText are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMenu implements Menu {

	/**
	 * Set to true by paintText while it draws an item whose first line equals one fixed literal,
	 * and set back to false before paintText returns.
	 */
	public static boolean moreGames = false;

	public ScrollMenu()
	{
		
	}
	
	/**
	 * Moves the view back to the top; scrollRemainder, the selection and the arrow animations stay
	 * as they are.
	 */
	public void resetScroll()
	{
		this.scrollOffset = 0;
	}
	
	/**
	 * Both heights stay zero until a layout has run, so this returns false before setSize or
	 * setViewport.
	 */
	public boolean isScrollable()
	{
		return contentHeight > viewportHeight;
	}
	
	/**
	 * setStyle overwrites both insets, and layout reads them only on the next layoutContent, so
	 * call this after setStyle and before setSize.
	 */
	public void resetCursor()
	{
		insetX = 0;
		insetY = 0;
	}
	
	public int getInsetX()
	{
		return insetX;
	}

	/// Defaults.
	private static TileCursor upArrow;
	/**
	 * Templates for the scroll arrows, stored by initLayouts; addItem copies them into upScroller
	 * and downScroller.
	 */
	private static TileCursor downArrow;

	/**
	 * Static, so a later addItem on any instance replaces the arrow copies that earlier menus draw
	 * and animate.
	 */
	private static TileCursor upScroller;
	private static TileCursor downScroller;
	/**
	 * Tallest layer height of each arrow template plus 2; layoutItems reserves this much above and
	 * below the viewport when arrows are shown.
	 */
	private static int upArrowHeight, downArrowHeight;
	// scrollKeyState: 0 after a scroll key press, 1 once an update has run, 2 when released before that
	private int scrollMode, scrollOffset, scrollRemainder, scrollFraction, contentHeight, iconCenterX,
			iconCenterY, downIconY, scrollKeyState, textScrollOffset,
			textScrollDirection, textScrollTick;

	
	
	/**
	 * Defaults that addItem passes to applyFonts, so setDefaultFonts must run before addItem.
	 */
	private static GameFont primaryFont, secondaryFont, tertiaryFont;

	/**
	 * titleFont draws the title and, in text mode with boldFirstItems, items 0 and 1; bodyFont
	 * draws text-mode lines and grid cells; defaultFont draws list rows that have no font of their
	 * own.
	 */
	private GameFont titleFont;
	private int titleHeight;
	private GameFont bodyFont;
	private int bodyHeight;
	private GameFont defaultFont;
	/**
	 * Line height of defaultFont; together with 10 pixels of margin it sets the smallest list row
	 * step.
	 */
	private int hintHeight;
	/**
	 * Scratch font read by wrapText; each caller sets it just before the call and wrapText nulls
	 * it when done.
	 */
	private static GameFont activeFont;
	/**
	 * Optional per-item overrides, created on the first setItemFont call and sized to itemCount at
	 * that moment.
	 */
	private GameFont[] itemFonts;
	private int styleId;
	private boolean drawBackground, compactMode, titleFirst, showSeparator;
	private int bgColor;
	private int shadowColor;
	private int titleColorLight, titleColorDark;
	private int highlightColor;
	/**
	 * When true, layoutItems reserves arrow space even if the content fits, provided at least
	 * three rows or lines fit in that space.
	 */
	private boolean autoScroll;
	private int insetX, insetY;
	/**
	 * Screen rectangle that clipVisible tests against; addItem takes the width and height from the
	 * canvas, and viewBottomInset keeps one canvas line free at the bottom.
	 */
	private int viewX, viewY, viewWidth, viewHeight, viewBottomInset;
	/**
	 * 0 gives a list with a moving selection; 1 gives wrapped text that scrolls continuously while
	 * up or down is held.
	 */
	private int alignMode;
	/**
	 * savedX and savedY are where paint() draws; width and height are the size last passed to
	 * layout, already reduced by 8 in compact mode.
	 */
	private int savedX, savedY, width, height, itemCount;
	private boolean actionPending;
	/**
	 * pointerPressed fills this array and getItemBounds returns it once; the same array object
	 * comes back every time, so read it before the next key event.
	 */
	private final int[] actionResult = new int[2];
	/**
	 * Origin of the last paint; layoutContent sets both to Integer.MAX_VALUE until the next paint.
	 */
	private int lastX, lastY;
	/**
	 * Slot 0 is accepted as the activate key in list mode and stands in for key code 53 in text
	 * mode; slot 1 yields result 0; -1 means the slot is unused.
	 */
	private final int[] keyCodes = new int[2];
	private boolean hasTitle;
	private int titleAlign;
	private int titleScrollOffset, titleScrollDirection, titleScrollTick;
	private String titleText;
	private String[] titleLines;
	private Image titleIcon;
	private TileCursor titleLayout;
	/**
	 * titleOffsetX shifts the icon and text block for centre or right alignment; titleRowHeight is
	 * zero when there is no title.
	 */
	private int titleOffsetX, titleRowHeight, titleTextWidth, titleIconWidth;
	private int contentLeft, contentTop, contentWidth, viewportHeight;
	/**
	 * itemRects holds four ints per item (x, y, width, height) relative to the content area, with
	 * y measured before scrolling.
	 */
	private int itemAlign, itemTypes[], itemRects[], lineCounts[], labelWidths[],
			iconWidths[];
	
	private Image[][] itemIcons;
	private TileCursor[] itemLayouts;
	private String[] itemLabels;
	private String[][] itemLines;
	private int[] itemAligns;
	/**
	 * An itemStates value of 1 blocks activation and hides the activate soft key; pageSize counts
	 * whole rows in the viewport and rowStep is the list row height; the three saved fields hold
	 * the selected item's marquee state.
	 */
	private int selectedIndex, itemStates[], itemValues[], pageSize, rowStep,
			textScrollSaved, scrollDirSaved, tickSaved;
	/**
	 * For option items barWidths is the option icon box and textWidths the widest option label;
	 * for sliders barWidths is the bar strip and textWidths is zero.
	 */
	private int[] textWidths, barWidths;
	/**
	 * Current value and number of values of each slider or option item, created on the first such
	 * item.
	 */
	private int[] selectedValues,
			valueCounts;
	private String[][] optionLabels;
	private Image[][] optionIcons;
	private TileCursor[] optionBoxes;
	private int[][] columnWeights, columnAligns;
	private String[][] cellTexts;
	private String[][][] cellLines;
	private Image[][] cellImages;
	private TileCursor[][] cellLayouts;
	/**
	 * Filled by layoutGridRow: column widths and row heights per grid item, next to the wrapped
	 * cell lines in cellLines.
	 */
	private int[][] cellColumnWidths, rowHeights;
	/**
	 * Per-item durations for isBlinkOff: even entries are visible phases and odd entries are
	 * hidden phases, in the same milliseconds as tickCounter.
	 */
	private int[][] animFrames;
	/**
	 * Milliseconds summed by getItemBounds and masked to 28 bits, so it stays non-negative.
	 */
	private int tickCounter;
	private boolean visible;
	/**
	 * Created by addItem only in list mode; paintItem tiles it across the selected row, and its
	 * height raises rowStep.
	 */
	private TileCursor cursorSprite;
	/**
	 * Set by setCompact; in text mode items 0 and 1 are then wrapped and drawn with titleFont.
	 */
	private boolean boldFirstItems = false;

	/**
	 * addItem applies these fonts, so call this before addItem; a null argument keeps that font as
	 * it was when applyFonts runs.
	 */
	public static void setDefaultFonts(GameFont font1, GameFont font2,
			GameFont font3) {
		ScrollMenu.primaryFont = font1;
		ScrollMenu.secondaryFont = font2;
		ScrollMenu.tertiaryFont = font3;
	}

	/**
	 * Must run before the first addItem, which copies both templates. Each layer is selected in
	 * turn and its getFlags value plus 2 is kept as a height, so the result covers the tallest
	 * layer; the last layer stays selected afterwards.
	 */
	public static void initLayouts(TileCursor layout1, TileCursor layout2) {
		upArrow = layout1;
		downArrow = layout2;
		upArrowHeight = 0;
		for (int i = 0; i < layout1.getLayerCount(); i++) {
			layout1.setLayerAndMode(i, -1, true);
			upArrowHeight = Math.max(upArrowHeight,
					layout1.getFlags() + 2);
		}
		downArrowHeight = 0;
		for (int i = 0; i < layout2.getLayerCount(); i++) {
			layout2.setLayerAndMode(i, -1, true);
			downArrowHeight = Math.max(downArrowHeight,
					layout2.getFlags() + 2);
		}
	}

	/**
	 * Resets the instance for numItems empty slots and restores style 2 and the default fonts;
	 * arrays that are created lazily, such as selectedValues or itemFonts, are not reallocated
	 * here.
	 */
	public void addItem(int mode, int numItems, int align) {
		this.alignMode = mode;
		selectedIndex = -1;
		scrollMode = scrollOffset = 0;
		itemAlign = align;
		scrollFraction = 0;
		titleAlign = align;
		// -1 marks an empty slot; it is not selectable and addChoice checks for it before
		// clearing.
		itemTypes = new int[numItems];
		for (int i = 0; i < numItems; i++)
			itemTypes[i] = -1;
		itemLabels = new String[numItems];
		itemLines = new String[numItems][];
		itemValues = new int[numItems];
		itemStates = new int[numItems];
		itemIcons = new Image[numItems][];
		itemLayouts = new TileCursor[numItems];
		// Each call makes new copies of the arrow templates, replacing the static copies that all
		// instances share.
		upScroller = upArrow.copy();
		downScroller = downArrow.copy();
		itemCount = numItems;
		titleScrollDirection = 1;
		hasTitle = false;
		scrollDirSaved = 1;
		keyCodes[0] = keyCodes[1] = -1;
		applyFonts(ScrollMenu.primaryFont, ScrollMenu.secondaryFont,
				ScrollMenu.tertiaryFont);
		// setStyle sets the insets, so a resetCursor made before this call is lost.
		setStyle(2);
		viewWidth = GameCanvas.getCanvasWidth();
		viewHeight = GameCanvas.getCanvasHeight();
		viewBottomInset = GameCanvas.getLineHeight();
		// Only list mode gets a cursor sprite; text mode highlights nothing.
		if (mode == 0)
			cursorSprite = new TileCursor(262218);
	}

	/**
	 * slot must be 0 or 1; the value is compared with raw key codes in pointerPressed and shown as
	 * a soft key by resetScrollState.
	 */
	public void addCommand(int key, int slot) {
		keyCodes[slot] = key;
	}

	/**
	 * Sets the same background colours as style 3 but without the separator; insets and styleId
	 * keep their values.
	 */
	public void applyDefaultStyle() {
		drawBackground = true;
		bgColor = 13434828;
		shadowColor = 10092441;
		titleFirst = false;
		showSeparator = false;
		highlightColor = 9486550;
		compactMode = false;
		autoScroll = true;
	}

	/**
	 * An unknown id keeps the earlier flags but still resets the insets for the current
	 * compactMode and records the id.
	 */
	public void setStyle(int id) {
		switch (id) {
		case 1:
			drawBackground = true;
			bgColor = 16777215;
			shadowColor = 16777215;
			titleFirst = false;
			showSeparator = false;
			highlightColor = 9486550;
			compactMode = false;
			autoScroll = true;
			break;
		case 2:
			drawBackground = false;
			titleFirst = true;
			highlightColor = 16776960;
			compactMode = false;
			autoScroll = true;
			break;
		case 3:
			drawBackground = true;
			bgColor = 13434828;
			shadowColor = 10092441;
			titleFirst = false;
			showSeparator = true;
			titleColorLight = 13421823;
			titleColorDark = 10066431;
			highlightColor = 16776960;
			compactMode = false;
			autoScroll = true;
			break;
		case 4:
			drawBackground = true;
			bgColor = 13434828;
			shadowColor = 10092441;
			titleFirst = true;
			showSeparator = true;
			titleColorLight = 13421823;
			titleColorDark = 10066431;
			highlightColor = 16776960;
			compactMode = true;
			autoScroll = false;
			break;
		case 5:
			drawBackground = true;
			bgColor = 13434828;
			shadowColor = 10092441;
			titleFirst = false;
			showSeparator = true;
			highlightColor = 16776960;
			compactMode = true;
			autoScroll = false;
			break;
		default:
			break;
		}
		// A compact menu needs only 1 pixel of inset because the 4-pixel border is added outside
		// its size; otherwise 9 pixels horizontally and 11 vertically.
		if (compactMode) {
			insetX = 1;
			insetY = 1;
		} else {
			insetX = 9;
			insetY = 11;
		}
		styleId = id;
	}

	public int getStyle() {
		return styleId;
	}

	/**
	 * Either a text or an icon makes the title present; passing both as null removes the title.
	 */
	public void addText(String text, Image icon, int align) {
		hasTitle = text != null || icon != null;
		titleText = text;
		titleIcon = icon;
		titleAlign = align;
	}

	/**
	 * A layout alone is enough to keep a title, even with null text.
	 */
	public void setTitleLayout(String text, TileCursor layout, int align) {
		addText(text, null, align);
		hasTitle = hasTitle || layout != null;
		titleLayout = layout;
	}

	/**
	 * index must be below itemCount. A slot already in use is cleared first, which disposes its
	 * layouts. Type 0 is a plain row, 4 a slider, 5 an option and 6 a grid; only 0, 4 and 5 can be
	 * selected.
	 */
	public void addChoice(int index, int type, String text, Image[] icon,
			int value) {
		if (itemTypes[index] != -1)
			clearItem(index);
		itemTypes[index] = type;
		itemValues[index] = value;
		itemIcons[index] = icon;
		itemLabels[index] = text;
	}

	/**
	 * The menu takes the layout over: clearItem and dispose call its dispose method.
	 */
	public void setItemLayout(int index, int type, String text,
			TileCursor layout, int value) {
		addChoice(index, type, text, null, value);
		itemLayouts[index] = layout;
	}

	/**
	 * The value count is the larger of the name count and the icon count, so 3 names and 2 icons
	 * give 3 values. The shared arrays are sized to itemCount on first use.
	 */
	public void setOptionItem(int index, String text, Image[] icon,
			String[] optionNames, Image[] optionIcons, int value) {
		addChoice(index, 5, text, icon, value);
		if (selectedValues == null) {
			selectedValues = new int[itemCount];
			valueCounts = new int[itemCount];
		}
		selectedValues[index] = 0;
		valueCounts[index] = optionNames != null ? optionNames.length : 0;
		if (optionLabels == null)
			optionLabels = new String[itemCount][];
		optionLabels[index] = optionNames;
		valueCounts[index] = Math.max(valueCounts[index],
				optionIcons != null ? optionIcons.length : 0);
		if (this.optionIcons == null)
			this.optionIcons = new Image[itemCount][];
		this.optionIcons[index] = optionIcons;
		if (optionBoxes == null)
			optionBoxes = new TileCursor[itemCount];
	}

	/**
	 * The option layout's layer count can raise the value count too; each layer shows one value.
	 */
	public void setOptionItemLayout(int index, String text, TileCursor layout,
			String[] optionNames, TileCursor optionLayout, int value) {
		setOptionItem(index, text, null, optionNames,
				null, value);
		valueCounts[index] = Math.max(valueCounts[index],
				optionLayout != null ? optionLayout.getLayerCount() : 0);
		itemLayouts[index] = layout;
		optionBoxes[index] = optionLayout;
	}

	/**
	 * steps + 1 values, 0 to steps; steps 4 gives valueCounts 5 and four bars drawn by paintBars.
	 */
	public void setSliderItem(int index, String text, Image[] icon,
			int initialValue, int steps, int value) {
		addChoice(index, 4, text, icon, value);
		if (selectedValues == null) {
			selectedValues = new int[itemCount];
			valueCounts = new int[itemCount];
		}
		selectedValues[index] = initialValue;
		valueCounts[index] = steps + 1;
	}

	public void setSliderItemLayout(int index, String text, TileCursor layout,
			int initialValue, int steps, int value) {
		setSliderItem(index, text, null, initialValue, steps,
				value);
		itemLayouts[index] = layout;
	}

	/**
	 * Grid items carry value -1 and cannot be selected. Cells run row by row, so with 3 columns
	 * cell 4 is row 1, column 1.
	 */
	public void setGridItem(int index, int[] colWeights, int[] colAligns,
			String[] cellStrings, Image[] cellImages) {
		addChoice(index, 6, null, null, -1);
		if (columnWeights == null) {
			columnWeights = new int[itemCount][];
			columnAligns = new int[itemCount][];
			cellTexts = new String[itemCount][];
			this.cellImages = new Image[itemCount][];
		}
		if (cellLayouts == null)
			cellLayouts = new TileCursor[itemCount][];
		columnWeights[index] = colWeights;
		columnAligns[index] = colAligns;
		cellTexts[index] = cellStrings;
		this.cellImages[index] = cellImages;
	}

	public void setGridItemLayout(int index, int[] colWeights, int[] colAligns,
			String[] cellStrings, TileCursor[] cellLayouts) {
		setGridItem(index, colWeights, colAligns, cellStrings, null);
		this.cellLayouts[index] = cellLayouts;
	}

	/**
	 * A selected item passes the selection to the next selectable item after index; if that search
	 * wrapped round to a lower index, the nearest selectable item before index is used instead.
	 */
	public void clearItem(int index) {
		if (itemTypes[index] != -1 && selectedIndex == index) {
			selectedIndex = nextSelectable(index);
			if (selectedIndex < index)
				selectedIndex = prevSelectable(index);
		}
		if (itemIcons != null)
			itemIcons[index] = null;
		if (optionIcons != null)
			optionIcons[index] = null;
		if (cellImages != null)
			cellImages[index] = null;
		// Layouts given to the menu are disposed here, so the caller must not keep drawing them.
		if (itemLayouts != null && itemLayouts[index] != null) {
			itemLayouts[index].dispose();
			itemLayouts[index] = null;
		}
		if (optionBoxes != null && optionBoxes[index] != null) {
			optionBoxes[index].dispose();
			optionBoxes[index] = null;
		}
		if (cellLayouts != null && cellLayouts[index] != null) {
			for (int cell = 0; cell < cellLayouts[index].length; cell++)
				if (cellLayouts[index][cell] != null)
					cellLayouts[index][cell].dispose();
			cellLayouts[index] = null;
		}
		itemLabels[index] = null;
		itemLines[index] = null;
		itemTypes[index] = -1;
		if (optionLabels != null)
			optionLabels[index] = null;
		if (columnWeights != null) {
			columnWeights[index] = null;
			columnAligns[index] = null;
			cellTexts[index] = null;
		}
		// Drops the measurements cached by layoutGridRow as well as the grid input.
		if (cellColumnWidths != null) {
			cellColumnWidths[index] = null;
			rowHeights[index] = null;
			cellLines[index] = null;
		}
	}

	/**
	 * Nulls keep the current font; the line heights come from the fonts because layout and
	 * painting read them.
	 */
	public void applyFonts(GameFont font1, GameFont font2, GameFont font3) {
		if (font1 != null) {
			titleFont = font1;
			titleHeight = font1.getLineHeight();
		}
		if (font2 != null) {
			bodyFont = font2;
			bodyHeight = font2.getLineHeight();
		}
		if (font3 != null) {
			defaultFont = font3;
			hintHeight = font3.getLineHeight();
		}
	}

	/**
	 * Runs a measuring layout that keeps labels and titles for later. The title counts only when
	 * drawn inside the menu. width minus the spare content width is the widest row plus both
	 * insets: width 200, insetX 9 and a widest row of 120 give 200 - (182 - 120) = 138.
	 */
	public int getPreferredWidth(int availableWidth) {
		layoutContent(availableWidth, Integer.MAX_VALUE, true);
		int titleW = 0;
		if (!titleFirst)
			titleW = Math.max(titleW, titleTextWidth + titleIconWidth);
		int itemsW = 0;
		for (int index = 0; index < itemCount; index++)
			itemsW = Math.max(itemsW, itemRects[(index * 4) + 2]);

		int res = Math.max(titleW, width - (contentWidth - itemsW));
		// layoutContent removed 8 pixels for the compact border, so they are added back.
		if (compactMode)
			res += 8;
		return res;
	}

	/**
	 * Measures, then shrinks the viewport to the content. Text mode rounds up to whole body lines
	 * (70 px with 16 px lines gives 80); list mode rounds down to whole rows (95 px with a 20 px
	 * step gives 80).
	 */
	public int getPreferredHeight(int availableWidth, int availableHeight) {
		layoutContent(availableWidth, availableHeight, true);
		int visibleH = Math.min(viewportHeight, contentHeight);
		if (alignMode == 1) {
			boolean hasLines = false;
			int index = itemCount;
			while (--index >= 0)
				hasLines = hasLines || itemLines[index] != null;
			if (hasLines) {
				int lineH = bodyHeight;
				int rounded = visibleH / lineH * lineH;
				if (rounded < visibleH)
					rounded += lineH;
				visibleH = rounded;
			}
		} else if (alignMode == 0) {
			int step = rowStep;
			visibleH = visibleH / step * step;
		}
		// Removes the unused part of the viewport from the measured height.
		int res = height - (viewportHeight - visibleH);
		if (compactMode)
			res += 8;
		return res;
	}

	/**
	 * Takes effect at the next layout, which raises rowStep for a taller font.
	 */
	public void setItemFont(int index, GameFont font) {
		if (itemFonts == null)
			itemFonts = new GameFont[itemCount];
		itemFonts[index] = font;
	}

	/**
	 * A full layout: labels are consumed into lines, the selection is made valid and the view
	 * scrolls to it.
	 */
	public void setSize(int w, int h) {
		layoutContent(w, h, false);
	}

	/**
	 * The title is laid out first because layoutItems places content under titleRowHeight. In
	 * measuring mode, paging and selection are skipped.
	 */
	private void layoutContent(int w, int h,
			boolean computeOnly) {
		if (compactMode) {
			w -= 8;
			h -= 8;
		}
		width = w;
		height = h;
		contentLeft = insetX;
		contentWidth = w - (insetX << 1);
		layoutTitle(computeOnly);
		layoutItems(computeOnly);
		if (computeOnly)
			return;
		if (alignMode == 0) {
			// The leftover below the last whole row is split so that half goes above: a 95 px
			// viewport with 20 px rows gives pageSize 4 and moves contentTop down by 7.
			pageSize = viewportHeight / rowStep;
			if (viewportHeight < contentHeight)
				contentTop += viewportHeight - (pageSize * rowStep) >> 1;
		}
		// Keeps the selection if it is selectable, otherwise moves to the nearest selectable item
		// before it, wrapping: with items 0 and 3 selectable and selection 1, nextSelectable gives
		// 3 and prevSelectable then gives 0.
		if (selectedIndex == -1)
			selectedIndex = 0;
		selectedIndex = nextSelectable(selectedIndex);
		if (selectedIndex != -1)
			selectedIndex = prevSelectable(selectedIndex);
		// Scrolling starts from the top, then focusItem brings the selection into view.
		scrollOffset = 0;
		scrollRemainder = 0;
		if (selectedIndex != -1)
			focusItem(selectedIndex);
		lastX = lastY = 0x7fffffff;
	}

	/**
	 * Zeros the stored position before layout, then stores the new origin for paint() in place of
	 * the values layout left.
	 */
	public void setViewport(int x, int y, int w, int h) {
		lastX = lastY = savedX = savedY = 0;
		setSize(w, h);
		lastX = savedX = x;
		lastY = savedY = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLastX() {
		return lastX;
	}

	public int getLastY() {
		return lastY;
	}

	/**
	 * Starts the title marquee with a 2000 ms hold before it moves, stops any scrolling and puts
	 * both arrows back on layer 0.
	 */
	public void show() {
		resetScrollState();
		scrollMode = 0;
		titleScrollTick = 2000;
		titleScrollOffset = 0;
		tickCounter = 0;
		upScroller.setLayerAndMode(0, -1, true);
		downScroller.setLayerAndMode(0, -1, true);
	}

	/**
	 * Per-frame update with elapsed milliseconds. It moves text-mode scrolling, runs the marquees
	 * and animations, sets arrow layers, and returns the queued action once or null.
	 */
	public int[] getItemBounds(int deltaTime) {
		tickCounter = tickCounter + deltaTime & 0xfffffff;
		if (scrollMode != 0 && contentHeight > viewportHeight) {
			// Scrolling runs at one body line per 100 ms: with bodyHeight 16 and 30 ms, 4 pixels
			// move and 30 - 25 = 5 ms carry to the next frame.
			scrollFraction += deltaTime;
			int deltaPixels = scrollFraction * bodyHeight / 100;
			scrollFraction -= (deltaPixels * 100) / bodyHeight;
			if (scrollMode == 2)
				scrollOffset -= deltaPixels;
			else if (scrollMode == 1)
				scrollOffset += deltaPixels;
			// A key released before any update still gets this one step and then stops; otherwise
			// the state records that an update ran, so the release stops scrolling at once.
			if (scrollKeyState == 2)
				scrollMode = 0;
			else
				scrollKeyState = 1;
			// The guard above ensures the upper bound is positive, so the offset stays between 0
			// and the overflow.
			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight
					- viewportHeight);
		}
		if (hasTitle)
			updateTitleScroll(deltaTime);
		for (int index = 0; index < itemCount; index++)
			updateItemScroll(index, deltaTime);

		upScroller.advance(deltaTime);
		downScroller.advance(deltaTime);
		// In text mode an arrow shows layer 2 while scrolling runs its way and layer 0 otherwise;
		// in list mode the layer 1 play started by a key press returns to layer 0 once it
		// finishes.
		if (alignMode == 1) {
			int upLayer = scrollMode == 2 ? 2 : 0;
			if (upLayer != upScroller.getLayerIndex())
				upScroller.setLayerAndMode(upLayer, -1, true);
			int downLayer = scrollMode == 1 ? 2 : 0;
			if (downLayer != downScroller.getLayerIndex())
				downScroller.setLayerAndMode(downLayer, -1, true);
		} else {
			if (upScroller.isFinished())
				upScroller.setLayerAndMode(0, -1, true);
			if (downScroller.isFinished())
				downScroller.setLayerAndMode(0, -1, true);
		}
		if (actionPending) {
			actionPending = false;
			return actionResult;
		} else {
			return null;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean flag) {
		this.visible = flag;
	}

	/**
	 * Rewinds every item and grid-cell layout to its start; title, option and arrow layouts are
	 * not touched.
	 */
	public void resetAnimation() {
		for (int i = 0; i < itemCount; i++) {
			if (itemLayouts[i] != null)
				itemLayouts[i].seek(0);
			if (cellLayouts != null && cellLayouts[i] != null) {
				for (int cell = 0; cell < cellLayouts[i].length; cell++) {
					TileCursor tileCursor = cellLayouts[i][cell];
					if (tileCursor != null)
						tileCursor.seek(0);
				}
			}
		}
	}

	/**
	 * Also true while the arrow plays its layer 1 press animation, so that animation stays visible
	 * at the top of the list.
	 */
	private boolean needsUpArrow() {
		if (contentHeight > viewportHeight) {
			return scrollOffset > 0 || upScroller.getLayerIndex() == 1;
		} else {
			return false;
		}
	}

	private boolean needsDownArrow() {
		if (contentHeight > viewportHeight) {
			return scrollOffset + viewportHeight < contentHeight
					|| downScroller.getLayerIndex() == 1;
		} else {
			return false;
		}
	}

	/**
	 * Draws the title bar, background, border, title content, visible rows and arrows in that
	 * order, then restores the caller's clip and records the origin used.
	 */
	public void paintItem(Graphics g, int offsetX, int offsetY) {
		// The compact border takes 4 pixels on each side, inside the size given to layout.
		if (compactMode) {
			offsetX += 4;
			offsetY += 4;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int titleX = 0, titleY = 0, titleW = 0, titleH = 0;
		int bodyX = offsetX;
		int bodyY = offsetY;
		int bodyW = width;
		int bodyH = height;

		if (hasTitle) {
			// A titleFirst title spans the view rectangle instead of the menu.
			if (titleFirst) {
				titleX = viewX;
				titleY = viewY;
				titleW = viewWidth;
			} else {
				titleX = offsetX;
				titleY = offsetY;
				titleW = width;
			}
			titleH = titleRowHeight;
		}
		// With a separator, the title bar gets its own gradient and the background starts below
		// it.
		if (hasTitle && showSeparator) {
			if (clipVisible(titleX, titleY, titleW, titleH, g))
				paintTitle(g, titleX, titleY, titleW, titleH);
			bodyY += titleH;
			bodyH -= titleH;
		}
		if (drawBackground
				&& clipVisible(bodyX, bodyY, bodyW, bodyH, g))
			paintBackground(g, bodyX, bodyY, bodyW, bodyH);
		if (compactMode) {
			// The border encloses the title too when it sits inside the menu with a separator.
			if (!titleFirst && showSeparator) {
				bodyY -= titleH;
				bodyH += titleH;
			}
			paintBorder(g, bodyX - 4, bodyY - 4, bodyW + 8, bodyH + 8);
		}
		int itemsTop = offsetY;
		if (hasTitle) {
			int headerX = titleX + titleOffsetX;
			if (clipVisible(headerX, titleY, titleW, titleRowHeight, g))
				paintTitleContent(g, headerX, titleY, titleH);
			itemsTop += titleRowHeight;
		}
		// Keeps rows from drawing over the title row; titleRowHeight is zero when there is no
		// title.
		g.setClip(offsetX, itemsTop, width, height - titleRowHeight);
		// Align bit 2 centres short content vertically and bit 8 moves it to the bottom.
		if (contentHeight < viewportHeight)
			if ((itemAlign & 2) != 0)
				offsetY += viewportHeight - contentHeight >> 1;
			else if ((itemAlign & 8) != 0)
				offsetY += viewportHeight - contentHeight;
		if (alignMode == 0) {
			for (int rowIndex = 0; rowIndex < itemCount; rowIndex++) {
				int rowX = offsetX + contentLeft
						+ itemRects[rowIndex * 4 + 0];
				int rowY = itemRects[rowIndex * 4 + 1] - scrollOffset;
				int rowW = itemRects[rowIndex * 4 + 2];
				int rowH = itemRects[rowIndex * 4 + 3];
				// In list mode only rows that fit wholly in the viewport are drawn; a partly
				// visible row is skipped.
				if (rowY >= 0 && rowY + rowH <= viewportHeight) {
					rowY += offsetY + contentTop;
					// clipVisible also sets the clip to the content area, so each row is cut at
					// the viewport edges.
					if (clipVisible(offsetX + contentLeft, offsetY
							+ contentTop, contentWidth, viewportHeight, g))
						paintItem(g, rowIndex, rowX, rowY, rowW, rowH, offsetX);
				}
			}
		} else if (alignMode == 1) {
			for (int rowIndex = 0; rowIndex < itemCount; rowIndex++) {
				int rowX = contentLeft + itemRects[rowIndex * 4 + 0];
				int rowY = contentTop + itemRects[rowIndex * 4 + 1]
						- scrollOffset;
				int rowW = itemRects[rowIndex * 4 + 2];
				int rowH = itemRects[rowIndex * 4 + 3];
				// In text mode partly visible rows are drawn and the content clip cuts them.
				if (rowY + rowH >= contentTop
						&& rowY < contentTop + viewportHeight
						&& clipVisible(offsetX + contentLeft, offsetY
								+ contentTop, contentWidth, viewportHeight, g))
					paintItem(g, rowIndex, offsetX + rowX, offsetY + rowY, rowW,
							rowH, offsetX);
			}
		}
		// The caller's clip is restored first because the arrows sit in the bands outside the
		// content area. As in every TileCursor draw call here, the cursor's own width and height
		// are added to the top-left corner.
		if (needsUpArrow()) {
			int upX = offsetX + iconCenterX;
			int upY = offsetY + iconCenterY;
			upX -= upScroller.getSpan() >> 1;
			upY -= upScroller.getFlags() >> 1;
			g.setClip(clipX, clipY, clipW, clipH);
			upScroller.draw(g, upX + upScroller.getWidth(), upY
					+ upScroller.getHeight());
		}
		if (needsDownArrow()) {
			int downX = offsetX + iconCenterX;
			int downY = offsetY + downIconY;
			downX -= downScroller.getSpan() >> 1;
			downY -= downScroller.getFlags() >> 1;
			g.setClip(clipX, clipY, clipW, clipH);
			downScroller.draw(g, downX + downScroller.getWidth(), downY
					+ downScroller.getHeight());
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// The stored origin includes the compact offset and the vertical alignment shift.
		lastX = offsetX;
		lastY = offsetY;
	}

	public void paint(Graphics g) {
		paintItem(g, savedX, savedY);
	}

	/**
	 * Event type 3 compares key with the command slots, type 0 maps it through
	 * GameCanvas.mapKeyCode for navigation, and type 1 ends continuous scrolling. Every event,
	 * releases included, is dropped while a queued action waits for getItemBounds.
	 */
	public void pointerPressed(int key, int eventType) {
		int result = -1;
		if (actionPending)
			return;
		switch (eventType) {
		case 3:
			if (alignMode == 0) {
				if (key == keyCodes[1])
					result = 0;
				if (selectedIndex != -1 && itemStates[selectedIndex] != 1
						&& key == keyCodes[0]) {
					// The activate key steps a slider or option value forward with wrap, so a
					// slider at its top value goes back to 0.
					if (itemTypes[selectedIndex] == 4
							|| itemTypes[selectedIndex] == 5)
						selectedValues[selectedIndex] = (selectedValues[selectedIndex] + 1)
								% valueCounts[selectedIndex];
					result = 1;
				}
			} else {
				result = 0;
			}
			break;
		case 0:
			int keyCode = GameCanvas.mapKeyCode(key);
			// Codes 52 and 54 change the value; a slider clamps while an option wraps. An option
			// with 3 values at 0 goes to (-1 + 3) % 3 = 2; a slider at its top gains nothing and
			// queues no action.
			if (alignMode == 0 && selectedIndex != -1
					&& (itemTypes[selectedIndex] == 4
							|| itemTypes[selectedIndex] == 5)
					&& itemStates[selectedIndex] != 1) {
				int oldValue = selectedValues[selectedIndex];
				if (keyCode == 52)
					selectedValues[selectedIndex]--;
				else if (keyCode == 54)
					selectedValues[selectedIndex]++;
				if (itemTypes[selectedIndex] == 4)
					selectedValues[selectedIndex] = Math.max(Math.min(
							selectedValues[selectedIndex],
							valueCounts[selectedIndex] - 1), 0);
				else
					selectedValues[selectedIndex] = (selectedValues[selectedIndex] + valueCounts[selectedIndex])
							% valueCounts[selectedIndex];
				if (selectedValues[selectedIndex] != oldValue)
					result = 1;
			}
			// In list mode code 53 activates the selection; in text mode it is passed on as the
			// slot 0 command when one is set.
			if (keyCode == 53) {
				if (alignMode == 0) {
					if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
						if (itemTypes[selectedIndex] == 0) {
							result = 1;
						} else if (itemTypes[selectedIndex] == 5
								|| itemTypes[selectedIndex] == 4) {
							selectedValues[selectedIndex] = (selectedValues[selectedIndex] + 1)
									% valueCounts[selectedIndex];
							result = 1;
						}
					}
				} else if (keyCodes[0] != -1) {
					result = 0;
					key = keyCodes[0];
				}
			} else if (keyCode == 50) {
				if (alignMode == 0) {
					int prev = prevSelectable(selectedIndex);
					if (prev != -1) {
						focusItem(prev);
						if (needsUpArrow())
							upScroller.setLayerAndMode(1, 1, true);
						resetScrollState();
					}
				} else if (alignMode == 1) {
					scrollMode = 2;
					scrollKeyState = 0;
				}
			} else if (keyCode == 56)
				if (alignMode == 0) {
					int next = nextSelectable(selectedIndex);
					if (next != -1) {
						focusItem(next);
						if (needsDownArrow())
							downScroller.setLayerAndMode(1, 1, true);
						resetScrollState();
					}
				} else if (alignMode == 1) {
					scrollMode = 1;
					scrollKeyState = 0;
				}
			break;
		case 1:
			if (scrollKeyState == 1)
				scrollMode = 0;
			else
				scrollKeyState = 2;
			break;
		}
		// Result 1 carries the selected item's value, which is set only when an item is selected;
		// result 0 carries the key or command code.
		if (result != -1) {
			actionPending = true;
			actionResult[0] = result;
			if (result == 1)
				actionResult[1] = itemValues[selectedIndex];
			else
				actionResult[1] = key;
		}
	}

	/**
	 * Selects index itself when it is selectable, else the next one after it. The view is then
	 * scrolled by whole rows to keep row index near the middle: with pageSize 5, row 8 and a
	 * current top of 2, the top becomes 6, so rows 6 to 10 show. The top is then held between 0
	 * and the last full page.
	 */
	public void focusItem(int index) {
		selectedIndex = nextSelectable(index - 1);
		if (selectedIndex == -1)
			return;
		tickSaved = 0;
		textScrollSaved = 0;
		scrollDirSaved = 0;
		if (contentHeight > viewportHeight) {
			int topRow = scrollOffset / rowStep;
			int rowTotal = contentHeight / rowStep;
			int itemRow = itemRects[index * 4 + 1] / rowStep;
			topRow = Math.max(topRow, itemRow - (pageSize >> 1));
			topRow = Math.min(topRow, itemRow - (pageSize - 1 >> 1));
			topRow = Math.max(topRow, 0);
			topRow = Math.min(topRow, rowTotal - pageSize);
			scrollOffset = topRow * rowStep;
		} else {
			scrollOffset = 0;
		}
		scrollDirSaved = 0;
		textScrollSaved = 0;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * No range check; paintToggle and paintIcon use the value to pick icons, labels and layers.
	 */
	public void setOptionValue(int index, int value) {
		selectedValues[index] = value;
	}

	public int getOptionValue(int index) {
		return selectedValues[index];
	}

	/**
	 * Interpolates each colour channel linearly down the rectangle and fills bands of step rows.
	 * With a top red of 0 and a bottom red of 100 over 11 rows, row 5 gets 5 * 100 / 10 = 50. The
	 * last band is shortened to end at height.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width,
			int height, int topColor, int bottomColor, int step) {
		if (topColor != bottomColor) {
			int redMask = 0xff0000;
			int greenMask = 65280;
			int blueMask = 255;
			int red = (topColor & redMask) >> 16;
			int green = (topColor & greenMask) >> 8;
			int blue = topColor & blueMask;
			int redDelta = ((bottomColor & redMask) >> 16) - red;
			int greenDelta = ((bottomColor & greenMask) >> 8) - green;
			int blueDelta = (bottomColor & blueMask) - blue;
			for (int row = 0; row < height; row += step) {
				if (row + step > height)
					step = height - row;
				g.setColor(red + (row * redDelta) / (height - 1), green
						+ (row * greenDelta) / (height - 1), blue
						+ (row * blueDelta) / (height - 1));
				g.fillRect(x, y + row, width, step);
			}

		} else {
			g.setColor(topColor);
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Static wrapper that wraps with no indent; it sets the scratch font that wrapText reads.
	 */
	public static String[] splitText(String s, GameFont font, int maxWidth) {
		activeFont = font;
		return wrapText(s, maxWidth, 0, 0);
	}

	/**
	 * Sizes the title row: an icon or layout gets 6 pixels of gap, the row is the taller of font
	 * and icon plus 10, the text width is capped to what fits, and bit 1 or 4 of titleAlign
	 * centres or right-aligns the block.
	 */
	private void layoutTitle(boolean computeOnly) {
		if (hasTitle) {
			int iconW = 0;
			int iconH = 0;
			if (titleIcon != null) {
				iconW = titleIcon.getWidth() + 6;
				iconH = titleIcon.getHeight();
			}
			if (titleLayout != null) {
				iconW = titleLayout.getSpan() + 6;
				iconH = titleLayout.getFlags();
			}
			titleIconWidth = iconW;
			titleRowHeight = Math.max(titleHeight, iconH) + 10;
			int labelW = iconW;
			int barWidth = titleFirst ? viewWidth : width;
			int textSpace = barWidth - 6 - iconW; // largura disponível para texto
			// The title is kept as one line; it is not wrapped.
			if (titleText != null)
				titleLines = new String[] { titleText };

			int textMaxW = 0;
			boolean hasLines = titleLines != null;
			if (hasLines) {
				for (int index = 0; index < titleLines.length; index++) {
					int lineW = titleFont.getStringWidth(titleLines[index]);
					textMaxW = Math.max(textMaxW, lineW);
				}

				// A real layout drops titleText, so later layouts reuse titleLines until addText
				// sets new text.
				if (!computeOnly)
					titleText = null;
			}
			if (hasLines) {
				// With a 240 px bar and a 30 px icon slot, text wider than 204 px is capped there
				// and left to the title marquee.
				textMaxW = Math.min(textMaxW, barWidth - labelW - 6);
				titleTextWidth = textMaxW + 6;
				labelW += titleTextWidth;
			} else {
				titleTextWidth = 0;
			}
			titleOffsetX = 0;
			if ((titleAlign & 1) != 0)
				titleOffsetX = barWidth - labelW >> 1;
			else if ((titleAlign & 4) != 0)
				titleOffsetX = barWidth - labelW;
		} else {
			titleRowHeight = 0;
		}
	}

	/**
	 * Finds contentTop, the viewport and every row rectangle. It runs one pass without arrows and,
	 * if the content overflows or autoScroll allows it, a second pass with arrow bands reserved;
	 * there are never more than two passes.
	 */
	private void layoutItems(boolean computeOnly) {
		int top;
		if (hasTitle) {
			top = titleRowHeight;
			if (titleFirst)
				top += insetY;
		} else {
			top = insetY;
		}
		contentTop = top;
		// The viewport never reaches past the screen minus the line kept free at the bottom.
		int screenBottom = viewY + viewHeight - viewBottomInset;
		int totalHeight = height;
		int plainHeight = Math.min(totalHeight - contentTop - insetY, screenBottom - contentTop);
		int arrowHeight = Math.min(totalHeight - insetY - downArrowHeight, screenBottom) - contentTop
				- upArrowHeight;
		int maxIconW = 0;
		int maxIconH = 0;
		boolean hasValues = false;
		boolean hasGrid = false;
		// Text mode only needs to know whether any grid is present; list mode measures one shared
		// icon column over every item.
		if (alignMode != 0) {
			if (alignMode == 1)
				for (int index = 0; index < itemCount; index++)
					hasGrid = hasGrid || itemTypes[index] == 6;

		} else {
			for (int index = 0; index < itemCount; index++) {
				int padding = getItemPadding(index);
				Image[] icons = itemIcons[index];
				if (icons != null) {
					for (int icon = 0; icon < icons.length; icon++)
						if (icons[icon] != null) {
							maxIconW = Math.max(maxIconW, icons[icon].getWidth()
									+ (padding << 1));
							maxIconH = Math.max(maxIconH, icons[icon].getHeight() + 10);
						}

				}
				TileCursor tileCursor = itemLayouts[index];
				if (tileCursor != null) {
					for (int layer = 0; layer < tileCursor.getLayerCount(); layer++) {
						// Each layer is selected in turn so the widest and tallest layer set the
						// column size.
						tileCursor.setLayerAndMode(layer, -2, true);
						maxIconW = Math.max(maxIconW, tileCursor.getSpan() + (padding << 1));
						maxIconH = Math.max(maxIconH, tileCursor.getFlags() + 10);
					}
				}
				hasValues = hasValues || itemTypes[index] == 4
						|| itemTypes[index] == 5;
				if (itemTypes[index] == 5) {
					Image[] optIcons = optionIcons[index];
					if (optIcons != null) {
						for (int icon = 0; icon < optIcons.length; icon++)
							if (optIcons[icon] != null)
								maxIconH = Math.max(maxIconH, optIcons[icon].getHeight() + 10);
					}
					TileCursor box = optionBoxes[index];
					if (box != null) {
						for (int layer = 0; layer < box.getLayerCount(); layer++) {
							box.setLayerAndMode(layer, -2, true);
							maxIconH = Math.max(maxIconH, box.getFlags() + 10);
						}
					}
				}
			}

		}
		// Rebuilt on every layout, so earlier measurements never remain.
		itemRects = new int[itemCount * 4];
		iconWidths = new int[itemCount];
		labelWidths = new int[itemCount];
		if (alignMode == 1)
			lineCounts = new int[itemCount];
		if (hasValues) {
			barWidths = new int[itemCount];
			textWidths = new int[itemCount];
		}
		if (hasGrid) {
			cellColumnWidths = new int[itemCount][];
			rowHeights = new int[itemCount][];
			cellLines = new String[itemCount][][];
		}
		if (alignMode == 0) {
			// The list row step is the tallest of the icons, the default or per-item font plus 10,
			// and the cursor sprite.
			rowStep = Math.max(maxIconH, hintHeight + 10);
			if (itemFonts != null) {
				for (int index = 0; index < itemCount; index++)
					if (itemFonts[index] != null)
						rowStep = Math.max(rowStep,
								itemFonts[index].getLineHeight() + 10);

			}
			if (alignMode == 0 && cursorSprite != null)
				rowStep = Math.max(rowStep, cursorSprite.getFlags());
		}
		layoutRows(maxIconW, maxIconH, computeOnly);
		for (int index = 0; index < itemCount; index++)
			if ((getItemAlign(index) & 1) != 0)
				itemRects[index * 4 + 0] = contentWidth - itemRects[index * 4 + 2] >> 1;
			else if ((getItemAlign(index) & 4) != 0)
				itemRects[index * 4 + 0] = contentWidth - itemRects[index * 4 + 2];

		boolean withArrows = false;
		do {
			if (withArrows) {
				contentTop = top + upArrowHeight;
				viewportHeight = arrowHeight;
				iconCenterX = width >> 1;
				// The up arrow is centred in the band reserved above the content, and the down
				// arrow in the band below.
				iconCenterY = contentTop - upArrowHeight + (upArrowHeight >> 1);
				downIconY = contentTop + viewportHeight
						+ (downArrowHeight >> 1);
			} else {
				viewportHeight = plainHeight;
			}
			// Text mode keeps a 5 px margin at the top and bottom, then trims the viewport to
			// whole lines and gives half the leftover to the top: 100 px with 16 px lines becomes
			// 96 px, with 2 px added above.
			if (alignMode == 1) {
				contentTop += 5;
				viewportHeight -= 10;
				if (!computeOnly) {
					boolean hasLines = false;
					int index = itemCount;
					while (--index >= 0)
						hasLines = hasLines || itemLines[index] != null;
					if (hasLines) {
						int lineH = bodyHeight;
						contentTop += viewportHeight % lineH >> 1;
						viewportHeight = viewportHeight / lineH * lineH;
					}
				}
			}
			// Rows are stacked; in text mode each next row starts on a line boundary, so 20 px of
			// text with 16 px lines moves the next row to 32.
			int rowY = 0;
			for (int index = 0; index < itemCount; index++) {
				itemRects[index * 4 + 1] = rowY;
				rowY += itemRects[index * 4 + 3];
				if (alignMode == 1 && rowY != 0)
					rowY = ((rowY - 1) / bodyHeight + 1)
							* bodyHeight;
			}

			// Content height is the bottom of the last row; with no items it keeps its earlier
			// value.
			if (itemCount > 0)
				contentHeight = itemRects[(itemCount - 1) * 4 + 1]
						+ itemRects[(itemCount - 1) * 4 + 3];
			// The arrow pass ends the loop; the first pass asks for arrows when content overflows,
			// or under autoScroll when at least three rows or lines fit with arrows.
			if (withArrows) {
				withArrows = false;
			} else if (contentHeight > viewportHeight) {
				withArrows = true;
			} else if (autoScroll)
				if (alignMode == 0 && arrowHeight / rowStep >= 3)
					withArrows = true;
				else if (alignMode == 1 && arrowHeight / bodyHeight >= 3)
					withArrows = true;
		} while (withArrows);
	}

	/**
	 * Per-item override first, then defaultFont.
	 */
	private GameFont fontFor(int index) {
		if (itemFonts != null && itemFonts[index] != null)
			return itemFonts[index];
		return defaultFont;
	}

	/**
	 * Fills in each item's width and height in itemRects and, in text mode, wraps its label; grid
	 * items are handed to layoutGridRow.
	 */
	private void layoutRows(int iconWidth, int iconHeight, boolean computeOnly) {
		for (int index = 0; index < itemCount; index++) {
			GameFont font = fontFor(index);
			int fontHeight = font.getLineHeight();
			int padding = getItemPadding(index);
			if (itemTypes[index] == 6) {
				layoutGridRow(index, computeOnly);
				continue;
			}
			int itemIconW = 0;
			int itemIconH = 0;
			// Text mode uses the item's own first icon or layout; list mode uses the shared column
			// measured in layoutItems.
			if (alignMode != 0) {
				if (itemIcons[index] != null) {
					itemIconW = itemIcons[index][0].getWidth() + (padding << 1);
					itemIconH = itemIcons[index][0].getHeight();
				} else if (itemLayouts[index] != null) {
					itemIconW = itemLayouts[index].getSpan() + (padding << 1);
					itemIconH = itemLayouts[index].getFlags();
				}
			} else {
				itemIconW = iconWidth;
				itemIconH = iconHeight;
			}
			iconWidths[index] = itemIconW;
			int rowWidth = 0;
			int rowHeight = itemIconH;
			if (itemTypes[index] == 5) {
				int boxW = 0;
				Image optIcons[] = optionIcons[index];
				if (optIcons != null) {
					for (int icon = 0; icon < optIcons.length; icon++)
						if (optIcons[icon] != null)
							boxW = Math.max(boxW, optIcons[icon].getWidth()
									+ (padding << 1));

				}
				TileCursor box = optionBoxes[index];
				if (box != null) {
					for (int layer = 0; layer < box.getLayerCount(); layer++) {
						box.setLayerAndMode(layer, -2, true);
						boxW = Math.max(boxW, box.getSpan()
								+ (padding << 1));
					}

				}
				barWidths[index] = boxW;
				int labelW = 0;
				if (optionLabels[index] != null) {
					for (int option = 0; option < optionLabels[index].length; option++) {
						String s = optionLabels[index][option];
						if (s != null) {
							labelW = Math.max(labelW, font.getStringWidth(s));
						}
					}
					labelW += padding << 1;
				}
				textWidths[index] = labelW;
				rowWidth += boxW + labelW;
			} else if (itemTypes[index] == 4) {
				// Bars are 9 px wide on a 10 px pitch, so a 5-value slider with 4 bars needs 9 + 3
				// * 10 = 39 px plus 6 px of padding, 45 in all.
				int barW = 9 + (valueCounts[index] - 2) * 10 + (padding << 1);
				barWidths[index] = barW;
				textWidths[index] = 0;
				rowWidth += barW;
			}
			int indentW = 0;
			int indentLines = 0;
			// The icon sits beside the first lines of text, which wrapText shortens by its width:
			// a 40 px icon with 16 px lines takes (39 / 16) + 1 = 3 lines.
			if (alignMode == 1) {
				if (itemIcons[index] != null) {
					indentW = itemIcons[index][0].getWidth() + (padding << 1);
					indentLines = (itemIcons[index][0].getHeight() - 1)
							/ bodyHeight + 1;
				} else if (itemLayouts[index] != null) {
					indentW = itemLayouts[index].getSpan() + (padding << 1);
					indentLines = (itemLayouts[index].getFlags() - 1) / bodyHeight + 1;
				}
				lineCounts[index] = indentLines;
			} else if (alignMode == 0) {
				rowWidth += itemIconW;
			}
			String lines[] = itemLines[index];
			String label = itemLabels[index];
			// Text mode wraps the label with bodyFont, or titleFont for items 0 and 1 when
			// boldFirstItems is set; list mode keeps it on one line.
			if (label != null)
				if (alignMode != 0) {
					activeFont = alignMode == 0 ? font : bodyFont;
					if (boldFirstItems && (index == 0 || index == 1))
						activeFont = titleFont;
					lines = wrapText(label, contentWidth - (padding << 1)
							- rowWidth, indentW, indentLines);
				} else {
					lines = new String[] { label };
				}
			if (lines != null) {
				GameFont lineFont = bodyFont;
				if (alignMode == 0)
					lineFont = font;
				int textW = 0;
				for (int line = 0; line < lines.length; line++) {
					int lineW = lineFont.getStringWidth(lines[line]);
					if (line < indentLines)
						lineW += indentW;
					textW = Math.max(textW, lineW);
				}

				// Wider text is capped to the space left; the selected row's marquee shows the
				// rest in list mode.
				textW = Math.min(textW, (contentWidth - rowWidth) - (padding << 1));
				labelWidths[index] = textW + (padding << 1);
				rowWidth += labelWidths[index];
				int textH;
				if (alignMode != 0)
					textH = bodyHeight * lines.length;
				else
					textH = fontHeight + 10;
				rowHeight = Math.max(rowHeight, textH);
				// A real layout drops the label, so later layouts reuse the wrapped lines as they
				// are and do not rewrap for a new width.
				if (!computeOnly)
					itemLabels[index] = null;
				itemLines[index] = lines;
			} else if (itemIcons[index] == null && itemLayouts[index] == null) {
				rowHeight = 0;
			}
			if (alignMode == 1 && lines == null)
				rowWidth += itemIconW;
			// Sliders and options stretch to the full content width so the control sits at the
			// right edge.
			if (!computeOnly
					&& (itemTypes[index] == 5 || itemTypes[index] == 4))
				rowWidth = contentWidth;
			if (alignMode == 0 && rowHeight > 0)
				rowHeight = rowStep;
			itemRects[index * 4 + 2] = rowWidth;
			itemRects[index * 4 + 3] = rowHeight;
		}

	}

	/**
	 * Auto columns (weight -1) take their widest content plus 6 px; the remaining width is shared
	 * by percentage weights and the rounding leftover goes to the last column. With 200 px, one
	 * auto column of 50 and weights 60 and 40, the others get 90 and 60.
	 */
	private void layoutGridRow(int index, boolean computeOnly) {
		int padding = getItemPadding(index);
		int innerWidth = contentWidth - (padding << 1);
		int totalHeight = 0;
		int weights[] = columnWeights[index];
		int columns = weights.length;
		int cells = 0;
		if (cellTexts[index] != null)
			cells = cellTexts[index].length;
		else if (cellImages[index] != null)
			cells = cellImages[index].length;
		else if (cellLayouts[index] != null)
			cells = cellLayouts[index].length;
		// Integer division drops a last row that has fewer cells than columns.
		int rows = cells / columns;
		int colWidths[] = new int[columns];
		int heights[] = new int[rows];
		String lines[][] = new String[cells][];
		cellColumnWidths[index] = colWidths;
		rowHeights[index] = heights;
		cellLines[index] = lines;
		int freeWidth = innerWidth;
		for (int col = 0; col < columns; col++)
			if (weights[col] == -1) {
				int colW = 0;
				for (int cell = col; cell < cells; cell += columns) {
					if (cellTexts[index] != null && cellTexts[index][cell] != null) {
						String s = cellTexts[index][cell];
						colW = Math.max(colW, bodyFont.getStringWidth(s));
						// Text in an auto column stays on one line and is not wrapped.
						lines[cell] = new String[] { s };
					}
					if (cellImages[index] != null && cellImages[index][cell] != null)
						colW = Math.max(colW, cellImages[index][cell].getWidth());
					if (cellLayouts[index] != null && cellLayouts[index][cell] != null)
						colW = Math.max(colW, cellLayouts[index][cell].getSpan());
				}

				colW += 6;
				colWidths[col] = colW;
				freeWidth -= colW;
			}

		for (int col = 0; col < columns; col++)
			if (weights[col] != -1)
				colWidths[col] = freeWidth * weights[col] / 100;

		int rest = innerWidth;
		for (int col = 0; col < columns; col++)
			rest -= colWidths[col];

		colWidths[columns - 1] += rest;
		int cell = 0;
		for (int row = 0; row < rows; row++) {
			int rowH = 0;
			for (int col = 0; col < columns; col++) {
				if (weights[col] != -1) {
					int textWidth = colWidths[col] - 6;
					if (cellTexts[index] != null && cellTexts[index][cell] != null)
						cellLines[index][cell] = splitText(cellTexts[index][cell], bodyFont, textWidth);
				}
				if (cellLayouts[index] != null && cellLayouts[index][cell] != null)
					rowH = Math.max(rowH, cellLayouts[index][cell].getFlags());
				else if (cellImages[index] != null && cellImages[index][cell] != null)
					rowH = Math.max(rowH, cellImages[index][cell].getHeight());
				else if (cellTexts[index] != null && cellTexts[index][cell] != null)
					rowH = Math.max(rowH, cellLines[index][cell].length * bodyHeight);
				cell++;
			}

			// Row heights are rounded up to whole body lines; an empty row gives (-1 / 16 + 1) *
			// 16 = 16, one line.
			int rounded = ((rowH - 1) / bodyHeight + 1) * bodyHeight;
			heights[row] = rounded;
			totalHeight += rounded;
		}

		// Measuring mode shrinks the table to the narrowest width at which every weighted column
		// still holds its content.
		if (computeOnly) {
			int tableWidth = 0;
			for (int col = 0; col < columns; col++) {
				if (weights[col] == -1)
					continue;
				int colW = 0;
				for (int row = 0; row < rows; row++) {
					int cellIndex = row * columns + col;
					if (cellLayouts[index] != null && cellLayouts[index][cellIndex] != null)
						colW = Math.max(colW, cellLayouts[index][cellIndex].getSpan());
					else if (cellImages[index] != null && cellImages[index][cellIndex] != null)
						colW = Math.max(colW, cellImages[index][cellIndex].getWidth());
					else if (cellLines[index] != null && cellLines[index][cellIndex] != null) {
						String cellText[] = cellLines[index][cellIndex];
						for (int line = 0; line < cellText.length; line++)
							colW = Math.max(colW, bodyFont.getStringWidth(cellText[line]));

					}
				}
				colW += 6;
				// Rounds up so weight percent of the table covers the column: 47 px at 40 percent
				// needs (4700 + 39) / 40 = 118, and 118 * 40 / 100 = 47.
				tableWidth = Math.max(tableWidth, (colW * 100 + weights[col] - 1) / weights[col]);
			}

			int remaining = tableWidth;
			int used = 0;
			for (int col = 0; col < columns; col++) {
				if (weights[col] != -1) {
					colWidths[col] = tableWidth * weights[col] / 100;
					remaining -= colWidths[col];
				}
				used += colWidths[col];
			}

			// The measured width also counts the auto columns, which keep their widths.
			colWidths[columns - 1] += remaining;
			innerWidth = used + remaining;
		}
		// A real layout drops the cell strings; painting uses cellLines.
		if (!computeOnly)
			cellTexts[index] = null;
		itemRects[index * 4 + 2] = innerWidth + (padding << 1);
		itemRects[index * 4 + 3] = totalHeight;
	}

	/**
	 * advanceMarquee works on the shared textScroll fields, so the title state is copied in,
	 * advanced and copied back.
	 */
	private void updateTitleScroll(int deltaTime) {
		if (titleLayout != null)
			titleLayout.advance(deltaTime);
		String lines[] = null;
		if (titleLines != null)
			lines = titleLines;
		if (lines != null) {
			textScrollTick = titleScrollTick;
			textScrollOffset = titleScrollOffset;
			textScrollDirection = titleScrollDirection;
			advanceMarquee(deltaTime, titleFont.getStringWidth(lines[0]),
					titleTextWidth - 6);
			titleScrollOffset = textScrollOffset;
			titleScrollDirection = textScrollDirection;
			titleScrollTick = textScrollTick;
		}
	}

	/**
	 * Every item's animations move on, but only the selected item runs a marquee, kept in the
	 * saved fields between frames.
	 */
	private void updateItemScroll(int index, int deltaTime) {
		if (itemLayouts[index] != null)
			itemLayouts[index].advance(deltaTime);
		if (optionBoxes != null && optionBoxes[index] != null)
			optionBoxes[index].advance(deltaTime);
		if (cellLayouts != null && cellLayouts[index] != null) {
			for (int cell = 0; cell < cellLayouts[index].length; cell++) {
				TileCursor tileCursor = cellLayouts[index][cell];
				if (tileCursor != null)
					tileCursor.advance(deltaTime);
			}

		}
		if (index == selectedIndex && itemLines[index] != null) {
			textScrollTick = tickSaved;
			String lines[] = itemLines[index];
			if (lines != null) {
				textScrollOffset = textScrollSaved;
				textScrollDirection = scrollDirSaved;

				int textWidth = fontFor(index).getStringWidth(lines[0]);
				int padding = getItemPadding(index);
				advanceMarquee(deltaTime, textWidth, labelWidths[index] - (padding << 1));
				textScrollSaved = textScrollOffset;
				scrollDirSaved = textScrollDirection;
			}
			tickSaved = textScrollTick;
		}
	}

	/**
	 * Moves the scroll offset one pixel every 40 ms, turning at -25 and at overflow + 25;
	 * paintText clamps the offset to 0 to overflow, so the ends act as pauses. With tick 0 and 100
	 * ms elapsed, the loop runs three times and leaves the tick at 20.
	 */
	private void advanceMarquee(int deltaTime, int textWidth, int visibleWidth) {
		int overflow = textWidth - visibleWidth;
		// Text that fits never scrolls.
		if (overflow <= 0) {
			textScrollOffset = 0;
		} else {
			int pause = 25;
			int minOffset = -pause;
			int maxOffset = overflow + pause;
			textScrollTick -= deltaTime;
			while (textScrollTick < 0) {
				
				if (textScrollDirection == 1)
					textScrollOffset++;
				else 
					textScrollOffset--;
				if (textScrollOffset > maxOffset) {
					textScrollOffset = maxOffset;
					textScrollDirection = 0;
				} else if (textScrollOffset < minOffset) {
					textScrollOffset = minOffset;
					textScrollDirection = 1;
				}
				
				textScrollTick += 40;
			}
		}
	}

	private void paintTitle(Graphics g, int x, int y, int width,
			int height) {
		fillGradient(g, x, y, width, height, titleColorLight, titleColorDark, 2);
	}

	private void paintBackground(Graphics g, int x, int y, int width, int height) {
		fillGradient(g, x, y, width, height, bgColor, shadowColor, 1);
	}

	/**
	 * Draws four nested one-pixel outlines, three in one colour and the third from outside in the
	 * background colour, clipped to the border box.
	 */
	private void paintBorder(Graphics g, int x, int y, int width, int height) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.setColor(255);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.drawRect(x + 3, y + 3, width - 7, height - 7);
		g.setColor(bgColor);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Index -2 tells paintIcon and paintText to draw the title.
	 */
	private void paintTitleContent(Graphics g, int x, int y, int height) {
		int textWidth = titleTextWidth;
		int iconWidth = titleIconWidth;
		paintIcon(g, -2, x, y, iconWidth, height);
		paintText(g, -2, x + iconWidth, y, textWidth, height);
	}

	/**
	 * Per-item alignment when the array exists, otherwise the menu-wide itemAlign.
	 */
	private int getItemAlign(int index) {
		if ((itemAligns != null))
			return itemAligns[index];
		else
			return itemAlign;
	}

	/**
	 * Draws one row: the selection highlight first, then nothing more during a hidden blink phase,
	 * otherwise the grid or the icon, text and any slider or option control.
	 */
	private void paintItem(Graphics g, int index, int offsetX, int offsetY,
			int width, int height, int menuX) {
		getItemPadding(index);
		int itemWidth = labelWidths[index];
		int iconWidth = iconWidths[index];
		// In text mode the icon lies inside the text indent, so the text starts at the row's left
		// edge.
		if (alignMode == 1 && itemWidth > 0) {
			iconWidth = 0;
		} else if (alignMode == 0 && index == selectedIndex) {
			if (cursorSprite == null) {
				g.setColor(highlightColor);
				g.fillRect(menuX + contentLeft, offsetY, contentWidth, height);
			} else {
				// The sprite state from rewind(1) is tiled across the row, then the states from
				// rewind(0) and rewind(2) are drawn at the left and right edges.
				cursorSprite.rewind(1);
				int tileWidth = cursorSprite.getTile(0).getWidth();
				int tileX = menuX + contentLeft;
				int endX = menuX + contentLeft + contentWidth;
				g.setClip(menuX + contentLeft, 0, contentWidth, GameCanvas
						.getCanvasHeight());
				for (; tileX < endX; tileX += tileWidth)
					cursorSprite.draw(g, tileX, offsetY + (cursorSprite.getFlags() >> 1));

				// The clip is set to the whole canvas here, so the rest of this row draws without
				// the content clip.
				g.setClip(0, 0, GameCanvas.getCanvasWidth(), GameCanvas
						.getCanvasHeight());
				cursorSprite.rewind(0);
				cursorSprite.draw(g, menuX + contentLeft, offsetY
						+ (cursorSprite.getFlags() >> 1));
				cursorSprite.rewind(2);
				cursorSprite.draw(g, menuX + contentLeft + contentWidth, offsetY
						+ (cursorSprite.getFlags() >> 1));
			}
		}
		// During a hidden blink phase the highlight still shows but the content does not.
		if (isBlinkOff(index))
			return;
		if (itemTypes[index] == 6) {
			paintGrid(g, index, offsetX, offsetY, width, height);
		} else {
			int iconX = offsetX;
			int textX = offsetX + iconWidth;
			// With bit 4 set, list mode puts the text right-aligned with the icon after it, and
			// text mode puts the icon at the right edge.
			if ((getItemAlign(index) & 4) != 0) {
				if (alignMode == 0) {
					textX = offsetX + width - itemWidth - iconWidth;
					iconX = textX + itemWidth;
				} else {
					textX = offsetX;
					iconX = offsetX + width - iconWidths[index];
				}
			}
			paintIcon(g, index, iconX, offsetY, iconWidths[index], height);
			paintText(g, index, textX, offsetY + 2, itemWidth, height);
			if (itemTypes[index] == 5)
				paintToggle(g, index, offsetX, offsetY, width, height);
			else if (itemTypes[index] == 4)
				paintBars(g, index, offsetX, offsetY, width, height);
		}
	}

	/**
	 * Picks frame 0 for the title and text mode; in list mode frame 1 marks the selection, 2 an
	 * item with a nonzero state, and 3 a slider or option at value 0, so icon arrays need enough
	 * frames.
	 */
	private void paintIcon(Graphics g, int index, int offsetX, int offsetY,
			int width, int height) {
		boolean isTitle = index == -2;
		int oldClipX = 0, oldClipY = 0, oldClipW = 0, oldClipH = 0;
		if (isTitle) {
			oldClipX = g.getClipX();
			oldClipY = g.getClipY();
			oldClipW = g.getClipWidth();
			oldClipH = g.getClipHeight();
			g.setClip(0, 0, GameCanvas.getCanvasWidth(), GameCanvas
					.getCanvasHeight());
		}
		int frame;
		if (isTitle || alignMode == 1) {
			frame = 0;
		} else {
			if (itemStates[index] == 0) {
				frame = (selectedIndex != index) ? 0 : 1;
			} else {
				frame = 2;
			}
			if ((itemTypes[index] == 5 || itemTypes[index] == 4)
					&& selectedValues[index] == 0)
				frame = 3;
		}
		Image image = null;
		if (isTitle)
			image = titleIcon;
		else if (itemIcons[index] != null)
			image = itemIcons[index][frame];
		if (image != null) {
			int imageX = offsetX + (width - image.getWidth() >> 1);
			int imageY = offsetY;
			// Title and list icons are centred in the row; a text-mode icon is centred within its
			// indent lines when more lines follow, otherwise it stays at the top.
			if (isTitle || alignMode == 0) {
				imageY += height - image.getHeight() >> 1;
			} else if (itemLines[index] != null
					&& itemLines[index].length > lineCounts[index]) {
				int indentH = lineCounts[index] * bodyHeight;
				imageY += indentH - image.getHeight() >> 1;
			}
			g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
		}
		TileCursor tileCursor = isTitle ? titleLayout : itemLayouts[index];
		if (tileCursor != null) {
			if (frame != tileCursor.getLayerIndex())
				tileCursor.setLayerAndMode(frame, -2, true);
			int layoutX = offsetX + (width - tileCursor.getSpan() >> 1);
			int layoutY = offsetY;
			if (isTitle || alignMode == 0) {
				layoutY += height - tileCursor.getFlags() >> 1;
			} else if (itemLines[index] != null
					&& itemLines[index].length > lineCounts[index]) {
				int indentH = lineCounts[index] * bodyHeight;
				layoutY += indentH - tileCursor.getFlags() >> 1;
			}
			tileCursor
					.draw(g, layoutX + tileCursor.getWidth(), layoutY + tileCursor.getHeight());
		}
		if (isTitle)
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Only sets boldFirstItems; wrapping uses it at the next layout and painting at once.
	 */
	public void setCompact() {
		boldFirstItems = true;
	}

	/**
	 * Draws the title (index -2) or an item's lines with 3 px padding.
	 */
	private void paintText(Graphics g, int index, int offsetX, int offsetY,
			int width, int height) {
		int padding = 3;
		String[] lines;
		if (index == -2) {
			lines = titleLines;
		} else {
			padding = getItemPadding(index);
			lines = itemLines[index];
		}
		if (lines != null) {
			int textX = offsetX + padding;
			int textHeight = bodyHeight;
			GameFont font = bodyFont;
			if (index == -2) {
				textHeight = titleHeight;
				font = titleFont;
			} else if (alignMode == 0) {
				font = fontFor(index);
				textHeight = font.getLineHeight();
			}
			
			if(lines[0].equals("更多游戏"))
				moreGames = true;
			
			if (index != -2 && alignMode == 1) {
				
				if (boldFirstItems && (index == 0 || index == 1)) {
					font = titleFont;
					textHeight = titleHeight;
				}
				
				int lineStep = textHeight;
				int topY = offsetY;
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();

				int lineStart = 0;
				if (topY < clipY) {
					int totalLines = (clipY - topY) / lineStep;
					lineStart = totalLines;
				}
				
				int remainderH = (clipY + clipH) - (topY + lineStart * lineStep);
				int lineEnd = lineStart + (remainderH == 0 ? 0 : (remainderH - 1) / lineStep + 1);
				lineEnd = Math.min(lineEnd, itemLines[index].length);
				int iconWidth = 0;
				int alignLines = 0;
				if (alignMode == 1) {
					iconWidth = iconWidths[index];
					alignLines = lineCounts[index];
				}

				int lineAlign = getItemAlign(index);
				for (int lineIndex = lineStart; lineIndex < lineEnd; lineIndex++) {
					String line = itemLines[index][lineIndex];
					int lineX = textX;
					int lineY = topY + lineStep * lineIndex;
					// The first lines move past the icon, or stop short of it when right-aligned;
					// later lines follow bit 1 or bit 4 alignment.
					if (lineIndex < alignLines) {
						if ((lineAlign & 4) != 0) {
							int lineWidth = font.getStringWidth(line);
							lineX = (lineX + width - lineWidth - padding) - iconWidth;
						} else {
							lineX += iconWidth;
						}
					} else if ((lineAlign & 1) != 0) {
						int lineWidth = font.getStringWidth(line);
						lineX += (width - lineWidth >> 1) - padding;
					} else if ((lineAlign & 4) != 0) {
						int lineWidth = font.getStringWidth(line);
						lineX += width - lineWidth - padding;
					}
					font.drawString(g, line, lineX, lineY,
							Graphics.TOP | Graphics.LEFT);
				}

			} else {
				// Single-line text is centred vertically; when too wide it is clipped to its box
				// and shifted by the marquee, but only for the title or the selected row.
				int lineY = offsetY + (height - textHeight >> 1);
				int textWidth = font.getStringWidth(lines[0]);
				boolean fitsWidth = textWidth <= width - padding * 2;
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipW = g.getClipWidth();
				int oldClipH = g.getClipHeight();
				if (!fitsWidth) {
					int clipRight = oldClipX + oldClipW;
					int clipBottom = oldClipY + oldClipH;
					// The new clip is the overlap of the old clip and the text box, with width and
					// height kept at zero or more.
					int clipLeft = Math.max(oldClipX, textX);
					int clipTop = Math.max(oldClipY, offsetY);
					int newClipRight = Math.min(clipRight, textX + (width - padding * 2));
					newClipRight = Math.max(clipLeft, newClipRight);
					int newClipBottom = Math.min(clipBottom, offsetY + height);
					newClipBottom = Math.max(clipTop, newClipBottom);
					g.setClip(clipLeft, clipTop, newClipRight - clipLeft, newClipBottom - clipTop);
					if (index == -2) {
						// Negative offsets hold the text at its start and the cap at overflow
						// holds it at its end, giving the marquee's pauses.
						if (titleScrollOffset >= 0) {
							int overflow = textWidth - (titleTextWidth - (padding << 1));
							textX -= Math.min(overflow, titleScrollOffset);
						}
					} else if (index == selectedIndex && textScrollSaved >= 0) {
						int overflow = textWidth - (labelWidths[index] - (padding << 1));
						textX -= Math.min(overflow, textScrollSaved);
					}
				}
				font.drawString(g, lines[0], textX, lineY,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}
			moreGames = false;
		}
	}

	private int getItemPadding(int index) {
		return 3;
	}

	/**
	 * Draws valueCounts - 1 bars rising in height, bottom-aligned at the row centre plus half a
	 * line; bars up to the current value take one colour and the rest another. Four bars with a 16
	 * px font are 4, 8, 12 and 16 px tall.
	 */
	private void paintBars(Graphics g, int index, int offsetX, int offsetY,
			int width, int height) {
		int padding = getItemPadding(index);
		int barAreaStartX = offsetX + width - textWidths[index]
				- barWidths[index];
		if ((getItemAlign(index) & 4) != 0)
			barAreaStartX = offsetX;
		int totalBars = valueCounts[index] - 1;
		int activeBars = selectedValues[index];
		int fullBarHeight = fontFor(index).getLineHeight();
		for (int barIndex = 1; barIndex <= totalBars; barIndex++) {
			int barX = barAreaStartX + (barIndex - 1) * 10 + padding;
			int barY = offsetY + (height + fullBarHeight >> 1) ;
			int barHeight = fullBarHeight * barIndex / totalBars;
			if (activeBars >= barIndex)
				g.setColor(255 << 16);
			else
				g.setColor(0);
			g.fillRect(barX, barY - barHeight, 9, barHeight);
		}

	}

	/**
	 * Draws the current value's icon or layout layer in its box, with the label to its right; the
	 * value must be a valid index into whichever arrays are present.
	 */
	private void paintToggle(Graphics g, int index, int offsetX, int offsetY,
			int width, int height) {
		int padding = getItemPadding(index);
		int labelWidth = textWidths[index];
		int boxWidth = barWidths[index];
		int boxX = offsetX + width - labelWidth - boxWidth;
		if ((getItemAlign(index) & 4) != 0)
			boxX = offsetX;
		int selected = selectedValues[index];
		if (optionIcons[index] != null) {
			Image icon = optionIcons[index][selected];
			if (icon != null)
				g.drawImage(icon, boxX + (boxWidth >> 1), offsetY
						+ (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
		} else if (optionBoxes[index] != null) {
			TileCursor box = optionBoxes[index];
			if (selected != box.getLayerIndex())
				box.setLayerAndMode(selected, -2, true);
			box.draw(g, boxX + box.getWidth() + (boxWidth - box.getSpan() >> 1),
					offsetY + box.getHeight() + (height - box.getFlags() >> 1)
							);
		}
		if (optionLabels[index] != null) {
			GameFont labelFont = fontFor(index);
			int lh = labelFont.getLineHeight();
			String label = optionLabels[index][selected];
			if (label != null)
				labelFont.drawString(g, label, boxX + boxWidth + padding,
						offsetY + (height - lh >> 1),
						Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Walks cells row by row; each cell gets 3 px padding per side and draws a layout, else an
	 * image, else its wrapped lines, placed by align bits 1 (centre) and 4 (right) across and 2
	 * (centre) and 8 (bottom) down.
	 */
	private void paintGrid(Graphics g, int index, int offsetX,
			int offsetY, int width, int height) {
		int itemPadding = getItemPadding(index);
		int[] columnWidths = cellColumnWidths[index];
		int[] heights = rowHeights[index];
		int[] cellAligns = columnAligns[index];
		int columnCount = columnWidths.length;
		int rowCount = heights.length;
		int rowY = offsetY;
		int cellIndex = 0;
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			int cellH = heights[rowIndex];
			int cursorX = offsetX + itemPadding;
			for (int colIndex = 0; colIndex < columnCount; colIndex++) {
				int cellW = columnWidths[colIndex] - 6;
				int align = cellAligns[colIndex];
				int drawX1 = cursorX + 3;
				int drawY1 = rowY;
				if (cellLayouts[index] != null
						&& cellLayouts[index][cellIndex] != null) {
					TileCursor c = cellLayouts[index][cellIndex];
					if ((align & 1) != 0)
						drawX1 += cellW - c.getSpan() >> 1;
					else if ((align & 4) != 0)
						drawX1 += cellW - c.getSpan();
					if ((align & 2) != 0)
						drawY1 += cellH - c.getFlags() >> 1;
					else if ((align & 8) != 0)
						drawY1 += cellH - c.getFlags();
					c.draw(g, drawX1 + c.getWidth(), drawY1 + c.getHeight());
				} else if (cellImages[index] != null
						&& cellImages[index][cellIndex] != null) {
					Image im = cellImages[index][cellIndex];
					if ((align & 1) != 0)
						drawX1 += cellW - im.getWidth() >> 1;
					else if ((align & 4) != 0)
						drawX1 += cellW - im.getWidth();
					if ((align & 2) != 0)
						drawY1 += cellH - im.getHeight() >> 1;
					else if ((align & 8) != 0)
						drawY1 += cellH - im.getHeight();
					g.drawImage(im, drawX1, drawY1,
							Graphics.TOP | Graphics.LEFT);
				} else if (cellLines[index] != null
						&& cellLines[index][cellIndex] != null) {
					String[] lines = cellLines[index][cellIndex];
					int totalH = lines.length * bodyHeight;
					if ((align & 2) != 0)
						drawY1 += cellH - totalH >> 1;
					else if ((align & 8) != 0)
						drawY1 += cellH - totalH;
					int lineY = drawY1;
					for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
						String line = lines[lineIndex];
						int lineX = drawX1;
						if ((align & 1 | align & 4) != 0) {
							int lineWidth = bodyFont.getStringWidth(line);
							if ((align & 1) != 0)
								lineX += cellW - lineWidth >> 1;
							else if ((align & 4) != 0)
								lineX += cellW - lineWidth;
						}
						bodyFont.drawString(g, line, lineX, lineY,
								Graphics.TOP | Graphics.LEFT);
						lineY += bodyHeight;
					}

				}
				cursorX += columnWidths[colIndex];
				cellIndex++;
			}
			rowY += heights[rowIndex];
		}
	}

	/**
	 * Refreshes the soft keys, hiding the activate key for an item with state 1, and clears the
	 * marquee hold; in text mode it also returns the view to the top.
	 */
	private void resetScrollState() {
		GameCanvas.resetSoftKeys();
		int type = -1;
		if (itemTypes != null && selectedIndex < itemTypes.length
				&& selectedIndex != -1)
			type = itemTypes[selectedIndex];
		int state = 0;
		if (itemStates != null && selectedIndex < itemStates.length
				&& selectedIndex != -1)
			state = itemStates[selectedIndex];
		if (keyCodes[0] != -1 && state != 1)
			GameCanvas.showSoftKey(keyCodes[0], 0);
		if (keyCodes[1] != -1)
			GameCanvas.showSoftKey(keyCodes[1], 0);
		if (alignMode == 1) {
			scrollOffset = 0;
			scrollRemainder = 0;
		}
		tickSaved = 0;
	}

	/**
	 * Searches forward with wrap, testing index itself last; for 5 items and index 4 it tests 0,
	 * 1, 2, 3, 4, and for -1 it tests 0 to 4.
	 */
	private int nextSelectable(int index) {
		if (itemCount == 0)
			return -1;
		for (int remaining = itemCount; remaining-- > 0;) {
			index = (index + 1) % itemCount;
			if (isSelectable(index))
				return index;
		}
		return -1;
	}

	/**
	 * Searches backward with wrap, testing index itself last; -1 is treated as 0, so the search
	 * starts at the last item.
	 */
	private int prevSelectable(int index) {
		if (itemCount == 0)
			return -1;
		if (index == -1)
			index = 0;
		for (int remaining = itemCount; remaining-- > 0;) {
			index = (index + itemCount - 1) % itemCount;
			if (isSelectable(index))
				return index;
		}
		return -1;
	}

	private boolean isSelectable(int itemIndex) {
		return itemTypes[itemIndex] == 0
				|| itemTypes[itemIndex] == 4
				|| itemTypes[itemIndex] == 5;
	}

	/**
	 * Greedy wrap by character width. Paragraphs break at the two-character sequence "/n", or at a
	 * literal backslash-n when no "/n" remains; a line breaks at its last space, else after its
	 * last '.' or '/', else inside the word. The first indentLineCount lines are shorter by
	 * minIndentWidth, and an empty text gives one empty line.
	 */
	private static String[] wrapText(String text, int maxWidth,
			int minIndentWidth, int indentLineCount) {
		String NEWLINE_STR = "/n";
		String NEWLINE_ESC_STR = "\\n";
		char BREAK_CHARS[] = { '.', '/' };
		int widthLimit = maxWidth
				- activeFont.getPadding();
		int start = 0;
		int paragraphEnd = 0;
		int length = text.length();
		Vector result = new Vector();
		int lineCount = 0;
		if (text.length() == 0)
			result.addElement(text);
		while (paragraphEnd < length) {
			paragraphEnd = text.indexOf(NEWLINE_STR, start);
			if (paragraphEnd == -1) {
				paragraphEnd = text.indexOf(NEWLINE_ESC_STR, start);
				if (paragraphEnd == -1)
					paragraphEnd = length;
			}
			boolean paragraphDone;
			for (paragraphDone = false; !paragraphDone;) {
				int lineStart;
				int pos = lineStart = start;
				int usedWidth = 0;
				int spaceBreak = -1;
				int limit;
				if (lineCount < indentLineCount)
					limit = widthLimit - minIndentWidth;
				else
					limit = widthLimit;
				// The character that crosses the limit is still counted, so pos ends one past it:
				// with 6 px characters and a 20 px limit, "ab cd" stops after 'c', breaks at the
				// space into "ab", then continues with "cd".
				for (; usedWidth <= limit && pos < paragraphEnd; pos++) {
					char c = text.charAt(pos);
					usedWidth += activeFont.getCharWidth(c);
					
					if (c == ' ')
						spaceBreak = pos + 1;
				}

				if (pos == paragraphEnd && usedWidth <= limit) {
					paragraphDone = true;
				} else if (spaceBreak != -1) {
					pos = spaceBreak - 1;
				} else {
					pos--;
					boolean found = false;
					for (int back = pos; back > lineStart && !found; back--) {
						char c1 = text.charAt(back);
						for (int breakIndex = BREAK_CHARS.length; --breakIndex >= 0 && !found;)
							if (c1 == BREAK_CHARS[breakIndex]) {
								pos = back + 1;
								found = true;
							}

					}
					// a character wider than the line still takes a line of its own
					if (pos == lineStart) {
						pos++;
						paragraphDone = pos == paragraphEnd;
					}

				}
				result.addElement(text.substring(lineStart, pos));
				lineCount++;
				// A paragraph end skips the 2-character separator, and a space break skips the
				// space.
				if (paragraphDone && pos < length)
					pos += NEWLINE_STR.length();
				else if (spaceBreak != -1)
					pos++;
				start = pos;
			}

		}
		String lines[] = new String[result.size()];
		for (int index = 0; index < lines.length; index++)
			lines[index] = (String) result.elementAt(index);
		// Cleared after each call, so every caller must set activeFont again first.
		activeFont = null;
		return lines;
	}

	/**
	 * Clears every slot, disposing item, option and cell layouts, then disposes the title layout
	 * and the cursor sprite.
	 */
	public void dispose() {
		if (itemTypes != null)
			for (int i = 0; i < itemCount; i++)
				clearItem(i);
		if (titleLayout != null)
			titleLayout.dispose();
		if (cursorSprite != null) {
			cursorSprite.dispose();
			cursorSprite = null;
		}
	}

	public void setAnimFrames(int index, int[] frames) {
		if (animFrames == null)
			animFrames = new int[itemCount][];
		animFrames[index] = frames;
	}

	/**
	 * The tick's position within one cycle picks the phase: with frames 300 and 200, tick 1234
	 * gives 234 (visible) and tick 1400 gives 400 (hidden).
	 */
	private boolean isBlinkOff(int index) {
		if (animFrames == null)
			return false;
		int[] frames = animFrames[index];
		if (frames == null)
			return false;
		int total = 0;
		for (int i = 0; i < frames.length; i++)
			total += frames[i];
		int rem = tickCounter % total;
		int cursor = 0;
		for (int i = 0; i < frames.length; i++) {
			cursor += frames[i];
			if (rem < cursor) {
				return (i & 1) == 1;
			}
		}
		return false;
	}

	public void clearScrollMode() {
		scrollMode = 0;
	}

	/**
	 * True when the rectangle meets the view rectangle; it then sets the clip to the whole
	 * rectangle without intersecting the current clip.
	 */
	private boolean clipVisible(int x, int y, int w, int h, Graphics g) {
		if (x < viewX + viewWidth && x + w > viewX
				&& y < viewY + viewHeight && y + h > viewY) {
			g.setClip(x, y, w, h);
			return true;
		}
		return false;
	}
}
