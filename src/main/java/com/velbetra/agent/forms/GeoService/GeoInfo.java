/*
 * Holds one location fix with its source code, type code and timing, and lets Android pass it
 * between components as a Parcelable. The no-argument constructor stamps the current elapsed
 * realtime and UTC milliseconds. The Parcel constructor instead restores every field through
 * readFromParcel, which must read fields in the order writeToParcel writes them.
 */
package com.velbetra.agent.forms.GeoService;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

public class GeoInfo implements Parcelable {
    public double Latitude;
    public double Longitude;
    public float Accuracy;
    public long Time;
    public int infoType;
    public int dataSource;
    public long elapsedRealTime;
    public boolean isMockLocationEnabled;
    public long localUTCTime;
    public static final int SOURCE_GPS_PROVIDER = 0;
    public static final int SOURCE_MANUAL_INPUT = 1;
    public static final int SOURCE_NETWORK_PROVIDER = 3;
    public static final int SOURCE_SCHEDULE_COMPLETE_LOCATION = 4;
    public static final int SOURCE_START_NON_STOP_TRACK_TASK = 10;
    public static final int SOURCE_CANCEL_NON_STOP_TRACK_TASK = 11;
    public static final int TYPE_LAST_KNOWN_LOCATION = 0;
    public static final int TYPE_CURRENT_LOCATION = 1;

    public GeoInfo() {
        // elapsedRealtime counts from boot including sleep, so wall-clock changes do not affect
        // it, unlike localUTCTime.
        this.elapsedRealTime = SystemClock.elapsedRealtime();
        // getTimeInMillis returns epoch milliseconds whatever zone the calendar uses.
        this.localUTCTime = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTimeInMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(Latitude);
        parcel.writeDouble(Longitude);
        parcel.writeFloat(Accuracy);
        parcel.writeLong(Time);
        parcel.writeInt(infoType);
        parcel.writeInt(dataSource);
        // The flag is written as 1 or 0, and readFromParcel turns only a 1 back into true.
        parcel.writeInt(isMockLocationEnabled ? 1 : 0);
        parcel.writeLong(elapsedRealTime);
        parcel.writeLong(localUTCTime);
    }

    public static final Parcelable.Creator<GeoInfo> CREATOR
            = new Parcelable.Creator<GeoInfo>() {

        @Override
        public GeoInfo[] newArray(int i) {
            return new GeoInfo[i];
        }

        @Override
        public GeoInfo createFromParcel(Parcel parcel) {
            return new GeoInfo(parcel);
        }

    };

    public GeoInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads in writeToParcel's exact order: Latitude, Longitude, Accuracy, Time, infoType,
     * dataSource, mock flag, elapsedRealTime, localUTCTime. Any change in order silently misreads
     * every field that follows.
     */
    public void readFromParcel(Parcel parcel) {

        Latitude = parcel.readDouble();
        Longitude = parcel.readDouble();
        Accuracy = parcel.readFloat();
        Time = parcel.readLong();
        infoType = parcel.readInt();
        dataSource = parcel.readInt();
        isMockLocationEnabled = parcel.readInt() == 1 ? true : false;
        elapsedRealTime = parcel.readLong();
        localUTCTime = parcel.readLong();
    }

}
