package sbgc.utils;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.slf4j.LoggerFactory;

public class FileUtil
{
	/** Plays a sound from the program's resources without waiting; with no audio device it only logs. */
	public static void playSound(String name)
	{
		try
		{
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(FileUtil.class.getResource("/callalin/resources/" + name)));
			clip.addLineListener(e -> {
				if (e.getType() == LineEvent.Type.STOP)
					clip.close();
			});
			clip.start();
		}
		catch (Exception e)
		{
			LoggerFactory.getLogger(FileUtil.class).warn("Cannot play " + name + ": " + e);
		}
	}
}
