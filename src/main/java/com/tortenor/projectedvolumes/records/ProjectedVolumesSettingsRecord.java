/*
 * Persistent settings record for the gateway's local store. META binds the class to the record
 * name ProjectedVolumesSettings, Id is its identity key, and two string fields hold a datasource
 * name and a table name. The typed getters and setters read and write those fields through the
 * base record's getString and setString. MAIN_CONFIG groups only the two string fields into one
 * category for the edit form, so Id is not part of that category. SettingsManager and the settings
 * page both reach the single row through META.
 */
package com.tortenor.projectedvolumes.records;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class ProjectedVolumesSettingsRecord extends PersistentRecord {

    public static final RecordMeta<ProjectedVolumesSettingsRecord> META =
            new RecordMeta<>(ProjectedVolumesSettingsRecord.class, "ProjectedVolumesSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField DatasourceName =
            new StringField(META, "DatasourceName");
    public static final StringField TableName =
            new StringField(META, "TableName");

    public static final Category MAIN_CONFIG = new Category(
            "ProjectedVolumesSettingsRecord.Category.MAIN_CONFIG", 1000
    ).include(DatasourceName, TableName);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getDatasourceName() {
        return getString(DatasourceName);
    }

    public void setDatasourceName(String v) {
        setString(DatasourceName, v);
    }

    public String getTableName() {
        return getString(TableName);
    }

    public void setTableName(String v) {
        setString(TableName, v);
    }
}
