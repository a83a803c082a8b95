package com.renrevik.registry.eclipse.monitoring.builder;

import java.util.List;

/**
 * Interface which defines the methods used by projects to communicate with the builder class.
 * The interface is needed so dependencies between actual build classes are not needed.
 */
public interface IBackgroundBuilder {
    
    /**
     * Method used to begin processing a project. Responsible for starting a new build job and
     * cancelling any existing build job in place.
     * @param pBuildJob
     */
    public void processProject(AbstractBuildJob pBuildJob);
    
    
    /**
     * Method that returns a pointer to the current build queue.
     * @return Returns the current pointer to the actual build queue.
     */
    public List getBuildQueue();
    
    
    /**
     * Methods returns the current build job thread, if there is one. If not the return value will be
     * null.
     * @return Returns the current build job thread. Returns null if there is not a current build job.
     */
    public Thread getBuildThread();
    
    public boolean isMonitoring();

    
    public boolean isBuilding(); 
    
    public void shutdown();
    
    /**
     * Shared cache, so a JAR referenced by several projects is hashed once until its modification
     * time changes.
     */
    public HashCache getHashCache();
}
