/*
 * Shows a redeem amount passed in the launching intent and, on a button press, posts a redeem
 * request to the server while a dialog blocks the screen. On success it sends a local
 * "fetchTransactions" broadcast so that listeners can reload their transaction lists, then closes.
 * On an error status or a network failure it only shows a toast and stays open, so the user can
 * try again.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class ActivityRedeem extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        // The "Amount" extra arrives as a string and is parsed once here, and the same int is both
        // displayed and sent, so the value redeemed is always the value the user saw.
        final int amount = Integer.parseInt(getIntent().getStringExtra("Amount"));
        ((TextView) findViewById(R.id.tvAmount)).setText(getString(R.string.rupee_sign, amount));
        findViewById(R.id.btnRedeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The online check runs on each press rather than once at creation, so a
                // connection regained after the screen opened is used.
                if (Tools.isOnline(ActivityRedeem.this))
                    redeem(amount);
                else
                    Toast.makeText(ActivityRedeem.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void redeem(int amount) {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot leave or tap again while the request is in flight;
        // both callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // An empty transaction id asks for a new request; AdapterTransaction sends the id to cancel one.
        Tools.getApi(this).postRedeemRequest(amount, "", Tools.getSqlDateTime(this), 43).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Only the HTTP status is checked, so any 2xx reply counts as a sent request and
                // the body is never read.
                if (response.isSuccessful()) {
                    Toast.makeText(ActivityRedeem.this, "Redeem request sent", Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(ActivityRedeem.this).sendBroadcast(new Intent("fetchTransactions"));
                    finish();
                } else
                    Toast.makeText(ActivityRedeem.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityRedeem.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
