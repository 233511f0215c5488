/*
 * Checks the rating prompt: when it first appears on its own, what each score does, and how it
 * sends feedback. openPlayer() counts as one session, and ShadowDialog.getLatestDialog() shows
 * whether a prompt appeared. A rating of 3 or 5 closes the dialog, sends the score to the server,
 * logs a RateApp event, and then either opens the store or warns that there is none. A rating of 2
 * swaps the stars for a text field and refuses to send while that field is empty. The static find
 * helpers locate the dialog's widgets by type, because the tests use no view ids for them.
 */
package com.melnovik.tamilfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RatingTest extends AppTest {

    @Test
    public void seventhSessionAsksRatingAndThresholdOpensStore() throws Exception {
        // Sessions 1 to 6 show no dialog, and the 7th session shows it.
        for (int session = 1; session < 7; session++) {
            openPlayer();
            assertNull("dialog in session " + session, ShadowDialog.getLatestDialog());
        }
        openPlayer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnovik.tamilfm"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers an activity for the market URI so the store intent resolves. Without this, the
        // test would follow the no-store path that the next test covers.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(market, store);
        // A rating of 3 already counts as high enough to open the store instead of asking for
        // feedback.
        find(dialog, RatingBar.class).setRating(3);
        host.settle(50);
        assertFalse(dialog.isShowing());
        // The last intent sent outside the app must be a VIEW of the same market URI.
        Intent opened = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
        assertEquals(host.app.getString(R.string.rateapp_success_toast_1), ShadowToast.getTextOfLatestToast());
        Map<String, String> f = form(request("v1/rating_feedback"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals("3", f.get("RATING"));
        // A high rating is sent with no FEEDBACK field at all.
        assertNull(f.get("FEEDBACK"));
        assertTrue(MessagesTest.logged("event RateApp", "value=3"));
        // After a rating, seven more sessions create no new dialog: the latest dialog is still the
        // one already rated.
        for (int session = 1; session <= 7; session++) {
            openPlayer();
            assertEquals("dialog after rating, session " + session, dialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void menuRatingWithoutStoreWarns() throws Exception {
        FMMainActivity player = openPlayer();
        // Opening the prompt from the menu skips the session count.
        shadowOf(player).clickMenuItem(R.id.rateapp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog, RatingBar.class).setRating(5);
        host.settle(200);
        assertFalse(dialog.isShowing());
        // No resolve info is registered here, so nothing leaves the app and a snackbar reports the
        // missing store. The rating is still sent and logged.
        assertTrue(host.outside.isEmpty());
        assertEquals(host.app.getString(R.string.rateapp_nostore_toast), snackbar(player));
        assertEquals("5", form(request("v1/rating_feedback")).get("RATING"));
        assertTrue(MessagesTest.logged("event RateApp", "value=5"));
        // The menu can open a new dialog even after a rating, unlike the automatic prompt.
        shadowOf(player).clickMenuItem(R.id.rateapp);
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lowRatingSendsFeedbackButRefusesEmpty() throws Exception {
        FMMainActivity player = openPlayer();
        shadowOf(player).clickMenuItem(R.id.rateapp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar bar = find(dialog, RatingBar.class);
        // A rating of 2 logs the event at once, then hides the stars and shows the feedback field.
        bar.setRating(2);
        host.settle(50);
        assertTrue(MessagesTest.logged("event RateApp", "value=2"));
        EditText text = find(dialog, EditText.class);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        Button send = find(dialog, Button.class);
        // Sending with the text field empty keeps the dialog open.
        send.performClick();
        host.settle(50);
        assertTrue(dialog.isShowing());
        RecordedRequest r;
        while ((r = nextRequest(300)) != null) assertFalse(r.getPath().endsWith("v1/rating_feedback"));
        text.setText("Too quiet");
        send.performClick();
        host.settle(200);
        assertFalse(dialog.isShowing());
        Map<String, String> f = form(request("v1/rating_feedback"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals("2", f.get("RATING"));
        assertEquals("Too quiet", f.get("FEEDBACK"));
        // The non-empty send posts UUID, RATING and FEEDBACK together and confirms with a
        // snackbar.
        assertEquals(host.app.getString(R.string.rateapp_form_submit_msg), snackbar(player));
    }

    /**
     * Searches the dialog's whole decor view, because the dialog's own widgets have no ids these
     * tests use.
     */
    static <T extends View> T find(Dialog dialog, Class<T> cls) {
        return find(dialog.getWindow().getDecorView(), cls);
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and children
     * are checked in index order. It returns the first match, or null if the subtree holds none.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

}
