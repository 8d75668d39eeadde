/*
 * jOOQ definition of the logo_icon table with an integer id and text columns for the logo link and
 * file name. Instances differ only in alias: the no-arg constructor names the table logo_icon, and
 * aliased gives a copy with its own column fields.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.LogoIconRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class LogoIcon extends TableImpl<LogoIconRecord>
{
    public static final LogoIcon INSTANCE = new LogoIcon();

    public final TableField<LogoIconRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<LogoIconRecord, String>    LOGO_LINK = createField("logo_link", SQLDataType.CLOB, this, "");
    public final TableField<LogoIconRecord, String>    LOGO_FILE_NAME = createField("logo_file_name", SQLDataType.CLOB, this, "");

    public LogoIcon() { this("logo_icon", null); }

    private LogoIcon(String alias, Table<LogoIconRecord> aliased) { this(alias, aliased, null); }

    /**
     * parameters is null from both callers, and the schema is the AppConfig singleton, so every
     * alias stays in that schema.
     */
    private LogoIcon(String alias, Table<LogoIconRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<LogoIconRecord> getRecordType() { return LogoIconRecord.class; }

    public LogoIcon aliased(String alias) { return new LogoIcon(alias, this); }

    @Override
    public UniqueKey<LogoIconRecord> getPrimaryKey() { return Keys.LOGO_ICON_KEY; }
}
