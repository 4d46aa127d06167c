/*
 * Full-screen pager over the static ActivityGallery.galleryList, opened at the "Position" extra (0
 * when absent). requestPermissions passes a download on to ActivityFullscreenImage.download with
 * this activity as the context.
 */
package com.ralnerio.hub;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterBanner;

public class ActivitySlider extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new AdapterBanner(this, ActivityGallery.galleryList, 2));
        viewPager.setCurrentItem(getIntent().getIntExtra("Position", 0));
    }

    public void requestPermissions(String fileName, String link) {
        ActivityFullscreenImage.download(this, fileName, link);
    }
}
