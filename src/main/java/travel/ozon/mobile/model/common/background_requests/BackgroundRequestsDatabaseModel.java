/*
 * Persists queued background requests in one SQLite table; each row carries a type, internal id,
 * owning user id, try count, payload and approval state. Requests are added either not approved or
 * approved. An approved request gets an ApprovedPos one above the current maximum, which fixes its
 * queue order, and get(position, userId) walks that order by offset. Not-approved rows are
 * approved either in bulk at app start, when their flag allows it, or one at a time by type and
 * internal id; they can also be deleted before approval. Reads by user also match rows with no
 * user id, so user-less requests are visible to every user.
 */
package travel.ozon.mobile.model.common.background_requests;

import android.content.ContentValues;
import android.provider.BaseColumns;

import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.DatabaseModelUpgradePerformer;
import travel.ozon.mobile.model.common.NothingDatabaseModelUpgradePerformer;
import travel.ozon.mobile.utils.CommonUtils;

public class BackgroundRequestsDatabaseModel extends DatabaseBase.DatabaseModel {

    private static final String TABLE_BACKGROUND_REQUESTS = "BackgroundRequests";
    private static final String KEY_INTERNAL_ID = "InternalId";
    private static final String KEY_ALLOW_APPROVEMENT_ON_APP_STARTED = "AllowApprovementOnAppStarted";
    private static final String KEY_IS_APPROVED = "IsApproved";
    private static final String KEY_APPROVED_POS = "ApprovedPos";
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_TRY_COUNT = "TryCount";
    private static final String KEY_DATA = "Data";

    private static final String CREATE_TABLE =
            "create table if not exists " + TABLE_BACKGROUND_REQUESTS + " (" +
                    BaseColumns._ID + " integer primary key, " +
                    KEY_INTERNAL_ID + " text, " +
                    KEY_ALLOW_APPROVEMENT_ON_APP_STARTED + " numeric not null, " +
                    KEY_IS_APPROVED + " numeric not null, " +
                    KEY_APPROVED_POS + " numeric, " +
                    KEY_USER_ID + " text, " +
                    KEY_TYPE + " text not null, " +
                    KEY_TRY_COUNT + " numeric not null, " +
                    KEY_DATA + " text" +
                    ");";

