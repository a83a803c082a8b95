// Stand-in for the maker's IDE utility library (YesNoToggleValue): only the members this plug-in calls.
package com.bea.workshop.common.ui.dialogs;

/**
 * State of the check box of a suppressible dialog: YES is checked.
 */
public enum YesNoToggleValue
{
    YES,
    NO
}
