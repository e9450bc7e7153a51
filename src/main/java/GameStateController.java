/*
 * Drives a set of simple message screens picked by the static state number. buildStep runs in
 * numbered stages: it loads a picture, fills a new scroll menu with text choices and the title
 * label held by the shared engine, lays the menu out, and may queue a jingle. For states 11 and 12
 * the two pages built once through bindResources are used instead. handleInput turns key events
 * into pending flags, update consumes them and returns the next screen code, and paint draws the
 * active menu, its border and the title. All fields are static, so only one such screen exists at
 * a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameStateController {
	/**
	 * Shared screen object that supplies the title labels, frame sprite, soft-key font and border
	 * drawing; set by bindResources kind 1 and needed by layoutForm and paint.
	 */
	private static ChallengeScreen engine;
	/**
	 * Form for states other than 11 and 12, recreated at build step 1; update and paint use it
	 * without a null check, so it must be built after each dispose before they run.
	 */
	private static ScrollMenu menuForm;
	/**
	 * Built once by bindResources kinds 5, 7 and 9 and shown for state 11; dispose leaves it in
	 * place.
	 */
	private static ScrollMenu rulesPage;
	private static ScrollMenu controlsPage;
	/**
	 * Sprite placed into menuForm by the later build steps; when no branch of step 0 matches, it
	 * keeps its previous value, which is null after dispose.
	 */
	private static TileCursor picture;
	private static GameFont titleFont;
	private static GameFont bodyFont;
	/**
	 * Line height of the font passed as left to bindResources kind 4; it sets the title band
	 * height in layoutForm and the title offset in paint.
	 */
	private static int lineSpacing;
	private static int state = 0;

	/**
	 * Set by handleInput and cleared by update, restart or, for jinglePending, by an exit.
	 */
	private static boolean exitPending;
	private static boolean cancelPending;
	private static boolean jinglePending;

	/**
	 * No range check; buildStep, update, paint and handleInput all branch on this value, so it
	 * must be set before the build starts.
	 */
	public static void setState(int s) { GameStateController.state = s; }

	/**
	 * Adds 1+1+1+10+1+1 = 15, one per buildStep stage 0 through 14.
	 */
	public static int getStepCount() {
		int n = 0;
		n++;
		n++;
		n++;
		n += 10;
		n++;
		n++;
		return n;
	}

	/**
	 * Eleven, the number of kinds bindResources handles (1 through 11).
	 */
	public static int getSharedStepCount() { return 11; }

	// builds the screen in steps: 0 loads the picture, 1 creates the form, 2..12 fill it, 13 lays it out
	public static void buildStep(int c) {
		// Step 0 must run before step 4 of state 10, because step 4 clears the slot that is read
		// here.
		if (c == 0) {
			if (state == 1) {
				if (ChallengeScreen.isPhoneMode()) picture = new TileCursor(196838);
				else picture = new TileCursor(196837);
			} else if (state == 5) {
				// World 1, or any value outside 2 to 4, creates no picture, yet step 3 still
				// places picture into the form.
				switch (GameLevelController.highestUnlockedWorld()) {
					case 2: picture = new TileCursor(196875); break;
					case 3: picture = new TileCursor(196874); break;
					case 4: picture = new TileCursor(196876); break;
					default: break;
				}
			} else if (state == 6 || state == 7) {
				picture = new TileCursor(262221);
			} else if (state == 8) {
				picture = new TileCursor(262220);
			} else if (state == 9) {
				picture = new TileCursor(MapScreen.getPendingCode());
			} else if (state == 10) {
				// Slot 0 is preferred over slot 1, the same order step 4 uses, so the picture and
				// the text describe the same slot.
				int[] xs = MapScreen.getSlotIds();
				if (xs[0] != -1) picture = new TileCursor(xs[0]);
				else if (xs[1] != -1) picture = new TileCursor(xs[1]);
			}
		} else if (c == 1) {
			// Each build starts from a new form; releasing the old one is left to dispose.
			menuForm = null;
			menuForm = new ScrollMenu();
			menuForm.addItem(1, 5, 1);
		}
		else if (c >= 2 && c <= 12) {
			if (state == 1) {
				if (ChallengeScreen.isPhoneMode()) {
					// Phone and non-phone variants have the same layout and differ only in text
					// keys.
					if (c == 2) engine.setLabel(0, GameCanvas.getText(83), null);
					else if (c == 3) engine.layoutLabels(0, titleFont);
					else if (c == 4) menuForm.setItemLayout(0, 1, null, picture, 0);
					else if (c == 5) menuForm.addChoice(1, 1, GameCanvas.getText(84), (Image[]) null, 0);
					else if (c == 6) menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(85)).toString(), (Image[]) null, 0);
				} else {
					if (c == 2) engine.setLabel(0, GameCanvas.getText(86), null);
					else if (c == 3) engine.layoutLabels(0, titleFont);
					else if (c == 4) menuForm.setItemLayout(0, 1, null, picture, 0);
					else if (c == 5) menuForm.addChoice(1, 1, GameCanvas.getText(87), (Image[]) null, 0);
					else if (c == 6) menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(88)).toString(), (Image[]) null, 0);
				}
			} else if (state == 5) {
				String str = null;

				// Read again on every step; if t is outside 1 to 4, the title text passed to
				// setLabel is null.
				int t = GameLevelController.highestUnlockedWorld();
				if (c == 2) {
					switch (t) {
						case 1: str = GameCanvas.getText(158); break;
						case 2: str = GameCanvas.getText(159); break;
						case 3: str = GameCanvas.getText(160); break;
						case 4: str = GameCanvas.getText(161); break;
					}
					engine.setLabel(0, str, null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) menuForm.setItemLayout(0, 1, null, picture, 0);
				else if (c == 4) menuForm.addChoice(1, 1, GameCanvas.getText(162), (Image[]) null, 0);
				else if (c == 5) {
					switch (t) {
						case 2: menuForm.addChoice(2, 1, GameCanvas.getText(115), (Image[]) null, 0); break;
						case 3: menuForm.addChoice(2, 1, GameCanvas.getText(116), (Image[]) null, 0); break;
						case 4: menuForm.addChoice(2, 1, GameCanvas.getText(117), (Image[]) null, 0); break;
					}
				}
			} else if (state == 6) {
				String str = null;
				String[] sv = new String[1];
				if (c == 2) {
					engine.setLabel(0, GameCanvas.getText(89), null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) menuForm.setItemLayout(0, 1, null, picture, 0);
				else if (c == 4) {
					// Picks the text by Player2 mode and count. For example, mode 1 with n = 3
					// gives text 102, then "\\n", then text 93 with its placeholder replaced by
					// "3". A count below 1 or a mode outside 0 to 2 leaves str null.
					int n = Player2.getCount();
					switch (Player2.getMode()) {
						case 0: {
							if (n == 1) str = GameCanvas.getText(97);
							else if (n > 1) str = GameCanvas.getText(101);
							break;
						}
						case 1: {
							if (n == 1) str = GameCanvas.getText(98);
							else if (n > 1) str = GameCanvas.getText(102);
							break;
						}
						case 2: {
							if (n == 1) str = GameCanvas.getText(99);
							else if (n > 1) str = GameCanvas.getText(103);
							break;
						}
					}
					// The count line is added only for plural counts; n == 1 uses the singular
					// text alone.
					if (n > 1) {
						str = new StringBuffer().append(str).append("\\n").toString();
						str = new StringBuffer().append(str).append(GameCanvas.getText(93)).toString();
						sv[0] = new StringBuffer().append("").append(n).toString();
						str = GameCanvas.replacePlaceholders(str, sv);
					}
					menuForm.addChoice(1, 1, str, (Image[]) null, 0);
				} else if (c == 5) menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(94)).toString(), (Image[]) null, 0);
			} else if (state == 7) {
				String str = null;
				String[] sv = new String[1];
				if (c == 2) {
					engine.setLabel(0, GameCanvas.getText(89), null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) menuForm.setItemLayout(0, 1, null, picture, 0);
				else if (c == 4) {
					switch (Player2.getMode()) {
						case 0: str = new StringBuffer().append(GameCanvas.getText(45)).append(" ").append(GameCanvas.getText(100)).toString(); break;
						case 1: str = new StringBuffer().append(GameCanvas.getText(46)).append(" ").append(GameCanvas.getText(100)).toString(); break;
						case 2: str = new StringBuffer().append(GameCanvas.getText(47)).append(" ").append(GameCanvas.getText(100)).toString(); break;
					}
					menuForm.addChoice(1, 1, str, (Image[]) null, 0);
				} else if (c == 5) {
					// Any count other than 1, zero included, goes to the else branch and shows the
					// number through text 93.
					int n = Player2.getCount();
					if (n == 1) str = GameCanvas.getText(96);
					else {
						str = GameCanvas.getText(93);
						sv[0] = new StringBuffer().append("").append(n).toString();
						str = GameCanvas.replacePlaceholders(str, sv);
					}
					menuForm.addChoice(2, 1, str, (Image[]) null, 0);
				} else if (c == 6) menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(95)).toString(), (Image[]) null, 0);
				else if (c == 7) menuForm.addChoice(4, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(94)).toString(), (Image[]) null, 0);
			} else if (state == 8) {
				// Unlike states 1, 5, 6 and 7, the picture sits at slot 1, between two text
				// choices.
				if (c == 2) {
					engine.setLabel(0, GameCanvas.getText(89), null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(90)).append("\\n").toString(), (Image[]) null, 0);
				else if (c == 4) menuForm.setItemLayout(1, 1, null, picture, 0);
				else if (c == 5) menuForm.addChoice(2, 1, GameCanvas.getText(91), (Image[]) null, 0);
			} else if (state == 9) {
				// Called again at each of steps 2 to 12, before that step's own work.
				menuForm.setCompact();
				if (c == 2) {
					engine.setLabel(0, GameCanvas.getText(189), null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) {
					switch (Player2.getMode()) {
						case 0: menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(199)).append("!").append("\\n").toString(), (Image[]) null, 0); break;
						case 1: menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(200)).append("!").append("\\n").toString(), (Image[]) null, 0); break;
						case 2: menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(201)).append("!").append("\\n").toString(), (Image[]) null, 0); break;
					}
				} else if (c == 4) menuForm.setItemLayout(1, 1, null, picture, 0);
				else if (c == 5) {
					switch (Player2.getMode()) {
						case 0: menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(211)).toString(), (Image[]) null, 0); break;
						case 1: menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(212)).toString(), (Image[]) null, 0); break;
						case 2: menuForm.addChoice(2, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(213)).toString(), (Image[]) null, 0); break;
					}
				}
			} else if (state == 10) {
				menuForm.setCompact();
				if (c == 2) {
					engine.setLabel(0, GameCanvas.getText(189), null);
					engine.layoutLabels(0, titleFont);
				} else if (c == 3) menuForm.setItemLayout(1, 1, null, picture, 0);
				else if (c == 4) {
					// Stays 0 when both slots hold -1, in which case the chain below usually adds
					// nothing.
					int targetFlag = 0;

					// take the first pending slot and clear it
					int[] xs = MapScreen.getSlotIds();
					if (xs[0] != -1) {
						targetFlag = xs[0];
						MapScreen.setSlot(0, -1);
					} else if (xs[1] != -1) {
						targetFlag = xs[1];
						MapScreen.setSlot(1, -1);
					}

					// The chain maps spriteIds indexes to key indexes: 3→0, 4→2, 5→4, 6→6, 7–9→1,
					// 10–12→3, 13–15→5, 16–18→7, 19–21→11. Indexes 7, 8, 10, 11, 13, 14, 16, 17,
					// 19 and 20 also add text 190 as choice 3. For example, a match with
					// spriteIds[8] shows titleKeys[1], subtitleKeys[1] and text 190. The first
					// match wins.
					if (targetFlag == MapScreen.spriteIds[3]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[0])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[0]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[4]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[2])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[2]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[5]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[4])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[4]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[6]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[6])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[6]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[7]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[1])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[1]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[8]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[1])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[1]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[9]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[1])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[1]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[10]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[3])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[3]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[11]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[3])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[3]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[12]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[3])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[3]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[13]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[5])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[5]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[14]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[5])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[5]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[15]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[5])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[5]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[16]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[7])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[7]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[17]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[7])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[7]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[18]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[7])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[7]), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[19]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[11])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[11]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[20]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[11])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[11]), (Image[]) null, 0);
						menuForm.addChoice(3, 1, new StringBuffer().append("\\n").append(GameCanvas.getText(190)).toString(), (Image[]) null, 0);
					} else if (targetFlag == MapScreen.spriteIds[21]) {
						menuForm.addChoice(0, 1, new StringBuffer().append(GameCanvas.getText(MapScreen.titleKeys[11])).append("\\n").toString(), (Image[]) null, 0);
						menuForm.addChoice(2, 1, GameCanvas.getText(MapScreen.subtitleKeys[11]), (Image[]) null, 0);
					}
				}
			}
		} else if (c == 13) {
			// Must follow the filling steps, because layoutForm measures the content height to
			// decide whether to shrink the form.
			layoutForm(menuForm);
		} else if (c == 14 && (state == 5 || state == 9 || state == 6 || state == 7 || state == 10 || state == 8)) {
			jinglePending = true;
		}
	}

	/**
	 * Kinds outside 1 to 11 are ignored. Kinds 7 to 10 need kinds 5 and 6 first, and kinds 9 and
	 * 10 also need the engine, fonts and lineSpacing that kinds 1 to 4 set, since layoutForm reads
	 * them. Kind 4 dereferences left.
	 */
	public static void bindResources(int kind, GameFont left, GameFont right, ChallengeScreen engineRef) {
		switch (kind) {
			case 1: GameStateController.engine = engineRef; break;
			case 2: GameStateController.titleFont = left; break;
			case 3: GameStateController.bodyFont = right; break;
			case 4: lineSpacing = left.getLineHeight(); break;
			case 5: {
				rulesPage = new ScrollMenu();
				rulesPage.addItem(1, 5, 1);
				break;
			}
			case 6: {
				controlsPage = new ScrollMenu();
				controlsPage.addItem(1, 5, 1);
				break;
			}
			case 7: {
				// The placeholder in text 71 is filled with the literal "5".
				String s = GameCanvas.replacePlaceholders(GameCanvas.getText(71), new String[] {"5"});
				rulesPage.addChoice(0, 1, s, (Image[]) null, 0);
				break;
			}
			case 8: {
				controlsPage.addChoice(0, 1, GameCanvas.getText(72), (Image[]) null, 0);
				break;
			}
			case 9: {
				layoutForm(rulesPage);
				break;
			}
			case 10: {
				layoutForm(controlsPage);
				break;
			}
			case 11: {
				ChallengeScreen.setGameOver(false);
				break;
			}
		}
	}

	// places the form between the title labels and the bottom of the screen
	private static void layoutForm(ScrollMenu lp) {
		TileCursor sv = GameStateController.engine.getFrameSprite();
		int w = GameCanvas.getCanvasWidth();
		int h = GameCanvas.getCanvasHeight();
		// Lowest usable y, kept above a soft-key text line and a 2-pixel gap.
		int r = h - 2 - GameStateController.engine.getSoftKeyFont().getLineHeight();

		// Subtraction binds tighter than the shift, so y = (h - r) / 4. For example, h = 320 with
		// a soft-key line height of 18 gives r = 300 and y = 5.
		int y = h - r >> 2;
		// The usable height also loses frame sprite sizes 1 and 5.
		int hh = r - (sv.getSpriteSize(1) + sv.getSpriteSize(5));

		int sum = 0;
		int ttl = 0;
		// Counts the title lines: 0, 1 or 2. Label 1 counts only when label 0 exists.
		if (GameStateController.engine.getLabel(0) != null) {
			ttl = 1;
			if (GameStateController.engine.getLabel(1) != null) ttl++;
		}

		// Each title line reserves lineSpacing plus half of frame sprite size 1. For example, with
		// lineSpacing 16 and size 10, one title moves y down by 21, shrinks hh by 21 and sets sum
		// to 21.
		for (int i = 0; i < ttl; i++) {
			sum += lineSpacing;
			hh -= lineSpacing;
			y += lineSpacing;

			sum += sv.getSpriteSize(1) >> 1;
			hh -= sv.getSpriteSize(1) >> 1;
			y += sv.getSpriteSize(1) >> 1;
		}

		// Without a title, a fixed 13-pixel margin is kept at the top and another at the bottom.
		if (ttl == 0) {
			hh -= 26;
			y += 13;
		}

		// Fifteen-pixel margins on the left and right.
		lp.setViewport(15, y, w - 30, hh);
		// content fits without scrolling: shrink the form and center it vertically
		if (!lp.isScrollable()) {
			int ah = lp.getPreferredHeight(w - 30, hh);
			// Centered on the whole screen height. With h = 320 and ah = 100, ay = 110; with ah =
			// 300, ay = 10, which would overlap a 21-pixel title band, so the next line moves it
			// to 27.
			int ay = h - ah >> 1;
			if (sum > 0 && ay <= sum) ay = sum + 6;
			lp.setViewport(15, ay, w - 30, ah);
		}
		// Fonts and style are applied after the final viewport is set.
		lp.applyFonts(titleFont, bodyFont, titleFont);
		lp.applyDefaultStyle();
	}

	public static void dispose() {
		// Only menuForm and picture are released; rulesPage and controlsPage persist across
		// screens.
		if (menuForm != null) {
			menuForm.dispose();
			menuForm = null;
		}
		if (picture != null) {
			picture.dispose();
			picture = null;
		}
		if (GameStateController.engine != null) GameStateController.engine.resetLabels();
	}

	public static void restart() {
		// jinglePending is not cleared here, so a jingle queued by build step 14 survives a
		// restart.
		exitPending = false;
		cancelPending = false;
		// Only the two fixed pages are scrolled back to the top; menuForm is rebuilt per screen.
		if (state == 11) rulesPage.resetScroll();
		else if (state == 12) controlsPage.resetScroll();
		showSoftKeys();
	}

	private static void showSoftKeys() {
		GameCanvas.resetSoftKeys();
		// The soft key ids shown here, 5 and 1, are the same numbers handleInput checks as action
		// for type 3.
		if (state == 11 || state == 12) {
			GameCanvas.showSoftKey(5, 0);
		} else {
			GameCanvas.showSoftKey(1, 0);
			OverlayManager.setTarget(2, SoundManager.getInstance().fetchSprite(196839));
		}
	}

	// returns the screen to switch to, or -1 while the current one stays
	public static int update(int dt) {
		// The jingle plays once, on the first update after build step 14.
		if (jinglePending) {
			jinglePending = false;
			GameCanvas.playMusic(131072, 1);
		}

		// Advances only the form that is currently shown, passing the elapsed time.
		if (state == 11) rulesPage.getItemBounds(dt);
		else if (state == 12) controlsPage.getItemBounds(dt);
		else menuForm.getItemBounds(dt);

		// Exit takes precedence; if both flags are set, cancelPending stays set and is handled on
		// the following update. States 11 and 12 match no branch here, so an exit there falls
		// through to -1.
		if (exitPending) {
			exitPending = false;
			OverlayManager.reset();
			jinglePending = false;

			if (state == 1) {
				if (ChallengeScreen.isPhoneMode()) {
					engine.clearFlagO();
					engine.setFlagJ(false);
				}
				return 46;
			}

			if (state == 5) return 42;
			if (state == 6 || state == 7) return 41;
			if (state == 8) return 35;
			if (state == 9) return 36;
			if (state == 10) {
				// Step 4 cleared the first pending slot. If slot 1 still holds an id, a second one
				// is waiting and 37 is returned; otherwise 36.
				if (MapScreen.getSlotIds()[1] != -1) return 37;
				return 36;
			}
		} else if (cancelPending) {
			cancelPending = false;
			OverlayManager.reset();
			// Cancel gives -3 regardless of state.
			return -3;
		}

		return -1;
	}

	public static void paint(Graphics g) {
		if (state == 11) paintForm(g, rulesPage);
		else if (state == 12) paintForm(g, controlsPage);
		else paintForm(g, menuForm);

		// The title is drawn after the form so it stays on top. It is centered horizontally, with
		// its y at a quarter of lineSpacing.
		if (engine.getLabel(0) != null) {
			int lx = GameCanvas.getCanvasWidth() >> 1;
			int ly = lineSpacing >> 2;
			engine.drawLabels(g, 0, lx, ly, titleFont);
		}
	}

	private static void paintForm(Graphics g, ScrollMenu lp) {
		// The border uses the position and size the form reports after painting, so it must be
		// drawn after paint.
		lp.paint(g);
		int lx = lp.getLastX();
		int ly = lp.getLastY();
		int lw = lp.getWidth();
		int lh = lp.getHeight();
		engine.drawBorder(g, lx, ly, lw, lh);
	}

	public static void handleInput(int action, int type) {
		// Input reaches the active form first, then may set the pending flags that update reads.
		if (state == 11) rulesPage.pointerPressed(action, type);
		else if (state == 12) controlsPage.pointerPressed(action, type);
		else if (menuForm != null) menuForm.pointerPressed(action, type);

		// Mapped even for type 3, but the result is used only for type 0, where code 53 also
		// requests an exit.
		int act = GameCanvas.mapKeyCode(action);
		if (type == 3) {
			if (action == 1) exitPending = true;
			if (action == 5) cancelPending = true;
		} else if (type == 0 && act == 53) exitPending = true;
	}
}
