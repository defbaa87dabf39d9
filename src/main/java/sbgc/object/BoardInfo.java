package sbgc.object;

import sbgc.service.SerialCommand;

/** The versions the board reported at start; 0 while unknown. */
public class BoardInfo
{
	private static volatile int boardVer = 0;
	private static volatile int firmwareVer = 0;

	/** Reads the reply to command 86: board version (30 is 3.0), then firmware version (2438 is 2.43 b8). */
	public static void read(SerialCommand reply)
	{
		boardVer = reply.readByte();
		firmwareVer = reply.readWordUnsigned();
	}

	public static boolean checkMinBoardVer(int ver)
	{
		return boardVer >= ver;
	}

	public static boolean checkMinFirmwareVer(int ver)
	{
		return firmwareVer >= ver;
	}
}
