/*
 * Exports the graph shown in a GEF viewer to a BMP or JPEG file. run opens the private
 * SaveAsImageDialog, which collects a folder, a file name and an image type, validates them on
 * each edit and builds the full path when OK is pressed. run then passes that path to
 * exportToFile, which paints the viewer's printable layers into an SWT image the size of the main
 * figure and saves it. The folder chosen last is kept in a static field, so every instance of the
 * action starts its next dialog there.
 */
package com.bea.al.common.views.graph.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.al.common.ui.dialog.StatusDialog;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GraphEditorExportToImageAction extends Action
{
    private static final ResourceLoader _resourceLoader = new ResourceLoader( GraphEditorExportToImageAction.class );

    /**
     * Shared by all instances of the action and written only when a dialog closes with OK; it
     * stays null until then, and the dialog ignores it if that folder no longer exists on disk.
     */
    private static String _lastSelectedFolderLocation = null;

    private static final String BMP_EXTENSION = ".bmp";
    private static final String JPG_EXTENSION = ".jpg";
    /**
     * Order matters: the combo lists these entries in this order and preselects index 0, so BMP is
     * the default type; exportToFile also picks the encoder by these same suffixes.
     */
    private static final String[] IMAGE_TYPES = new String[] {BMP_EXTENSION,JPG_EXTENSION};

    private final GraphicalViewer _viewer;
    private final IFigure _mainFigure;
    private final IProject _project;
    private final String _defaultFileName;

    /**
     * viewer and mainFigure must be non-null or an IllegalArgumentException is thrown; project may
     * be null, in which case the dialog starts with an empty location unless a remembered folder
     * still exists.
     */
    public GraphEditorExportToImageAction( GraphicalViewer viewer, IFigure mainFigure, IProject project,
                                           String defaultFileName )
    {
        if ( viewer == null )
            throw new IllegalArgumentException( "viewer cannot be null" );
        if ( mainFigure == null )
            throw new IllegalArgumentException( "mainFigure cannot be null" );

        _viewer = viewer;
        _project = project;
        _mainFigure = mainFigure;
        _defaultFileName = defaultFileName;
        setText( _resourceLoader.resource( "text" ) );
        setImageDescriptor( AlCommonPlugin.Images.EXPORT_TO_IMAGE_IMAGE.getImageDescriptor() );
    }

    // @see org.eclipse.jface.action.Action#run()
    public void run()
    {
        final SaveAsImageDialog dlg = new SaveAsImageDialog();

        dlg.create();
        // Only OK leads to an export; on cancel the remembered folder and the file system are left
        // as they were.
        if ( dlg.open() == Window.OK )
        {
            // save the selected folder location for the next call
            _lastSelectedFolderLocation = dlg._folderLocation;
            // The path is non-null here because okPressed sets it before it lets the dialog close.
            exportToFile( dlg.getFullyQualifiedFileName() );
        }
    }

    private void exportToFile( String fileName )
    {
        int width = -1;
        int height = -1;

        // The image takes only the main figure's width and height, so any painted content beyond
        // that size is not captured.
        Rectangle bounds = _mainFigure.getBounds();
        width = bounds.width;
        height = bounds.height;

        // Create an image of the editor
        Display display = Display.getDefault();
        Image image = new Image( display, width, height );
        GC graphicContext = new GC( image );
        SWTGraphics graphics = new SWTGraphics( graphicContext );

        // The layer manager is found in the viewer's edit part registry under LayerManager.ID;
        // PRINTABLE_LAYERS leaves out GEF's handle and feedback layers, so selection handles do
        // not appear in the file.
        LayerManager lm = (LayerManager)_viewer.getEditPartRegistry().get( LayerManager.ID );
        IFigure f = lm.getLayer( LayerConstants.PRINTABLE_LAYERS );
        // Paint graph contents
        f.paint( graphics );

        // Save the image
        final ImageLoader imageLoader = new ImageLoader();
        imageLoader.data = new ImageData[] { image.getImageData() };
        // The data is all the save needs, so the native image and its graphics go now.
        graphics.dispose();
        graphicContext.dispose();
        image.dispose();
        imageLoader.logicalScreenWidth = width;
        imageLoader.logicalScreenHeight = height;
        try
        {
            // okPressed always makes the name end with the suffix chosen in the combo, so the
            // branch taken matches that choice; for example "C:\out\graph.jpg" is written as JPEG.
            if ( fileName.endsWith( JPG_EXTENSION ) )
                imageLoader.save( fileName, SWT.IMAGE_JPEG );
            else if ( fileName.endsWith( BMP_EXTENSION ) )
                imageLoader.save( fileName, SWT.IMAGE_BMP );
            else
                assert false : "Unexpected image format for file: " + fileName;
        }
        catch ( Exception x )
        {
            // Any exception from saving, such as an unwritable folder, is logged under the plugin
            // id and shown in an error dialog instead of reaching the action's caller.
            LoggingService.logException( "com.bea.al.common", x );
            DialogService.showErrorDialog(
                _resourceLoader.resource( "export-failure-msg" ), x );
        }
    }

    /**
     * Reads the outer action's fields and static folder; after OK it exposes the built path
     * through getFullyQualifiedFileName and the raw folder text through _folderLocation, which run
     * reads directly.
     */
    private class SaveAsImageDialog extends StatusDialog
    {
        private Button _browseButton;
        private Text _fileNameText;
        private Combo _imageTypeCombo;
        private Text _locationText;
        /**
         * Decides whether an empty file name is reported as an error or only as an info status; it
         * becomes true on the first edit of the name field.
         */
        private boolean _hasFilenameBeenModified;
        private String _fileName = null;
        private String _folderLocation = null;

        private SaveAsImageDialog()
        {
            super( _resourceLoader.resource( "shell-title" ) );
            // Example: a default name "graph" gives true, so clearing the field later reports an
            // error; an empty default gives false, so an empty field shows only an info status
            // until the user types.
            _hasFilenameBeenModified = !StringUtil.isEmpty( _defaultFileName );
        }

        protected Control createDialogArea( Composite parent )
        {
            Composite parentComposite = new Composite( parent, SWT.NONE );
            GridLayout layout = new GridLayout( 3, false );
            layout.marginHeight = convertVerticalDLUsToPixels( 7 );
            layout.marginWidth = convertHorizontalDLUsToPixels( 7 );
            layout.verticalSpacing = convertVerticalDLUsToPixels( 4 );
            layout.horizontalSpacing = convertHorizontalDLUsToPixels( 4 );
            parentComposite.setLayout( layout );
            parentComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
            applyDialogFont( parentComposite );

            Label label = new Label( parentComposite, SWT.NONE );
            label.setText( _resourceLoader.resource( "location-label-text" ) );

            _locationText = new Text( parentComposite, SWT.BORDER );
            // Each input control is tagged with a fixed name from the public WIDGET_NAME_
            // constants under the same key.
            _locationText.setData( WIDGET_NAME_KEY, WIDGET_NAME_LOCATION_TEXT );

            // first check if the _lastSelectedFolderLocation was deleted
            boolean lastLocationExists = false;
            if (_lastSelectedFolderLocation != null)
            {
                File f = new File( _lastSelectedFolderLocation );
                lastLocationExists = f.exists();
            }

            String location;
            // Precedence is a remembered folder that still exists, then the project's location,
            // then an empty string, which validate reports as missing once it runs.
            if (_lastSelectedFolderLocation != null && lastLocationExists)
                location = _lastSelectedFolderLocation;
            else if (_project != null)
                location = _project.getLocation().toOSString();
            else
                location = "";

            // The start value is set before the listener is attached, so filling it in triggers no
            // validation.
            _locationText.setText( location );
            _locationText.addModifyListener( new ModifyListener()
            {
                public void modifyText( ModifyEvent e )
                {
                    validate();
                }
            } );

            GridData gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            gd.widthHint = 260;
            _locationText.setLayoutData( gd );

            _browseButton = new Button( parentComposite, SWT.PUSH );
            _browseButton.setText( _resourceLoader.resource( "browse-button-text" ) );
            _browseButton.addSelectionListener( new SelectionListener()
            {
                public void widgetDefaultSelected( SelectionEvent e )
                {
                }

                public void widgetSelected( SelectionEvent e )
                {
                    // The directory dialog opens at whatever the field holds; a null result from a
                    // cancelled dialog leaves the field alone, while a chosen folder is put into
                    // the field and validated through its modify listener.
                    DirectoryDialog dd = new DirectoryDialog( getShell() );
                    dd.setFilterPath( _locationText.getText() );
                    String dir = dd.open();
                    if ( dir != null )
                    {
                        _locationText.setText( dir );
                    }
                }
            } );

            label = new Label( parentComposite, SWT.NONE );
            label.setText( _resourceLoader.resource( "file-name-label-text" ) );

            _fileNameText = new Text( parentComposite, SWT.BORDER );
            _fileNameText.setData( WIDGET_NAME_KEY, WIDGET_NAME_FILENAME_TEXT );
            // Set before the listener below is attached, so the default name does not mark the
            // field as modified.
            _fileNameText.setText( _defaultFileName );
            _fileNameText.addModifyListener( new ModifyListener()
            {
                public void modifyText( ModifyEvent e )
                {
                    // Any edit, including clearing the field, marks the name as touched before
                    // validating.
                    _hasFilenameBeenModified = true;
                    validate();
                }
            } );
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            gd.horizontalSpan = 2;
            _fileNameText.setLayoutData( gd );

            label = new Label( parentComposite, SWT.NONE );
            label.setText( _resourceLoader.resource( "image-type-label-text" ) );

            _imageTypeCombo = new Combo( parentComposite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY );
            _imageTypeCombo.setData( WIDGET_NAME_KEY, WIDGET_NAME_IMAGETYPE_COMBO );

            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            gd.horizontalSpan = 2;
            _imageTypeCombo.setLayoutData( gd );

            for ( String s : IMAGE_TYPES )
                _imageTypeCombo.add( s );

            // Preselects BMP, the first entry of IMAGE_TYPES, before the listener is attached.
            _imageTypeCombo.select( 0 );
            _imageTypeCombo.addModifyListener( new ModifyListener()
            {
                public void modifyText( ModifyEvent e )
                {
                    validate();
                }
            } );

            return parentComposite;
        }

        /**
         * Checks run in this order and stop at the first failure: location present, location
         * exists on disk, name present, name free of the characters hasInvalidChars rejects; only
         * when all pass is the status set to null.
         */
        protected void validate()
        {
            String location = _locationText.getText();
            if ( location == null || StringUtil.isEmpty( location.trim() ) )
            {
                setStatus( makeErrorStatus( _resourceLoader.resource( "location-required-msg" ) ) );
                return;
            }
            else
            {
                File f = new File( location );
                if ( ! f.exists() )
                {
                    setStatus( makeErrorStatus( _resourceLoader.resource( "invalid-location-msg" ) ) );
                    return;
                }
            }

            String filename = _fileNameText.getText();
            if ( filename == null || StringUtil.isEmpty( filename.trim() ) )
            {
                // An empty name is an error once touched; before that it gets an info status with
                // empty text.
                IStatus status = _hasFilenameBeenModified ?
                    makeErrorStatus( _resourceLoader.resource( "file-name-required-msg" ) ) :
                    makeInfoStatus( "" );
                setStatus( status );
                return;
            }
            else if ( hasInvalidChars( filename ) )
            {
                setStatus( makeErrorStatus( _resourceLoader.resource( "invalid-file-name-msg" ) ) );
                return;
            }

            setStatus( null );
        }

        protected void okPressed()
        {
            _folderLocation = _locationText.getText();
            StringBuffer sb = new StringBuffer( _folderLocation );
            // Example: folder "C:\out", name "graph" and type ".jpg" give "C:\out" +
            // File.separator + "graph.jpg"; a folder already ending in "/" or "\" gets no extra
            // separator.
            if ( ! _folderLocation.endsWith( "/" ) &&
                 ! _folderLocation.endsWith( "\\" ) )
            {
                sb.append( File.separator );
            }
            String fn = _fileNameText.getText();
            sb.append( fn );
            String ext = _imageTypeCombo.getText();
            // The suffix is added only when missing: "graph.jpg" with ".jpg" stays as it is, while
            // "graph.bmp" with ".jpg" becomes "graph.bmp.jpg".
            if ( ! fn.endsWith( ext ) )
                sb.append( ext );

            _fileName = sb.toString();

            // If the user declines to overwrite, focus returns to the name field and the dialog
            // stays open, since super.okPressed is not reached.
            if ( new File( _fileName ).exists() )
            {
                if ( ! DialogService.showConfirmDialog(
                        _resourceLoader.resource( "image-file-exists-title" ),
                        _resourceLoader.resource( "image-file-exists-msg" ) ) )
                {
                    _fileNameText.setFocus();
                    return;
                }
            }

            super.okPressed();
        }

        /**
         * Null until okPressed has built the path.
         */
        public String getFullyQualifiedFileName()
        {
            return _fileName;
        }
    }

    /**
     * Iterate on all the invalid characters and find if one is present.
     *
     * @param  path
     * @return <tt>true</tt> if path has at least one invalid character
     */
    public static final boolean hasInvalidChars( String path )
    {
        // path must be non-null. Letters, digits, '.', '-', '_', spaces and path separators are
        // not in the set, so "graph-1.jpg" passes, while "graph#1" is rejected at '#'.
        char invChars[] = { '!', '@', '#', '$', '%', '^', '&', '*', '(',
            ')', '+', '=', '<', '>', '?', '~', ';' };

        for ( int i = 0; i < invChars.length; i++ )
            if ( path.indexOf( invChars[ i ] ) != -1 )
                return true;

        return false;
    }

    /**
     * Key and names given to the dialog's input controls through setData; the three names are
     * public.
     */
    private static final String WIDGET_NAME_KEY = "name";
    public static final String WIDGET_NAME_LOCATION_TEXT = "LocationText";
    public static final String WIDGET_NAME_FILENAME_TEXT = "FileNameText";
    public static final String WIDGET_NAME_IMAGETYPE_COMBO = "ImageTypeCombo";
}
