package sbgc.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

/**
 * Plays the board in the tests: joins the program's serial link to piped streams with the call
 * that the start uses for the port, reads the frames the program sends and writes replies.
 */
public class TestBoard
{
	private final PipedOutputStream toApp = new PipedOutputStream();
	private final DataInputStream fromApp;

	public TestBoard() throws IOException
	{
		PipedInputStream appIn = new PipedInputStream(toApp, 4096);
		PipedInputStream boardIn = new PipedInputStream(1 << 16);
		fromApp = new DataInputStream(boardIn);
		SerialCommandProcessor.connect(appIn, new PipedOutputStream(boardIn));
	}

	public void send(byte... frame) throws IOException
	{
		toApp.write(frame);
	}

	public void reply(int id, byte... payload) throws IOException
	{
		SerialCommand cmd = new SerialCommand(id);
		for (byte b : payload)
			cmd.writeByte(b);
		send(cmd.getFrame());
	}

	/** The next whole frame the program sends with this id, skipping others; fails after 3 s. */
	public byte[] next(int id) throws Exception
	{
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;)
		{
			if (fromApp.available() == 0)
			{
				Thread.sleep(10);
				continue;
			}
			byte[] frame = new byte[3];
			fromApp.readFully(frame);
			frame = Arrays.copyOf(frame, 3 + (frame[2] & 0xFF) + 2);
			fromApp.readFully(frame, 3, frame.length - 3);
			if ((frame[1] & 0xFF) == id)
				return frame;
		}
		throw new AssertionError("the program sent no command " + id);
	}

	/** True when, what was sent so far skipped, the program sends nothing for 300 ms. */
	public boolean silent() throws Exception
	{
		Thread.sleep(300);
		fromApp.skipBytes(fromApp.available());
		Thread.sleep(300);
		return fromApp.available() == 0;
	}
}
