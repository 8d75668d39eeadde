/*
 * jOOQ definition of the panel_image table: integer id, with the panel image link and file name as
 * text. One shared INSTANCE serves ordinary use; aliased builds copies that keep this table as
 * their source, and every copy returns Keys.PANEL_IMAGE_KEY as its primary key.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.PanelImageRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class PanelImage extends TableImpl<PanelImageRecord>
{
    public static final PanelImage INSTANCE = new PanelImage();

    public final TableField<PanelImageRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<PanelImageRecord, String>    PANEL_IMAGE_LINK = createField("panel_image_link", SQLDataType.CLOB, this, "");
    /**
     * Like every String column in the other tables, these two are CLOB, so no length limit is
     * declared here.
     */
    public final TableField<PanelImageRecord, String>    PANEL_IMAGE_FILE_NAME = createField("panel_image_file_name", SQLDataType.CLOB, this, "");

    public PanelImage() { this("panel_image", null); }

    private PanelImage(String alias, Table<PanelImageRecord> aliased) { this(alias, aliased, null); }

    private PanelImage(String alias, Table<PanelImageRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Returns raw Table; the PanelImage type is lost unless aliased is called directly.
     */
    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<PanelImageRecord> getRecordType() { return PanelImageRecord.class; }

    public PanelImage aliased(String alias) { return new PanelImage(alias, this); }

    @Override
    public UniqueKey<PanelImageRecord> getPrimaryKey() { return Keys.PANEL_IMAGE_KEY; }
}
