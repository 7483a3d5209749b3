/*
 * Collects named query values and turns them into a query string, either into an Android
 * Uri.Builder for a URL or into an encoded form body through preparePostQuery. createFromObject
 * fills a new list by reflection from an object's public instance fields.
 */
package travel.ozon.mobile.network;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.annotations.DoNotSerialize;
import travel.ozon.mobile.utils.CommonUtils;

public final class WebRequestParamList {

    /**
     * Keeps insertion order and allows duplicate keys; both output methods emit entries in this
     * order.
     */
    private final List<QueryParam> mList = new ArrayList<>();

    public List<QueryParam> getList() {
        return mList;
    }

    public void add(String key, String value) {
        mList.add(new QueryParam<>(key, value));
    }

    public void add(String key, Integer value) {
        mList.add(new QueryParam<>(key, value));
    }

    public void add(String key, Long value) {
        mList.add(new QueryParam<>(key, value));
    }

    /**
     * Appends every entry with a non-null value in insertion order using value.toString().
     * Uri.Builder does the query encoding.
     */
    public void populateBuilder(Uri.Builder builder) {
        for (final QueryParam p : mList) {
            if (p.value != null) {
                builder.appendQueryParameter(p.name, p.value.toString());
            }
        }
    }

    /**
     * Each kept pair is encoded with CommonUtils.encodeUrl and joined with "&"; pairs with a null
     * name or value are left out. For example, add("a","1") then add("b",2) gives a=1&b=2 when
     * encoding leaves those characters unchanged.
     */
    public String preparePostQuery() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mList.size(); i++) {
            QueryParam p = mList.get(i);
            if (p.name != null && p.value != null) {
                sb.append(CommonUtils.encodeUrl(p.name)).append("=").append(CommonUtils.encodeUrl(p.value.toString()));
                if (i != mList.size() - 1) {
                    sb.append("&");
                }
            }
        }

        return sb.toString();
    }


    public static WebRequestParamList createFromObject(Serializable obj) {
        WebRequestParamList result = new WebRequestParamList();
        // getFields returns only public fields, inherited ones included. Static fields and fields
        // marked DoNotSerialize are skipped, and a SerializedName annotation replaces the Java
        // field name as the key.
        for (  final Field f : obj.getClass().getFields() ) {
            if (!f.isAnnotationPresent(DoNotSerialize.class) && ((f.getModifiers() & Modifier.STATIC) == 0)) {
                String name;
                if (f.isAnnotationPresent(SerializedName.class)) {
                    final SerializedName ann = f.getAnnotation(SerializedName.class);
                    name = ann.value();
                } else {
                    name = f.getName();
                }

                try {
                    final Object value = f.get(obj);
                    // f.get boxes primitive values, so they are never null. A reference field
                    // holding null is left out, and every kept value is stored as its toString().
                    if (f.getType().isPrimitive() || value != null) result.add(name, value.toString());
                } catch (IllegalAccessException e) {
                    // An inaccessible field is logged and skipped, and the remaining fields are
                    // still read.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public class QueryParam<T> {
        public final T value;
        public final String name;

        private QueryParam(String name, T value) {
            this.value = value;
            this.name = name;
        }
    }
}
