/*
 * jOOQ definition of the logo_background_image table: an integer id plus a link and a file name
 * for the image, both text. INSTANCE is the shared unaliased table; aliased produces renamed
 * copies that point back to their source and get fresh column fields, and getPrimaryKey reports
 * the id key from Keys.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.LogoBackgroundImageRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class LogoBackgroundImage extends TableImpl<LogoBackgroundImageRecord>
{
    public static final LogoBackgroundImage INSTANCE = new LogoBackgroundImage();

    /**
     * LOGO_BACKGROUND_IMAGE_KEY in Keys is built on INSTANCE's copy of this column.
     */
    public final TableField<LogoBackgroundImageRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<LogoBackgroundImageRecord, String>    LOGO_BACKGROUND_IMAGE_LINK = createField("logo_background_image_link", SQLDataType.CLOB, this, "");
    public final TableField<LogoBackgroundImageRecord, String>    LOGO_BACKGROUND_IMAGE_FILE_NAME = createField("logo_background_image_file_name", SQLDataType.CLOB, this, "");

    public LogoBackgroundImage() { this("logo_background_image", null); }

    private LogoBackgroundImage(String alias, Table<LogoBackgroundImageRecord> aliased) { this(alias, aliased, null); }

    private LogoBackgroundImage(String alias, Table<LogoBackgroundImageRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<LogoBackgroundImageRecord> getRecordType() { return LogoBackgroundImageRecord.class; }

    /**
     * Returns the subclass type, unlike as, so callers keep typed access to the columns.
     */
    public LogoBackgroundImage aliased(String alias) { return new LogoBackgroundImage(alias, this); }

    @Override
    public UniqueKey<LogoBackgroundImageRecord> getPrimaryKey() { return Keys.LOGO_BACKGROUND_IMAGE_KEY; }
}
