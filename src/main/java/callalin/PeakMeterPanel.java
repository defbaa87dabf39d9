package callalin;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/** A level meter for the gyro noise: the latest level, and a peak line that falls back slowly. */
@SuppressWarnings("serial")
public class PeakMeterPanel extends JPanel
{
	/** The level that fills the meter. */
	private static final int FULL = 100;
	private int level = 0;
	private int peak = 0;

	public void addData(int value)
	{
		level = Math.min(value, FULL);
		peak = Math.max(level, peak - 1);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int h = getHeight();
		g.setColor(Color.GREEN.darker());
		g.fillRect(2, h - level * h / FULL, getWidth() - 4, level * h / FULL);
		g.setColor(Color.RED);
		g.drawLine(0, h - peak * h / FULL, getWidth(), h - peak * h / FULL);
	}
}
