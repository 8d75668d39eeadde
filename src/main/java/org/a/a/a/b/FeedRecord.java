package org.a.a.a.b;

import org.a.a.a.Feed;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of table "feed".
 */
public class FeedRecord extends UpdatableRecordImpl<FeedRecord>
{
    public FeedRecord() { super(Feed.INSTANCE); }
}
