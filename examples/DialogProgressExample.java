import javax.swing.SwingUtilities;

import callalin.DialogProgress;

/**
 * Plays the caller of DialogProgress, an upgrade in the full program: a worker reports its progress
 * until the work ends or the user cancels, then closes the dialog.
 *
 *   java -cp target/callalin-1.0-jar-with-dependencies.jar examples/DialogProgressExample.java
 */
public class DialogProgressExample
{
	public static void main(String[] args) throws Exception
	{
		DialogProgress[] dialog = new DialogProgress[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DialogProgress(null, "Upgrading the firmware..."));
		// The dialog is modal: shown later on the event thread, while this thread does the work.
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		int percent = 0;
		while (percent < 100 && dialog[0].onProgressChange(++percent))
			Thread.sleep(50);
		SwingUtilities.invokeLater(dialog[0]::closeDialog);
		System.out.println(dialog[0].isCancelled() ? "Cancelled at " + percent + "%" : "Done");
	}
}
