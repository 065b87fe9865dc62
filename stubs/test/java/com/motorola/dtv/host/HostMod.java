/*
 * STAND-IN (Robolectric host) for the mod service of the phone (package com.motorola.modservice,
 * reached through com.motorola.mod.IModManager) together with one attached DTV mod and its
 * firmware. The mod's RAW interface is a real socket pair: the app gets one end as the
 * ParcelFileDescriptor of openModInterface, and a firmware thread answers the frames of
 * dtv/mod/control/commands/* on the other end (3E id params 3F -> 3C id result data 21).
 * The challenge answer is checked against the key the mod is provisioned with; a wrong answer is
 * refused, and the tuner cannot be powered until the mod is authenticated. Powering the tuner on
 * presents its USB device (the ids of res/xml/device_filter) to the app through UsbManager.
 */
package com.motorola.dtv.host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModProtocol;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HostMod extends IModManager.Stub {
    /** The DTV mod's ids as ModControlService expects them. */
    public static final int MOD_VENDOR_ID = 0x0128;
    public static final int MOD_PRODUCT_ID = 0x000E0001;
    /** The tuner's USB ids (ITE IT9300 bridge), as listed in res/xml/device_filter.xml. */
    public static final int USB_VENDOR_ID = 1165;
    public static final int USB_PRODUCT_ID = 37632;

    static final String PERMISSION_RAW = "com.motorola.mod.permission.RAW_PROTOCOL";
    static final String PERMISSION_MOD_INTERNAL = "com.motorola.mod.permission.MOD_INTERNAL";
    static final String ACTION_MOD_ATTACH = "com.motorola.mod.action.MOD_ATTACH";
    static final String ACTION_MOD_DETACH = "com.motorola.mod.action.MOD_DETACH";

    private static final byte SEND_PREAMBLE = 0x3E;
    private static final byte SEND_POSTAMBLE = 0x3F;
    private static final byte RECEIVE_PREAMBLE = 0x3C;
    private static final byte RECEIVE_POSTAMBLE = 0x21;
    private static final byte RESULT_OK = 0x00;
    private static final byte RESULT_REFUSED = 0x01;
    private static final byte RESULT_UNKNOWN_COMMAND = 0x02;
    private static final int CHALLENGE_LEN = 16;
    private static final byte PROTOCOL_VERSION = 1;
    private static final byte FIRMWARE_VERSION = 1;
    private static final int BATTERY_PERCENT = 80;

    private final Context mContext;
    private final ModDevice mDevice = new ModDevice(MOD_VENDOR_ID, MOD_PRODUCT_ID,
            EnumSet.of(ModProtocol.Protocol.RAW));
    private final SecureRandom mRandom = new SecureRandom();
    private final UsbDevice mUsbDevice;

    private volatile boolean mAttached = true;
    private byte[] mKey;
    private byte[] mExpectedAnswer;
    private volatile boolean mAuthenticated;
    private volatile boolean mTunerPowered;
    private volatile boolean mUsbPermitted = true;
    private volatile int mKeepAlives;
    private SocketChannel mFirmwareEnd;
    private FileDescriptor mAppEnd;

    HostMod(Context context, byte[] key) {
        mContext = context;
        mKey = key.clone();
        mUsbDevice = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(mUsbDevice, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(mUsbDevice, "mVendorId", USB_VENDOR_ID);
        ReflectionHelpers.setField(mUsbDevice, "mProductId", USB_PRODUCT_ID);
    }

    // ---- host controls ----

    /** Provisions the key the firmware checks challenge answers with. */
    public synchronized void provisionKey(byte[] key) {
        mKey = key.clone();
    }

    /** Whether the USB device the tuner presents is permitted to the app. */
    public void setUsbPermitted(boolean permitted) {
        mUsbPermitted = permitted;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    public boolean isTunerPowered() {
        return mTunerPowered;
    }

    public int getKeepAliveCount() {
        return mKeepAlives;
    }

    /** Takes the mod off the phone: its interface and USB tuner go away, MOD_DETACH is sent. */
    public void detach() {
        mAttached = false;
        closeInterface();
        mContext.sendBroadcast(new Intent(ACTION_MOD_DETACH));
    }

    /** Puts the mod back on the phone; MOD_ATTACH is sent. */
    public void attach() {
        mAttached = true;
        mContext.sendBroadcast(new Intent(ACTION_MOD_ATTACH));
    }

    // ---- mod service (IModManager) ----

    @Override
    public List<ModDevice> getModList(boolean includeHidden) {
        return mAttached ? Collections.singletonList(mDevice) : Collections.emptyList();
    }

    /** Resetting the mod powers its tuner down, as after a fresh attach. */
    @Override
    public void reset(ModDevice device) {
        closeInterface();
    }

    @Override
    public List<ModInterfaceDelegation> getModInterfaceDelegationsByProtocol(ModDevice device,
            ModProtocol.Protocol protocol) {
        checkRawPermission();
        List<ModInterfaceDelegation> delegations = new ArrayList<>();
        if (mAttached && device == mDevice && mDevice.hasDeclaredProtocol(protocol)) {
            delegations.add(new ModInterfaceDelegation(device, protocol));
        }
        return delegations;
    }

    @Override
    public synchronized ParcelFileDescriptor openModInterface(ModInterfaceDelegation delegation,
            int mode) {
        checkRawPermission();
        if (!mAttached || delegation.getModDevice() != mDevice) {
            return null;
        }
        closeInterface();
        try {
            Path dir = Files.createTempDirectory("modraw");
            Path path = dir.resolve("raw");
            SocketChannel appEnd;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
                mFirmwareEnd = server.accept();
            } finally {
                Files.deleteIfExists(path);
                Files.deleteIfExists(dir);
            }
            mAppEnd = HostOsPipes.descriptorOf(appEnd);
            mAuthenticated = false;
            SocketChannel firmwareEnd = mFirmwareEnd;
            Thread firmware = new Thread(() -> serve(firmwareEnd), "HostModFirmware");
            firmware.setDaemon(true);
            firmware.start();
            return new RawInterfaceFd(appEnd, mAppEnd);
        } catch (IOException e) {
            return null;
        }
    }

    private void checkRawPermission() {
        if (mContext.checkCallingOrSelfPermission(PERMISSION_RAW)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires " + PERMISSION_RAW);
        }
    }

    /** Closes the RAW interface and powers the tuner down; the app sees the interface hang up. */
    private synchronized void closeInterface() {
        setTunerPower(false);
        mAuthenticated = false;
        if (mFirmwareEnd != null) {
            try {
                mFirmwareEnd.close();
            } catch (IOException e) {
                // already closed
            }
            HostOsPipes.hangUp(mAppEnd);
            mFirmwareEnd = null;
        }
    }

    private void setTunerPower(boolean on) {
        mTunerPowered = on;
        ShadowUsbManager usb = Shadow.extract(mContext.getSystemService(UsbManager.class));
        if (on) {
            usb.addOrUpdateUsbDevice(mUsbDevice, mUsbPermitted);
        } else {
            usb.removeUsbDevice(mUsbDevice);
        }
    }

    // ---- firmware ----

    private void serve(SocketChannel channel) {
        ByteBuffer in = ByteBuffer.allocate(1024);
        try {
            while (channel.read(in) >= 0) {
                in.flip();
                while (true) {
                    byte[] frame = nextFrame(in);
                    if (frame == null) {
                        break;
                    }
                    channel.write(ByteBuffer.wrap(answer(frame[0],
                            java.util.Arrays.copyOfRange(frame, 1, frame.length))));
                }
                in.compact();
            }
        } catch (IOException e) {
            // interface closed
        }
    }

    /** Takes one whole command frame (id + params) from the buffer, or null if incomplete. */
    private static byte[] nextFrame(ByteBuffer in) {
        while (in.hasRemaining() && in.get(in.position()) != SEND_PREAMBLE) {
            in.get();
        }
        if (in.remaining() < 3) {
            return null;
        }
        byte id = in.get(in.position() + 1);
        int paramLen = paramLength(id);
        if (in.remaining() == 3 && in.get(in.position() + 2) == SEND_POSTAMBLE) {
            // a command sent without its parameters
            paramLen = 0;
        }
        if (in.remaining() < paramLen + 3) {
            return null;
        }
        byte[] frame = new byte[paramLen + 1];
        in.get();
        in.get(frame);
        if (in.get() != SEND_POSTAMBLE) {
            return new byte[] {0};
        }
        return frame;
    }

    private static int paramLength(byte id) {
        switch (id) {
            case 0x33:
                return CHALLENGE_LEN;
            case 0x35:
                return 1;
            default:
                return 0;
        }
    }

    private synchronized byte[] answer(byte id, byte[] params) {
        switch (id) {
            case 0x31: // GetInfo
                return response(id, RESULT_OK, PROTOCOL_VERSION, FIRMWARE_VERSION);
            case 0x32: // GetChallenge
                return response(id, RESULT_OK, newChallenge());
            case 0x33: // Challenge answer
                byte[] expected = mExpectedAnswer;
                mExpectedAnswer = null;
                mAuthenticated = expected != null && MessageDigest.isEqual(expected, params);
                return response(id, mAuthenticated ? RESULT_OK : RESULT_REFUSED);
            case 0x34: // GetStatus
                return response(id, RESULT_OK, (byte) BATTERY_PERCENT,
                        (byte) (mTunerPowered ? 1 : 0), (byte) (mTunerPowered ? 1 : 0));
            case 0x35: // SetDTVPwr
                if (!mAuthenticated || params.length != 1) {
                    return response(id, RESULT_REFUSED);
                }
                setTunerPower(params[0] == 1);
                return response(id, RESULT_OK, params[0]);
            case 0x39: // KeepAlive
                mKeepAlives++;
                return response(id, RESULT_OK);
            default:
                return response(id, RESULT_UNKNOWN_COMMAND);
        }
    }

    /**
     * A challenge is a random value of 15 bytes encrypted with the mod key (AES-ECB, PKCS5: one
     * block); the expected answer is the bitwise NOT of that value encrypted the same way.
     */
    private byte[] newChallenge() {
        byte[] value = new byte[CHALLENGE_LEN - 1];
        mRandom.nextBytes(value);
        byte[] inverted = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            inverted[i] = (byte) ~value[i];
        }
        try {
            mExpectedAnswer = aes(inverted);
            return aes(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] aes(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] response(byte id, byte result, byte... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = RECEIVE_PREAMBLE;
        frame[1] = id;
        frame[2] = result;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = RECEIVE_POSTAMBLE;
        return frame;
    }

    /**
     * The app's end of the RAW interface. Closing it closes the socket itself: Robolectric's
     * ParcelFileDescriptor would close it through java.io internals this JVM does not open.
     */
    private static final class RawInterfaceFd extends ParcelFileDescriptor {
        private final SocketChannel mChannel;
        private final FileDescriptor mFd;

        RawInterfaceFd(SocketChannel channel, FileDescriptor fd) {
            super(fd);
            mChannel = channel;
            mFd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return mFd;
        }

        @Override
        public void close() throws IOException {
            mChannel.close();
        }
    }
}
