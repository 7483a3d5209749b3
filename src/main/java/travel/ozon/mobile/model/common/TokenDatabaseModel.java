/*
 * Stores TokenType objects in the Token table through SimpleObjectDatabaseModel. Its only upgrade
 * step is a NothingDatabaseModelUpgradePerformer.
 */
package travel.ozon.mobile.model.common;

import travel.ozon.mobile.model.common.dto.TokenType;

public class TokenDatabaseModel extends SimpleObjectDatabaseModel<TokenType> {

    private static final String TABLE_TOKEN = "Token";

    public TokenDatabaseModel() {
        super(TokenType.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_TOKEN;
    }

    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
        return new DatabaseModelUpgradePerformer[] {
            new NothingDatabaseModelUpgradePerformer(),
        };
    }

}
