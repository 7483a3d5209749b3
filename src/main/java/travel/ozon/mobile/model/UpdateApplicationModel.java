/*
 * Finishes startup after a version change. The request is marked started, the databases are opened
 * on a new worker thread, then onPostInit is posted to the main thread and the request is marked
 * stopped after it.
 */
package travel.ozon.mobile.model;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;

/**
 * Выполняет действия при обновлении приложения: базы данных открываются в фоновом потоке,
 * после чего инициализация модели завершается в главном потоке.
 */
public class UpdateApplicationModel extends ModelBase<Void, Void> {
    private final App mApplication;
    private final Model mModel;

    UpdateApplicationModel(App application, Model model) {
        mApplication = application;
        mModel = model;
    }

    public void updateApplicationAsync() {
        startRequest(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Must complete before onPostInit, which builds models over these databases.
                // Posting from inside this thread keeps that order.
                mModel.openDatabases(true);

                CommonUtils.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mModel.onPostInit(mApplication, true);
                        stopRequest();
                    }
                });
            }
        }).start();
    }
}
