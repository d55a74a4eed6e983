/*
 * Host part for Robolectric (not app code): it does the system's share that Robolectric only
 * records. It keeps the main looper running with the clock in step with real time, creates and
 * resumes each activity that is started (and destroys it once it finishes), creates and starts each
 * started service (and destroys it once it is stopped and no connection is bound), binds services
 * as the system would (a connection gets a binder that carries each call, parcelled, to the
 * service's own onBind binder; the running services and their processes are reported to
 * ActivityManager), keeps a screen of the system's that an activity starts for a result (such as
 * the VPN consent screen) until answer() gives its result, and prints each new screen it reaches:
 * the top activity and its visible texts, toasts and dialogs. It gives the device an Android id and
 * starts the API stand-in (ApiServer) once per run. The start command and the tests both use it.
 */
package com.selvevo.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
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
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public class AppHost {
    private static ApiServer api;

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The onBind binder of each created service, by class name. */
    private final Map<String, IBinder> serviceBinders = new ConcurrentHashMap<>();
    private final List<ActivityManager.RunningAppProcessInfo> baseProcesses = new ArrayList<>();
    /** Services that were stopped while a connection was still bound to them. */
    private final List<String> stopped = new ArrayList<>();
    private Activity systemScreenCaller;
    private Intent systemScreen;
    private final boolean print;
    private String lastScreen = "";
    private Toast lastToast;
    private Dialog lastDialog;
    private long clock = System.currentTimeMillis();

    public AppHost(boolean print) {
        this.print = print;
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        api();
        // The app holds the VPN permission unless a run withdraws it (Robolectric's default answer
        // of VpnService.prepare is an empty intent).
        ShadowVpnService.setPrepareResult(null);
        // The app's native library directory, which Robolectric leaves unset: where vpnu-utils is.
        application.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path", ".")
                .split(File.pathSeparator)[0]).getAbsolutePath();
        for (ActivityManager.RunningAppProcessInfo process : activityManager().getRunningAppProcesses()) {
            if (process.processName.equals(application.getPackageName())) {
                baseProcesses.add(process);
            }
        }
        try {
            ServiceInfo[] declared = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                ComponentName component = new ComponentName(info.packageName, info.name);
                shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, new ServiceBinder(info.name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /** The system's screen that an activity started for a result and that waits for answer(). */
    public Intent systemScreen() {
        return systemScreen;
    }

    /** Closes the system's screen with the given result, which goes back to the activity that started it. */
    public void answer(int resultCode, Intent data) {
        Intent intent = systemScreen;
        systemScreen = null;
        shadowOf(systemScreenCaller).receiveResult(intent, resultCode, data);
        step();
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
            if (application.getPackageManager().resolveActivity(intent, 0) == null) {
                systemScreen = intent;
                systemScreenCaller = top();
                continue;
            }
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
            }
            if (!serviceBinders.containsKey(name)) {
                serviceBinders.put(name, controller.get().onBind(intent));
            }
            stopped.remove(name);
            controller.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        while ((intent = shadowApplication.getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (services.containsKey(name) && !stopped.contains(name)) {
                stopped.add(name);
                changed = true;
            }
        }
        // A stopped service runs on while connections are bound to it.
        while (!stopped.isEmpty() && shadowApplication.getBoundServiceConnections().isEmpty()) {
            String name = stopped.remove(0);
            serviceBinders.remove(name);
            services.remove(name).destroy();
            changed = true;
        }
        if (changed) {
            reportRunningServices();
        }
        return changed;
    }

    /** Tells ActivityManager which services run, in the processes the manifest gives them. */
    private void reportRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(baseProcesses);
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, name);
            info.started = !stopped.contains(name);
            try {
                info.process = application.getPackageManager().getServiceInfo(info.service, 0).processName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.add(info);
            if (processes.stream().noneMatch(process -> process.processName.equals(info.process))) {
                processes.add(new ActivityManager.RunningAppProcessInfo(info.process, processes.size() + 1,
                        new String[] {application.getPackageName()}));
            }
        }
        shadowOf(activityManager()).setServices(running);
        shadowOf(activityManager()).setProcesses(processes);
    }

    private ActivityManager activityManager() {
        return (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * What a bound connection gets: each call goes, parcelled as between processes, to the onBind
     * binder of the service once it has been created; a service that is gone answers as a dead one.
     */
    private final class ServiceBinder extends Binder {
        private final String name;

        ServiceBinder(String name) {
            this.name = name;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long end = System.currentTimeMillis() + 5000;
            IBinder target;
            while ((target = serviceBinders.get(name)) == null && Looper.myLooper() != Looper.getMainLooper()
                    && System.currentTimeMillis() < end) {
                AppHost.sleep();
            }
            if (target == null) {
                throw new DeadObjectException();
            }
            return target.transact(code, data, reply, flags);
        }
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
