package sbgc.service;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A command to or from the board: its id and payload. A new command is written, a received one is
 * read from its start; words are 16 bits, little-endian.
 */
public class SerialCommand
{
	public final int id;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteBuffer in;

	public SerialCommand(int id)
	{
		this(id, new byte[0]);
	}

	public SerialCommand(int id, byte[] payload)
	{
		this.id = id;
		in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void writeByte(int value)
	{
		out.write(value);
	}

	public void writeEmptyArr(int size)
	{
		out.writeBytes(new byte[size]);
	}

	public int readByte()
	{
		return in.get() & 0xFF;
	}

	public int readWordUnsigned()
	{
		return in.getShort() & 0xFFFF;
	}

	public int[] readWordArr(int size)
	{
		int[] words = new int[size];
		for (int i = 0; i < size; i++)
			words[i] = in.getShort();
		return words;
	}

	/** '>', id, payload size, header checksum, payload, payload checksum. */
	public byte[] getFrame()
	{
		byte[] payload = out.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write('>');
		frame.write(id);
		frame.write(payload.length);
		frame.write(id + payload.length);
		frame.writeBytes(payload);
		frame.write(checksum(payload));
		return frame.toByteArray();
	}

	static int checksum(byte[] payload)
	{
		int sum = 0;
		for (byte b : payload)
			sum += b;
		return sum & 0xFF;
	}
}
