package sbgc.service.upgrade;

/** Told the percentage of a long operation; returns false when the operation should stop. */
public interface IProgressListener
{
	boolean onProgressChange(int percent);
}
