package com.galneria.provisioning.preferences.initializer;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator; it keeps the shared instance that getDefault returns while the bundle is
 * active.
 */
public class Activator extends AbstractUIPlugin
{

	private static Activator	plugin;

	@Override
	public void start(BundleContext context) throws Exception
		{
			super.start(context);
			plugin = this;
		}

	@Override
	public void stop(BundleContext context) throws Exception
		{
			plugin = null;
			super.stop(context);
		}

	public static Activator getDefault()
		{
			return plugin;
		}

}
