/*
 * Represents one placed object in the race stage, identified by an integer kind, with a world
 * position, an axis-aligned hit box and a frame animation held in a TileCursor. setup() picks the
 * hit box and flags from the kind and then calls setAnimation(), which maps kind and state to a
 * resource id, copies that resource's frames from SoundManager into the cursor and stamps
 * startTime from the stage tick. advance() steps or seeks the cursor, and for kinds 5000 and 5001
 * moves the sprite along a table read from RaceGameEngine. think() moves between states, and
 * render() draws at the projected screen point; all three read the state that setAnimation()
 * leaves and do nothing in state 7. release() drops the stage and the cursor, so the sprite must
 * not be used after it.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    /**
     * Selects the hit box, resource ids and behaviour in setup(), setAnimation(), advance(),
     * think() and render(); a kind that no case names gets the default box in setup() and leaves
     * nothing to draw in setAnimation().
     */
    public int kind;
    /**
     * World position; the hit box and the screen projection are taken relative to x and y, while z
     * only feeds screenXOf/screenYOf and rises on each think() for kind 212.
     */
    public int x;
    public int y;
    public int z;
    /**
     * Read only by lookupFrame(), where it picks one of six direction sectors for kinds 198 and
     * 199.
     */
    public int angle;
    /**
     * Animation state set by setAnimation(): 0 means setup is done and the next think() starts
     * state 1; 7 makes advance, think and render return at once; 4 becomes 7 when its frames
     * finish; kind-specific codes such as 8, 9, 10, 12 and 13 drive the transitions in think().
     */
    public int state;
    /**
     * Stage tick stamped by every setAnimation() call except state 0; elapsedTime() counts from
     * it, so a timed transition restarts whenever a state is set again, even to the same value.
     */
    public int startTime;
    /**
     * Magnitude that rescale() treats as the current scale of vx, vy and vz; zero turns rescaling
     * off.
     */
    public int speed;
    /**
     * Velocity components; within this class only rescale() changes them.
     */
    public int vx;
    public int vy;
    public int vz;
    /**
     * Hit box given as offsets from x and y plus a width and height, set by setup() and read by
     * checkCollision(); boundsX -512 with boundsW 1024 spans x - 512 to x + 512.
     */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /**
     * Number that render() draws next to kinds 130 to 133; getValue() returns it unchanged.
     */
    public int value;
    /**
     * Another sprite reference; this class only clears it, in release().
     */
    public Sprite2 linked;
    /**
     * Cursor that setAnimation() refills from SoundManager resources and that advance() steps or
     * seeks; release() disposes it and sets it to null.
     */
    TileCursor anim = new TileCursor();
    /**
     * Shared by all instances: advance() writes the current tile here for kinds 41 to 44 in state
     * 9, so with several such sprites the one advanced last wins.
     */
    public static Tile drawOffset;
    /**
     * Set to 1 by setup() for every kind; no other method here changes it.
     */
    public int solid;

    /**
     * Supplies the tick clock for startTime and elapsedTime(), and the visibility test and number
     * drawing in render(); null after release().
     */
    private RaceGameEngine stage;

    /**
     * Bit set that each setup() restarts at zero: bit 1 is set or cleared per state in
     * setAnimation(), bit 2 marks kinds 1 to 3, bit 4 marks kind 206, and bits 8, 16, 32 and 64
     * are used up one at a time when kind 206 enters state 4.
     */
    public int flags;

    /**
     * Indexed [row][column][sector] like frameIdsFull, but with four columns, of which the two
     * single-entry columns sit at indices 2 and 3.
     */
    private static final int[][][] frameIdsPrimary = {
        {
            {196796, 196796, 196713, 196713, 196678, 196724},
            {196767, 196767, 196758, 196758, 196712, 196775},
            {196744},
            {196685},
        },
        {
            {196737, 196737, 196740, 196740, 196718, 196699},
            {196674, 196674, 196714, 196714, 196766, 196700},
            {196704},
            {196768},
        },
    };
    /**
     * Indexed [row][column][sector]: row 0 is kind 198 and row 1 is kind 199; columns 0 to 2 hold
     * six direction sectors each for states 1, 5 and 6, and columns 3 and 4 hold one frame each
     * for states 11 and 12, which is why lookupFrame() forces sector 0 for those.
     */
    private static final int[][][] frameIdsFull = {
        {
            {196728, 196796, 196713, 196738, 196678, 196724},
            {196692, 196767, 196758, 196679, 196712, 196775},
            {196733, 196772, 196698, 196756, 196726, 196792},
            {196744},
            {196685},
        },
        {
            {196786, 196737, 196740, 196761, 196718, 196699},
            {196805, 196674, 196714, 196739, 196766, 196700},
            {196687, 196682, 196750, 196722, 196677, 196716},
            {196704},
            {196768},
        },
    };
    /**
     * Names the same array object as frameIdsFull; lookupFrame() reads through this name, so any
     * table put here must keep the five-column layout it indexes.
     */
    static final int[][][] stateTable = frameIdsFull;

    /**
     * Ticks carried between advance() calls for kinds 5000 and 5001; after each movement step it
     * is reduced below 100.
     */
    int tickAccum;
    /**
     * Step index into the RaceGameEngine movement table for kinds 5000 and 5001, kept in 0 to 59
     * by the modulo in advance().
     */
    int cycle;

    /**
     * Resource id last chosen by setAnimation(), or -1 when nothing was loaded; advance() and
     * render() skip the cursor when it is -1, even if the cursor still holds frames from an
     * earlier state.
     */
    int animCode;

    /**
     * Drops the links to the stage, the linked sprite and the cursor, disposing the cursor first.
     * Afterwards elapsedTime() and the paths through think() that read anim would fail, so the
     * owner must stop advancing, thinking about and rendering this sprite.
     */
    public void release() {
        linked = null;
        // The null check means a second release() does not dispose the cursor again.
        if (anim != null) {
            anim.dispose();
            anim = null;
        }
        stage = null;
    }

    /**
     * Tests whether the two hit boxes overlap, each box placed at its owner's x and y. The
     * comparisons are strict, so boxes that only share an edge do not collide: both sprites with
     * the default -512/1024 box, this one at x 0 and the other at x 1024, give lx 512, which is
     * not below 0 - 512 + 1024 = 512, so the result is false; at x 1000 lx is 488 and they
     * overlap.
     */
    public boolean checkCollision(Sprite2 other) {
        int lx = other.x + other.boundsX;
        int lx2 = lx + other.boundsW;
        int ly = other.y + other.boundsY;
        int ly2 = ly + other.boundsH;
        return lx2 > x + boundsX && lx < x + boundsX + boundsW
                && ly2 > y + boundsY && ly < y + boundsY + boundsH;
    }

    public int getValue() {
        return value;
    }

    /**
     * Ticks since the last setAnimation() that stamped startTime; think() compares it with 200,
     * 500 and 2000, and advance() uses it to pick frames for kinds 41 to 44, 5000 and 5001. It
     * reads stage, so it fails after release().
     */
    public int elapsedTime() {
        return stage.getTick() - startTime;
    }

    /**
     * Builds an inert sprite in state 7, which advance, think and render ignore until setup()
     * gives it a kind and a live state; all other fields keep Java defaults.
     */
    public Sprite2(RaceGameEngine stage) {
        this.stage = stage;
        state = 7;
    }

    /**
     * The stage must be assigned before setup(), because setup() starts state 4 for some kinds and
     * setAnimation() then reads the stage tick.
     */
    public Sprite2(RaceGameEngine stage, int x, int y, int z, int heading, int kind) {
        this.stage = stage;
        setup(x, y, z, heading, kind);
    }

    /**
     * Reinitialises the sprite for a new kind and position, so one object can be reused: flags
     * restart at zero, solid becomes 1, the hit box comes from the kind, and the animation is
     * reset. Most kinds end in state 0, so the next think() starts state 1; kinds 211, 213, 214
     * and 215 start directly in state 4.
     */
    public void setup(int x, int y, int z, int heading, int kind) {
        this.kind = kind;
        solid = 1;
        this.x = x;
        this.y = y;
        this.z = z;
        flags = 0;
        int animState = 0;
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
                boundsX = -512;
                boundsY = -512;
                boundsW = 1024;
                boundsH = 1024;
                // Bit 2 marks kinds 1 to 3; setAnimation() adds bit 1 for them later, once a
                // nonzero state is set.
                flags |= 2;
                break;
            case 4:
            case 5:
                boundsX = -512;
                boundsY = -512;
                boundsW = 1024;
                boundsH = 1024;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                boundsX = -512;
                boundsY = -512;
                boundsW = 1024;
                boundsH = 1024;
                break;
            case 12:
            case 13:
                boundsX = -1024;
                boundsY = -1024;
                boundsW = 2048;
                boundsH = 2048;
                break;
            // Kinds 14 to 17 get boxes that reach 5120 to one side of the position only: kind 14
            // covers y to y + 5120, kind 15 x - 5120 to x, kind 16 x to x + 5120 and kind 17 y -
            // 5120 to y, each 2048 across.
            case 14:
                boundsX = -1024;
                boundsY = 0;
                boundsW = 2048;
                boundsH = 5120;
                break;
            case 15:
                boundsX = -5120;
                boundsY = -1024;
                boundsW = 5120;
                boundsH = 2048;
                break;
            case 16:
                boundsX = 0;
                boundsY = -1024;
                boundsW = 5120;
                boundsH = 2048;
                break;
            case 17:
                boundsX = -1024;
                boundsY = -5120;
                boundsW = 2048;
                boundsH = 5120;
                break;
            // Kinds 18 and 21 reach 5120 either side along y; kinds 19 and 20 do the same along x.
            case 18:
            case 21:
                boundsX = -1024;
                boundsY = -5120;
                boundsW = 2048;
                boundsH = 10240;
                break;
            case 19:
            case 20:
                boundsX = -5120;
                boundsY = -1024;
                boundsW = 10240;
                boundsH = 2048;
                break;
            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 34:
            case 35:
            case 36:
                boundsX = -1024;
                boundsY = -1024;
                boundsW = 2048;
                boundsH = 2048;
                break;
            case 23:
                boundsX = 0;
                boundsY = -1024;
                boundsW = 5120;
                boundsH = 2048;
                break;
            // Kinds 24, 28, 32 and 37 get a tall 1024 by 3072 box; kinds 25, 29, 33 and 38 get the
            // same box turned wide.
            case 24:
            case 28:
            case 32:
            case 37:
                boundsX = -512;
                boundsY = -1536;
                boundsW = 1024;
                boundsH = 3072;
                break;
            case 25:
            case 29:
            case 33:
            case 38:
                boundsX = -1536;
                boundsY = -512;
                boundsW = 3072;
                boundsH = 1024;
                break;
            case 40:
                boundsX = -1024;
                boundsY = -5120;
                boundsW = 2048;
                boundsH = 5120;
                break;
            // Off-centre box: x - 2048 to x + 2048 and y - 2048 to y + 1024.
            case 41:
            case 44:
                boundsX = -2048;
                boundsY = -2048;
                boundsW = 4096;
                boundsH = 3072;
                break;
            // Off-centre box: x - 1024 to x + 2048 and y - 2048 to y + 2048.
            case 42:
            case 43:
                boundsX = -1024;
                boundsY = -2048;
                boundsW = 3072;
                boundsH = 4096;
                break;
            // The largest box, 8192 either side of the position on both axes.
            case 123:
                boundsX = -8192;
                boundsY = -8192;
                boundsW = 16384;
                boundsH = 16384;
                break;
            // Kind 206 sets bit 4 and then falls through into kind 207's case; the missing break
            // is what gives both kinds the same 512-unit box.
            case 206:
                flags |= 4;
            case 207:
                boundsX = -256;
                boundsY = -256;
                boundsW = 512;
                boundsH = 512;
                break;
            // These kinds set no bounds here, so they keep whatever box the object had before (all
            // zero on a freshly built object), and they start in state 4 instead of 0.
            case 211:
            case 213:
            case 214:
            case 215:
                animState = 4;
                break;
            case 5000:
            case 5001:
                boundsX = -1536;
                boundsY = -1536;
                boundsW = 3072;
                boundsH = 3072;
                break;
            // Kinds not named above, including 198, 199 and 212, get the 512-either-side box.
            default:
                boundsX = -512;
                boundsY = -512;
                boundsW = 1024;
                boundsH = 1024;
                break;
        }
        // Runs last so that kind, flags and bounds are already in place; for animState 0 it only
        // records the state.
        setAnimation(animState);
    }

    /**
     * Returns the resource id for kinds 198 and 199 in a directional state, or -1 for any other
     * kind or state. The kind picks the row, the state picks the column (states 1, 5, 6, 11 and 12
     * map to columns 0 to 4), and the live angle picks the sector. Because the angle is read on
     * every call, think() calls this each time in state 1 so the frame follows the heading.
     */
    public int lookupFrame(int animState) {
        int row;
        switch (kind) {
            case 198:
                row = 0;
                break;
            case 199:
                row = 1;
                break;
            default:
                return -1;
        }
        // angle is in 1024ths of a turn; convert to degrees and pick a direction sector
        int degrees = ((((angle - 128) & 0x3ff) * 360) >> 10);
        // Subtracting 128 before masking shifts the origin by an eighth of a turn and keeps the
        // value in 0 to 1023, so degrees runs 0 to 359: angle 128 gives 0 and sector 0, angle 384
        // gives 256 * 360 >> 10 = 90 and sector 2, and angle 0 wraps to 896, giving 315 and sector
        // 0.
        int sector;
        if (degrees < 45) {
            sector = 0;
        } else if (degrees < 90) {
            sector = 1;
        } else if (degrees < 135) {
            sector = 2;
        } else if (degrees < 180) {
            sector = 3;
        } else if (degrees < 225) {
            sector = 4;
        } else if (degrees < 315) {
            sector = 5;
        } else {
            sector = 0;
        }
        int col;
        switch (animState) {
            case 1:
                col = 0;
                break;
            case 5:
                col = 1;
                break;
            case 6:
                col = 2;
                break;
            // States 11 and 12 use columns with a single entry, so the sector is forced to 0 to
            // stay inside the array.
            case 11:
                sector = 0;
                col = 3;
                break;
            case 12:
                sector = 0;
                col = 4;
                break;
            default:
                return -1;
        }
        return stateTable[row][col][sector];
    }
    /**
     * Returns the resource ids a kind can show, in a new array on every call: one id for
     * single-frame kinds, a pair for kinds with a second state, all forty directional ids for 198
     * and 199 in the order of frameIdsFull flattened row by row, and seven for kind 206, including
     * 196730, which render() draws at ground level. Kinds with nothing to draw, and kinds not
     * listed, give the one-element array {-1}, so callers must skip -1 rather than expect an empty
     * array.
     */
    public static int[] frameIdsFor(int kind) {
        // Starts as {-1}; single-id cases overwrite element 0 in place, while multi-id cases
        // replace the whole array.
        int[] ids = {-1};
        switch (kind) {
            case 1:
                ids = new int[] {196762, 196749};
                break;
            case 2:
                ids = new int[] {262171, 262172};
                break;
            case 3:
                ids = new int[] {262173, 262167};
                break;
            case 4:
                ids[0] = 196717;
                break;
            case 5:
                ids = new int[] {196820, 196821};
                break;
            case 6:
                ids[0] = -1;
                break;
            case 7:
                ids[0] = -1;
                break;
            case 8:
                ids[0] = -1;
                break;
            case 9:
                ids[0] = -1;
                break;
            case 10:
                ids[0] = -1;
                break;
            case 11:
                ids[0] = -1;
                break;
            case 12:
                ids[0] = 262146;
                break;
            case 13:
                ids[0] = 196809;
                break;
            case 14:
                ids = new int[] {196727, 196720};
                break;
            case 15:
                ids = new int[] {196760, 196784};
                break;
            case 16:
                ids = new int[] {196800, 196754};
                break;
            case 17:
                ids = new int[] {196706, 196763};
                break;
            case 18:
                ids = new int[] {196813, 196816};
                break;
            case 19:
                ids = new int[] {196697, 196723};
                break;
            case 20:
                ids = new int[] {196807, 196770};
                break;
            case 21:
                ids = new int[] {196778, 196734};
                break;
            case 22:
                ids = new int[] {196972, 196966};
                break;
            case 23:
                ids = new int[] {196828, 196832};
                break;
            case 24:
                ids = new int[] {196940, 196942};
                break;
            case 25:
                ids = new int[] {196933, 196935};
                break;
            case 26:
                ids = new int[] {196967, 196969};
                break;
            case 27:
                ids = new int[] {196952, 196936};
                break;
            case 28:
                ids = new int[] {196947, 196944};
                break;
            case 29:
                ids = new int[] {196951, 196931};
                break;
            case 30:
                ids = new int[] {196973, 196970};
                break;
            case 31:
                ids = new int[] {196927, 196958};
                break;
            case 32:
                ids = new int[] {196928, 196934};
                break;
            case 33:
                ids = new int[] {196937, 196954};
                break;
            case 34:
                ids = new int[] {196867, 196865, 196866};
                break;
            case 35:
                ids = new int[] {196975, 196971};
                break;
            case 36:
                ids = new int[] {196955, 196950};
                break;
            case 37:
                ids = new int[] {196949, 196929};
                break;
            case 38:
                ids = new int[] {196930, 196924};
                break;
            case 40:
                ids = new int[] {196834, 196835};
                break;
            case 41:
                ids = new int[] {196871, 196871};
                break;
            case 42:
                ids = new int[] {196872, 196872};
                break;
            case 43:
                ids = new int[] {196870, 196870};
                break;
            case 44:
                ids = new int[] {196869, 196869};
                break;
            case 50:
                ids[0] = 196945;
                break;
            case 51:
                ids[0] = 196900;
                break;
            case 52:
                ids[0] = 196898;
                break;
            case 53:
                ids[0] = 196938;
                break;
            case 54:
                ids[0] = -1;
                break;
            case 55:
                ids[0] = 196912;
                break;
            case 56:
                ids[0] = 196893;
                break;
            case 57:
                ids[0] = 196901;
                break;
            case 58:
                ids[0] = 196890;
                break;
            case 59:
                ids[0] = 196885;
                break;
            case 60:
                ids[0] = 196884;
                break;
            case 61:
                ids[0] = 196895;
                break;
            case 62:
                ids[0] = 196907;
                break;
            case 63:
                ids[0] = 196957;
                break;
            case 64:
                ids[0] = 196939;
                break;
            case 65:
                ids[0] = 196887;
                break;
            case 66:
                ids[0] = 196891;
                break;
            case 67:
                ids[0] = 196916;
                break;
            case 68:
                ids[0] = 196922;
                break;
            case 69:
                ids[0] = 196899;
                break;
            case 70:
                ids[0] = 196903;
                break;
            case 71:
                ids[0] = 196897;
                break;
            case 72:
                ids[0] = 196919;
                break;
            case 73:
                ids[0] = 196908;
                break;
            case 74:
                ids[0] = 196921;
                break;
            case 75:
                ids[0] = 196909;
                break;
            case 76:
                ids[0] = 196883;
                break;
            case 77:
                ids[0] = 196911;
                break;
            case 78:
                ids[0] = 196905;
                break;
            case 79:
                ids[0] = 196915;
                break;
            case 80:
                ids[0] = 196980;
                break;
            case 81:
                ids[0] = 196914;
                break;
            case 82:
                ids[0] = 196896;
                break;
            case 83:
                ids[0] = 196910;
                break;
            case 84:
                ids[0] = 196894;
                break;
            case 85:
                ids[0] = 196918;
                break;
            case 86:
                ids[0] = 196902;
                break;
            case 87:
                ids[0] = 196904;
                break;
            case 88:
                ids[0] = 196892;
                break;
            case 89:
                ids[0] = 196886;
                break;
            case 90:
                ids[0] = 196906;
                break;
            case 91:
                ids[0] = 196913;
                break;
            case 92:
                ids[0] = 196956;
                break;
            case 93:
                ids[0] = 196920;
                break;
            case 94:
                ids[0] = 196964;
                break;
            case 95:
                ids[0] = 196961;
                break;
            case 96:
                ids[0] = 196960;
                break;
            case 97:
                ids[0] = 196962;
                break;
            case 98:
                ids[0] = 196917;
                break;
            case 99:
                ids[0] = 196923;
                break;
            case 100:
                ids[0] = -1;
                break;
            case 101:
                ids[0] = 196881;
                break;
            case 102:
                ids[0] = 196882;
                break;
            case 103:
                ids[0] = 196925;
                break;
            case 104:
                ids[0] = 196948;
                break;
            case 105:
                ids[0] = 196943;
                break;
            case 106:
                ids[0] = 196926;
                break;
            case 107:
                ids[0] = 196946;
                break;
            case 108:
                ids[0] = 196941;
                break;
            case 109:
                ids[0] = 196953;
                break;
            case 110:
                ids[0] = 196932;
                break;
            case 111:
                ids[0] = 262151;
                break;
            case 112:
                ids[0] = 262149;
                break;
            case 113:
                ids[0] = 262150;
                break;
            case 114:
                ids[0] = 262152;
                break;
            case 115:
                ids[0] = 262158;
                break;
            case 116:
                ids[0] = 262155;
                break;
            case 117:
                ids[0] = 262156;
                break;
            case 118:
                ids[0] = 262157;
                break;
            case 119:
                ids[0] = 262154;
                break;
            case 120:
                ids[0] = -1;
                break;
            case 121:
                ids[0] = 262164;
                break;
            case 122:
                ids[0] = 262161;
                break;
            case 123:
                ids[0] = 196959;
                break;
            case 124:
                ids[0] = 262183;
                break;
            case 125:
                ids[0] = 262198;
                break;
            case 126:
                ids[0] = 262192;
                break;
            case 127:
                ids[0] = 262205;
                break;
            case 128:
                ids[0] = 262186;
                break;
            case 130:
                ids = new int[] {196965, 196705};
                break;
            case 131:
                ids = new int[] {196974, 196705};
                break;
            case 132:
                ids = new int[] {196968, 196705};
                break;
            case 133:
                ids = new int[] {262147, 196705};
                break;
            case 198:
            case 199:
                ids = new int[] {
                    196728, 196796, 196713, 196738, 196678, 196724,
                    196692, 196767, 196758, 196679, 196712, 196775,
                    196733, 196772, 196698, 196756, 196726, 196792,
                    196744, 196685, 196786, 196737, 196740, 196761,
                    196718, 196699, 196805, 196674, 196714, 196739,
                    196766, 196700, 196687, 196682, 196750, 196722,
                    196677, 196716, 196704, 196768
                };
                break;
            case 206:
                ids = new int[] {
                    196790, 196753, 262212, 262211, 262213, 262210, 196730
                };
                break;
            case 211:
                ids[0] = -1;
                break;
            case 212:
                ids[0] = -1;
                break;
            case 213:
                ids[0] = -1;
                break;
            case 214:
                ids[0] = -1;
                break;
            case 215:
                ids[0] = -1;
                break;
            case 5000:
                ids[0] = 196981;
                break;
            case 5001:
                ids[0] = 262144;
                break;
        }
        return ids;
    }

    /**
     * Switches to a new state: it stamps startTime, picks a resource id and play mode from kind
     * and state, copies that resource into anim and rewinds it, then records the state. State 0 is
     * handled first and only stores the state, leaving startTime, anim and animCode untouched. A
     * kind and state pair that no case names leaves the id at -1, so the state changes but nothing
     * is loaded or drawn.
     */
    void setAnimation(int state) {
        if (state == 0) {
            this.state = 0;
            return;
        }
        // Stamped before the switch, so every path below, including the early return for state 13,
        // restarts the elapsedTime() clock.
        startTime = stage.getTick();
        int frameId = -1;
        // Zero marks a one-shot state; state 10 of kind 2, for instance, is loaded with repeat 0
        // and think() waits on anim.isFinished() before returning it to state 1.
        int repeat = 1;
        // Passed as the third argument of setLayerAndMode(); only the one-shot directional states
        // of kinds 198 and 199 clear it.
        boolean dropRemainder = true;
        switch (kind) {
            case 1:
                // Kinds 1 to 5, 27, 31, 36 and 123 set bit 1 whatever the state; the kinds from 22
                // to 38 not in that list set or clear it per state, and the remaining kinds leave
                // it alone.
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 196762;
                        break;
                    case 2:
                        frameId = 196749;
                        repeat = 0;
                        break;
                    case 3:
                        frameId = 196749;
                        repeat = 0;
                        break;
                }
                break;
            case 2:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 262171;
                        break;
                    case 10:
                        frameId = 262172;
                        repeat = 0;
                        break;
                }
                break;
            case 3:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 262173;
                        break;
                    case 10:
                        frameId = 262167;
                        repeat = 0;
                        break;
                }
                break;
            case 4:
                flags |= 1;
                frameId = 196717;
                break;
            case 5:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 196820;
                        break;
                    case 10:
                        frameId = 196821;
                        repeat = 1;
                        break;
                }
                break;
            case 6:
                frameId = -1;
                break;
            case 7:
                frameId = -1;
                break;
            case 8:
                frameId = -1;
                break;
            case 9:
                frameId = -1;
                break;
            case 10:
                frameId = -1;
                break;
            case 11:
                frameId = -1;
                break;
            case 12:
                switch (state) {
                    case 1:
                        frameId = 262146;
                        break;
                    case 4:
                        frameId = 262145;
                        repeat = 0;
                        break;
                }
                break;
            case 13:
                switch (state) {
                    case 1:
                        frameId = 196809;
                        break;
                    case 4:
                        frameId = 196764;
                        repeat = 0;
                        break;
                }
                break;
            case 14:
                switch (state) {
                    case 1:
                        frameId = 196727;
                        break;
                    case 10:
                        frameId = 196720;
                        repeat = 1;
                        break;
                }
                break;
            case 15:
                switch (state) {
                    case 1:
                        frameId = 196760;
                        break;
                    case 10:
                        frameId = 196784;
                        repeat = 1;
                        break;
                }
                break;
            case 16:
                switch (state) {
                    case 1:
                        frameId = 196800;
                        break;
                    case 10:
                        frameId = 196754;
                        repeat = 1;
                        break;
                }
                break;
            case 17:
                switch (state) {
                    case 1:
                        frameId = 196706;
                        break;
                    case 10:
                        frameId = 196763;
                        repeat = 1;
                        break;
                }
                break;
            case 18:
                switch (state) {
                    case 1:
                        frameId = 196813;
                        break;
                    case 10:
                        frameId = 196816;
                        repeat = 1;
                        break;
                }
                break;
            case 19:
                switch (state) {
                    case 1:
                        frameId = 196697;
                        break;
                    case 10:
                        frameId = 196723;
                        repeat = 1;
                        break;
                }
                break;
            case 20:
                switch (state) {
                    case 1:
                        frameId = 196807;
                        break;
                    case 10:
                        frameId = 196770;
                        repeat = 1;
                        break;
                }
                break;
            case 21:
                switch (state) {
                    case 1:
                        frameId = 196778;
                        break;
                    case 10:
                        frameId = 196734;
                        repeat = 1;
                        break;
                }
                break;
            // Kinds 22, 26, 30, 34 and 35 hold bit 1 in state 1 and drop it in their one-shot
            // states; kinds 24, 25, 28, 29, 32, 33, 37 and 38 do the reverse.
            case 22:
                switch (state) {
                    case 1:
                        flags |= 1;
                        frameId = 196972;
                        break;
                    case 10:
                        flags &= ~1;
                        frameId = 196966;
                        repeat = 0;
                        break;
                }
                break;
            case 23:
                switch (state) {
                    case 1:
                    // State 8 loops the state-1 resource; think() moves it to the one-shot state
                    // 10 after 200 ticks and back to 1 when that finishes.
                    case 8:
                        frameId = 196828;
                        break;
                    case 10:
                        frameId = 196832;
                        repeat = 0;
                        break;
                }
                break;
            case 24:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196940;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196942;
                        repeat = 0;
                        break;
                }
                break;
            case 25:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196933;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196935;
                        repeat = 0;
                        break;
                }
                break;
            case 26:
                switch (state) {
                    case 1:
                        flags |= 1;
                        frameId = 196967;
                        break;
                    case 10:
                        flags &= ~1;
                        frameId = 196969;
                        repeat = 0;
                        break;
                }
                break;
            case 27:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 196952;
                        break;
                    case 10:
                        frameId = 196936;
                        repeat = 0;
                        break;
                }
                break;
            case 28:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196947;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196944;
                        repeat = 0;
                        break;
                }
                break;
            case 29:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196951;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196931;
                        repeat = 0;
                        break;
                }
                break;
            case 30:
                switch (state) {
                    case 1:
                        flags |= 1;
                        frameId = 196973;
                        break;
                    case 10:
                        flags &= ~1;
                        frameId = 196970;
                        repeat = 0;
                        break;
                }
                break;
            case 31:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 196927;
                        break;
                    case 10:
                        frameId = 196958;
                        repeat = 0;
                        break;
                }
                break;
            case 32:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196928;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196934;
                        repeat = 0;
                        break;
                }
                break;
            case 33:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196937;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196954;
                        repeat = 0;
                        break;
                }
                break;
            case 34:
                switch (state) {
                    case 1:
                    // As with kind 23, state 8 reuses the state-1 resource, but think() waits 500
                    // ticks and then plays state 12.
                    case 8:
                        flags |= 1;
                        frameId = 196867;
                        break;
                    case 10:
                        flags &= ~1;
                        frameId = 196865;
                        repeat = 0;
                        break;
                    case 12:
                        flags &= ~1;
                        frameId = 196866;
                        repeat = 0;
                        break;
                }
                break;
            case 35:
                switch (state) {
                    case 1:
                        flags |= 1;
                        frameId = 196975;
                        break;
                    case 10:
                        flags &= ~1;
                        frameId = 196971;
                        repeat = 0;
                        break;
                }
                break;
            case 36:
                flags |= 1;
                switch (state) {
                    case 1:
                        frameId = 196955;
                        break;
                    case 10:
                        frameId = 196950;
                        repeat = 0;
                        break;
                }
                break;
            case 37:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196949;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196929;
                        repeat = 0;
                        break;
                }
                break;
            case 38:
                switch (state) {
                    case 1:
                        flags &= ~1;
                        frameId = 196930;
                        break;
                    case 10:
                        flags |= 1;
                        frameId = 196924;
                        repeat = 0;
                        break;
                }
                break;
            case 40:
                switch (state) {
                    case 1:
                    case 8:
                        frameId = 196834;
                        break;
                    case 10:
                        frameId = 196835;
                        repeat = 0;
                        break;
                }
                break;
            case 41:
                switch (state) {
                    case 1:
                        frameId = 196871;
                        break;
                    // All three states load the same resource. What differs is how advance()
                    // drives it: held at position 0 in state 1, seeked by elapsed time in state 9,
                    // and not stepped in state 10.
                    case 9:
                    case 10:
                        frameId = 196871;
                        repeat = 1;
                        break;
                }
                break;
            case 42:
                switch (state) {
                    case 1:
                        frameId = 196872;
                        break;
                    case 9:
                    case 10:
                        frameId = 196872;
                        repeat = 1;
                        break;
                }
                break;
            case 43:
                switch (state) {
                    case 1:
                        frameId = 196870;
                        break;
                    case 9:
                    case 10:
                        frameId = 196870;
                        repeat = 1;
                        break;
                }
                break;
            case 44:
                switch (state) {
                    case 1:
                        frameId = 196869;
                        break;
                    case 9:
                    case 10:
                        frameId = 196869;
                        repeat = 1;
                        break;
                }
                break;
            case 50:
                frameId = 196945;
                break;
            case 51:
                frameId = 196900;
                break;
            case 52:
                frameId = 196898;
                break;
            case 53:
                frameId = 196938;
                break;
            case 54:
                frameId = -1;
                break;
            case 55:
                frameId = 196912;
                break;
            case 56:
                frameId = 196893;
                break;
            case 57:
                frameId = 196901;
                break;
            case 58:
                frameId = 196890;
                break;
            case 59:
                frameId = 196885;
                break;
            case 60:
                frameId = 196884;
                break;
            case 61:
                frameId = 196895;
                break;
            case 62:
                frameId = 196907;
                break;
            case 63:
                frameId = 196957;
                break;
            case 64:
                frameId = 196939;
                break;
            case 65:
                frameId = 196887;
                break;
            case 66:
                frameId = 196891;
                break;
            case 67:
                frameId = 196916;
                break;
            case 68:
                frameId = 196922;
                break;
            case 69:
                frameId = 196899;
                break;
            case 70:
                frameId = 196903;
                break;
            case 71:
                frameId = 196897;
                break;
            case 72:
                frameId = 196919;
                break;
            case 73:
                frameId = 196908;
                break;
            case 74:
                frameId = 196921;
                break;
            case 75:
                frameId = 196909;
                break;
            case 76:
                frameId = 196883;
                break;
            case 77:
                frameId = 196911;
                break;
            case 78:
                frameId = 196905;
                break;
            case 79:
                frameId = 196915;
                break;
            case 80:
                frameId = 196980;
                break;
            case 81:
                frameId = 196914;
                break;
            case 82:
                frameId = 196896;
                break;
            case 83:
                frameId = 196910;
                break;
            case 84:
                frameId = 196894;
                break;
            case 85:
                frameId = 196918;
                break;
            case 86:
                frameId = 196902;
                break;
            case 87:
                frameId = 196904;
                break;
            case 88:
                frameId = 196892;
                break;
            case 89:
                frameId = 196886;
                break;
            case 90:
                frameId = 196906;
                break;
            case 91:
                frameId = 196913;
                break;
            case 92:
                frameId = 196956;
                break;
            case 93:
                frameId = 196920;
                break;
            case 94:
                frameId = 196964;
                break;
            case 95:
                frameId = 196961;
                break;
            case 96:
                frameId = 196960;
                break;
            case 97:
                frameId = 196962;
                break;
            case 98:
                frameId = 196917;
                break;
            case 99:
                frameId = 196923;
                break;
            case 100:
                frameId = -1;
                break;
            case 101:
                frameId = 196881;
                break;
            case 102:
                frameId = 196882;
                break;
            case 103:
                frameId = 196925;
                break;
            case 104:
                frameId = 196948;
                break;
            case 105:
                frameId = 196943;
                break;
            case 106:
                frameId = 196926;
                break;
            case 107:
                frameId = 196946;
                break;
            case 108:
                frameId = 196941;
                break;
            case 109:
                frameId = 196953;
                break;
            case 110:
                frameId = 196932;
                break;
            case 111:
                frameId = 262151;
                break;
            case 112:
                frameId = 262149;
                break;
            case 113:
                frameId = 262150;
                break;
            case 114:
                frameId = 262152;
                break;
            case 115:
                frameId = 262158;
                break;
            case 116:
                frameId = 262155;
                break;
            case 117:
                frameId = 262156;
                break;
            case 118:
                frameId = 262157;
                break;
            case 119:
                frameId = 262154;
                break;
            case 120:
                frameId = -1;
                break;
            case 121:
                frameId = 262164;
                break;
            case 122:
                frameId = 262161;
                break;
            case 123:
                flags |= 1;
                frameId = 196959;
                break;
            case 124:
                frameId = 262183;
                break;
            case 125:
                frameId = 262198;
                break;
            case 126:
                frameId = 262192;
                break;
            case 127:
                frameId = 262205;
                break;
            case 128:
                frameId = 262186;
                break;
            case 130:
                frameId = 196965;
                break;
            case 131:
                frameId = 196974;
                break;
            case 132:
                frameId = 196968;
                break;
            case 133:
                frameId = 262147;
                break;
            // State 1 takes the frame for the current angle; think() keeps recopying it as the
            // angle changes.
            case 198:
            case 199:
                switch (state) {
                    case 1:
                        frameId = lookupFrame(state);
                        break;
                    case 5:
                    case 6:
                    case 11:
                    case 12:
                        if (state == 5) {
                            SoundManager.getInstance()
                                    .fetchSprite(lookupFrame(6));
                        }
                        frameId = lookupFrame(state);
                        // These directional states play once with dropRemainder false; think()
                        // chains state 5 into 6 and states 11 or 12 into 13.
                        repeat = 0;
                        dropRemainder = false;
                        break;
                    // State 13 is recorded without touching anim or animCode, so both still hold
                    // the finished state-11 or state-12 animation.
                    case 13:
                        this.state = state;
                        return;
                }
                break;
            case 206:
                switch (state) {
                    // Each entry into state 4 takes the lowest set bit among 8, 16, 32 and 64,
                    // clears it with XOR (which only flips that bit, since it was just tested as
                    // set) and plays its resource; with none set, 196753 plays. Flags holding 8
                    // and 32, for example, give 262212 on the first entry and 262213 on the next.
                    case 4:
                        if ((flags & 8) != 0) {
                            frameId = 262212;
                            flags ^= 8;
                        } else if ((flags & 16) != 0) {
                            frameId = 262211;
                            flags ^= 16;
                        } else if ((flags & 32) != 0) {
                            frameId = 262213;
                            flags ^= 32;
                        } else if ((flags & 64) != 0) {
                            frameId = 262210;
                            flags ^= 64;
                        } else {
                            frameId = 196753;
                        }
                        repeat = 0;
                        break;
                    // Every other state of kind 206 loops 196790.
                    default:
                        frameId = 196790;
                        break;
                }
                break;
            // A one-shot state with nothing loaded; these are the kinds setup() starts in state 4.
            case 211:
                frameId = -1;
                repeat = 0;
                break;
            case 213:
                frameId = -1;
                repeat = 0;
                break;
            case 214:
                frameId = -1;
                repeat = 0;
                break;
            case 215:
                frameId = -1;
                repeat = 0;
                break;
            // Looping resource; advance() seeks it by elapsed time rather than stepping it.
            case 5000:
                frameId = 196981;
                repeat = 1;
                break;
            case 5001:
                frameId = 262144;
                repeat = 1;
                break;
        }
        // A zero id is treated like -1, so it is neither fetched nor drawn.
        if (frameId == 0) {
            frameId = -1;
        }
        // Recorded even when -1; this is how advance() and render() learn that the current state
        // has nothing to show.
        animCode = frameId;
        if (frameId != -1) {
            // Loads the chosen resource into this sprite's cursor, selects layer 0 and the play
            // mode, and rewinds so each state change begins at its first frame.
            SoundManager.getInstance().fetchSprite(frameId).copyTo(anim);
            // A one-shot state passes a count of 1; any other state passes -1.
            int repeatCount = 1;
            if (repeat != 0) {
                repeatCount = -1;
            }
            anim.setLayerAndMode(0, repeatCount, dropRemainder);
            anim.rewind(0);
        }
        // The state is written last, after the resource has been loaded.
        this.state = state;
    }

    /**
     * Moves the sprite forward by the given number of ticks. Kinds 41 to 44, 5000 and 5001 take
     * their frame from elapsedTime() rather than from ticks, and 5000 and 5001 also change
     * position; every other kind with a loaded resource steps its cursor by ticks. The body sits
     * in a try block whose catch is empty, so an exception keeps whatever fields were already
     * updated and the call returns normally.
     */
    void advance(int ticks) {
        try {
            if (state == 7) {
                return;
            }
            if (this.kind == 41 || this.kind == 42
                    || this.kind == 43 || this.kind == 44) {
                if (state == 1) {
                    // State 1 pins the cursor to its first position.
                    anim.seek(0);
                } else if (state == 9) {
                    // The modulo loops the animation from the state's start: with 8 frames and 19
                    // ticks elapsed it seeks position 3. A frame total of zero throws here, and
                    // the exception ends up in the empty catch below.
                    anim.seek(elapsedTime() % anim.getFrameTotal());
                    // Publishes the tile at the cursor's current layer index into the shared
                    // drawOffset.
                    drawOffset = anim.getTile(anim.getLayerIndex());
                } else if (state == 10) {}
            } else if (this.kind == 5000 || this.kind == 5001) {
                anim.seek(elapsedTime() % anim.getFrameTotal());
                // Position changes in whole 100-tick steps: tickAccum 90 plus 30 ticks gives 120,
                // one step is taken and 20 is carried. Only one step is taken per call, so 250
                // accumulated ticks still give a single step and carry 50.
                tickAccum += ticks;
                if (tickAccum >= 100) {
                    // Row 0 of the RaceGameEngine table is the base point and the next rows are
                    // offsets from it; cycle stays in 0 to 59, so cycle + 1 reads rows 1 to 60.
                    int baseX = RaceGameEngine.getCodeAt(0, 0);
                    int baseY = RaceGameEngine.getCodeAt(0, 1);
                    cycle++;
                    cycle %= 60;
                    tickAccum %= 100;
                    // Kind 5000 adds the offset and 5001 subtracts it, so the two move as mirror
                    // images about the base point.
                    if (this.kind == 5000) {
                        x = baseX + RaceGameEngine.getCodeAt(cycle + 1, 0);
                        y = baseY + RaceGameEngine.getCodeAt(cycle + 1, 1);
                    } else {
                        x = baseX - RaceGameEngine.getCodeAt(cycle + 1, 0);
                        y = baseY - RaceGameEngine.getCodeAt(cycle + 1, 1);
                    }
                }
            } else if (anim != null && animCode != -1) {
                // The normal tick-driven playback, reached only when the current state loaded a
                // resource.
                anim.advance(ticks);
            }
        } catch (Exception ex) {}
    }

    /**
     * Applies state transitions once per update. The common checks run first: state 7 does
     * nothing, state 0 starts state 1, and a finished state 4 switches to 7 and returns.
     * Kind-specific rules then send one-shot states back to 1, time out waiting states, raise kind
     * 212, and keep kinds 198 and 199 facing their current angle. Many of these rules call methods
     * on anim, so anim must not be null here.
     */
    void think() {
        if (state == 7) {
            return;
        }
        // After starting state 1 the method carries on, so the kind rules below already see state
        // 1 in the same call.
        if (state == 0) {
            setAnimation(1);
        }
        // The return keeps the kind rules from acting on a sprite that has just become inert.
        if (state == 4 && anim.isFinished()) {
            setAnimation(7);
            return;
        }
        switch (this.kind) {
            case 2:
            case 3:
            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 35:
            case 36:
                // These kinds return to state 1 once their one-shot state-10 animation ends.
                switch (state) {
                    case 10:
                        if (anim.isFinished()) {
                            setAnimation(1);
                        }
                        break;
                }
                break;
            case 23:
            case 40:
                // Both checks run in the same call: state 8 becomes 10 after 200 ticks, and the
                // switch below then sees state 10 and returns to 1 once its frames finish.
                if (state == 8 && elapsedTime() > 200) {
                    setAnimation(10);
                }
                switch (state) {
                    case 10:
                        if (anim.isFinished()) {
                            setAnimation(1);
                        }
                        break;
                }
                break;
            case 34:
                // State 8 waits 500 ticks and then plays one-shot state 12; states 12 and 10
                // return to 1 when finished, and the else-if allows at most one transition per
                // call.
                if (state == 8 && elapsedTime() > 500) {
                    setAnimation(12);
                } else if ((state == 12 || state == 10) && anim.isFinished()) {
                    setAnimation(1);
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
                // State 10 ends when the cursor index is back at 0, not on isFinished(); these
                // kinds load a repeating resource for state 10.
                if (state == 10 && anim.getIndex() == 0) {
                    setAnimation(1);
                }
                break;
            case 212:
                // Kind 212 rises by 170 in z on every think() and goes inert 2000 ticks after its
                // last setAnimation(); ten calls, for example, raise it by 1700.
                if (elapsedTime() > 2000) {
                    setAnimation(7);
                } else {
                    z += 170;
                }
                break;
            case 198:
            case 199:
                switch (state) {
                    // Recopies the frame for the current angle on every call without going through
                    // setAnimation(), so turning changes the image while startTime and state stay
                    // as they were.
                    case 1: {
                        int frame = lookupFrame(state);
                        SoundManager.getInstance().fetchSprite(frame).copyTo(anim);
                        break;
                    }
                    case 5:
                        if (anim.isFinished()) {
                            // The state-5 animation hands over to state 6 as soon as it finishes.
                            setAnimation(6);
                        }
                        break;
                    case 11:
                    case 12:
                        if (anim.isFinished()) {
                            // After the single-frame state 11 or 12 finishes, state 13 keeps the
                            // sprite where no further transition applies.
                            setAnimation(13);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws the cursor at the screen point projected from x, y and z, unless the sprite is inert
     * or its state loaded nothing. Kind 206 also projects a ground point at the stage's tile
     * height and only draws when stage.isVisible() agrees; kinds 130 to 133 also draw value as a
     * number. The method returns early in several places, so anything added after anim.draw() is
     * skipped when a visibility test fails.
     */
    void render(Graphics graphics) {
        if (state == 7) {
            return;
        }
        if (this.kind == 212) {
            RaceGameEngine.screenXOf(x, y, z);
            RaceGameEngine.screenYOf(x, y, z);
        }
        if (anim != null && animCode != -1) {
            int sx = RaceGameEngine.screenXOf(x, y, z);
            int sy = RaceGameEngine.screenYOf(x, y, z);
            if (this.kind == 206) {
                // The tile height under x and y gives a second projection, at ground level, where
                // resource 196730 is drawn in state 1.
                int tileH = RaceGameEngine.getTileHeight(x, y);
                int sx2 = RaceGameEngine.screenXOf(x, y, tileH);
                int sy2 = RaceGameEngine.screenYOf(x, y, tileH);
                if (state == 1) {
                    // Each visibility test uses a point halfTileH / 3 above the projected point;
                    // in state 1 the ground image and the sprite are tested separately, so either
                    // can be drawn without the other.
                    if (stage.isVisible(sx2, sy2 - RaceGameEngine.halfTileH / 3,
                            x, y, tileH)) {
                        SoundManager.getInstance().fetchSprite(196730)
                                .draw(graphics, sx2, sy2);
                    }
                    if (!stage.isVisible(sx,
                            sy - RaceGameEngine.halfTileH / 3,
                            x, y, z)) {
                        return;
                    }
                } else if (!stage.isVisible(sx,
                        sy - RaceGameEngine.halfTileH / 3,
                        x, y, z)) {
                    return;
                }
            }
            // Every kind that passed the checks above is drawn at the projected point from x, y
            // and z.
            anim.draw(graphics, sx, sy);
            if (this.kind == 130 || this.kind == 131
                    || this.kind == 132 || this.kind == 133) {
                // The number is placed at the x and y of tile 0 in frame 0 of the current layer,
                // added to the sprite's screen point, and drawn with resource 196705.
                Tile bounds = anim.getLayer().getFrame(0).getTile(0);
                int offX = bounds.getX();
                int offY = bounds.getY();
                stage.drawNumber(graphics, 196705, value, sx + offX, sy + offY);
            }
        }
    }

    /**
     * The same projection render() uses, for callers that need the screen point without drawing.
     */
    public int screenX() {
        return RaceGameEngine.screenXOf(x, y, z);
    }

    public int screenY() {
        return RaceGameEngine.screenYOf(x, y, z);
    }

    /**
     * Returns 0 for every kind, because the switch has only a default branch.
     */
    public int getLayer() {
        int layer = 0;
        switch (kind) {
            default:
                return layer;
        }
    }

    /**
     * Sets speed to newScale and scales vx, vy and vz by the same ratio in 16.16 fixed point. With
     * speed 200 and newScale 100 the ratio is 100 * 65536 / 200 = 32768, and vx 400 becomes 400 *
     * 32768 >> 16 = 200. A zero speed is skipped, which also avoids dividing by zero; newScale
     * must stay below 32768 for newScale * 65536 to fit in an int, and the integer division
     * truncates the ratio.
     */
    public void rescale(int newScale) {
        if (speed != 0) {
            int ratio = newScale * 65536 / speed;
            speed = newScale;
            vx = vx * ratio >> 16;
            vy = vy * ratio >> 16;
            vz = vz * ratio >> 16;
            speed = newScale;
        }
    }

    // first entry is the current position, the rest are offsets around a circle
    public int[][] buildPath() {
        // Builds 60 rows of two ints: row 0 holds x and y, and rows 1 to 59 come from FixedMath
        // cos and sin applied to a radius of 5 * 1024, scaled by FixedMath.mulFixed and shifted
        // left by 2.
        int steps = 60;
        int radius = 5 * 1024;
        int[][] path = new int[steps][2];
        path[0][0] = x;
        path[0][1] = y;
        for (int i = 1; i < steps; i++) {
            // Angles are in 1024ths of a turn: row i uses (i - 1) * 1024 / 60, so row 1 gets 0,
            // row 16 gets 256 (a quarter turn) and row 59 gets 989, which leaves the last point
            // short of a full circle.
            int angle = (i - 1) * 1024 / steps;
            int px = FixedMath.mulFixed(radius, FixedMath.cos(angle)) << 2;
            int py = FixedMath.mulFixed(radius, FixedMath.sin(angle)) << 2;
            path[i][0] = px;
            path[i][1] = py;
        }
        return path;
    }
}
