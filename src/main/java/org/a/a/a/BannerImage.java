package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.BannerImageRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "banner_image". Its key is built on the Integer ID; the other two columns are Strings.
 */
public class BannerImage extends du<BannerImageRecord>
{
    public static final BannerImage INSTANCE = new BannerImage();

    /**
     * Columns are instance fields created with this, so every instance, aliased copies included,
     * gets its own columns bound to itself.
     */
    public final hs<BannerImageRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<BannerImageRecord, String>    BANNER_IMAGE_LINK = a("banner_image_link", dg.d, this, "");
    public final hs<BannerImageRecord, String>    BANNER_IMAGE_FILE_NAME = a("banner_image_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public BannerImage() { this("banner_image", null); }

    private BannerImage(String alias, hr<BannerImageRecord> aliased) { this(alias, aliased, null); }

    private BannerImage(String alias, hr<BannerImageRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the BannerImage type and its typed columns.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<BannerImageRecord> c() { return BannerImageRecord.class; }

    /**
     * Returns a new instance under the given alias that refers back to this one; this object is
     * left unchanged.
     */
    public BannerImage aliased(String alias) { return new BannerImage(alias, this); }

    @Override
    public hy<BannerImageRecord> e() { return Keys.BANNER_IMAGE_KEY; }
}
