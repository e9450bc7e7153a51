/*
 * Gates play behind a trial. The constructor reads a link, a time limit in seconds and a run limit
 * from config, and counts launches in the record "pc". state indexes three menus that update
 * builds lazily: 0 is the trial notice, 1 appears once runs or time are used up, and 2 is the exit
 * prompt. Menu choices start timed play, open the link or end the app, and tick moves to the limit
 * menu when time runs out.
 */
import javax.microedition.lcdui.Graphics;

public class TrialScreen implements Runnable, Screen
{

	private int state;

	private Menu currentMenu;

	private Menu[] menus;

	private String linkUrl;

	private int elapsed;
	private int timeLimit;
	private boolean timing;
	private int runCount;
	private int maxRuns;

	private boolean hasLink;
	private boolean enabled;
	private boolean finished;

	public TrialScreen()
	{
		state = 0;
		
		linkUrl = GameCanvas.getConfigString(10);

		enabled = (linkUrl != null);
		// A missing link also counts as having one here, but enabled is then false and the screen
		// is skipped.
		hasLink = !(("nolink").equals(linkUrl));


		String timeLimitStr = GameCanvas.getConfigString(11);

		if (timeLimitStr != null)
			timeLimit = Integer.parseInt(timeLimitStr) * 1000;

		String maxRunsStr = GameCanvas.getConfigString(12);

		if (maxRunsStr != null)
		{
			maxRuns = Integer.parseInt(maxRunsStr);

			if (maxRuns != 0)
			{
				byte[] buf = GameCanvas.readRecord("pc");
				if (buf != null)
				{
					// The count is kept in one signed byte, so values past 127 read back negative.
					runCount = buf[0];
				} else
				{
					buf = new byte[1];
				}

				runCount = runCount + 1;

				buf[0] = (byte) runCount;

				GameCanvas.writeRecord("pc", buf, 1);

				// Example: with a limit of 3, the fourth launch stores a count of 4 and opens on
				// the limit menu.
				if (runCount > maxRuns)
				{
					state = 1;
				}
			}
		}
		
	}

	public boolean handleCommand(int command)
	{
		if (!enabled)
			return false;

		if (command == 2)
		{
			GameCanvas.setWriteLocked(false);

			if (runCount > maxRuns)
			{
				state = 1;
			} else
			{
				state = 0;
			}

			return true;
		}

		if (command == 4)
		{
			timing = false;
			state = 2;

			return true;
		}

		return false;
	}

	public int update(int key)
	{

		if (!enabled)
			return 2;

		if (finished)
			return 0;

		int screen = 0;

		if (menus == null)
			this.buildMenus();

		// The first update after a state change only shows the menu; input is read on later calls.
		if (currentMenu == null || currentMenu != menus[state])
		{
			currentMenu = menus[state];
			currentMenu.show();
		} else
		{

			int[] selected = currentMenu.getItemBounds(key);

			if (selected != null)
			{

				// Commands 1 and 5 start play and return 4; resetting to state 0 and dropping the
				// menus makes the next visit rebuild them.
				if (selected[1] == 1)
				{
					timing = true;
					screen = 4;
				}

				else if (selected[1] == 24)
				{
					GameMidlet.openUrl(linkUrl);
					finished = true;
				}

				else if (selected[1] == 5)
				{
					timing = true;
					screen = 4;
				} else if (selected[1] == 6)
				{
					finished = true;
				}
			}
		}

		if (screen != 0)
		{
			state = 0;
			GameCanvas.resetSoftKeys();

			currentMenu = null;
			menus = null;
		}

		// Both the link and command 6 end the app, and errors from destroyApp are ignored.
		if (finished)
		{
			try
			{
				GameMidlet.getInstance().destroyApp(false);
			} catch (Exception exception)
			{
			}
		}

		return screen;
	}

	public void paint(Graphics g)
	{

		if (!enabled)
			return;

		if (currentMenu != null)
		{
			currentMenu.paintItem(g, 0, 0);
		}

	}

	public void pointerEvent(int ptrID, int type)
	{

		if (!enabled || finished)
			return;

		if (currentMenu != null)
		{
			currentMenu.pointerPressed(ptrID, type);
		}

	}

	public void run()
	{

	}

	public void buildMenus()
	{

		String trialMessage = GameCanvas.getText(227);

		String endMessage;

		if (maxRuns > 0)
		{
			// Shows the runs left including this one: a limit of 5 with a count of 2 gives 4.
			trialMessage += "\\n"
					+ GameCanvas.replacePlaceholders(GameCanvas.getText(228),
							new String[]
						{ (maxRuns - runCount + 1) + "" });

			if (runCount > maxRuns)
			{
				endMessage = GameCanvas.getText(229);
			} else
			{
				endMessage = GameCanvas.getText(230);
			}
		} else
		{
			endMessage = GameCanvas.getText(230);
		}

		String limitMessage;
		String exitMessage;

		if (hasLink)
		{
			GameCanvas.putResource(24, 231, null, 0);
			limitMessage = endMessage + "\\n" + GameCanvas.getText(43);
			exitMessage = GameCanvas.getText(49);
		} else
		{
			exitMessage = GameCanvas.getText(232);
			limitMessage = endMessage + "\\n" + exitMessage;
		}


		menus = new Menu[3];

		int align = 0;

		String cancelLabel = GameCanvas.getText(233);

		menus[0] = GameMidlet.getInstance().createMenu();
		menus[0].addItem(1, 2, align);
		menus[0].addText(cancelLabel, null, 1);
		menus[0].addChoice(1, 1, trialMessage, null, 0);
		menus[0].addCommand(1, 0);
		menus[0].setSize(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());

		menus[1] = GameMidlet.getInstance().createMenu();
		menus[1].addItem(1, 2, align);
		menus[1].addText(cancelLabel, null, 1);
		menus[1].addChoice(1, 1, limitMessage, null, 0);

		if (hasLink)
			menus[1].addCommand(24, 0);
		menus[1].addCommand( 6, 1);
		menus[1].setSize(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());

		menus[2] = GameMidlet.getInstance().createMenu();
		menus[2].addItem(1, 2, align);
		menus[2].addText(cancelLabel, null, 1);
		menus[2].addChoice(1, 1, exitMessage, null, 0);

		if (hasLink)
			menus[2].addCommand(24, 0);
		// The exit menu offers a return to play only while the run limit is not passed.
		if (runCount > maxRuns)
			menus[2].addCommand( 6, 1);
		else
		{
			menus[2].addCommand( 5, 1);
		}
		menus[2].setSize(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());

	}

	public void tick(int time)
	{

		if (timing && timeLimit != 0)
		{
			elapsed += time;

			// elapsed is never reset, so the limit covers every timed session of this screen
			// object together.
			if (elapsed > timeLimit)
			{
				state = 1;
				timing = false;

				GameMidlet.getInstance().onLifecycle(5);
			}
		}
	}

	public String getLabel()
	{
		if (!enabled)
			return null;

		return GameCanvas.getText( 48);
	}

	public int getKind()
	{

		if (enabled)
			return 4;

		return 2;
	}
}
