/*
 * A jOOQ updatable record for one cover_image row, so store, refresh and delete act on that table.
 */
package org.a.a.a.b;

import org.a.a.a.CoverImage;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "cover_image".
 */
public class CoverImageRecord extends UpdatableRecordImpl<CoverImageRecord>
{
    public CoverImageRecord() { super(CoverImage.INSTANCE); }
}
