package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.FeedRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "feed". Its key is built on the Integer ID. Every other column is a String.
 */
public class Feed extends du<FeedRecord>
{
    public static final Feed INSTANCE = new Feed();

    /**
     * Instance fields created with this, so each aliased copy has its own column objects.
     */
    public final hs<FeedRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<FeedRecord, String>    TITLE = a("title", dg.d, this, "");
    public final hs<FeedRecord, String>    DESCRIPTION = a("description", dg.d, this, "");
    public final hs<FeedRecord, String>    IMAGE_LINK = a("image_link", dg.d, this, "");
    public final hs<FeedRecord, String>    TABLET_IMAGE_LINK = a("tablet_image_link", dg.d, this, "");
    public final hs<FeedRecord, String>    CONTENT_TYPE = a("content_type", dg.d, this, "");
    /**
     * Times, heights, opacities, counts and flags are all String columns. For example, reading
     * BANNER_HEIGHT or PLAY_ICON_ENABLED yields a String, not a number or boolean.
     */
    public final hs<FeedRecord, String>    START_TIME = a("start_time", dg.d, this, "");
    public final hs<FeedRecord, String>    END_TIME = a("end_time", dg.d, this, "");
    public final hs<FeedRecord, String>    LINK = a("link", dg.d, this, "");
    public final hs<FeedRecord, String>    LOGO_LINK = a("logo_link", dg.d, this, "");
    public final hs<FeedRecord, String>    LAYOUT = a("layout", dg.d, this, "");
    public final hs<FeedRecord, String>    DEEPLINK = a("deeplink", dg.d, this, "");
    public final hs<FeedRecord, String>    WIFI_CONN = a("wifi_conn", dg.d, this, "");
    public final hs<FeedRecord, String>    CELL_CONN = a("cell_conn", dg.d, this, "");
    public final hs<FeedRecord, String>    LOGO_ASPECT_RATIO = a("logo_aspect_ratio", dg.d, this, "");
    /**
     * A plain String column in this row; nothing here ties it to the logo_background_image table
     * or its key.
     */
    public final hs<FeedRecord, String>    LOGO_BACKGROUND_IMAGE = a("logo_background_image", dg.d, this, "");
    public final hs<FeedRecord, String>    LOGO_BACKGROUND_COLOR = a("logo_background_color", dg.d, this, "");
    public final hs<FeedRecord, String>    LOGO_BACKGROUND_OPACITY = a("logo_background_opacity", dg.d, this, "");
    public final hs<FeedRecord, String>    PANEL_IMAGE_CROP = a("panel_image_crop", dg.d, this, "");
    public final hs<FeedRecord, String>    PANEL_BACKGROUND_IMAGE = a("panel_background_image", dg.d, this, "");
    public final hs<FeedRecord, String>    PANEL_BACKGROUND_COLOR = a("panel_background_color", dg.d, this, "");
    public final hs<FeedRecord, String>    PANEL_BACKGROUND_OPACITY = a("panel_background_opacity", dg.d, this, "");
    public final hs<FeedRecord, String>    BANNER_HEIGHT = a("banner_height", dg.d, this, "");
    public final hs<FeedRecord, String>    BANNER_BACKGROUND_IMAGE = a("banner_background_image", dg.d, this, "");
    public final hs<FeedRecord, String>    BANNER_BACKGROUND_COLOR = a("banner_background_color", dg.d, this, "");
    public final hs<FeedRecord, String>    BANNER_BACKGROUND_OPACITY = a("banner_background_opacity", dg.d, this, "");
    public final hs<FeedRecord, String>    PLAY_ICON_ENABLED = a("play_icon_enabled", dg.d, this, "");
    public final hs<FeedRecord, String>    PLAY_ICON_LINK = a("play_icon_link", dg.d, this, "");
    public final hs<FeedRecord, String>    PLAY_ICON_OPACITY = a("play_icon_opacity", dg.d, this, "");
    public final hs<FeedRecord, String>    NUMBER_OF_STRINGS = a("number_of_strings", dg.d, this, "");
    public final hs<FeedRecord, String>    WRAP_TEXT = a("wrap_text", dg.d, this, "");
    public final hs<FeedRecord, String>    PROVIDER = a("provider", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public Feed() { this("feed", null); }

    private Feed(String alias, hr<FeedRecord> aliased) { this(alias, aliased, null); }

    private Feed(String alias, hr<FeedRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the Feed type and its typed columns.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<FeedRecord> c() { return FeedRecord.class; }

    /**
     * Returns a new aliased instance that refers back to this one; this one is unchanged.
     */
    public Feed aliased(String alias) { return new Feed(alias, this); }

    @Override
    public hy<FeedRecord> e() { return Keys.FEED_KEY; }
}
