/*
 * Backs a list adapter with a database cursor loaded off the main thread. onStart queues a task on
 * a single-thread executor that asks the CursorDatabaseModel for a cursor. The task posts its
 * result through a Handler to the thread that built the model; there the old cursor is closed, the
 * new one is kept and the adapter is notified. getCount and getItem read that cursor, and tasks
 * are tracked in mTasks so that update and onStop can abort them. setCursorAdapter must be called
 * before onStart.
 */
package travel.ozon.mobile.model.common;

import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.utils.CursorAdapter;

/**
 * Cursor Model
 * @param <DataItemType>   Class of list of elements.
 */
public class CursorModel<DataItemType, ErrorType, StateType> extends ModelBase<ErrorType, StateType> {
    private static final String TAG = "CursorModel";


    private final CursorDatabaseModel<DataItemType> mCursorDatabaseModel;

    private final ExecutorService mExecutor;
    /**
     * Список запущенных задач.
     */
    private final List<Task> mTasks = new ArrayList<>();
    /**
     * new Handler() binds to the looper of the constructing thread, so the model must be built on
     * the thread that should receive results.
     */
    private final Handler mHandler = new Handler();

    // после завершения модели update() больше не перезапускает задачи
    private boolean mIsFinished;
    private CursorAdapter mCursorAdapter;
    // cursor
    private DatabaseBase.CursorWrapper mCursor;

    public CursorModel(CursorDatabaseModel cursorDatabaseModel) {
        mCursorDatabaseModel = cursorDatabaseModel;
        // There is one worker thread, so tasks run one at a time in the order they are queued.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void setCursorAdapter(CursorAdapter cursorAdapter) {
        mCursorAdapter = cursorAdapter;
    }

    public void onStart() {
        mCursorAdapter.notifyDataSetChanged();
        // Only a missing cursor triggers a load, so a restart after a configuration change reuses
        // the cursor that onStop kept.
        if (mCursor == null) {
            requestUpdateCursor();
        }
    }

    public void onStop(boolean finishing, boolean isChangingConfigurations) {
        // Only a configuration change of a non-finishing screen keeps the cursor. Otherwise tasks
        // are aborted, the adapter is invalidated and the cursor is closed. Finishing also shuts
        // down the executor, which is why update then does nothing.
        if (finishing || !isChangingConfigurations) {
            abort();
            mCursorAdapter.notifyDataSetInvalidated();
            if (finishing) {
                mIsFinished = true;
                mExecutor.shutdown();
            }
            closeCursor();
        }
    }

    public void update() {
        if (!mIsFinished) {
            // With the cursor closed and set to null, onStart always requests a fresh one.
            abort();
            closeCursor();
            onStart();
        }
    }

    private void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    public int getCount() {
        // A read failure is logged and reported, and handleException drops the cursor, so later
        // calls return 0 until a new cursor arrives.
        try {
            if (isCursorValid()) {
                return mCursor.getCount();
            }
        } catch (Throwable t) {
            handleException(t, "getCount failed");
        }
        return 0;
    }

    public DataItemType getItem(int position) {
        DataItemType data = null;
        try {
            if (isCursorValid()) {
                // For an out-of-range position, moveToPosition returns false and null is returned.
                // Null is also returned when the cursor is missing or closed.
                if (mCursor.moveToPosition(position)) {
                    data = mCursorDatabaseModel.getDataFromCursor(mCursor);
                }
            }
        } catch (Throwable t) {
            handleException(t, "requestItemStaff failed");
        }
        return data;
    }

    private void requestUpdateCursor() {
        execute(new Task<Void, DatabaseBase.CursorWrapper>() {
            @Override
            protected DatabaseBase.CursorWrapper doInBackground(Void param) {
                return mCursorDatabaseModel.getCursor();
            }

            @Override
            void onProcessAbort(DatabaseBase.CursorWrapper result) {
                // Called through TaskResult when the task was aborted; the unused cursor is closed
                // instead of being kept.
                result.close();
            }

            @Override
            protected void onPostExecute(DatabaseBase.CursorWrapper result) {
                // The adapter is notified only after the swap, so it reads the new cursor.
                closeCursor();
                mCursor = result;
                mCursorAdapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isCursorValid() {
        return mCursor != null && !mCursor.isClosed();
    }

    /**
     * Отменить выполнение всех задач.
     */
    private void abort() {
        // Task.abort also aborts its TaskResult. Clearing the list means a later onFinishTask
        // finds nothing to remove.
        for (Task task : mTasks) {
            task.abort();
        }
        mTasks.clear();
    }

    /**
     * Поставить создание новой задачи в очередь.
     *
     * @param task  Task.
     */
    private void execute(Task task) {
        // The task is recorded before submission, so abort can reach a task that has not started
        // yet.
        mTasks.add(task);
        mExecutor.execute(task);
    }

    private void handleException(Throwable t, String message) {
        CommonUtils.logE(TAG, message);
        Crashlytics.logException(t);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Результат выполнения задачи.
     */
    private class TaskResult<Result> extends AbortableRunnable {
        /**
         * Задача.
         */
        private final Task mTask;
        /**
         * Результат (если был).
         * Не final, так как задается после запуска - {@link Task#execute}.
         */
        private Result mResult;

        /**
         * @param task     Task.
         */
        TaskResult(Task task) {
            mTask = task;
        }

        void setResult(Result result) {
            mResult = result;
        }

        @Override
        protected void onProcessAbort() {
            mTask.onProcessAbort(mResult);
        }

        @Override
        protected void execute() {
            mTask.onPostExecute(mResult);
            mTask.onFinishTask();
        }
    }

    /**
     * Задача, работающая в фоновом потоке и возвращающая результат в основном.
     *
     * @param <Param> Параметр.
     * @param <Result> Результат.
     */
    private abstract class Task<Param, Result> extends AbortableRunnable {
        private final TaskResult<Result> mTaskResult;
        private Param mParam;

        Task() {
            mTaskResult = new TaskResult(this);
        }

        /**
         * @param param    Параметр.
         */
        Task(Param param) {
            this();
            mParam = param;
        }

        /**
         * Выполнить фоновую часть.
         *
         * @param param Параметр.
         * @return Результат (обычно нужен для {@link #onPostExecute(Object)} и  {@link #onProcessAbort}).
         */
        abstract Result doInBackground(Param param);

        @Override
        protected final void execute() {
            // An aborted task skips the query. Otherwise the result is stored in its TaskResult,
            // which is posted to the Handler to finish on that thread.
            if (!isAborted()) {
                Result result = doInBackground(mParam);
                mTaskResult.setResult(result);
                mHandler.post(mTaskResult);
            }
        }

        void onProcessAbort(Result result) {}

        @Override
        public void abort() {
            super.abort();
            mTaskResult.abort();
        }

        /**
         * Выполнить основную часть, выполняется в основном потоке, в после фоновой
         * задачи.
         *
         * @param result Результат выполнения фоновой задачи.
         */
        void onPostExecute(Result result) {}

        /**
         * Runs after onPostExecute, so mTasks holds only tasks whose results have not yet been
         * delivered.
         */
        void onFinishTask() {
            mTasks.remove(this);
        }
    }

}
