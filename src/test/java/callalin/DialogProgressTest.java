/*
 * Checks the progress dialog as its caller sees it: the action text and each reported percentage
 * are shown and answered true, while Cancel or a window-closing event makes later reports return
 * false. A second dialog lets the close-box path start uncancelled.
 */
package callalin;

import static callalin.DialogSensorCalibrationTest.find;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DialogProgressTest
{
	private DialogProgress progress;
	private DialogProgress closedByBox;

	@Test
	public void progressIsShownUntilCancelOrTheCloseBox() throws Exception
	{
		// Both dialogs are built on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			progress = new DialogProgress(null, "Upgrading");
			closedByBox = new DialogProgress(null, "Upgrading");
		});
		assertEquals("Upgrading", ((JLabel) find(progress.getContentPane(), "jLabelAction")).getText());
		assertTrue(progress.onProgressChange(30));
		assertEquals(30, ((JProgressBar) find(progress.getContentPane(), "jProgressBar")).getValue());

		JButton cancel = find(progress.getContentPane(), "jButtonCancel");
		assertSame("Enter presses Cancel", cancel, progress.getRootPane().getDefaultButton());
		// invokeAndWait returns only after the click, so the next report already sees the cancel.
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertFalse(progress.onProgressChange(40));

		SwingUtilities.invokeAndWait(() -> closedByBox.dispatchEvent(new WindowEvent(closedByBox, WindowEvent.WINDOW_CLOSING)));
		assertFalse(closedByBox.onProgressChange(40));
		assertTrue(closedByBox.isClosed());
	}
}
