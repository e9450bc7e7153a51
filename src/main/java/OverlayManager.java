/*
 * Keeps one shared, static overlay. setTarget picks a cursor and measures the width of the text
 * for an id. dispatchEvent forwards frame time to that cursor. render draws it across the full
 * canvas using that width, and reset hides it.
 */
import javax.microedition.lcdui.Graphics;

public class OverlayManager {

  private static TileCursor active;

  private static boolean visible;

  private static int activeId;

  private static int labelWidth;

  public static boolean enabled = true;

  public static final void dispatchEvent(int dt) {
    if (visible && active != null) {
      active.advance(dt);
    }
  }

  public static final void render(Graphics g) {
    if (!enabled)
      return;
    if (visible && active != null) {
      int w = GameCanvas.getCanvasWidth();
      int h = GameCanvas.getCanvasHeight();
      g.setClip(0, 0, w, h);
      active.draw(g, labelWidth, h);
    }
  }

  public static final void reset() {
    visible = false;
    active = null;
  }

  public static final void setTarget(int id, TileCursor target) {
    if (GameCanvas.getLineHeight() == 0)
      return;
    // Re-selecting the same id and cursor while it is shown returns early, so the text is not
    // measured again.
    if (visible && id == activeId && active == target)
      return;
    visible = true;
    activeId = id;
    labelWidth = GameCanvas.getTextRenderer().getStringWidth(GameCanvas.getText(id));
    active = target;
  }
}
