/*
 * Helpers that drive an opened activity as a user would and then call Host.settle, so the app runs
 * on before the test reads anything. row is the base that the text, context-menu and choose
 * helpers build on, and it scrolls a row into being when it has no view yet. trackInfoDialog
 * chains choose with a wait for the newest support AlertDialog.
 * assertAssetsTrackInfoShowsAfterRecreation builds the saved-state Bundle by hand to replay a
 * restore while dialog 3 is open.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the audio screens' tests do on an opened screen, as a user does: its rows, their context menus, its buttons. */
public final class ScreenActions {

    private ScreenActions() {
    }

    /** The row of the screen's list, scrolled into view when it is not shown. */
    public static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, such as
        // row 12 when only rows 0 to 7 fit. Scrolling and settling lets the layout bind that row,
        // so the second lookup finds it. The position must be below the adapter's item count,
        // because a missing position still gives null and the call throws NullPointerException.
        if (recycler.findViewHolderForAdapterPosition(position) == null) {
            recycler.scrollToPosition(position);
            Host.settle();
        }
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * id must name a TextView inside the row; a view of another type throws ClassCastException.
     */
    public static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    /** The text of the dialog's view, or "" when it is not shown. */
    public static String shownText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden or gone view reads as "", so a test can assert absence with a plain equals. The
        // id must still exist in the dialog, because findViewById gives null for an unknown id.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    public static void click(Activity screen, int id) {
        // performClick runs the listener at once; settling afterwards lets whatever the listener
        // started go on.
        screen.findViewById(id).performClick();
        Host.settle();
    }

    public static void clickMenuItem(Activity screen, int id) {
        // Selects the options-menu item by id through the activity's Robolectric shadow, without
        // ever opening the menu.
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    /** The item with the title in the row's context menu, as a long press offers it; null when it is not offered. */
    public static MenuItem contextMenuItem(Activity screen, int position, int title) {
        // createContextMenu fills the menu from the row's listener and then from its ancestors'
        // listeners, which gives the same items a long press would show.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their resolved title rather than by item id, and the first item
            // with an equal title wins.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the item with the title from the row's context menu and lets the app run on; false when it is not offered. */
    public static boolean choose(Activity screen, int position, int title) {
        MenuItem item = contextMenuItem(screen, position, title);
        if (item == null) {
            return false;
        }
        // The item goes straight to onContextItemSelected, as a tap in the menu would send it; the
        // menu itself is never shown.
        screen.onContextItemSelected(item);
        Host.settle();
        return true;
    }

    /** Shows the track info of a row and returns the dialog once the progress dialog is gone. */
    public static Dialog trackInfoDialog(Activity screen, int position) {
        // Fails the test when the row offers no track-info item.
        assertTrue(choose(screen, position, R.string.audio_context_menu_track_info));
        return shownTrackInfoDialog();
    }

    /**
     * Brings the screen back as Android does after a rotation while its progress dialog 3 was open
     * for a bundled sound's track info: the item saved under "GettingTrackInfo" and the dialog among
     * the managed ones, restored before the screen's playlist manager has run. The track info dialog
     * must then show the item's title and description.
     */
    public static void assertAssetsTrackInfoShowsAfterRecreation(Class<? extends Activity> screenClass, String title) {
        AudioItem asset = new AudioItem("track_1.mp3", title, "A bundled sound", AudioItem.Type.ASSET);
        // The keys follow the platform's managed-dialog state: android:savedDialogIds lists the
        // ids, and android:dialog_<id> holds each dialog's state with android:dialogShowing.
        // Because of this, restoreInstanceState recreates dialog 3 and shows it again.
        Bundle dialog = new Bundle();
        dialog.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", dialog);
        Bundle saved = new Bundle();
        saved.putParcelable("GettingTrackInfo", asset);
        saved.putBundle("android:savedDialogs", dialogs);
        // The lifecycle calls run in the platform's order for a recreated activity, with
        // restoreInstanceState between start and postCreate, and the same bundle handed to create
        // and postCreate.
        Robolectric.buildActivity(screenClass).create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        Dialog info = shownTrackInfoDialog();
        assertEquals(asset.title, shownText(info, R.id.title_text));
        assertEquals(asset.description, shownText(info, R.id.description_text));
    }

    private static Dialog shownTrackInfoDialog() {
        // Checking for the support-library AlertDialog skips a ProgressDialog, which extends the
        // platform AlertDialog instead. isShowing is also required, because a newly created dialog
        // may not be shown yet.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
