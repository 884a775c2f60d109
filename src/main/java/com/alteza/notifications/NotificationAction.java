package com.alteza.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One button of a notification: the id reported back as actionId when it is tapped, its title and
 * an optional drawable name for its icon. Travels in the alarm's intent, hence Parcelable.
 */
public class NotificationAction implements Parcelable {
    private final String id;
    private final String title;
    private final String icon;

    public NotificationAction(String id, String title, String icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    protected NotificationAction(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(icon);
    }

    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}
