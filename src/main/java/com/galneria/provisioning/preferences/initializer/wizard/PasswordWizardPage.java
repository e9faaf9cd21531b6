/*
 * A JFace wizard page with two fields: a username field, pre-filled with the system's user name,
 * and a masked password field. Modify listeners copy each field's text into the page's fields,
 * which the getters return. The page counts as complete only while the password is non-empty. The
 * getters return null until createControl has run, and the password stays null until the user
 * edits that field.
 */
package com.galneria.provisioning.preferences.initializer.wizard;

import com.galneria.provisioning.preferences.initializer.Activator;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PasswordWizardPage extends WizardPage {

	private String username;
	private String password;

	protected PasswordWizardPage() {
		super("GALNERIA Provisioning Agent", "Example Provisioning Agent",
				Activator.imageDescriptorFromPlugin("com.galneria.provisioning.preferences.initializer",
						"resources/images/wizard.png"));
		setDescription("Hi! This seems to be the first time you are using this eclipse. I am here to help you to get started quickly \n"
				+ "  by configuring some things for you. Most is done automatically, but I do need to know your SUB account password to finish.");
	}

	@Override
	public void createControl(Composite parentArg) {
		Composite parent = new Composite(parentArg, SWT.NONE);
		// Two columns put each label beside its text field, so each label and field pair makes one
		// row.
		parent.setLayout(new GridLayout(2, false));

		// username
		Label label = new Label(parent, SWT.NONE);
		label.setText("SUB username: ");
		final Text usertext = new Text(parent, SWT.BORDER);
		// Width hint of 300 pixels; SWT.DEFAULT keeps the default height.
		GridDataFactory.fillDefaults().hint(300, SWT.DEFAULT).applyTo(usertext);
		// The field is pre-filled with the JVM's user.name property, which the user can overwrite.
		usertext.setText(System.getProperty("user.name"));
		usertext.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				username = usertext.getText();
			}
		});
		// The pre-filled value is read here because setText ran before the listener was attached.
		// Without this line the username would stay null unless the user edited the field.
		username = usertext.getText();

		label = new Label(parent, SWT.NONE);
		label.setText("Password: ");
		final Text passwordText = new Text(parent, SWT.PASSWORD | SWT.BORDER);
		GridDataFactory.fillDefaults().hint(300, SWT.DEFAULT).applyTo(passwordText);

		// Password stays null until the field is edited, because there is no initial read like the
		// username's; the page is complete only once a password is typed.
		setPageComplete(false);
		passwordText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				password = passwordText.getText();
				// Clearing the field back to empty marks the page incomplete again. With the page
				// incomplete, the wizard cannot finish until a password is typed.
				setPageComplete(!password.isEmpty());
			}
		});
		// The wizard displays this composite as the page's content.
		setControl(parent);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
