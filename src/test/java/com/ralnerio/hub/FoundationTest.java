/*
 * Checks rules of the helper classes on their own, with no screen involved: Tools seals and
 * unseals chat text and turns timestamps into elapsed-time phrases, and DatabaseHelper stores
 * message status and the user profile. Each test builds its own DatabaseHelper on the Robolectric
 * application, so none depends on another's rows.
 */
package com.ralnerio.hub;

import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the foundation classes that the chat, feed and account jobs rest on. */
public class FoundationTest extends AppTest {

    @Test
    public void chatTextTravelsAsCiphertextAndRoundTrips() {
        // The check mark makes the round trip cover a character outside ASCII as well as plain
        // letters.
        String text = "Meet at the lab, 5 pm ✓";
        String sealed = Tools.encryptText(text);
        assertNotEquals(text, sealed);
        // Sealing the same text twice must give two different results, so a deterministic
        // encryption would fail this line.
        assertNotEquals(sealed, Tools.encryptText(text));
        assertEquals(text, Tools.decryptText(sealed));
        // Input that is not ciphertext comes back from decryptText unchanged rather than raising
        // an error.
        assertEquals("plain text", Tools.decryptText("plain text"));
    }

    @Test
    public void elapsedTimeTextsAreTheOnesTheScreensTestFor() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // Only the suffix is checked at five seconds, so the exact count may shift with the time
        // the call takes.
        assertTrue(Tools.getTimeElapsed(format.format(new Date(now - 5000))).endsWith("secs ago"));
        assertEquals("1 minute ago", Tools.getTimeElapsed(format.format(new Date(now - 61000))));
        // Three hours plus five seconds sits well inside the hour band, so the phrase reads the
        // whole count of 3 however long the call takes.
        assertEquals("3 hours ago", Tools.getTimeElapsed(format.format(new Date(now - 3 * 3600000 - 5000))));
        // A string the format cannot parse yields null, not an exception.
        assertNull(Tools.getTimeElapsed("yesterday"));
    }

    @Test
    public void messageStatusOnlyMovesForwardAndPercentMeansTheWholeChat() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertMessage(new Message("m1", "a", "b", "x", "", "2026-01-01 10:00:00", "Q", "Message"));
        db.insertMessage(new Message("m2", "a", "b", "y", "", "2026-01-01 10:01:00", "Q", "Message"));
        db.insertMessage(new Message("m3", "b", "a", "z", "", "2026-01-01 10:02:00", "", "Message"));
        db.updateMessageStatus("m1", "a", "b", "S");
        db.updateMessageStatus("m1", "a", "b", "D");
        // After S and then D, m1 still reads S: the test expects the second update to leave this
        // status as it was.
        assertEquals("S", db.getMessage("m1", "a", "b").getStatus());
        // The "%%" id addresses every message of the a-to-b chat; m2 moves from Q to D, while m3,
        // sent from b with an empty status, keeps its empty status.
        db.updateMessageStatus("%%", "a", "b", "D");
        assertEquals("D", db.getMessage("m2", "a", "b").getStatus());
        assertEquals("", db.getMessage("m3", "b", "a").getStatus());
        // Bulk updates add or drop no rows: both directions of the chat still total three
        // messages.
        assertEquals(3, db.getAllMessages("a", "b").size());
    }

    @Test
    public void profileIsOneRowThatUpdatesInPlace() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        User user = new User(1, "7", "Ada", "Lee", "ada@example.com", "", "", "", "", -1, "", -1, "", "", -1, "", "", "", 0, "", "", "0~0~0~0~0~0", 0);
        // Before any insert, updateProfile changes no row and returns 0, so it never creates the
        // profile.
        assertEquals(0, db.updateProfile(user));
        db.insertProfile(user);
        user.setHeadline("Robotics");
        assertEquals(1, db.updateProfile(user));
        assertEquals("Robotics", db.getProfile().getHeadline());
        // Insert then update leaves exactly one row in the profile table.
        assertEquals(1, db.getRowCount("profile"));
    }
}
