/*
 * Loads the cards stored in the database that are active at the current time and parses each
 * entity's markup. Every card the parser reports is collected into one list. A single Parser
 * instance is reused for all entities.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;

/**
 * Loading OZON360 cards descriptions from the database
 */
public class CardLoaderDb implements CardLoader {

    @Override
    public List<Card> loadCards() {

        List<CardEntity> cards = DbUtils.getActiveCards(App.getInstance(), System.currentTimeMillis());

        final List<Card> parsedCards = new ArrayList<>();

        Parser p = new Parser();
        for (final CardEntity card: cards) {
            p.parse(card.xml, new Parser.OnParsingCompleteListener() {
                @Override
                public void onParsingComplete(Card parsedCard) {
                    parsedCards.add(parsedCard);
                }
            });
        }

        return parsedCards;
    }
}
