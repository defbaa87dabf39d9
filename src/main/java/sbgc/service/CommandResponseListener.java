package sbgc.service;

/** Keeps the latest command with its id that the board sent, until it is taken. */
public class CommandResponseListener
{
	private final int id;
	private volatile SerialCommand receivedCommand;
	private volatile boolean commandResponseReceived = false;

	public CommandResponseListener(int id)
	{
		this.id = id;
	}

	void onCommand(SerialCommand cmd)
	{
		if (cmd.id != id)
			return;
		receivedCommand = cmd;
		commandResponseReceived = true;
	}

	public boolean isCommandResponseReceived()
	{
		return commandResponseReceived;
	}

	public void setCommandResponseReceived(boolean received)
	{
		commandResponseReceived = received;
	}

	public SerialCommand getReceivedCommand()
	{
		return receivedCommand;
	}
}
