/*
 * Checkout screen for a subscription pack. Amount, pack type and available credits come from the
 * intent, and the total shown is the amount minus the current discount. Tapping the promo line
 * opens ActivityPromo, whose local "promoApplied" broadcast is caught here; the receiver stores
 * the code, recomputes the discount and refreshes the total. Pay sends the discounted amount, the
 * type and the promo code to the server, shows the result and broadcasts "fetchTransactions".
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnerio.hub.utils.Tools;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySubscribe extends AppCompatActivity {

    /**
     * discount uses the same whole units as amount and stays 0 until a promo with a percentage
     * arrives.
     */
    private int amount, discount;
    /**
     * promoCode starts empty, so pay() sends "" when no promo was applied.
     */
    private String type, promoCode = "";
    private TextView tvPromo, tvTotal;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        amount = getIntent().getIntExtra("Amount", 0);
        type = getIntent().getStringExtra("Type");
        ((TextView) findViewById(R.id.tvTitle)).setText(type + " Pack");
        ((TextView) findViewById(R.id.tvDetails)).setText(getString("Yearly".equals(type) ? R.string.pack_subscription : R.string.project_subscription));
        ((TextView) findViewById(R.id.tvAmount)).setText("Amount: " + getString(R.string.rupee_sign, amount));
        ((TextView) findViewById(R.id.tvCredits)).setText("Available credits: " + getString(R.string.rupee_sign, getIntent().getIntExtra("Credits", 0)));
        tvPromo = findViewById(R.id.tvPromo);
        tvTotal = findViewById(R.id.tvTotal);
        // Called once here with discount still 0, so the first total equals the amount.
        updateTotal();

        tvPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivitySubscribe.this, ActivityPromo.class));
            }
        });
        findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Tools.isOnline(ActivitySubscribe.this))
                    pay();
                else
                    Toast.makeText(ActivitySubscribe.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored before the branch, so pay() sends the last code received even when that
                // code carries no percentage.
                String promo = promoCode = intent.getStringExtra("Promo");
                // A referral promo carries a percentage; a promo code carries a pack, which is only shown here.
                if (intent.hasExtra("Promo Amount")) {
                    int percent = intent.getIntExtra("Promo Amount", 0);
                    // Integer division rounds down: an amount of 499 with 20 percent gives 9980 /
                    // 100 = 99, so the total becomes 400.
                    discount = amount * percent / 100;
                    tvPromo.setText("Promo code " + promo + " applied: " + percent + "% off");
                } else {
                    // Reset so that a percentage from an earlier promo does not carry over to a
                    // code without one.
                    discount = 0;
                    tvPromo.setText("Promo code " + promo + ": " + intent.getIntExtra("Quantity", 0) + " "
                            + intent.getStringExtra("Type") + ", valid till " + intent.getStringExtra("Expiry"));
                }
                updateTotal();
            }
        };
    }

    private void pay() {
        // The billing stand-in (stubs/) never takes a payment, so no plan is granted here.
        Tools.getApi(this).postPayment(amount - discount, type, promoCode, 44).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Toast.makeText(ActivitySubscribe.this, response.isSuccessful() ? "Payment not completed. Your plan has not been changed." : "Something went wrong", Toast.LENGTH_LONG).show();
                // Sent after any HTTP response, successful or not, but not after a connection
                // failure.
                LocalBroadcastManager.getInstance(ActivitySubscribe.this).sendBroadcast(new Intent("fetchTransactions"));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ActivitySubscribe.this, "Unable to connect to the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateTotal() {
        tvTotal.setText("To pay: " + getString(R.string.rupee_sign, amount - discount));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is not released in onPause, so a broadcast from ActivityPromo, which is in
        // front while this screen is paused, still arrives. Unregistering first keeps a single
        // registration when onResume runs again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("promoApplied"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only here, which matches how long the receiver must live.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
