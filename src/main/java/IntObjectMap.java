/**
 * Maps int keys to objects in a fixed number of buckets, each a pair of parallel arrays holding
 * keys and values at matching indices. hash picks the bucket, indexOf finds the key inside it, and
 * put either overwrites that entry or lets putInBucket grow the bucket by one. Buckets never split
 * or rehash, so lookups scan each chain linearly.
 */
public class IntObjectMap
{

	private int[][] keys;

	private Object[][] values;

	private int capacity;

	/**
	 * The argument sets the bucket count, which hash uses as its modulus; buckets stay null until
	 * their first insert.
	 */
	public IntObjectMap(final int a)
	{

		keys = new int[a][];
		values = new Object[a][];
	}

	public Object get(final int key)
	{

		if (keys == null || values == null)
		{

			keys = new int[capacity][];
			values = new Object[capacity][];
		}

		final int hash = hash(key);
		final int slot = indexOf(hash, key);

		if (slot < 0)
			return null;

		return values[hash][slot];
	}

	public void put(final int key, final Object value)
	{

		if (keys == null || values == null)
		{

			keys = new int[capacity][];
			values = new Object[capacity][];
		}

		final int hash = hash(key);
		final int slot = indexOf(hash, key);

		if (slot != -1)
			values[hash][slot] = value;
		else
			putInBucket(hash, key, value);
	}

	/**
	 * Returns the key's index within bucket a, or -1 when the bucket is empty or lacks the key.
	 */
	private int indexOf(final int a, final int b)
	{

		if (keys[a] != null)
		{

			for (int i = 0; i < keys[a].length; i++)
			{
				if (keys[a][i] == b)
				{
					return i;
				}
			}
		}
		return -1;
	}

	private void putInBucket(final int pslot, final int bkey, final Object value)
	{
		if (this.keys[pslot] != null)
		{
			boolean replaced = false;
			for (int i = 0; i < this.keys[pslot].length; i++)
			{
				if (this.keys[pslot][i] == bkey)
				{
					this.values[pslot][i] = value;
					replaced = true;
					break;
				}
			}

			if (!replaced)
			{
				// Each new key copies the bucket into arrays one longer and appends the pair, so
				// inserting into a bucket of n entries costs n copies.
				final int[] keyns = new int[keys[pslot].length + 1];
				final Object[] valnes = new Object[values[pslot].length + 1];
				for (int i = 0; i < keys[pslot].length; i++)
				{
					keyns[i] = keys[pslot][i];
					valnes[i] = values[pslot][i];
				}
				keyns[keyns.length - 1] = bkey;
				valnes[valnes.length - 1] = value;
				keys[pslot] = keyns;
				values[pslot] = valnes;
			}
		}

		else
		{
			keys[pslot] = new int[1];
			keys[pslot][0] = bkey;
			values[pslot] = new Object[1];
			values[pslot][0] = value;
		}
	}

	// mixes the key bits and picks a bucket; the unsigned shift keeps the index non-negative
	private int hash(int i)
	{
		final int mixed = (((-1644122275 + i) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + i) * -1644122275
				- 1644122275;
		return ((mixed ^ mixed >> 10) * -1644122275 - 1644122275 >>> 16) % keys.length;
	}

}
