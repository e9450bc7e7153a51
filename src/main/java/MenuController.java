/*
 * Drives a screen graph read from one binary resource. Its nodes are menus built lazily from
 * encoded records, groups holding link lists, and branch nodes that pick one of two successors.
 * Navigation goes through applyIndex, which maps an index through the remap table to a target node
 * and keeps a back stack. step then sees the target and runs a small state machine: it follows
 * branches, works out which menus to load, loads them in time slices while the host draws
 * progress, and commits the target as the current node.
 */
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuController {
    private Host host;
    private byte[] data;
    /**
     * Maps a navigation index to a node id. -1 means the index leads to no node, though the host
     * is still told of it.
     */
    private short[] remap;
    /**
     * Byte offset of each node's record in data, indexed by node id.
     */
    private short[] offsets;
    /**
     * Type byte per node; -1 marks an untyped node. Menus sharing a type are loaded and released
     * together, and visited is indexed by these values.
     */
    private byte[] types;
    /**
     * current is the node on screen and target the node requested next; -1 means none. A target
     * other than -1 while idle starts a transition on the next step.
     */
    private int current = -1;
    private int target = -1;
    private Menu menu;
    /**
     * Link list of the current group node, used by index -2.
     */
    private int[] links;
    /**
     * Successor indices of the branch being resolved: the first is used when the host reports the
     * branch animated, the second otherwise.
     */
    private int[] pair;
    private Menu[] menus;
    /**
     * Per menu, flattened (command id, navigation index) pairs from its soft key records; null
     * when neither soft key has a target.
     */
    private short[][] commandLinks;
    private int[][] linkLists;
    private int[][] pairs;
    private int count;
    /**
     * Node ids run [0, count) for menus, [groupStart, groupEnd) for groups, then tailCount branch
     * ids from groupEnd; groupStart always equals count.
     */
    private int groupStart;
    private int groupCount;
    private int groupEnd;
    private int tailCount;
    /**
     * True when moving forward, so the entered menu focuses item 0; false when going back, so the
     * saved focus is restored.
     */
    private boolean forced;
    /**
     * Whether leaving the current node pushes it on the back stack; taken from host.hasCache on
     * entry and always false for branches.
     */
    private boolean pushOnLeave;
    private short[] stack;
    private int stackTop;
    /**
     * Work units of the current loading phase and how many have run. The node phase is split into
     * preCount shared steps, midCount target steps and one unit per queued menu.
     */
    private int total;
    private int done;
    private int preCount;
    private int midCount;
    /**
     * Percentage of the progress bar reserved for the image pumping phase.
     */
    private int postCount;
    private boolean pumping;
    /**
     * Menu ids to build during the current transition.
     */
    private short[] queue;
    
    /**
     * Last focused item per menu, stored as a byte and read back masked to 0..255.
     */
    private byte[] selections;
    /**
     * Flags per type whose menus were committed; finishSelection uses them to free menus of other
     * types.
     */
    private boolean[] visited;
    private boolean waiting;
    private long waitStart;
    /**
     * Images and sprites by resource id. It is static, so it is shared by all instances, and it is
     * dropped at each commit.
     */
    private static Hashtable cache;
    
    private int stepCount;
    /**
     * setState only ever stores 0 (idle) or 3 (loading); runStates passes through 1, 2, 4 and 5
     * within a single call.
     */
    private int state;
    private int searchTarget;
    private int searchStart;
    /**
     * When set, candidate selection ignores which menus are built, and finishSelection frees every
     * menu first.
     */
    private boolean dirty;

    private static final int[] EMPTY = new int[0];
    
    public MenuController(int entry, Host owner) {
        try {
            load(entry, owner);
        } catch (EOFException e) {
        }
    }

    /**
     * While a transition runs, a frame only does loading work. When idle with a pending target,
     * the frame starts the transition and does nothing else. Otherwise the host and then the open
     * menu may produce navigation indices.
     */
    public void step(int dt) {
        if (state != 0) {
            GameMidlet.suppressStats();
            if (state == 3) {
                runTransition();
                return;
            }
        } else if (target != -1) {
            GameMidlet.suppressStats();
            beginSearch();
            return;
        }

        // The host's return value is used as a navigation index, so -1 keeps the current node.
        applyIndex(host.update(current, dt));

        if (menu != null) {
            // info[0] of 1 means info[1] is a navigation index; 0 means info[1] is a soft key
            // command id to look up in commandLinks.
            int[] info = menu.getItemBounds(dt);
            // Saved each frame so that coming back to this menu restores its focus.
            selections[current] = (byte) menu.getSelectedIndex();
            if (info != null) {
                if (info[0] == 1) {
                    applyIndex(info[1]);
                } else if (info[0] == 0) {
                    boolean mapped = false;
                    short[] map = commandLinks[current];
                    if (map != null) {
                        int i = 0;
                        // i steps by two through the flattened pairs, and every matching pair is
                        // applied. Example: map {5,7,6,2} with command 6 applies index 2.
                        while (i < map.length) {
                            int id = map[i++];
                            int val = map[i++];
                            if (id == info[1]) {
                                applyIndex(val);
                                mapped = true;
                            }
                        }
                    }
                    // A command with no link may still act as back through applyFallback.
                    if (!mapped) {
                        applyFallback(info[1]);
                    }
                }
            }
        }
    }
    
    public void paintBase(Graphics g) {
    }
    
    public void draw(Graphics g) {
        // During states 2 to 4 only the loading screen is drawn, with the percentage from
        // getProgress.
        if (isBlocked()) {
            host.drawLoading(g, getProgress());
            return;
        }
        host.paint(current, g);
        if (menu != null) {
            host.paintMenu(current, g, menu);
        }
    }
    
    private boolean isBusy() {
        // Input is dropped for any state other than 0 and 5.
        return state != 0 && state != 5;
    }
    
    public void handleKey(int key, int type) {
        if (isBusy()) {
            return;
        }
        if (menu != null) {
            menu.pointerPressed(key, type);
        }
        if (host != null) {
            host.handleKey(current, key, type);
        }
    }
    
    private boolean isBlocked() {
        return state >= 2 && state <= 4;
    }
    
    public void release() {
        if (!isBlocked()) {
            if (menu != null) {
                menu.clearScrollMode();
            }
            host.clear();
        }
    }
    
    public void flush() {
        host.flushAll();
    }
    
    /**
     * Reading order: remap size, an unused value, remap shorts, number of types, counts of menus,
     * groups and branches, one type byte and one offset short per node, then the initial target.
     * Group link lists and branch pairs are read here; menus are built only when a transition
     * needs them.
     */
    private void load(int entry, Host owner) throws EOFException {
        host = owner;
        data = GameCanvas.loadBytes(entry);
        DataReader in = ByteStream.forReading(data, 0, data.length);

        int tab = in.readCompactInt();
        in.readCompactInt(); // value not used

        remap = new short[tab];
        for (int i = 0; i < tab; i++) {
            remap[i] = in.readShort();
        }
        // The length of visited is the number of types.
        visited = new boolean[in.readCompactInt()];

        count = in.readCompactInt();
        groupStart = count;
        groupCount = in.readCompactInt();
        groupEnd = groupStart + groupCount;
        int branchCount = in.readCompactInt();

        // This local shadows the field and holds the number of nodes.
        int total = count + groupCount + branchCount;
        types = new byte[total];
        for (int i = 0; i < total; i++) {
            types[i] = in.readByte();
        }

        offsets = new short[total];
        for (int i = 0; i < total; i++) {
            offsets[i] = in.readShort();
        }

        // The first step starts a transition to this node while current is still -1.
        target = in.readCompactInt();

        menus = new Menu[count];
        commandLinks = new short[count][];
        linkLists = new int[groupCount][];
        pairs = new int[branchCount][];
        
        selections = new byte[count];
        // off starts at count, so it runs through the group ids and then the branch ids.
        int off = count;
        for (int i = 0; i < groupCount; i++) {
            loadLinks(off++);
        }
        for (int i = 0; i < branchCount; i++) {
            loadPairs(off++);
        }
        tailCount = branchCount;
        
        // The stack can hold every node id.
        stack = new short[count + branchCount + groupCount];
        stackTop = 0;

        pushOnLeave = false;
    }

    /**
     * Sizes the loading pass for target. A target of the same type, or an untyped one, needs only
     * its own menu, and only if that menu is not yet built. A type change queues every selectable
     * unbuilt menu of the new type, plus the shared steps when the host reports the types
     * unlinked. Example: preCount 2, midCount 3 and 4 queued menus give total 9.
     */
    private void computeCandidates() {
        preCount = 0;
        byte targetType = types[target];
        byte currentType = -1;
        // With dirty set or no current node, currentType stays -1, so any typed target counts as a
        // type change.
        if (!dirty && current != -1) {
            currentType = types[current];
        }
        if (targetType == -1 || targetType == currentType) {
            int item = target;
            if (isBase(item) && menus[item] == null) {
                queue = new short[]{(short) item};
            } else {
                queue = new short[0];
            }
        } else {
            if (!host.isLinked(targetType, currentType)) {
                preCount = host.getSharedSteps(targetType);
            }
            Vector pending = new Vector();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == targetType && isBase(i)) {
                    if (menus[i] == null || dirty) {
                        if (host.isSelectable(i)) {
                            pending.addElement(new Short((short) i));
                        }
                    }
                }
            }
            int size = pending.size();
            queue = new short[size];
            for (int i = 0; i < size; i++) {
                queue[i] = ((Short) pending.elementAt(i)).shortValue();
            }
        }
        midCount = host.getLoadSteps(target);
        total = preCount + midCount + queue.length;
        postCount = host.getPumpShare(target);
    }

    /**
     * Runs before the commit, while current still holds the node being left.
     */
    private void finishSelection() {
        if (dirty) {
            dirty = false;
            for (int i = count; --i >= 0; ) {
                releaseItem(i);
            }
            cache = null;
            menu = null;
        }
        byte targetType = types[target];
        byte currentType = current != -1 ? types[current] : (byte) -1;
        // The menu of an untyped node is freed whenever it is left.
        if (currentType == -1) {
            if (isBase(current)) {
                if (menus[current] != null) {
                }
                releaseItem(current);
            }
        } else if (currentType != targetType && !host.isLinked(currentType, targetType)) {
            for (int i = visited.length; --i >= 0; ) {
                if (visited[i] && i != targetType) {
                    host.retype(i, targetType);
                    for (int j = types.length; --j >= 0; ) {
                        if (types[j] == i && isBase(j)) {
                            if (menus[j] != null) {
                            }
                            releaseItem(j);
                        }
                    }
                    visited[i] = false;
                }
            }
        }
        host.select(current, target);
        clearSelection();
    }

    private void setState(int s) {
        stepCount = 0;
        state = s;
    }

    /**
     * Only state 3 can stop runStates, and only when there is loading work; from and to are not
     * read.
     */
    private boolean canAdvance(int s, int from, int to) {
        if (s == 3) {
            return hasPending();
        }
        return false;
    }
    
    private boolean hasPending() {
        return total > 0;
    }

    /**
     * Walks states upward from the stored one and does each state's work: 1 finishes the old node,
     * 4 commits and 5 returns to idle. Starting at 0 with total 0, it runs 0 to 5 in one call.
     * With total above 0 it stops at 3 and sets up loading, and the call after loading resumes
     * from 3 through 5.
     */
    private void runStates() {
        int s = state;
        for (;;) {
            switch (s) {
                case 1:
                    if (current != -1) {
                        finishSelection();
                    }
                    break;

                case 4:
                    commitSelection();
                    break;

                case 5:
                    setState(0);
                    return;

                default:
                    break;
            }
            s++;
            if (canAdvance(s, searchStart, searchTarget)) {
                break;
            }
        }

        switch (s) {
            case 3:
                // Paired with setActive(target, false) in commitSelection.
                host.setActive(target, true);
                done = 0;
                pumping = false;
                GameCanvas.resetSoftKeys();
                break;
            default:
                break;
        }

        setState(s);
    }

    /**
     * Runs in three phases: the node work units, then the pending ImageCache operations, then a
     * 150 ms hold at full progress before runStates commits.
     */
    private void runTransition() {
        if (done >= total) {
            if (!pumping) {
                // Checked only once per pass; the pumping total is set from the count at this
                // moment.
                int extra = ImageCache.getPendingCount();
                if (extra > 0) {
                    done = 0;
                    total = extra;
                    pumping = true;
                    return;
                }
            }
            if (!throttle()) {
                return;
            }
            runStates();
            return;
        }

        long start = System.currentTimeMillis();

        // Do loading work for at most about 2 ms per call.
        do {
            // At least one unit runs per call, because the elapsed time is tested only after each
            // unit.
            if (pumping) {
                ImageCache.runNextOp();
            } else {
                // Example with preCount 2 and midCount 3: done 4 calls loadStep(target, 2), and
                // done 5 builds queue[0].
                int idx = done;

                if (idx < preCount) {
                    byte t = types[target];
                    host.loadSharedStep(t, idx);
                } else {
                    idx -= preCount;
                    if (idx < midCount) {
                        host.loadStep(target, idx);
                    } else {
                        idx -= midCount;
                        short id = queue[idx];
                        try {
                            loadEntry(id);
                        } catch (EOFException e) {
                        }
                    }
                }
            }

            done++;
        } while (done < total && (int) (System.currentTimeMillis() - start) < 2);
    }

    /**
     * Makes target the current node. The stack is cut at the highest slot holding the new node,
     * which drops that slot and everything above it. Example: stack [1,4,9] and commit 4 leave
     * stackTop 1, so the stack is [1].
     */
    private void commitSelection() {
        byte type = types[target];
        if (type != -1) {
            visited[type] = true;
        }
        cache = null;
        host.setActive(target, false);
        int before = current;
        current = target;
        target = -1;
        for (int i = stackTop; --i >= 0; ) {
            if (stack[i] == current) {
                stackTop = i;
                break;
            }
        }
        System.out.println("  当前状态 。。。。" + current );
        // Node 23 is entered as 24, and the host calls below receive 24.
        if (current == 23) {
            current = 24;
        }
        enter(current);
        host.transition(before, current, menu);
        host.update(current, 0);
    }

    /**
     * Branches are resolved without being shown. current steps through each branch so applyIndex
     * works relative to it, then goes back to the node on screen. The chain ends at the first
     * target that is not a branch.
     */
    private void beginSearch() {
        searchStart = current;
        while (isBranch(target)) {
            current = target;
            enterBranch(target);
            applyBranch(target);
        }
        current = searchStart;
        searchTarget = target;
        computeCandidates();
        runStates();
    }

    private void clearSelection() {
        menu = null;
        links = null;
        pair = null;
        GameCanvas.resetSoftKeys();
    }

    private void enter(int key) {
        if (isBase(key)) {
            enterBase(key);
        } else if (isGroup(key)) {
            enterGroup(key);
        } else {
            enterBranch(key);
        }
    }

    private boolean isBranch(int key) {
        int end = groupStart + groupCount;
        return key >= end && key < end + tailCount;
    }

    private boolean isBase(int key) {
        return key < count;
    }

    private boolean isGroup(int key) {
        int start = groupStart;
        return key >= start && key < start + groupCount;
    }

    /**
     * Expects menus[key] to be built already. Here current equals key, so the menu's own saved
     * focus is used.
     */
    private void enterBase(int key) {
        menu = menus[key];
        if (forced) {
            menu.focusItem(0);
        } else {
            menu.focusItem(selections[current] & 255);
        }
        // Stages 2 and 3 bracket show; stages 0 and 1 are used while building in loadEntry.
        host.attach(key, menu, 2);
        menu.show();
        host.attach(key, menu, 3);
        pushOnLeave = host.hasCache(key);
    }

    private void enterGroup(int key) {
        links = linkLists[key - groupStart];
        pushOnLeave = host.hasCache(key);
    }

    private void enterBranch(int key) {
        pair = pairs[key - groupEnd];
        pushOnLeave = false;
    }

    private void applyBranch(int key) {
        if (host.isAnimated(key)) {
            applyIndex(pair[0]);
        } else {
            applyIndex(pair[1]);
        }
    }

    /**
     * Builds one menu from its record in this order: entry count, layout mode, alignment, style,
     * title label with one image slot and an alignment, two soft keys, then the entries. The host
     * hooks are called on the new Menu in the same order.
     */
    private void loadEntry(int key) throws EOFException {
        if (cache == null) {
            cache = new Hashtable();
        }

        int off = offsets[key];
        DataReader in = ByteStream.forReading(data, off, data.length - off);

        int entries = in.readCompactInt();
        Vector meta = new Vector();

        Image[][] imgBuffer = new Image[1][];
        TileCursor[] cursorBuf = new TileCursor[1];

        int mode = in.readCompactInt();
        int align = in.readCompactInt();

        Menu m = GameMidlet.getInstance().createMenu();
        host.attach(key, m, 0);
        host.setGeometry(key, m, mode, entries, align);

        int style = in.readCompactInt();
        host.setFlags(key, m, style);

        int nameLen = in.readLength();
        String name = host.label(key, nameLen, -1);
        readImages(in, 1, imgBuffer, cursorBuf);
        Image titleIcon = imgBuffer[0] == null ? null : imgBuffer[0][0];
        TileCursor titleSprite = cursorBuf[0];
        int titleAlign = in.readCompactInt();
        if (name != null || titleSprite != null || titleIcon != null) {
            if (titleSprite != null) {
                host.setTitle(key, m, name, titleSprite, titleAlign);
            } else {
                host.setTitle(key, m, name, titleIcon, titleAlign);
            }
        }

        byte leftCommand = in.readByte();
        int leftTarget = in.readCompactInt();
        // A soft key target of 255 means none. Otherwise the (command, target) pair is kept raw
        // for commandLinks.
        if (leftTarget != 255) {
            meta.addElement(new Integer(leftCommand));
            meta.addElement(new Integer(leftTarget));
        }
        host.setKind(key, m, leftCommand, 0);

        byte rightCommand = in.readByte();
        int rightTarget = in.readCompactInt();
        if (rightTarget != 255) {
            meta.addElement(new Integer(rightCommand));
            meta.addElement(new Integer(rightTarget));
        }
        host.setKind(key, m, rightCommand, 1);

        for (int i = 0; i < entries; i++) {
            int type = in.readCompactInt();
            // Type 0 is an item with three image slots. Type 1 is a choice with four slots, n
            // option names and n option images. Type 2 is a slider with low and high bounds. Type
            // 3 is 26 skipped bytes. Type 4 is a one-image item added as type 1 with no command.
            switch (type) {
                case 0: {
                    int len = in.readLength();
                    String label = host.label(key, len, i);
                    readImages(in, 3, imgBuffer, cursorBuf);
                    Image[] icons = imgBuffer[0];
                    TileCursor sprite = cursorBuf[0];
                    int cmd = readOptional(in);
                    host.addItem(key, m, i, type, label, sprite, icons, cmd);
                    break;
                }
                case 1: {
                    int len = in.readLength();
                    String label = host.label(key, len, i);
                    readImages(in, 4, imgBuffer, cursorBuf);
                    Image[] icons = imgBuffer[0];
                    TileCursor sprite = cursorBuf[0];
                    int n = in.readCompactInt();
                    String[] names = new String[n];
                    for (int j = 0; j < n; j++) {
                        int nameRes = in.readLength();
                        names[j] = host.label(key, nameRes, i);
                    }
                    readImages(in, n, imgBuffer, cursorBuf);
                    Image[] optionIcons = imgBuffer[0];
                    TileCursor optionSprite = cursorBuf[0];
                    int cmd = readOptional(in);
                    host.addChoice(key, m, i, label, sprite, icons, names, optionSprite, optionIcons, cmd);
                    break;
                }
                case 3:
                    in.skip(26);
                    break;
                case 2: {
                    int len = in.readLength();
                    String label = host.label(key, len, i);
                    readImages(in, 4, imgBuffer, cursorBuf);
                    Image[] icons = imgBuffer[0];
                    TileCursor sprite = cursorBuf[0];
                    int low = in.readCompactInt();
                    int high = in.readCompactInt();
                    int cmd = readOptional(in);
                    host.addSlider(key, m, i, label, sprite, icons, low, high, cmd);
                    break;
                }
                case 4: {
                    int len = in.readLength();
                    String label = host.label(key, len, i);
                    readImages(in, 1, imgBuffer, cursorBuf);
                    Image[] icons = imgBuffer[0];
                    TileCursor sprite = cursorBuf[0];
                    host.addItem(key, m, i, 1, label, sprite, icons, -1);
                    break;
                }
                default:
                    break;
            }
        }

        // The new menu starts focused on its first item.
        host.attach(key, m, 1);
        host.commit(key, m);
        m.focusItem(0);
        menus[key] = m;
        if (meta.size() > 0) {
            short[] map = new short[meta.size()];
            for (int i = 0; i < meta.size(); i++) {
                map[i] = (short) ((Integer) meta.elementAt(i)).intValue();
            }
            commandLinks[key] = map;
        }
    }

    /**
     * Reads n (id, kind) pairs and returns results through one-element arrays. Both outputs stay
     * null when every id is -1. If any kind is 2 or 3, all n entries become sprites in a
     * TileCursor. Otherwise kind 0 loads through GameCanvas, kind 1 through ImageCache, and any
     * other kind leaves its slot null. Requires cache to be set, which loadEntry does.
     */
    private static void readImages(DataReader in, int n, Image[][] outImages, TileCursor[] outCursor) throws EOFException {
        outImages[0] = null;
        outCursor[0] = null;
        int[] ids = new int[n];
        byte[] kinds = new byte[n];
        boolean sprites = false;
        boolean nonEmpty = false;
        for (int i = 0; i < n; i++) {
            ids[i] = in.readLength();
            kinds[i] = in.readByte();
            if (kinds[i] == 2 || kinds[i] == 3) {
                sprites = true;
            }
            if (ids[i] != -1) {
                nonEmpty = true;
            }
        }
        if (!nonEmpty) {
            return;
        }
        if (sprites) {
            Animation[] seq = new Animation[n];

            for (int i = 0; i < n; i++) {
                int id = ids[i];
                Integer key = new Integer(id);
                Animation s = (Animation) cache.get(key);
                if (s == null) {
                    s = ImageCache.getSprite(id);
                    cache.put(key, s);
                }
                seq[i] = s;
            }
            outCursor[0] = new TileCursor(seq);
        } else {
            outImages[0] = new Image[n];

            for (int i = 0; i < n; i++) {
                int id = ids[i];
                Integer k = new Integer(id);
                Image img = (Image) cache.get(k);

                if (img == null) {
                    if (kinds[i] == 0) {
                        img = GameCanvas.loadImage(id);
                    } else if (kinds[i] == 1) {
                        img = ImageCache.getImage(id);
                    }
                    if (img != null) {
                        // Images that failed to load are not cached, so later reads retry them.
                        cache.put(k, img);
                    }
                }
                outImages[0][i] = img;
            }
        }
    }

    private void loadLinks(int key) throws EOFException {
        int[] list = EMPTY;
        int off = offsets[count + (key - groupStart)];
        DataReader in = ByteStream.forReading(data, off, data.length - off);
        int size = in.readCompactInt();
        if (size > 0) {
            list = new int[size];
            for (int i = 0; i < size; i++) {
                list[i] = readOptional(in);
            }
        }
        linkLists[key - groupStart] = list;
    }

    /**
     * 255 stands for no value and becomes -1.
     */
    private static int readOptional(DataReader in) throws EOFException {
        int v = in.readCompactInt();
        return v == 255 ? -1 : v;
    }

    private void loadPairs(int key) throws EOFException {
        int off = offsets[count + groupCount + (key - groupEnd)];
        ByteStream in = ByteStream.forReading(data, off, data.length - off);
        int[] ids = new int[2];
        ids[0] = readOptional(in);
        ids[1] = readOptional(in);
        pairs[key - groupEnd] = ids;
    }

    /**
     * Index codes: -1 does nothing, -2 follows the current group's first link, -3 goes back to the
     * node on top of the stack, and 0 or more goes to remap[id]. Going to the node on top of the
     * stack counts as going back. Example: stack [2], current 5 and remap[id] 2 give target 2,
     * stackTop 0 and forced false.
     */
    private void applyIndex(int id) {
        short top = -1;
        // The top is read before any change to the stack.
        if (stackTop > 0) {
            top = stack[stackTop - 1];
        }
        if (id == -1) {
            return;
        }
        if (id == -2) {
            if (links != null && links.length > 0) {
                applyIndex(links[0]);
            }
        } else if (id == -3) {
            forced = false;
            target = top;
            stackTop--;
        } else if (id >= 0) {
            short next = remap[id];
            if (next != -1) {
                forced = true;
                target = next;
                if (isBase(current)) {
                    // The leaving menu's focus is saved so it can be restored later.
                    selections[current] = (byte) menu.getSelectedIndex();
                }
                if (top == next) {
                    forced = false;
                    stackTop--;
                } else if (pushOnLeave) {
                    stack[stackTop++] = (short) current;
                }
            }
            // The host hears of every non-negative index, even one that remap maps to -1.
            host.setCurrent(current, id);
        }
    }

    private void applyFallback(int key) {
        if (key != -1) {
            int param = GameCanvas.getResourceValue(key);
            // Only a resource value of 2 acts, and it navigates back.
            if (param == 2) {
                applyIndex(-3);
            }
        }
    }

    private void releaseItem(int key) {
        if (menus[key] != null) {
            menus[key].dispose();
            menus[key] = null;
        }
    }

    /**
     * Returns -1 outside loading. Example with postCount 20: while loading, done 3 of 6 gives
     * 3*80/6 = 40. While pumping, done 5 of 10 gives 80 + 5*20/10 = 90. During the hold it returns
     * 100.
     */
    public int getProgress() {
        int value = -1;
        if (state == 3) {
            if (waiting) {
                return 100;
            }

            int span = 100 - postCount;
            if (pumping) {
                value = span + done * postCount / total;
            } else {
                value = done * span / total;
            }
        }
        return value;
    }

    // Returns true once 150 ms have passed since the wait began.
    private boolean throttle() {
        // getProgress reports 100 while waiting, so the full bar stays visible for this span.
        int limitMs = 150;
        long now = System.currentTimeMillis();
        if (!waiting) {
            waiting = true;
            waitStart = now;
        }
        if ((int) (now - waitStart) < limitMs) {
            return false;
        }
        waiting = false;
        return true;
    }
}
