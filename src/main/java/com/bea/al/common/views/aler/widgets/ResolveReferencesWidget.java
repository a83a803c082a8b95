/*
 * Shows external references in a left table and, for the selected reference, its candidate
 * services in a right table, each candidate with an icon and tooltip for its confidence level. The
 * match and unmatch buttons set or clear the current match on the selected ResolveReferenceInfo,
 * and that change goes into the same list the caller passed in, which getServiceReferenceMatches
 * returns. The matches table's own widget data holds the ResolveReferenceInfo being shown, and its
 * rows are mapped back to services by index through getServiceMatchAt. A tabbed details area shows
 * an asset page in an embedded browser when one can be created, plus a plain-text summary of name,
 * interface and binding URIs. createControl must run before any listener or match method, since
 * they all use the tables and buttons it creates.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.browser.WebBrowserHandler;
import com.bea.al.core.util.AlerEndpointConstants;
import com.bea.sync.model.SyncModel;
import com.bea.sync.model.types.ModelTypeDefinition;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.osoa.xmlns.sca.x10.Binding;
import org.osoa.xmlns.sca.x10.Interface;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Widget used to facilitate matching of external references to repository assets.
 */
public class ResolveReferencesWidget {

  //
  // Static vars
  //

  private static final ResourceLoader _resourceLoader = new ResourceLoader(ResolveReferencesWidget.class);

  /**
   * Element name that getAssetNode searches for, compared case-sensitively; the first element with
   * this name in document order is used.
   */
  private static final String ASSET_NODE_NAME = "assetInfo";

  private static final String NL = "\n";

  private static final String INDENT_SPACES = "   ";

  /**
   * Compared case-insensitively against the child node names of the asset element; the value of
   * that child's first child node becomes the asset id.
   */
  private static final String ASSET_ID_ATTR = "ID";

  private final SyncModel _model;
  /**
   * The constructor replaces this initial list with the caller's list itself, so the current
   * matches set through the buttons are visible to the caller and are returned by
   * getServiceReferenceMatches.
   */
  private List<ResolveReferenceInfo> _resolveReferenceInfo = new ArrayList<ResolveReferenceInfo>();

  private Table _serviceReferenceTable;
  /**
   * Each row's data is an Integer confidence used by the tooltip; the table's own data is the
   * ResolveReferenceInfo whose candidates are listed, and getCurrentServicePotentialMatch reads
   * it.
   */
  private Table _matchesList;
  private Button _matchButton;
  private Button _unmatchButton;
  private Text _serviceDetails;

  /**
   * Stays null when the platform cannot create an embedded browser, so every use of it is guarded
   * by a null check.
   */
  private Browser _browser;

  /**
   * Creates a new <code>ResolveReferencesWidget</code>.
   *
   * @param model The model from which external references were parsed. This parameter must not
   * be null.
   * @param rri List of references to display in the widget and resolve. This parameter must not
   * be null or empty.
   */
  public ResolveReferencesWidget(SyncModel model, List<ResolveReferenceInfo> rri ) {
    super();
    _model = model;
    // These asserts only run when assertions are enabled; otherwise a null or empty list fails
    // later, in createControl or the listeners.
    assert(_model != null);
    
    _resolveReferenceInfo = rri;

    assert(_resolveReferenceInfo != null);

    assert(_resolveReferenceInfo.size() > 0);
  }
  
