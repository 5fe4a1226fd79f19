/*
 * Checks the path from a chat-message push to its notification: the app's FirebaseMessaging
 * service gets a data-only message while the process lifecycle is held in the background state.
 * The test then looks for a notification whose text is the decoded "hi there". It checks that the
 * notification's content intent opens ChatActivity for extension 102. The shared lifecycle state
 * is saved first and put back in a finally block.
 */
package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belribex.cti.ChatActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.firebase.FirebaseMessaging;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A chat-message push shows a notification that opens that colleague's chat. */
@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    private ChatServers servers;

    @After
    public void tearDown() {
        ChatServers.close(servers);
    }

    @Test
    public void messagePushOpensItsChat() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        // The app goes to the background (the process lifecycle is a JVM-wide singleton here, so it is set, not derived).
        androidx.lifecycle.LifecycleRegistry process = (androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle();
        // Saved so the finally block can restore the process-wide lifecycle state for later tests.
        androidx.lifecycle.Lifecycle.State before = process.getCurrentState();
        // CREATED is below STARTED, which is the state of a process with no visible activity.
        process.setCurrentState(androidx.lifecycle.Lifecycle.State.CREATED);
        try {
            // create() runs the service's onCreate before onMessageReceived is called directly
            // with the push data; the name and text are percent-encoded, and the decoded forms are
            // expected in the notification.
            Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage.Builder("pbx@fcm")
                    .setData(Map.of("event", "message", "messageId", "m1", "number", "102", "name", "Bob%20Brown", "message", "hi%20there"))
                    .build());
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Polled because the notification may be posted after onMessageReceived returns.
            ChatServers.await(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> "hi there".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 10);
            // String.valueOf turns a missing text into "null", so notifications without text are
            // skipped instead of failing the search.
            Notification n = shadowOf(nm).getAllNotifications().stream()
                    .filter(x -> "hi there".equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("102", open.getStringExtra(ChatActivity.EXTRA_EXTENSION));
        } finally {
            // The earlier state is put back only when it was CREATED or later.
            if (before.isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) process.setCurrentState(before);
        }
    }
}
