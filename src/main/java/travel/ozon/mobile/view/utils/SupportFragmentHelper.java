/*
 * Builds the support screen's category and subject lists from three strings kept in the settings
 * database. These are a JSON object of category labels, a JSON object mapping each category to its
 * subjects with label, help and withOrderNumber fields, and a semicolon-separated category order.
 * The constructor loads everything at once: getDataFromDB parses with Gson and hands the maps to
 * parseJson, which replaces both lists. A Gson failure is logged and leaves the lists untouched,
 * so if the first load fails, the getters return null.
 */
package travel.ozon.mobile.view.utils;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.dto.CathegoryType;
import travel.ozon.mobile.model.common.dto.SubjectType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.SupportFragment;

public class SupportFragmentHelper {
    private final String TAG = "SupportFragmentHelper";
    private Context context;
    private List<SubjectType> currentSubjects;
    private List<CathegoryType> currentCathegories;
    private int displayWidth = 0;

    public SupportFragmentHelper(SupportFragment fragment) {
        this.context = fragment.getContext();
        getDataFromDB();
    }
    public List<SubjectType> getCurrentSubjects() {
        return currentSubjects;
    }
    public List<CathegoryType> getCurrentCathegories() {
        return currentCathegories;
    }

    public void getDataFromDB(){
        String stringCategories = App.getInstance().model.settingsDatabaseModel.getSupportCategories();
        String stringSubjects = App.getInstance().model.settingsDatabaseModel.getSupportSubjects();
        String stringOrderCategories = App.getInstance().model.settingsDatabaseModel.getSupportCategoriesOrder();
        Map <String, String> categoriesLabels = new LinkedHashMap<>();
        Map <String, LinkedTreeMap<String, LinkedTreeMap<String,Object>>> subjects = new LinkedTreeMap<>();
        List <String> categoriesOrder = new ArrayList<String>();
        // With no stored order, the list stays empty and categories keep the order of the subjects
        // JSON.
        if (stringOrderCategories != null) {
            categoriesOrder.addAll(Arrays.asList(stringOrderCategories.split(";")));
        }
        try {
            // Passing a raw map class makes Gson produce a plain map, with nested objects as
            // LinkedTreeMap and JSON booleans as Boolean, which the casts in parseJson rely on.
            categoriesLabels = App.getGson().fromJson(stringCategories, categoriesLabels.getClass());
            subjects = App.getGson().fromJson(stringSubjects, subjects.getClass());
            //некорректно записанные в строках данные - пустой объект
            if (categoriesLabels == null) {
                // Gson returns null for a null input string, so a missing setting becomes an empty
                // map.
                categoriesLabels = new HashMap<>();
            }
            if (subjects == null) {
                subjects = new TreeMap<>();
            }
            parseJson(categoriesLabels,subjects,categoriesOrder);
        } catch(IllegalStateException e){
            CommonUtils.logE(TAG,"IllegalStateException  during json convert " + e);
        } catch (Exception e) {
            CommonUtils.logE(TAG,"Exception during json convert " + e);
        }
    }
    private void parseJson(Map <String, String> categoriesLabels,
                           Map <String, LinkedTreeMap<String, LinkedTreeMap<String,Object>>> subjects,
                           List <String> categoriesOrder){
        LinkedTreeMap<String, LinkedTreeMap<String,Object>> object;
        this.currentSubjects = new LinkedList<SubjectType>();
        this.currentCathegories = new LinkedList<CathegoryType>();

        CathegoryType cathegory;
        LinkedTreeMap<String,Object> subjectMap;
        // Each top-level key of the subjects map becomes one category, in the map's iteration
        // order.
        for (Map.Entry<String, LinkedTreeMap<String, LinkedTreeMap<String,Object>>> entryObject: subjects.entrySet()){
            object = entryObject.getValue();
            cathegory = new CathegoryType();
            cathegory.cathegoryKey = entryObject.getKey();

            for (Map.Entry<String, LinkedTreeMap<String,Object>> entrySubject: object.entrySet()){
                subjectMap = entrySubject.getValue();
                // A missing field yields null; a withOrderNumber that is not a JSON boolean makes
                // the cast throw, and getDataFromDB catches and logs that.
                SubjectType subject = new SubjectType(entrySubject.getKey(), (String) subjectMap.get("label"), (String) subjectMap.get("help"), (Boolean)subjectMap.get("withOrderNumber"));
                cathegory.subjects.add(subject);
            }

            // A category with no entry in the labels map keeps the label CathegoryType starts
            // with.
            for (Map.Entry<String, String> entryCategoryLabel: categoriesLabels.entrySet()){
                if (entryCategoryLabel.getKey().equals(cathegory.cathegoryKey)){
                    cathegory.label = entryCategoryLabel.getValue();
                }
            }
            this.currentCathegories.add(cathegory);
        }

        int index;
        if (categoriesOrder != null && categoriesOrder.size() > 0){
            // move each category to the position given by the order list
            for (int i = 0; i < categoriesOrder.size(); i++){
                // Example: order "b;a" with categories [a, b, c]. At i=0, b is found at 1 and
                // swapped, giving [b, a, c]. At i=1, a is already at 1. A key that is not found
                // skips its slot, leaving whatever category is already there.
                String cathegoryKey = categoriesOrder.get(i);
                index = -1;
                for (int j = 0; j < this.currentCathegories.size(); j++){
                    if (this.currentCathegories.get(j).cathegoryKey.equals(cathegoryKey)){
                        index = j;
                        break;
                    }
                }
                if (index > -1){
                    Collections.swap(this.currentCathegories, i, index);
                }
            }
        }

    }
}
