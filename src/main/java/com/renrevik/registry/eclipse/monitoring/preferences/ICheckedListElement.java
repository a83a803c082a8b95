package com.renrevik.registry.eclipse.monitoring.preferences;

/**
 * Marker for the elements of a RenrevikCheckboxViewer model that is used in radio mode, where
 * loadModel() must return an array of this type.
 */
public interface ICheckedListElement
{
}
