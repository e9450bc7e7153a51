public class SoundManager
{
    private final int MAX_SOUND_CACHE_SIZE = 673;
    private int [] m_soundResNames;
    private int m_soundNamesPlayIndex = 0;
    private IntObjectMap m_soundCache;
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
        m_soundCache = new IntObjectMap(MAX_SOUND_CACHE_SIZE);
    }

    public void enqueue(int [] soundRes)
    {
        int [] newResNames;
        if (m_soundResNames == null || m_soundResNames.length == 0) {
        newResNames = soundRes;
        } else {
        newResNames = new int[m_soundResNames.length + soundRes.length];

        for (int i = 0; i < m_soundResNames.length; i++) {
            newResNames[i] = m_soundResNames[i];
        }
        for (int i = 0; i < soundRes.length; i++) {
            newResNames[m_soundResNames.length + i] = soundRes[i];
        }
        }
        m_soundResNames = newResNames;
        m_soundNamesPlayIndex = 0;
    }

    public void sortPending()
    {
        for (int i = m_soundResNames.length; i > 0; --i)
        {
            for (int j = m_soundResNames.length - 2; j >= 0; --j)
            {
                if (m_soundResNames[j] > m_soundResNames[j + 1])
                {
                    int b = m_soundResNames[j + 1];
                    m_soundResNames[j + 1] = m_soundResNames[j];
                    m_soundResNames[j] = b;
                }
            }
        }
    }

    public void preloadPercent(int percent)
    {
        if (m_soundResNames == null)
        {
            return;
        }
        if (m_soundNamesPlayIndex == 0)
        {
            sortPending();
        }
        int end = Math.min(100, percent) * m_soundResNames.length / 100;
        while (m_soundNamesPlayIndex < end)
        {
            if (m_soundResNames[m_soundNamesPlayIndex] != -1)
            {
                loadSound(m_soundResNames[m_soundNamesPlayIndex]);
            }
            ++m_soundNamesPlayIndex;
        }
        if (m_soundNamesPlayIndex >= m_soundResNames.length)
        {
            m_soundResNames = null;
        }
    }

    private void loadSound(int m_nameResID)
    {
        if (m_nameResID != -1)
        {
            TileCursor sprite;
            if (m_soundCache == null)
            {
                m_soundCache = new IntObjectMap(MAX_SOUND_CACHE_SIZE);
            }
            if (m_soundCache.get(m_nameResID) == null) {
            Animation s = ImageCache.getSprite(m_nameResID, true);
            sprite = new TileCursor(s);
            m_soundCache.put(m_nameResID, sprite);
            }
        }
    }

    public TileCursor fetchSound(int m_nameResID)
    {
        
        if (m_nameResID != -1)
        {
            TileCursor sprite = null;
            sprite = (TileCursor) m_soundCache.get(m_nameResID);
            if (sprite == null) {
                loadSound(m_nameResID);
                sprite = (TileCursor) m_soundCache.get(m_nameResID);
            }
            return sprite;
        }
        return null;
    }

    public TileCursor getSound(int m_nameResID, boolean reverse)
    {
        TileCursor s = fetchSound(m_nameResID);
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
