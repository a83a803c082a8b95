package com.bea.al.common.views.aler.preferences;

/**
 * Declares no members, so it carries no state or behaviour.
 */
class AlerPreferences$1 {
}
