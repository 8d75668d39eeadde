package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.LogoBackgroundImageRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "logo_background_image". Its key is built on the Integer ID; the link and file name are
 * Strings.
 */
public class LogoBackgroundImage extends du<LogoBackgroundImageRecord>
{
    public static final LogoBackgroundImage INSTANCE = new LogoBackgroundImage();

    /**
     * Instance fields created with this, so every instance, aliased ones included, gets columns
     * bound to itself.
     */
    public final hs<LogoBackgroundImageRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<LogoBackgroundImageRecord, String>    LOGO_BACKGROUND_IMAGE_LINK = a("logo_background_image_link", dg.d, this, "");
    public final hs<LogoBackgroundImageRecord, String>    LOGO_BACKGROUND_IMAGE_FILE_NAME = a("logo_background_image_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public LogoBackgroundImage() { this("logo_background_image", null); }

    private LogoBackgroundImage(String alias, hr<LogoBackgroundImageRecord> aliased) { this(alias, aliased, null); }

    private LogoBackgroundImage(String alias, hr<LogoBackgroundImageRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the LogoBackgroundImage type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<LogoBackgroundImageRecord> c() { return LogoBackgroundImageRecord.class; }

    /**
     * Returns a new aliased instance; this one is unchanged.
     */
    public LogoBackgroundImage aliased(String alias) { return new LogoBackgroundImage(alias, this); }

    @Override
    public hy<LogoBackgroundImageRecord> e() { return Keys.LOGO_BACKGROUND_IMAGE_KEY; }
}
