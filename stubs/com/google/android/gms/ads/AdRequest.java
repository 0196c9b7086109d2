/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, old API), not the real library: it lets
 * the banner code run and serves no ads.
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The targeting of one ad load, gathered by a Builder. */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Set<String> testDevices;
    private final int gender;
    private final Date birthday;
    private final Location location;

    private AdRequest(Builder builder) {
        testDevices = new HashSet<String>(builder.testDevices);
        gender = builder.gender;
        birthday = builder.birthday;
        location = builder.location;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<String>();
        private int gender;
        private Date birthday;
        private Location location;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
