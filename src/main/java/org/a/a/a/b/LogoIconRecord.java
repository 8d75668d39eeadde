package org.a.a.a.b;

import org.a.a.a.LogoIcon;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "logo_icon".
 */
public class LogoIconRecord extends UpdatableRecordImpl<LogoIconRecord>
{
    public LogoIconRecord() { super(LogoIcon.INSTANCE); }
}
