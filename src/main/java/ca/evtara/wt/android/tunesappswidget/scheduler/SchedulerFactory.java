/*
 * Lazily creates one shared factory on the first getInstance call, then builds a fresh
 * FeedUpdateScheduler or DatabaseMigrator for the given context on each request.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;

public class SchedulerFactory {
	private static SchedulerFactory instance;

	public static SchedulerFactory getInstance() {

		if (instance == null) {
			instance = new SchedulerFactory();
		}
		return instance;
	}

	public FeedUpdateScheduler  createScheduler(Context context) {
		return FeedUpdateScheduler.create(context);
	}

	public DatabaseMigrator createDatabaseMigrator(Context context) {
		return new DatabaseMigrator(context);

	}
}
