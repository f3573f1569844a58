/* Stand-in of the gateway host: the gateway's tags, in memory: a tag never written reads bad, a written value reads good, is kept by the historian and is passed to the tag's subscribers when it changes. */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class InMemoryTagManager implements GatewayTagManager {

    private final Map<String, QualifiedValue> values = new HashMap<>();
    private final Map<String, List<Consumer<QualifiedValue>>> listeners = new HashMap<>();
    private final TagHistoryManager history;

    public InMemoryTagManager(TagHistoryManager history) {
        this.history = history;
    }

    @Override
    public synchronized CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext security) {
        List<QualifiedValue> out = new ArrayList<>();
        for (TagPath p : paths) {
            out.add(values.getOrDefault(p.toString(), new QualifiedValue(null, QualityCode.Bad)));
        }
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> newValues, SecurityContext security) {
        List<QualityCode> out = new ArrayList<>();
        List<Runnable> notices = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < paths.size(); i++) {
                String key = paths.get(i).toString();
                QualifiedValue qv = new QualifiedValue(newValues.get(i), QualityCode.Good);
                QualifiedValue old = values.put(key, qv);
                history.storeSample(paths.get(i), qv.getValue(), System.currentTimeMillis());
                if (old == null || !old.getQuality().isGood() || !Objects.equals(old.getValue(), qv.getValue())) {
                    for (Consumer<QualifiedValue> l : listeners.getOrDefault(key, List.of())) {
                        notices.add(() -> l.accept(qv));
                    }
                }
                out.add(QualityCode.Good);
            }
        }
        notices.forEach(Runnable::run);
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public synchronized void subscribe(TagPath path, Consumer<QualifiedValue> listener) {
        listeners.computeIfAbsent(path.toString(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public synchronized void unsubscribe(TagPath path, Consumer<QualifiedValue> listener) {
        List<Consumer<QualifiedValue>> list = listeners.get(path.toString());
        if (list != null) {
            list.remove(listener);
        }
    }
}
