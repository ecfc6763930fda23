/*
 * Runs the whole flow once on Robolectric. The BLE scan feeds the core one cube, and
 * P2PManagerTest's helper broadcasts a formed group. The camera is then opened on a shadowed
 * CameraManager, and two stills are written under target/example. Camera work runs on
 * AndroidCamera2's own handler thread, so after each step the test idles that thread's looper to
 * run what was posted. Finally it prints every logged core call and each still's decoded size.
 */
package com.beldanix.onsight.cube;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.HandlerThread;

import com.beldanix.onsight.core.AndroidCamera2;
import com.beldanix.onsight.core.AndroidCamera2Test;
import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.CameraShadows;
import com.beldanix.onsight.supportclasses.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app on Robolectric and plays the native core's part once: scan for a cube, report a
 * P2P connection, open the camera and take stills with the GPS and date overlay. Not part of the
 * test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        // The core scans for a cube; the radio hears one advert.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The object value only tags this manager's lines in the log.
        BleManager ble = new BleManager(0xB1E);
        ble.initialize();
        ble.startScan(new String[] { BleManagerTest.SVC_16 });
        BluetoothDevice cube = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(cube).setName("Cube 1");
        byte[] advert = BleManagerTest.advert(BleManagerTest.ad(0x03, 0x01, 0xFE), BleManagerTest.cubeData(0x01));
        // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; with flags 0x01 the cube is reported as
        // bondable.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback()
                .onScanResult(1, new ScanResult(cube, ScanRecord.parseFromBytes(advert), -60, 0));
        ble.stopScan();

        // The core connects to the cube over Wi-Fi Direct.
        P2PManager p2p = new P2PManager(0x929);
        p2p.Initialize();
        // Sends the connected broadcast and idles the main looper so the manager sees the group.
        P2PManagerTest.connectionChanged(true);

        // The core opens the camera, whose device Robolectric plays, and takes stills.
        CameraManager manager = (CameraManager) Context.GetApplicationContext().getSystemService("camera");
        // The camera must be registered before openMain so there is a back-facing device to open.
        shadowOf(manager).addCamera("0", AndroidCamera2Test.characteristics(CameraCharacteristics.LENS_FACING_BACK,
                true, CameraMetadata.CONTROL_AE_MODE_ON));
        AndroidCamera2 camera = AndroidCaptureManager.getAndroidCamera();
        // The thread is read by reflection so the test can idle its looper.
        HandlerThread cameraThread = ReflectionHelpers.getField(camera, "mCameraThread");
        camera.setSurfaceTexture(new SurfaceTexture(0));
        camera.openMain();
        shadowOf(cameraThread.getLooper()).idle();
        camera.setStillImageMaxHeight(540);
        camera.setOverlay(true, 0, "51.5007N 0.1246W", 12, true);
        // The directory must exist before either capture writes its file.
        new File("target/example").mkdirs();

        // A frozen still is the renderer's frame as shown.
        camera.setFreeze(true);
        camera.captureStillImage("target/example/frozen.jpg", 90);
        shadowOf(cameraThread.getLooper()).idle();
        camera.setFreeze(false);

        // A sensor still: the device answers the focus request, then delivers the JPEG.
        camera.captureStillImage("target/example/still.jpg", 90);
        shadowOf(cameraThread.getLooper()).idle();
        // Index 0 is the focus request and index 1 the still; the indices rely on the frozen still
        // having queued no session capture.
        for (int i = 0; i < 2; i++)
        {
            CameraShadows.Capture capture = CameraShadows.Session.captures.get(i);
            if (i == 1)
                CameraShadows.JpegReader.deliver(capture.request, AndroidCamera2Test.jpeg(960, 540));
            // Posted on the capture's own handler, as a real session would.
            capture.handler.post(() -> capture.callback.onCaptureCompleted(capture.session, capture.request,
                    TotalCaptureResultBuilder.newBuilder().build()));
            shadowOf(cameraThread.getLooper()).idle();
        }
        camera.close(true);

        System.out.println("What the core stand-in logged:");
        for (String line : BleManagerTest.core(""))
            System.out.println("  " + line);
        for (String still : new String[] { "target/example/frozen.jpg", "target/example/still.jpg" })
        {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the bounds are decoded, filling outWidth and outHeight without a bitmap.
            size.inJustDecodeBounds = true;
            byte[] jpeg = Files.readAllBytes(new File(still).toPath());
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
            System.out.println("Still: " + new File(still).getAbsolutePath() + ", " + size.outWidth + "x"
                    + size.outHeight + ", " + jpeg.length + " bytes");
        }
    }
}
