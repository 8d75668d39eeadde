package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.CoverImageRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "cover_image". Its key is built on the Integer ID. The tablet link and file name sit
 * beside the default pair in the same row.
 */
public class CoverImage extends du<CoverImageRecord>
{
    public static final CoverImage INSTANCE = new CoverImage();

    /**
     * Instance fields created with this, so an aliased copy gets its own columns.
     */
    public final hs<CoverImageRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<CoverImageRecord, String>    IMAGE_LINK = a("image_link", dg.d, this, "");
    public final hs<CoverImageRecord, String>    FILE_NAME = a("file_name", dg.d, this, "");
    public final hs<CoverImageRecord, String>    TABLET_IMAGE_LINK = a("tablet_image_link", dg.d, this, "");
    public final hs<CoverImageRecord, String>    TABLET_FILE_NAME = a("tablet_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public CoverImage() { this("cover_image", null); }

    private CoverImage(String alias, hr<CoverImageRecord> aliased) { this(alias, aliased, null); }

    private CoverImage(String alias, hr<CoverImageRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the CoverImage type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<CoverImageRecord> c() { return CoverImageRecord.class; }

    /**
     * Returns a new aliased instance; this one is unchanged.
     */
    public CoverImage aliased(String alias) { return new CoverImage(alias, this); }

    @Override
    public hy<CoverImageRecord> e() { return Keys.COVER_IMAGE_KEY; }
}
