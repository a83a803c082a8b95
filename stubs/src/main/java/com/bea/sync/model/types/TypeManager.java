// Stand-in for the maker's sync API (com.bea.sync.model.types): only the members this plug-in calls.
package com.bea.sync.model.types;

import java.io.PrintWriter;

import org.apache.xmlbeans.XmlObject;
import org.osoa.xmlns.sca.x10.Interface;
import org.osoa.xmlns.sca.x10.JavaInterface;
import org.osoa.xmlns.sca.x10.WSDLPortType;

/**
 * Knows the kinds of SCA interfaces: Java interfaces (interface.java) and WSDL port types
 * (interface.wsdl).
 */
public class TypeManager
{
    private final ModelTypeDefinition _java = new JavaInterfaceDefinition();
    private final ModelTypeDefinition _wsdl = new WsdlPortTypeDefinition();

    /**
     * The definition of the interface's kind, or null for a kind this manager does not know.
     */
    public ModelTypeDefinition findMatchingType( Interface ifc )
    {
        if ( ifc instanceof JavaInterface )
        {
            return _java;
        }
        if ( ifc instanceof WSDLPortType )
        {
            return _wsdl;
        }
        return null;
    }

    private static class JavaInterfaceDefinition implements ModelTypeDefinition
    {
        public void printSyncEntity( XmlObject entity, Interface ifc, PrintWriter out, String indent )
        {
            out.print( indent + "Java interface " + getInterfaceName( ifc ) );
            out.flush();
        }

        public String getInterfaceName( Interface ifc )
        {
            String name = ( (JavaInterface) ifc ).getInterface();
            return name == null ? "" : name.trim();
        }

        public String getSimpleInterfaceName( Interface ifc )
        {
            String name = getInterfaceName( ifc );
            return name.substring( name.lastIndexOf( '.' ) + 1 );
        }
    }

    /**
     * A WSDL port type is named "namespace#wsdl.interface(portType)".
     */
    private static class WsdlPortTypeDefinition implements ModelTypeDefinition
    {
        private static final String MARK = "#wsdl.interface(";

        public void printSyncEntity( XmlObject entity, Interface ifc, PrintWriter out, String indent )
        {
            String name = getInterfaceName( ifc );
            int mark = name.indexOf( MARK );
            out.print( indent + "WSDL port type " + getSimpleInterfaceName( ifc )
                + ( mark > 0 ? " (namespace " + name.substring( 0, mark ) + ")" : "" ) );
            out.flush();
        }

        public String getInterfaceName( Interface ifc )
        {
            String name = ( (WSDLPortType) ifc ).getInterface();
            return name == null ? "" : name.trim();
        }

        public String getSimpleInterfaceName( Interface ifc )
        {
            String name = getInterfaceName( ifc );
            int mark = name.indexOf( MARK );
            if ( mark >= 0 )
            {
                int end = name.indexOf( ')', mark );
                return name.substring( mark + MARK.length(), end < 0 ? name.length() : end );
            }
            return name.substring( name.lastIndexOf( '#' ) + 1 );
        }
    }
}
