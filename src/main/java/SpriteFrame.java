/*
 *   描述:动画帧描述类
 */
public class SpriteFrame
{
    /**
     * Position in FixedMath fixed-point units.
     */
    public Point position = new Point();
    public int frameIndex = 0;
    public int elapsed = 0;
    public int kind;//风格索引值  
    /**
     * Width and height in fixed-point units.
     */
    Point size = new Point();
    public TileCursor anim;

    public SpriteFrame(int kind)
    {
        super();
        this.kind = kind;
    }
    
    /**
     * Converts x, y and a single size to fixed point; size fills both axes.
     */
    public void setPositionAndSize(int x, int y, int size)
    {
        this.position.set(FixedMath.toFixed(x), FixedMath.toFixed(y));
        this.size.x = FixedMath.toFixed(size);
        this.size.y = FixedMath.toFixed(size);
    }

}
