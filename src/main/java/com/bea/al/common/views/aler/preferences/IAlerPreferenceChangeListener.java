/*
 * Callback that AlerPreferences runs on the UI thread after the default ALER connection is closed
 * or a new default is saved.
 */
package com.bea.al.common.views.aler.preferences;

public interface IAlerPreferenceChangeListener
{
	/**
	 * Receives the current default configuration, which is Disconnected when the call follows a
	 * close.
	 */
	public void connectionConfigurationChanged(AlerPreferences.AlerConnectionConfiguration config);

}
