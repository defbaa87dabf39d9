/*
 * Shows a modal, fixed-size window with a caption and a percentage bar, and acts as an
 * IProgressListener for a long-running job. The job reports each percentage through
 * onProgressChange, which moves the bar and answers whether the job should keep going. Pressing
 * Cancel runs the inherited onCancel, and from then on the answer follows the inherited cancel
 * flag.
 */
package callalin;

import java.awt.Frame;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;

import sbgc.service.upgrade.IProgressListener;

@SuppressWarnings("serial")
public class DialogProgress extends MyDialog implements IProgressListener
{
	/**
	 * Builds the widgets first and then replaces the label's resource text with actionTitle;
	 * swapping these two steps would leave the resource text showing. Cancel is made the default
	 * button, so pressing Enter cancels.
	 */
	public DialogProgress(Frame p, String actionTitle)
	{
		super(DialogProgress.class, p, CallaLinApp.getResourceMap().getString("title.progress_dialog"));
        initComponents();
        jLabelAction.setText(actionTitle);
        getRootPane().setDefaultButton(jButtonCancel);
	}

	private void initComponents()
	{
		buttonGroupStart = new ButtonGroup();
		jButtonCancel = new javax.swing.JButton();
		jLabelAction = new javax.swing.JLabel();
		jProgressBar = new javax.swing.JProgressBar();

		// The title-bar close button has no effect, so Cancel is the user's way to stop the job.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setModal(true);
		setName("Form");
		setResizable(false);

		ActionMap actionMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext()
				.getActionMap(DialogProgress.class, this);
		jButtonCancel.setAction(actionMap.get("buttonCancel"));
		ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext()
				.getResourceMap(DialogProgress.class);
		// Set after setAction, so this resource text replaces the name the bound action would give
		// the button.
		jButtonCancel.setText(resourceMap.getString("jButtonCancel.text"));
		jButtonCancel.setName("jButtonCancel");

		jLabelAction.setText(resourceMap.getString("jLabelAction.text"));
		jLabelAction.setName("jLabelAction");

		jProgressBar.setName("jProgressBar");
		// Draws the percentage as text over the bar.
		jProgressBar.setStringPainted(true);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
					.addComponent(jLabelAction)
					.addComponent(jButtonCancel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelAction)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
				.addComponent(jButtonCancel)
				.addContainerGap())
		);

		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.ButtonGroup buttonGroupStart;
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JLabel jLabelAction;
	private javax.swing.JProgressBar jProgressBar;
	// End of variables declaration

	@Action
	public void buttonCancel()
	{
		onCancel();
	}

	/**
	 * Nothing to release when this dialog closes.
	 */
	@Override
	public void onCloseDialog()
	{
	}

	@Override
	public boolean onProgressChange(int percent)
	{
		// No range is set on the bar, so its default 0 to 100 model clamps the value: 120 shows as
		// 100 and -5 shows as 0.
		jProgressBar.setValue(percent);
		// Returning false tells the reporting job to stop.
		return !isCancelled();
	}
}
