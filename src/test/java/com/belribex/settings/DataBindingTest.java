/*
 * Inflates the app's data binding layouts under Robolectric and checks the generated classes and
 * the call-groups screen. The first test looks each layout id up by name in R.layout through
 * reflection and inflates it with DataBindingUtil. It requires the generated Impl subclass, with
 * every public instance field of the base binding filled. The second test adds CallGroupsFragment
 * to a bare activity and checks that its binding holds the activity-scoped view model and starts
 * with the empty view showing.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;
import com.belribex.cti.ui.history.CallGroupsFragment;
import com.belribex.databinding.FragmentCallGroupsBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Issues 11 and 3: DataBindingUtil inflates each binding layout into its generated *BindingImpl with
 * every view the binding (and so the code using it) looks up set; the call-groups screen binds its
 * view model.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {
    /**
     * Each name must match an R.layout field exactly; a missing one makes getField throw
     * NoSuchFieldException.
     */
    private static final String[] LAYOUTS = {"activity_colleague_details", "activity_edit_group_chat",
            "activity_feed_back", "activity_incoming_call_over_gsm", "answer_decline_buttons_fragment",
            "avatar_with_status", "dialog_common_chooser", "dialog_edit_text", "dialog_insecure_connection_step_1",
            "dialog_insecure_connection_step_2", "dialog_message", "dialog_rate", "dialog_send_logs",
            "fragment_call_groups", "item_call_groups_event", "item_colleague_details_info",
            "item_group_chat_member", "item_search_colleague"};

    @After
    public void stopKoin() {
        // Koin is global across tests, so it is stopped after each one.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void everyBindingLayoutInflatesIntoItsImplWithItsViews() throws Exception {
        LayoutInflater inflater = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getLayoutInflater();
        for (String name : LAYOUTS) {
            // Inflated without a parent and without attaching, so each layout is checked on its
            // own.
            ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.class.getField(name).getInt(null), null, false);
            assertNotNull(name, binding);
            // For example, fragment_call_groups must produce FragmentCallGroupsBindingImpl, whose
            // superclass is FragmentCallGroupsBinding; any other class name fails with the
            // layout's name.
            assertEquals(name, binding.getClass().getSuperclass().getSimpleName() + "Impl", binding.getClass().getSimpleName());
            // Evaluates the binding expressions once before the fields are read.
            binding.executePendingBindings();
            // The base binding's public non-static fields are the views it exposes by id; a null
            // one means code using that field would find no view.
            for (Field f : binding.getClass().getSuperclass().getDeclaredFields()) {
                if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                    assertNotNull(name + "." + f.getName(), f.get(binding));
                }
            }
        }
    }

    @Test
    public void callGroupsScreenBindsItsViewModel() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CallGroupsFragment fragment = new CallGroupsFragment();
        // commitNow attaches the fragment synchronously, and idling the main looper then runs the
        // work it posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentCallGroupsBinding binding = DataBindingUtil.getBinding(fragment.getView());
        assertNotNull(binding);
        assertNotNull(binding.getVm());
        // The activity's ViewModelProvider returns the same instance, so the fragment takes its
        // view model from the activity's scope.
        assertSame(binding.getVm(), new androidx.lifecycle.ViewModelProvider(activity).get(binding.getVm().getClass()));
        // With nothing loaded, the empty view shows and the list is hidden.
        assertEquals(View.VISIBLE, binding.empty.getVisibility());
        assertEquals(View.GONE, binding.recyclerViewEventList.getVisibility());
    }
}
