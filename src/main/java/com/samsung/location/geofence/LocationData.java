/*
 * Holds one location of one of three kinds, chosen by the type code: a coordinate with accuracy
 * (TYPE_GEO), a named place with text (TYPE_NAME), or text alone (TYPE_PROVIDER). The type is set
 * at construction and never changed. Each kind-specific getter and setter checks it, so fields of
 * another kind read as -1 or null and writes to them are dropped silently. Priority is stored for
 * every kind.
 */
package com.samsung.location.geofence;

public class LocationData {
    public static final int TYPE_GEO = 1;
    public static final int TYPE_NAME = 2;
    public static final int TYPE_PROVIDER = 3;
    private GeoPoint geo = null;
    private String name = null;
    private int priority = 0;
    private String text = null;
    private int type = 0;

    /**
     * Always builds a TYPE_GEO entry; the other constructors leave geo null, which is why every
     * geo access is guarded by the type check.
     */
    public LocationData(double latitude, double longitude, int accuracy) {
        this.type = 1;
        this.geo = new GeoPoint(latitude, longitude, accuracy);
    }

    /**
     * Takes the type as given, so this is how a TYPE_PROVIDER entry is built; name stays null.
     */
    public LocationData(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public LocationData(String name, String text) {
        this.type = 2;
        this.name = name;
        this.text = text;
    }

    /**
     * -1 is what non-geo kinds return; latitude and longitude use -1.0 the same way.
     */
    public int getAccuracy() {
        if (this.type == 1) {
            return this.geo.accuracy;
        }
        return -1;
    }

    public double getLatitude() {
        if (this.type == 1) {
            return this.geo.latitude;
        }
        return -1.0D;
    }

    public double getLongitude() {
        if (this.type == 1) {
            return this.geo.longitude;
        }
        return -1.0D;
    }

    public String getName() {
        if (this.type == 2) {
            return this.name;
        }
        return null;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getText() {
        if ((this.type == 2) || (this.type == 3)) {
            return this.text;
        }
        return null;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Ignored unless the type is TYPE_GEO, with no error raised.
     */
    public void setAccuracy(int accuracy) {
        if (this.type == 1) {
            this.geo.accuracy = accuracy;
        }
    }

    public void setLatitude(double latitude) {
        if (this.type == 1) {
            this.geo.latitude = latitude;
        }
    }

    public void setLongitude(double longitude) {
        if (this.type == 1) {
            this.geo.longitude = longitude;
        }
    }

    public void setName(String name) {
        if (this.type == 2) {
            this.name = name;
        }
    }

    // No-op
    public void setPosition(double latitude, double longitude, int accuracy) {
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setText(String text) {
        if ((this.type == 2) || (this.type == 3)) {
            this.text = text;
        }
    }

    @Override
    public String toString() {
        // Example: a geo entry at 37.5, 127.0 with accuracy 20 prints "Type : 1 data :
        // 37.5/127.0/20"; other kinds print their text, which shows as "null" when unset.
        String str = "" + "Type : " + this.type;
        if (this.type == 1) {
            return str + " data : " + this.geo.latitude + "/" + this.geo.longitude + "/" + this.geo.accuracy;
        }
        return str + " data : " + this.text;
    }
}
