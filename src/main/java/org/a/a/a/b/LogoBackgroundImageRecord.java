/*
 * A jOOQ updatable record for one logo_background_image row, so store, refresh and delete act on
 * that table's rows.
 */
package org.a.a.a.b;

import org.a.a.a.LogoBackgroundImage;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "logo_background_image".
 */
public class LogoBackgroundImageRecord extends UpdatableRecordImpl<LogoBackgroundImageRecord>
{
    public LogoBackgroundImageRecord() { super(LogoBackgroundImage.INSTANCE); }
}
