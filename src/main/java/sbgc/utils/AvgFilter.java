package sbgc.utils;

/** Running average: each sample moves it by (sample - average) / factor; the first sets it. */
public class AvgFilter
{
	private final float factor;
	private float avg;
	private boolean empty = true;

	public AvgFilter(float factor)
	{
		this.factor = factor;
	}

	public void addData(int value)
	{
		avg = empty ? value : avg + (value - avg) / factor;
		empty = false;
	}

	public float res()
	{
		return avg;
	}
}
