// Stand-in for the ads SDK's AdRequest (com.google.android.gms.ads): the targeting a banner or interstitial
// is asked with; the stand-in ads serve nothing, so it is only kept.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
    final int gender;
    final Date birthday;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
    }

    public static class Builder {
        private int gender;
        private Date birthday;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
