/*
 * Binds SimpleObjectDatabaseModel to AccountType and to the table name Account, which getTableName
 * supplies.
 */
package travel.ozon.mobile.model.common;

import travel.ozon.mobile.model.common.dto.AccountType;

public class AccountDatabaseModel extends SimpleObjectDatabaseModel<AccountType> {

    private static final String TABLE_ACCOUNT = "Account";

    public AccountDatabaseModel() {
        super(AccountType.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_ACCOUNT;
    }
}
