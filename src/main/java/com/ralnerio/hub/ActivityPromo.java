/*
 * Lets the user enter a promo code, checks it with an asynchronous server request, and reports a
 * recognized result to the rest of the app through a local broadcast before closing. init builds
 * the screen and wires the Apply and back buttons. Apply sends the trimmed input to verifyPromo,
 * which shows a blocking progress dialog, enqueues the request and branches on the "status" field
 * of the first element of the response's "result" array.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterPromo;
import com.ralnerio.hub.models.Transaction;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPromo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_promo_codes);

        final TextInputLayout tilPromo = findViewById(R.id.tilPromo);
        TextView tvApply = findViewById(R.id.tvApply);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        ArrayList<Transaction> list = new ArrayList<>();
        AdapterPromo adapter = new AdapterPromo(this, list);
        recyclerView.setLayoutManager((new LinearLayoutManager(this)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed so surrounding spaces never reach the server; an empty
                // field is still sent as an empty code.
                verifyPromo(tilPromo.getEditText().getText().toString().trim());
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void verifyPromo(final String code) {
        final ProgressDialog p = getProgressDialog();
        p.show();
        // enqueue returns at once and the callbacks run later, so the dialog stays up until one of
        // them dismisses it.
        Call<JsonObject> response = Tools.getApi(ActivityPromo.this).applyPromo(code, 4);
        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject r = response.body();
                // A null body, as Retrofit gives for a non-2xx response, skips every branch and
                // only dismisses the dialog, with no message shown.
                if(r!=null){
                    JsonObject result = r.get("result").getAsJsonArray().get(0).getAsJsonObject();
                    // A status other than these three matches no case, so nothing is shown and the
                    // screen stays open.
                    switch(result.get("status").getAsString()) {
                        case "Invalid":
                            Toast.makeText(ActivityPromo.this, "Invalid Promo Code", Toast.LENGTH_SHORT).show();
                            break;
                        case "Success":
                            // Receivers registered for "promoApplied" get the code, a fixed amount
                            // of 20 and the server's uid.
                            Intent intent = new Intent("promoApplied");
                            intent.putExtra("Promo", code);
                            intent.putExtra("Promo Amount", 20);
                            intent.putExtra("Uid", result.get("uid").getAsString());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            // The broadcast is sent before finish so the listener hears the result
                            // before this screen closes.
                            finish();
                            break;
                        case "Success Code":
                            // This variant carries type, quantity and expiry instead of amount and
                            // uid, so receivers must tell the two apart by which extras are
                            // present.
                            Intent i = new Intent("promoApplied");
                            i.putExtra("Promo", code);
                            i.putExtra("Type", result.get("type").getAsString());
                            i.putExtra("Quantity", result.get("quantity").getAsInt());
                            i.putExtra("Expiry", result.get("expiry").getAsString());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                            finish();
                            break;
                    }
                }
                // Dismissal runs after every onResponse path, including the ones that already
                // called finish.
                p.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on network errors or when the response cannot be converted to JSON.
                p.dismiss();
                Toast.makeText(ActivityPromo.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A new dialog is built for each attempt. It is not cancelable, so only the request callbacks
     * can close it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        return dialog;
    }

}
