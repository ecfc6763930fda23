/*
 * Drives AndroidCamera2 under Robolectric with a fake CameraManager and the CameraShadows session
 * record. Work queued on the camera's handler thread runs only when idle drains its looper, so
 * every step that changes the camera is followed by idle or preview before requests are inspected.
 * The camera, renderer, CameraManager and session record are all static and outlive a test, so
 * setUp clears the record and tearDown undoes close, freeze, orientation lock and overlay.
 */
package com.beldanix.onsight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.HandlerThread;
import android.util.Size;

import com.beldanix.onsight.core.gl.AndroidRenderer;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi.EIlluminationModeFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The camera jobs, run through the one camera that AndroidCaptureManager hands out. The test plays
 * the renderer's GL side (the preview texture) and the device (a back camera with a flash, a front
 * camera without, and the answers to capture requests).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidCamera2Test
{
    /**
     * A fresh folder per test gives each still its own file, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidCamera2 camera;
    /**
     * The same static renderer the camera reports to; tests read isCameraStarted and
     * getViewfinderOrientation from it.
     */
    private final AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();

    /**
     * Builds characteristics for one fake camera. The 4000x3000 active array is what all crop and
     * region rectangles are computed against, and setZoomFactor clamps to the digital zoom limit
     * of 4. It also sets one AF region, one AE region, none for AWB, sensor orientation 90 and the
     * AE modes passed in; with no aeModes that array is empty, as for the external cameras.
     */
    public static CameraCharacteristics characteristics(int facing, boolean flash, int... aeModes)
    {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(0x21, new Size(1600, 900)).build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, aeModes);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] { 0 });
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_MODE_AUTO });
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        return cc;
    }

    @Before
    public void setUp()
    {
        // The app keeps its CameraManager for the life of the process, as on a device, while
        // Robolectric empties the cameras of every CameraManager between tests.
        CameraManager manager = AndroidCamera2.CameraUtils.getCameraManager();
        // Camera 0 faces back with a flash and four AE modes, so the tests expect Off, On, Auto
        // and TorchOn from getSupportedIlluminationModes. Camera 2 faces front with no flash and
        // AE ON only, leaving just Off.
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true,
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH));
        shadowOf(manager).addCamera("2", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false,
                CameraMetadata.CONTROL_AE_MODE_ON));
        // Returns the same object in every test, so state left by an earlier test carries over
        // unless tearDown clears it.
        camera = AndroidCaptureManager.getAndroidCamera();
        // Set here, before any test opens the camera, because the preview request targets the
        // surface made from this texture.
        camera.setSurfaceTexture(new SurfaceTexture(0));
        // The session record is static; clearing it makes lastCapture and preview see only this
        // test's requests.
        CameraShadows.Session.captures.clear();
        CameraShadows.Session.repeating = null;
    }

    @After
    public void tearDown()
    {
        // Closing with reset returns zoom to 1 and facing to BACK; the next three calls undo any
        // freeze, orientation lock and overlay a test may have set.
        camera.close(true);
        camera.setFreeze(false);
        camera.unlockOrientation(0);
        camera.setOverlay(false, 0, "", 0, false);
    }

    private void idle()
    {
        // Reads the private field mCameraThread by name, so renaming that field breaks every test;
        // idle runs all tasks already queued on its looper.
        HandlerThread thread = ReflectionHelpers.getField(camera, "mCameraThread");
        shadowOf(thread.getLooper()).idle();
    }

    private CaptureRequest preview()
    {
        idle();
        // Null unless a repeating request was set after the last clear, which lets tests prove
        // that a fresh preview started.
        return CameraShadows.Session.repeating;
    }

    private static CameraShadows.Capture lastCapture()
    {
        // Throws IndexOutOfBoundsException when no capture has been recorded.
        return CameraShadows.Session.captures.get(CameraShadows.Session.captures.size() - 1);
    }

    private static TotalCaptureResult result(Integer afState, Integer aeState)
    {
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder();
        // A null state leaves the key unset in the result rather than storing a value.
        if (afState != null)
            builder.set(CaptureResult.CONTROL_AF_STATE, afState);
        if (aeState != null)
            builder.set(CaptureResult.CONTROL_AE_STATE, aeState);
        return builder.build();
    }

    /** The device starts a capture and reports its result. */
    private void answer(CameraShadows.Capture capture, TotalCaptureResult result)
    {
        // Posted on the capture's own handler so that started and completed arrive in that order;
        // idle then runs them only if that handler belongs to the camera thread.
        capture.handler.post(() -> {
            capture.callback.onCaptureStarted(capture.session, capture.request, 0, 0);
            capture.callback.onCaptureCompleted(capture.session, capture.request, result);
        });
        idle();
    }

    public static byte[] jpeg(int width, int height)
    {
        // A solid blue frame, so the overlay test can pick out white label pixels by their red
        // channel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Takes a sensor still, playing the device through focus lock, precapture and the still request. */
    private Bitmap sensorStill(byte[] jpeg) throws Exception
    {
        File file = folder.newFile();
        // True means the capture was accepted, not finished; the sequence then runs on the camera
        // thread.
        assertTrue(camera.captureStillImage(file.getPath(), 90));
        idle();
        CameraShadows.Capture lock = lastCapture();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) lock.request.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The first request starts an AF trigger. Answering with PASSIVE_SCAN rather than a locked
        // state is still enough for the camera to move on to precapture.
        answer(lock, result(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, null));

        CameraShadows.Capture precapture = lastCapture();
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
                (int) precapture.request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        // An AE state of PRECAPTURE makes the camera wait with an idle precapture trigger;
        // CONVERGED on that waiting request releases the still request.
        answer(precapture, result(null, CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        CameraShadows.Capture waiting = lastCapture();
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                (int) waiting.request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        answer(waiting, result(null, CaptureResult.CONTROL_AE_STATE_CONVERGED));

        CameraShadows.Capture still = lastCapture();
        assertEquals(CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE, (int) still.request.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        // The preview is stopped while the still is taken, and the state reads 4 until the JPEG
        // arrives.
        assertNull(CameraShadows.Session.repeating);
        assertEquals(4, camera.getStillImageState(1));
        // The JPEG is handed to the reader for this request before the capture completes.
        CameraShadows.JpegReader.deliver(still.request, jpeg);
        answer(still, result(null, null));

        assertEquals(0, camera.getStillImageState(1));
        assertEquals(0, camera.getStillImageError());
        // After the still, the preview restarts with an AF cancel trigger, releasing the focus
        // lock taken at the start.
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL, (int) preview().get(CaptureRequest.CONTROL_AF_TRIGGER));
        return decode(file);
    }

    static Bitmap decode(File file) throws Exception
    {
        // Reads the saved file back and decodes it; a failed decode returns null.
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void opensTheCameraAndStartsThePreview()
    {
        // openMain picks camera 0; after idle the preview is running and the renderer has been
        // told the camera started.
        assertTrue(camera.openMain());
        CaptureRequest request = preview();
        assertNotNull(request);
        assertEquals(1, request.getTargets().size());
        assertEquals(CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW, (int) request.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        assertTrue(renderer.isCameraStarted());
        assertEquals("0", camera.getId());
        assertEquals(IAndroidCamera.Facing.BACK, camera.getFacing());

        assertTrue(camera.open("2"));
        idle();
        assertEquals("2", camera.getId());
        assertEquals(IAndroidCamera.Facing.FRONT, camera.getFacing());
        camera.setZoomFactor(2.0f);
        // close(false) keeps the front facing and zoom 2 for the next open.
        camera.close(false);
        assertEquals(IAndroidCamera.Facing.FRONT, camera.getFacing());
        assertEquals(2.0f, camera.getZoomFactor(), 0);

        // Cleared so that the non-null preview below proves open() started a new session on the
        // last id, 2.
        CameraShadows.Session.repeating = null;
        assertTrue(camera.open());
        assertNotNull(preview());
        assertEquals("2", camera.getId());
        assertTrue(camera.openMain());
        idle();
        assertEquals("0", camera.getId());
        assertEquals(IAndroidCamera.Facing.BACK, camera.getFacing());
        // close(true) resets facing to BACK and zoom to 1.
        camera.close(true);
        assertEquals(IAndroidCamera.Facing.BACK, camera.getFacing());
        assertEquals(1.0f, camera.getZoomFactor(), 0);

        // the id it had before closing opens again
        CameraShadows.Session.repeating = null;
        assertTrue(camera.open("0"));
        assertNotNull(preview());
    }

    @Test
    public void namesCamerasByFacingAndReportsChangesToTheCore() throws Exception
    {
        // Two external cameras are added for this test only and removed in finally, because the
        // CameraManager outlives it.
        CameraManager manager = AndroidCamera2.CameraUtils.getCameraManager();
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_EXTERNAL, false));
        shadowOf(manager).addCamera("3", characteristics(CameraCharacteristics.LENS_FACING_EXTERNAL, false));
        try
        {
            // Default names follow facing, with external cameras numbered by their id; on device
            // stingray, internal and external cameras get other names.
            assertEquals("{0=Back, 1=External1, 2=Front, 3=External3}", names());
            ShadowBuild.setDevice("stingray");
            assertEquals("{0=Internal, 1=External (HDMI), 2=Front, 3=External (USB)}", names());

            // The availability event may arrive from another thread, so the loop polls the log
            // every 10 ms and fails after five seconds.
            camera.updateAvailability();
            idle();
            long end = System.currentTimeMillis() + 5000;
            while (ShadowLog.getLogsForTag("OnSightCore").stream()
                    .noneMatch(l -> l.msg.equals("nativeOnVideoDeviceAvailabilityEvent")))
            {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        finally
        {
            shadowOf(manager).removeCamera("1");
            shadowOf(manager).removeCamera("3");
        }
    }

    private static String names()
    {
        // A TreeMap sorts by id, so the string compares the same whatever order getAvailableIds
        // returns.
        Map<String, String> names = new java.util.TreeMap<String, String>();
        for (IAndroidCamera.CameraId id : AndroidCamera2.getAvailableIds())
            names.put(id.id, id.name);
        return names.toString();
    }

    @Test
    public void zoomIsClampedAndCropsTheCentreOfTheSensor()
    {
        camera.openMain();
        preview();
        // Zoom 10 clamps to the limit 4: a quarter of 4000x3000 is 1000x750, which when centred
        // starts at (1500, 1125), hence the crop rectangle below.
        camera.setZoomFactor(10.0f);
        CaptureRequest request = preview();
        assertEquals(4.0f, camera.getZoomFactor(), 0);
        assertEquals(new Rect(1500, 1125, 2500, 1875), request.get(CaptureRequest.SCALER_CROP_REGION));

        // Zoom 0.5 clamps up to 1, and at zoom 1 the request carries no crop region at all.
        camera.setZoomFactor(0.5f);
        request = preview();
        assertEquals(1.0f, camera.getZoomFactor(), 0);
        assertNull(request.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void torchOfAnotherCameraGoesThroughTheCameraManager()
    {
        CameraManager manager = AndroidCamera2.CameraUtils.getCameraManager();
        // Camera 2 has no flash, so the torch is expected to turn on for camera 0 through the
        // CameraManager's torch mode.
        camera.open("2");
        idle();
        camera.setIlluminationMode(true);
        idle();
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertTrue(camera.getIlluminationMode());
        camera.setIlluminationMode(false);
        idle();
        assertFalse(shadowOf(manager).getTorchMode("0"));

        // Camera 0 gives 0x01 | 0x08 | 0x04 | 0x02 = 0x0F; camera 2 reports Off alone, 0x01.
        assertEquals(EIlluminationModeFlags.IllumModeOff.getValue() | EIlluminationModeFlags.IllumModeTorchOn.getValue()
                        | EIlluminationModeFlags.IllumModeAuto.getValue() | EIlluminationModeFlags.IllumModeOn.getValue(),
                AndroidCamera2.getSupportedIlluminationModes("0"));
        assertEquals(EIlluminationModeFlags.IllumModeOff.getValue(), AndroidCamera2.getSupportedIlluminationModes("2"));
    }

    @Test
    public void ringLightPostsTheLevelsColourAndAppliesALevelSetWhileOff()
    {
        ShadowBuild.setDevice("stingray");
        NotificationManager notifications = (NotificationManager) Context.GetApplicationContext()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // On stingray, a level set while illumination is off is accepted but posts nothing.
        // Turning the mode on posts notification 1 with that level's colour in EXTRA_LED_COLOR,
        // and turning it off posts colour 0.
        assertTrue(camera.setIlluminationLevel(3));
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(camera.getIlluminationMode());

        camera.setIlluminationMode(true);
        assertTrue(camera.getIlluminationMode());
        assertEquals(3, camera.getIlluminationLevel());
        assertEquals(0x6E6E6E, shadowOf(notifications).getNotification(1).extras.getInt("EXTRA_LED_COLOR"));

        camera.setIlluminationMode(false);
        assertEquals(0, shadowOf(notifications).getNotification(1).extras.getInt("EXTRA_LED_COLOR"));
    }

    @Test
    public void flashModeReachesTheAeModeOnlyWithAnOpenCamera()
    {
        camera.openMain();
        preview();
        // With the camera open, each flash mode maps to an AE mode: AUTO to ON_AUTO_FLASH, ON to
        // ON_ALWAYS_FLASH and OFF to OFF.
        camera.setFlashMode(IAndroidCamera.FlashMode.AUTO);
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        camera.setFlashMode(IAndroidCamera.FlashMode.ON);
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        camera.setFlashMode(IAndroidCamera.FlashMode.OFF);
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(IAndroidCamera.FlashMode.OFF, camera.getFlashMode());

        camera.close(true);
        // Once the camera is closed, setFlashMode is not applied and getFlashMode still reads OFF.
        camera.setFlashMode(IAndroidCamera.FlashMode.ON);
        idle();
        assertEquals(IAndroidCamera.FlashMode.OFF, camera.getFlashMode());
    }

    @Test
    public void focusAtAPointSnapsToTheGridAndClearsToTheWholeSensor()
    {
        camera.openMain();
        preview();
        // The point (0.5, 0.25) on the 4000x3000 array falls at (2000, 750); the expected AF and
        // AE rectangle is 20 units square, starting at x 2000 and centred on y 750.
        camera.setFocusAtPoint(0.5f, 0.25f);
        CaptureRequest request = preview();
        assertEquals(new Rect(2000, 740, 2020, 760), request.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        assertEquals(new Rect(2000, 740, 2020, 760), request.get(CaptureRequest.CONTROL_AE_REGIONS)[0].getRect());

        // Clearing returns the AF region to the whole active array.
        camera.clearFocusAtPoint();
        assertEquals(new Rect(0, 0, 4000, 3000), preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
    }

    @Test
    public void sensorStillIsCroppedToTheAspectAndScaledToTheMaxHeight() throws Exception
    {
        camera.openMain();
        preview();
        // An 800x600 frame is cut to 16:9, giving 800x450, then scaled by 300/450 to 533x300.
        camera.setStillImageMaxHeight(300);
        // The reader holds two images: a third still needs the first ones given back.
        for (int i = 0; i < 3; i++)
        {
            Bitmap still = sensorStill(jpeg(800, 600));
            assertEquals(533, still.getWidth());
            assertEquals(300, still.getHeight());
        }
    }

    @Test
    public void stillCaptureErrors() throws Exception
    {
        String file = folder.newFile("error.jpg").getPath();
        // A null file name is refused at once: false, state 1000 and error 3.
        assertFalse(camera.captureStillImage(null, 90));
        assertEquals(1000, camera.getStillImageState(1));
        assertEquals(3, camera.getStillImageError());

        // With no camera open the call is accepted, then fails on the camera thread with error 1.
        assertTrue(camera.captureStillImage(file, 90));
        idle();
        assertEquals(1000, camera.getStillImageState(1));
        assertEquals(1, camera.getStillImageError());

        camera.openMain();
        preview();
        assertTrue(camera.captureStillImage(file, 90));
        idle();
        // A second call while a still is in progress is refused with error 3.
        assertFalse(camera.captureStillImage(file, 90));
        assertEquals(3, camera.getStillImageError());

        // A pending still reads state 2; closing the camera ends it with state 1000 and error 3.
        assertTrue(camera.captureStillImage(file, 90));
        idle();
        assertEquals(2, camera.getStillImageState(1));
        camera.close(true);
        assertEquals(1000, camera.getStillImageState(1));
        assertEquals(3, camera.getStillImageError());
    }

    @Test
    public void frozenStillSavesTheRenderersSnapshot() throws Exception
    {
        camera.openMain();
        preview();
        camera.setStillImageMaxHeight(540);
        // When frozen, the still comes from the renderer's snapshot with no capture requests, so
        // one idle finishes it; at max height 540 it is 960x540.
        camera.setFreeze(true);
        File file = folder.newFile("frozen.jpg");
        assertTrue(camera.captureStillImage(file.getPath(), 90));
        idle();
        assertEquals(0, camera.getStillImageState(1));
        Bitmap still = decode(file);
        assertEquals(960, still.getWidth());
        assertEquals(540, still.getHeight());
    }

    @Test
    public void orientationReachesTheRendererAndTurnsThePicture() throws Exception
    {
        camera.setOrientation(90);
        assertEquals(90, renderer.getViewfinderOrientation());
        // While locked, a new orientation is ignored and getOrientation stays 90; unlocking with
        // 270 passes that value to the renderer.
        camera.lockOrientation();
        camera.setOrientation(180);
        assertEquals(90, camera.getOrientation());
        camera.unlockOrientation(270);
        assertEquals(270, renderer.getViewfinderOrientation());

        camera.openMain();
        preview();
        camera.setStillImageMaxHeight(300);
        // A 160x90 frame at orientation 270 comes out in portrait: width 90 and height above 150,
        // within the 300 limit.
        Bitmap still = sensorStill(jpeg(160, 90));
        assertEquals(90, still.getWidth());
        assertTrue(still.getHeight() > 150);
    }

    @Test
    public void encodingRebuildsThePreviewFromTheRecordTemplate()
    {
        camera.openMain();
        preview();
        // Encoding switches the repeating request to the record template, and ending it returns to
        // the preview template.
        camera.setEncodingState(true);
        assertEquals(CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD, (int) preview().get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        camera.setEncodingState(false);
        assertEquals(CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW, (int) preview().get(CaptureRequest.CONTROL_CAPTURE_INTENT));
    }

    @Test
    public void overlayStampsBothLabelsStackedAtTheChosenCorner() throws Exception
    {
        camera.openMain();
        preview();
        camera.setStillImageMaxHeight(540);
        // Position 0 is TOP_LEFT; with both GPS and date on, the date stacks at level 1 below the
        // GPS label.
        camera.setOverlay(true, 0, "51.5007N 0.1246W", 12, true);
        Bitmap still = sensorStill(jpeg(960, 540));

        // Rows holding label text (white on the dark frame) form two bands in the top left quarter.
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < still.getHeight(); y++)
        {
            boolean bright = false;
            for (int x = 0; x < still.getWidth(); x++)
            {
                // The blue frame's red channel is near zero, so red above 200 marks white label
                // pixels, and each run of rows holding such a pixel counts as one band.
                if (Color.red(still.getPixel(x, y)) > 200)
                {
                    assertTrue(x < still.getWidth() / 2 && y < still.getHeight() / 2);
                    bright = true;
                }
            }
            if (bright && !inBand)
                bands++;
            inBand = bright;
        }
        assertEquals(2, bands);
    }
}
