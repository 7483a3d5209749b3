/*
 * Persists a ProfileInfoType in its own table via SimpleObjectDatabaseModel; Profile keeps the
 * contact data entered at registration here, apart from the fetched profile.
 */
package travel.ozon.mobile.model.common;

import travel.ozon.mobile.model.common.dto.ProfileInfoType;

public class ProfileInfoFromRegistrationDatabaseModel extends SimpleObjectDatabaseModel<ProfileInfoType> {
    private static final String TABLE_PROFILE_INFO_FROM_REGISTRATION = "ProfileInfoFromRegistration";

    public ProfileInfoFromRegistrationDatabaseModel() {
        super(ProfileInfoType.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_PROFILE_INFO_FROM_REGISTRATION;
    }

    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
        return new DatabaseModelUpgradePerformer[] {
                new NothingDatabaseModelUpgradePerformer()
        };
    }
}
