/* Stand-in of the gateway host: a titled group of record fields. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Category {

    public final String key;
    final int order;
    public final List<StringField> fields = new ArrayList<>();

    public Category(String key, int order) {
        this.key = key;
        this.order = order;
    }

    public Category include(StringField... included) {
        fields.addAll(Arrays.asList(included));
        return this;
    }
}
