package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.PanelImageRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "panel_image". Its key is built on the Integer ID; the link and file name are Strings.
 */
public class PanelImage extends du<PanelImageRecord>
{
    public static final PanelImage INSTANCE = new PanelImage();

    /**
     * Instance fields created with this, so an aliased copy gets its own columns.
     */
    public final hs<PanelImageRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<PanelImageRecord, String>    PANEL_IMAGE_LINK = a("panel_image_link", dg.d, this, "");
    public final hs<PanelImageRecord, String>    PANEL_IMAGE_FILE_NAME = a("panel_image_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public PanelImage() { this("panel_image", null); }

    private PanelImage(String alias, hr<PanelImageRecord> aliased) { this(alias, aliased, null); }

    private PanelImage(String alias, hr<PanelImageRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the PanelImage type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<PanelImageRecord> c() { return PanelImageRecord.class; }

    /**
     * Returns a new aliased instance; this one is unchanged.
     */
    public PanelImage aliased(String alias) { return new PanelImage(alias, this); }

    @Override
    public hy<PanelImageRecord> e() { return Keys.PANEL_IMAGE_KEY; }
}
