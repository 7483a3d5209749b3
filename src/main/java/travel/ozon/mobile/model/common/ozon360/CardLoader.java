/*
 * Source of parsed cards, implemented here by a database loader and a bundled-asset loader.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.List;

public interface CardLoader {
    List<Card> loadCards();
}
