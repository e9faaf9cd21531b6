/*
 * Shows one status in a title-area dialog that has only an OK button. The status message becomes
 * the window title and the heading, and its severity picks the title image. The content provider
 * treats a status that has an exception as a node whose children are that exception and then each
 * of its stack frames, so child statuses of such a status are not listed. Other statuses list
 * their own children. The label provider shows statuses by message and frames and exceptions by
 * toString, and takes severity icons from getImage.
 */
package com.galneria.provisioning.preferences.initializer.dialogs;

import com.galneria.provisioning.preferences.initializer.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * This dialog displays the status object passed into its constructor. Its child statuses are shown in a tree control, and exceptions attached to a
 * status can be inspected there together with their stack traces.
 * </p>
 */
public class ResultsDialog extends TitleAreaDialog
	{

		private final IStatus	status;
		/**
		 * Upper bound on the initial size, but getInitialSize applies the 640x480 floor after this
		 * cap, so the floor wins when the two conflict.
		 */
		private final Point		maxSize;
		/**
		 * Created only on the first OK or CANCEL status. It comes from a LocalResourceManager
		 * bound to the shell, so it is released when the shell is disposed.
		 */
		private Image			iconOK;

		public ResultsDialog(Shell shell, IStatus status)
			{
				this(shell, status, new Point(600, 400));
			}

		public ResultsDialog(Shell shell, IStatus status, Point maxSize)
			{
				super(shell);
				setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
				this.status = status;
				this.maxSize = maxSize;
			}

		/**
		 * Uses system images, which the dialog must not dispose. CANCEL and any other severity
		 * give null, so no title image is set.
		 */
		private Image getTitleImage(IStatus status){
			switch (status.getSeverity())
				{
					case IStatus.OK:
						return getShell().getDisplay().getSystemImage(SWT.ICON_INFORMATION);
					case IStatus.INFO:
						return getShell().getDisplay().getSystemImage(SWT.ICON_INFORMATION);
					case IStatus.WARNING:
						return getShell().getDisplay().getSystemImage(SWT.ICON_WARNING);
					case IStatus.ERROR:
						return getShell().getDisplay().getSystemImage(SWT.ICON_ERROR);
				}

			return null;
		}
		
		@Override
		protected Point getInitialSize()
			{
				// Example with the default 600x400 cap and a computed 800x300: min gives 600x300,
				// and max then gives 640x480.
				Point p = super.getInitialSize();
				p.x = Math.min(p.x, maxSize.x);
				p.y = Math.min(p.y, maxSize.y);
				p.x = Math.max(p.x, 640);
				p.y = Math.max(p.y, 480);
				return p;
			}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
			{
				// Only an OK button is created, so pressing it is the only button-driven way to
				// close.
				createButton(parent, OK, IDialogConstants.OK_LABEL, true);
			}

		@Override
		protected Control createDialogArea(Composite parent)
			{
				getShell().setMinimumSize(200, 180);
				// title and image
				getShell().setText(status.getMessage());
				getShell().setImage(getImage(status));
				setTitle(status.getMessage());
				setMessage("Below are the things that I could do for you. Don't worry, you should not see me again. However, if I gave\nyou any trouble or you have ideas on how to improve me, write a mail to: support@examplecorp.example ");
				setTitleImage(getTitleImage(status));

				// The tree is the scrolled content, and expanding both ways makes it fill the
				// viewport until it is larger than the viewport.
				final ScrolledComposite treeParent = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
				TreeViewer viewer = new TreeViewer(treeParent);
				treeParent.setContent(viewer.getControl());
				treeParent.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).minSize(100, 50).create());
				treeParent.setExpandHorizontal(true);
				treeParent.setExpandVertical(true);

				viewer.setContentProvider(new ITreeContentProvider()
				{
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
						{
							// nothing

						}

					public void dispose()
						{
							// nothing

						}

					// Top-level rows are the input's children, not the input itself, so the root
					// message appears only in the title.
					public Object[] getElements(Object inputElement)
						{
							IStatus status = (IStatus) inputElement;
							return status.getChildren();
						}

					public Object[] getChildren(Object parentElement)
						{
							if (parentElement instanceof IStatus)
							{
								IStatus status = (IStatus) parentElement;
								if (status.getException() != null)
								{
									// Example: an exception with 3 frames gives 4 children, with
									// the exception at index 0 and the frames at 1 to 3.
									Object[] trace = status.getException().getStackTrace();
									Object[] children = new Object[trace.length + 1];
									children[0] = status.getException();
									System.arraycopy(trace, 0, children, 1, trace.length);
									return children;
								}
								return status.getChildren();
							}

							return null;
						}

					public Object getParent(Object element)
						{
							return null;
						}

					public boolean hasChildren(Object element)
						{
							if (element instanceof IStatus)
							{
								IStatus status = (IStatus) element;
								// Must agree with getChildren: a status shows an expander when it
								// has an exception or child statuses. Exceptions and frames never
								// expand.
								return status.getException() != null || status.getChildren().length > 0;
							}
							return false;
						}
				});

				viewer.setLabelProvider(new LabelProvider()
				{
					public String getText(Object element)
						{
							if (element instanceof IStatus)
							{
								IStatus status = (IStatus) element;
								return status.getMessage();
							} else if (element instanceof StackTraceElement)
							{
								StackTraceElement trace = (StackTraceElement) element;
								return trace.toString();
							} else if (element instanceof Exception)
							{
								Exception exception = (Exception) element;
								return exception.toString();
							}

							return "";
						}

					public Image getImage(Object element)
						{
							if (element instanceof IStatus)
							{
								IStatus status = (IStatus) element;
								// Calls the dialog's getImage so that tree rows share the one
								// cached OK icon with the shell image.
								return ResultsDialog.this.getImage(status);
							}

							return null;
						}
				});
				viewer.setInput(status);

				return parent;
			}

		/**
		 * OK and CANCEL share the bundled icon. INFO, WARNING and ERROR use shared workbench task
		 * images, which this dialog does not own or dispose. Any other severity gives null.
		 */
		private Image getImage(IStatus status)
			{
				switch (status.getSeverity())
					{
						case IStatus.OK:
						case IStatus.CANCEL:
							if (iconOK == null)
							{
								ResourceManager manager = new LocalResourceManager(JFaceResources.getResources(), getShell());
								iconOK = manager.createImage(Activator.imageDescriptorFromPlugin("com.galneria.provisioning.preferences.initializer",
										"resources/images/complete_status.gif"));
							}
							return iconOK;
						case IStatus.INFO:
							return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
						case IStatus.WARNING:
							return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
						case IStatus.ERROR:
							return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
					}

				return null;
			}
	}
