/*
 * jOOQ definition of the play_icon table: an integer id with text columns for the icon link and
 * file name. The INSTANCE singleton is created when the class loads, so it exists before Keys
 * reads INSTANCE.ID to build PLAY_ICON_KEY, which getPrimaryKey returns for the singleton and its
 * aliases alike.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.PlayIconRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class PlayIcon extends TableImpl<PlayIconRecord>
{
    public static final PlayIcon INSTANCE = new PlayIcon();

    public final TableField<PlayIconRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<PlayIconRecord, String>    PLAY_ICON_LINK = createField("play_icon_link", SQLDataType.CLOB, this, "");
    public final TableField<PlayIconRecord, String>    PLAY_ICON_FILE_NAME = createField("play_icon_file_name", SQLDataType.CLOB, this, "");

    public PlayIcon() { this("play_icon", null); }

    private PlayIcon(String alias, Table<PlayIconRecord> aliased) { this(alias, aliased, null); }

    private PlayIcon(String alias, Table<PlayIconRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<PlayIconRecord> getRecordType() { return PlayIconRecord.class; }

    /**
     * Every call returns a new object, so two aliased("p") calls give distinct tables with
     * separate column fields.
     */
    public PlayIcon aliased(String alias) { return new PlayIcon(alias, this); }

    @Override
    public UniqueKey<PlayIconRecord> getPrimaryKey() { return Keys.PLAY_ICON_KEY; }
}
