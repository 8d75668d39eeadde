/*
 * A jOOQ updatable record for one schema_version row, so store, refresh and delete act on that
 * table.
 */
package org.a.a.a.b;

import org.a.a.a.SchemaVersion;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "schema_version".
 */
public class SchemaVersionRecord extends UpdatableRecordImpl<SchemaVersionRecord>
{
    public SchemaVersionRecord() { super(SchemaVersion.INSTANCE); }
}
