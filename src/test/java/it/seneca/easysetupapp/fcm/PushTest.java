/*
 * Drives pushed notifications and token registration through the app's own services under
 * Robolectric. receive feeds a data message to the messaging service, and a freshly built Selector
 * must then offer it once through its menu item and dialog. The registration test hands the
 * service a new token, then runs each queued registration service to its end against a local
 * TokenServer. Both tests read their results from the preferences named by Selector.TAG. The
 * token.server system property tells registrations where the server is, and it is cleared after
 * each test.
 */
package it.seneca.easysetupapp.fcm;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.TestBench;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import tokenserver.TokenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: pushed notifications in Selector's menu, and the token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notification title and the token-sent flag are read from this store, so the assertions
     * see what the services stored.
     */
    private final SharedPreferences sp = app.getSharedPreferences(Selector.TAG, Context.MODE_PRIVATE);

    @After
    public void noServer() {
        // Without this, the next test would inherit a server URL, possibly of a server that is
        // already stopped.
        System.clearProperty("token.server");
    }

    /** A data message reaching the service as Firebase hands it over. */
    private static void receive(String id, String url) {
        // The action and the message_id, title and body extras are those a data message carries.
        // Each call passes its own id ("m1", "m2").
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", id).putExtra("title", "News").putExtra("body", "Body");
        // With no url extra the dialog must offer no link button, as the second half of the
        // notification test checks.
        if (url != null)
            msg.putExtra("url", url);
        // The message goes through the service's own intent handling rather than a direct call to
        // its callback, as a real delivery does.
        Robolectric.setupService(FCMMessagingService.class).handleIntent(msg);
    }

    private static MenuItem notificationItem(Selector s) {
        // The menu lives on the appcompat action-bar toolbar, so the item's visibility tells
        // whether a notification is waiting.
        Toolbar bar = s.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.mnu_notification);
    }

    /** Starts Selector, chooses the notification item and returns the dialog it shows. */
    private static AlertDialog chooseNotification(Selector s) {
        assertTrue(notificationItem(s).isVisible());
        shadowOf(s).clickMenuItem(R.id.mnu_notification);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(d).getTitle().toString());
        assertEquals("Body", shadowOf(d).getMessage().toString());
        return d;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs whatever the click posted, such as the started activity or the item being
        // hidden, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationIsShownFromTheMenuOnce() {
        receive("m1", "https://vendor.example/news");
        Selector s = Robolectric.buildActivity(Selector.class).setup().get();
        // The neutral button opens the message's url, and afterwards the menu item is hidden, so a
        // notification is offered once.
        click(chooseNotification(s), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Uri.parse("https://vendor.example/news"), shadowOf(s).getNextStartedActivity().getData());
        assertFalse(notificationItem(s).isVisible());

        receive("m2", null);
        s = Robolectric.buildActivity(Selector.class).setup().get();
        AlertDialog d = chooseNotification(s);
        // A message without a url leaves the neutral button hidden. Dismissing with the negative
        // button still clears the stored title to "". The default "?" tells a missing key apart
        // from an empty one.
        assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(notificationItem(s).isVisible());
        assertEquals("", sp.getString("sp_title", "?"));
    }

    /** Runs the registrations started so far one after another, as the service takes them. */
    private void runRegistrations() {
        Intent start;
        // The loop takes every service start queued so far, one at a time, until none is left.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            FMCRegisterToken service = Robolectric.buildService(FMCRegisterToken.class, start)
                    .create().startCommand(0, 1).get();
            // The service counts as done only once it has stopped itself, so its work has finished
            // before the next start is taken or the caller asserts.
            TestBench.waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void tokenIsSentOnceWhenTheServerCanBeReached() throws Exception {
        TokenServer server = new TokenServer();
        // The server is stopped at once, so its URL points at nothing and the first send must
        // fail. The default true means a missing flag fails the check too.
        server.stop();
        System.setProperty("token.server", server.url());
        Robolectric.setupService(FCMMessagingService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        runRegistrations();
        assertFalse(sp.getBoolean("sp_token_send", true));

        server = new TokenServer();
        System.setProperty("token.server", server.url());
        // Building Selector again starts a new registration for the unsent token. The new server
        // must receive "tok-1" exactly once, and the flag becomes true.
        Robolectric.buildActivity(Selector.class).setup();
        runRegistrations();
        assertEquals(Collections.singletonList("tok-1"), server.tokens);
        assertTrue(sp.getBoolean("sp_token_send", false));

        Robolectric.buildActivity(Selector.class).setup();
        // With the flag set, a further Selector starts no registration at all.
        assertNull(shadowOf(app).getNextStartedService());
        server.stop();
    }
}
