package com.lanvedex.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.DownloadService;
import com.lanvedex.play.api.ApiClient;
import com.lanvedex.play.helper.Navigator;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInSite;

/**
 * Does the host's part for the tests and the start example, as Android would: the stand-in site
 * on loopback (reached through the JVM's proxy settings), an MP3 decoder for Robolectric's device,
 * services created and started from the intents the app sends, and the main looper run in step
 * with real time while background threads work. Each test is a fresh start of the app's process.
 */
public class AppHost extends ExternalResource {
    public static StandInSite site;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        startSite();
        androidRetrofit();
        // Robolectric keeps static fields from test to test; a new process would start without them.
        Navigator.instance = null;
        ApiClient.loyalBooksService = null;
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        for (String name : new String[]{"sIsBadgeCounterSupported", "sShortcutBadger"}) {
            Field badger = ShortcutBadger.class.getDeclaredField(name);
            badger.setAccessible(true);
            badger.set(null, null);
        }
        // An online device's network is validated (ExoPlayer's DownloadManager waits for that).
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> sc : services.values()) {
            try {
                sc.destroy();
            } catch (Exception ignored) {
            }
        }
        services.clear();
    }

    /**
     * Starts the stand-in site once per JVM and points the app at it.
     */
    public static void startSite() {
        try {
            if (site == null) {
                site = StandInSite.start();
            }
            site.usePropertiesProxy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrofit hands its callbacks to the main thread only when the VM is Android's ("Dalvik");
     * on the JVM it would call them on OkHttp's threads. It reads the name once, when its
     * Platform class is first loaded, so that class is loaded here with Android's name.
     */
    public static void androidRetrofit() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Robolectric's device has no MP3 decoder: this one passes 1152 silent 16-bit mono samples
     * on for each MPEG frame it is given.
     */
    public static void addMp3Decoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("pass.mp3").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 32000, 1)).build()).build());
        ShadowMediaCodec.addDecoder("pass.mp3", new ShadowMediaCodec.CodecConfig(4096, 8192, (in, out) -> {
            for (int k = 0; k < 2304 && out.hasRemaining(); k++) {
                out.put((byte) 0);
            }
            in.position(in.limit());
        }));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Creates and starts each service the app asked for, as Android would.
     */
    @SuppressWarnings("unchecked")
    public void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> sc = services.get(component.getClassName());
            if (sc == null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                    sc = Robolectric.buildService(cls, intent).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                services.put(component.getClassName(), sc);
            }
            sc.withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        deliverServiceStarts();
        ServiceController<? extends Service> sc = services.get(cls.getName());
        if (sc == null) {
            sc = Robolectric.buildService(cls).create();
            services.put(cls.getName(), sc);
        }
        return (T) sc.get();
    }

    /**
     * Runs the main looper for about ms of both clock and real time.
     */
    public void run(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        deliverServiceStarts();
    }

    public void settle() {
        run(300);
    }

    /**
     * Runs the app until the condition holds; fails after 20 s of real time.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public Fragment current() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.fragment_first);
    }

    /**
     * Waits until the current screen is of the given class.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T screen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(current()) && current().getView() != null);
        return (T) current();
    }

    public RecyclerView list(int id) {
        return current().getView().findViewById(id);
    }

    /**
     * Lays out every row of the list and returns the texts of the given view in each row.
     */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    public static View rowWithText(RecyclerView list, int textId, String text) {
        rowTexts(list, textId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list, textId));
    }

    /**
     * Every text shown in a view tree, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
