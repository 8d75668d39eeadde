package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.LogoIconRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "logo_icon". Its key is built on the Integer ID; the link and file name are Strings.
 */
public class LogoIcon extends du<LogoIconRecord>
{
    public static final LogoIcon INSTANCE = new LogoIcon();

    /**
     * Instance fields created with this, so an aliased copy gets its own columns.
     */
    public final hs<LogoIconRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<LogoIconRecord, String>    LOGO_LINK = a("logo_link", dg.d, this, "");
    public final hs<LogoIconRecord, String>    LOGO_FILE_NAME = a("logo_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public LogoIcon() { this("logo_icon", null); }

    private LogoIcon(String alias, hr<LogoIconRecord> aliased) { this(alias, aliased, null); }

    private LogoIcon(String alias, hr<LogoIconRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the LogoIcon type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<LogoIconRecord> c() { return LogoIconRecord.class; }

    /**
     * Returns a new aliased instance; this one is unchanged.
     */
    public LogoIcon aliased(String alias) { return new LogoIcon(alias, this); }

    @Override
    public hy<LogoIconRecord> e() { return Keys.LOGO_ICON_KEY; }
}
