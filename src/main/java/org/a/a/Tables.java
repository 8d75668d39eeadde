/*
 * Static shortcuts to the singleton of each table class, so Tables.FEED and Feed.INSTANCE are the
 * same object. Initializing Tables loads all eight table classes at once.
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

public class Tables
{
    public static final BannerImage          BANNER_IMAGE = BannerImage.INSTANCE;
    public static final CoverImage           COVER_IMAGE = CoverImage.INSTANCE;
    public static final Feed                 FEED = Feed.INSTANCE;
    public static final LogoBackgroundImage  LOGO_BACKGROUND_IMAGE = LogoBackgroundImage.INSTANCE;
    public static final LogoIcon             LOGO_ICON = LogoIcon.INSTANCE;
    public static final PanelImage           PANEL_IMAGE = PanelImage.INSTANCE;
    public static final PlayIcon             PLAY_ICON = PlayIcon.INSTANCE;
    public static final SchemaVersion        SCHEMA_VERSION = SchemaVersion.INSTANCE;
}
