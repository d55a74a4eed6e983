/*
 * Host part for Robolectric (not app code): it does the system's share that Robolectric only
 * records. It keeps the main looper running with the clock in step with real time, creates and
 * resumes each activity that is started (and destroys it once it finishes), creates and starts each
 * started service (and destroys it when stopped), and prints each new screen it reaches: the top
 * activity and its visible texts, toasts and dialogs. It gives the device an Android id and starts
 * the API stand-in (ApiServer) once per run. The start command and the tests both use it.
 */
package com.selvevo.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevo.vpn.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppHost {
    private static ApiServer api;

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final boolean print;
    private String lastScreen = "";
    private Toast lastToast;
    private Dialog lastDialog;
    private long clock = System.currentTimeMillis();

    public AppHost(boolean print) {
        this.print = print;
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        api();
    }

    /** The API stand-in, started with the secret from the app's resources on first use. */
    public static synchronized ApiServer api() {
        if (api == null) {
            try {
                api = ApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.vpnu_app_secret));
            } catch (IOException e) {
                throw new IllegalStateException("The API stand-in does not start", e);
            }
        }
        return api;
    }

    /** Starts the activity that the manifest names as the launcher, as the system would. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(intent, 0);
        String name = launchers.isEmpty() ? null : launchers.get(0).activityInfo.name;
        if (name == null) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        intent.setClassName(application, name);
        application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
        return top();
    }

    /** Runs the app until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; screen: " + screen());
            }
            sleep();
        }
    }

    /** Runs the app for the given time. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** The activity on top: the last one started that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** The top activity's name and its visible texts. */
    public String screen() {
        Activity activity = top();
        if (activity == null) {
            return "(no activity)";
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** One round: runs what is due on the main looper, then does the system's part. */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        boolean changed = true;
        while (changed) {
            changed = startActivities() | runServices() | destroyFinished();
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
    }

    private boolean startActivities() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowApplication.getNextStartedActivity()) != null) {
            activities.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
            started = true;
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            if (intent.getComponent() == null) {
                ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
                intent.setClassName(application, info.activityInfo.name);
            }
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
                // bindService hands the connection the binder that the service's onBind returns.
                shadowApplication.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), controller.get().onBind(intent));
            }
            controller.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        while ((intent = shadowApplication.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                changed = true;
            }
        }
        return changed;
    }

    private boolean destroyFinished() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                changed = true;
            }
        }
        return changed;
    }

    private void report() {
        if (!print) {
            return;
        }
        String screen = screen();
        if (!screen.equals(lastScreen)) {
            System.out.println("[screen] " + screen);
            lastScreen = screen;
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("[dialog] " + String.join(" | ", texts));
            lastDialog = dialog;
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
