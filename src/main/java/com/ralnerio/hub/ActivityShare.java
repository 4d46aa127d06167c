/*
 * Has no layout of its own: it builds a share message with the app's store link, adds the user's
 * referral code when the stored profile has a non-empty one, opens the system share chooser and
 * finishes at once, so leaving the chooser returns to the previous screen.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnerio.hub.data.DatabaseHelper;

public class ActivityShare extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = new DatabaseHelper(this).getProfile().getReferralCode();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Hey! Download the " + getString(R.string.app_name) + " app"
                + (code == null || code.equals("") ? "" : " and use my promo code " + code + ", to get 20% off on your first subscription")
                + ".\n\nhttps://play.google.com/store/apps/details?id=com.ralnerio.hub");
        startActivity(Intent.createChooser(intent, "Share via"));
        finish();
    }
}
