/**
 * Singleton cache of TileCursor wrappers for sprites loaded through ImageCache, keyed by resource
 * id. enqueue appends ids to a pending list, and preloadPercent sorts that list on its first step
 * and loads up to a given percentage of it, dropping the list once complete. fetchSprite and
 * getSprite load any id still missing on demand.
 */
public class SoundManager
{
    private final int MAX_SPRITE_CACHE_SIZE = 673;
    private int [] m_spriteResIds;
    private int m_spriteLoadIndex = 0;
    private IntObjectMap m_spriteCache;
    private static SoundManager instance;
    private static IntObjectMap soundRegistry = new IntObjectMap(101);
    

    public static SoundManager getInstance()
    {
        if (instance == null)
        {
            instance = new SoundManager();
        }
        return instance;
    }

    private SoundManager()
    {
        m_spriteCache = new IntObjectMap(MAX_SPRITE_CACHE_SIZE);
    }

    public void enqueue(int [] spriteRes)
    {
        int [] newResNames;
        // An empty list adopts the caller's array itself, so later sorting reorders that array.
        if (m_spriteResIds == null || m_spriteResIds.length == 0) {
        newResNames = spriteRes;
        } else {
        newResNames = new int[m_spriteResIds.length + spriteRes.length];

        for (int i = 0; i < m_spriteResIds.length; i++) {
            newResNames[i] = m_spriteResIds[i];
        }
        for (int i = 0; i < spriteRes.length; i++) {
            newResNames[m_spriteResIds.length + i] = spriteRes[i];
        }
        }
        m_spriteResIds = newResNames;
        // Restarting at 0 makes the next preload re-sort and rescan from the start; ids already
        // cached are not reloaded.
        m_spriteLoadIndex = 0;
    }

    /**
     * Bubble sort into ascending order, in place, with one pass per element.
     */
    public void sortPending()
    {
        for (int i = m_spriteResIds.length; i > 0; --i)
        {
            for (int j = m_spriteResIds.length - 2; j >= 0; --j)
            {
                if (m_spriteResIds[j] > m_spriteResIds[j + 1])
                {
                    int b = m_spriteResIds[j + 1];
                    m_spriteResIds[j + 1] = m_spriteResIds[j];
                    m_spriteResIds[j] = b;
                }
            }
        }
    }

    public void preloadPercent(int percent)
    {
        if (m_spriteResIds == null)
        {
            return;
        }
        if (m_spriteLoadIndex == 0)
        {
            sortPending();
        }
        // With 10 ids, percent 30 gives end 3 and loads indices 0 to 2; values above 100 count as
        // 100.
        int end = Math.min(100, percent) * m_spriteResIds.length / 100;
        while (m_spriteLoadIndex < end)
        {
            // Id -1 marks an empty slot and is skipped.
            if (m_spriteResIds[m_spriteLoadIndex] != -1)
            {
                loadSprite(m_spriteResIds[m_spriteLoadIndex]);
            }
            ++m_spriteLoadIndex;
        }
        if (m_spriteLoadIndex >= m_spriteResIds.length)
        {
            m_spriteResIds = null;
        }
    }

    private void loadSprite(int m_nameResID)
    {
        if (m_nameResID != -1)
        {
            TileCursor sprite;
            if (m_spriteCache == null)
            {
                m_spriteCache = new IntObjectMap(MAX_SPRITE_CACHE_SIZE);
            }
            if (m_spriteCache.get(m_nameResID) == null) {
            Animation s = ImageCache.getSprite(m_nameResID, true);
            sprite = new TileCursor(s);
            m_spriteCache.put(m_nameResID, sprite);
            }
        }
    }

    public TileCursor fetchSprite(int m_nameResID)
    {
        
        if (m_nameResID != -1)
        {
            TileCursor sprite = null;
            sprite = (TileCursor) m_spriteCache.get(m_nameResID);
            if (sprite == null) {
                loadSprite(m_nameResID);
                sprite = (TileCursor) m_spriteCache.get(m_nameResID);
            }
            return sprite;
        }
        return null;
    }

    /**
     * Rewinds the cached cursor to frame 0 and sets mode -1 for reverse or 1 for forward; every
     * caller of an id shares that one cursor.
     */
    public TileCursor getSprite(int m_nameResID, boolean reverse)
    {
        TileCursor s = fetchSprite(m_nameResID);
        if(s != null)
        {
            s.seek(0);
            if(reverse)
            {
                s.setMode(-1);
            }else
            {
                s.setMode(1);
            }
        }
        return s;
    }

    
}
