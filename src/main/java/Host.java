/*
 * Callbacks a menu graph makes to the owner of its nodes, each keyed by node number: frame updates
 * that return a transition id, key events, painting, step-wise loading and item-by-item building
 * of data menus. Transition ids come back through setCurrent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// What MenuController asks of the screen that owns its nodes.
public interface Host {
    /**
     * Returns the id of a transition for the graph to take; the shown host returns -1 when nothing
     * happens.
     */
    int update(int node, int dt);
    void handleKey(int node, int key, int type);
    void paint(int node, Graphics g);
    void paintMenu(int node, Graphics g, Menu m);
    void drawLoading(Graphics g, int pct);
    /**
     * Paired with loadStep, which is called once for each step counted here.
     */
    int getLoadSteps(int node);
    void loadStep(int node, int step);
    int getPumpShare(int node);
    int getSharedSteps(int type);
    void loadSharedStep(int type, int step);
    boolean isLinked(int typeA, int typeB);
    boolean isSelectable(int node);
    void retype(int type, int newType);
    /**
     * Called before transition, with the node being left and the one being entered.
     */
    void select(int from, int to);
    void setActive(int node, boolean loading);
    void transition(int from, int to, Menu m);
    boolean hasCache(int node);
    boolean isAnimated(int node);
    void attach(int node, Menu m, int phase);
    /**
     * In the shown host this resets item numbering before the add calls, and count may include
     * entries it later hides.
     */
    void setGeometry(int node, Menu m, int mode, int count, int align);
    void setFlags(int node, Menu m, int style);
    String label(int node, int textId, int item);
    void setTitle(int node, Menu m, String text, TileCursor sprite, int align);
    void setTitle(int node, Menu m, String text, Image icon, int align);
    void setKind(int node, Menu m, int command, int slot);
    void addItem(int node, Menu m, int index, int type, String label, TileCursor sprite, Image[] icons, int value);
    void addChoice(int node, Menu m, int index, String label, TileCursor sprite, Image[] icons, String[] names, TileCursor optSprite, Image[] optIcons, int value);
    void addSlider(int node, Menu m, int index, String label, TileCursor sprite, Image[] icons, int low, int high, int value);
    void commit(int node, Menu m);
    void setCurrent(int node, int id);
    void clear();
    /**
     * The shown host treats this as the end of the trial time.
     */
    void flushAll();
}
