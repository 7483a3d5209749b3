/*
 * Serializable holder for a support form's field values and a list of recently used URIs.
 */
package travel.ozon.mobile.view.start;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SupportFragmentSavedState implements Serializable {
    public String email;
    public String orderId;
    public String category;
    public String subject;
    public String message;
    public String helpTxt;
    public String name;
    public String helpTextFromHtml;

    /**
     * URIs are kept as strings so they serialize with the object. getUri parses one back by index,
     * and getRecentUris returns the live list.
     */
    private List<String> recentUris;

    public SupportFragmentSavedState() {
        recentUris = new ArrayList<>();
    }

    public List<String> getRecentUris() {
        return recentUris;
    }

    public Uri getUri(int position) {
        return Uri.parse(recentUris.get(position));
    }

    public void addUri(Uri uri) {
        recentUris.add(uri.toString());
    }

    public void clearUris() {
        recentUris.clear();
    }
}
