/*
 * Checks the widget end to end under Robolectric. A widget is placed through the shadow widget
 * manager and its icon is clicked. The main looper is then run so the broadcast reaches
 * FlashlightWidgetReceiver, and the icon's drawable resource is read back. Camera "0" is
 * registered before every test. Tests force older code paths by overwriting Build.VERSION.SDK_INT.
 */
package com.velvolia.easytapflashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightWidgetTest.HomeScreen.class)
public class FlashlightWidgetTest
{
    /** Shows a provider's update on its widgets, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager
    {
        /**
         * Forwards the ComponentName overload to the id-array overload for every widget of that
         * provider, so the view the test holds receives the update.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** A device without a back-facing camera. */
    @Implements(Camera.class)
    public static class NoCamera
    {
        /**
         * Returning null gives the no-camera case that the toast test drives.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowCameraManager cameras = shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    private ImageView icon;

    @Before
    public void placeWidget() {
        // Camera "0" must exist before any tap, since the torch tests read its torch mode by that
        // id.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        int id = widgets.createWidget(FlashlightWidgetProvider.class, R.layout.easytapflashlight_widget);
        // The icon is looked up once, and every later tap and drawable check goes through this one
        // view.
        icon = widgets.getViewFor(id).findViewById(R.id.imageFlash2);
    }

    private int tap() {
        icon.performClick();
        // Clicking only queues the broadcast. Idling the looper lets the receiver run and redraw
        // the icon before the drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedWidgetShowsOffBulbAndTapIsBroadcastToReceiver() {
        assertEquals(R.drawable.lightbulb_off_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap();
        assertEquals(new ComponentName(context, FlashlightWidgetReceiver.class),
                shadowOf(context).getBroadcastIntents().get(0).getComponent());
        tap();
    }

    @Test
    public void tapsSwitchTorchOfFirstCameraFromSdk23() {
        // Adding a second camera shows that only id "0", the first, has its torch switched.
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(R.drawable.lightbulb_on_5, tap());
        assertTrue(cameras.getTorchMode("0"));
        assertEquals(R.drawable.lightbulb_off_4, tap());
        assertFalse(cameras.getTorchMode("0"));
    }

    @Test
    public void tapsOpenAndReleaseCameraInTorchModeBelowSdk23() {
        // Lowering SDK_INT below 23 makes the receiver use android.hardware.Camera instead of
        // CameraManager.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        assertEquals(R.drawable.lightbulb_on_5, tap());
        // The receiver holds the opened camera in this static field, read here by reflection.
        Camera camera = ReflectionHelpers.getStaticField(FlashlightWidgetReceiver.class, "cameraReciv");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.lightbulb_off_4, tap());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void tapWithoutCameraShowsToastAtSdk21() {
        // With SDK 21 the old Camera.open path runs, and NoCamera makes it return null.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        tap();
        assertEquals("No Camera Flash Available", ShadowToast.getTextOfLatestToast());
    }
}
