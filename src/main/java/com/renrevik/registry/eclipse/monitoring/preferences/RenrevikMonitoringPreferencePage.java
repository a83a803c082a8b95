/*
 * Builds a preference page whose field editors read and write options in the store returned by
 * AlerPreferences, with one master checkbox ("aler.usage.detection") gating every other control.
 * createContents creates the editors and listeners and keeps them in fields, which
 * performDefaults, performOk and setVisible then use, so those methods depend on createContents
 * having run first. Changing the master checkbox commits the page at once through performApply,
 * while OK stores the values, updates the workspace project-creation listener, saves the
 * preferences and refreshes a decorator. When the page is shown, setVisible checks the connection
 * and the default project, disables the master checkbox if either is missing and shows an error.
 */
package com.renrevik.registry.eclipse.monitoring.preferences;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Shows the preference page for configuring the usage detection options
 */
public class RenrevikMonitoringPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage
{
    private BooleanFieldEditor mEnableMonitoringField;
    private BooleanFieldEditor mAddByDefaultField;
    private BooleanFieldEditor mMonitorJRE;
    private BooleanFieldEditor mCacheFingerprints;
    private BooleanFieldEditor mMonitorFilePatterns;
    private StringFieldEditor mIncludePattern;
    private StringFieldEditor mExcludePattern;
    private BooleanFieldEditor mMonitorClasspath;

    /**
     * Null until createContents builds it; performOk uses it to save the selected projects.
     */
    private RenrevikEclipseProjectSelectViewer mEclipseProjectViewer = null;

    /**
     * Null until createContents runs, which is why setVisible tests it before enabling the master
     * checkbox.
     */
    private org.eclipse.swt.widgets.Composite lComposite;

    public RenrevikMonitoringPreferencePage()
    {
        super();
        // Each editor is later given this same store, so all keys on the page live in one store.
        setPreferenceStore(doGetPreferenceStore());
    }

    protected Control createContents(Composite parent)
    {

        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        
        help.setHelp(parent, "com.bea.al.common.aler_workspace_usage_detection_preferences_context");

        // The page shows no Restore Defaults or Apply buttons, so values are committed only by OK
        // or by the master checkbox listener.
        noDefaultAndApplyButton();

        lComposite = new org.eclipse.swt.widgets.Composite(parent,
                       org.eclipse.swt.SWT.LEFT);
        lComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Registers no default of its own, so an unset key reads as the store's built-in default
        // (false for booleans).
        mEnableMonitoringField = new BooleanFieldEditor(
                "aler.usage.detection",
                Messages.getString("RenrevikMonitoringPreferencePage.0"),
                lComposite)
        {
            public void doLoad()
            {
                super.doLoad();
            }
        };
        mEnableMonitoringField.setPreferencePage(this);
        mEnableMonitoringField.setPreferenceStore(doGetPreferenceStore());
        // load must follow setPreferenceStore, because the editor reads its value from the store
        // it has been given.
        mEnableMonitoringField.load();

        Group lSettingsGroup = new Group(lComposite, SWT.LEFT);
        lSettingsGroup.setText(Messages
                .getString("RenrevikMonitoringPreferencePage.1"));
        lSettingsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout lGridLayout = new GridLayout();
        lGridLayout.numColumns = 1;
        lSettingsGroup.setLayout(lGridLayout);

        mAddByDefaultField = new BooleanFieldEditor(
                "monitorprojectdefault",
                Messages.getString("RenrevikMonitoringPreferencePage.2"),
                lSettingsGroup)
        {
            public void doLoad()
            {
                // The default is registered inside doLoad, before super.doLoad reads the key; a
                // key that was never stored therefore shows as checked.
                doGetPreferenceStore().setDefault("monitorprojectdefault", true);
                super.doLoad();
            }
        };

        mAddByDefaultField.setPreferencePage(this);
        mAddByDefaultField.setPreferenceStore(doGetPreferenceStore());
        mAddByDefaultField.load();
        // Reads the master key from the store rather than from the editor; both agree here because
        // the master editor has just been loaded.
        mAddByDefaultField.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection"), lSettingsGroup);

        mMonitorClasspath = new BooleanFieldEditor(
                "monitorclasspath",
                Messages.getString("RenrevikMonitoringPreferencePage.8"),
                lSettingsGroup)
        {
            public void doLoad()
            {
                doGetPreferenceStore().setDefault(
                        "monitorclasspath", true);
                super.doLoad();
            }
        };

        mMonitorClasspath.setPreferencePage(this);
        mMonitorClasspath.setPreferenceStore(doGetPreferenceStore());
        mMonitorClasspath.load();
        mMonitorClasspath.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection"), lSettingsGroup);

        mMonitorJRE = new BooleanFieldEditor("monitorjre",
                Messages.getString("RenrevikMonitoringPreferencePage.3"),
                lSettingsGroup)
        {
            public void doLoad()
            {
                doGetPreferenceStore().setDefault("monitorjre", false);
                super.doLoad();
            }
        };

        mMonitorJRE.setPreferencePage(this);
        mMonitorJRE.setPreferenceStore(doGetPreferenceStore());
        mMonitorJRE.load();
        // JRE monitoring needs both flags: with the master on and classpath off, this checkbox
        // starts disabled.
        mMonitorJRE.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection")
                && doGetPreferenceStore().getBoolean(
                        "monitorclasspath"), lSettingsGroup);

