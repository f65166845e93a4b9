/*
 * Collects a user name and password and hands them to the paywall's login. While login runs it
 * shows progress; on success it closes, and on failure it shows the reason under the fields.
 * initialize must give it the paywall before the login button is pressed. Cancel closes the dialog
 * and reports onLoginFailed to the access callback.
 */
package si.garratia.paywall.townnews;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The TownNews sign-in dialog: user name and password, each with a clear button, login with
 * progress, an error line and cancel.
 */
public class PaywallDialog extends DialogFragment {
    private Paywall paywall;
    private Paywall.AccessCallback accessCallback;

    private EditText username;
    private EditText password;
    private View loginButton;
    private View progress;
    private TextView error;

    /**
     * These fields aren't saved with the fragment, so a dialog the system rebuilds after a
     * configuration change has a null paywall and callback until initialize is called again.
     */
    public void initialize(Paywall paywall, Paywall.AccessCallback accessCallback) {
        this.paywall = paywall;
        this.accessCallback = accessCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TownNewsDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paywall_dialog, container, false);
        username = (EditText) view.findViewById(R.id.townNewsUsername);
        password = (EditText) view.findViewById(R.id.townNewsPassword);
        loginButton = view.findViewById(R.id.townNewsLoginButton);
        progress = view.findViewById(R.id.townNewsProgress);
        error = (TextView) view.findViewById(R.id.townNewsError);

        view.findViewById(R.id.townNewsUsernameClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username.setText("");
            }
        });
        view.findViewById(R.id.townNewsPasswordClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password.setText("");
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view.findViewById(R.id.townNewsCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // For the callback, cancelling counts as a failed login.
                if (accessCallback != null) {
                    accessCallback.onLoginFailed();
                }
            }
        });
        return view;
    }

    private void login() {
        // Clearing the old error and disabling the button before the call stops a second login
        // from starting while one runs.
        error.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        paywall.login(username.getText().toString(), password.getText().toString(), new Paywall.PaywallDialogCallback() {
            @Override
            public void onSuccess() {
                // The answer can arrive after the dialog was closed or its activity destroyed;
                // isAdded keeps a detached fragment from being dismissed or its views touched.
                if (isAdded()) {
                    dismiss();
                }
            }

            @Override
            public void onError(String reason) {
                if (!isAdded()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                // An empty or null reason falls back to the invalid-user-name-or-password text.
                error.setText(TextUtils.isEmpty(reason) ? getString(R.string.townnews_invalid_username_or_password) : reason);
                error.setVisibility(View.VISIBLE);
            }
        });
    }
}
