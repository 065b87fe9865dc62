/*
 * STAND-IN (Robolectric host) for the pipe, poll and close calls of libcore's Linux, which are
 * native and inert under Robolectric (Os.pipe returns null). The mod's RAW interface reader
 * (dtv/mod/control/raw/ModControlRaw) polls its interface descriptor together with a self-pipe.
 * Pipes are real OS pipes of the JVM; poll waits until a descriptor has bytes to read
 * (FIONREAD through available()) or was marked hung up by its far end (hangUp).
 */
package com.motorola.dtv.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Pipe;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostOsPipes extends ShadowLinux {
    private static final long POLL_STEP_MS = 2;

    /** Channels owning the descriptors handed out, closed by Os.close. */
    private static final Map<FileDescriptor, Closeable> OWNERS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Set<FileDescriptor> HUNG_UP =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** One stream per polled descriptor to ask for its readable bytes; never closed here. */
    private static final Map<FileDescriptor, FileInputStream> READERS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /** The descriptor of a JDK channel (pipe end or socket), owned by that channel. */
    static FileDescriptor descriptorOf(Object channel) {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no descriptor in " + channel.getClass(), e);
        }
    }

    /** Marks fd as hung up: poll reports POLLHUP for it from now on. */
    static void hangUp(FileDescriptor fd) {
        HUNG_UP.add(fd);
    }

    @Implementation
    protected FileDescriptor[] pipe2(int flags) throws ErrnoException {
        try {
            Pipe pipe = Pipe.open();
            FileDescriptor read = descriptorOf(pipe.source());
            FileDescriptor write = descriptorOf(pipe.sink());
            OWNERS.put(read, pipe.source());
            OWNERS.put(write, pipe.sink());
            return new FileDescriptor[] {read, write};
        } catch (IOException e) {
            throw new ErrnoException("pipe2", OsConstants.EMFILE);
        }
    }

    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        long end = timeoutMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        while (true) {
            int ready = 0;
            for (StructPollfd pollFd : fds) {
                pollFd.revents = 0;
                if (!pollFd.fd.valid()) {
                    pollFd.revents = (short) OsConstants.POLLNVAL;
                } else if (HUNG_UP.contains(pollFd.fd)) {
                    pollFd.revents = (short) OsConstants.POLLHUP;
                } else if ((pollFd.events & OsConstants.POLLIN) != 0) {
                    try {
                        if (reader(pollFd.fd).available() > 0) {
                            pollFd.revents = (short) OsConstants.POLLIN;
                        }
                    } catch (IOException e) {
                        pollFd.revents = (short) OsConstants.POLLERR;
                    }
                }
                if (pollFd.revents != 0) {
                    ready++;
                }
            }
            if (ready > 0 || System.currentTimeMillis() >= end) {
                return ready;
            }
            try {
                Thread.sleep(POLL_STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ErrnoException("poll", OsConstants.EINTR);
            }
        }
    }

    /** Closes the pipes handed out here; other descriptors stay as Robolectric leaves them. */
    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        Closeable owner = OWNERS.remove(fd);
        HUNG_UP.remove(fd);
        READERS.remove(fd);
        // A descriptor already closed through a stream on it is not closed twice.
        if (owner != null && fd.valid()) {
            try {
                owner.close();
            } catch (IOException e) {
                throw new ErrnoException("close", OsConstants.EIO);
            }
        }
    }

    private static FileInputStream reader(FileDescriptor fd) {
        synchronized (READERS) {
            return READERS.computeIfAbsent(fd, FileInputStream::new);
        }
    }
}
