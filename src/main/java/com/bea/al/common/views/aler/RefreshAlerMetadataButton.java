/*
 * Puts a push button with a refresh image and a tool tip into a given composite, and hands each
 * click to the subclass's refreshMetadata hook. createControl must run before setEnabled has any
 * effect, because the button exists only after that call.
 */
package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class RefreshAlerMetadataButton
{
	private static final ResourceLoader _resourceLoader = new ResourceLoader(RefreshAlerMetadataButton.class);

	private Button _refreshMetadataButton;
	
	public void createControl(final Composite contentPane)
	{
		_refreshMetadataButton = new Button(contentPane, SWT.PUSH);
        _refreshMetadataButton.setImage(AlCommonPlugin.Images.ALER_REFRESH_METADATA_IMAGE.getImage());
        _refreshMetadataButton.addSelectionListener(new SelectionListener()
        {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				refreshMetadata();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{ }
		});
        _refreshMetadataButton.setToolTipText(_resourceLoader.resource("tool-tip-text"));
	}
	
	public void setEnabled(boolean enabled)
	{
		// Calls made before createControl are ignored, and the enabled state is not kept for
		// later.
		if (_refreshMetadataButton != null)
			_refreshMetadataButton.setEnabled(enabled);
	}
	
	protected abstract void refreshMetadata();
}
