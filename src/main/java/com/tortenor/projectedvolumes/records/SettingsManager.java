/*
 * Persistence wrapper that keeps exactly one settings row, keyed by ROW_ID, in the gateway's local
 * store. init must run first: it updates the schema for the record type and then makes sure the
 * row exists. Every getter and save call goes through ensureRow. ensureRow finds the row, or
 * creates and saves one with empty strings, so reads work even on a fresh install. Persistence
 * errors are logged and swallowed rather than thrown, so callers never see a failure.
 */
package com.tortenor.projectedvolumes.records;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin persistence wrapper for the module's single settings row (id = 1).
 */
public class SettingsManager {

    private static final Logger log =
            LoggerFactory.getLogger("ProjectedVolumes.Settings");

    public static final long ROW_ID = 1L;

    private final GatewayContext context;

    public SettingsManager(GatewayContext context) {
        this.context = context;
    }

    /**
     * The schema update must come before ensureRow, because find and createNew need the table. If
     * the update fails, the error is logged and ensureRow is still attempted.
     */
    public void init() {
        try {
            context.getSchemaUpdater().updatePersistentRecords(
                    new RecordMeta[]{ProjectedVolumesSettingsRecord.META});
        } catch (Exception e) {
            log.error("Failed to update settings schema", e);
        }
        ensureRow();
    }

    /**
     * Looks up the row on every call rather than caching it. If saving the new row fails, the
     * unsaved record is still returned, so getters read empty strings for that call and the next
     * call tries to create the row again.
     */
    private ProjectedVolumesSettingsRecord ensureRow() {
        ProjectedVolumesSettingsRecord rec = context.getPersistenceInterface().find(
                ProjectedVolumesSettingsRecord.META, ROW_ID);
        if (rec == null) {
            rec = context.getPersistenceInterface().createNew(ProjectedVolumesSettingsRecord.META);
            rec.setLong(ProjectedVolumesSettingsRecord.Id, ROW_ID);
            rec.setDatasourceName("");
            rec.setTableName("");
            try {
                context.getPersistenceInterface().save(rec);
            } catch (Exception e) {
                log.error("Failed to create settings row", e);
            }
        }
        return rec;
    }

    public String getDatasourceName() {
        ProjectedVolumesSettingsRecord rec = ensureRow();
        return rec != null ? rec.getDatasourceName() : "";
    }

    public String getTableName() {
        ProjectedVolumesSettingsRecord rec = ensureRow();
        return rec != null ? rec.getTableName() : "";
    }

    /**
     * Null arguments are stored as empty strings. A failed save is only logged, so
     * SettingsRoutes.saveSettings still proceeds and reports success on the settings part.
     */
    public void save(String datasourceName, String tableName) {
        ProjectedVolumesSettingsRecord rec = ensureRow();
        rec.setDatasourceName(datasourceName == null ? "" : datasourceName);
        rec.setTableName(tableName == null ? "" : tableName);
        try {
            context.getPersistenceInterface().save(rec);
        } catch (Exception e) {
            log.error("Failed to save settings", e);
        }
    }
}
