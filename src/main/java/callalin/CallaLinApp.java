package callalin;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fazecast.jSerialComm.SerialPort;

import sbgc.object.BoardInfo;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;

/**
 * The program: opens the board's serial port named on its command line, reads the board's
 * versions and shows the main window.
 */
public class CallaLinApp extends SingleFrameApplication
{
	private static final Logger logger = LoggerFactory.getLogger(CallaLinApp.class);
	private String portName = "";

	public static ResourceMap getResourceMap()
	{
		return getInstance(CallaLinApp.class).getContext().getResourceMap(CallaLinApp.class);
	}

	@Override
	protected void initialize(String[] args)
	{
		if (args.length > 0)
			portName = args[0];
	}

	@Override
	protected void startup()
	{
		try
		{
			SerialPort port = SerialPort.getCommPort(portName);
			port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
			// A read waits for at least one byte, however long that takes.
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
			if (!port.openPort())
				throw new IOException("it cannot be opened");
			SerialCommandProcessor.connect(port.getInputStream(), port.getOutputStream());
			readBoardInfo();
		}
		catch (Exception e)
		{
			logger.error("Cannot use the serial port '{}': {}", portName, e.getMessage());
			System.exit(1);
		}
		JPanel panel = new JPanel();
		panel.add(new JButton(getContext().getActionMap().get("openSensorCalibration")));
		show(panel);
	}

	/** Asks the board for its versions (command 86); with no reply within a second they stay unknown. */
	static void readBoardInfo() throws Exception
	{
		CommandResponseListener listener = new CommandResponseListener(86);
		SerialCommandDispatcher.getInstance().addResponseListener(listener);
		try
		{
			SerialCommandProcessor.sendCommand(new SerialCommand(86));
			for (int i = 0; i < 100 && !listener.isCommandResponseReceived(); i++)
				Thread.sleep(10);
			if (listener.isCommandResponseReceived())
				BoardInfo.read(listener.getReceivedCommand());
		}
		finally
		{
			SerialCommandDispatcher.getInstance().removeResponseListener(listener);
		}
	}

	@Action
	public void openSensorCalibration()
	{
		// Sensor type 1 is the camera IMU.
		show(new DialogSensorCalibration(getMainFrame(), 1));
	}

	public static void main(String[] args)
	{
		launch(CallaLinApp.class, args);
	}
}
