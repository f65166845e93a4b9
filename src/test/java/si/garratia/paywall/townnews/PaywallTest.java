/*
 * Tests the paywall's login flow on a plain FragmentActivity against a local sign-in endpoint.
 * Paywall.login reports through AccessCallback, whose four methods append to calls so each test
 * can check their order. Without stored credentials, or with rejected ones, login denies access
 * and shows a PaywallDialog, which is looked up by tag after the main looper has been idled.
 * Credentials and the time of the last server check are kept in the "TownNewsPaywallSettings"
 * preferences, and the tests write them directly to drive the recheck path.
 */
package si.garratia.paywall.townnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.obrinor.android.v2.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServers;
import testsupport.Async;
import testsupport.RoboBase;

public class PaywallTest extends RoboBase {
    private static final String SIGN_IN = "http://127.0.0.1:" + StandInServers.PORT + "/townnews";

    private FragmentActivity activity;
    /**
     * Each callback method appends its own word, so a single list records both which outcomes
     * occurred and their order.
     */
    private final List<String> calls = new ArrayList<String>();
    private final Paywall.AccessCallback callback = new Paywall.AccessCallback() {
        public void onAccessAllowed() {
            calls.add("allowed");
        }

        public void onAccessDenied() {
            calls.add("denied");
        }

        public void onLoginSuccess() {
            calls.add("loginSuccess");
        }

        public void onLoginFailed() {
            calls.add("loginFailed");
        }
    };

    @Before
    public void openActivity() {
        // A fresh activity is built before each test, so no dialog remains from an earlier one.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private Paywall paywall(String url) {
        return new Paywall(activity, url, "townnews-app-key", "townnews-app-secret");
    }

    private PaywallDialog dialog() {
        // Idling first applies any posted show or dismiss, so null here means the dialog is
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        return (PaywallDialog) activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog");
    }

    private void storeCredentials(String user, String password, long lastCheck) {
        activity.getSharedPreferences("TownNewsPaywallSettings", Context.MODE_PRIVATE).edit()
                .putString("Username", user).putString("Password", password).putLong("LastLoginCheck", lastCheck).commit();
    }

