/*
 * Runs an accelerometer and gyroscope calibration dialog that talks to the board over the serial
 * link. The constructor pauses realtime data and, when the board and firmware are new enough,
 * starts run on a background thread. That thread polls the board about every 100 ms with the
 * wanted sensor type and hands each parsed reply to the Swing event thread, which redraws the
 * bars, the gyro meter, the per-axis marks and the progress bar. The toggle buttons change only
 * wantSensorType, which the next poll sends, while the calibrate and reset buttons send commands
 * tagged with curSensorType, the type the board last reported. The loop runs until isClosed, and
 * closing restores the earlier realtime data state.
 */
package callalin;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;

import sbgc.object.BoardInfo;
import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.AvgFilter;
import sbgc.utils.FileUtil;

@SuppressWarnings("serial")
public class DialogSensorCalibration extends MyDialog implements Runnable
{
	private void initComponents()
	{
		buttonGroupIMU = new javax.swing.ButtonGroup();
		jButtonFinish = new javax.swing.JButton();
		jPanelAccelerometer = new javax.swing.JPanel();
		jLabel_z = new javax.swing.JLabel();
		jLabel_X = new javax.swing.JLabel();
		jLabel_x = new javax.swing.JLabel();
		jLabel_Y = new javax.swing.JLabel();
		jLabel_y = new javax.swing.JLabel();
		jLabel_Z = new javax.swing.JLabel();
		jPanelAccBar = new javax.swing.JPanel();
		jToggleButtonCameraIMU = new javax.swing.JToggleButton();
		jToggleButtonFrameIMU = new javax.swing.JToggleButton();
		jButtonAccReset = new javax.swing.JButton();
		jButtonAccCalibrate = new javax.swing.JButton();
		jPanelGyroscope = new javax.swing.JPanel();
		jPanelGyroMeter = new javax.swing.JPanel();
		jLabelGyroWarn = new javax.swing.JLabel();
		jButtonGyroReset = new javax.swing.JButton();
		jButtonGyroCalibrate = new javax.swing.JButton();
		jProgressBar = new javax.swing.JProgressBar();
		jLabelTips = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setMinimumSize(new java.awt.Dimension(550, 280));
		setModal(true);
		setName("Form");
		setResizable(false);
		getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		ActionMap actionMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext()
				.getActionMap(DialogSensorCalibration.class, this);
		// The Finish button runs buttonSave, which stores result 1 before closing.
		jButtonFinish.setAction(actionMap.get("buttonSave"));
		ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext()
				.getResourceMap(DialogSensorCalibration.class);
		jButtonFinish.setText(resourceMap.getString("jButtonFinish.text"));
		jButtonFinish.setName("jButtonFinish");
		getContentPane().add(jButtonFinish, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 320, 120, 30));

