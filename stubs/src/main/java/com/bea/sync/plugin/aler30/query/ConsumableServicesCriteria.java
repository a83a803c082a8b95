// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.query): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.query;

import com.bea.sync.repmodel.query.QueryCriteria;

/**
 * Matches only the assets that are services others can consume.
 */
public interface ConsumableServicesCriteria extends QueryCriteria
{
    public static class Factory
    {
        private Factory()
        {
        }

        public static ConsumableServicesCriteria newInstance()
        {
            return new Consumable();
        }
    }

    static class Consumable implements ConsumableServicesCriteria
    {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString()
        {
            return "consumable services";
        }
    }
}
