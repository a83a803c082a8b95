/*
 * Declares four callbacks: an IStatus update, a boolean connection result, a runnable context
 * supplier, and a completion notice.
 */
package com.bea.al.common.views.aler.widgets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableContext;

public interface IAlerCredentialSolicitor {
    public void statusUpdated(IStatus status);
    public void connectionTested(boolean isConnected);
    public IRunnableContext getRunnableContext();
    public void runnableComplete();
}
