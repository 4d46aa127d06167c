/*
 * Hosts three tabbed lists (connections, invitations and suggestions) in a ViewPager and relays
 * changes between them. The fragments call back through the OnFragmentInvitationsListener methods,
 * and this activity forwards each call to the fragment that must update, so a user accepted in one
 * list can appear in another. A local broadcast with action "refreshNetworkData" resets the
 * connections and invitations fragments to offset zero and reloads them; suggestions are not
 * reloaded. The receiver is registered in onResume and unregistered in onDestroy.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterViewPager;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.fragments.FragmentConnections;
import com.ralnerio.hub.fragments.FragmentInvitations;
import com.ralnerio.hub.fragments.FragmentSuggestions;
import com.ralnerio.hub.models.User;
import com.google.android.material.tabs.TabLayout;

public class ActivityNetwork extends AppCompatActivity implements FragmentInvitations.OnFragmentInvitationsListener {

    /**
     * These fragment references let the listener methods and the broadcast receiver call into each
     * page directly. They are set in setupViewPager, which init runs before the receiver is
     * created.
     */
    private FragmentConnections fragmentConnections;
    private FragmentInvitations fragmentInvitations;
    private FragmentSuggestions fragmentSuggestions;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_view_pager);
        ConstraintLayout clLayout = findViewById(R.id.bottomSheet);
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ConstraintSet set = new ConstraintSet();
        set.clone(clLayout);
        // Places the tab strip below the title with the padding_20_dp offset and pins its start to
        // the parent, whose id in ConstraintSet is 0.
        set.connect(R.id.tabLayout, ConstraintSet.TOP, R.id.tvNTitle, ConstraintSet.BOTTOM, getResources().getDimensionPixelOffset(R.dimen.padding_20_dp));
        set.connect(R.id.tabLayout, ConstraintSet.START, 0, ConstraintSet.START, 0);
        set.applyTo(clLayout);
        // A limit of 3 with three pages keeps every fragment alive, so the stored references stay
        // attached while swiping.
        viewPager.setOffscreenPageLimit(3);

        // When the invite badge flag is set, the screen opens on the Invitations tab (index 1) and
        // clears the flag, so the next launch starts on Connections.
        if (new SharedPreference(ActivityNetwork.this).showInviteBadge()) {
            viewPager.setCurrentItem(1);
            new SharedPreference(ActivityNetwork.this).setInviteBadge(false);
        }

        findViewById(R.id.ibNBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().equals("refreshNetworkData")) {
                    // Resetting currentSize before init makes each fragment fetch again from the
                    // first page.
                    fragmentConnections.currentSize = 0;
                    fragmentConnections.init();
                    fragmentInvitations.currentSize = 0;
                    fragmentInvitations.init();
                }
            }

        };
    }

    private void setupViewPager(ViewPager viewPager) {
        AdapterViewPager adapterViewPager = new AdapterViewPager(getSupportFragmentManager());

        fragmentConnections = new FragmentConnections();
        fragmentInvitations = new FragmentInvitations();
        fragmentSuggestions = new FragmentSuggestions();
        adapterViewPager.addFragment(fragmentConnections, "Connections");
        adapterViewPager.addFragment(fragmentInvitations, "Invitations");
        adapterViewPager.addFragment(fragmentSuggestions, "Suggestions");
        viewPager.setAdapter(adapterViewPager);
    }

    @Override
    public void addUserToConnections(User user) {
        fragmentConnections.addUserFromInvitations(user);
    }

    @Override
    public void removeUserFromInvitations(User user) {
        fragmentInvitations.removeUser(user);
    }

    @Override
    public void removeUserFromConnections(User user) {
        fragmentConnections.removeUser(user);
    }

    @Override
    public void removeUserFromSuggestions(User user) {
        fragmentSuggestions.removeUserFromSuggestions(user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the receiver from being registered twice when the activity
        // resumes more than once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshNetworkData"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

}
