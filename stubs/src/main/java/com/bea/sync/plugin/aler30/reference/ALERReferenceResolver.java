// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.reference): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.reference;

import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.SyncModel;
import com.bea.sync.model.reference.ConfidenceLevel;
import com.bea.sync.model.reference.MatchResults;
import com.bea.sync.model.types.ModelTypeDefinition;
import com.bea.sync.model.types.TypeManager;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.xmlns.sync.x30.AquaLogicExtension;
import com.bea.xmlns.sync.x30.AssetInfo;

import java.util.List;
import java.util.Locale;

import org.apache.xmlbeans.XmlException;
import org.osoa.xmlns.sca.x10.CompositeDocument;
import org.osoa.xmlns.sca.x10.Interface;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

/**
 * Finds the repository services that could satisfy an SCA reference of a model. The repository gives
 * its consumable services (the services of one composite, each with the sync extension naming its
 * asset); each is rated:
 * 100 when the reference already targets it, 90 for the same interface, 60 for an interface of the same
 * kind and simple name, 40 for the same simple name in another kind, 50 when the names agree (ignoring
 * case and a "Ref"/"Reference"/"Service" ending), 25 when one name contains the other. Services rated 0
 * are left out.
 */
public class ALERReferenceResolver
{
    private final ALER30Endpoint _endpoint;
    private final TypeManager _typeManager;

    /**
     * @param model the model whose references are resolved
     * @param typeManager tells the kinds of interfaces apart
     */
    public ALERReferenceResolver( ALER30Endpoint endpoint, SyncModel model, TypeManager typeManager )
    {
        _endpoint = endpoint;
        _typeManager = typeManager;
    }

    public MatchResults<Service> findMatchingServices( Reference reference )
        throws RepositoryException, InternalFailureException, ConnectionException
    {
        String candidates = (String) _endpoint.call( "syncGetServiceCandidates" );
        Service[] services;
        try
        {
            services = CompositeDocument.Factory.parse( candidates ).getComposite().getServiceArray();
        }
        catch ( XmlException e )
        {
            throw new InternalFailureException( "The repository sent unreadable services", e );
        }
        MatchResults<Service> results = new MatchResults<Service>();
        for ( Service service : services )
        {
            int confidence = rate( reference, service );
            if ( confidence > 0 )
            {
                results.add( service, new ConfidenceLevel( confidence ) );
            }
        }
        return results;
    }

    private int rate( Reference reference, Service service )
    {
        AquaLogicExtension extension = SyncModel.Extension.getExtension( service );
        AssetInfo info = extension == null ? null : extension.getAssetInfo();
        List<?> targets = reference.getTarget();
        if ( info != null && targets != null )
        {
            String target = info.getNamespace() == null ? info.getName() : info.getNamespace() + "/" + info.getName();
            if ( targets.contains( target ) )
            {
                return 100;
            }
        }

        int confidence = 0;
        Interface referenceInterface = reference.getInterface();
        Interface serviceInterface = service.getInterface();
        ModelTypeDefinition referenceType = referenceInterface == null ? null : _typeManager.findMatchingType( referenceInterface );
        ModelTypeDefinition serviceType = serviceInterface == null ? null : _typeManager.findMatchingType( serviceInterface );
        if ( referenceType != null && serviceType != null )
        {
            String referenceName = referenceType.getInterfaceName( referenceInterface );
            boolean sameSimpleName = referenceType.getSimpleInterfaceName( referenceInterface ).equalsIgnoreCase(
                serviceType.getSimpleInterfaceName( serviceInterface ) );
            if ( referenceType == serviceType && !referenceName.isEmpty()
                && referenceName.equals( serviceType.getInterfaceName( serviceInterface ) ) )
            {
                confidence = 90;
            }
            else if ( sameSimpleName )
            {
                confidence = referenceType == serviceType ? 60 : 40;
            }
        }

        String referenceStem = stem( reference.getName() );
        String serviceStem = stem( service.getName() );
        if ( !referenceStem.isEmpty() && !serviceStem.isEmpty() )
        {
            if ( referenceStem.equals( serviceStem ) )
            {
                confidence = Math.max( confidence, 50 );
            }
            else if ( referenceStem.contains( serviceStem ) || serviceStem.contains( referenceStem ) )
            {
                confidence = Math.max( confidence, 25 );
            }
        }
        return confidence;
    }

    private static String stem( String name )
    {
        String s = name == null ? "" : name.toLowerCase( Locale.ROOT ).replaceAll( "[^a-z0-9]", "" );
        for ( String ending : new String[] { "reference", "ref", "service" } )
        {
            if ( s.endsWith( ending ) && s.length() > ending.length() )
            {
                return s.substring( 0, s.length() - ending.length() );
            }
        }
        return s;
    }
}
