// Stand-in for the maker's sync API (com.bea.sync.repmodel.service): only the members this plug-in calls.
package com.bea.sync.repmodel.service;

import com.bea.sync.exception.InternalFailureException;

import java.util.List;

/**
 * Finds the public services of some assets.
 */
public interface ServiceFinder
{
    List<PublicService> getPublicServices() throws InternalFailureException;
}
