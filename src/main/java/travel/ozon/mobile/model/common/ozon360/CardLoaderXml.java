/*
 * Reads the bundled test_cards.xml asset, cuts it into one string per card with a regular
 * expression, and parses each piece with a shared Parser. The cards it reports are collected into
 * one list.
 */
package travel.ozon.mobile.model.common.ozon360;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import travel.ozon.mobile.App;

/**
 * Loading OZON360 cards descriptions from the local file
 */
public class CardLoaderXml implements CardLoader {
    @Override
    public List<Card> loadCards() {

        String mobileML = "";

        BufferedReader br = null;
        Context context = App.getInstance();
        try {

            br = new BufferedReader(new InputStreamReader(context.getAssets().open("test_cards.xml")));

            String temp;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators because readLine drops them and the regex dot
            // below does not match line breaks; joining lets one card span several source lines.
            while ((temp = br.readLine()) != null)
                sb.append(temp);

            mobileML = sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        final List<Card> cards = new ArrayList<>();

        // Reluctant match: each piece runs from a "<card" opening to the nearest following
        // "</card>". For example, "<card guid=\"1\">…</card><card guid=\"2\">…</card>" gives two
        // pieces, not one.
        Pattern p = Pattern.compile("(<card.+?</card>)");
        Matcher m = p.matcher(mobileML);
        Parser parser = new Parser();
        while (m.find()) {
            String cardString = m.group();

            parser.parse(cardString, new Parser.OnParsingCompleteListener() {
                @Override
                public void onParsingComplete(Card card) {
                    cards.add(card);
                }
            });
        }

        return cards;
    }
}
