/*
 * Controls access to paywalled content by keeping a login in the activity's private
 * SharedPreferences. The callback form of login reads the stored credentials and either grants
 * access at once or re-authenticates through Api at most once a day. With no credentials, or after
 * a rejected check, it denies access and shows the PaywallDialog. The dialog's credential form of
 * login stores the credentials and screen name on success and reports back to both the dialog and
 * the AccessCallback kept from the earlier call. logout wipes the stored state, so the next access
 * check sends the user back to the dialog.
 */
package si.garratia.paywall.townnews;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

public class Paywall {
    private static final String PAYWALL_DIALOG = "PaywallDialog";

    private static final String PAYWALL_SETTINGS = "TownNewsPaywallSettings";
    private static final String USERNAME = "Username";
    private static final String PASSWORD = "Password";
    private static final String LAST_LOGIN_CHECK = "LastLoginCheck";
    private static final String SCREEN_NAME = "ScreenName";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int.
     */
    private static final int LOGIN_CHECK_TIMEOUT = 1000 * 60 * 60 * 24;

    private FragmentActivity activity;
    private Api api;
    private AccessCallback accessCallback;

    public Paywall(FragmentActivity activity, String baseUrl, String key, String secret) {
        this.activity = activity;
        api = new Api(baseUrl, key, secret);
    }

    /**
     * The callback is kept in a field, so later dialog logins also report to it through
     * onLoginSuccess.
     */
    public void login(AccessCallback accessCallback) {
        this.accessCallback = accessCallback;
        String userName = getSettings().getString(USERNAME, null);
        String password = getSettings().getString(PASSWORD, null);

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            if (shouldCheckLogin()) {
                // The time is stored before the request finishes, so a failed or unanswered check
                // still delays the next one by a day.
                storeLoginCheckTime();
                api.authenticate(userName, password, new ResponseCallback() {
                    @Override
                    public void onError(Error error) {
                        // An UNKNOWN error still grants access; any other error type denies access
                        // and reopens the dialog.
                        if (error.getType() == Error.ErrorType.UNKNOWN) {
                            if (Paywall.this.accessCallback != null) {
                                Paywall.this.accessCallback.onAccessAllowed();
                            }
                        } else {
                            if (Paywall.this.accessCallback != null) {
                                Paywall.this.accessCallback.onAccessDenied();
                            }
                            showDialog();
                        }
                    }

                    @Override
                    public void onSuccess(Object object) {
                        if (Paywall.this.accessCallback != null) {
                            Paywall.this.accessCallback.onAccessAllowed();
                        }
                    }
                });
            } else {
                if (Paywall.this.accessCallback != null) {
                    Paywall.this.accessCallback.onAccessAllowed();
                }
            }
        } else {
            if (Paywall.this.accessCallback != null) {
                Paywall.this.accessCallback.onAccessDenied();
            }
            showDialog();
        }
    }

    /**
     * With no stored time the default of 0 makes the first check due. Example: last check at T,
     * now T+25h gives T+1h > T, so it is due; at T+23h it is not.
     */
    private boolean shouldCheckLogin() {
        return (System.currentTimeMillis() - LOGIN_CHECK_TIMEOUT) >
                getSettings().getLong(LAST_LOGIN_CHECK, 0);
    }

    private void storeLoginCheckTime() {
        getSettings().edit().putLong(LAST_LOGIN_CHECK, System.currentTimeMillis()).apply();
    }

    /**
     * An already shown dialog found by tag is given the current callback instead of being added a
     * second time.
     */
    public void showDialog() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(PAYWALL_DIALOG);
        if (prev == null) {
            ft.addToBackStack(null);
            PaywallDialog paywallDialog = new PaywallDialog();
            paywallDialog.initialize(this, accessCallback);
            paywallDialog.show(ft, PAYWALL_DIALOG);
        } else {
            PaywallDialog paywallDialog = (PaywallDialog) prev;
            paywallDialog.initialize(this, accessCallback);
        }
    }

    public void dismissAllDialogs() {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(PAYWALL_DIALOG);
        if (dialog != null) {
            ((PaywallDialog) dialog).dismiss();
        }
    }

    /**
     * Used by the dialog; a failed login stores nothing and only sends the error message to the
     * dialog callback.
     */
    public void login(final String userName, final String password, final PaywallDialogCallback dialogCallback) {
        api.authenticate(userName, password, new ResponseCallback() {
            @Override
            public void onError(Error error) {
                if (dialogCallback != null) {
                    dialogCallback.onError(error.getMessage());
                }
            }

            @Override
            public void onSuccess(Object object) {
                // This relies on Api delivering the screen name as a String for authentication; a
                // null or empty name leaves any earlier stored name in place.
                String screenName = (String) object;
                if (!TextUtils.isEmpty(screenName)) {
                    storeScreenName(screenName);
                }
                storeCredentials(userName, password);
                if (dialogCallback != null) {
                    dialogCallback.onSuccess();
                }
                if (accessCallback != null) {
                    Paywall.this.accessCallback.onLoginSuccess();
                }
            }
        });
    }

    public void logout() {
        // This clears every key, including the last check time, so the next login(AccessCallback)
        // finds no credentials.
        getSettings().edit().clear().apply();
    }

    private void storeCredentials(String username, String password) {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USERNAME, username);
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    private void storeScreenName(String screenName) {
        getSettings().edit().putString(SCREEN_NAME, screenName).apply();
    }

    private SharedPreferences getSettings() {
        return activity.getSharedPreferences(PAYWALL_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the screen name saved by the last successful dialog login, or null if none is
     * stored.
     */
    public String getUserId() {
        return getSettings().getString(SCREEN_NAME, null);
    }

    public static interface AccessCallback {
        void onAccessAllowed();
        void onAccessDenied();
        void onLoginSuccess();
        void onLoginFailed();
    }

    public static interface PaywallDialogCallback {
        void onSuccess();
        void onError(String reason);
    }
}
