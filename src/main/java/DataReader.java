/*
 * Declares a reader of primitive values in which all but readVarInt and skip may throw
 * EOFException.
 */
import java.io.EOFException;

public interface DataReader
{
  int readVarInt();

	boolean readBoolean() throws EOFException;
	
	byte readByte() throws EOFException;
	
	int readCompactInt() throws EOFException;
	
	short readShort() throws EOFException;
	
	int readLength() throws EOFException;
	
	void skip(int count);	
}
