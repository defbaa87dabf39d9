package callalin;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the program's dialogs: their resource map, their result and the close and cancel paths.
 */
@SuppressWarnings("serial")
public abstract class MyDialog extends JDialog
{
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final ResourceMap resourceMap;
	/** What the opener reads once the dialog is closed; 0 unless the dialog sets it. */
	public int result = 0;
	private volatile boolean closed = false;
	private volatile boolean cancelled = false;

	public MyDialog(Class<?> cls, Frame parent, String title)
	{
		super(parent, title);
		resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(cls);
		// The dialogs close on DO_NOTHING_ON_CLOSE, so the close box cancels like the Cancel button.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				onCancel();
			}
		});
	}

	public void onCancel()
	{
		cancelled = true;
		closeDialog();
	}

	public void closeDialog()
	{
		closed = true;
		onCloseDialog();
		dispose();
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/** Releases what the dialog holds; called once it is closed by any path. */
	public abstract void onCloseDialog();
}
