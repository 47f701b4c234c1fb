/*
 * Drives the app's main screen inside Robolectric for a fixed time, eight seconds unless
 * easytec.seconds sets another number. Every 50 ms it lets Host start whatever services and
 * activities the app asked for, then prints each new activity, dialog and latest toast once. The
 * shown list, shared by run and show, keeps a screen from being printed twice. At the end each
 * still-running activity is taken off that list so it prints again in its final state. When
 * easytec.code is set, a newly seen dialog with a custom view gets that code typed into its second
 * child, and OK is pressed.
 */
package com.pelbera.easytec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbera.easytec.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): runs the app in its host, Robolectric, against the server that
 * -Deasytec.api names, and prints what each screen shows. With -Deasytec.code=CODE the user types
 * that code into the code dialog and presses OK. Left out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Screens already printed, compared with contains; a null entry comes from the "now:" heading
     * and never blocks a later print.
     */
    private final List<Object> shown = new ArrayList<>();
    /**
     * Toast count at the last pass, so only toasts shown since then are reported, and of those
     * only the latest text.
     */
    private int toasts;

    @Test
    public void run() throws InterruptedException {
        System.out.println("API: " + System.getProperty("easytec.api", "(the default address)"));
        Host.activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Long.getLong reads a system property, so -Deasytec.seconds=20 gives 20 000 ms; without
        // it the loop runs 8 000 ms.
        long end = System.currentTimeMillis() + Long.getLong("easytec.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            Host.run();
            Thread.sleep(50);
            for (Activity activity : new ArrayList<>(Host.activities)) {
                // A finished activity prints with "(finished)" only if it was never printed
                // before; one printed earlier is not printed again when it finishes.
                show(activity, activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""),
                        activity.findViewById(android.R.id.content));
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getView() : null;
                if (show(dialog, "dialog: " + shadowOf(dialog).getTitle() + " / " + (dialog instanceof AlertDialog
                        ? shadowOf((AlertDialog) dialog).getMessage() : ""), view)
                        && view != null && System.getProperty("easytec.code") != null) {
                    // Child 1 of the dialog's custom view is taken as the code field, the same
                    // position SubscriptionTest types into.
                    EditText input = (EditText) ((ViewGroup) view).getChildAt(1);
                    input.setText(System.getProperty("easytec.code"));
                    System.out.println("  typed " + input.getText() + ", pressed OK");
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        // A null screen is never checked against shown, so this heading always prints.
        show(null, "now:", null);
        for (Activity activity : Host.activities) {
            if (!activity.isFinishing()) {
                // Removing the activity from shown lets show print it again with the texts it
                // holds now, not those it had when first seen.
                shown.remove(activity);
                show(activity, activity.getClass().getSimpleName(), activity.findViewById(android.R.id.content));
            }
        }
    }

    /** Prints a screen and the texts it shows, once; true when it was new. */
    private boolean show(Object screen, String name, View view) {
        if (screen != null && shown.contains(screen)) {
            return false;
        }
        shown.add(screen);
        System.out.println(name);
        texts(view);
        return true;
    }

    private void texts(View view) {
        // A gone or invisible view is skipped together with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
