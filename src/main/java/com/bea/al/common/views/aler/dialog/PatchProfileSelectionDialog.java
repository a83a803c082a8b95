package com.bea.al.common.views.aler.dialog;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.ui.dialog.StatusDialog;
import com.bea.al.lib.Activator;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class PatchProfileSelectionDialog extends StatusDialog
{
    /*
    ** Following directories are of the form:
    ** BEA_HOME/<profile dir>/profiles/<wlsd-profile>/sys_manifest_classpath/weblogic_patch.jar
    */
    private static final String ProfilesDir = "profiles";
    private static final String PatchJarDir = "sys_manifest_classpath";
    private static final String PatchJar    = "weblogic_patch.jar";
    
    /**
     * Each enum value encapsulates the patch directory information for its target WLS version
     */
    public enum WlsPatchInfo
    {
        /*
         * 10.0 Version Information
         */
        VERSION_10_0
        {
            @Override
            protected String getPatchDirectoryPrefix()
            {
                return "patch_wls100";
            }
            @Override
            protected boolean isPrefixDirectory()
            {
                return false;
            }
        },
        /*
         * 9.2 Version Information
         */
        VERSION_9_2
        {
            @Override
            protected String getPatchDirectoryPrefix()
            {
                return "patch_weblogic";
            }
            @Override
            protected boolean isPrefixDirectory()
            {
                return true;
            }
        };                                            
        
        // Initially null. For a "prefix" directory, getPatchProfiles() stores
        // the directory with the highest version found here, and
        // getURLForPatchProfile() uses it.
        private String _patchDirectory = null;    
        
        protected abstract String getPatchDirectoryPrefix();
        protected abstract boolean isPrefixDirectory();        
        protected void setPatchDirectory( String dir ) { _patchDirectory = dir; }
        protected String getPatchDirectory() { return _patchDirectory; }
    }
    
    private static final ResourceLoader _resourceLoader = new ResourceLoader(PatchProfileSelectionDialog.class);

    private CCombo _patchProfileCombo;
    final private List<String> _profiles;
    private String _defaultProfile;
    
    /**
     * Constructor.
     *   
     * @param profiles the list of patch profiles from which the user can select.
     * @param dfltProfile the default selected profile
     */
    public PatchProfileSelectionDialog(List<String> profiles,
    		                           String dfltProfile) 
    {
        super( _resourceLoader.resource("title") );
        
        this._profiles = profiles;
        
        // The check rejects a null or empty list, so the combo always has an entry at index 0 to
        // fall back on. The list is kept by reference.
        if (this._profiles == null || this._profiles.size() == 0)
            throw new IllegalArgumentException("The number of patch profiles must be greater than 0");
        
        this._defaultProfile = dfltProfile;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) 
    {    	        
        final IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(parent, "com.bea.al.common.patch_profile_dialog_context");

        Composite mainComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 15;
        gl.marginWidth = 15;
        gl.verticalSpacing = 12;
        mainComposite.setLayout(gl);

        Label l = new Label(mainComposite, SWT.NONE);
        l.setText(_resourceLoader.resource("desc"));
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        l.setLayoutData(gd);
        
        Label prompt = new Label(mainComposite, SWT.NONE);
        prompt.setText(_resourceLoader.resource("prompt"));
        
        _patchProfileCombo = new CCombo(mainComposite, SWT.DROP_DOWN | 
        		                                       SWT.READ_ONLY |
                                                       SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _patchProfileCombo.setLayoutData(gd);
                        
        for (String profile : this._profiles)
               _patchProfileCombo.add(profile);
        
        _patchProfileCombo.addModifyListener( new ModifyListener() 
        {
            public void modifyText(ModifyEvent e) 
            {
            	// getSelectedProfile() returns this field, so it always tracks the current combo
            	// text rather than the value passed to the constructor.
            	_defaultProfile = _patchProfileCombo.getText();
            }
        });

        if (StringUtil.isEmpty(_defaultProfile))
        	_patchProfileCombo.select(0); // default selection is the first one
        else
        {
        	// indexOf returns -1 when the default is not in the list.
        	int index = _patchProfileCombo.indexOf(_defaultProfile);
        	
        	// If for some reason the default profile selection is not found
        	// in the patch profile list, let's just select the first one.
        	_patchProfileCombo.select((index == -1) ? 0 : index);    
        }
                
		return mainComposite;
	}

	/**
	 * Return the profile selected by the user.
	 * 
	 * @return the selected profile.  Can be null if no selection was made.  
	 */
	public String getSelectedProfile() 
	{
		return _defaultProfile;
	}
    
    /**
     * No checks are made. The read-only combo has one of the given profiles selected from the
     * moment the dialog area is created.
     */
    @Override
    protected void validate()
    {
    }
    
    /**
     * Determines the patch profiles for the WLS version associated with
     * the product/version/component parameters and the patchInfo
     * parameter.
     * 
     * @param patchInfo - the patch version that tells how to find the dir
     * @param product - the product (e.g. Weblogic Server)
     * @param version - the version of the WLS-AS product (e.g. 10.3)
     * @param component - the world in which the WLS-AS product resides
     * @return a list of profiles.
     */
    public static List<String> getPatchProfiles( WlsPatchInfo patchInfo,
    		                                     String product,
    		                                     String version,
    		                                     String component) 
    {
    	// Returns null, not an empty list, when an argument is missing, BEA_HOME is unknown or no
    	// profiles root is found. Callers must tell these cases apart from an empty list, which
    	// means the root exists but has no profile with a readable patch jar.
    	if (patchInfo == null || product == null || version == null)
    		return null;
    	
        String beaHome = Activator.getDefault().getBEAHomeForProduct(product, version, component);

        if (beaHome == null)
        	return null;
        
    	File profileDirAsFile = getPatchProfileRootDir(beaHome, patchInfo);
        
        if (profileDirAsFile == null)
        	return null;
        
        List<String> profiles = new ArrayList<String>();
        
        // get list of directories under the profiles directory
        for (File possible : profileDirAsFile.listFiles(new DirectoryFilter())) 
        {
        	File absPossible = possible.getAbsoluteFile();
        	
        	// Now we want directories with the sys_manifest_classpath leaf name
        	for (File mcDir : absPossible.listFiles(new ManifestClasspathDirectoryFilter()))
        	{
        		File mcDirAbs = mcDir.getAbsoluteFile();
        		
        		// Look for a non-directory file with the weblogic_patch.jar leaf name
        		for (File pj : mcDirAbs.listFiles(new PatchJarFilter())) 
        			profiles.add(possible.getName());
        	}
        }
        
        return profiles;
    }

    /**************** Private Implementation *******************/
    
    /**
     * Looks for the directories containing patch profiles. There is a special case for
     * 10.0 based servers where the directory is called "patch_wls100". For 9.2 based 
     * servers, WebLogic may have had versions other than 9.2 (e.g., 9.1) installed, in
     * which case the toplevel name will have a version suffix indicating the specific
     * version. The correct approach is to find the highest-numbered version and modify
     * WlsPatchInfo with the appropriate information.
     * 
     * @param beaHome the BEA_HOME directory (it's assumed this is valid!)
     * @param patchInfo the patch version info telling how to find the dir
     * @return a File object representing the "profiles" directory.
     */
    private static File getPatchProfileRootDir(String beaHome, WlsPatchInfo patchInfo)
    {
    	File profileDirAsFile = null;
    	
    	// For a non-prefix entry such as VERSION_10_0 the prefix is the full directory name, so
    	// the path is fixed: BEA_HOME/patch_wls100/profiles. The result is null unless that path
    	// is an existing, readable directory.
    	if (patchInfo.isPrefixDirectory() == false) // Directory
    	{
	        IPath profileDir = new Path(beaHome).
	        		                      append(patchInfo.getPatchDirectoryPrefix()).
                                          append(ProfilesDir);
	
	        profileDirAsFile = profileDir.toFile();
	
	        if (!profileDirAsFile.exists()      ||
	        	!profileDirAsFile.isDirectory() ||
	        	!profileDirAsFile.canRead())
	        	profileDirAsFile = null;
    	}
    	else // Some Directory prefixed by string, e.g., patch_weblogic92
    	{
    		double latestVersion = -1.0;
    		
    		IPath   beaHomePath     = new Path(beaHome);
    		File    profileParentFile = beaHomePath.toFile();
    		String  profileDirPrefix  = patchInfo.getPatchDirectoryPrefix();
    		FileFilter profileDirFF = new FileFilter()
    		{
    			public boolean accept(File fname)
    			{
    				File dir = fname.getAbsoluteFile();

    		        return dir.getName().startsWith(profileDirPrefix);
    			}
    		};

    		// For the given prefix (e.g. patch_weblogic9), get all of the possible
    		// candidates (e.g., if there are WLS installations in the same BEA_HOME 
    		// that have different versions). We want the patch dir for the highest
    		// version. We'll get rid of the prefix, then, if they're still there,
    		// what's left should be floating point numbers
    		for (File possible : profileParentFile.listFiles(profileDirFF))
    		{
    			// The name minus the prefix is parsed as a number. For example, with prefix
    			// "patch_weblogic", "patch_weblogic92" gives 92.0 and "patch_weblogic91" gives
    			// 91.0, so the 92 directory wins whichever order listFiles returns them in.
    			double curWlsVers;
    			try
    			{
    				curWlsVers = (new Double(possible.getName().substring(profileDirPrefix.length()))).
    			                          doubleValue();
    			}
    			catch (NumberFormatException nfe)
    			{
    				continue; // no version suffix, e.g. patch_weblogic92_old
    			}
    			
    			if (curWlsVers > latestVersion) // 9.2 is higher than 9.1
    			{
    		        File verifyDir = beaHomePath.
    		                             append(possible.getName()).
    		                             append(ProfilesDir).
    		                             toFile();
    		        
    		        // A higher version is taken only if its "profiles" subdirectory exists and is
    		        // readable. Otherwise the best earlier candidate stays, so a broken newer
    		        // install does not hide a working older one.
    		        if (verifyDir.exists()      &&
                        verifyDir.isDirectory() &&
                        verifyDir.canRead())
                    {
                        profileDirAsFile = verifyDir;
                        // latestVersion starts at -1.0, so the first qualifying candidate with a
                        // non-negative suffix always replaces it.
                        latestVersion = curWlsVers;
                        
                        // Tell the enum what the correct directory should have been
                        patchInfo.setPatchDirectory(possible.getName());
                    }
    			}
    		}
    	}
    	
    	return profileDirAsFile;
    }

    /** 
     * Get the URL associated with the patch jar for the given patch profile 
     * 
     * @param patchInfo  -- the patch version info telling how to find the dir
     * @param product    -- the product name, i.e. Weblogic Server or Weblogic Portal
     * @param version    -- the version i.e. 10.0 or 9.2.3.0, etc
     * @param component  -- the install component
     * @param profile -- the selected patch profile.
     * @return the URL associated with the selected patch profile.  May be null.
     */
    public static URL getURLForPatchProfile(WlsPatchInfo patchInfo,
			 								String product,
			 								String version,
			 								String component,
			 								String profile) 
    {
    	if (StringUtil.isEmpty(profile))
    		return null;
    	
        String beaHome = Activator.getDefault().getBEAHomeForProduct(product, version, component);

        if (beaHome == null)
        	return null;
        
        // Use the directory found by getPatchProfiles(), if any; otherwise
        // fall back to the prefix itself.
        String patchDir = patchInfo.getPatchDirectory();
        
        if (patchDir == null)
        	patchDir = patchInfo.getPatchDirectoryPrefix();
        
        // Builds BEA_HOME/<patchDir>/profiles/<profile>/sys_manifest_classpath/weblogic_patch.jar,
        // the same layout that getPatchProfiles() checks.
        IPath patchJar = new Path(beaHome).
        		             append(patchDir).
                             append(ProfilesDir).
                             append(profile).
                             append(PatchJarDir).
                             append(PatchJar);
        
        File file = patchJar.toFile();

        // Returns null if the jar is missing, is a directory or cannot be read. A
        // MalformedURLException is logged as a warning and also yields null.
        if (file.exists() && !file.isDirectory() && file.canRead()) 
        {
            try 
            {
                return file.toURL();
            }
            catch (MalformedURLException mfe) 
            {
                LoggingService.logWarning(AlCommonPlugin.getDefault(), 
                                   "Could not create a URL for profile: " + file.getAbsolutePath());
            }
        }
        
        return null;
    }
    
    /**************** Private Helper Classes *******************/
    
    /**
     * Looks for directory
     */
    private static final class DirectoryFilter implements FileFilter
    {
        public boolean accept(File pathname) 
        {
        	File dir = pathname.getAbsoluteFile();
            return (dir.canRead() && dir.isDirectory());
        }
    }
    
    /**
     * Looks for the sys_manifest_classpath directory under a profile
     */
    private static final class ManifestClasspathDirectoryFilter implements FileFilter
    {
        public boolean accept(File pathname) 
        {
        	// Only an entry named exactly sys_manifest_classpath that is a readable directory
        	// passes.
        	if (pathname.getName().equals(PatchJarDir))
        	{
	            final File dir = pathname.getAbsoluteFile();
	            return (dir.canRead() && dir.isDirectory());	
        	}
        	
        	return false;
        }
    }
    
    /**
     * Looks for the weblogic_patch.jar file under the sys_manifest_classpath directory
     */
    private static final class PatchJarFilter implements FileFilter
    {
        public boolean accept(File fname) 
        {
        	if (fname.getName().equals(PatchJar))
        	{
		        File dir = fname.getAbsoluteFile();    		
		        // Only a readable non-directory named weblogic_patch.jar passes.
		        return (dir.canRead() && !dir.isDirectory());
        	}
        	
        	return false;
        }
    }
}
