package org.a.a.a;

import org.a.a.AppConfig;
import org.a.a.Keys;
import org.a.a.a.b.PlayIconRecord;
import org.a.au;
import org.a.d.dg;
import org.a.d.du;
import org.a.hr;
import org.a.hs;
import org.a.hy;

/**
 * Table "play_icon". Its key is built on the Integer ID; the link and file name are Strings.
 */
public class PlayIcon extends du<PlayIconRecord>
{
    public static final PlayIcon INSTANCE = new PlayIcon();

    /**
     * Instance fields created with this, so an aliased copy gets its own columns.
     */
    public final hs<PlayIconRecord, Integer>   ID = a("id", dg.m, this, "");
    public final hs<PlayIconRecord, String>    PLAY_ICON_LINK = a("play_icon_link", dg.d, this, "");
    public final hs<PlayIconRecord, String>    PLAY_ICON_FILE_NAME = a("play_icon_file_name", dg.d, this, "");

    /**
     * Builds a new instance with its own columns, distinct from INSTANCE.
     */
    public PlayIcon() { this("play_icon", null); }

    private PlayIcon(String alias, hr<PlayIconRecord> aliased) { this(alias, aliased, null); }

    private PlayIcon(String alias, hr<PlayIconRecord> aliased, au<?>[] parameters) { super(alias, AppConfig.INSTANCE, aliased, parameters, ""); }

    /**
     * Delegates to aliased so the copy keeps the PlayIcon type.
     */
    @Override
    public hr a(String alias) { return aliased(alias); }

    @Override
    public Class<PlayIconRecord> c() { return PlayIconRecord.class; }

    /**
     * Returns a new aliased instance; this one is unchanged.
     */
    public PlayIcon aliased(String alias) { return new PlayIcon(alias, this); }

    @Override
    public hy<PlayIconRecord> e() { return Keys.PLAY_ICON_KEY; }
}
