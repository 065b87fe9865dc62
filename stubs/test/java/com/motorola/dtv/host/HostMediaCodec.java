/*
 * STAND-IN (Robolectric host) for what a device's MediaCodec does and Robolectric's ShadowMediaCodec does not:
 * a callback set after configure() still runs the codec asynchronously from start(), as on devices; and an output
 * buffer released with render=true is reported to the codec's OnFrameRenderedListener, as a surface does when the
 * frame is shown. Decoding itself stays the shadow's (codecs are set up with ShadowMediaCodec.addDecoder).
 */
package com.motorola.dtv.host;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {

    @Override
    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        long presentationTimeUs = infos[index].presentationTimeUs;
        super.releaseOutputBuffer(index, render);
        if (render) {
            MediaCodec codec = ReflectionHelpers.getField(this, "realCodec");
            MediaCodec.OnFrameRenderedListener listener =
                    ReflectionHelpers.getField(codec, "mOnFrameRenderedListener");
            Handler handler = ReflectionHelpers.getField(codec, "mOnFrameRenderedHandler");
            if (listener != null) {
                long renderedNs = System.nanoTime();
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(
                        () -> listener.onFrameRendered(codec, presentationTimeUs, renderedNs));
            }
        }
    }
}
