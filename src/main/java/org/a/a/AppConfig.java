/*
 * Singleton jOOQ schema that every table class here passes to its superclass constructor.
 */
package org.a.a;

import org.jooq.impl.SchemaImpl;

public class AppConfig extends SchemaImpl
{
    public final static AppConfig INSTANCE = new AppConfig();

    private AppConfig() { super(""); }
}
