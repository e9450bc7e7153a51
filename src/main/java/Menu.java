/*
 * Contract for a menu widget made by the midlet: text, choices and commands are added, then
 * setSize and show prepare it. TrialScreen polls getItemBounds with key input and reads index 1 of
 * the result as the chosen command.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Menu
{
	void addItem(int mode, int numItems, int align);
	
	void setSize(int w, int h);
	public void show();
	public void addCommand(int key, int slot);
	public void addText(String text, Image icon, int align);
	public void addChoice(int index, int type, String text, Image[] icons, int value);
	public void paintItem(Graphics g, int x, int y);
	public int[] getItemBounds(int deltaTime);
	public void pointerPressed(int key, int eventType);
	public void focusItem(int index);
	public int getSelectedIndex();
	public void clearScrollMode();
	public void dispose();
}
