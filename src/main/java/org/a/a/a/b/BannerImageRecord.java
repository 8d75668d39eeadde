/*
 * A jOOQ updatable record for one banner_image row, so store, refresh and delete act on that
 * table.
 */
package org.a.a.a.b;

import org.a.a.a.BannerImage;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "banner_image".
 */
public class BannerImageRecord extends UpdatableRecordImpl<BannerImageRecord>
{
    public BannerImageRecord() { super(BannerImage.INSTANCE); }
}
