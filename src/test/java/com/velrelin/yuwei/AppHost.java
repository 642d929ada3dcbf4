package com.velrelin.yuwei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.stub.CalendarProviderStub;
import com.velrelin.yuwei.stub.ContactsProviderStub;
import com.velrelin.yuwei.stub.MediaProviderStub;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jcifs.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does under Robolectric what Android does for the app: runs the services it starts (onCreate,
 * onStartCommand, onDestroy on stopService or stopSelf), hands SHService's real binder to
 * bindService, moves the main looper's clock while background threads (network) run, and opens
 * the activity a screen started.
 */
public final class AppHost {

    private static final File SAMBA_HOME = new File("target/samba-tests").getAbsoluteFile();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs SHService as Android would and lets bindService reach it. Call before any screen. What
     * an earlier test left open is closed first, so its screens and service get no more events.
     */
    public static SHService shService() {
        for (ActivityController<? extends Activity> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException endedWithItsTest) {
                // its application is gone (receivers, windows): nothing left to tear down
            }
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        Intent intent = new Intent(app(), SHService.class);
        ServiceController<SHService> controller = Robolectric.buildService(SHService.class, intent).create();
        services.put(SHService.class.getName(), controller);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SHService.class), controller.get().onBind(intent));
        return controller.get();
    }

    /** Installs the stand-ins of Android's contacts, calendar and media providers. */
    public static void systemProviders() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
    }

    /** Starts, restarts and stops the app's services the way the app asked for. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // Stops first: the app stops a service before starting it again (restart), and a start
        // handled first would be torn down at once.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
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
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null && !name.equals(SHService.class.getName())) {
            controller.destroy();
        }
    }

    /**
     * Lets ms of app time pass at the pace of the wall clock: services and main-looper work run
     * while background threads do their I/O, and finished screens are destroyed.
     */
    public static void pump(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (true) {
            runServices();
            destroyFinished();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now, end) - last));
            last = now;
            if (now >= end) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        runServices();
        destroyFinished();
    }

    /** Pumps until the condition holds or maxMs have passed; returns the condition. */
    public static boolean pumpUntil(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pump(50);
        }
        return condition.getAsBoolean();
    }

    private static void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Opens (create, start, resume) an activity from an intent. Services it starts in onCreate run
     * before it gets a binding, as on Android.
     */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        runServices();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        activities.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    /** Opens the activity that a screen started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity openNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user comes back to this screen from one on top of it (pause, stop, restart, resume). */
    public static void comeBackTo(Activity activity) {
        controllerOf(activity).pause().stop().restart().start().resume();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException(activity + " was not opened by AppHost");
    }

    /** End of a test: destroys the screens still open and the services (SHService too). */
    public static void closeAll() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text a user can see on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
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
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The box's SMB side for tests: Debian's smbd started once per JVM through
     * stubs/samba/samba.sh on a free loopback port, and the app pointed at it through its own
     * settings (GlobalConsts.PORT, GlobalConsts.initIP). Returns the folder behind the share "public".
     */
    public static File sambaShare() throws Exception {
        String port = System.getProperty("box.samba.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            samba("stop");
            samba("start", port);
            System.setProperty("box.samba.port", port);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    samba("stop");
                } catch (Exception ignored) {
                }
            }));
        }
        GlobalConsts.PORT = ":" + port;
        GlobalConsts.initIP("127.0.0.1");
        Config.setProperty("jcifs.smb.lmCompatibility", "2");
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        return new File(SAMBA_HOME, "data/public");
    }

    /** Runs stubs/samba/samba.sh (start PORT | stop) on the tests' Samba folder. */
    public static void samba(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File("stubs/samba/samba.sh").getAbsolutePath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).inheritIO();
        builder.environment().put("SAMBA_HOME", SAMBA_HOME.getPath());
        if (builder.start().waitFor() != 0 && "start".equals(args[0])) {
            throw new IllegalStateException("samba.sh start failed");
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
