package sbgc.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Sends commands to the board over the serial link. */
public class SerialCommandProcessor
{
	private static OutputStream out;

	/** Joins the link to a port's streams: commands go to out, and the dispatcher reads in. */
	public static synchronized void connect(InputStream in, OutputStream out)
	{
		SerialCommandProcessor.out = out;
		SerialCommandDispatcher.getInstance().start(in);
	}

	public static synchronized void sendCommand(SerialCommand cmd) throws IOException
	{
		out.write(cmd.getFrame());
		out.flush();
	}
}