        // Fires when the user toggles the classpath checkbox and uses the editors' current,
        // unsaved values, so the JRE checkbox follows the screen before anything is stored.
        IPropertyChangeListener mMonitorClasspathListener = 
            new IPropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {               
                    final boolean lEnabled = mEnableMonitoringField.getBooleanValue() && mMonitorClasspath.getBooleanValue();            
                    mMonitorJRE.setEnabled(lEnabled, lSettingsGroup);
                }
            };
        mMonitorClasspath.setPropertyChangeListener(mMonitorClasspathListener);
        
        mCacheFingerprints = new BooleanFieldEditor(
                "cachefingerprints",
                Messages.getString("RenrevikMonitoringPreferencePage.4"),
                lSettingsGroup)
        {
            public void doLoad()
            {
                doGetPreferenceStore().setDefault("cachefingerprints", true);
                super.doLoad();
            }
        };
        mCacheFingerprints.setPreferencePage(this);
        mCacheFingerprints.setPreferenceStore(doGetPreferenceStore());
        mCacheFingerprints.load();
        mCacheFingerprints.setEnabled(doGetPreferenceStore().getBoolean(
            "aler.usage.detection"), lSettingsGroup);

        mMonitorFilePatterns = new BooleanFieldEditor(
                "monitorfilepatterns",
                Messages.getString("RenrevikMonitoringPreferencePage.5"),
                lSettingsGroup)
        {
            public void doLoad()
            {
                doGetPreferenceStore().setDefault(
                        "monitorfilepatterns", false);
                super.doLoad();
            }
        };

        mMonitorFilePatterns.setPreferencePage(this);
        mMonitorFilePatterns.setPreferenceStore(doGetPreferenceStore());
        mMonitorFilePatterns.load();
        mMonitorFilePatterns.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection"), lSettingsGroup);

        // Holds the two pattern fields in their own composite, because
        // StringFieldEditor.setEnabled needs the parent the fields were created in.
        org.eclipse.swt.widgets.Composite lFilePatternComposite = 
            new org.eclipse.swt.widgets.Composite(lSettingsGroup,
                org.eclipse.swt.SWT.LEFT);
        lFilePatternComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout lFilePatternGroupGridLayout = new GridLayout();
        lFilePatternComposite.setLayout(lFilePatternGroupGridLayout);

        // Refers to mIncludePattern and mExcludePattern before they are assigned below; this is
        // harmless because the listener fires only on a user toggle, after createContents has
        // finished.
        IPropertyChangeListener mMonitorFilePatternsListener = 
            new IPropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {               
                    final boolean lEnabled = mEnableMonitoringField.getBooleanValue() && mMonitorFilePatterns.getBooleanValue();            
                    mIncludePattern.setEnabled(lEnabled, lFilePatternComposite);
                    mExcludePattern.setEnabled(lEnabled, lFilePatternComposite);
                }
            };
        mMonitorFilePatterns.setPropertyChangeListener(mMonitorFilePatternsListener);

        mIncludePattern = new StringFieldEditor(
                "includefilepattern",
                Messages.getString("RenrevikMonitoringPreferencePage.6"),
                lFilePatternComposite)
        {
            public void doLoad()
            {
                // An empty default means an unset key shows an empty pattern.
                doGetPreferenceStore().setDefault("includefilepattern", "");
                super.doLoad();
            }
        };
        mIncludePattern.setPreferencePage(this);
        mIncludePattern.setPreferenceStore(doGetPreferenceStore());
        mIncludePattern.load();
        // Pattern fields start enabled only when both the master flag and the file-pattern flag
        // are stored as true.
        mIncludePattern.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection")
                && doGetPreferenceStore().getBoolean(
                        "monitorfilepatterns"),
                        lFilePatternComposite);

        mExcludePattern = new StringFieldEditor(
                "excludefilepattern",
                Messages.getString("RenrevikMonitoringPreferencePage.7"),
                lFilePatternComposite)
        {
            public void doLoad()
            {
                doGetPreferenceStore().setDefault("excludefilepattern", "");
                super.doLoad();
            }
        };
        mExcludePattern.setPreferencePage(this);
        mExcludePattern.setPreferenceStore(doGetPreferenceStore());
        mExcludePattern.load();
        mExcludePattern.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection")
                && doGetPreferenceStore().getBoolean(
                        "monitorfilepatterns"),
                        lFilePatternComposite);

        Label lPatternDescriptionLabel = new Label(lSettingsGroup, SWT.NONE);
        lPatternDescriptionLabel.setText(Messages
                .getString("RenrevikMonitoringPreferencePage.9"));
        lPatternDescriptionLabel.setAlignment(SWT.CENTER);

        mEclipseProjectViewer = new RenrevikEclipseProjectSelectViewer(
                lSettingsGroup);
        mEclipseProjectViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The project viewer is enabled from the master flag alone.
        mEclipseProjectViewer.setEnabled(doGetPreferenceStore().getBoolean(
                "aler.usage.detection"));

        // Handles a toggle of the master checkbox, then re-derives the enabled state of every
        // dependent control.
        IPropertyChangeListener lListener = new IPropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                // PreferencePage.performApply calls performOk, which stores the editors (when
                // connected) before the store is read below.
                performApply();
                boolean lEnabled = doGetPreferenceStore().getBoolean(
                        "aler.usage.detection");
                mEclipseProjectViewer.setEnabled(lEnabled);
                mAddByDefaultField.setEnabled(lEnabled, lSettingsGroup);
                // Combines the stored master flag with the classpath editor's current value,
                // matching the classpath listener's rule.
                mMonitorJRE.setEnabled(lEnabled && mMonitorClasspath.getBooleanValue(), lSettingsGroup);
                mCacheFingerprints.setEnabled(lEnabled, lSettingsGroup);
                mMonitorFilePatterns.setEnabled(lEnabled, lSettingsGroup);
                mMonitorClasspath.setEnabled(lEnabled, lSettingsGroup);
                // The pattern fields use the editors' current values for both flags, the same rule
                // as the file-pattern listener.
                mIncludePattern.setEnabled(mEnableMonitoringField.getBooleanValue() && mMonitorFilePatterns.getBooleanValue(), lFilePatternComposite);
                mExcludePattern.setEnabled(mEnableMonitoringField.getBooleanValue() && mMonitorFilePatterns.getBooleanValue(), lFilePatternComposite);
            }
        };
        mEnableMonitoringField.setPropertyChangeListener(lListener);

        return lComposite;
    }

    /**
     * Reloads the listed editors from the store's defaults. The doLoad overrides register most of
     * those defaults, so this needs createContents to have run. Nothing is stored until performOk.
     */
    protected void performDefaults()
    {
        mEnableMonitoringField.loadDefault();
        mAddByDefaultField.loadDefault();
        mMonitorJRE.loadDefault();
        mMonitorFilePatterns.loadDefault();
        mIncludePattern.loadDefault();
        mExcludePattern.loadDefault();
        mMonitorClasspath.loadDefault();
        super.performDefaults();
    }

    /**
     * Commits the page when a connection exists; otherwise it returns true without storing, so the
     * page closes and the edits are dropped.
     */
    public boolean performOk()
    {  
        // The configuration is read once and used both for the status check and for resetting the
        // connection's error at the end.
        final AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        if (config.getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected)
        {
            // There is already an error message stating that there is no connection, just get out of here.
            return true;
        }
        
        // Writes each editor's value into the shared store before anything below reads it back.
        mEnableMonitoringField.store();
        mAddByDefaultField.store();
        mMonitorJRE.store();
        mCacheFingerprints.store();
        mMonitorFilePatterns.store();
        mIncludePattern.store();
        mExcludePattern.store();
        mMonitorClasspath.store();

        // Register Eclipse project change listener
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(
                AlCommonPlugin.getProjectCreationListener());
        // Saves the project selection between removing the workspace listener and deciding whether
        // to add it back.
        mEclipseProjectViewer.saveModel();
        // The project-creation listener stays registered only while add-by-default is checked; it
        // is removed first in every case, then added back here when needed.
        if (mAddByDefaultField.getBooleanValue())
        {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(
                    AlCommonPlugin.getProjectCreationListener());
        }
        else
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(
                    AlCommonPlugin.getProjectCreationListener());
        }

        // Persists the preference store after every editor value has been written to it.
        AlerPreferences.get().save();

        // Passes the master flag's current value to AlerPreferences as the usage-detection
        // setting.
        AlerPreferences.get().setUsageDetection(
                mEnableMonitoringField.getBooleanValue());
        // The decorator refresh is queued on the UI thread with asyncExec, so it runs after
        // performOk returns.
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                IDecoratorManager lDecMgr = AlCommonPlugin
                        .getDefault().getWorkbench().getDecoratorManager();
                lDecMgr.update("com.renrevik.registry.eclipse.monitoring.decorator");
            }
        });
        
        // A connection exists, so the detected configuration error can be reset.
        final OriginalAlerConnection oac = config.getOriginalAlerConnection();
        // Checked only when assertions are enabled; otherwise a null would fail at the next call.
        assert oac != null;
        
        oac.resetDetectedConfigurationError();
        
        // Finishes with PreferencePage's own OK handling and returns its result.
        return super.performOk();
    }

    /**
     * Needs no workbench state; the controls are built in createContents.
     */
    public void init(IWorkbench workbench)
    {
    }

    /**
     * Fetches the store from AlerPreferences on each call. The anonymous editors' doLoad overrides
     * also resolve this name to the page's method, so they use the same store.
     */
    protected IPreferenceStore doGetPreferenceStore()
    {
        return AlerPreferences.get().getPreferenceStore();
    }

    /**
     * Each time the page becomes visible, re-checks the connection and the default project so the
     * message and the master checkbox reflect the current state.
     */
    public void setVisible(boolean vis)
    {
        super.setVisible(vis);
        if (vis)
        {
            setErrorMessage(null);
            
            String errorMsg = null;
            // Connection status is checked first: when not connected, the missing-project message
            // never appears, and a default project id of 0 or less only matters once connected.
            if (AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected)
            {
                errorMsg = Messages.getString("no-connection-error-msg");
            }
            else if (AlerPreferences.get().getWorkspaceDefaultAlerProject() <= 0)
            {
                errorMsg = Messages.getString("no-default-project-selected");
            }
            // The master checkbox is enabled only when no error was found, so usage detection
            // cannot be switched without a connection and a default project.
            if (lComposite != null)
                mEnableMonitoringField.setEnabled((errorMsg == null), lComposite);

            final String updatedErrorMsg = errorMsg;
            // The error message is set later on the UI thread rather than directly inside
            // setVisible.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {     
                    setErrorMessage(updatedErrorMsg); 
                }
            });
        }
    }
}
