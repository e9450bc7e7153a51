/*
 * Holds a saved and a current choice as static ints. save commits current and writes it as a
 * four-byte int, load reads it back into both, and reset zeros both before saving.
 */
import java.io.EOFException;

public class SaveState
{
	private static int saved;

	private static int current;

	public static final int getSaved()
	{
		return saved;
	}

	public static final int getCurrent()
	{
		return current;
	}

	public static final void setCurrent(int c)
	{
		current = c;
	}

	/**
	 * Any value other than 1 maps to 198.
	 */
	public static final int getLabelId(int c)
	{
		switch (c)
		{
		case 0:
			return 198;

		case 1:
			return 199;
		}

		return 198;
	}

	public static final int getSpriteId(int c)
	{

		switch (c)
		{
		case 0:
			return 100;

		case 1:
			return 100;
		}

		return 100;
	}

	public static final int getRowHeight(int c)
	{

		switch (c)
		{
		case 0:
			return 7;

		case 1:
			return 7;
		}

		return 7;
	}

	public static ByteStream save(ByteStream stream)
	{
		saved = current;

		stream.writeInt(saved);

		return stream;
	}

	public static ByteStream load(ByteStream stream) throws EOFException
	{

		// readLength reads a four-byte int, matching writeInt in save.
		saved = stream.readLength();
		current = saved;

		return stream;
	}

	public static ByteStream reset(ByteStream stream)
	{
		saved = 0;
		current = 0;
		return save(stream);
	}
}
