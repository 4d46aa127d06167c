/*
 * Shows the user's payments as two swipeable tabs, "Active Plan" and "Transactions", under a
 * "Payments" title. It keeps references to both fragments so that a local "fetchTransactions"
 * broadcast, or a setCredits call from outside, can reach them directly. The receiver is created
 * once in onCreate, registered in onResume and unregistered in onDestroy.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterViewPager;
import com.ralnerio.hub.fragments.FragmentActivePlan;
import com.ralnerio.hub.fragments.FragmentTransactions;
import com.google.android.material.tabs.TabLayout;

public class ActivityPayments extends AppCompatActivity {

    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept as fields because the broadcast receiver and setCredits call into these exact
     * instances, which are the ones handed to the pager adapter.
     */
    private FragmentActivePlan fragmentActivePlan;
    private FragmentTransactions fragmentTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_view_pager);
        TextView titleView = findViewById(R.id.tvNTitle);
        titleView.setText("Payments");
        ConstraintLayout bottomSheet = findViewById(R.id.bottomSheet);
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // The tab layout's params and constraints are replaced at runtime, putting it a
        // padding_20_dp gap below the title and aligning its start with the bottom sheet's start.
        tabLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ConstraintSet constraintSet = new ConstraintSet();
        // The constraints are cloned from bottomSheet first so that applyTo changes only the two
        // tabLayout connections and keeps every other view's constraints.
        constraintSet.clone(bottomSheet);
        constraintSet.connect(R.id.tabLayout, ConstraintSet.TOP, R.id.tvNTitle, ConstraintSet.BOTTOM, getResources().getDimensionPixelOffset(R.dimen.padding_20_dp));
        constraintSet.connect(R.id.tabLayout, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.applyTo(bottomSheet);

        findViewById(R.id.ibNBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initBroadcastReceiver() {
        // On a "fetchTransactions" broadcast both tabs reload, the plan first and then the
        // transaction list.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("fetchTransactions")) {
                        fragmentActivePlan.fetchSubscription();
                        fragmentTransactions.fetchTransactions();
                    }
                }
            }
        };
    }

    private void setupViewPager(ViewPager viewPager) {
        fragmentActivePlan = new FragmentActivePlan();
        fragmentTransactions = new FragmentTransactions();
        AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager());
        adapter.addFragment(fragmentActivePlan, "Active Plan");
        adapter.addFragment(fragmentTransactions, "Transactions");
        viewPager.setAdapter(adapter);
        // Index 1 is the Transactions tab because it was the second fragment added.
        if (getIntent().getBooleanExtra("showTransactions", false)) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Forwards the credit count to the Transactions fragment; it works only after onCreate has
     * built the fragments.
     */
    public void setCredits(int credits) {
        fragmentTransactions.setCredits(credits);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the receiver from being registered twice when the screen
        // resumes again without being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("fetchTransactions"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
