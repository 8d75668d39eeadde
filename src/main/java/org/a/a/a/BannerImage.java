/*
 * jOOQ table definition for banner_image: an integer id plus two text columns, one shared
 * singleton, and a way to make renamed copies. Column fields are instance fields, so each aliased
 * copy builds its own set bound to that copy, while the primary key always comes from Keys.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.BannerImageRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class BannerImage extends TableImpl<BannerImageRecord>
{
    public static final BannerImage INSTANCE = new BannerImage();

    public final TableField<BannerImageRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<BannerImageRecord, String>    BANNER_IMAGE_LINK = createField("banner_image_link", SQLDataType.CLOB, this, "");
    public final TableField<BannerImageRecord, String>    BANNER_IMAGE_FILE_NAME = createField("banner_image_file_name", SQLDataType.CLOB, this, "");

    public BannerImage() { this("banner_image", null); }

    private BannerImage(String alias, Table<BannerImageRecord> aliased) { this(alias, aliased, null); }

    /**
     * All constructors end here; parameters is null from both callers, and the schema is always
     * the AppConfig singleton.
     */
    private BannerImage(String alias, Table<BannerImageRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<BannerImageRecord> getRecordType() { return BannerImageRecord.class; }

    public BannerImage aliased(String alias) { return new BannerImage(alias, this); }

    @Override
    public UniqueKey<BannerImageRecord> getPrimaryKey() { return Keys.BANNER_IMAGE_KEY; }
}
