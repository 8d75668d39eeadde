/*
 * Gathers the primary-key definition for each of the eight table classes, one single-column unique
 * key per table. The public constants copy the values built in the nested subclass, whose
 * initializer reads each table's INSTANCE and its key column, so loading Keys first loads those
 * table classes. Each table's getPrimaryKey hands back the matching constant here, and that key is
 * built on the INSTANCE column, so aliased copies report the same key object.
 */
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
import org.jooq.impl.AbstractKeys;
import org.jooq.UniqueKey;

public class Keys
{
    /**
     * Each public constant is only a reference to the nested class's value; reading any of them
     * runs the nested class's static initialization the first time.
     */
    public static final UniqueKey<BannerImageRecord>          BANNER_IMAGE_KEY =  KeyDefinitions.BANNER_IMAGE_KEY;
    public static final UniqueKey<CoverImageRecord>           COVER_IMAGE_KEY =  KeyDefinitions.COVER_IMAGE_KEY;
    public static final UniqueKey<FeedRecord>                 FEED_KEY =  KeyDefinitions.FEED_KEY;
    public static final UniqueKey<LogoBackgroundImageRecord>  LOGO_BACKGROUND_IMAGE_KEY =  KeyDefinitions.LOGO_BACKGROUND_IMAGE_KEY;
    public static final UniqueKey<LogoIconRecord>             LOGO_ICON_KEY =  KeyDefinitions.LOGO_ICON_KEY;
    public static final UniqueKey<PanelImageRecord>           PANEL_IMAGE_KEY =  KeyDefinitions.PANEL_IMAGE_KEY;
    public static final UniqueKey<PlayIconRecord>             PLAY_ICON_KEY =  KeyDefinitions.PLAY_ICON_KEY;
    public static final UniqueKey<SchemaVersionRecord>        SCHEMA_VERSION_KEY =  KeyDefinitions.SCHEMA_VERSION_KEY;

    /**
     * Subclasses AbstractKeys to reach its protected createUniqueKey helper, and being private it
     * keeps that helper out of the public surface.
     */
    private static class KeyDefinitions extends AbstractKeys
    {
        public final static UniqueKey<BannerImageRecord>          BANNER_IMAGE_KEY = createUniqueKey(BannerImage.INSTANCE, BannerImage.INSTANCE.ID);
        public final static UniqueKey<CoverImageRecord>           COVER_IMAGE_KEY = createUniqueKey(CoverImage.INSTANCE, CoverImage.INSTANCE.ID);
        public final static UniqueKey<FeedRecord>                 FEED_KEY = createUniqueKey(Feed.INSTANCE, Feed.INSTANCE.ID);
        public final static UniqueKey<LogoBackgroundImageRecord>  LOGO_BACKGROUND_IMAGE_KEY = createUniqueKey(LogoBackgroundImage.INSTANCE, LogoBackgroundImage.INSTANCE.ID);
        public final static UniqueKey<LogoIconRecord>             LOGO_ICON_KEY = createUniqueKey(LogoIcon.INSTANCE, LogoIcon.INSTANCE.ID);
        public final static UniqueKey<PanelImageRecord>           PANEL_IMAGE_KEY = createUniqueKey(PanelImage.INSTANCE, PanelImage.INSTANCE.ID);
        public final static UniqueKey<PlayIconRecord>             PLAY_ICON_KEY = createUniqueKey(PlayIcon.INSTANCE, PlayIcon.INSTANCE.ID);
        /**
         * Unlike the other seven, the schema_version key is built on the VERSION column rather
         * than an ID column.
         */
        public final static UniqueKey<SchemaVersionRecord>        SCHEMA_VERSION_KEY = createUniqueKey(SchemaVersion.INSTANCE, SchemaVersion.INSTANCE.VERSION);
    }
}
