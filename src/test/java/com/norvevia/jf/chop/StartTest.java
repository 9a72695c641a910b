package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    @Test
    public void mainShowsThePromoMessageFromParse() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TextView promo = main.findViewById(R.id.Main_main_promo);
        await("the promo", () -> promo.getText().length() > 0);
        assertEquals(Backend.find("Promo", "{\"Promo\":\"Yes\"}").get(0).optString("PromoMessage"),
                promo.getText().toString());
    }
}
