/*
 * Checks App's static Gson on enums: known names read as constants, unknown names and JSON null
 * become null entries, and a constant is written as its name.
 */
package travel.ozon.mobile.model.common;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.dto.SimpleTravelClass;

/**
 * Uses only App's static Gson, so a plain Application stands in for App here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnknownEnumTypeAdapterTest {

    @Test
    public void unknownEnumValueReadsAsNullAndKnownOnesByName() {
        // The anonymous TypeToken subclass keeps the generic type List<SimpleTravelClass>, which
        // Gson needs to read each element as the enum.
        List<SimpleTravelClass> classes = App.getGson().fromJson("[\"B\", \"PREMIUM\", null, \"F\"]",
                new TypeToken<List<SimpleTravelClass>>() {
                }.getType());

        // The unknown name "PREMIUM" gives null instead of failing the whole list, and the
        // remaining entries keep their positions.
        assertEquals(Arrays.asList(SimpleTravelClass.B, null, null, SimpleTravelClass.F), classes);
        assertEquals("\"E\"", App.getGson().toJson(SimpleTravelClass.E));
    }
}
