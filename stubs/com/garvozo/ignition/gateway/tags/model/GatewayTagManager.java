/* Stand-in of the gateway host: the gateway's tags, with change subscriptions. */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.function.Consumer;

public interface GatewayTagManager extends TagManager {

    /** Calls the listener with the new value each time the tag's value changes. */
    void subscribe(TagPath path, Consumer<QualifiedValue> listener);

    void unsubscribe(TagPath path, Consumer<QualifiedValue> listener);
}
