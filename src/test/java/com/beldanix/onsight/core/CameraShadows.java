/*
 * Robolectric shadows fill the camera2 gaps a test needs. Characteristics report no keys, and a
 * device's request builder records its template as the capture intent. A session keeps its
 * repeating request and queues one-shot captures for the test to answer. ImageReaders hand out
 * JPEG images that the test delivers. A reader is found by its Surface through a static map filled
 * when its surface is made, so deliver reaches only readers whose surface came through
 * nativeGetSurface. The captures and readers state is static, and nothing here clears it.
 */
package com.beldanix.onsight.core;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Completes Robolectric's camera where a real device answers: key lists, templates that set the
 * capture intent, capture requests kept for the test to answer, and JPEG images in ImageReaders.
 * Registered for all tests in robolectric.properties.
 */
public class CameraShadows
{
    /**
     * Every key list is empty, so code that walks characteristics, request or result keys finds
     * none.
     */
    @Implements(CameraCharacteristics.class)
    public static class Characteristics extends ShadowCameraCharacteristics
    {
        @Implementation
        protected List<CameraCharacteristics.Key<?>> getKeys()
        {
            return Collections.emptyList();
        }

        @Implementation
        protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys()
        {
            return Collections.emptyList();
        }

        @Implementation
        protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys()
        {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps Robolectric's builder and adds one setting to it.
     */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl
    {
        @Override
        @Implementation
        protected CaptureRequest.Builder createCaptureRequest(int templateType)
        {
            CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
            // The template type is stored as the intent unchanged; camera2's constants line up,
            // e.g. TEMPLATE_PREVIEW and CONTROL_CAPTURE_INTENT_PREVIEW are both 1, so a test can
            // tell from a request which template built it.
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
            return builder;
        }
    }

    /** A capture request with what the device answers to. */
    public static class Capture
    {
        /**
         * The request as the session received it; JpegReader.deliver reads its targets to find the
         * readers to fill.
         */
        public final CaptureRequest request;
        /**
         * The real session object, to be passed back into the callback methods the test invokes.
         */
        public final CameraCaptureSession session;
        public final CameraCaptureSession.CaptureCallback callback;
        /**
         * The test posts the callback here, so it runs on the thread the session would have used.
         */
        public final Handler handler;

        Capture(CaptureRequest request, CameraCaptureSession session, CameraCaptureSession.CaptureCallback callback, Handler handler)
        {
            this.request = request;
            this.session = session;
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * Neither request method invokes its callback, and both return sequence id 1.
     */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl
    {
        /**
         * The last repeating request, or null after stopRepeating; it is volatile because it may
         * be written on a camera thread and read by the test.
         */
        public static volatile CaptureRequest repeating;
        /**
         * Holds every capture() call in order. It is synchronized because captures can arrive from
         * a camera thread while the test reads them, and nothing here removes entries, so indices
         * count from the first capture made.
         */
        public static final List<Capture> captures = Collections.synchronizedList(new ArrayList<Capture>());

        /**
         * The CameraCaptureSessionImpl this shadow belongs to, kept so each Capture can hand it to
         * callbacks.
         */
        @RealObject
        CameraCaptureSession session;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
        {
            repeating = request;
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
        {
            // No callback fires until the test posts one from the stored Capture.
            captures.add(new Capture(request, session, callback, handler));
            return 1;
        }

        @Implementation
        protected void stopRepeating()
        {
            repeating = null;
        }
    }

    /**
     * pending holds at most one JPEG, and a second deliver before an acquire overwrites it.
     * acquired counts images not yet closed and is capped at getMaxImages().
     */
    @Implements(ImageReader.class)
    public static class JpegReader extends ShadowImageReader
    {
        /**
         * Maps a surface to its reader, filled in nativeGetSurface; entries are never removed.
         */
        private static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<Surface, ImageReader>();

        private volatile byte[] pending;
        private volatile int acquired;

        private ImageReader reader()
        {
            // Reads the shadow's imageReader field by reflection to reach the ImageReader it
            // shadows.
            return ReflectionHelpers.getField(this, "imageReader");
        }

        @Override
        @Implementation
        protected Surface nativeGetSurface()
        {
            Surface surface = super.nativeGetSurface();
            // Registers the reader each time its surface is made, so later deliveries can find it.
            readers.put(surface, reader());
            return surface;
        }

        /** The device writes a JPEG into each ImageReader that the request targets. */
        public static void deliver(CaptureRequest request, byte[] jpeg)
        {
            for (Surface target : request.getTargets())
            {
                ImageReader reader = readers.get(target);
                // Targets not made by a registered reader, such as a preview surface, are skipped.
                if (reader == null)
                    continue;
                JpegReader shadow = Shadow.extract(reader);
                shadow.pending = jpeg;
                // The listener and its executor are read from ImageReader's own fields, and the
                // listener runs through that executor, so it fires only when the executor's thread
                // runs.
                ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
                Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
                executor.execute(() -> listener.onImageAvailable(reader));
            }
        }

        @Implementation
        protected Image acquireNextImage()
        {
            // pending is taken and cleared before the checks, so a throw for maxImages still drops
            // the delivered JPEG.
            byte[] data = pending;
            pending = null;
            if (data == null)
                throw new IllegalStateException("no image");
            // With getMaxImages() of 2 and two images still open, a third acquire throws here.
            if (acquired == reader().getMaxImages())
                throw new IllegalStateException("maxImages has already been acquired, call #close before acquiring more");
            acquired++;
            // Closing the image runs the lambda, which frees one slot again.
            return new JpegImage(data, reader().getWidth(), reader().getHeight(), () -> acquired--);
        }
    }

    /**
     * An Image with a single plane holding the whole JPEG, with strides, timestamp, transform and
     * scaling mode all zero.
     */
    static class JpegImage extends Image
    {
        private final byte[] data;
        private final int width;
        private final int height;
        private Runnable release;

        JpegImage(byte[] data, int width, int height, Runnable release)
        {
            this.data = data;
            this.width = width;
            this.height = height;
            this.release = release;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }

        @Override
        public void close()
        {
            if (release != null)
                release.run();
            // Clearing release makes a second close a no-op, so acquired is decremented once per
            // image.
            release = null;
        }

        @Override
        public Plane[] getPlanes()
        {
            // Each call builds a fresh Plane whose buffer wraps the same array from position 0.
            return new Plane[] { new Plane()
            {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            } };
        }
    }
}
