/*
 * STAND-IN (Robolectric host) for the pipes of android.os.ParcelFileDescriptor, which Robolectric
 * makes of one temp file: a read that catches up with the writer gets end of stream though the
 * write end is still open. External apps (dtv/dtvexternal/DTVExt, StreamReceiver) receive the
 * service's stream through such a pipe. Here a pipe is a real OS pipe of the JVM (Os.pipe through
 * HostOsPipes), wrapped as on a device; all else stays Robolectric's.
 */
package com.motorola.dtv.host;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        try {
            FileDescriptor[] fds = Os.pipe();
            return new ParcelFileDescriptor[] {
                    new ParcelFileDescriptor(fds[0]), new ParcelFileDescriptor(fds[1])};
        } catch (ErrnoException e) {
            throw e.rethrowAsIOException();
        }
    }
}
