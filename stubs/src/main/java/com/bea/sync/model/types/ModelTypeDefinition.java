// Stand-in for the maker's sync API (com.bea.sync.model.types): only the members this plug-in calls.
package com.bea.sync.model.types;

import java.io.PrintWriter;

import org.apache.xmlbeans.XmlObject;
import org.osoa.xmlns.sca.x10.Interface;

/**
 * What the sync tooling knows about one kind of SCA interface (Java, WSDL).
 */
public interface ModelTypeDefinition
{
    /**
     * Writes the interface of an SCA element (service or reference) in words, e.g.
     * "Java interface com.acme.Orders".
     */
    void printSyncEntity( XmlObject entity, Interface ifc, PrintWriter out, String indent );

    /**
     * The full name of the interface: the Java class name, or the WSDL "namespace#wsdl.interface(name)".
     */
    String getInterfaceName( Interface ifc );

    /**
     * The name of the interface without its package or namespace.
     */
    String getSimpleInterfaceName( Interface ifc );
}
