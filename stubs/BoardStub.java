/*
 * Stand-in for the gimbal controller board, which is not rebuilt here: it answers the program's
 * commands in the board's frame format on one end of a socat pseudo-terminal pair.
 *
 *   java stubs/BoardStub.java PATH [boardVersion [firmwareVersion]]   (defaults 30 and 2438)
 *
 * Type the direction the board faces on its standard input: +x -x +y -y +z -z (+z at start). It
 * prints each command it receives; the 49 polls only when their sensor type changes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;

public class BoardStub
{
	/** Accelerometer units in 1 g, as the program's bars draw them. */
	static final int ONE_G = 512;
	static volatile int faceAxis = 2, faceSign = 1;
	static int calibrating = 0, calibratingSensor = 1, progress = 0;
	/** The recorded directions, +x -x +y -y +z -z, of sensor types 1 and 2. */
	static final int[][] limits = new int[3][6];
	static final Random random = new Random();
	static OutputStream out;

	public static void main(String[] args) throws IOException
	{
		int boardVer = args.length > 1 ? Integer.parseInt(args[1]) : 30;
		int firmwareVer = args.length > 2 ? Integer.parseInt(args[2]) : 2438;
		DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
		out = new FileOutputStream(args[0]);
		Thread keys = new Thread(BoardStub::readOrientation);
		keys.setDaemon(true);
		keys.start();
		System.out.println("Board " + boardVer + ", firmware " + firmwareVer + " on " + args[0] + "; facing +z");
		int pollSensor = -1;
		while (true)
		{
			if (in.readUnsignedByte() != '>')
				continue;
			int id = in.readUnsignedByte(), size = in.readUnsignedByte();
			if (in.readUnsignedByte() != ((id + size) & 0xFF))
				continue;
			byte[] p = new byte[size];
			in.readFully(p);
			if (in.readUnsignedByte() != checksum(p))
			{
				System.out.println("Dropped command " + id + ": bad checksum");
				continue;
			}
			int sensor = size > 0 && p[0] == 2 ? 2 : 1;
			int action = size > 1 ? p[1] : 1;
			if (id != 49 || sensor != pollSensor)
				System.out.println("Received command " + id + " " + Arrays.toString(p));
			if (id == 86)
				reply(86, new byte[] { (byte) boardVer, (byte) firmwareVer, (byte) (firmwareVer >> 8) });
			else if (id == 49)
				poll(pollSensor = sensor);
			else if ((id == 65 || id == 103) && action == 1)
			{
				calibrating = id;
				calibratingSensor = sensor;
				progress = 1;
			}
			else if (id == 65 && action == 2)
				Arrays.fill(limits[sensor], 0);
		}
	}

	static void readOrientation()
	{
		Scanner keys = new Scanner(System.in);
		while (keys.hasNext())
		{
			String face = keys.next();
			if (!face.matches("[+-][xyz]"))
			{
				System.out.println("Type +x -x +y -y +z or -z");
				continue;
			}
			faceAxis = face.charAt(1) - 'x';
			faceSign = face.charAt(0) == '+' ? 1 : -1;
		}
	}

	/** Reply to 49: progress, sensor type, acc x y z, gyro sum, axis, the six limits. */
	static void poll(int sensor) throws IOException
	{
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(progress);
		r.write(sensor);
		for (int axis = 0; axis < 3; axis++)
			word(r, (axis == faceAxis ? faceSign * ONE_G : 0) + random.nextInt(21) - 10);
		word(r, 1000 + random.nextInt(20));
		r.write(faceAxis);
		for (int limit : limits[sensor])
			word(r, limit);
		reply(49, r.toByteArray());
		// A calibration runs over the following polls; the accelerometer's then records the
		// direction the board faces.
		if (calibrating != 0 && progress == 100)
		{
			if (calibrating == 65)
				limits[calibratingSensor][faceAxis * 2 + (faceSign > 0 ? 0 : 1)] = ONE_G;
			calibrating = progress = 0;
		}
		else if (calibrating != 0)
			progress = Math.min(100, progress + 5);
	}

	static void word(ByteArrayOutputStream r, int value)
	{
		r.write(value);
		r.write(value >> 8);
	}

	static int checksum(byte[] payload)
	{
		int sum = 0;
		for (byte b : payload)
			sum += b;
		return sum & 0xFF;
	}

	static void reply(int id, byte[] payload) throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.writeBytes(new byte[] { '>', (byte) id, (byte) payload.length, (byte) (id + payload.length) });
		frame.writeBytes(payload);
		frame.write(checksum(payload));
		out.write(frame.toByteArray());
		out.flush();
	}
}
