package com.renrevik.registry.eclipse.actions;

import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.ui.dialogs.DialogService;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Base class for all renrevik actions.
 * 
 */
public class RenrevikBaseAction implements IWorkbenchWindowActionDelegate 
{
  /**
   * @see org.eclipse.ui.IActionDelegate#run(IAction)
   */
  public void run(IAction action) 
  {
    boolean lConnected = isConnected();
    if (lConnected) 
    {
      // window is only set by init, so run before init throws NullPointerException. The dialog
      // body is empty.
      MessageDialog.openInformation(window.getShell(),
      	Messages.getString("RenrevikBaseAction.0"),
      	"");            							   //$NON-NLS-1$
    } else {
      DialogService.showErrorDialog(Messages.getString("RenrevikBaseAction.3")); //$NON-NLS-1$
    }

  }

  public boolean isConnected() 
  {

	  AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
	  // A Connected status alone is not enough. A missing OriginalAlerConnection also counts as
	  // disconnected.
	  if ( config.getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected ) {
	    return false;		    	
	  }
	  OriginalAlerConnection oac = config.getOriginalAlerConnection();
	  return oac == null ? false : true;
  }

  /**
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) 
  {
    // don't need to do anything yet
  }

  /**
   * We can use this method to dispose of any system resources we previously
   * allocated.
   * 
   * @see IWorkbenchWindowActionDelegate#dispose
   */
  public void dispose() 
  {
    // don't need to do anything yet
  }

  /**
   * We will cache window object in order to be able to provide parent shell
   * for the message dialog.
   * 
   * @see IWorkbenchWindowActionDelegate#init
   */
  public void init(IWorkbenchWindow window) 
  {
    this.window = window;
  }

  /**
   * This is null until init is called.
   */
  protected IWorkbenchWindow window;
}
