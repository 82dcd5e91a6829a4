package com.allerex.quicktouch.inlandxd.bean;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 捕获到的一条通知消息
 */
public class EasyTouchMessage implements Parcelable {
	public String title;
	public String content;
	public String packageName;
	public String tag;
	public String key;
	public long when;
	public int id;
	public PendingIntent pendingIntent;
	public Bitmap icon;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(packageName);
		dest.writeString(tag);
		dest.writeString(key);
		dest.writeLong(when);
		dest.writeInt(id);
		PendingIntent.writePendingIntentOrNullToParcel(pendingIntent, dest);
		dest.writeParcelable(icon, flags);
	}

	public static final Parcelable.Creator<EasyTouchMessage> CREATOR = new Parcelable.Creator<EasyTouchMessage>() {

		@Override
		public EasyTouchMessage createFromParcel(Parcel source) {
			EasyTouchMessage message = new EasyTouchMessage();
			message.title = source.readString();
			message.content = source.readString();
			message.packageName = source.readString();
			message.tag = source.readString();
			message.key = source.readString();
			message.when = source.readLong();
			message.id = source.readInt();
			message.pendingIntent = PendingIntent.readPendingIntentOrNullFromParcel(source);
			message.icon = source.readParcelable(Bitmap.class.getClassLoader());
			return message;
		}

		@Override
		public EasyTouchMessage[] newArray(int size) {
			return new EasyTouchMessage[size];
		}
	};
}
