package com.ralnerio.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.ralnerio.hub.models.Committee;

public class ActivityCommittees extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_committees);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Committee committee = (Committee) getIntent().getSerializableExtra("Committee");
        // Without a committee (the college page tile) there is nothing to show: no server call in the API lists them.
        if (committee == null) {
            findViewById(R.id.scrollView).setVisibility(View.GONE);
            findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
            return;
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(committee.getName());
        ((TextView) findViewById(R.id.tvDescription)).setText(committee.getDescription());
        ImageView ivCover = findViewById(R.id.ivCover);
        if (committee.getCoverImage() == null || committee.getCoverImage().equals(""))
            ivCover.setVisibility(View.GONE);
        else
            Glide.with(this).load(committee.getCoverImage()).into(ivCover);
        if (committee.getLogo() != null && !committee.getLogo().equals(""))
            Glide.with(this).load(committee.getLogo()).placeholder(R.drawable.ic_committees).into((ImageView) findViewById(R.id.ivLogo));
    }
}
