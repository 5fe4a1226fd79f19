package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;

import com.belribex.R;
import com.belribex.cti.data.Colleague;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FKFragment;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Job 13: the function keys page shows the keys of the user's PBX personal settings. */
@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest {

    @Test
    public void functionKeysPageShowsTheUsersKeys() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            ((LinphoneActivity) app.main).changeCurrentFragment(FragmentsAvailable.FUNCTION_KEYS, null);
            app.host.settle(Duration.ofSeconds(4));
            FKFragment fk = FKFragment.instance();
            assertNotNull(fk);
            GridView grid = fk.getView().findViewById(R.id.list);
            Set<String> titles = new HashSet<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                titles.add(((Colleague) grid.getAdapter().getItem(i)).getName());
            }
            assertEquals(Set.of("Sales", "Bob Brown", "Front desk"), titles);
        }
    }
}
