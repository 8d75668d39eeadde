package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.SchemaVersionRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

/**
 * Table "schema_version". It has no ID column, so its key is built on VERSION.
 */
public class SchemaVersion extends TableImpl<SchemaVersionRecord>
{
    public static final SchemaVersion INSTANCE = new SchemaVersion();

    /**
     * Unlike the other tables' columns, most columns here are built with .nullable(false) chained onto
     * the base type.
     */
    public final TableField<SchemaVersionRecord, Integer>   VERSION_RANK = createField("version_rank", SQLDataType.INTEGER.nullable(false), this, "");
    public final TableField<SchemaVersionRecord, Integer>   INSTALLED_RANK = createField("installed_rank", SQLDataType.INTEGER.nullable(false), this, "");
    /**
     * Text columns here start from SQLDataType.VARCHAR with length(...), while every String column in the other tables
     * uses SQLDataType.CLOB.
     */
    public final TableField<SchemaVersionRecord, String>    VERSION = createField("version", SQLDataType.VARCHAR.length(50).nullable(false), this, "");
    public final TableField<SchemaVersionRecord, String>    DESCRIPTION = createField("description", SQLDataType.VARCHAR.length(200).nullable(false), this, "");
    public final TableField<SchemaVersionRecord, String>    TYPE = createField("type", SQLDataType.VARCHAR.length(20).nullable(false), this, "");
    public final TableField<SchemaVersionRecord, String>    SCRIPT = createField("script", SQLDataType.VARCHAR.length(1000).nullable(false), this, "");
    /**
     * CHECKSUM is the only column in this table built without .nullable(false).
     */
    public final TableField<SchemaVersionRecord, Integer>   CHECKSUM = createField("checksum", SQLDataType.INTEGER, this, "");
    public final TableField<SchemaVersionRecord, String>    INSTALLED_BY = createField("installed_by", SQLDataType.VARCHAR.length(100).nullable(false), this, "");
    /**
     * INSTALLED_ON is a String column, and it is the only column here built with .defaulted(true).
     */
    public final TableField<SchemaVersionRecord, String>    INSTALLED_ON = createField("installed_on", SQLDataType.CLOB.nullable(false).defaulted(true), this, "");
    public final TableField<SchemaVersionRecord, Integer>   EXECUTION_TIME = createField("execution_time", SQLDataType.INTEGER.nullable(false), this, "");
    public final TableField<SchemaVersionRecord, Boolean>   SUCCESS = createField("success", SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public SchemaVersion() { this("schema_version", null); }

    private SchemaVersion(String alias, Table<SchemaVersionRecord> aliased) { this(alias, aliased, null); }

    private SchemaVersion(String alias, Table<SchemaVersionRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the SchemaVersion type.
     */
    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<SchemaVersionRecord> getRecordType() { return SchemaVersionRecord.class; }

    /**
     * Returns a new aliased instance that refers back to this one; this one is unchanged.
     */
    public SchemaVersion aliased(String alias) { return new SchemaVersion(alias, this); }

    @Override
    public UniqueKey<SchemaVersionRecord> getPrimaryKey() { return Keys.SCHEMA_VERSION_KEY; }
}
