/*
 * Collects a username and a masked password in a two-column grid below an instruction label. Each
 * edit in either field calls modifyText, which copies both fields' text into plain strings.
 * Because of that copy, getUsername and getPassword still answer after the dialog's widgets are
 * disposed on close. Until either field is edited, both getters return null.
 */
package com.galneria.provisioning.preferences.initializer.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog extends Dialog implements ModifyListener
{

	private Text	user;
	private Text	password;
	private String	userValue;
	private String	passwordValue;

	public LoginDialog(Shell parentShell)
		{
			super(parentShell);
		}

	@Override
	protected Control createDialogArea(Composite parentArea)
		{
			Composite parent = (Composite) super.createDialogArea(parentArea);
			// A nested composite carries its own two-column GridLayout so the layout set on the
			// area returned by super is left alone.
			parent = new Composite(parent, SWT.NONE);
			parent.setLayout(new GridLayout(2, false));

			getShell().setText("Configuring System");
			Label label = new Label(parent, SWT.NONE);
			label.setText("Please check if the username is correct and enter you SUB account password\n to complete the configuration");
			GridDataFactory.fillDefaults().span(2, 1).applyTo(label);

			label = new Label(parent, SWT.NONE);
			label.setText("Username: ");
			user = new Text(parent, SWT.BORDER);
			user.addModifyListener(this);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(user);

			label = new Label(parent, SWT.NONE);
			label.setText("Password: ");
			password = new Text(parent, SWT.PASSWORD | SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(password);
			password.addModifyListener(this);

			return parent;
		}

	public String getUsername()
		{
			return userValue;
		}

	public String getPassword()
		{
			return passwordValue;
		}

	/**
	 * Both fields are read on any edit, so one listener serves both Text widgets and the two
	 * values always match their fields.
	 */
	public void modifyText(ModifyEvent event)
		{
			userValue = user.getText();
			passwordValue = password.getText();
		}

}
