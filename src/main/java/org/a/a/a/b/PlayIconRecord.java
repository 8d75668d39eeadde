package org.a.a.a.b;

import org.a.a.a.PlayIcon;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "play_icon".
 */
public class PlayIconRecord extends UpdatableRecordImpl<PlayIconRecord>
{
    public PlayIconRecord() { super(PlayIcon.INSTANCE); }
}
