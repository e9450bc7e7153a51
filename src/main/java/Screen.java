import javax.microedition.lcdui.Graphics;

// A self-contained page the host shows in place of its own screens
// (the trial pages: TrialScreen, from GameCanvas.getSettings()).
public interface Screen
{
	int update(int dt);

	void tick(int dt);

	boolean handleCommand(int command);

	void paint(Graphics g);

	String getLabel();

	void pointerEvent(int key, int action);
}
