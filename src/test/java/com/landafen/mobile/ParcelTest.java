/*
 * Round-trips the shared app config and a user profile through an Android Parcel under
 * Robolectric. Each one is written, the parcel is rewound and the object is rebuilt with its
 * CREATOR, then every field set before writing must read back equal.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void configAndUserComeThroughAParcelUnchanged() {
        ULMConfig config = ULMApplication.getConfig();
        config.setShareText("shared");
        config.setTagUsers(false);
        config.setCountry("RU");
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind
        // createFromParcel would start reading there instead of at the first field.
        parcel.setDataPosition(0);
        ULMConfig copy = ULMConfig.CREATOR.createFromParcel(parcel);
        assertEquals(config.getClientId(), copy.getClientId());
        assertEquals("shared", copy.getShareText());
        assertEquals(false, copy.tagUsers);
        assertEquals("RU", copy.country);

        IGUser user = new IGUser("2001", "anna", "anna.png", 12L);
        user.setUserName("Anna A");
        user.setMediaCount(7L);
        user.setFollowers(150);
        // A new Parcel for the user, so its read starts at its own first byte rather than after
        // the config's bytes.
        parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Fields set through the constructor and through setters both come back, e.g. likes 12
        // from the constructor and media 7 from setMediaCount.
        IGUser back = IGUser.CREATOR.createFromParcel(parcel);
        assertEquals("2001", back.getId());
        assertEquals("anna", back.getName());
        assertEquals("Anna A", back.userName);
        assertEquals("anna.png", back.getImageUrl());
        assertEquals(Long.valueOf(12), back.getLikesCount());
        assertEquals(Long.valueOf(7), back.getMediaCount());
        assertEquals(150, back.getFollowers());
    }
}
