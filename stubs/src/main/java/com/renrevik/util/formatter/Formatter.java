// Stand-in for the maker's text formatting library (Formatter): only the members this plug-in calls.
package com.renrevik.util.formatter;

public final class Formatter
{
    private Formatter()
    {
    }

    /**
     * text with &amp; &lt; &gt; &quot; and &apos; escaped, for use as XML element content or
     * attribute value.
     */
    public static String formatForXML( String text )
    {
        final StringBuilder result = new StringBuilder( text.length() + 16 );

        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );

            switch ( c )
            {
                case '&':
                    result.append( "&amp;" );
                    break;
                case '<':
                    result.append( "&lt;" );
                    break;
                case '>':
                    result.append( "&gt;" );
                    break;
                case '"':
                    result.append( "&quot;" );
                    break;
                case '\'':
                    result.append( "&apos;" );
                    break;
                default:
                    result.append( c );
            }
        }

        return result.toString();
    }
}
