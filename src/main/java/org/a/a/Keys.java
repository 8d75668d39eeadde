package org.a.a;

import org.a.a.a.BannerImage;
import org.a.a.a.CoverImage;
import org.a.a.a.Feed;
import org.a.a.a.LogoBackgroundImage;
import org.a.a.a.LogoIcon;
import org.a.a.a.PanelImage;
import org.a.a.a.PlayIcon;
import org.a.a.a.SchemaVersion;
import org.a.a.a.b.BannerImageRecord;
import org.a.a.a.b.CoverImageRecord;
import org.a.a.a.b.FeedRecord;
import org.a.a.a.b.LogoBackgroundImageRecord;
import org.a.a.a.b.LogoIconRecord;
import org.a.a.a.b.PanelImageRecord;
import org.a.a.a.b.PlayIconRecord;
import org.a.a.a.b.SchemaVersionRecord;
import org.a.d.i;
import org.a.hy;

/**
 * Public key constants. Each is the same object as its KeyDefinitions counterpart. Reading any one
 * of them first initializes KeyDefinitions, which builds all eight keys together.
 */
public class Keys
{
    public static final hy<BannerImageRecord>          BANNER_IMAGE_KEY =  KeyDefinitions.BANNER_IMAGE_KEY;
    public static final hy<CoverImageRecord>           COVER_IMAGE_KEY =  KeyDefinitions.COVER_IMAGE_KEY;
    public static final hy<FeedRecord>                 FEED_KEY =  KeyDefinitions.FEED_KEY;
    public static final hy<LogoBackgroundImageRecord>  LOGO_BACKGROUND_IMAGE_KEY =  KeyDefinitions.LOGO_BACKGROUND_IMAGE_KEY;
    public static final hy<LogoIconRecord>             LOGO_ICON_KEY =  KeyDefinitions.LOGO_ICON_KEY;
    public static final hy<PanelImageRecord>           PANEL_IMAGE_KEY =  KeyDefinitions.PANEL_IMAGE_KEY;
    public static final hy<PlayIconRecord>             PLAY_ICON_KEY =  KeyDefinitions.PLAY_ICON_KEY;
    public static final hy<SchemaVersionRecord>        SCHEMA_VERSION_KEY =  KeyDefinitions.SCHEMA_VERSION_KEY;

    /**
     * Nested and private so the keys are built in one place, and callers see only the final
     * references copied into Keys.
     */
    private static class KeyDefinitions extends i
    {
        /**
         * Each key is built from the table's shared INSTANCE and one of its columns, so reading it
         * also initializes that table class.
         */
        public final static hy<BannerImageRecord>          BANNER_IMAGE_KEY = a(BannerImage.INSTANCE, BannerImage.INSTANCE.ID);
        public final static hy<CoverImageRecord>           COVER_IMAGE_KEY = a(CoverImage.INSTANCE, CoverImage.INSTANCE.ID);
        public final static hy<FeedRecord>                 FEED_KEY = a(Feed.INSTANCE, Feed.INSTANCE.ID);
        public final static hy<LogoBackgroundImageRecord>  LOGO_BACKGROUND_IMAGE_KEY = a(LogoBackgroundImage.INSTANCE, LogoBackgroundImage.INSTANCE.ID);
        public final static hy<LogoIconRecord>             LOGO_ICON_KEY = a(LogoIcon.INSTANCE, LogoIcon.INSTANCE.ID);
        public final static hy<PanelImageRecord>           PANEL_IMAGE_KEY = a(PanelImage.INSTANCE, PanelImage.INSTANCE.ID);
        public final static hy<PlayIconRecord>             PLAY_ICON_KEY = a(PlayIcon.INSTANCE, PlayIcon.INSTANCE.ID);
        /**
         * Unlike the other seven keys, this one is built on VERSION rather than an ID column,
         * because SchemaVersion has no ID.
         */
        public final static hy<SchemaVersionRecord>        SCHEMA_VERSION_KEY = a(SchemaVersion.INSTANCE, SchemaVersion.INSTANCE.VERSION);
    }
}
