package com.bea.al.common.views.aler.dnd;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AssetEntityTransferInfo implements Serializable
{
    /**
     * Must stay unchanged so that data serialized earlier can still be read.
     */
    private static final long serialVersionUID = 3493088260448121607L;

    /**
     * Name of the repository.
     */
    private String _repositoryName;
    
    /**
     * Id of the asset entity.
     */
    private Long _assetId;
    
    /**
     * Constructor.  
     * 
     * @param name the name of the repository that contains the requested asset entry
     * @param assetId The ID of the requested asset entry.
     */
    public AssetEntityTransferInfo(String name, long assetId)
    {               
        // A null name is rejected here.
        if (name == null)
        	throw new IllegalArgumentException("Repository name cannot be null");
        
        _repositoryName = name;
        // Stored boxed so that it can be written and read as an object.
        _assetId = new Long(assetId);
    }
   
    public Long getAssetId()
    {    	
        return _assetId;
    }
    
    public String getRepositoryName()
    {    	
        return _repositoryName;
    }
 
    /**
     * Fields are written as two objects in a fixed order; readObject must read them back in
     * exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(_repositoryName);
        out.writeObject(_assetId);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        _repositoryName = (String) in.readObject();
        _assetId = (Long) in.readObject();
    } 
}
