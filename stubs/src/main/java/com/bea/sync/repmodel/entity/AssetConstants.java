// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

/**
 * The states of a repository asset.
 */
public final class AssetConstants
{
    private AssetConstants()
    {
    }

    public enum RegistrationStatus
    {
        UNSUBMITTED( "Unsubmitted" ),
        SUBMITTED( "Submitted" ),
        ACCEPTED( "Accepted" ),
        REGISTERED( "Registered" );

        private final String _displayName;

        private RegistrationStatus( String displayName )
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        /**
         * The status with this display name (case ignored), or null.
         */
        public static RegistrationStatus forDisplayName( String displayName )
        {
            for ( RegistrationStatus status : values() )
            {
                if ( status._displayName.equalsIgnoreCase( displayName ) )
                {
                    return status;
                }
            }
            return null;
        }

        @Override
        public String toString()
        {
            return _displayName;
        }
    }

    public enum ActiveStatus
    {
        ACTIVE( "Active" ),
        INACTIVE( "Inactive" ),
        RETIRED( "Retired" );

        private final String _displayName;

        private ActiveStatus( String displayName )
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        /**
         * The status with this display name (case ignored), or null.
         */
        public static ActiveStatus forDisplayName( String displayName )
        {
            for ( ActiveStatus status : values() )
            {
                if ( status._displayName.equalsIgnoreCase( displayName ) )
                {
                    return status;
                }
            }
            return null;
        }

        @Override
        public String toString()
        {
            return _displayName;
        }
    }
}
