// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: the settings
// an EntityManager is opened with.
package eu.livotov.labs.android.sorm.core.config;

public class EntityManagerConfiguration {

    private String databaseName = "sorm.db";

    /**
     * Entity classes are read on first use, so the package is not needed.
     */
    public void setEntitiesPackage(String entitiesPackage) {
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
