// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: hands out the
// one EntityManager of the application.
package eu.livotov.labs.android.sorm;

import android.content.Context;

import eu.livotov.labs.android.sorm.core.config.EntityManagerConfiguration;

public class EntityManagerFactory {

    private static EntityManager instance;

    /**
     * Opens the manager with the given configuration, unless one is already open for this
     * application.
     */
    public static synchronized EntityManager getEntityManager(Context context, EntityManagerConfiguration configuration) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.getContext() != app) {
            instance = new EntityManager(app, configuration);
        }
        return instance;
    }

    /**
     * The manager opened before for this application, or one with the default configuration.
     */
    public static synchronized EntityManager getEntityManager(Context context) {
        return getEntityManager(context, instance != null ? instance.getConfiguration() : new EntityManagerConfiguration());
    }
}
