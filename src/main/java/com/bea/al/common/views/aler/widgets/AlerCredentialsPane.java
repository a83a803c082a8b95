/*
 * Edits a working copy of the stored repository connection (URL, user, password) and lets the user
 * test it. The constructor copies the current preference values into a fresh configuration, and
 * getComposite builds the fields. Each field's modify listener writes the edit through untested()
 * and then runs validate(), which reports a status to the solicitor and toggles the test button.
 * The test button runs an operation in the solicitor's runnable context that passes the working
 * copy to AlerPreferences and reports success or failure back to the solicitor. getComposite must
 * run before resetToCurrent or any edit, because both use the widgets it creates.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.ui.dialog.StatusDialog;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AlerCredentialsPane {

    private static final ResourceLoader      _resourceLoader         = new ResourceLoader(AlerCredentialsPane.class);

    private Button                           _testConnectionButton;

    private static final int                 FIELD_WIDTH             = 260;

    /**
     * Null when the fields passed the last validate() run; otherwise the first error that
     * validate() found.
     */
    private IStatus                          _currentStatus;

    /**
     * The working copy. untested() replaces it after a successful test and resetToCurrent()
     * replaces it too, so getConnectionConfiguration() returns whichever object is current at the
     * time of the call.
     */
    private AlerConnectionConfiguration      _newConnection;

    private final IAlerCredentialSolicitor   _credentialSolcitor;

    private Text                             host;

    private Text                             user;

    private Text                             password;

    public AlerCredentialsPane(IAlerCredentialSolicitor solicitor) {
        // Every listener calls back into the solicitor, so a null one is refused up front.
        if (solicitor == null)
            throw new IllegalArgumentException("The solicitor cannot be null");

        _credentialSolcitor = solicitor;
        // Only the three values are copied, not the preference object itself, so edits never
        // change the stored configuration directly.
        AlerConnectionConfiguration curConnection = AlerPreferences.get().getConnectionConfiguration();
        _newConnection = new AlerConnectionConfiguration();
        _newConnection.setUrl(curConnection.getUrl());
        _newConnection.setPassword(curConnection.getPassword());
        _newConnection.setUser(curConnection.getUser());
    }

    public AlerConnectionConfiguration getConnectionConfiguration() {
        return _newConnection;
    }

    public Composite getComposite(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);

        // The single-column outer layout stacks the credential group, the test prompt label and
        // the test button.
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 12;
        mainComposite.setLayout(gl);

        Group credGroup = new Group(mainComposite, SWT.NONE);
        credGroup.setText(_resourceLoader.resource("credentials-group-label"));
        // The two-column layout pairs each prompt label with its field.
        gl = new GridLayout(2, false);
        gl.verticalSpacing = 12;
        credGroup.setLayout(gl);

        // Server
        Label l = new Label(credGroup, SWT.NONE);
        l.setText(_resourceLoader.resource("sever-prompt"));
        GridData gd = new GridData();
        l.setLayoutData(gd);

        host = new Text(credGroup, SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        host.setLayoutData(gd);
        String hostVal = _newConnection.getUrl();
        if (hostVal == null) {
            hostVal = "";
        }
        // The text is set before the listener is attached, so this initial fill does not run
        // validate(). validate() would use _testConnectionButton, which is only created further
        // down.
        host.setText(hostVal);
        host.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // untested() runs before setUrl, so an edit made after a successful test goes into
                // a fresh copy and the tested connection is left unchanged.
                untested().setUrl(host.getText());
                validate();
            }

        });
        // example repository location
        l = new Label(credGroup, SWT.NONE);
        // The label created just above is a blank cell for the left column, so this example text
        // sits in the right column under the host field.
        l = new Label(credGroup, SWT.NONE);
        l.setText(_resourceLoader.resource("example-repository-url"));
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        l.setLayoutData(gd);

        // User
        l = new Label(credGroup, SWT.NONE);
        l.setText(_resourceLoader.resource("user-prompt"));
        gd = new GridData();
        l.setLayoutData(gd);

        user = new Text(credGroup, SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        user.setLayoutData(gd);
        String userVal = _newConnection.getUser();
        if (userVal == null) {
            userVal = "";
        }
        user.setText(userVal);
        user.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                untested().setUser(user.getText());
                validate();
            }

        });

        // Password
        l = new Label(credGroup, SWT.NONE);
        l.setText(_resourceLoader.resource("password-prompt"));
        gd = new GridData();
        l.setLayoutData(gd);

        // SWT.PASSWORD masks the typed characters.
        password = new Text(credGroup, SWT.PASSWORD | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        password.setLayoutData(gd);
        String passwordVal = _newConnection.getPassword();
        if (passwordVal == null) {
            passwordVal = "";
        }
        password.setText(passwordVal);
        password.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                untested().setPassword(password.getText());
                validate();
            }

        });

        // Test connection
        Label tcLabel = new Label(mainComposite, SWT.NONE);
        tcLabel.setText(_resourceLoader.resource("test-connection-prompt"));
        _testConnectionButton = new Button(mainComposite, SWT.PUSH);
        _testConnectionButton.setText(_resourceLoader.resource("test-connection-button-label"));
        gd = new GridData();
        _testConnectionButton.setLayoutData(gd);
        _testConnectionButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                // A one-element array lets the anonymous runnable report success back to this
                // method, because captured locals must be final.
                final boolean[] isTested = new boolean[1];
                isTested[0] = false;

                IRunnableContext rc = _credentialSolcitor.getRunnableContext();
                // The assert only runs when assertions are enabled; otherwise a null context fails
                // at rc.run.
                assert rc != null;

                IRunnableWithProgress runnable = new IRunnableWithProgress() {

                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        // IProgressMonitor.UNKNOWN gives an indeterminate progress bar.
                        monitor.beginTask(_resourceLoader.resource("testing-connection-msg"), IProgressMonitor.UNKNOWN);

                        try {
                            // Any exception from updating the preferences counts as a failed test.
                            // isTested stays false and the solicitor is told false.
                            AlerPreferences.get().updateConnectionConfiguration(_newConnection);
                            isTested[0] = true;
                            _credentialSolcitor.connectionTested(true);

                        } catch (Exception re) {
                            _credentialSolcitor.connectionTested(false);
                        }
                        // done() follows both the success and the caught-failure paths of the try.
                        monitor.done();
                    }
                };

                try {
                    // With fork false the runnable runs on the calling UI thread, and cancelable
                    // true lets the user cancel. Exceptions that escape the runnable are only
                    // logged.
                    rc.run(false, true, runnable);
                }
                catch (InvocationTargetException ite) {
                    LoggingService.logException(AlCommonPlugin.getDefault(), ite);
                }
                catch (InterruptedException ie) {
                    LoggingService.logException(AlCommonPlugin.getDefault(), ie);
                }

                // runnableComplete() is called whether or not rc.run threw.
                _credentialSolcitor.runnableComplete();

                // Disable the button once the connection has been tested successfully.
                _testConnectionButton.setEnabled(!isTested[0]);

            }
        });
        // The button starts enabled only when all three values are non-empty and the working copy
        // does not already report Connected.
        _testConnectionButton.setEnabled(isValid()
                && _newConnection.getConnectionStatus() != ConnectionStatus.Connected);
        return mainComposite;
    }

    /**
     * The configuration to edit: after a successful test, an edit starts a new, untested one and
     * closes the tested connection unless it has become the workspace default.
     */
    private AlerConnectionConfiguration untested() {
        // Only a connected working copy is replaced; an untested one is edited in place.
        if (_newConnection.getConnectionStatus() == ConnectionStatus.Connected) {
            // This is a reference comparison. If preferences now hold this very object as the
            // current configuration, it stays open.
            if (_newConnection != AlerPreferences.get().getConnectionConfiguration())
                AlerPreferences.get().closeAlerConnection(_newConnection);
            // The new copy carries the URL, user and password only. The caller then overwrites the
            // one field being edited. For example, typing in the user field after a successful
            // test closes the tested copy (unless it is the default), copies URL and password, and
            // then setUser applies the typed value.
            AlerConnectionConfiguration tested = _newConnection;
            _newConnection = new AlerConnectionConfiguration();
            _newConnection.setUrl(tested.getUrl());
            _newConnection.setUser(tested.getUser());
            _newConnection.setPassword(tested.getPassword());
        }
        return _newConnection;
    }

    private void validate() {

        _currentStatus = null;

        String host = _newConnection.getUrl();
        if (StringUtil.isEmpty(host)) {
            _currentStatus = StatusDialog.makeErrorStatus(_resourceLoader.resource("server-required-error-msg"));
        }
        else if (host.endsWith("/")) {
            _currentStatus = StatusDialog.makeErrorStatus(_resourceLoader
                    .resource("server-no-trailing-slash-error-msg"));
        }
        else {
            try {
                // The URL object is discarded; only its constructor's parse check matters.
                new URL(host);
            } catch (MalformedURLException mfe) {
                _currentStatus = StatusDialog.makeErrorStatus(_resourceLoader.resource("invalid-server-error-msg"));
            }

            // User and password are checked only after the URL has passed.
            if (_currentStatus == null) {
                if (StringUtil.isEmpty(_newConnection.getUser())) {
                    _currentStatus = StatusDialog.makeErrorStatus(_resourceLoader.resource("user-required-error-msg"));
                }
                else if (StringUtil.isEmpty(_newConnection.getPassword())) {
                    _currentStatus = StatusDialog.makeErrorStatus(_resourceLoader
                            .resource("password-required-error-msg"));
                }
            }
        }

        // Unlike the initial state in getComposite, this ignores connection status and enables
        // testing whenever the fields pass.
        _testConnectionButton.setEnabled(_currentStatus == null);
        // The solicitor receives null when everything is valid.
        _credentialSolcitor.statusUpdated(_currentStatus);
    }

    /**
     * Checks only that the values are non-empty. The trailing-slash and URL-syntax checks of
     * validate() are not applied, so this can return true while validate() reports an error.
     */
    public boolean isValid() {
        return !(StringUtil.isEmpty(_newConnection.getUrl()) || StringUtil.isEmpty(_newConnection.getUser()) || StringUtil
                .isEmpty(_newConnection.getPassword()));
    }

    public void resetToCurrent() {

        AlerConnectionConfiguration curConnection = AlerPreferences.get().getConnectionConfiguration();
        // The old working copy is dropped, and the fresh one starts empty until the field
        // listeners fill it.
        _newConnection = new AlerConnectionConfiguration();

        // setText fires the modify listeners, which fill the fresh configuration and revalidate.
        // SWT Text rejects null text, so a missing stored value shows as an empty field.
        host.setText(curConnection.getUrl() == null ? "" : curConnection.getUrl());
        // Each setText revalidates, so the solicitor may see interim errors, such as a missing
        // user, before the last field is filled.
        password.setText(curConnection.getPassword() == null ? "" : curConnection.getPassword());
        user.setText(curConnection.getUser() == null ? "" : curConnection.getUser());
    }
}
