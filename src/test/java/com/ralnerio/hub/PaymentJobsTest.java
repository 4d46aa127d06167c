/*
 * Exercises the payments, subscription, promo, settings and share screens under Robolectric. Each
 * test signs in through Session, drives views, then checks what the screen shows and what was
 * stored, read back through direct Api calls or the local database. Screens opened by a click are
 * picked up with next, and the others are built directly with the extras they read. Waits go
 * through Run.until, and toasts, clipboard, popups and network state are read or changed through
 * Robolectric shadows. The assertions depend on existing accounts, balances and codes on the
 * server.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments (active plan, transactions, referral, redeem, cancel), subscribe with a promo code, settings, share. */
public class PaymentJobsTest extends AppTest {

    private static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /** The activity of class cls that from started, set up as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Non-matching intents are consumed and lost; an AssertionError is thrown once the queue
        // runs out.
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, i).setup().get();
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Signs in and opens a drawer row of ActivityMain. */
    private static <T extends Activity> T fromDrawer(String email, int row, Class<T> cls) throws Exception {
        // row is the drawer view id to click, and cls must be the activity that click starts, or
        // next fails.
        ActivityMain main = Session.main(email).get();
        main.findViewById(row).performClick();
        return next(main, cls);
    }

    private static JsonArray transactions() throws Exception {
        // The transactions array of the subscription reply for the signed-in user, which the tests
        // compare with what the screen lists.
        return api().getSubscription(null, 3).execute().body().getAsJsonArray("transactions");
    }

