/* Stand-in of the gateway host: the columns of a table to be created. */
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;

import java.util.ArrayList;

public class ColumnList extends ArrayList<Column> {
}
