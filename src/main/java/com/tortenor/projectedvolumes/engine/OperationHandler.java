package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.Operation;

import java.util.List;

/**
 * Contract for each operation type (M/I projected EOD, net daily differential, ...).
 * Every handler receives the SAME Operation; it pulls only the parameters it needs.
 */
public interface OperationHandler {

    /** Run once: read input tags, compute, write discrete output tags. */
    void execute(Operation op) throws Exception;

    /**
     * Tag paths this handler's result DEPENDS ON (the top-level upstream tags
     * whose change should trigger the op, e.g. projTodayTagPath). Used to
     * register tag-change subscriptions. Return an empty list if the type is
     * not event-driven.
     */
    List<String> getSubscribedTagPaths(Operation op);
}
