import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Menu
{
	void addItem(int a, final int b, final int c);
	
	void setSize(int a, int b);
	public void show();
	public void addCommand(int a, int b);
	public void addText(String a, Image b, int c);
	public void addChoice(int a, int b, String c, Image[] d, int e);
	public void paintItem(Graphics a, int b, int c);
	public int[] getItemBounds(int a);
	public void pointerPressed(int a,  int b);
	public void focusItem(int a);
	public int getSelectedIndex();
	public void clearScrollMode();
	public void dispose();
}
