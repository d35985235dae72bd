/*
 * Carries one client geofence request across binder as five immutable fields. writeToParcel and
 * CREATOR must read and write the same sequence: int type, two doubles, int radius, then the
 * string. Any field added to one side must be added to the other in the same position, or every
 * later field is read from the wrong bytes.
 */
package com.samsung.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geofence as a client asks for it: type 1 is a geo point with its radius in metres, 2 a Wi-Fi
 * and 3 a Bluetooth fence named by the BSSID or address.
 */
public class SLocationParameter implements Parcelable {
	private final int type;
	private final double latitude;
	private final double longitude;
	private final int radius;
	private final String bssid;

	public SLocationParameter(int type, double latitude, double longitude, int radius, String bssid) {
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.bssid = bssid;
	}

	public int getType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getRadius() {
		return radius;
	}

	public String getBssid() {
		return bssid;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeInt(radius);
		out.writeString(bssid);
	}

	public static final Parcelable.Creator<SLocationParameter> CREATOR = new Parcelable.Creator<SLocationParameter>() {
		public SLocationParameter createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads happen in the write order and
			// line up with the constructor's parameter order.
			return new SLocationParameter(in.readInt(), in.readDouble(), in.readDouble(), in.readInt(), in.readString());
		}

		public SLocationParameter[] newArray(int size) {
			return new SLocationParameter[size];
		}
	};
}
