/*
 * Immutable description of one streaming app: a numeric code, its package name, and resource ids
 * for its name, description, icon and preview image. It implements Parcelable, so it can be
 * written to and rebuilt from a Parcel through CREATOR.
 */
package com.motorola.dtv.stream;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamingApp implements Parcelable {
    private final long code;
    private final String packageName;
    /**
     * A string resource id, not the text itself; the same goes for description.
     */
    private final int displayName;
    private final int description;
    private final int iconResource;
    private final int previewImageRes;

    /**
     * Package-private, so instances are built only inside this package, as the provider's
     * constants are.
     */
    StreamingApp(long code, String packageName, int displayName, int description, int iconResource,
            int previewImageRes) {
        this.code = code;
        this.packageName = packageName;
        this.displayName = displayName;
        this.description = description;
        this.iconResource = iconResource;
        this.previewImageRes = previewImageRes;
    }

    public long getCode() {
        return code;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getDisplayName() {
        return displayName;
    }

    public int getDescription() {
        return description;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getPreviewImageRes() {
        return previewImageRes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field. Reordering either side silently shifts every later value into the wrong field.
        dest.writeLong(code);
        dest.writeString(packageName);
        dest.writeInt(displayName);
        dest.writeInt(description);
        dest.writeInt(iconResource);
        dest.writeInt(previewImageRes);
    }

    /**
     * Used only by CREATOR to rebuild an instance from a Parcel written by writeToParcel.
     */
    private StreamingApp(Parcel in) {
        code = in.readLong();
        packageName = in.readString();
        displayName = in.readInt();
        description = in.readInt();
        iconResource = in.readInt();
        previewImageRes = in.readInt();
    }

    public static final Creator<StreamingApp> CREATOR = new Creator<StreamingApp>() {
        @Override
        public StreamingApp createFromParcel(Parcel in) {
            return new StreamingApp(in);
        }

        @Override
        public StreamingApp[] newArray(int size) {
            return new StreamingApp[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are always 0.
        return 0;
    }
}
