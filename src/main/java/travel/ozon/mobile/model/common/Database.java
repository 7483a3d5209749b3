/*
 * Names the app's main SQLite database ozon.travel and reports schema version 12 through
 * DATABASE_VERSION.
 */
package travel.ozon.mobile.model.common;

import android.content.Context;

public class Database extends DatabaseBase {

    public static final int DATABASE_VERSION = 12;


    public Database(Context context) {
        super(context);
    }


    @Override
    protected final String getDatabaseName() {
        return "ozon.travel";
    }

    @Override
    protected final int getDatabaseVersion() {
        return DATABASE_VERSION;
    }


}
