/*
 * STAND-IN (Robolectric host) for the platform's image decoder where Robolectric's ShadowImageDecoder stops short:
 * since Android 12 ImageDecoder opens a file descriptor (ContentResolver.loadThumbnail, an AssetFileDescriptor)
 * through nCreate(fd, length, preferAnimation, source), which the shadow does not implement (nor reading a file
 * descriptor at all); the file is decoded here as a stream, as the shadow decodes streams.
 */
package com.motorola.dtv.host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class HostImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
