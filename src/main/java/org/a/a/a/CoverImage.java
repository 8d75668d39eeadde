/*
 * jOOQ definition of the cover_image table: an integer id with two link and file-name pairs, one
 * for a default image and one for a tablet image. The singleton is built through the public no-arg
 * constructor; aliased copies point back to their source table and create their own column fields.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.CoverImageRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class CoverImage extends TableImpl<CoverImageRecord>
{
    public static final CoverImage INSTANCE = new CoverImage();

    public final TableField<CoverImageRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<CoverImageRecord, String>    IMAGE_LINK = createField("image_link", SQLDataType.CLOB, this, "");
    public final TableField<CoverImageRecord, String>    FILE_NAME = createField("file_name", SQLDataType.CLOB, this, "");
    public final TableField<CoverImageRecord, String>    TABLET_IMAGE_LINK = createField("tablet_image_link", SQLDataType.CLOB, this, "");
    public final TableField<CoverImageRecord, String>    TABLET_FILE_NAME = createField("tablet_file_name", SQLDataType.CLOB, this, "");

    public CoverImage() { this("cover_image", null); }

    private CoverImage(String alias, Table<CoverImageRecord> aliased) { this(alias, aliased, null); }

    private CoverImage(String alias, Table<CoverImageRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * as returns the raw Table type; call aliased instead to keep the CoverImage type and reach
     * its column fields.
     */
    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<CoverImageRecord> getRecordType() { return CoverImageRecord.class; }

    public CoverImage aliased(String alias) { return new CoverImage(alias, this); }

    /**
     * Returns the key built on INSTANCE.ID, so an alias reports the same key object as the
     * unaliased table.
     */
    @Override
    public UniqueKey<CoverImageRecord> getPrimaryKey() { return Keys.COVER_IMAGE_KEY; }
}
