package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void registerChecksInputInOrderThenOpensSplash() throws Exception {
        AppHost host = new AppHost(false);
        LoginActivityTest.register(host, "taken@example.com", "secret1");
        host.launch().findViewById(R.id.btn_new_ks_id).performClick();
        host.waitFor("the registration screen", 5000, () -> host.top() instanceof RegistrationActivity);
        RegistrationActivity reg = (RegistrationActivity) host.top();
        EditText email = reg.findViewById(R.id.reg_login_input);
        EditText password = reg.findViewById(R.id.reg_password_input);
        EditText confirm = reg.findViewById(R.id.confirm_password_input);

        email.setText("new@example");
        password.setText("abcde");
        reg.findViewById(R.id.register_btn).performClick();
        host.waitFor("the e-mail message", 5000, () -> host.screen().contains("Invalid e-mail!"));
        assertFalse(host.screen(), host.screen().contains("Password is too short!"));

        email.setText("new@example.com");
        confirm.setText("other");
        reg.findViewById(R.id.register_btn).performClick();
        host.waitFor("the length message", 5000, () -> host.screen().contains("Password is too short!"));
        assertEquals("", password.getText().toString() + confirm.getText());

        password.setText("abcdef");
        confirm.setText("abcdeg");
        reg.findViewById(R.id.register_btn).performClick();
        host.waitFor("the confirmation message", 5000, () -> host.screen().contains("Invalid password confirmation!"));
        assertEquals("", password.getText().toString() + confirm.getText());

        email.setText("taken@example.com");
        password.setText("abcdef");
        confirm.setText("abcdef");
        reg.findViewById(R.id.register_btn).performClick();
        host.waitFor("the error toast", 10000, () -> host.lastToast() != null);
        assertEquals("An account with this e-mail address already exists.", host.lastToast());

        List<Activity> created = LoginActivityTest.recordCreated();
        email.setText("new@example.com");
        reg.findViewById(R.id.register_btn).performClick();
        host.waitFor("the splash screen", 10000, () -> created.stream().anyMatch(a -> a instanceof SplashScreenActivity));
        View message = reg.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Registration successful!", ((TextView) message).getText().toString());
        // The new account's credentials are kept, so the splash screen goes on to the server list.
        host.waitFor("the server list", 20000, () -> host.top() instanceof ServerListActivity);
    }
}