  /**
   * Builds a two-column grid: description and separator span both columns, then the list labels,
   * the two tables, and the unmatch button under the references with the match button under the
   * candidates. The build order decides which column each control lands in.
   */
  public Composite createControl( Composite parent ) {
    IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
    help.setHelp( parent, "com.bea.al.common.aler_match_external_references_page_context" ); //$NON-NLS-1$

    Composite mainComposite = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(2, true);
    mainComposite.setLayout(gl);

    Label matchLabel = new Label(mainComposite, SWT.WRAP);
    matchLabel.setText(_resourceLoader.resource("match-desc")); //$NON-NLS-1$
    GridData gdl = new GridData();
    gdl.grabExcessHorizontalSpace = true;
    gdl.horizontalSpan = 2;
    matchLabel.setLayoutData(gdl);

    Label sp = new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
    gdl = new GridData();
    gdl.grabExcessHorizontalSpace = true;
    gdl.horizontalAlignment = SWT.FILL;
    gdl.horizontalSpan = 2;
    sp.setLayoutData(gdl);

    Label l = new Label(mainComposite, SWT.NONE);
    l.setText(_resourceLoader.resource("ext-ref-list-label")); //$NON-NLS-1$
    l = new Label(mainComposite, SWT.NONE);
    l.setText(_resourceLoader.resource("matches-list-label")); //$NON-NLS-1$

    buildServiceReferencePane(mainComposite);

    buildMatchesPane(mainComposite);

    _unmatchButton = new Button(mainComposite, SWT.PUSH);
    _unmatchButton.setText(_resourceLoader.resource("unmatch-button-text")); //$NON-NLS-1$
    _unmatchButton.setEnabled(false);
    _unmatchButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        unmatchSelected();
      }
    });

    _matchButton = new Button(mainComposite, SWT.PUSH);
    _matchButton.setText(_resourceLoader.resource("match-button-text")); //$NON-NLS-1$
    _matchButton.setEnabled(false);
    _matchButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        matchSelected();
      }
    });

    // Spans both columns and fills the remaining space, with at least 350 pixels of height.
    CTabFolder detailsTabPane = new CTabFolder(mainComposite,
        SWT.FLAT | SWT.BORDER);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    gd.grabExcessVerticalSpace = true;
    gd.verticalAlignment = SWT.FILL;
    gd.minimumHeight = 350;
    gd.horizontalSpan = 2;
    detailsTabPane.setLayoutData(gd);

    CTabItem detailsItem = new CTabItem(detailsTabPane, SWT.NONE);
    detailsItem.setText(_resourceLoader.resource("details-group-label")); //$NON-NLS-1$
    CTabItem ifcDetailsItem = new CTabItem(detailsTabPane, SWT.NONE);
    ifcDetailsItem.setText(_resourceLoader.resource("ifc-details-group-label")); //$NON-NLS-1$
    detailsTabPane.setSelection(detailsItem);

    // Read-only text placed in the second tab; updateTextDetails writes the summary into it.
    _serviceDetails = new Text(detailsTabPane, SWT.MULTI | SWT.READ_ONLY);
    _serviceDetails.setBackground(ColorConstants.white);
    ifcDetailsItem.setControl(_serviceDetails);

    // Initialize browser.
    try {
      _browser = new Browser(detailsTabPane, SWT.BORDER);
      detailsItem.setControl(_browser);
    } catch (SWTError error) {
      // Only a missing-handle error is treated as "no embedded browser"; any other SWT error is
      // rethrown.
      if (error.code != SWT.ERROR_NO_HANDLES)
        throw error;

      // No browser support, show a message instead
      Label noBrowserSupportLabel = new Label(detailsTabPane, SWT.NONE);
      noBrowserSupportLabel.setText(_resourceLoader.resource("no-internal-browser-support")); //$NON-NLS-1$
      detailsItem.setControl(noBrowserSupportLabel);
    }

    // pick the first element, if there is one
    _serviceReferenceTable.select(0);
    if (_serviceReferenceTable.getItemCount() > 0) {
      Object tableItemData = _serviceReferenceTable.getItem(0).getData();
      assert (tableItemData instanceof ResolveReferenceInfo);
      ResolveReferenceInfo rri = (ResolveReferenceInfo)tableItemData;
      // Must run before getCurrentServicePotentialMatch, because it sets the matches table data
      // and selects the current match or the first row.
      updateMatchList(rri);

      // On first display the details show the selected candidate, whereas the reference table
      // listener shows the reference itself.
      Service s = getCurrentServicePotentialMatch();
      if (s != null) {
        updateDetailsSection(s);
        _matchButton.setEnabled(true);
      }

      if( rri.getCurrentMatch() != null ) {
        _unmatchButton.setEnabled(true);
      }
    }

    // put the focus on the matches list
    _matchesList.forceFocus();

    // Focus has already been placed on the matches list so the user can pick a candidate straight
    // away.
    return mainComposite;
  }
  
  /**
   * Creates the left table, with one row per ResolveReferenceInfo carrying that object as row
   * data, and its label and image.
   */
  private void buildServiceReferencePane(Composite parent) {
    _serviceReferenceTable = new Table(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.FULL_SELECTION);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    gd.grabExcessVerticalSpace = true;
    gd.verticalAlignment = SWT.FILL;
    gd.minimumHeight = 120;
    _serviceReferenceTable.setLayoutData(gd);
    _serviceReferenceTable.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        TableItem[] sels = _serviceReferenceTable.getSelection();
        // Only the first selected row is used; the table is created without multi-selection.
        if (sels != null && sels.length > 0) {
          Object data = sels[0].getData();
          assert (data instanceof ResolveReferenceInfo);
          ResolveReferenceInfo rri = (ResolveReferenceInfo)data;
          updateMatchList(rri);
          // Shows the reference's own details; the match button state follows whatever row
          // updateMatchList just selected.
          updateDetailsSection(rri.getReference());
          _unmatchButton.setEnabled(rri.getCurrentMatch() != null);
          _matchButton.setEnabled(getCurrentServicePotentialMatch() != null);
        }
      }
    });

    // iterate over the ref list and populate the table
    for (Iterator<ResolveReferenceInfo> it = _resolveReferenceInfo.iterator(); it.hasNext();) {
      ResolveReferenceInfo rri = it.next();
      TableItem ti = new TableItem(_serviceReferenceTable, SWT.NONE);
      ti.setData(rri);
      ti.setText(rri.getServiceReferenceLabel());
      ti.setImage(rri.getImage());
    }
  }
  
  /**
   * Rebuilds the candidate rows from the reference's sorted matches and stores the reference as
   * table data for later index lookups.
   */
  private void updateMatchList(ResolveReferenceInfo rri) {
    // clear out old list
    _matchesList.removeAll();

    SortedSet<Service> allMatches = rri.getSortedMatches();
    for (Iterator<Service> it = allMatches.iterator(); it.hasNext();) {
      Service s = it.next();
      // The confidence is kept both as the row's icon and as Integer row data for the hover
      // tooltip.
      int conf = rri.getMatchList().getConfidenceLevel(s).getValue();
      TableItem ti = new TableItem(_matchesList, SWT.NONE);
      ti.setText(s.getName());
      ti.setData(new Integer(conf));

      ti.setImage(getPercentageImage(conf));
    }

    // Set after the rows are added, so any later selection lookup resolves against this reference.
    _matchesList.setData(rri);

    // this widget does not allow multiple selection. Select the current match.
    if (allMatches.size() > 0) {
      if (rri.getCurrentMatch() != null) {
        for (int i = 0; i < _matchesList.getItemCount(); i++) {
          // Compares the row's service, not its displayed name, which two matches may share.
          if (rri.getServiceMatchAt(i) == rri.getCurrentMatch()) {
            _matchesList.select(i);
            // we only need to keep looping if multiple selections are allowed

            // so we can break here
            break;
          }
        }
      } else {
        // no current match, select the first entry
        _matchesList.select(0);
      }

    }

  }
  
  /**
   * Maps a 0–100 confidence to one of eight icons using cut points roughly midway between icon
   * levels. For example, 40 is below 43 and gets the 37 icon, 17 gets the 12 icon, and 93 or more
   * gets the 100 icon.
   */
  private Image getPercentageImage(int percentage) {
    assert (percentage >= 0 && percentage <= 100);

    if (percentage < 18)
      return AlCommonPlugin.Images.PERCENTAGE_12_ICON.getImage();
    else if (percentage < 31)
      return AlCommonPlugin.Images.PERCENTAGE_25_ICON.getImage();
    else if (percentage < 43)
      return AlCommonPlugin.Images.PERCENTAGE_37_ICON.getImage();
    else if (percentage < 56)
      return AlCommonPlugin.Images.PERCENTAGE_50_ICON.getImage();
    else if (percentage < 68)
      return AlCommonPlugin.Images.PERCENTAGE_62_ICON.getImage();
    else if (percentage < 81)
      return AlCommonPlugin.Images.PERCENTAGE_75_ICON.getImage();
    else if (percentage < 93)
      return AlCommonPlugin.Images.PERCENTAGE_87_ICON.getImage();
    else
      return AlCommonPlugin.Images.PERCENTAGE_100_ICON.getImage();
  }
  
  /**
   * Creates the right table; minimumHeight is set after setLayoutData but still applies, because
   * the same GridData object is attached.
   */
  private void buildMatchesPane(Composite parent) {
    _matchesList = new Table(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
        | SWT.FULL_SELECTION);

    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    gd.verticalAlignment = SWT.FILL;
    _matchesList.setLayoutData(gd);
    gd.minimumHeight = 120;

    _matchesList.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // A new candidate selection refreshes the details only when a service is selected, and the
        // match button is enabled only in that case.
        Service s = getCurrentServicePotentialMatch();
        if (s != null) {
          updateDetailsSection(s);
        }
        _matchButton.setEnabled(s != null);
      }
    });

    _matchesList.addMouseMoveListener(new MouseMoveListener() {
      public void mouseMove(MouseEvent e) {
        // getItem returns null over empty space below the rows, which clears the tooltip.
        TableItem ti = _matchesList.getItem(new Point(e.x, e.y));
        if (ti == null) {
          _matchesList.setToolTipText(null);
        } else {
          Object matchListData = ti.getData();
          assert (matchListData instanceof Integer);
          // The row's Integer confidence is passed as the argument of the localized tooltip
          // message.
          _matchesList.setToolTipText(_resourceLoader.resource(
              "conf-level-msg", matchListData));//$NON-NLS-1$
        }
      }
    });
  }
  
  /**
   * Resolves the selected row index against the ResolveReferenceInfo stored as table data; returns
   * null when no row is selected.
   */
  private Service getCurrentServicePotentialMatch() {
    if (_matchesList.getSelectionCount() > 0) {
      int selIndex = _matchesList.getSelectionIndex();
      Object matchListData = _matchesList.getData();
      assert (matchListData instanceof ResolveReferenceInfo);
      ResolveReferenceInfo rri = (ResolveReferenceInfo)matchListData;
      return rri.getServiceMatchAt(selIndex);
    } else
      return null; // no selection
  }

  /**
   * Accepts either a Service or a Reference; null shows the placeholder page and empties the text
   * tab.
   */
  private void updateDetailsSection(XmlObject selection) {
    if (selection != null) {
      if (_browser != null)
        updateBrowser(selection);
      updateTextDetails(selection);
    } else {
      if (_browser != null)
        _browser.setText(getNoDetailsAvailableText());
      _serviceDetails.setText("");
    }
  }
  
  /**
   * Finds the asset element anywhere under the selection's DOM node and reads its ID child as the
   * asset id. With an id, the browser loads the details URL built from it; without one, it shows
   * the placeholder page.
   */
  private void updateBrowser(XmlObject selection) {
    assert (selection != null);
    String assetId = null;
    Node assetNode = getAssetNode(selection.getDomNode());
    if (assetNode != null) {
      NodeList assetNodeList = assetNode.getChildNodes();
      for (int i = 0; i < assetNodeList.getLength(); i++) {
        Node attr = assetNodeList.item(i);
        if (attr.getNodeName().equalsIgnoreCase(ASSET_ID_ATTR)) {
          NodeList attrList = attr.getChildNodes();
          if (attrList != null && attrList.getLength() > 0) {
            assetId = attrList.item(0).getNodeValue();
            break;
          }
        }
      }
    }
    if (assetId != null) {
      try {
        // new Long throws NumberFormatException for a non-numeric id; the catch below reports it
        // in a dialog and in the log, like a URL failure.
        URL url = WebBrowserHandler.constructDetailsPaneURI(new Long(assetId));
        _browser.setUrl(url.toString());
      } catch (Exception x) {
        DialogService.showErrorDialog(x);
        LoggingService.logException(AlCommonPlugin.getDefault(), x);
      }
    } else {
      _browser.setText(getNoDetailsAvailableText());
    }
  }
  
  /**
   * Writes the text summary: a name line, an interface line, a bindings heading, then one doubly
   * indented line per binding URI. For example, a service with no interface and two bindings
   * yields four lines, with the interface shown as the localized "none" text.
   */
  private void updateTextDetails(XmlObject selection) {
    assert (selection != null);

    XmlOptions options = new XmlOptions();
    options.setSavePrettyPrint();
    options.setSavePrettyPrintIndent(4);

    Interface ifc = null;
    Binding[] bindings = null;
    String name = null;

    // Only Service and Reference selections are expected; anything else leaves name null and fails
    // the assertion below.
    if (selection instanceof Service) {
      ifc = ((Service) selection).getInterface();
      bindings = ((Service) selection).getBindingArray();
      name = ((Service) selection).getName();
    } else if( selection instanceof Reference ) {
      ifc = ((Reference) selection).getInterface();
      bindings = ((Reference) selection).getBindingArray();
      name = ((Reference) selection).getName();
    } else {
      // something is very wrong here if we got to this point
      assert( false ) :
      "Unexpected selection in reference matching wizard page: " + selection;
    }

    assert( name != null );

    // build the details string
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT_SPACES).append(
        _resourceLoader.resource("asset-name-label")).append(name) //$NON-NLS-1$
        .append(NL);

    // Default shown when there is no interface or it has no DOM node.
    String ifcLabel = _resourceLoader.resource("none-text"); //$NON-NLS-1$

    if (ifc != null && ifc.getDomNode() != null) {
      // A registered type definition matching the interface formats it; otherwise the interface
      // object's own string form is used.
      ModelTypeDefinition mtd = AlerEndpointConstants.SyncEndpointRegistry.getTypeManager().findMatchingType(ifc);
      if( mtd != null ) {
        // we have a type manager that can do the work for us. use it.
        StringWriter sw = new StringWriter();
        mtd.printSyncEntity(selection, ifc, new PrintWriter(sw), new String());
        ifcLabel = sw.toString();
      } else {
        // use default display of the interface if we need to
        ifcLabel = ifc.toString();
      }
    }

    sb.append(INDENT_SPACES).append(_resourceLoader.resource("ifc-label")) //$NON-NLS-1$
        .append(ifcLabel).append(NL);

    sb.append(INDENT_SPACES).append(_resourceLoader.resource("bindings-label")) //$NON-NLS-1$
        .append(NL);

    // A null binding array simply produces an empty bindings section under the heading.
    if (bindings != null) {
      for (Binding b : bindings) {
        sb.append(INDENT_SPACES).append(INDENT_SPACES).append(b.getUri())
            .append(NL);
      }
    }

    _serviceDetails.setText(sb.toString());
  }
  
  /**
   * Depth-first, pre-order search of the descendants of n, not n itself. Each child's name is
   * checked before its subtree, so the first match in document order wins; returns null if none is
   * found.
   */
  private Node getAssetNode(Node n) {
    NodeList nl = n.getChildNodes();
    if( nl != null ) {
      for( int i = 0; i < nl.getLength(); ++i ) {
        Node childNode = nl.item(i);
        if( childNode.getNodeName().equals(ASSET_NODE_NAME)) {
          return childNode;
        }
        Node foundNode = getAssetNode( childNode );
        if( foundNode != null ) {
          return foundNode;
        }
      }
    }
    return null;
  }
  
  /**
   * Sets the selected candidate as the current match of the selected reference, then refreshes
   * that reference's row text and image, which reflect the match. Needs a selection in both
   * tables, as the asserts state.
   */
  protected void matchSelected() {
    Service s = getCurrentServicePotentialMatch();
    assert (s != null);
    TableItem[] selTableItems = _serviceReferenceTable.getSelection();
    assert (selTableItems != null);
    assert (selTableItems.length > 0);
    Object tableItemData = selTableItems[0].getData();
    assert (tableItemData instanceof ResolveReferenceInfo);
    ResolveReferenceInfo rri = (ResolveReferenceInfo)tableItemData;
    rri.setCurrentMatch(s);
    // update main table
    selTableItems[0].setText(rri.getServiceReferenceLabel());
    selTableItems[0].setImage(rri.getImage());
    // refresh
    _serviceReferenceTable.redraw();
    _unmatchButton.setEnabled(true);
  }
  
  /**
   * Clears the selected reference's current match and refreshes its row. Nothing is reselected in
   * the matches list, which keeps its previous selection.
   */
  protected void unmatchSelected() {
    TableItem[] selTableItems = _serviceReferenceTable.getSelection();
    assert (selTableItems != null);
    assert (selTableItems.length > 0);
    Object tableItemData = selTableItems[0].getData();
    assert (tableItemData instanceof ResolveReferenceInfo);
    ResolveReferenceInfo rri = (ResolveReferenceInfo)tableItemData;
    rri.setCurrentMatch(null);
    // update main table
    selTableItems[0].setText(rri.getServiceReferenceLabel());
    selTableItems[0].setImage(rri.getImage());
    // refresh
    _serviceReferenceTable.redraw();
    _unmatchButton.setEnabled(false);
  }
  
  /**
   * Returns the caller's original list, with each entry's current match as set through this
   * widget.
   */
  public List<ResolveReferenceInfo> getServiceReferenceMatches() {
    return _resolveReferenceInfo;
  }

  /**
   * Wraps the localized "asset info unavailable" message in a minimal HTML page for the browser.
   * It is used when there is no selection or no asset id.
   */
  private String getNoDetailsAvailableText() {
    String text = _resourceLoader.resource("asset-info-unavailable-msg"); //$NON-NLS-1$

    return "<html xmlns=\"http://www.w3.org/TR/REC-html40\">\n" + //$NON-NLS-1$
           "<head>\n" + //$NON-NLS-1$
           "</head>\n" + //$NON-NLS-1$
           "<body>\n" + //$NON-NLS-1$
           text + "\n" + //$NON-NLS-1$
           "</body>" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
           "</html>" + "\n";
  }  
  
}
