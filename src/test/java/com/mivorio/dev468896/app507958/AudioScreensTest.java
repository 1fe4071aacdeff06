/*
 * Runs one main path through four further audio screens: the list loads with four rows, a row is
 * played, next is pressed, and playback is paused. Each screen has a subclass of its playlist
 * manager whose resources go through onTestHost, so playlist URLs reach the local StubHost. setUp
 * binds one AudioService and one AudioCacheService as the screens expect, and pump() drains the
 * started services. It runs only the manager's intents and AudioService's, and drops the rest.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.nio.file.Paths;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubhost.StubHost;

/** The other four audio list screens as the app joins them: own manager, audio service, cache service. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private static final String P = "com.mivorio.dev468896.app507958.";
    /**
     * Static because Robolectric builds the manager subclasses itself; setUp sets it before any
     * screen is opened.
     */
    static String host;

    /** The screens' arrays name the stand-in host at port 8089; the test's host runs on a free port. */
    static Resources onTestHost(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id).clone();
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("http://localhost:8089", host);
                }
                return values;
            }
        };
    }

    /**
     * Overriding getResources routes this manager's array lookups through onTestHost; the next
     * three classes do the same for their screens.
     */
    public static class Manager44 extends Audio76244_PlaylistManager {
        @Override
        public Resources getResources() {
            return onTestHost(super.getResources());
        }
    }

    public static class Manager085 extends Audioplayer_1610269085_d46d0b0a0c_PlaylistManager {
        @Override
        public Resources getResources() {
            return onTestHost(super.getResources());
        }
    }

    public static class Manager761 extends Audioplayer_1610272761_39aded09d7_PlaylistManager {
        @Override
        public Resources getResources() {
            return onTestHost(super.getResources());
        }
    }

    public static class Manager126 extends Audioplayer_1610273126_83cf0b30cb_PlaylistManager {
        @Override
        public Resources getResources() {
            return onTestHost(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StubHost stubHost;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        stubHost = new StubHost(0, Paths.get("stubs/www"));
        host = stubHost.url("");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding intents must match those the screens send, so the bound services are the ones
        // asserted on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        stubHost.stop();
    }

    /** Runs what the screen asked for (its playlist manager, audio service commands) until nothing is left. */
    private void pump(Class<?> managerClass, Consumer<Intent> manager) {
        // At most 50 rounds. Intents for components other than the manager and AudioService, such
        // as the cache loader, are taken off the queue without being run.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String target = intent.getComponent().getClassName();
            // Matching on managerClass, the app's manager class, works because the subclass
            // instance is reached only through the manager callback.
            if (target.equals(managerClass.getName())) {
                manager.accept(intent);
            } else if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Load (expanding the remote playlist), tap the first row, next, pause. */
    private <A extends Activity> void walkMainPath(Class<A> screenClass, Class<?> managerClass, Consumer<Intent> manager,
            String firstTitle, String secondTitle) {
        ActivityController<A> controller = Robolectric.buildActivity(screenClass).setup();
        A screen = controller.get();
        pump(managerClass, manager);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Four rows are expected, with the remote track expanded into the fourth.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote Tone", ((TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());

        list.getChildAt(0).performClick();
        pump(managerClass, manager);
        assertTrue(audio.isPlaying());
        assertEquals(firstTitle, audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        pump(managerClass, manager);
        assertEquals(secondTitle, audio.getCurrentItem().title);

        screen.findViewById(R.id.pause).performClick();
        pump(managerClass, manager);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The screen is destroyed here because tearDown only stops the host.
        controller.pause().stop().destroy();
    }

    @Test
    public void audio76244PlaysItsList() {
        Manager44 manager = Robolectric.buildIntentService(Manager44.class).create().get();
        walkMainPath(Audio76244.class, Audio76244_PlaylistManager.class, manager::onHandleIntent, "Audio 2 tone 1", "Audio 2 tone 2");
    }

    @Test
    public void audioplayer1610269085PlaysItsList() {
        Manager085 manager = Robolectric.buildIntentService(Manager085.class).create().get();
        walkMainPath(Audioplayer_1610269085_d46d0b0a0c.class, Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.class,
                manager::onHandleIntent, "Audio 4 tone 1", "Audio 4 tone 2");
    }

    @Test
    public void audioplayer1610272761PlaysItsList() {
        Manager761 manager = Robolectric.buildIntentService(Manager761.class).create().get();
        walkMainPath(Audioplayer_1610272761_39aded09d7.class, Audioplayer_1610272761_39aded09d7_PlaylistManager.class,
                manager::onHandleIntent, "Audio 6 tone 1", "Audio 6 tone 2");
    }

    @Test
    public void audioplayer1610273126PlaysItsList() {
        Manager126 manager = Robolectric.buildIntentService(Manager126.class).create().get();
        walkMainPath(Audioplayer_1610273126_83cf0b30cb.class, Audioplayer_1610273126_83cf0b30cb_PlaylistManager.class,
                manager::onHandleIntent, "Audio 3 tone 1", "Audio 3 tone 2");
    }
}