		jPanelAccelerometer.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap
				.getString("jPanelAccelerometer.border.title"))); // NOI18N
		jPanelAccelerometer.setName("jPanelAccelerometer"); // NOI18N
		jPanelAccelerometer
				.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		// The six axis labels sit 30 px apart, in the order X, x, Y, y, Z, z from top to bottom.
		// The constructor puts them into accAxisLabels in that same order.
		jLabel_z.setFont(jLabel_z.getFont().deriveFont(
				jLabel_z.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_z.getFont().getSize() + 2));
		jLabel_z.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_z.setText(resourceMap.getString("jLabel_z.text"));
		jLabel_z.setName("jLabel_z");
		jPanelAccelerometer.add(jLabel_z,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, 60,
						30));

		jLabel_X.setFont(jLabel_X.getFont().deriveFont(
				jLabel_X.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_X.getFont().getSize() + 2));
		jLabel_X.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_X.setText(resourceMap.getString("jLabel_X.text")); // NOI18N
		jLabel_X.setName("jLabel_X");
		jPanelAccelerometer.add(jLabel_X,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 60,
						30));

		jLabel_x.setFont(jLabel_x.getFont().deriveFont(
				jLabel_x.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_x.getFont().getSize() + 2));
		jLabel_x.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_x.setText(resourceMap.getString("jLabel_x.text")); // NOI18N
		jLabel_x.setName("jLabel_x");
		jPanelAccelerometer.add(jLabel_x,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, 60,
						30));

		jLabel_Y.setFont(jLabel_Y.getFont().deriveFont(
				jLabel_Y.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_Y.getFont().getSize() + 2));
		jLabel_Y.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_Y.setText(resourceMap.getString("jLabel_Y.text")); // NOI18N
		jLabel_Y.setName("jLabel_Y");
		jPanelAccelerometer.add(jLabel_Y,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, 60,
						30));

		jLabel_y.setFont(jLabel_y.getFont().deriveFont(
				jLabel_y.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_y.getFont().getSize() + 2));
		jLabel_y.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_y.setText(resourceMap.getString("jLabel_y.text")); // NOI18N
		jLabel_y.setName("jLabel_y");
		jPanelAccelerometer.add(jLabel_y,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, 60,
						30));

		jLabel_Z.setFont(jLabel_Z.getFont().deriveFont(
				jLabel_Z.getFont().getStyle() | java.awt.Font.BOLD,
				jLabel_Z.getFont().getSize() + 2));
		jLabel_Z.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel_Z.setText(resourceMap.getString("jLabel_Z.text")); // NOI18N
		jLabel_Z.setName("jLabel_Z");
		jPanelAccelerometer.add(jLabel_Z,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 140, 60,
						30));

		jPanelAccBar.setBorder(javax.swing.BorderFactory
				.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
		jPanelAccBar.setName("jPanelAccBar");
		jPanelAccBar.setLayout(new java.awt.BorderLayout());
		jPanelAccelerometer.add(jPanelAccBar,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 20, 70,
						180));

		jToggleButtonCameraIMU.setAction(actionMap.get("toggleCameraIMU"));
		// Both toggles share buttonGroupIMU, so selecting one deselects the other.
		// updateCurSensorType relies on this when it selects only one of them.
		buttonGroupIMU.add(jToggleButtonCameraIMU);
		jToggleButtonCameraIMU.setText(resourceMap
				.getString("jToggleButtonCameraIMU.text")); // NOI18N
		jToggleButtonCameraIMU.setName("jToggleButtonCameraIMU");
		jPanelAccelerometer.add(jToggleButtonCameraIMU,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 20, 110,
						20));

		jToggleButtonFrameIMU.setAction(actionMap.get("toggleFrameIMU"));
		buttonGroupIMU.add(jToggleButtonFrameIMU);
		jToggleButtonFrameIMU.setText(resourceMap
				.getString("jToggleButtonFrameIMU.text")); // NOI18N
		jToggleButtonFrameIMU.setName("jToggleButtonFrameIMU");
		jPanelAccelerometer.add(jToggleButtonFrameIMU,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 40, 110,
						20));

		// Reset and IMU toggle buttons are disabled by the constructor when the firmware check
		// fails.
		jButtonAccReset.setAction(actionMap.get("buttonResetAcc"));
		jButtonAccReset.setText(resourceMap.getString("jButtonAccReset.text")); // NOI18N
		jButtonAccReset.setName("jButtonAccReset");
		jPanelAccelerometer.add(jButtonAccReset,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130,
						110, -1));

		jButtonAccCalibrate.setAction(actionMap.get("buttonCalibAcc"));
		jButtonAccCalibrate.setText(resourceMap
				.getString("jButtonAccCalibrate.text")); // NOI18N
		jButtonAccCalibrate.setName("jButtonAccCalibrate");
		jPanelAccelerometer.add(jButtonAccCalibrate,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 163,
						110, 40));

		getContentPane().add(jPanelAccelerometer,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 320,
						220));

		jPanelGyroscope.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelGyroscope.border.title"))); // NOI18N
		jPanelGyroscope.setName("jPanelGyroscope"); // NOI18N
		jPanelGyroscope.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		jPanelGyroMeter.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
		jPanelGyroMeter.setName("jPanelGyroMeter"); // NOI18N
		jPanelGyroMeter.setLayout(new java.awt.BorderLayout());
		jPanelGyroscope.add(jPanelGyroMeter, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 40, 170));

		jLabelGyroWarn.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelGyroWarn.setText(resourceMap.getString("jLabelGyroWarn.text")); // NOI18N
		jLabelGyroWarn.setName("jLabelGyroWarn"); // NOI18N
		jPanelGyroscope.add(jLabelGyroWarn, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 30, 90, 80));

		jButtonGyroReset.setAction(actionMap.get("buttonResetGyro"));
		jButtonGyroReset.setText(resourceMap.getString("jButtonGyroReset.text")); // NOI18N
		jButtonGyroReset.setName("jButtonGyroReset"); // NOI18N
		jPanelGyroscope.add(jButtonGyroReset, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 130, 110, -1));

		jButtonGyroCalibrate.setAction(actionMap.get("buttonCalibrateGyro"));
		jButtonGyroCalibrate.setText(resourceMap.getString("jButtonGyroCalibrate.text")); // NOI18N
		jButtonGyroCalibrate.setName("jButtonGyroCalibrate"); // NOI18N
		jPanelGyroscope.add(jButtonGyroCalibrate, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 163, 110, 40));

		getContentPane().add(jPanelGyroscope, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 10, 210, 220));

		jProgressBar.setName("jProgressBar"); // NOI18N
		jProgressBar.setStringPainted(true);
		// Hidden by the constructor, and shown by the poll only while the reported progress is
		// above zero.
		getContentPane().add(jProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 320, 360, 20));

		jLabelTips.setText(resourceMap.getString("jLabelTips.text")); // NOI18N
		jLabelTips.setName("jLabelTips"); // NOI18N
		getContentPane().add(jLabelTips, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 530, 90));

		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.ButtonGroup buttonGroupIMU;
	private javax.swing.JButton jButtonAccCalibrate;
	private javax.swing.JButton jButtonAccReset;
	private javax.swing.JButton jButtonFinish;
	private javax.swing.JButton jButtonGyroCalibrate;
	private javax.swing.JButton jButtonGyroReset;
	private javax.swing.JLabel jLabelGyroWarn;
	private javax.swing.JLabel jLabelTips;
	private javax.swing.JLabel jLabel_X;
	private javax.swing.JLabel jLabel_Y;
	private javax.swing.JLabel jLabel_Z;
	private javax.swing.JLabel jLabel_x;
	private javax.swing.JLabel jLabel_y;
	private javax.swing.JLabel jLabel_z;
	private javax.swing.JPanel jPanelAccBar;
	private javax.swing.JPanel jPanelAccelerometer;
	private javax.swing.JPanel jPanelGyroMeter;
	private javax.swing.JPanel jPanelGyroscope;
	private javax.swing.JProgressBar jProgressBar;
	private javax.swing.JToggleButton jToggleButtonCameraIMU;
	private javax.swing.JToggleButton jToggleButtonFrameIMU;

	// End of variables declaration

	int progress = 0;
	/**
	 * Sensor type the board last reported, used to tag calibrate and reset commands.
	 */
	int curSensorType = -1;
	/**
	 * Sensor type the user asked for. Every poll sends it, so a toggle takes effect on the next
	 * request.
	 */
	int wantSensorType = -1;
	/**
	 * State returned by RealtimeDataThread.pause(true), handed back to pause when the dialog
	 * closes.
	 */
	boolean oldRtDataState;
	AccBarPanel accBarPanel = null;
	PeakMeterPanel gyroMeterPanel = null;
	ImageIcon okMark = null;
	final Border selectedBorder = new LineBorder(new Color(0x3399ff), 3);
	/**
	 * Indexed like the six calibration limits (+x -x +y -y +z -z), so index 4 is +z.
	 */
	private JLabel[] accAxisLabels = null;
	/**
	 * Index of the highlighted axis label. It stays -1 until the first reply picks one, which also
	 * keeps the switch sound from playing on that first pick.
	 */
	private int accCurAxis = -1;
	/**
	 * True only when the board and firmware checks pass. It decides whether the polling thread
	 * runs and whether calibrate commands carry a payload.
	 */
	boolean interactiveMode = false;

	/** Creates new form DialogSensorCalibration */
	public DialogSensorCalibration(Frame p, int sensorType)
	{
		super(DialogSensorCalibration.class, p, CallaLinApp.getResourceMap().getString(
				"title.dialog_sensor_calibration"));
		initComponents();
		// Pauses realtime data while the dialog is open and keeps the previous state so
		// onCloseDialog can restore it.
		oldRtDataState = RealtimeDataThread.pause(true);
		// Both types start as the caller's value, so the first poll asks for the type already
		// shown on the toggles.
		updateCurSensorType(sensorType);
		wantSensorType = sensorType;
		accBarPanel = new AccBarPanel();
		jPanelAccBar.add(accBarPanel);
		gyroMeterPanel = new PeakMeterPanel();
		jPanelGyroMeter.add(gyroMeterPanel);
		// The bar stays hidden until a reply reports progress above zero.
		jProgressBar.setVisible(false);
		accAxisLabels = new JLabel[] { jLabel_X, jLabel_x, jLabel_Y, jLabel_y, jLabel_Z, jLabel_z };
		okMark = new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/ok-blue.png"));
		// Both minimums must hold. Otherwise the polling thread never starts, so bars, marks and
		// progress stay idle. The two calibrate buttons stay enabled and send commands with no
		// payload.
		if (BoardInfo.checkMinBoardVer(30) && BoardInfo.checkMinFirmwareVer(2438))
		{
			interactiveMode = true;
			new Thread(this).start();
		}
		else
		{
			// resourceMap here is a field inherited from the superclass chain, not the local
			// declared in initComponents.
			jLabelTips.setText(resourceMap.getString("error.firmware_ver"));
			jButtonAccReset.setEnabled(false);
			jButtonGyroReset.setEnabled(false);
			jToggleButtonCameraIMU.setEnabled(false);
			jToggleButtonFrameIMU.setEnabled(false);
		}
	}

	/**
	 * Records the reported type and mirrors it on the toggles: 2 selects the frame IMU toggle, and
	 * any other value, including -1, selects the camera IMU toggle. Because the poll calls this on
	 * each reply, a user's click is visually overridden until the board reports the new type.
	 */
	final void updateCurSensorType(int sensorType)
	{
		curSensorType = sensorType;
		if (curSensorType == 2)
			jToggleButtonFrameIMU.setSelected(true);
		else
			jToggleButtonCameraIMU.setSelected(true);
	}

	@Action
	public void buttonCancel()
	{
		onCancel();
	}

	@Action
	public void buttonSave()
	{
		// Sets the inherited result to 1 before closing, marking the dialog as finished rather
		// than cancelled.
		result = 1;
		closeDialog();
	}

	@Override
	public void onCloseDialog()
	{
		// Restores the realtime data state saved by the constructor.
		RealtimeDataThread.pause(oldRtDataState);
	}

	/**
	 * Polling loop, started only in interactive mode. It sends a request, handles any reply that
	 * has arrived, and then sleeps.
	 */
	public void run()
	{
		AvgFilter gyroAvg = new AvgFilter(5.0F);

		// Registered before the first send so replies to command 49 are caught, and removed in the
		// finally block whatever ends the loop.
		final CommandResponseListener commandResponseListener = new CommandResponseListener(49);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
		try
		{
			while (!isClosed())
			{
				// Each request carries the wanted sensor type followed by an empty block of 11
				// written by writeEmptyArr.
				SerialCommand cmd = new SerialCommand(49);
				cmd.writeByte(wantSensorType);
				cmd.writeEmptyArr(11);
				SerialCommandProcessor.sendCommand(cmd);

				// The flag is checked right after sending, so the reply handled here may answer an
				// earlier poll. It is cleared before reading so the same reply is not parsed
				// twice.
				if (commandResponseListener.isCommandResponseReceived())
				{
					commandResponseListener.setCommandResponseReceived(false);
					cmd = commandResponseListener.getReceivedCommand();

					// Fields are read in reply order: progress, sensor type, three accelerometer
					// words, unsigned gyro sum, current axis, then six per-direction limits.
					progress = cmd.readByte();
					final int sensorType = cmd.readByte();
					final int accData[] = cmd.readWordArr(3);
					final int gyroSum = cmd.readWordUnsigned();
					final int accAxis = cmd.readByte();
					final int accCalibLimits[] = cmd.readWordArr(6); // +x -x +y -y +z -z

					// Maps the reported axis and the sign of its reading to a label index. For
					// example, axis 1 with reading -500 gives 1*2+1 = 3 (the y label), and axis 2
					// with reading 800 gives 4 (+z). Any axis of 3 or more gives 7 or more, which
					// the UI task ignores.
					final int accCalibAxis = (accAxis < 3 ? (accData[accAxis] >= 0 ? (accAxis * 2) : (accAxis * 2 + 1)) : (accAxis * 2 + 1));
					gyroAvg.addData(gyroSum);
					// Noise is the distance of the latest sum from the filter's running result.
					// For example, a sum of 1012 against a result of 1000 gives 12.
					final int gyroNoise = Math.abs(Math.round(gyroSum - gyroAvg.res()));

					// All widget changes are queued to the Swing event thread, and this reply's
					// values are held in final locals for the task.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							updateCurSensorType(sensorType);
							accBarPanel.drawBars(accData);
							gyroMeterPanel.addData(gyroNoise);

							// Moves the highlight only when the index changed and names one of the
							// six labels, so an out-of-range index leaves the current highlight in
							// place.
							if (accCalibAxis != accCurAxis && accCalibAxis < 6)
							{
								if (accCurAxis >= 0)
								{
									JLabel prevLabel = accAxisLabels[accCurAxis];
									if (prevLabel != null)
										prevLabel.setBorder(null);
								}
								JLabel label = accAxisLabels[accCalibAxis];
								if (label != null)
									label.setBorder(selectedBorder);
								// The switch sound plays only when moving from one axis to
								// another, not on the first highlight.
								if (accCurAxis >= 0)
									FileUtil.playSound("switch.wav");
								accCurAxis = accCalibAxis;
							}
							// A nonzero limit marks that direction as done with the ok icon.
							// setIcon is skipped when the icon already matches, which avoids
							// needless updates ten times a second.
							for (int i = 0; i < 6; ++i)
							{
								JLabel label = accAxisLabels[i];
								ImageIcon icon = (accCalibLimits[i] != 0 ? okMark : null);
								if (label.getIcon() != icon)
									label.setIcon(icon);
							}
							// Accelerometer calibration is offered only while +z is highlighted or
							// once +z already has a limit.
							jButtonAccCalibrate.setEnabled(accCurAxis == 4 /* +z */|| accCalibLimits[4] != 0);

							if (progress > 0)
							{
								jProgressBar.setValue(progress);
								jProgressBar.setVisible(true);
							}
							else
								jProgressBar.setVisible(false);
						}
					});
				}
				// About ten polls per second. An interrupt during this sleep ends the loop through
				// the InterruptedException handler.
				Thread.sleep(100);
			}
			logger.debug("Calibration thread finished normally.");
		}
		catch (InterruptedException e)
		{
			logger.warn("Calibration thread interrupted:", e);
		}
		catch (Exception e)
		{
			// Any other exception also ends polling, and the finally block still unregisters the
			// listener.
			logger.warn("Exception in the calibration thread: ", e);
		}
		finally
		{
			SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
		}
	}

	@Action
	public void toggleCameraIMU()
	{
		// Changes only what the next poll asks for. The toggle display follows the board's reply.
		wantSensorType = 1;
	}

	@Action
	public void toggleFrameIMU()
	{
		wantSensorType = 2;
	}

	/**
	 * In interactive mode the payload is the reported sensor type, the action and an empty block
	 * of 10, the same length as the poll request. Otherwise the command goes out with no payload.
	 * Failures are printed and swallowed, so a button press never throws into the UI.
	 */
	private void sendCmdCalibrate(int cmdId, int action)
	{
		try
		{
			SerialCommand cmd = new SerialCommand(cmdId);
			if (interactiveMode)
			{
				cmd.writeByte(curSensorType);
				cmd.writeByte(action);
				cmd.writeEmptyArr(10);
			}
			SerialCommandProcessor.sendCommand(cmd);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Action
	public void buttonCalibAcc()
	{
		// Action 1 is used by both calibrate buttons and action 2 by both reset buttons. Command
		// 65 serves the accelerometer pair and 103 the gyroscope pair.
		sendCmdCalibrate(65, 1);
	}
	@Action
	public void buttonCalibrateGyro()
	{
		sendCmdCalibrate(103, 1);
	}
	@Action
	public void buttonResetAcc()
	{
		sendCmdCalibrate(65, 2);
	}
	@Action
	public void buttonResetGyro()
	{
		sendCmdCalibrate(103, 2);
	}
}