    private static final String DROP_TABLE = "drop table if exists " + TABLE_BACKGROUND_REQUESTS + ";";

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return new String[] { CREATE_TABLE };
    }

    @Override
    protected String[] getDropTablesSql() {
        return new String[] { DROP_TABLE };
    }

    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
        return new DatabaseModelUpgradePerformer[] { new NothingDatabaseModelUpgradePerformer() };
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The row is stored with IsApproved false, and its ApprovedPos comes straight from
     * requestState. Because get and getApprovedCount filter on IsApproved=1, this row stays out of
     * the queue until it is approved.
     */
    void addNotApprovedRequest(RequestState requestState) {
        ContentValues contentValues = getContentValues(requestState);
        contentValues.put(KEY_IS_APPROVED, false);
        insert(TABLE_BACKGROUND_REQUESTS, contentValues);
    }

    /**
     * The position is computed and the row inserted inside the same transaction. When the highest
     * approved position is 7, the new row gets 8.
     */
    void addApprovedRequest(RequestState requestState) {
        beginTransaction();

        ContentValues contentValues = getContentValues(requestState);
        contentValues.put(KEY_IS_APPROVED, true);
        contentValues.put(KEY_APPROVED_POS, getNextApprovedPos());
        insert(TABLE_BACKGROUND_REQUESTS, contentValues);

        endTransactionSuccessful();
    }

    /**
     * Writes every column to the row whose _ID equals requestState.id, including IsApproved and
     * ApprovedPos. A state read through get therefore keeps its approval and queue position. The
     * id is placed unquoted in the clause.
     */
    void update(RequestState requestState) {
        ContentValues contentValues = getContentValues(requestState);

        String whereClause = BaseColumns._ID + "=" + requestState.id;
        update(TABLE_BACKGROUND_REQUESTS, contentValues, whereClause);
    }

    /**
     * Maps each field to its column, with booleans stored in numeric columns. On insert, a null id
     * lets SQLite assign the rowid.
     */
    private ContentValues getContentValues(RequestState requestState) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseColumns._ID, requestState.id);
        contentValues.put(KEY_INTERNAL_ID, requestState.internalId);
        contentValues.put(KEY_ALLOW_APPROVEMENT_ON_APP_STARTED, requestState.allowApprovementOnAppStarted);
        contentValues.put(KEY_IS_APPROVED, requestState.isApproved);
        contentValues.put(KEY_APPROVED_POS, requestState.approvedPos);
        contentValues.put(KEY_USER_ID, requestState.userId);
        contentValues.put(KEY_TYPE, requestState.type);
        contentValues.put(KEY_TRY_COUNT, requestState.tryCount);
        contentValues.put(KEY_DATA, requestState.data);
        return contentValues;
    }

    /**
     * Matches rows of the given user plus rows with no user, while a null userId matches only
     * user-less rows. For example, the userId u'1 yields (UserId is null or UserId='u''1').
     */
    private String getUserIdWhereClauseOr(String userId) {
        return userId == null ? KEY_USER_ID + " is null"
                : "(" + KEY_USER_ID + " is null or " + KEY_USER_ID + "='" + escapeSql(userId) + "')";
    }

    /**
     * Exact match, used when a request is tied to a user: it matches only that user's rows, or
     * only user-less rows when userId is null.
     */
    private String getUserIdWhereClause(String userId) {
        return userId == null ? KEY_USER_ID + " is null"
                : KEY_USER_ID + "='" + escapeSql(userId) + "'";
    }

    /**
     * position is a zero-based offset into the approved rows visible to userId, ordered by
     * ApprovedPos. With positions 3, 5 and 9, position 1 returns the row at 5. Returns null when
     * position is at or beyond the count.
     */
    RequestState get(int position, String userId) {
        DatabaseBase.CursorWrapper cursor = rawQuery("select * from " + TABLE_BACKGROUND_REQUESTS + " where " +
                KEY_IS_APPROVED + "=1 and " + getUserIdWhereClauseOr(userId) + " order by " +
                KEY_APPROVED_POS + " limit 1 offset " + position);

        RequestState r = null;
        if (cursor.moveToFirst()) {
            r = getRequestStateFromCursor(cursor);
        }

        cursor.close();

        return r;
    }

    /**
     * Booleans are read as integers, and any non-zero value becomes true.
     */
    private RequestState getRequestStateFromCursor(DatabaseBase.CursorWrapper cursor) {
        RequestState r = new RequestState();
        r.id = cursor.getString(BaseColumns._ID);
        r.internalId = cursor.getString(KEY_INTERNAL_ID);
        r.allowApprovementOnAppStarted = cursor.getInt(KEY_ALLOW_APPROVEMENT_ON_APP_STARTED) != 0;
        r.isApproved = cursor.getInt(KEY_IS_APPROVED) != 0;
        r.approvedPos = cursor.getLong(KEY_APPROVED_POS);
        r.userId = cursor.getString(KEY_USER_ID);
        r.type = cursor.getString(KEY_TYPE);
        r.tryCount = cursor.getInt(KEY_TRY_COUNT);
        r.data = cursor.getString(KEY_DATA);
        return r;
    }

    /**
     * Approves every pending row that has the app-start flag set and that is visible to userId.
     * The rows get consecutive positions in cursor order, so with a current maximum of 4, two rows
     * receive 5 and 6. One ContentValues object is reused, and only ApprovedPos changes per row.
     */
    void approveRequestsOnAppStarted(String userId) {
        beginTransaction();

        DatabaseBase.CursorWrapper cursor = rawQuery("select * from " + TABLE_BACKGROUND_REQUESTS + " where " +
                KEY_IS_APPROVED + "=0 and " + KEY_ALLOW_APPROVEMENT_ON_APP_STARTED + "=1 and " +
                getUserIdWhereClauseOr(userId));

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_IS_APPROVED, true);

        // The maximum is read once before the loop and then advanced locally, so rows updated
        // inside the loop are not queried again.
        long approvedPos = getNextApprovedPos();
        while (cursor.moveToNext()) {
            String id = cursor.getString(BaseColumns._ID);

            contentValues.put(KEY_APPROVED_POS, approvedPos);
            approvedPos++;

            String whereClause = BaseColumns._ID + "=" + id;
            update(TABLE_BACKGROUND_REQUESTS, contentValues, whereClause);
        }

        cursor.close();

        endTransactionSuccessful();
    }

    /**
     * Every row matching the type and internal id, and the user too when linkedToUserId is set, is
     * set to approved. All matches share the single next position. The filter does not test
     * IsApproved, so an already-approved match is also moved to the end of the queue.
     */
    void approveRequest(String type, String internalId, boolean linkedToUserId, String userId) {
        beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_IS_APPROVED, true);
        contentValues.put(KEY_APPROVED_POS, getNextApprovedPos());

        String whereClause = KEY_TYPE + "='" + escapeSql(type) + "' and " +
                KEY_INTERNAL_ID + "='" + escapeSql(internalId) + "'" + (
                linkedToUserId ? " and " + getUserIdWhereClause(userId) : "");
        update(TABLE_BACKGROUND_REQUESTS, contentValues, whereClause);

        endTransactionSuccessful();
    }

    /**
     * Takes the maximum over approved rows only. When no row is approved the maximum is null and 1
     * is returned; otherwise a maximum of 7 yields 8.
     */
    private long getNextApprovedPos() {
        DatabaseBase.CursorWrapper cursor = rawQuery(
                "select max(" + KEY_APPROVED_POS + ") from " + TABLE_BACKGROUND_REQUESTS + " where " +
                KEY_IS_APPROVED + "=1");
        cursor.moveToFirst();
        Long maxApprovedPos = cursor.getLongOrNull(0);
        cursor.close();
        return maxApprovedPos == null ? 1 : maxApprovedPos + 1;
    }

    /**
     * The id is inserted unquoted, so it must be a row id as returned by getId.
     */
    void remove(String id) {
        String whereClause = BaseColumns._ID + "=" + id;
        delete(TABLE_BACKGROUND_REQUESTS, whereClause);
    }

    /**
     * Only rows still not approved are deleted, and approved rows with the same type and internal
     * id are kept. The user filter applies only when linkedToUserId is set.
     */
    void removeNotApprovedRequest(String type, String internalId, boolean linkedToUserId, String userId) {
        String whereClause = KEY_IS_APPROVED + "=0 and " + KEY_TYPE + "='" + escapeSql(type) + "' and " +
                KEY_INTERNAL_ID + "='" + escapeSql(internalId) + "'" + (
                linkedToUserId ? " and " + getUserIdWhereClause(userId) : "");
        delete(TABLE_BACKGROUND_REQUESTS, whereClause);
    }

    /**
     * Uses the same visibility filter as get, so positions 0 up to this count minus one are the
     * valid offsets for get.
     */
    long getApprovedCount(String userId) {
        DatabaseBase.CursorWrapper cursor = rawQuery("select count(*) from " + TABLE_BACKGROUND_REQUESTS + " where " +
                KEY_IS_APPROVED + "=1 and " + getUserIdWhereClauseOr(userId));
        cursor.moveToFirst();
        long r = cursor.getLong(0);
        cursor.close();
        return r;
    }

    void logRequestsD() {
    }

    private void logRequestState(RequestState requestState) {
        CommonUtils.logD(TABLE_BACKGROUND_REQUESTS,
                "id - " + requestState.id + "; " +
                "internalId - " + requestState.internalId + "; " +
                "allowApprovementOnAppStarted - " + requestState.allowApprovementOnAppStarted + "; " +
                "isApproved - " + requestState.isApproved + "; " +
                "approvedPos - " + String.valueOf(requestState.approvedPos) + "; " +
                "userId - " + requestState.userId + "; " +
                "type - " + requestState.type + "; " +
                "tryCount - " + requestState.tryCount);
    }

    /**
     * id, isApproved and approvedPos are private, so they are filled only by the enclosing model
     * from table rows. Callers set the remaining fields before a state is added.
     */
    static class RequestState {

        private String id;
        String internalId;
        boolean allowApprovementOnAppStarted;
        private boolean isApproved;
        private Long approvedPos;
        String userId;
        String type;
        /**
         * New requests start with a try count of 3, which is stored in the TryCount column.
         */
        int tryCount = 3;
        String data;

        String getId() {
            return id;
        }
    }
}
