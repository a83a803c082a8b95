// Stand-in for the maker's sync API (com.bea.sync.api): only the members this plug-in calls.
package com.bea.sync.api;

/**
 * A connection point to a repository, made by EndpointRegistry.createEndpoint. Each kind of repository
 * has its own endpoint class.
 */
public interface Endpoint
{
}
