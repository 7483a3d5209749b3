/*
 * Lets a fragment hand selected seat data to its host for purchase.
 */
package travel.ozon.mobile.view.results.train_details;

import android.os.Bundle;

public interface ITrainDetailsActivity {

    void toRailwayBuyActivity(Bundle seatsInfo);

}