    /**
     * The assertions after the click check the in-progress state, with progress shown and the
     * button disabled, before any server answer can arrive.
     */
    private void typeAndLogIn(String user, String password) {
        View view = dialog().getView();
        ((EditText) view.findViewById(R.id.townNewsUsername)).setText(user);
        ((EditText) view.findViewById(R.id.townNewsPassword)).setText(password);
        view.findViewById(R.id.townNewsLoginButton).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.townNewsProgress).getVisibility());
        assertFalse(view.findViewById(R.id.townNewsLoginButton).isEnabled());
    }

    @Test
    public void withoutCredentialsAccessIsDeniedAndAKnownUserLogsInThroughTheDialog() {
        Paywall paywall = paywall(SIGN_IN);
        // With nothing stored, "denied" is recorded at once, before any request, and the dialog
        // opens.
        paywall.login(callback);
        assertEquals(List.of("denied"), calls);

        typeAndLogIn("reader", "news123");
        Async.waitFor("the login", () -> calls.contains("loginSuccess"));

        assertNull(dialog());
        // The user id is the screen name returned by the server, not the typed user name.
        assertEquals("Daily Reader", paywall.getUserId());
        // The second login checks the newly stored credentials with the server once, and the third
        // login, on the same day, is answered from storage without a request.
        paywall.login(callback);
        Async.waitFor("the first check of the stored credentials", () -> calls.contains("allowed"));
        int requests = StandInServers.TOWN_NEWS.getRequestCount();
        paywall.login(callback);
        assertEquals(List.of("denied", "loginSuccess", "allowed", "allowed"), calls);
        assertEquals("stored credentials are rechecked at most once a day", requests, StandInServers.TOWN_NEWS.getRequestCount());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() {
        Paywall paywall = paywall(SIGN_IN);
        paywall.login(callback);

        typeAndLogIn("reader", "wrong");
        View view = dialog().getView();
        TextView error = (TextView) view.findViewById(R.id.townNewsError);
        // Once the error is visible, the dialog is back in its idle state and nothing has been
        // stored for the user.
        Async.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);

        assertEquals("Invalid user name or password", error.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.townNewsProgress).getVisibility());
        assertTrue(view.findViewById(R.id.townNewsLoginButton).isEnabled());
        assertNull(paywall.getUserId());
        assertNull(activity.getSharedPreferences("TownNewsPaywallSettings", Context.MODE_PRIVATE).getString("Username", null));
    }

    @Test
    public void anAnswerThatArrivesAfterCancelLeavesTheClosedDialogAlone() {
        // AsyncTask work is queued in the list instead of run, so the test decides when the
        // sign-in request runs: after Cancel has already closed the dialog.
        List<Runnable> requests = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Debug messages under the "Verve" tag are captured so their exact order can be checked
        // below.
        ShadowLog.setLoggable("Verve", Log.DEBUG);
        for (String password : List.of("not-it", "news123")) {
            // NavigationActivity opens the paywall dialog itself when it starts, so typing can
            // begin without a login call.
            activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
            typeAndLogIn("reader", password);
            dialog().getView().findViewById(R.id.townNewsCancel).performClick();
            // Only one request is queued per round, and running it after cancellation must not
            // bring the dialog back.
            requests.remove(0).run();
            assertNull(dialog());
        }
        List<String> logs = new ArrayList<String>();
        ShadowLog.getLogsForTag("Verve").forEach(item -> logs.add(item.msg));
        // Each round logs "access denied" and then "login cancelled". Only the correct password
        // adds "logged in" once its late answer runs, and the wrong one adds nothing.
        assertEquals(List.of("Paywall: access denied", "Paywall: login cancelled", "Paywall: access denied",
                "Paywall: login cancelled", "Paywall: logged in"), logs);
    }

    @Test
    public void clearButtonsEmptyTheirFieldsAndCancelClosesTheDialog() {
        paywall(SIGN_IN).login(callback);
        View view = dialog().getView();
        EditText user = (EditText) view.findViewById(R.id.townNewsUsername);
        EditText password = (EditText) view.findViewById(R.id.townNewsPassword);
        user.setText("reader");
        password.setText("secret");

        // Each clear button empties only its own field.
        view.findViewById(R.id.townNewsUsernameClear).performClick();
        assertEquals("", user.getText().toString());
        assertEquals("secret", password.getText().toString());
        view.findViewById(R.id.townNewsPasswordClear).performClick();
        assertEquals("", password.getText().toString());

        view.findViewById(R.id.townNewsCancel).performClick();
        assertNull(dialog());
        // Cancel reports loginFailed after the initial denial.
        assertEquals(List.of("denied", "loginFailed"), calls);
    }

    @Test
    public void storedCredentialsAreRecheckedAfterADay() {
        // The last check is two days, or 172,800,000 ms, in the past, which is older than the
        // one-day limit and therefore forces a recheck.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        storeCredentials("reader", "news123", twoDaysAgo);
        int requests = StandInServers.TOWN_NEWS.getRequestCount();

        // A stale stored login costs exactly one request and ends with "allowed" alone, without
        // showing the dialog.
        paywall(SIGN_IN).login(callback);
        Async.waitFor("the recheck", () -> !calls.isEmpty());

        assertEquals(List.of("allowed"), calls);
        assertEquals(requests + 1, StandInServers.TOWN_NEWS.getRequestCount());
    }

    @Test
    public void rejectedStoredCredentialsDenyAndShowTheDialog() {
        // A last-check time of 0 forces a recheck, and the server rejecting the stored password
        // leads to a denial and the dialog.
        storeCredentials("reader", "changed", 0);

        paywall(SIGN_IN).login(callback);
        Async.waitFor("the recheck", () -> !calls.isEmpty());

        assertEquals(List.of("denied"), calls);
        assertNotNull(dialog());
    }

    @Test
    public void unreachableServiceAllows() {
        storeCredentials("reader", "news123", 0);

        // Nothing listens on port 1, so the request fails; a reader with stored credentials is
        // still allowed, and no dialog opens.
        paywall("http://127.0.0.1:1/townnews").login(callback);
        Async.waitFor("the recheck", () -> !calls.isEmpty());

        assertEquals(List.of("allowed"), calls);
        assertNull(dialog());
    }

    @Test
    public void logoutClearsAndDismissAllDialogsClosesTheDialog() {
        Paywall paywall = paywall(SIGN_IN);
        // The check time is fresh, so any denial after logout comes from the cleared credentials,
        // not from a recheck.
        storeCredentials("reader", "news123", System.currentTimeMillis());
        activity.getSharedPreferences("TownNewsPaywallSettings", Context.MODE_PRIVATE).edit()
                .putString("ScreenName", "Daily Reader").commit();

        paywall.logout();
        assertNull(paywall.getUserId());
        paywall.login(callback);
        assertEquals(List.of("denied"), calls);
        assertNotNull(dialog());

        // dismissAllDialogs closes the open PaywallDialog without any login outcome being needed.
        paywall.dismissAllDialogs();
        assertNull(dialog());
    }
}
