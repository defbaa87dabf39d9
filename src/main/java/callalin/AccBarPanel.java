package callalin;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/** Three bars, x, y and z, of the accelerometer, each up or down from the middle line. */
@SuppressWarnings("serial")
public class AccBarPanel extends JPanel
{
	/** A reading of 1 g fills half the height. */
	private static final int ONE_G = 512;
	private static final Color[] colors = { Color.RED, Color.GREEN.darker(), Color.BLUE };
	private int[] data = new int[3];

	public void drawBars(int[] data)
	{
		this.data = data.clone();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int mid = getHeight() / 2;
		int w = getWidth() / 3;
		g.setColor(Color.GRAY);
		g.drawLine(0, mid, getWidth(), mid);
		for (int i = 0; i < 3; i++)
		{
			int h = Math.max(-mid, Math.min(mid, data[i] * mid / ONE_G));
			g.setColor(colors[i]);
			g.fillRect(i * w + 2, Math.min(mid, mid - h), w - 4, Math.abs(h));
		}
	}
}
