/*
 * A jOOQ updatable record for one panel_image row, so store, refresh and delete act on that table.
 */
package org.a.a.a.b;

import org.a.a.a.PanelImage;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "panel_image".
 */
public class PanelImageRecord extends UpdatableRecordImpl<PanelImageRecord>
{
    public PanelImageRecord() { super(PanelImage.INSTANCE); }
}
