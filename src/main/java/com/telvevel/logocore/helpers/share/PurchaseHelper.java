/*
 * Shows a ProductListDialog through the owning activity's fragment manager.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.views.dialogs.ProductListDialog;

/**
 * Opens the list of products (hint packs) for the activity that owns it.
 */
public class PurchaseHelper {

    /**
     * The activity the dialog is shown in; release sets it to null.
     */
    private Activity activity;

    public PurchaseHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the products over what is open; does nothing once released.
     */
    public void show() {
        // After release activity is null and the instanceof check fails, so nothing is shown. A
        // finishing activity is also skipped.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            new ProductListDialog().show(((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

    /**
     * The store purchases through the billing manager, which reports back by itself, so no result
     * is expected here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
        activity = null;
    }
}
