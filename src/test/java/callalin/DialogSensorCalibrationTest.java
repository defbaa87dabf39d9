/*
 * Drives the sensor calibration dialog against a TestBoard that plays the board on piped streams.
 * Each test first answers the board-info request with chosen versions and opens the dialog for
 * sensor type 1. It then checks the frames the dialog sends or how it draws poll replies. One
 * board link serves the whole class, so every dialog is closed after its test.
 */
package callalin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.service.RealtimeDataThread;
import sbgc.service.TestBoard;

public class DialogSensorCalibrationTest
{
	/**
	 * Created once; its constructor joins the program's serial link to the pipes.
	 */
	private static TestBoard board;
	private DialogSensorCalibration dialog;

	@BeforeClass
	public static void connect() throws Exception
	{
		board = new TestBoard();
	}

	@After
	public void close() throws Exception
	{
		SwingUtilities.invokeAndWait(dialog::closeDialog);
		// The polling thread ends within one pause, so no poll of this test reaches the next.
		Thread.sleep(200);
	}

	/** The start's board-info step, with this test answering command 86 as the board. */
	private static void boardReports(int boardVer, int firmwareVer) throws Exception
	{
		// readBoardInfo waits up to a second for the reply, so it runs on its own thread while
		// this one answers; get rethrows any failure it raised.
		FutureTask<Void> start = new FutureTask<>(() -> {
			CallaLinApp.readBoardInfo();
			return null;
		});
		new Thread(start).start();
		// Command 86 with an empty payload: header checksum 86 + 0 = 86, payload checksum 0.
		assertArrayEquals(new byte[] { '>', 86, 0, 86, 0 }, board.next(86));
		// The firmware word goes low byte first: 2438 is sent as 0x86 then 0x09.
		board.reply(86, (byte) boardVer, (byte) firmwareVer, (byte) (firmwareVer >> 8));
		start.get();
	}

	private void open(int boardVer) throws Exception
	{
		boardReports(boardVer, 2438);
		SwingUtilities.invokeAndWait(() -> dialog = new DialogSensorCalibration(null, 1));
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container container, String name)
	{
		for (Component c : container.getComponents())
		{
			Component found = name.equals(c.getName()) ? c : find((Container) c, name);
			if (found != null)
				return (T) found;
		}
		return null;
	}

	private <T extends Component> T find(String name)
	{
		return find(dialog.getContentPane(), name);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		boolean[] met = { false };
		for (int i = 0; i < 100 && !met[0]; i++)
		{
			Thread.sleep(30);
			// The condition reads Swing state, so it is checked on the event thread.
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	private static byte[] pollReply(int progress, int[] acc, int accAxis, int[] limits)
	{
		// Bytes: progress, sensor type 1, three acc words, the word 1000, the axis byte, six limit
		// words.
		ByteBuffer reply = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
		reply.put((byte) progress).put((byte) 1);
		for (int a : acc)
			reply.putShort((short) a);
		reply.putShort((short) 1000).put((byte) accAxis);
		for (int l : limits)
			reply.putShort((short) l);
		return reply.array();
	}

	private static byte[] payload(byte[] frame)
	{
		return Arrays.copyOfRange(frame, 4, frame.length - 1);
	}

	@Test
	public void pollRepliesDriveHighlightTicksCalibrateAndProgress() throws Exception
	{
		RealtimeDataThread.pause(false);
		open(30);
		// pause returns the state before, so true means opening the dialog paused realtime data.
		assertTrue("realtime data is paused", RealtimeDataThread.pause(true));
		// The first poll asks for sensor type 1 plus eleven zero bytes: header checksum 49 + 12 =
		// 61, payload checksum 1.
		assertArrayEquals(new byte[] { '>', 49, 12, 61, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, board.next(49));
		JLabel plusZ = find("jLabel_Z"), minusZ = find("jLabel_z"), minusX = find("jLabel_x");
		JProgressBar bar = find("jProgressBar");
		AbstractButton calibrate = find("jButtonAccCalibrate");

		// Facing +z, with -z recorded, during a calibration.
		board.reply(49, pollReply(40, new int[] { 10, -20, 512 }, 2, new int[] { 0, 0, 0, 0, 0, 300 }));
		waitFor(() -> bar.isVisible());
		assertEquals(40, bar.getValue());
		// Axis 2 with z = 512 highlights +z; the nonzero sixth limit, -z, gives -z its icon.
		assertSame(dialog.selectedBorder, plusZ.getBorder());
		assertNotNull(minusZ.getIcon());
		assertNull(plusZ.getIcon());
		assertTrue(calibrate.isEnabled());

		// Turned to -x: axis 0 with a negative reading; no calibration running.
		board.reply(49, pollReply(0, new int[] { -512, 0, 0 }, 0, new int[6]));
		waitFor(() -> !bar.isVisible());
		assertNull(plusZ.getBorder());
		assertSame(dialog.selectedBorder, minusX.getBorder());
		assertNull(minusZ.getIcon());
		assertFalse(calibrate.isEnabled());
	}

	@Test
	public void olderBoardShowsTheFirmwareTipAndIsNotPolled() throws Exception
	{
		// Board version 25 must bring the tip, disabled buttons and no polls, yet calibrating
		// still sends command 65 with an empty payload.
		open(25);
		assertEquals(dialog.resourceMap.getString("error.firmware_ver"), ((JLabel) find("jLabelTips")).getText());
		for (String name : new String[] { "jButtonAccReset", "jButtonGyroReset", "jToggleButtonCameraIMU", "jToggleButtonFrameIMU" })
			assertFalse(name, find(name).isEnabled());
		assertTrue("nothing is polled", board.silent());
		dialog.buttonCalibAcc();
		assertArrayEquals(new byte[] { '>', 65, 0, 65, 0 }, board.next(65));
	}

	@Test
	public void choosingTheFrameImuAsksForSensorType2() throws Exception
	{
		open(30);
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find("jToggleButtonFrameIMU")).doClick());
		// A poll under way may still carry type 1.
		int type = 0;
		for (int i = 0; i < 5 && type != 2; i++)
			type = board.next(49)[4];
		assertEquals(2, type);
	}

	@Test
	public void calibrateAndResetSendTheSensorAndAction() throws Exception
	{
		open(30);
		// Sensor type 1, action 1 to calibrate or 2 to reset, then ten zero bytes; command 65 is
		// the accelerometer's, 103 the gyro's.
		byte[] calibrate = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] reset = calibrate.clone();
		reset[1] = 2;
		dialog.buttonCalibAcc();
		assertArrayEquals(calibrate, payload(board.next(65)));
		dialog.buttonResetAcc();
		assertArrayEquals(reset, payload(board.next(65)));
		dialog.buttonCalibrateGyro();
		assertArrayEquals(calibrate, payload(board.next(103)));
		dialog.buttonResetGyro();
		assertArrayEquals(reset, payload(board.next(103)));
	}

	@Test
	public void finishGivesResult1StopsPollingAndRestoresRealtimeData() throws Exception
	{
		RealtimeDataThread.pause(false);
		open(30);
		// Waiting for a poll makes sure polling had begun before Finish.
		board.next(49);
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find("jButtonFinish")).doClick());
		assertEquals(1, dialog.result);
		assertTrue("polling stops", board.silent());
		// False is the state before this call, so closing put back the unpaused state the test
		// began with.
		assertFalse("realtime data is as before", RealtimeDataThread.pause(false));
	}
}
