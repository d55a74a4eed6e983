package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dordezo.androidkeepsolidcommon.SdkCalls;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Creates an account on the API stand-in through the SDK. */
    static void register(AppHost host, String login, String password) throws KSException {
        SdkCalls.blocking(host, () -> VPNUFacade.getInstance().getAuthorizer().registerWithLogin(login, password));
    }

    /** Records each activity the app creates from now on. */
    static List<Activity> recordCreated() {
        List<Activity> created = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return created;
    }

    @Test
    public void signInByButtonAndByDone() throws Exception {
        AppHost host = new AppHost(false);
        register(host, "login@example.com", "secret1");
        LoginActivity login = (LoginActivity) host.launch();
        ((EditText) login.findViewById(R.id.login_input)).setText("login@example.com");
        EditText password = login.findViewById(R.id.password_input);
        password.setText("wrong12");
        login.findViewById(R.id.enter_btn).performClick();
        host.waitFor("the error toast", 10000, () -> host.lastToast() != null);
        assertEquals("Wrong e-mail or password.", host.lastToast());
        assertEquals(login, host.top());

        List<Activity> created = recordCreated();
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.waitFor("the splash screen", 10000, () -> created.stream().anyMatch(a -> a instanceof SplashScreenActivity));
        assertEquals("login@example.com", PreferencesManager.getInstance().getStoredLogin());
        assertEquals("secret1", PreferencesManager.getInstance().getStoredPassword());
    }

    @Test
    public void forgotPasswordNamesTheAddressOrShowsTheError() throws Exception {
        AppHost host = new AppHost(false);
        register(host, "forgot@example.com", "secret1");
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        LoginActivity login = (LoginActivity) host.top();
        EditText email = login.findViewById(R.id.login_input);
        email.setText("nobody@example.com");
        login.findViewById(R.id.btn_forgot_pass).performClick();
        host.waitFor("the error toast", 10000, () -> host.lastToast() != null);
        assertEquals("The e-mail address is not valid.", host.lastToast());

        email.setText("forgot@example.com");
        login.findViewById(R.id.btn_forgot_pass).performClick();
        host.waitFor("the Snackbar", 10000,
                () -> host.screen().contains("Password recovery letter was sent to email forgot@example.com"));
    }
}
