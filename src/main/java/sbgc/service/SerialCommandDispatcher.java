package sbgc.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads the board's frames on its own thread and hands each checked command to the listeners. */
public class SerialCommandDispatcher
{
	private static final SerialCommandDispatcher instance = new SerialCommandDispatcher();
	private final Logger logger = LoggerFactory.getLogger(SerialCommandDispatcher.class);
	private final List<CommandResponseListener> listeners = new CopyOnWriteArrayList<>();

	public static SerialCommandDispatcher getInstance()
	{
		return instance;
	}

	public void addResponseListener(CommandResponseListener listener)
	{
		listeners.add(listener);
	}

	public void removeResponseListener(CommandResponseListener listener)
	{
		listeners.remove(listener);
	}

	void start(InputStream stream)
	{
		Thread thread = new Thread(() -> read(new DataInputStream(stream)), "SerialCommandDispatcher");
		thread.setDaemon(true);
		thread.start();
	}

	private void read(DataInputStream in)
	{
		try
		{
			while (true)
			{
				// A frame whose checksums do not match is dropped, and the next '>' starts the next.
				if (in.readUnsignedByte() != '>')
					continue;
				int id = in.readUnsignedByte();
				int size = in.readUnsignedByte();
				if (in.readUnsignedByte() != ((id + size) & 0xFF))
					continue;
				byte[] payload = new byte[size];
				in.readFully(payload);
				if (in.readUnsignedByte() != SerialCommand.checksum(payload))
				{
					logger.debug("Dropped command {}: bad checksum", id);
					continue;
				}
				// Each listener reads its own copy from the start.
				for (CommandResponseListener listener : listeners)
					listener.onCommand(new SerialCommand(id, payload));
			}
		}
		catch (IOException e)
		{
			logger.info("Serial link closed: {}", e.toString());
		}
	}
}
