/*
 * Keeps the list of result-browser column labels to show as a single preference string in the
 * plugin's preference store. The default is every label from AlerResultsColumns. Reads split the
 * string on ';' and writes join the labels with a ';' after each. A write also saves the store to
 * disk when the store supports it. getInstance lazily builds one shared instance, while the public
 * constructor still lets the platform create its own.
 */
package com.bea.al.common.preferences;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.browser.AlerResultsColumns;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

public class AquaLogicSuitePreferenceInitializer
 extends AbstractPreferenceInitializer
{
    public static final String ALER_RESULT_SHOWN_COLUMNS
     = "alerResultShownColumns";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AquaLogicSuitePreferenceInitializer _instance;

    public AquaLogicSuitePreferenceInitializer()
    {
        // Nothing to do
    }
    
    public static AquaLogicSuitePreferenceInitializer getInstance()
    {
        if (_instance == null) {
            _instance = new AquaLogicSuitePreferenceInitializer();
        }
        return _instance;
    }
    
    /**
     * Only the default is set, not a value, so getString returns every label until
     * setShownColumnLabels stores a value.
     */
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = getPreferenceStore();
        List<String> cols = AlerResultsColumns.getAllColumnLabels();
        store.setDefault(ALER_RESULT_SHOWN_COLUMNS, getAsString(cols));
    }

    public List<String> getShownColumnLabels()
    {
        IPreferenceStore store = getPreferenceStore();
        String colString = store.getString(ALER_RESULT_SHOWN_COLUMNS);
        // An empty string, for example from storing an empty list, falls back to all columns
        // rather than showing none.
        if ((colString == null) || (colString.length() == 0)) {
            return AlerResultsColumns.getAllColumnLabels();
        }
        // For example, "A;B;" becomes [A, B].
        return getAsList(colString);
    }
    
    public void setShownColumnLabels(List<String> l)
    {
        IPreferenceStore store = getPreferenceStore();
        store.setValue(ALER_RESULT_SHOWN_COLUMNS,getAsString(l));
        
        // The save happens only when the value actually changed and the store can persist. A
        // failed save is logged as a warning, and the new value stays in memory.
        if ( store.needsSaving() && store instanceof IPersistentPreferenceStore )
        {
            IPersistentPreferenceStore persistentStore
             = (IPersistentPreferenceStore)store;
            try
            {
                persistentStore.save();
            }
            catch (IOException e)
            {
                LoggingService.logWarning( AlCommonPlugin.getDefault(),
                 e.getMessage() );
            }
        }
    }

    public IPreferenceStore getPreferenceStore()
    {
        return AlCommonPlugin.getDefault().getPreferenceStore();
    }
    
    /**
     * Each label gets a trailing ';', so [A, B] becomes "A;B;" and an empty list becomes "".
     */
    private String getAsString(List<String> l)
    {
        StringBuffer buf = new StringBuffer();
        for (String s:l) {
            buf.append(s).append(";");
        }
        return buf.toString();
    }
    
    private List<String> getAsList(String s)
    {
        // StringTokenizer drops empty tokens, so "A;;B;" gives [A, B] and a trailing ';' adds no
        // entry.
        StringTokenizer st = new StringTokenizer(s,";");
        List<String> l = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        return l;
    }

}
