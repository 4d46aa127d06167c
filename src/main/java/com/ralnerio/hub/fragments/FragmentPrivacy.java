/*
 * Lets the user view and change six privacy settings, each with three choices, stored together as
 * one "~"-separated string in the local profile. init splits the stored string and checks one
 * radio button per group. The save button rebuilds the string in the same order and passes it to
 * updatePrivacies. That method sends the string to the server behind a blocking progress dialog.
 * It writes the string to the local profile row only after a successful response, so the old
 * settings stay stored if the request fails.
 */
package com.ralnerio.hub.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.utils.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentPrivacy extends Fragment {

    /**
     * Opened in init and reused by the save callback to write the new string.
     */
    private DatabaseHelper db;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        db = new DatabaseHelper(getContext());

        RadioGroup rgEmail = view.findViewById(R.id.rgEmail);
        RadioGroup rgConnections = view.findViewById(R.id.rgConnections);
        RadioGroup rgPopularity = view.findViewById(R.id.rgPopularity);
        RadioGroup rgPhone = view.findViewById(R.id.rgPhone);
        RadioGroup rgResume = view.findViewById(R.id.rgResume);
        RadioGroup rgVideo = view.findViewById(R.id.rgVideo);

        // The stored string must split into at least six fields; field 0 is email, followed by
        // connections, popularity, phone, resume and video, the same order used when saving.
        String[] privacies = db.getProfile().getPrivacies().split("~");

        // Show existing choices
        switch(privacies[0]) {
            // In each group "0" and "1" check the first two buttons, and any other value,
            // including an empty field, checks the third.
            case "0":
                rgEmail.check(R.id.rbE0);
                break;
            case "1":
                rgEmail.check(R.id.rbE1);
                break;
            default:
                rgEmail.check(R.id.rbE2);
        }
        switch(privacies[1]) {
            case "0":
                rgConnections.check(R.id.rbC0);
                break;
            case "1":
                rgConnections.check(R.id.rbC1);
                break;
            default:
                rgConnections.check(R.id.rbC2);
        }
        switch(privacies[2]) {
            case "0":
                rgPopularity.check(R.id.rbP0);
                break;
            case "1":
                rgPopularity.check(R.id.rbP1);
                break;
            default:
                rgPopularity.check(R.id.rbP2);
        }
        switch(privacies[3]) {
            case "0":
                rgPhone.check(R.id.rbPN0);
                break;
            case "1":
                rgPhone.check(R.id.rbPN1);
                break;
            default:
                rgPhone.check(R.id.rbPN2);
        }
        switch(privacies[4]) {
            case "0":
                rgResume.check(R.id.rbR0);
                break;
            case "1":
                rgResume.check(R.id.rbR1);
                break;
            default:
                rgResume.check(R.id.rbR2);
        }
        switch(privacies[5]) {
            case "0":
                rgVideo.check(R.id.rbV0);
                break;
            case "1":
                rgVideo.check(R.id.rbV1);
                break;
            default:
                rgVideo.check(R.id.rbV2);
        }

        // Save button listener
        view.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, saving stops here with a toast, and nothing is sent or stored.
                if (getContext() != null && !Tools.isOnline(getContext())) {
                    Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Appends one digit per group in the order init reads them, for example
                // "0~1~2~2~0~1"; a group with nothing checked reports -1 and falls through to "2".
                StringBuilder sb = new StringBuilder();

                int id = rgEmail.getCheckedRadioButtonId();
                if(id == R.id.rbE0) sb.append("0");
                else if(id == R.id.rbE1) sb.append("1");
                else sb.append("2");
                sb.append("~");

                id = rgConnections.getCheckedRadioButtonId();
                if(id == R.id.rbC0) sb.append("0");
                else if(id == R.id.rbC1) sb.append("1");
                else sb.append("2");
                sb.append("~");

                id = rgPopularity.getCheckedRadioButtonId();
                if(id == R.id.rbP0) sb.append("0");
                else if(id == R.id.rbP1) sb.append("1");
                else sb.append("2");
                sb.append("~");

                id = rgPhone.getCheckedRadioButtonId();
                if(id == R.id.rbPN0) sb.append("0");
                else if(id == R.id.rbPN1) sb.append("1");
                else sb.append("2");
                sb.append("~");

                id = rgResume.getCheckedRadioButtonId();
                if(id == R.id.rbR0) sb.append("0");
                else if(id == R.id.rbR1) sb.append("1");
                else sb.append("2");
                sb.append("~");

                id = rgVideo.getCheckedRadioButtonId();
                if(id == R.id.rbV0) sb.append("0");
                else if(id == R.id.rbV1) sb.append("1");
                else sb.append("2");

                // Always six digits joined by five "~" separators, so init can split it back into
                // six fields.
                updatePrivacies(sb.toString());
            }
        });
    }

    private void updatePrivacies(final String privacies) {
        // The dialog cannot be cancelled, so the screen stays blocked until one of the callbacks
        // dismisses it.
        final ProgressDialog pd = getProgressDialog();
        pd.show();
        Tools.getApi(getContext()).updateToken(privacies, 13).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful HTTP response updates the local copy; otherwise the stored
                // string keeps the previous settings.
                if(response.isSuccessful()) {
                    SQLiteDatabase sql = db.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("profile_privacies", privacies);
                    // Writes to the profile row whose profile_id is "1".
                    sql.update("profile", cv, "profile_id =?", new String[]{"1"});
                    Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
                // Dismissed after both outcomes of a completed response, as onFailure also does.
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a dialog with MyAlertDialogStyle that neither the back button nor an outside touch
     * can close.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        pd.setTitle("Updating");
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        return pd;
    }
}
