/* Stand-in of the gateway host: the registry of expression functions and their categories. */
package com.garvozo.ignition.common.expressions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExpressionFunctionManager {

    private final Set<String> categories = new LinkedHashSet<>();
    private final Map<String, ExpressionFunction> functions = new ConcurrentHashMap<>();

    public Collection<String> getCategories() {
        return categories;
    }

    public void addFunction(String name, String category, ExpressionFunction function) {
        if (!categories.contains(category)) {
            throw new IllegalArgumentException("Unknown function category: " + category);
        }
        functions.put(name, function);
    }

    /** Calls the function registered under name with the given argument values. */
    public Object call(String name, Object... args) throws Exception {
        ExpressionFunction function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("Unknown function: " + name);
        }
        return function.execute(args);
    }
}
