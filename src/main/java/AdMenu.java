/*
 * Runs a paged link menu: initMenus reads four rows of ids from a packed resource, loadLinks
 * builds link strings from a config string and application properties, and buildMenus keeps one
 * Menu per non-null link. The game calls processInput each tick. It shows the page chosen by
 * menuIndex and, when the menu reports a command, opens the link, switches to the retry or no-link
 * page, or finishes. dispatchKey moves menuIndex and forwards keys, and paint draws the shown
 * page. All state is static, so initMenus must run before processInput, and a nonzero result
 * clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdMenu implements Runnable {
	/**
	 * Menu now on screen; processInput compares it with the page menuIndex selects to detect a
	 * page change.
	 */
	private static Menu currentMenu;
	private static Menu[] menus;
	private static String currentUrl;
	/**
	 * Value menuIndex had when currentMenu was shown: a page number, or -1 for retry, -2 for
	 * no-link.
	 */
	private static int linkIndex;
	/**
	 * Requested page: 0 or more indexes menus, -1 selects retryMenu, -2 selects noLinkMenu.
	 */
	private static int menuIndex;
	/**
	 * Page to return to when the no-link page is left.
	 */
	private static int savedLinkIndex;
	private static boolean linkCheckDone;
	public static int tickCount;
	private static String[] links;
	private static Menu retryMenu;
	private static Menu noLinkMenu;
	private static Image leftArrowImage;
	private static Image rightArrowImage;
	private static int expectedId;
	/**
	 * Four rows of ids with one column per record, filled by loadMenuData.
	 */
	private static int[][] menuData;
	private static int linkCount;
	
	/**
	 * Returns 0 to keep running, 1 once a link was opened and 2 to leave. A call whose selected
	 * page differs from currentMenu only shows that page; later calls read the command the menu
	 * reports.
	 */
	public static int processInput(int elapsed)
	{
		// Flags the game loop so it skips its next frame-meter sample.
		GameMidlet.suppressStats();
		int result = 0;
		tickCount += elapsed;
		// No link survived buildMenus, so there is nothing to show.
		if(links.length == 0)
		{
			return 2;
		}
		if(menus == null)
		{
			;
		}
		Menu selected = null;
		if(menuIndex >= 0)
		{
			selected = menus[menuIndex];
		}
		else if(menuIndex == -1)
		{
			selected = retryMenu;
		}
		else
		if(menuIndex == -2)
		{
			selected = noLinkMenu;
		}
		if(currentMenu != null && currentMenu == selected)
		{
			// A non-null pair means the menu reported a command; its second value is compared with
			// expectedId.
			int[] pair = currentMenu.getItemBounds(elapsed);
			if(pair != null)
			{
				// On the no-link page any command returns to the saved page; on the retry page it
				// leaves the menu.
				if(linkIndex < 0)
				{
					if(linkIndex == -2)
					{
						menuIndex = savedLinkIndex;
					}
					else
					{
						result = 2;
					}
				}
				else
				if(pair[1] == expectedId)
				{
					// Confirm on a link page: a "nolink" entry switches to the no-link page, a
					// failed open to the retry page.
					currentUrl = links[linkIndex];
					if(currentUrl.equals("nolink"))
					{
						savedLinkIndex = linkIndex;
						menuIndex = -2;
					}
					else
					if(GameMidlet.openUrl(currentUrl))
					{
						result = 1;
					}
					else
					{
						menuIndex = -1;
					}
				}
				else
				{
					// Any command other than confirm leaves the menu.
					result = 2;
				}
			}
		}
		else
		{
			// Recording linkIndex here lets later calls tell link pages from the retry and no-link
			// pages.
			linkIndex = menuIndex;
			currentMenu = selected;
			selected.show();
		}
		// Menus and images are dropped, so initMenus must run again before the next use.
		if(result != 0)
		{
			linkIndex = 0;
			menuIndex = 0;
			GameCanvas.resetSoftKeys();
			currentMenu = null;
			menus = null;
			retryMenu = null;
			noLinkMenu = null;
			leftArrowImage = null;
			rightArrowImage = null;
		}
		return result;
	}
    
	public static void paint(Graphics g)
	{
		if(currentMenu != null)
		{
			currentMenu.paintItem(g, 0, 0);
		}
	}

	/**
	 * On a link page, command 52 moves to the previous page and 54 to the next, wrapping; with
	 * three pages, 52 on page 0 gives -1 and wraps to 2. The new page is shown on the next
	 * processInput, and every key still reaches the shown menu.
	 */
	public static void dispatchKey(int keyCode, int keyState)
	{
		
		// A debug-only key combination requests a platform URL and ends the game.
		if ((ChallengeScreen.debugMode) && (keyCode == '"') && (keyState == 3) )
		{
			try
			{
				GameMidlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			GameMidlet.getInstance().finished = true;
			return;
		}
		if(currentMenu != null)
		{
			if(menus != null)
			{
				int cmd = 0;
				// Only key state 0 is mapped; other states leave cmd at 0 and move nothing.
				if(keyState == 0)
				{
					cmd = GameCanvas.mapKeyCode(keyCode);
				}
				if(linkIndex >= 0)
				{
					if(cmd == 52)
					{
						--menuIndex;
						if(menuIndex < 0)
						{
							menuIndex = menus.length - 1;
						}
					}
					else
					if(cmd == 54)
					{
						++menuIndex;
						if(menuIndex > menus.length - 1)
						{
							menuIndex = 0;
						}
					}
				}
			}
			currentMenu.pointerPressed(keyCode, keyState);
		}
	}
	
	
	/**
	 * Opens currentUrl on its own thread, switching to the retry page if the request fails.
	 */
	public void run()
	{
		linkCheckDone = false;
		if(!GameMidlet.openUrl(currentUrl))
		{
			menuIndex = -1;
		}
		linkCheckDone = true;
	}
		
	/**
	 * Splits config string 5 on "!.!" into one entry per segment. "none" becomes null, "nolink"
	 * and empty segments become "nolink", and other segments gain any missing aid, clk, car and
	 * lng parameters. A non-empty application property numbered by the segment index replaces the
	 * entry.
	 */
	public static String [] loadLinks() {
             String config = GameCanvas.getConfigString(5);
             if (config == null) {
                 // A single null entry leaves buildMenus with no pages.
                 return new String [] {null};
             }
             //分析连接个数
             int pos = 0;
             int pos2;
             int count = 0;
             // Counts segments: "a!.!b" gives 2, a trailing separator adds none, and an empty
             // string gives 0.
             while (pos < config.length()) {
                 count ++;
                 pos2 = config.indexOf("!.!", pos);
                 if (pos2 == -1) {
                     break;
                 } else {
                     pos = pos2 + "!.!".length();                 
                 }
             }
             String[] localLinks = new String[count];
             pos = 0;
             String lang = GameCanvas.getText(224);
             for(int i = 0; i < count; ++i)
             {
                 pos2 = config.indexOf("!.!", pos);
                 if(pos2 == -1) 
                 {
                     pos2 = config.length();
                 }
                 if(pos < pos2)
                 {
                     String link = (String) config.substring(pos, pos2);
                     if("none".equals(link))
                     {
                         localLinks[i] = null;
                     }
                     else if("nolink".equals(link))
                     {
                         localLinks[i] = "nolink";
                     }
                     else
                     {
                         if(link.indexOf("aid=") == -1)
                         {
                             link = (link +"&aid=APP_ID");
                         }
                         
                         if(link.indexOf("clk=") == -1)
                         {
                             link = (link +"&clk=0");
                         }
                         
                         if(link.indexOf("car=") == -1)
                         {
                             link = (link + "&car=");
                             link += GameCanvas.getConfigString(2);
                         }
                         
                         // The test looks for "lng" without "=", so that text anywhere counts as
                         // present.
                         if(link.indexOf("lng") == -1)
                         {
                             link = (link +"&lng="+lang);
                         }
                         localLinks[i] = link;
                     }
                 }
                 else
                 {
                     localLinks[i] = "nolink";
                 }
                 //获取APP参数
                 
                 String override = GameCanvas.getAppProperty("DCHOC-GMG-" + i);
                 if(override != null && !override.equals("")) 
                 {
                     override = override.trim();
                     // A property of "none", or one equal to config string 25, removes the link.
                     if(override.equals("none") || override.equals(GameCanvas.getConfigString(25)))
                     {
                         override = null;
                     }
                     localLinks[i] = override;
                 }
                 pos = pos2 + "!.!".length();
             }
             return localLinks;
         }



	/**
	 * Reads a signed byte count n, then n records of four ints, storing field j of record i at
	 * menuData[j][i].
	 */
	private static void loadMenuData()
	{
		byte[] data = GameCanvas.loadBytes(196638);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try
		{
			byte size = dataStream.readByte();
			menuData = new int[4][size];
			for(int i = 0;i<size;i++)
			{
				for(int j = 0;j<4;j++)
				{
					menuData[j][i] = dataStream.readInt();
				}
			}
			dataStream.close();
			byteStream.close();
		}
		catch(IOException e)
		{
		}
	}
	
	public static void initMenus()
	{
		loadMenuData();
		GameCanvas.putResource(34, 223, null, 0);
		String[] urls = loadLinks();
		// Row 1 gives page texts, row 3 page images, row 0 button texts and row 2 button images;
		// 34 is the confirm command and 5 the back command.
		buildMenusFromIds(menuData[1],menuData[3],menuData[0],menuData[2],urls,34,5);
	}
	
	/**
	 * Resolves ids by position; every id array must be at least as long as textIds.
	 */
	public static void buildMenusFromIds(int[] textIds,int [] imageIds,int [] buttonTextIds,int [] buttonImageIds,
										String[] urls,int confirmCommand,int backCommand)
	{
		int len = textIds.length;
		String[] texts = new String[len];
		Image[] images = new Image[len];
		String[] buttonTexts = new String[len];
		Image[] buttonImages = new Image[len];
		for(int i = 0;i<len;i++)
		{
			texts[i] = GameCanvas.getText(textIds[i]);
			images[i] = GameCanvas.loadImage(imageIds[i]);
			buttonTexts[i] = GameCanvas.getText(buttonTextIds[i]);
			buttonImages[i] = GameCanvas.loadImage(buttonImageIds[i]);
		}
		
		buildMenus(texts,images,buttonTexts,buttonImages,urls,confirmCommand,backCommand);
	}
	
	/**
	 * Builds one page per non-null url and compacts links and menus, while texts and images are
	 * still read at the original index. For urls {a, null, b}, links becomes {a, b} and page 1
	 * uses texts[2].
	 */
	public static void buildMenus(String[] texts,Image[] images,String[] buttonTexts,Image[] buttonImages,String[]  urls,
			int confirmCommand,int backCommand)
	{
		links = urls;
		linkCount = 0;
		for(int i = 0;i<urls.length;i++)
		{
			if(urls[i] != null)
			{
				linkCount++;
			}
		}
		expectedId = confirmCommand;
		int width = 0;
		// Arrows load only with two or more pages; their widths plus 10 come off each page's
		// width.
		if(linkCount > 1)
		{
			leftArrowImage = GameCanvas.loadImage(196636);
			rightArrowImage = GameCanvas.loadImage(196637);
			width = leftArrowImage.getWidth() + rightArrowImage.getWidth() +10;
		}
		links = new String[linkCount];
		menus = new Menu[linkCount];
		int num = 0;
		for(int i = 0;i<urls.length;i++)
		{
			if(urls[i] != null)
			{
				links[num] = urls[i];
				boolean hasImage = false;
				Image image = null;
				String text = null;
				image = (images == null || images[i] == null) ? null : images[i];
				text = (texts == null || texts[i] == null) ? null : texts[i];
				Image buttonImage;
				buttonImage = (buttonImages == null || buttonImages[i] == null) ? null : buttonImages[i];
				if(buttonImages != null && buttonImages[i] != null)
				{
				 hasImage = true;
				}
				String buttonText = null;
				if(buttonTexts != null && buttonTexts[i] != null)
				{
					String label = buttonTexts[i];
					buttonText = label +GameCanvas.getButtonText(2);
				}
				Menu menu = GameMidlet.getInstance().createMenu();
				menu.addItem(1,2,hasImage ? 1:0);
				menu.addText(text,image,1);
				// A button image adds an image choice before the text choice; otherwise the text
				// is the only choice.
				if(buttonImage != null)
				{
					menu.addChoice(0,1,null,new Image[] {buttonImage},0);
					menu.addChoice(1,1,buttonText,null,0);
				}
				else
				{
					menu.addChoice(0,1,buttonText,null,0);
				}
				menu.addCommand(confirmCommand,0);
				menu.addCommand(backCommand,1);
				menu.setSize(GameCanvas.getCanvasWidth() - width,GameCanvas.getCanvasHeight());
				menus[num] = menu;
				num++;
			}
		}
			// The no-link and retry pages share title text 52, differ only in their choice text
			// and offer only command 1.
			String title = GameCanvas.getText(52);
			noLinkMenu = GameMidlet.getInstance().createMenu();
			noLinkMenu.addItem(1,1,0);
			noLinkMenu.addText(title,null,1);
			noLinkMenu.addChoice(0,1,GameCanvas.getText(225),null,0);
			noLinkMenu.addCommand(1,0);
			noLinkMenu.setSize(GameCanvas.getCanvasWidth(),GameCanvas.getCanvasHeight());
			retryMenu = GameMidlet.getInstance().createMenu();
			retryMenu.addItem(1,1,0);
			retryMenu.addText(title,null,1);
			retryMenu.addChoice(0,1,GameCanvas.getText(226),null,0);
			retryMenu.addCommand(1,0);
			retryMenu.setSize(GameCanvas.getCanvasWidth(),GameCanvas.getCanvasHeight());
	}
}
