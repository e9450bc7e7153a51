/*
 * Wraps a byte slice for reading or a growing in-memory buffer for writing, chosen by the two
 * factory methods. The reading flag turns write calls into no-ops on a read stream. Reads go
 * through a DataInputStream, so multi-byte values are big-endian. End of data surfaces as
 * EOFException, while other I/O errors yield a zero or false default.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class ByteStream implements DataReader
{
	private boolean reading;

	private int size;

	private int offset;

	private DataInputStream input;

	private DataOutputStream output;

	private byte[] data;

	private ByteArrayOutputStream buffer;

	private ByteStream()
	{
	}

	/**
	 * Only bytes from offset to offset+size are readable; the array is kept so toByteArray can
	 * return the same slice later.
	 */
	public static ByteStream forReading(byte[] data, int offset, int size)
	{

		ByteStream stream = new ByteStream();

		ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, size);

		stream.input = new DataInputStream(bytes);

		stream.data = data;
		stream.size = size;
		stream.offset = offset;
		stream.reading = true;

		return stream;
	}

	public static ByteStream forWriting()
	{

		ByteStream stream = new ByteStream();

		stream.buffer = new ByteArrayOutputStream();

		stream.output = new DataOutputStream(stream.buffer);

		stream.reading = false;

		return stream;
	}

	public int readVarInt()
	{
		// In read mode this is the slice length given at creation, not the bytes left; in write
		// mode it is the count written so far.
		return reading ? size : buffer.size();
	}

	public boolean readBoolean() throws EOFException
	{

		try
		{
			return input.readBoolean();
		}

		catch (EOFException e)
		{
			throw e;
		}

		catch (IOException ioe)
		{
		}

		return false;
	}

	public byte readByte() throws EOFException
	{

		try
		{
			return input.readByte();
		}

		catch (EOFException e)
		{
			throw e;
		}

		catch (IOException ioe)
		{
		}

		return 0x00;
	}

	public int readCompactInt() throws EOFException
	{

		try
		{
			// Reads one byte as 0 to 255, so a stored 0xFF gives 255 rather than -1.
			return input.readUnsignedByte();
		}

		catch (EOFException e)
		{
			throw e;
		}

		catch (IOException ioe)
		{
		}

		return 0x00000000;
	}

	public short readShort() throws EOFException
	{

		try
		{
			return input.readShort();
		}

		catch (EOFException e)
		{
			throw e;
		}

		catch (IOException ioe)
		{
		}

		return (short) 0x0000;
	}

	public int readLength() throws EOFException
	{

		try
		{
			return input.readInt();
		}

		catch (EOFException e)
		{
			throw e;
		}

		catch (IOException ioe)
		{
		}

		return 0x00000000;
	}

	public void skip(int numBytes)
	{

		try
		{
			// skipBytes may skip fewer bytes than asked near the end of data, and the shortfall is
			// not reported.
			input.skipBytes(numBytes);
		}

		catch (IOException ioe)
		{
		}
	}

	public void writeBoolean(boolean value)
	{

		if (!reading)
		{

			try
			{
				output.writeBoolean(value);
			}

			catch (IOException ioe)
			{
			}
		}
	}

	public void writeByte(int value)
	{

		if (!reading)
		{

			try
			{
				output.writeByte(value);
			}

			catch (IOException ioe)
			{
			}
		}
	}

	public void writeInt(int value)
	{

		if (!reading)
		{

			try
			{
				output.writeInt(value);
			}

			catch (IOException ioe)
			{
			}
		}
	}

	public byte[] toByteArray()
	{

		if (reading)
		{
			// A slice covering the whole array returns that array itself, so changes to the result
			// show in the caller's array; otherwise size bytes are copied.
			if (offset == 0 && size == data.length)
				return data;

			byte[] array = new byte[size];
			System.arraycopy(data, offset, array, 0, size);

			return array;
		}

		return buffer.toByteArray();
	}
}
