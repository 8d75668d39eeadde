/*
 * jOOQ definition of the feed table: one integer id and thirty-one text columns. Every non-id
 * column is typed SQLDataType.CLOB and so maps to String, including times, opacities, heights and
 * the enabled flag, so callers convert those values themselves. Several columns share names with
 * columns of the image and icon tables, but Keys defines no foreign keys between them; only the id
 * primary key is known to jOOQ.
 */
package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.FeedRecord;
import org.jooq.Field;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;

public class Feed extends TableImpl<FeedRecord>
{
    public static final Feed INSTANCE = new Feed();

    /**
     * id is the only Integer column and the one FEED_KEY is built on.
     */
    public final TableField<FeedRecord, Integer>   ID = createField("id", SQLDataType.INTEGER, this, "");
    public final TableField<FeedRecord, String>    TITLE = createField("title", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    DESCRIPTION = createField("description", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    IMAGE_LINK = createField("image_link", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    TABLET_IMAGE_LINK = createField("tablet_image_link", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    CONTENT_TYPE = createField("content_type", SQLDataType.CLOB, this, "");
    /**
     * Start and end times are text, so ordering them in SQL follows string order, e.g. '9' sorts
     * after '10'.
     */
    public final TableField<FeedRecord, String>    START_TIME = createField("start_time", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    END_TIME = createField("end_time", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LINK = createField("link", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LOGO_LINK = createField("logo_link", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LAYOUT = createField("layout", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    DEEPLINK = createField("deeplink", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    WIFI_CONN = createField("wifi_conn", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    CELL_CONN = createField("cell_conn", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LOGO_ASPECT_RATIO = createField("logo_aspect_ratio", SQLDataType.CLOB, this, "");
    /**
     * This is a text column of the feed row; the logo_background_image table is a separate class
     * and nothing here ties the two together.
     */
    public final TableField<FeedRecord, String>    LOGO_BACKGROUND_IMAGE = createField("logo_background_image", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LOGO_BACKGROUND_COLOR = createField("logo_background_color", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    LOGO_BACKGROUND_OPACITY = createField("logo_background_opacity", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PANEL_IMAGE_CROP = createField("panel_image_crop", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PANEL_BACKGROUND_IMAGE = createField("panel_background_image", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PANEL_BACKGROUND_COLOR = createField("panel_background_color", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PANEL_BACKGROUND_OPACITY = createField("panel_background_opacity", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    BANNER_HEIGHT = createField("banner_height", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    BANNER_BACKGROUND_IMAGE = createField("banner_background_image", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    BANNER_BACKGROUND_COLOR = createField("banner_background_color", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    BANNER_BACKGROUND_OPACITY = createField("banner_background_opacity", SQLDataType.CLOB, this, "");
    /**
     * play_icon_enabled is text, not BOOLEAN, so its value must be compared as a string.
     */
    public final TableField<FeedRecord, String>    PLAY_ICON_ENABLED = createField("play_icon_enabled", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PLAY_ICON_LINK = createField("play_icon_link", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PLAY_ICON_OPACITY = createField("play_icon_opacity", SQLDataType.CLOB, this, "");
    /**
     * number_of_strings is text too; numeric ordering or arithmetic needs a cast or parsing first.
     */
    public final TableField<FeedRecord, String>    NUMBER_OF_STRINGS = createField("number_of_strings", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    WRAP_TEXT = createField("wrap_text", SQLDataType.CLOB, this, "");
    public final TableField<FeedRecord, String>    PROVIDER = createField("provider", SQLDataType.CLOB, this, "");

    /**
     * Builds the unaliased feed table; INSTANCE is created through it.
     */
    public Feed() { this("feed", null); }

    private Feed(String alias, Table<FeedRecord> aliased) { this(alias, aliased, null); }

    /**
     * The column fields are created after this super call returns, in declaration order, each
     * bound to this object.
     */
    private Feed(String alias, Table<FeedRecord> aliased, Field<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased, but the declared return type is raw Table, so the Feed-typed columns
     * are reachable only through aliased.
     */
    @Override
    public Table as(String alias) { return aliased(alias); }

    @Override
    public Class<FeedRecord> getRecordType() { return FeedRecord.class; }

    /**
     * Each call creates a new Feed that keeps this one as its aliased source; aliased("f") yields
     * a table named f with its own ID, TITLE and other fields.
     */
    public Feed aliased(String alias) { return new Feed(alias, this); }

    @Override
    public UniqueKey<FeedRecord> getPrimaryKey() { return Keys.FEED_KEY; }
}
