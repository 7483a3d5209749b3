package travel.ozon.mobile.model.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import travel.ozon.mobile.model.common.dto.SimpleTravelClass;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    @Test
    public void getGivesDefaultUntilSetAndAgainAfterSetNull() {
        assertEquals(Integer.valueOf(1), new IntPreference("testCount", 1).get());
        assertNull(new LongPreference("testTime", null).get());

        new IntPreference("testCount", 1).set(3);
        assertEquals(Integer.valueOf(3), new IntPreference("testCount", 1).get());

        new IntPreference("testCount", 1).set(null);
        assertEquals(Integer.valueOf(1), new IntPreference("testCount", 1).get());
    }

    @Test
    public void stringListRoundTripsAndNullRemovesIt() {
        StringPreference pref = new StringPreference("testIds", null);
        assertNull(pref.getAsStringList());

        List<String> ids = Arrays.asList("7", "null", "a,b");
        pref.setAsStringList(ids);
        assertEquals(ids, new StringPreference("testIds", null).getAsStringList());

        pref.setAsStringList(Collections.<String>emptyList());
        assertEquals(Collections.emptyList(), pref.getAsStringList());

        pref.setAsStringList(null);
        assertNull(pref.getAsStringList());
    }

    @Test
    public void booleanListRoundTrips() {
        StringPreference pref = new StringPreference("testStates", null);
        assertNull(pref.getAsBooleanList());

        List<Boolean> states = Arrays.asList(true, false, true);
        pref.setAsBooleanList(states);
        assertEquals(states, new StringPreference("testStates", null).getAsBooleanList());
    }

    @Test
    public void enumIsStoredByConstant() {
        EnumPreference<SimpleTravelClass> pref = new EnumPreference<>("testClass", SimpleTravelClass.E);
        assertEquals(SimpleTravelClass.E, pref.get());

        pref.set(SimpleTravelClass.B);
        assertEquals(SimpleTravelClass.B, new EnumPreference<>("testClass", SimpleTravelClass.E).get());
    }
}
