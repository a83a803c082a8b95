/*
 * A wizard page where the user checks files in a tree rooted at one project, filters the check
 * state by file extension, and names an archive. The check tree, the type-filter button and the
 * select and deselect buttons all call validatePage. validatePage reads the archive name from the
 * name composite, checks that name and that at least one file is checked, and sets the page's
 * completion and error message. getSelectedFiles rebuilds a map from each checked file's workspace
 * path to its location on disk. The archive name stays cached until the next validation.
 */
package com.renrevik.registry.eclipse.project;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.fileio.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.internal.ide.DialogUtil;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProjectFileSelectionPage extends WizardExportResourcesPage
        implements IArchiveNameCompositeContainer
{
   private static final String SELECT_TYPES_TITLE = Messages
         .getString("ProjectArchiveNamePage.filterTypes"); //$NON-NLS-1$

   private static final String SELECT_ALL_TITLE = IDEWorkbenchMessages.WizardTransferPage_selectAll;

   private static final String DESELECT_ALL_TITLE = IDEWorkbenchMessages.WizardTransferPage_deselectAll;

   /**
    * Extensions chosen in the types dialog. The list is replaced whole each time that dialog is
    * confirmed, and hasExportableExtension reads it when the check state is reapplied.
    */
   private List selectedTypes = new ArrayList();

   private IProject _project;

   private ResourceTreeAndListGroup _resourceGroup;

   private ArchiveNameComposite _archiveNameComposite;

   private String _fileName;

   /**
    * Maps each checked file's workspace path to its disk location. The page owns this map and
    * clears and refills it on every getSelectedFiles call, so a caller that keeps the returned map
    * sees it change.
    */
   private HashMap _fileMap = new HashMap();

   public ProjectFileSelectionPage(String name, IProject project)
   {
      super(name, new StructuredSelection());
      _project = project;
      setTitle(Messages.getString("ProjectArchiveNamePage.title")); //$NON-NLS-1$

      setImageDescriptor(AlCommonPlugin.Images.PROJECT_FILE_WIZARD_ICON
            .getImageDescriptor());
      // Dereferences the project for the default archive name, so this constructor needs a
      // non-null project.
      _archiveNameComposite = new ArchiveNameComposite(this, _project.getName());
   }

   protected void createDestinationGroup(Composite parent)
   {
      setDescription(Messages.getString("ProjectArchiveNamePage.0")); //$NON-NLS-1$
      setMessage(Messages.getString("ProjectArchiveNamePage.1")); //$NON-NLS-1$
      // createControl calls this before building the tree, so the name field exists when it later
      // receives focus.
      _archiveNameComposite.createControl(parent);
   }

   public List getFilesForList()
   {
      return getSelectedResources();
   }

   /**
    * Supplies the superclass with the checked list items (files) of this page's own group rather
    * than a workbench selection.
    */
   protected Iterator getSelectedResourcesIterator()
   {
      return _resourceGroup.getAllCheckedListItems().iterator();
   }

   /**
    * The HashMap return will have the zipped path as the 'key' and the file
    * location path as the 'value'.
    */
   public HashMap getSelectedFiles()
   {
      // Refreshes first, so the map reflects the check state at the moment of the call.
      setSelectedFiles();
      return _fileMap;
   }

   public void setSelectedFiles()
   {
      _fileMap.clear();
      Iterator i = getSelectedResources().iterator();
      while (i.hasNext())
      {
         IResource ir = (IResource) i.next();
         // The key is the workspace path in OS form, for example a file src/a.txt in project p
         // gives p/src/a.txt under a leading separator. The value is that file's absolute location
         // in the file system.
         String zipPath = ir.getFullPath().toOSString();
         String actualPath = ir.getLocation().toOSString();
         // Full paths are unique per workspace resource, so each checked file yields one entry.
         _fileMap.put(zipPath, actualPath);
      }
   }

   public void createControl(Composite parent)
   {

      IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
      help.setHelp(parent,
            "com.bea.al.common.aler_submit_project_archive_page_context");

      // Dialog units must be initialised before setButtonLayoutData, which converts dialog units
      // to pixels for the buttons built below.
      initializeDialogUnits(parent);

      // top level group
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout());
      composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
      composite.setFont(parent.getFont());

      createDestinationGroup(composite);

      // With no project the superclass builds its general resource group; otherwise the tree holds
      // only the given project.
      if (_project == null)
      {
         // resource and destination specification widgets
         createResourcesGroup(composite);
      }
      else
      {
         createResourceGroupForSingleProject(composite);
      }

      createNewButtonsGroup(composite);

      // Saved settings are restored only after every widget they apply to exists.
      restoreResourceSpecificationWidgetValues();
      restoreWidgetValues();

      _archiveNameComposite.getNameTextControl().setFocus();
      // The page starts incomplete and without an error; validatePage decides completion once the
      // user edits or checks something.
      super.setPageComplete(false);
      setErrorMessage(null);
      setControl(composite);

   }

   protected void createResourceGroupForSingleProject(Composite parent)
   {
      // We only want the project to be available to the selection container. 
      List input = new ArrayList();
      assert (_project != null);
      // This list becomes the tree's input; the ArrayList branch of getChildren turns it into the
      // single project root.
      input.add(_project);
      
   // Create the resources group widget.
      _resourceGroup = new ResourceTreeAndListGroup(parent, input,
            getResourceProvider(IResource.FOLDER | IResource.PROJECT),
            WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
            getResourceProvider(IResource.FILE),
            WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
            SWT.NONE, DialogUtil.inRegularFontMode(parent));

      // Every check or uncheck revalidates, so the no-files error and completion track the tree.
      ICheckStateListener listener = new ICheckStateListener()
      {
         public void checkStateChanged(CheckStateChangedEvent event)
         {
            validatePage();
         }
      };
      _resourceGroup.addCheckStateListener(listener);
   }

   /**
    * Returns a content provider for <code>IResource</code>s that returns only
    * children of the given resource types.
    */
   private ITreeContentProvider getResourceProvider(
         final int resourceType)
   {
      return new WorkbenchContentProvider()
      {
         public Object[] getChildren(Object o)
         {
            if (o instanceof IContainer)
            {
               IResource[] members = null;
               try
               {
                  members = ((IContainer) o).members();
               }
               catch (CoreException e)
               {
                  // just return an empty set of children
                  return new Object[0];
               }

               // filter out the desired resource types
               ArrayList results = new ArrayList();
               for (int i = 0; i < members.length; i++)
               {
                  // And the test bits with the resource types to see if they
                  // are what we want
                  if ((members[i].getType() & resourceType) > 0)
                  {
                     results.add(members[i]);
                  }
               }
               return results.toArray();
            }
            else if (o instanceof ArrayList)
            {
               // Handles the root input list, whose elements are the top-level nodes.
               return ((ArrayList) o).toArray();
            }
            // return an empty array
            return new Object[0];
         }
      };
   }

   public void handleEvent(Event event)
   {
   }

   protected final void createNewButtonsGroup(Composite parent)
   {
      Font font = parent.getFont();
      // group elements for type bundle buttons
      Composite buttonComposite = new Composite(parent, SWT.NULL);
      buttonComposite.setFont(parent.getFont());

      GridLayout layout = new GridLayout();
      // Three columns put the three buttons in a single row.
      layout.numColumns = 3;
      buttonComposite.setLayout(layout);
      buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

      Button selectTypesButton = createButton(buttonComposite,
            IDialogConstants.SELECT_TYPES_ID, SELECT_TYPES_TITLE, false);

      SelectionListener listener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // The dialog may change the check state, so validation runs after it.
            handleTypesEditButtonPressed();
            validatePage();
         }
      };
      selectTypesButton.addSelectionListener(listener);
      selectTypesButton.setFont(font);
      setButtonLayoutData(selectTypesButton);

      Button selectButton = createButton(buttonComposite,
            IDialogConstants.SELECT_ALL_ID, SELECT_ALL_TITLE, false);

      listener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // Checks every item in both tree and list, then revalidates so completion follows.
            _resourceGroup.setAllSelections(true);
            validatePage();
         }
      };
      selectButton.addSelectionListener(listener);
      selectButton.setFont(font);
      setButtonLayoutData(selectButton);

      Button deselectButton = createButton(buttonComposite,
            IDialogConstants.DESELECT_ALL_ID, DESELECT_ALL_TITLE, false);

      listener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            _resourceGroup.setAllSelections(false);
            validatePage();
         }
      };
      deselectButton.addSelectionListener(listener);
      deselectButton.setFont(font);
      setButtonLayoutData(deselectButton);
   }

   protected void handleTypesEditButtonPressed()
   {
      Object[] newSelectedTypes = queryResourceTypesToExport();
      // A null result means the dialog was cancelled, and the current types and checks are kept.
      if (newSelectedTypes != null)
      {
         // not cancelled
         selectedTypes = new ArrayList(newSelectedTypes.length);
         for (int i = 0; i < newSelectedTypes.length; ++i)
         {
            selectedTypes.add(newSelectedTypes[i]);
         }
         // Reapplies the new extension filter to what is currently checked.
         setupSelectionsBasedOnSelectedTypes();
      }
   }

   private void setupSelectionsBasedOnSelectedTypes()
   {
      Runnable runnable = new Runnable()
      {
         public void run()
         {
            // Setup all the currently selected resources into a map with
            // their parent as the key
            Map selectionMap = new Hashtable();
            // Starts from the fully checked (white) items. A checked file is kept only if its
            // extension matches, and a checked container is rescanned in full.
            Iterator resourceIterator = _resourceGroup
                  .getAllWhiteCheckedItems().iterator();
            while (resourceIterator.hasNext())
            {
               IResource resource = (IResource) resourceIterator.next();
               if (resource.getType() == IResource.FILE)
               {
                  if (hasExportableExtension(resource.getName()))
                  {
                     List resourceList = new ArrayList();
                     IContainer parent = resource.getParent();
                     // Groups matching files by parent container. For example, a.java and b.java
                     // in folder src both end in one list stored under src.
                     if (selectionMap.containsKey(parent))
                     {
                        resourceList = (List) selectionMap.get(parent);
                     }
                     resourceList.add(resource);
                     selectionMap.put(parent, resourceList);
                  }
               }
               else
               {
                  setupSelectionsBasedOnSelectedTypes(selectionMap,
                        (IContainer) resource);
               }
            }

            // This updates the model to have those resources selected
            _resourceGroup.updateSelections(selectionMap);
         }
      };

      // The walk can cover large trees, so it runs under a busy cursor on the page's display.
      BusyIndicator.showWhile(getShell().getDisplay(), runnable);
   }

   protected boolean hasExportableExtension(String resourceName)
   {
      // A null type list accepts every name.
      if (selectedTypes == null)
      {
         return true;
      }
      // Takes the text after the last dot and compares it ignoring case. "Report.TXT" gives "TXT"
      // and matches "txt", "a.tar.gz" gives "gz", and "Makefile" has no dot and is rejected.
      int separatorIndex = resourceName.lastIndexOf("."); //$NON-NLS-1$
      if (separatorIndex == -1)
      {
         return false;
      }
      String extension = resourceName.substring(separatorIndex + 1);

      Iterator it = selectedTypes.iterator();
      while (it.hasNext())
      {
         if (extension.equalsIgnoreCase((String) it.next()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Recursively collects matching files for every container below the given one into the shared
    * map, keyed by each file's own parent.
    */
   private void setupSelectionsBasedOnSelectedTypes(Map selectionMap,
         IContainer parent)
   {
      List selections = new ArrayList();
      boolean hasFiles = false;
      IResource[] resources;
      try
      {
         resources = parent.members();
      }
      catch (CoreException exception)
      {
         // A container that cannot be listed contributes nothing, and the walk continues
         // elsewhere.
         return;
      }
      for (int i = 0; i < resources.length; i++)
      {
         IResource resource = resources[i];
         if (resource.getType() == IResource.FILE)
         {
            if (hasExportableExtension(resource.getName()))
            {
               hasFiles = true;
               selections.add(resource);
            }
         }
         else
         { // Must be a folder or project
            setupSelectionsBasedOnSelectedTypes(selectionMap,
                  (IContainer) resource);
         }
      }
      // Containers with no matching file get no entry in the map.
      if (hasFiles)
      {
         selectionMap.put(parent, selections);
      }
   }

   public String getArchiveName()
   {
      return _fileName;
   }

   public void validatePage()
   {
      String errMsg = null;

      // The name is read fresh and cached here, so getArchiveName returns the name as of the last
      // validation.
      _fileName = _archiveNameComposite.getArchiveName();

      // The loop runs once so that each check can break at its first failure, and only one message
      // is shown. Checks run in order: empty, blanks, path validity, no files. For example, "my
      // archive.zip" fails on the blank and never reaches the path check.
      do
      { // used to break
         if (StringUtil.isEmpty(_fileName))
         {
            errMsg = Messages.getString("archive-name-required-error-msg"); //$NON-NLS-1$
            break;
         }

         if (_fileName.contains(" ")) { //$NON-NLS-1$
            errMsg = Messages.getString("archive-name-has-blanks-error-msg"); //$NON-NLS-1$
            break;
         }
         
         if(!FileUtil.isPathValid(_fileName)){
        	 errMsg = Messages.getString("invalid-archive-name-error-msg"); //$NON-NLS-1$
             break;
         }
         
         if (_resourceGroup.getAllCheckedListItems().size() == 0) {
            errMsg = Messages.getString("no-files-selected-error-msg"); //$NON-NLS-1$
            break;
         }
      } while (false);

      setErrorMessage(errMsg);
      // A null message clears any shown error, and the page completes only when every check has
      // passed.
      setPageComplete(errMsg == null);
   }

}
