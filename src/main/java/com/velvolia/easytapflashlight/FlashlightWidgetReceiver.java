/*
 * Toggles the device torch on each broadcast and redraws the home-screen widget's bulb icon to
 * match. A static flag holds the on/off state and is read by every instance of this receiver. From
 * API 23 the torch is switched through CameraManager on the first listed camera id. On older APIs
 * a static Camera is opened in torch flash mode and kept until the next toggle releases it. The
 * icon is pushed to the widget before the torch call.
 */
package com.velvolia.easytapflashlight;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

public class FlashlightWidgetReceiver extends BroadcastReceiver
{
    /**
     * Static so the state carries from one broadcast to the next, whichever receiver instance
     * handles it.
     */
    private static boolean isLightOn = false;
    /**
     * Kept statically because the camera opened by the "on" broadcast must still be referenced
     * when the "off" broadcast releases it.
     */
    private static Camera cameraReciv;
    private String ErrorMessage = "No Camera Flash Available";
    private CameraManager mCameraManager;
    private String mCameraId;

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(),	R.layout.easytapflashlight_widget);
        if(Build.VERSION.SDK_INT >= 23){
            // The icon follows the state before toggling: off now means this broadcast turns the
            // light on, so the lit bulb is shown.
            if (!isLightOn) {
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_on_5);
            }else {
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_off_4);
            }
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // Updates every widget of the provider with the chosen icon.
            widgetManager.updateAppWidget(new ComponentName(context, FlashlightWidgetProvider.class), views);

            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            try {
                // The first camera id in the list is taken as the torch target.
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            // These views are changed again but not sent to the widget manager.
            if (!isLightOn) {
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_on_5);
                try {
                    mCameraManager.setTorchMode(mCameraId,true);
                    isLightOn = true;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mCameraManager.setTorchMode(mCameraId,false);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_off_4);
                isLightOn = false;
            }

        } else {

            if (!isLightOn) {
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_on_5);
            }else {
                views.setImageViewResource(R.id.imageFlash2, R.drawable.lightbulb_off_4);
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(new ComponentName(context, FlashlightWidgetProvider.class), views);

            // Turning off means stopping the preview and releasing the camera; the flag is cleared
            // only when a camera is held.
            if (isLightOn) {
                if (cameraReciv != null) {
                    cameraReciv.stopPreview();
                    cameraReciv.release();
                    cameraReciv = null;
                    isLightOn = false;
                }
            } else {
                try {
                    // Camera.open() returns null when there is no back-facing camera, and a thrown
                    // exception also leaves the field null, so both reach the toast below.
                    cameraReciv = Camera.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
             
                if (cameraReciv == null) {
                    Toast.makeText(context, ErrorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Camera.Parameters param = cameraReciv.getParameters();
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    try {
                        cameraReciv.setParameters(param);
                        // A running preview keeps the torch lit while the camera stays open.
                        cameraReciv.startPreview();
                        isLightOn = true;
                    } catch (Exception e) {
                        Toast.makeText(context, ErrorMessage, Toast.LENGTH_SHORT).show();
                        System.exit(0);
                    }
                }
            }
        }
    }
}
