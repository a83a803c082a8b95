/*
 * Export wizard that zips user-selected files into an archive and submits it, with name, version,
 * type, description and comments, to the repository over the current connection. addPages picks
 * between two page sets: the file-selection and asset-data pages when a connection is available,
 * otherwise a single page whose button retries the connection and then appends those two pages.
 * getStartingPage and getPreviousPage route around the connect page once the standard pages exist.
 * performFinish asks for confirmation, builds the archive from the file page and submits it with
 * the data page's values.
 */
package com.renrevik.registry.eclipse.archive;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.project.ProjectAssetNamePage;
import com.renrevik.registry.eclipse.util.RenrevikException;
import com.renrevik.registry.eclipse.util.RenrevikManager;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class BuildArchiveWizard extends Wizard implements IExportWizard {

  /**
   * Both stay null until addStandardPages runs; getStartingPage and performFinish rely on them
   * being set by then.
   */
  private FileSelectionPage _filePage;
  private ProjectAssetNamePage _dataPage;
  /**
   * Set only when the wizard opened without a connection; getPreviousPage uses it to tell which
   * path was taken.
   */
  private DisconnectedMsgPage _disconnectedMsgPage = null;
  
  public BuildArchiveWizard()
  {
    super();
    setWindowTitle(Messages.getString("BuildArchiveAction.0"));
  }

  public boolean performFinish()
  {
    try {
      // Declining the confirmation raises an exception caught below, so the wizard stays open and
      // performFinish returns false.
      boolean useExisting = MessageDialog.openConfirm(getShell(),
                              Messages.getString("BuildArchiveWizard.5"), //$NON-NLS-1$
                              Messages.getString("BuildArchiveWizard.6")); //$NON-NLS-1$

      //
      // Do as the user requested...
      //
      if (!useExisting)
      {
        // We don't yet support this option.
        throw new RenrevikException (Messages.getString("BuildArchiveWizard.7")); //$NON-NLS-1$
      }

      // Send the asset to the registry...
      File lZippedFile = RenrevikManager.createArchive(_filePage.getArchiveName(),
          _filePage.getFileMap());
      
      
      // Connection state is re-read from the shared preferences at finish time; the asserts
      // express that finish is reached only while connected.
      AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
      assert ( config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected );
      OriginalAlerConnection oac = config.getOriginalAlerConnection();
      assert (oac != null);
      oac.assetQuickSubmit(_dataPage.getName(),
    		  			_dataPage.getVersion(),
    		  			_dataPage.getTypeID(),
    		  			_dataPage.getDesc(),
    		  			_dataPage.getComments(),
    		  			lZippedFile);

    }
    catch (final Exception e)
    {
      // Every exception from confirmation, archiving or submission ends up here, is shown and
      // logged, and keeps the wizard open.
      DialogService.showErrorDialog(e);
      LoggingService.logException(AlCommonPlugin.getDefault(), e);
      return false;
    }

    // Report success...
    MessageDialog.openInformation(getShell(),
    		Messages.getString("BuildArchiveWizard.18"), //$NON-NLS-1$
    		Messages.getString("BuildArchiveWizard.19")); //$NON-NLS-1$
    // Reached only when submission returned without throwing.
    return true;
  }

    ///////////////////////////////////////////////////////////////////////
    // IWizard Implementation
    ///////////////////////////////////////////////////////////////////////
  
  @Override
  public void addPages() {
    
    // A non-null result is treated as a live connection, which decides which pages the wizard
    // gets.
    if (null != AlerUtil.connectToAlerIfNecessary()) {
      // we have an ALER connection, add the standard pages
      addStandardPages();
    } else {
      // no ALER connection, present a connect-to-REPO page
      _disconnectedMsgPage = new DisconnectedMsgPage();
      addPage(_disconnectedMsgPage);
    }
    
  }
  
  /**
   * Runs either from addPages or later from the connect page's button, so pages can be appended
   * while the wizard is already showing; adding the file page before the data page fixes their
   * order.
   */
  private void addStandardPages() {
    _filePage = new FileSelectionPage(Messages.getString("BuildArchiveWizard.21"), //$NON-NLS-1$
                                      Messages.getString("BuildArchiveWizard.23"), //$NON-NLS-1$
                                      AlCommonPlugin.Images.PROJECT_FILE_WIZARD_ICON.getImageDescriptor());
    _dataPage = new ProjectAssetNamePage(Messages.getString("BuildArchiveWizard.22")); //$NON-NLS-1$
    addPage(_filePage);
    addPage(_dataPage);
  }
  
  // a page that lets the user connect to the repository before the standard pages are added
  public class DisconnectedMsgPage extends WizardPage {

    /**
     * Private, so only the enclosing wizard creates this page.
     */
    private DisconnectedMsgPage() {
      super(DisconnectedMsgPage.class.getName());
    }
    
    public void createControl(Composite parent) {
      
      Composite content = new Composite(parent, SWT.NONE);
      GridLayout gl = new GridLayout(1, false);
      content.setLayout(gl);
      
      final Label l = new Label(content, 1);
      l.setText(Messages.getString("connect-to-aler-required-msg"));
      
      final Button b = new Button(content, SWT.PUSH);
      b.setText(Messages.getString("establis-connect-button-text"));
      b.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          
          // Each click retries the connection; on success the standard pages are appended after
          // this page, so Next leads to the file page, and the button is disabled so they are
          // added only once.
          if (null != AlerUtil.connectToAlerIfNecessary()) {
            
            BuildArchiveWizard.this.addStandardPages();
            
            l.setText(Messages.getString("press-next-button"));
            b.setEnabled(false);
            
            // Clearing the error and marking the page complete enables Next.
            DisconnectedMsgPage.this.setErrorMessage(null);
            DisconnectedMsgPage.this.setPageComplete(true);
            
          }
          
        }
      });
      
      // The page starts incomplete with an error shown, so the wizard cannot advance or finish
      // until a connection succeeds.
      setErrorMessage(Messages.getString("connect-to-aler-required-msg"));
      setPageComplete(false);
      setControl(content);
    }
    
  }
  
  @Override
  public IWizardPage getStartingPage() {
    // When the wizard opened connected, the file page comes first; otherwise _filePage is still
    // null here and the default first page, the connect page, is used.
    if (null != _filePage) {
      return _filePage;
    } else {
      return super.getStartingPage();
    }
  }
  
  @Override
  public IWizardPage getPreviousPage(IWizardPage page) {
    // Back from the file page skips the connect page and goes to whatever came before it, so a
    // finished connection step is not shown again.
    if (page == _filePage && null != _disconnectedMsgPage) {
      return _disconnectedMsgPage.getPreviousPage();
    } else {
      return super.getPreviousPage(page);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////
  // IExporWizard Implementation
  ///////////////////////////////////////////////////////////////////////

  public void init(IWorkbench workbench, IStructuredSelection selection) {
  }
}
