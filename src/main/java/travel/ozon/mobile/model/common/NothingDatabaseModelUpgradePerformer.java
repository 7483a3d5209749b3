/*
 * Upgrade step that never asks for an upgrade: isUpgradeRequired returns false for every old
 * version, and 1 goes to the base constructor.
 */
package travel.ozon.mobile.model.common;

public class NothingDatabaseModelUpgradePerformer extends  DatabaseModelUpgradePerformer {

    public NothingDatabaseModelUpgradePerformer(){
        super(1);
    }
    @Override
    protected boolean isUpgradeRequired(int oldVersion) {
        return false;
    }
}
