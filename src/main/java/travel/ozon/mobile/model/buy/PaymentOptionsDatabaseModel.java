/*
 * Stores PaymentOptionsType objects in the PaymentOptions table through the generic
 * SimpleObjectDatabaseModel, which receives the class token and this table name.
 */
package travel.ozon.mobile.model.buy;

import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.SimpleObjectDatabaseModel;

public class PaymentOptionsDatabaseModel extends SimpleObjectDatabaseModel<PaymentOptionsType>
{
    private static final String TABLE_ORDER = "PaymentOptions";

    public PaymentOptionsDatabaseModel()
    {
        super(PaymentOptionsType.class);
    }

    @Override
    protected String getTableName()
    {
        return TABLE_ORDER;
    }
}
