// Stand-in for the Branch SDK (io.branch.referral.Branch), which no registry serves: keeps request
// metadata, the deep-link data of each started session and the completed actions (ACTIONS, read by
// tests) in memory, sends nothing, and finishes each initSession at once without an error.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /**
     * One completed action: its name and a copy of its metadata.
     */
    public static class Action {
        public final String name;
        public final JSONObject metadata;

        Action(String name, JSONObject metadata) {
            this.name = name;
            this.metadata = metadata;
        }
    }

    public static final List<Action> ACTIONS = Collections.synchronizedList(new ArrayList<Action>());

    private static Branch instance;

    public final Map<String, String> requestMetadata = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<Uri> sessions = Collections.synchronizedList(new ArrayList<Uri>());

    /**
     * Creates the shared instance on the first call; later calls return it.
     */
    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * The shared instance, or null before getAutoInstance.
     */
    public static synchronized Branch getInstance() {
        return instance;
    }

    public static synchronized Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    public void setRequestMetadata(String key, String value) {
        requestMetadata.put(key, value);
    }

    /**
     * Keeps the link data and answers the listener with it: "+clicked_branch_link" tells whether
     * a link opened the activity.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        sessions.add(data);
        final JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                params.put("~referring_link", data.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
        return true;
    }

    public void userCompletedAction(String action, JSONObject metadata) {
        JSONObject copy = null;
        if (metadata != null) {
            try {
                copy = new JSONObject(metadata.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        ACTIONS.add(new Action(action, copy));
    }
}
