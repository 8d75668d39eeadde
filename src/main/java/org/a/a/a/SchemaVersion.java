package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.SchemaVersionRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "schema_version". It has no ID column, so its key is built on VERSION.
 */
public class SchemaVersion extends du<SchemaVersionRecord>
{
    public static final SchemaVersion INSTANCE = new SchemaVersion();

    /**
     * Unlike the other tables' columns, most columns here are built with .a(false) chained onto
     * the base type.
     */
    public final hs<SchemaVersionRecord, Integer>   VERSION_RANK = a("version_rank", dg.m.a(false), this, "");
    public final hs<SchemaVersionRecord, Integer>   INSTALLED_RANK = a("installed_rank", dg.m.a(false), this, "");
    /**
     * Text columns here start from dg.a with c(...), while every String column in the other tables
     * uses dg.d.
     */
    public final hs<SchemaVersionRecord, String>    VERSION = a("version", dg.a.c(50).a(false), this, "");
    public final hs<SchemaVersionRecord, String>    DESCRIPTION = a("description", dg.a.c(200).a(false), this, "");
    public final hs<SchemaVersionRecord, String>    TYPE = a("type", dg.a.c(20).a(false), this, "");
    public final hs<SchemaVersionRecord, String>    SCRIPT = a("script", dg.a.c(1000).a(false), this, "");
    /**
     * CHECKSUM is the only column in this table built without .a(false).
     */
    public final hs<SchemaVersionRecord, Integer>   CHECKSUM = a("checksum", dg.m, this, "");
    public final hs<SchemaVersionRecord, String>    INSTALLED_BY = a("installed_by", dg.a.c(100).a(false), this, "");
    /**
     * INSTALLED_ON is a String column, and it is the only column here built with .b(true).
     */
    public final hs<SchemaVersionRecord, String>    INSTALLED_ON = a("installed_on", dg.d.a(false).b(true), this, "");
    public final hs<SchemaVersionRecord, Integer>   EXECUTION_TIME = a("execution_time", dg.m.a(false), this, "");
    public final hs<SchemaVersionRecord, Boolean>   SUCCESS = a("success", dg.i.a(false), this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public SchemaVersion() { this("schema_version", null); }

    private SchemaVersion(String alias, hr<SchemaVersionRecord> aliased) { this(alias, aliased, null); }

    private SchemaVersion(String alias, hr<SchemaVersionRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the SchemaVersion type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<SchemaVersionRecord> c() { return SchemaVersionRecord.class; }

    /**
     * Returns a new aliased instance that refers back to this one; this one is unchanged.
     */
    public SchemaVersion aliased(String alias) { return new SchemaVersion(alias, this); }

    @Override
    public hy<SchemaVersionRecord> e() { return Keys.SCHEMA_VERSION_KEY; }
}
