package com.bea.al.common.test.connect;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.preferences.AquaLogicSuitePreferenceInitializer;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.util.EncryptUtil;
import com.bea.al.common.views.aler.browser.AlerResultsColumns;

/** Both preference initializers set their defaults in a new workspace. */
@RunWith(InEclipse.class)
public class PreferenceDefaultsTest
{
    @Test
    public void initializersSetTheDefaults()
    {
        // Only the default scope is read, so values set in the instance scope cannot hide a
        // missing default.
        IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode("com.bea.al.common");
        assertEquals(EncryptUtil.encrypt("http://"), defaults.get("aler.connection.url", null));
        assertEquals("", defaults.get("aler.connection.user", null));
        assertEquals("", defaults.get("aler.connection.password", null));
        // The fallback 0 differs from the expected -1, so a key that was never set fails the
        // check.
        assertEquals(-1, defaults.getLong("aler.project.default", 0));
        assertEquals("false", defaults.get("aler.usage.detection", null));
        assertEquals("", defaults.get("aler.namespace", null));
        assertEquals("", defaults.get("aler.download.download-folder", null));
        assertEquals("false", defaults.get("aler.download.subscribe", null));
        assertEquals("", defaults.get("aler.download.artifact-types", null));
        assertEquals("true", defaults.get("aler.download.dependency-graph", null));
        assertEquals("", defaults.get("aler.scm.name", null));

        List<String> columns = AlerResultsColumns.getAllColumnLabels();
        // For example, columns A and B give "A;B;".
        assertEquals(String.join(";", columns) + ";", defaults.get(AquaLogicSuitePreferenceInitializer.ALER_RESULT_SHOWN_COLUMNS, null));
    }
}
