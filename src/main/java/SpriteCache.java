/*
 * Draws sprites directly at shade 0x80 and otherwise through grey-tinted offscreen copies cached
 * by sprite, shade and index; created counts the copies made.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteCache
{
	IntObjectMap cache;

	SpriteBuffer layer;

	static int created = 0;

	public void clearCache()
	{
		cache = null;
	}

	void drawCached(Graphics g, int targetX, int targetY, int animId, int shade)
	{

		final TileCursor s = SoundManager.getInstance().fetchSprite(animId);

		if (shade == 0x80)
		{

			s.draw(g, targetX, targetY);
			return;
		}

		if (cache == null)
		{

			cache = new IntObjectMap(573);
		}

		final int ref = s.getIndex();
		final int scw = s.getWidth();
		final int sch = s.getHeight();
		int bufferWidth = s.getSpan();
		final int bufferHeight = s.getFlags();

		// Clearing the low two bits lets shades that differ only there share an entry, so 0x45 and
		// 0x47 both use 0x44.
		shade &= ~0x3;
		final int cacheKey = animId ^ shade << 24 ^ ref << 8;

		layer = (SpriteBuffer) cache.get(cacheKey);
		if (layer == null)
		{

			layer = new SpriteBuffer();

			layer.prepare(bufferWidth, bufferHeight, 0, 0, true);

			s.draw(layer.getGraphics(), scw, sch);

			layer.applyTint(0xff000000 | shade << 16 | shade << 8 | shade);

			layer.release();

			cache.put(cacheKey, layer);

			created++;
		}

		// Uses the same offsets that placed the sprite inside the buffer.
		layer.draw(g, null, 0, targetX - scw, targetY - sch);
	}
}
