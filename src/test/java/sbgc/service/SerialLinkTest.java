/*
 * Sends the dispatcher two corrupt frames and one good one through a TestBoard, checking that only
 * the good one reaches a listener and how its payload reads.
 */
package sbgc.service;

import static org.junit.Assert.*;

import org.junit.Test;

public class SerialLinkTest
{
	@Test
	public void framesWithBadChecksumsAreDroppedAndWordsReadSignedOrUnsigned() throws Exception
	{
		TestBoard board = new TestBoard();
		CommandResponseListener listener = new CommandResponseListener(49);
		SerialCommandDispatcher.getInstance().addResponseListener(listener);
		// Payload: word -2, unsigned word 65534, byte 200; its checksum is 0xC2.
		byte[] good = { '>', 49, 5, 54, (byte) 0xFE, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 200, (byte) 0xC2 };
		byte[] badHeader = good.clone();
		// 55 no longer equals 49 + 5, so the header check drops it; none of its remaining bytes is
		// '>', so scanning resumes at the next frame.
		badHeader[3] = 55;
		byte[] badPayload = good.clone();
		badPayload[9] = 0;
		board.send(badHeader);
		board.send(badPayload);
		Thread.sleep(300);
		assertFalse(listener.isCommandResponseReceived());

		board.send(good);
		for (int i = 0; i < 100 && !listener.isCommandResponseReceived(); i++)
			Thread.sleep(10);
		SerialCommand cmd = listener.getReceivedCommand();
		assertArrayEquals(new int[] { -2 }, cmd.readWordArr(1));
		assertEquals(65534, cmd.readWordUnsigned());
		assertEquals(200, cmd.readByte());
		SerialCommandDispatcher.getInstance().removeResponseListener(listener);
	}
}
