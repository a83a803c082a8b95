/*
 * Collects an asset's name, version, type, description and comments in a wizard page.
 * createControl builds a two-column grid and fills a read-only type combo from the asset types
 * returned by the connection held in the preferences, recording each type's ID by name. Edits to
 * the name, version and description fields run verifyPage, which sets the page's error message and
 * completion flag. The getters read the widgets directly, so they work only after createControl
 * has run.
 */
package com.renrevik.registry.eclipse.project;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.entity.AssetType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class ProjectAssetNamePage extends WizardPage
{
    private Text _nameText;
    private Text _versionText;
    private Text _descText;
    private Text _commentsText;
    private Combo _typeCombo;

    /**
     * Filled in createControl and stays null if fetching the asset types fails. A duplicate type
     * name appears twice in the combo, but the later put overwrites the earlier ID.
     */
    private Map<String, Long> _typeMap;  //  KEY -> Type Name, VALUE -> ALER's TypeID

    public ProjectAssetNamePage(String name)
    {
        this(name, Messages.getString("ProjectAssetNamePage.title") );
    }

    public ProjectAssetNamePage(String name, String title)
    {
        super(name, title, AlCommonPlugin.Images.PROJECT_ASSET_WIZARD_ICON.getImageDescriptor());
        AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        // This runs only when assertions are enabled. createControl relies on the same
        // configuration to fetch the asset types.
        assert config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected;
    }

    public void createControl(Composite parent)
    {
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(parent, "com.bea.al.common.aler_submit_archive_asset_details_page_context");

        setDescription(Messages.getString("ProjectAssetNamePage.0"));
        
        Composite dataComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        dataComposite.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        dataComposite.setLayoutData(gd);

        Label nameLabel = new Label(dataComposite, SWT.LEFT);
        nameLabel.setText(Messages.getString("ProjectAssetNamePage.2")); //$NON-NLS-1$
        _nameText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        _nameText.setLayoutData(gd);
        _nameText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                verifyPage();
            }
        });

        Label versionLabel = new Label(dataComposite, SWT.LEFT);
        versionLabel.setText(Messages.getString("ProjectAssetNamePage.5")); //$NON-NLS-1$
        _versionText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        _versionText.setLayoutData(gd);
        _versionText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                verifyPage();
            }
        });
        
        Label typeLabel = new Label(dataComposite, SWT.LEFT);
        typeLabel.setText(Messages.getString("ProjectAssetNamePage.6")); //$NON-NLS-1$
        // Because the combo is read-only, its text is either one of the added type names or empty,
        // which keeps lookups in _typeMap meaningful.
        _typeCombo = new Combo(dataComposite, SWT.READ_ONLY);
        AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        OriginalAlerConnection oac = config.getOriginalAlerConnection();
        assert oac != null;
        try
        {
            // On any failure, the user sees an error dialog and the exception is logged, and the
            // combo is left without entries.
            AssetType[] lAssetTypes = oac.getAssetTypes();
            _typeMap = new HashMap<String, Long>();
            for (AssetType info : lAssetTypes)
            {
                _typeCombo.add(info.getName());
                _typeMap.put(info.getName(), new Long(info.getID()));
            }
        }
        catch (Exception e)
        {
            DialogService.showErrorDialog(e);
            LoggingService.logException(AlCommonPlugin.getDefault(), e);
        }            
        // With no entries, SWT ignores an out-of-range select, so the selection index stays -1 and
        // verifyPage reports that a type is required.
        _typeCombo.select(0);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        _typeCombo.setLayoutData(gd);

        Label descLabel = new Label(dataComposite, SWT.LEFT);
        descLabel.setText(Messages.getString("ProjectAssetNamePage.9")); //$NON-NLS-1$
        _descText = new Text(dataComposite, SWT.BORDER | SWT.MULTI);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        _descText.setLayoutData(gd);
        _descText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                verifyPage();
            }
        });

        Label commentsLabel = new Label(dataComposite, SWT.LEFT);
        commentsLabel.setText(Messages.getString("ProjectAssetNamePage.10")); //$NON-NLS-1$
        // Comments have no modify listener, so they are optional and never validated.
        _commentsText = new Text(dataComposite, SWT.BORDER | SWT.MULTI);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        _commentsText.setLayoutData(gd);

        // The page starts incomplete because the fields are empty; it becomes complete only after
        // an edit makes verifyPage find no error.
        setPageComplete(false);
        setControl(dataComposite);
    }

    public String getName()
    {
        return _nameText.getText();
    }
    
    public String getVersion()
    {
        return _versionText.getText();
    }
    
    public String getType()
    {
        return _typeCombo.getText();
    }

    /**
     * Maps the combo's visible name to its ID. For example, if the types were loaded as "Service"
     * with ID 42 and "Service" is shown, the result is 42. If the text is not a key, get returns
     * null and unboxing throws a NullPointerException.
     */
    public long getTypeID()
    {
        return _typeMap.get(getType()).longValue();
    }
    
    public String getDesc()
    {
        return _descText.getText();
    }

    public String getComments()
    {
        return _commentsText.getText();
    }
    
    /**
     * The checks run in order: name, then type, then description, and only the first failure is
     * reported. Values are trimmed, so a name of "  " fails the name check even when the
     * description is also empty. The version is never checked, although its listener calls this
     * method.
     */
    private void verifyPage()
    {
        String errMsg = null;

        String name = _nameText.getText().trim();
        if (StringUtil.isEmpty(name))
        {
            errMsg = Messages.getString("asset-name-required-error-msg");
        }
        else if (_typeCombo.getSelectionIndex() == -1)
        {
            errMsg = Messages.getString("asset-type-required-error-msg");
        }
        else
        {
            String desc = _descText.getText().trim();
            if (StringUtil.isEmpty(desc))
            {
                errMsg = Messages.getString("asset-desc-required-error-msg");
            }
        }
        
        // A null message clears any earlier error and marks the page complete in the same step.
        setErrorMessage(errMsg);
        setPageComplete(errMsg == null);
    }

}
