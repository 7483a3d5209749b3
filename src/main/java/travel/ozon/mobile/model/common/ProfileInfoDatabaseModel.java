/*
 * Persists a ProfileInfoType in the ProfileInfo table via SimpleObjectDatabaseModel; Profile keeps
 * the server-fetched profile here.
 */
package travel.ozon.mobile.model.common;

import travel.ozon.mobile.model.common.dto.ProfileInfoType;

public class ProfileInfoDatabaseModel extends SimpleObjectDatabaseModel<ProfileInfoType> {

    private static final String TABLE_PROFILE_INFO = "ProfileInfo";

    public ProfileInfoDatabaseModel() {
        super(ProfileInfoType.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_PROFILE_INFO;
    }
}
