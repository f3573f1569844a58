/* Stand-in of the gateway host: the gateway's services handed to a module. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.model.InMemoryTagManager;

public class GatewayContext {

    private final PersistenceInterface persistence = new PersistenceInterface();
    private final DatasourceManager datasources = new DatasourceManager();
    private final TagHistoryManager history = new TagHistoryManager();
    private final GatewayTagManager tags = new InMemoryTagManager(history);

    public PersistenceInterface getSchemaUpdater() {
        return persistence;
    }

    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    public DatasourceManager getDatasourceManager() {
        return datasources;
    }

    public GatewayTagManager getTagManager() {
        return tags;
    }

    public TagHistoryManager getTagHistoryManager() {
        return history;
    }
}
