/*
 * Runs a two-choice screen from static state. initStage loads sprites, font and title over
 * numbered steps, and start records the owner and the saved choice. handleInput sets flags or
 * moves the selection, and update turns those flags into a result code on the next frame. Every
 * change to the selection is mirrored into SaveState.setCurrent, and going back restores the saved
 * value.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu
{

	private static ChallengeScreen game;

	private static TileCursor[] buttons;

	private static TileCursor[] icons;

	private static GameFont dialog;

	private static int lineHeight;

	private static String title;

	private static boolean startRequested;

	private static boolean backRequested;

	private static int selected;

	private static boolean debugMode;

	static
	{
		debugMode = false;
	}

	/**
	 * The increments sum to 7.
	 */
	public static int getCount()
	{
		int count = 0;
		count++;
		count += 2;
		count++;
		count++;
		count++;
		count++;
		return count;
	}

	/**
	 * Steps must run in order, because step 0 creates the arrays that steps 1 and 2 fill, and
	 * paint needs every step done; other step values do nothing.
	 */
	public static void initStage(int step, GameFont dialogFont, GameFont scoreFont)
	{
		if (step == 0)
		{
			buttons = new TileCursor[2];
			icons = new TileCursor[2];
		} else if (step == 1)
		{
			buttons[0] = new TileCursor(196691);
			buttons[1] = new TileCursor(262215);
		} else if (step == 2)
		{
			icons[0] = new TileCursor(196732);
			icons[1] = new TileCursor(262190);
		} else if (step == 3)
		{
			dialog = dialogFont;
			lineHeight = dialog.getLineHeight();
		} else if (step == 4)
		{
			title = GameCanvas.getText(188);
			CarouselView.setOverlayVisible(true);
			CarouselView.setLayout(2);
			CarouselView.setWrapAround(true);
		}
	}

	/**
	 * The null checks let dispose run after a partial or repeated setup, but each array element
	 * must have been created.
	 */
	public static void dispose()
	{

		CarouselView.releaseItems();

		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i].dispose();
			}

			buttons = null;
		}
		if (icons != null)
		{
			for (int i = 0; i < icons.length; i++)
			{
				icons[i].dispose();
			}

			icons = null;
		}

		title = null;
		dialog = null;
	}

	public static void start(ChallengeScreen owner)
	{

		startRequested = false;
		backRequested = false;

		game = owner;

		selected = SaveState.getSaved();
		SaveState.setCurrent(selected);

		showMessage();
	}

	private static void showMessage()
	{
		GameCanvas.resetSoftKeys();

		GameCanvas.showSoftKey(0, 0);

		OverlayManager.setTarget(3, SoundManager.getInstance().fetchSprite(196839));

		GameCanvas.showSoftKey(5, 0);
	}

	/**
	 * Returns 21 after saving through the owner when start was requested, -3 when back was
	 * requested, and -1 otherwise; start wins if both are set. The flags are cleared only by
	 * start.
	 */
	public static int update(int dt)
	{


		CarouselView.update(dt);

		if (startRequested)
		{

			OverlayManager.reset();

			game.saveChallenge();

			return 21;
		} else if (backRequested)
		{

			OverlayManager.reset();

			selected = SaveState.getSaved();
			SaveState.setCurrent(selected);

			return -3;
		}

		return -1;

	}

	public static void paint(Graphics g)
	{

		final int width = GameCanvas.getCanvasWidth();
		final int height = GameCanvas.getCanvasHeight();

		int yOfs = lineHeight >> 1 >> 1;

		dialog.drawString(g, title, width >> 1, yOfs, Graphics.HCENTER | Graphics.TOP);

		final int anim_y = height >> 1;

		// The left image sits 10 pixels left of center less half its span; width 240 and span 60
		// give 120 - 30 - 10 = 80.
		int newGameOfs = (width >> 1) - (buttons[0].getSpan() >> 1) - 10;

		if (selected == 0)
		{
			buttons[0].draw(g, newGameOfs, anim_y);
		} else
		{
			buttons[1].draw(g, newGameOfs, anim_y);
		}

		int continueGameOfs = (width >> 1) + (icons[0].getSpan() >> 1) + 10;

		if (selected == 1)
		{
			icons[0].draw(g, continueGameOfs, anim_y);
		} else
		{
			icons[1].draw(g, continueGameOfs, anim_y);
		}

		CarouselView.paintArrows(g, true);

	}

	public static void handleInput(int key, int action)
	{

		int mappedKey = GameCanvas.mapKeyCode(key);

		// Start is action 3 with key 0 or action 0 with mapped key 53; back is action 3 with key
		// 5; mapped keys 52 and 54 move the selection.
		if ((action == 3 && key == 0)
				|| (action == 0 && mappedKey == 53 ))
		{
			startRequested = true;
		} else
		{
			if (action == 3 && key == 5)
			{
				backRequested = true;
			} else if (action == 0)
			{
				if (mappedKey == 52 )
					selectPrevious();
				else if (mappedKey == 54 )
					selectNext();
				else if (debugMode)
				{
					if (action == 0)
					{
						switch (key)
						{
						case 49:
							break;
						}
					}
				}
			}

		}
	}

	private static final void selectPrevious()
	{
		// The choice wraps between 0 and 1 in both directions.
		selected = selected - 1;
		if (selected < 0)
			selected = 1;

		SaveState.setCurrent(selected);
	}

	private static final void selectNext()
	{
		selected = selected + 1;
		if (selected >= 2)
			selected = 0;

		SaveState.setCurrent(selected);
	}
}
