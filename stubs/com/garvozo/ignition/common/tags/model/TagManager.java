/* Stand-in of the gateway host: reads and writes tags. */
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface TagManager {

    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext security);

    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> values, SecurityContext security);
}