    private static String toast() {
        // Text of the most recent toast. Waits put the literal first, so a missing toast reads as
        // no match instead of throwing.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void offline() {
        // Removes the active network from the application's ConnectivityManager, so the app's next
        // connectivity check finds no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void paymentsShowPlanAndTransactionsShareReferralAndCancelPendingRequest() throws Exception {
        // This account has ₹250 available, one pending ₹30 redeem request and one earned entry.
        ActivityPayments payments = fromDrawer("ishaan@example.com", R.id.llPayments, ActivityPayments.class);
        final TextView credits = payments.findViewById(R.id.tvAvailableCredits);
        final RecyclerView rv = payments.findViewById(R.id.recyclerView);
        Run.until("plan and transactions", () -> credits.getText().toString().equals("₹250") && rv.getAdapter().getItemCount() == 2);
        // The first fragment holds the active plan, which shows the free plan text.
        assertTrue(Run.texts(payments.getSupportFragmentManager().getFragments().get(0).getView()).contains("Free plan: you can publish one project."));
        String pending = Run.texts(Run.item(rv, 0));
        assertTrue(pending, pending.contains("Redeem Request") && pending.contains("Pending") && pending.contains("₹30"));
        assertTrue(Run.texts(Run.item(rv, 1)).contains("Earned Credits"));

        payments.findViewById(R.id.tvEarnCredits).performClick();
        Dialog earn = ShadowDialog.getLatestDialog();
        // The referral code is shown, copied to the clipboard with a toast, and placed in the text
        // of an ACTION_SEND.
        assertEquals("REF3001", ((TextView) earn.findViewById(R.id.tvPromo)).getText().toString());
        earn.findViewById(R.id.ivCopy).performClick();
        assertEquals("Promo code copied", toast());
        assertEquals("REF3001", ((ClipboardManager) payments.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        earn.findViewById(R.id.ivShare).performClick();
        Intent share = shadowOf(payments).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("REF3001"));

        Run.item(rv, 0).findViewById(R.id.ivEllipsis).performClick();
        // The menu's ListView is found inside the popup's content view; its first entry is chosen
        // and the confirmation dialog accepted.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancelling returns the ₹30, so 250 + 30 = 280, and leaves only the earned entry, both on
        // screen and on the server.
        Run.until("request cancelled", () -> credits.getText().toString().equals("₹280") && rv.getAdapter().getItemCount() == 1);
        assertEquals(1, transactions().size());
        assertEquals("Earned", transactions().get(0).getAsJsonObject().get("type").getAsString());
    }

    /**
     * Depth-first search of the view tree that returns the first ListView met, v itself included,
     * or null when there is none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void redeemRequestsTheWholeBalance() throws Exception {
        ActivityPayments payments = fromDrawer("zoya@example.com", R.id.llPayments, ActivityPayments.class);
        final TextView credits = payments.findViewById(R.id.tvAvailableCredits);
        final RecyclerView rv = payments.findViewById(R.id.recyclerView);
        Run.until("balance", () -> credits.getText().toString().equals("₹300"));
        payments.findViewById(R.id.tvRedeem).performClick();
        final ActivityRedeem redeem = next(payments, ActivityRedeem.class);
        // The redeem screen receives the whole ₹300 balance.
        assertEquals("₹300", ((TextView) redeem.findViewById(R.id.tvAmount)).getText().toString());
        redeem.findViewById(R.id.btnRedeem).performClick();
        Run.until("request sent", redeem::isFinishing);
        assertEquals("Redeem request sent", toast());
        // Once the redeem screen closes, the payments list refreshes: the request is the only
        // entry and the balance drops from 300 to 0.
        Run.until("list refreshed", () -> rv.getAdapter().getItemCount() == 1 && credits.getText().toString().equals("₹0"));
        // The server record has type Request, Pending in its promo field, and amount 300.
        JsonObject request = transactions().get(0).getAsJsonObject();
        assertEquals("Request", request.get("type").getAsString());
        assertEquals("Pending", request.get("promo").getAsString());
        assertEquals(300, request.get("amount").getAsInt());
    }

    @Test
    public void redeemNeedsTheMinimumAndANetwork() throws Exception {
        ActivityPayments payments = fromDrawer(Session.student("Lena"), R.id.llPayments, ActivityPayments.class);
        // A new student has no transactions, so the balance is below the ₹200 minimum.
        Run.until("no transactions", () -> payments.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        payments.findViewById(R.id.tvRedeem).performClick();
        assertEquals("You can redeem the credits after you reached a minimum of ₹200.", toast());
        // No redeem screen starts while the minimum is not met.
        assertNull(shadowOf(payments).getNextStartedActivity());

        // Built directly with Amount as the string 250, above the minimum. The network is cut only
        // after setup, so the failure comes from the click.
        ActivityRedeem redeem = Robolectric.buildActivity(ActivityRedeem.class, new Intent().putExtra("Amount", "250")).setup().get();
        offline();
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("No internet connection", toast());
        // The screen stays open for another try.
        assertFalse(redeem.isFinishing());
    }

    /** FragmentActivePlan's Subscribe button (never shown by its code) opens ActivitySubscribe with these extras. */
    private static ActivitySubscribe subscribe() {
        // Amount 100 is the plan price, which shows as the total before any promo.
        Intent intent = new Intent().putExtra("Amount", 100).putExtra("Credits", 0).putExtra("Type", "Yearly").putExtra("fromPaymentsActivity", true);
        return Robolectric.buildActivity(ActivitySubscribe.class, intent).setup().get();
    }

    /**
     * Returns the promo screen without waiting; callers then wait for it to finish on success or
     * for a toast on failure.
     */
    private static ActivityPromo applyPromo(ActivitySubscribe subscribe, String code) throws Exception {
        subscribe.findViewById(R.id.tvPromo).performClick();
        final ActivityPromo promo = next(subscribe, ActivityPromo.class);
        ((TextInputLayout) promo.findViewById(R.id.tilPromo)).getEditText().setText(code);
        promo.findViewById(R.id.tvApply).performClick();
        return promo;
    }

    @Test
    public void subscribeWithAReferralCodeGoesToBillingWhichNeverPays() throws Exception {
        Session.signIn(Session.student("Maya"));
        final ActivitySubscribe subscribe = subscribe();
        ActivityPromo promo = applyPromo(subscribe, "REF1002");
        Run.until("promo applied", promo::isFinishing);
        final TextView total = subscribe.findViewById(R.id.tvTotal);
        // A 20% discount on ₹100 takes off ₹20, leaving ₹80.
        assertEquals("To pay: ₹80", total.getText().toString());
        assertEquals("Promo code REF1002 applied: 20% off", ((TextView) subscribe.findViewById(R.id.tvPromo)).getText().toString());
        subscribe.findViewById(R.id.btnPay).performClick();
        // Pay goes to billing, whose answer here is the not-completed toast, and no transaction is
        // recorded.
        Run.until("billing answer", () -> "Payment not completed. Your plan has not been changed.".equals(toast()));
        assertEquals(0, transactions().size());
    }

    @Test
    public void promoCodesInvalidOrPack() throws Exception {
        Session.signIn(Session.student("Ivan"));
        ActivitySubscribe subscribe = subscribe();
        // An unknown code shows Invalid Promo Code and keeps the promo screen open.
        final ActivityPromo invalid = applyPromo(subscribe, "NOPE123");
        Run.until("invalid", () -> "Invalid Promo Code".equals(toast()));
        assertFalse(invalid.isFinishing());

        // The same subscribe screen takes a second code. This one is a credit pack, so the total
        // stays ₹100 and the label shows credits and an expiry instead of a discount.
        final ActivityPromo pack = applyPromo(subscribe, "welcome50");
        Run.until("pack promo", pack::isFinishing);
        assertEquals("Promo code welcome50: 50 Credits, valid till 2099-12-31", ((TextView) subscribe.findViewById(R.id.tvPromo)).getText().toString());
        assertEquals("To pay: ₹100", ((TextView) subscribe.findViewById(R.id.tvTotal)).getText().toString());
    }

    @Test
    public void settingsSavePrivacy() throws Exception {
        String email = Session.student("Pia");
        final ActivitySettings settings = fromDrawer(email, R.id.llSettings, ActivitySettings.class);
        ((RadioGroup) settings.findViewById(R.id.rgEmail)).check(R.id.rbE1);
        ((RadioGroup) settings.findViewById(R.id.rgVideo)).check(R.id.rbV2);
        // Email option 1 and video option 2 are picked before saving; the expected privacies
        // string has 1 first, 2 last and zeros between.
        settings.findViewById(R.id.tvSave).performClick();
        Run.until("saved", () -> "Saved".equals(toast()));
        // The same string must appear in the local profile read through DatabaseHelper and in the
        // server's login reply.
        assertEquals("1~0~0~0~0~2", new DatabaseHelper(settings).getProfile().getPrivacies());
        assertEquals("1~0~0~0~0~2", api().login(email, Session.PASSWORD, 1).execute().body().getAsJsonArray("user").get(0).getAsJsonObject().get("privacies").getAsString());
    }

    @Test
    public void settingsChangeUsernameAndPassword() throws Exception {
        String email = Session.student("Uma");
        ActivityMain main = Session.main(email).get();
        main.findViewById(R.id.llSettings).performClick();
        final ActivitySettings settings = next(main, ActivitySettings.class);
        // nanoTime modulo 100000000 adds at most eight digits, giving 4 to 11 characters, inside
        // the 3 to 30 rule, and the value varies with the clock.
        String name = "uma" + System.nanoTime() % 100000000;
        ((TextInputLayout) settings.findViewById(R.id.tilUsername)).getEditText().setText(name);
        settings.findViewById(R.id.tvSaveUsername).performClick();
        Run.until("username", () -> "Username updated".equals(toast()));
        // The in-memory user on ActivityMain is updated along with the server.
        assertEquals(name, ActivityMain.me.getUsername());

        settings.findViewById(R.id.tvChangePassword).performClick();
        final ActivityPassword password = next(settings, ActivityPassword.class);
        ((TextInputLayout) password.findViewById(R.id.tilOldPassword)).getEditText().setText(Session.PASSWORD);
        ((TextInputLayout) password.findViewById(R.id.tilNewPassword)).getEditText().setText("newpass99");
        ((TextInputLayout) password.findViewById(R.id.tilConfirmPassword)).getEditText().setText("newpass99");
        password.findViewById(R.id.btnChangePassword).performClick();
        Run.until("password", () -> "Password updated".equals(toast()));
        // Logging in with the new password and reading the username shows that both changes
        // reached the server.
        JsonObject user = api().login(email, "newpass99", 1).execute().body().getAsJsonArray("user").get(0).getAsJsonObject();
        assertEquals(name, user.get("username").getAsString());
    }

    @Test
    public void settingsUsernameRulesAndOffline() throws Exception {
        final ActivitySettings settings = fromDrawer(Session.student("Rui"), R.id.llSettings, ActivitySettings.class);
        final TextInputLayout til = settings.findViewById(R.id.tilUsername);
        // A space breaks the format rule, so the error is set at once, with no request and no
        // wait.
        til.getEditText().setText("a b");
        settings.findViewById(R.id.tvSaveUsername).performClick();
        assertEquals("Use 3 to 30 letters, digits, dots or underscores", til.getError().toString());
        // This name passes the format check but is already used by another account, which only the
        // server reply reveals, hence the wait.
        til.getEditText().setText("asharao1");
        settings.findViewById(R.id.tvSaveUsername).performClick();
        Run.until("taken", () -> til.getError() != null && til.getError().toString().equals("This username is taken"));
        offline();
        // With the network gone, Save is refused at once with a toast.
        settings.findViewById(R.id.tvSave).performClick();
        assertEquals("No internet connection", toast());
    }

    @Test
    public void shareTheAppWithMyReferralCode() throws Exception {
        ActivityMain main = Session.main(Session.student("Sam")).get();
        main.findViewById(R.id.llShare).performClick();
        ActivityShare share = next(main, ActivityShare.class);
        // The share screen starts a chooser wrapping an ACTION_SEND whose text contains the
        // signed-in user's referral code, then finishes itself.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(ActivityMain.me.getReferralCode()));
        assertTrue(share.isFinishing());
    }
}
