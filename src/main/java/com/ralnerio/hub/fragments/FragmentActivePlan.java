/*
 * Loads the user's subscription from the server once the view exists, fills the plan screen from
 * it, and opens a payment dialog on request. onViewCreated stores the root view and calls
 * fetchSubscription, which shows a progress dialog and enqueues the request. Only a response with
 * a body calls init, so the text views and their click listeners are bound only after that. The
 * credits read from the response are kept in a field, passed to the host activity, and later sent
 * along when the subscribe screen is launched.
 */
package com.ralnerio.hub.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPayments;
import com.ralnerio.hub.ActivitySubscribe;
import com.ralnerio.hub.R;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentActivePlan extends Fragment {

    /**
     * Root view saved in onViewCreated; init looks up every text view through it, so it must be
     * set before the response arrives.
     */
    private View view;
    private TextView tvDetails, tvExpiryTitle, tvExpiry, tvProjectLeftTitle, tvProjectLeft, tvWorking, tvSubscribe;
    /**
     * Credits from the first subscription entry; stays 0 until a response with a body has been
     * handled.
     */
    private int credits;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_active_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        fetchSubscription();
    }

    /**
     * Looks up the views and resets the default layout: expiry and remaining-project rows shown,
     * working and subscribe buttons hidden. It runs on each successful response, so a repeated
     * fetch replaces the listeners rather than stacking them.
     */
    private void init() {
        tvDetails = view.findViewById(R.id.tvDetails);
        tvExpiryTitle = view.findViewById(R.id.tvExpiryTitle);
        tvExpiry = view.findViewById(R.id.tvExpiry);
        tvProjectLeftTitle = view.findViewById(R.id.tvProjectLeftTitle);
        tvProjectLeft = view.findViewById(R.id.tvProjectLeft);
        tvWorking = view.findViewById(R.id.tvWorking);
        tvSubscribe = view.findViewById(R.id.tvSubscribe);

        tvExpiryTitle.setVisibility(View.VISIBLE);
        tvExpiry.setVisibility(View.VISIBLE);
        tvProjectLeftTitle.setVisibility(View.VISIBLE);
        tvProjectLeft.setVisibility(View.VISIBLE);

        tvWorking.setVisibility(View.GONE);
        tvSubscribe.setVisibility(View.GONE);

        tvWorking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityFullscreenImage.class);
                intent.putExtra("Link", "https://media-host.example/college_data/project_sub_working.PNG");
                intent.putExtra("Image Name", "Workflow.jpg");
                intent.putExtra("Item", "Gallery");
                startActivity(intent);
            }
        });

        tvSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label picks the pack: exactly "Subscribe" opens the Yearly offer, and
                // any other text opens the Project offer.
                if (tvSubscribe.getText().toString().equals("Subscribe")) {
                    showDialogPackDetails("Yearly");
                } else {
                    showDialogPackDetails("Project");
                }
            }
        });
    }

    public void fetchSubscription() {
        // The offline check runs only while attached; with no context it is skipped and the
        // request still goes out.
        if (getContext() != null) {
            if (!Tools.isOnline(getContext())) {
                Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Null when the fragment is detached, hence the null checks before showing and dismissing.
        progressDialog = getProgressDialog();
        if (progressDialog != null)
            progressDialog.show();

        Call<JsonObject> call = Tools.getApi(getContext()).getSubscription(null, 2);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();

                if (jsonObject != null) {
                    // Bound first so that the setText and visibility calls below have views to act
                    // on.
                    init();
                    // Reads only the first element of the "subscription" array; an empty array or
                    // a missing key throws here.
                    JsonObject data = jsonObject.get("subscription").getAsJsonArray().get(0).getAsJsonObject();

                    // The subscription id is read but not used
                    data.get("sid").getAsString();
                    credits = data.get("credits").getAsInt();

                    // The cast requires the host activity to be an ActivityPayments.
                    if (getActivity() != null) {
                        ((ActivityPayments) getActivity()).setCredits(credits);
                    }

                    // Shows the free-project text and hides the expiry and remaining-project rows
                    // that init had just made visible.
                    if (getContext() != null) {
                        tvDetails.setText(getContext().getResources().getString(R.string.free_project));

                        tvExpiry.setVisibility(View.GONE);
                        tvExpiryTitle.setVisibility(View.GONE);
                        tvProjectLeftTitle.setVisibility(View.GONE);
                        tvProjectLeft.setVisibility(View.GONE);
                    }
                }

                // Runs whether or not the body was null, so an empty response still clears the
                // loading dialog, though no views are filled.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (getContext() != null)
                    Toast.makeText(getContext(), "Unable to connect to the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showDialogPackDetails(final String type) {
        if (getContext() == null)
            return;

        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_payment_done);

        TextView view = dialog.findViewById(R.id.tvDetails);
        final TextView tvContinue = dialog.findViewById(R.id.tvContinue);

        final int amount;

        // Any type other than "Yearly" is priced as a single project, so Yearly sends 100 and
        // everything else sends 20.
        if (type.equals("Yearly")) {
            amount = 100;
            view.setText(getResources().getString(R.string.pack_subscription));
        } else {
            amount = 20;
            view.setText(getResources().getString(R.string.project_subscription));
        }

        tvContinue.setText("Continue to Pay");

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivitySubscribe.class);
                intent.putExtra("Amount", amount);
                intent.putExtra("Credits", credits);
                intent.putExtra("Type", type);
                intent.putExtra("fromPaymentsActivity", true);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The dialog is shown only when it has a window, and the width is applied after show. The
        // division happens first: a 1085 px screen gives 1085 / 10 = 108, times 9 = 972 px.
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            // Dialog takes nine tenths of the screen width
            lp.width = (getResources().getDisplayMetrics().widthPixels / 10) * 9;

            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Builds a non-cancelable loading dialog, or returns null when detached; since the user can't
     * dismiss it, only the response and failure callbacks close it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = null;
        if (getContext() != null) {
            dialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
            dialog.setTitle("Loading");
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
        }
        return dialog;
    }
}
