// Stand-in for the maker's sync API (com.bea.sync.model): only the members this plug-in calls.
package com.bea.sync.model;

/**
 * The product (and its version) a model was made with.
 */
public class ProductInfo
{
    private final String _product;
    private final String _version;

    public ProductInfo( String product, String version )
    {
        _product = product;
        _version = version;
    }

    public String getProduct()
    {
        return _product;
    }

    public String getVersion()
    {
        return _version;
    }
}
