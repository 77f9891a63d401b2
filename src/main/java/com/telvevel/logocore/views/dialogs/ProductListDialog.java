/*
 * Lists purchasable hint products in a dialog that only its close button dismisses. onCreateView
 * fills the multiplier placeholder in the message text. It then wraps each catalog product except
 * "remove_ads" in a StoreItemHint bound to the host's HintManager. The items are shown in a
 * vertical RecyclerView, with a divider when the layout config enables one.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.hints.Hint;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.helpers.hints.StoreItemHint;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.views.adapters.StoreItemAdapter;

import app.resources.IdRes;
import app.resources.LayoutRes;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;

import java.util.ArrayList;

public class ProductListDialog extends BaseDialogFragment {
  /**
   * Backing list for the StoreItemAdapter; it is protected, so subclasses can reach it.
   */
  protected ArrayList<Hint> items = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    dialog = getDialog();
    dialog.setCanceledOnTouchOutside(false);
    setCancelable(false);

    View root = inflater.inflate(LayoutRes.dialog_product_list, container, false);

    View close = root.findViewById(IdRes.closeButton);
    RecyclerView gridView = root.findViewById(IdRes.mainView);

    TextView scoreMultiplierInstructions = root.findViewById(IdRes.messageText);

    String scoreMultiplierInstructionsString = scoreMultiplierInstructions.getText().toString();

    // The placeholder becomes the bonus percentage above the base: a multiplier of 1.5 gives 150 −
    // 100 = 50, and the int cast drops any fraction.
    scoreMultiplierInstructions.setText(
        scoreMultiplierInstructionsString.replace("[multiplier]", "" + (int) (100.0 * Config.sales_multiplier - 100.0))
    );

    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissAllowingStateLoss();
      }
    });

    HintManager hintManager = getHintManager();


    ArrayList<Product> catalog = ProductCatalog.getAll();
    for (int i = 0; i < catalog.size(); i++) {
      if (!catalog.get(i).getSku().equals("remove_ads")) {
        // Without a HintManager from the host, no items are added and the list shows empty.
        if (hintManager != null) {
          items.add(new StoreItemHint(hintManager, catalog.get(i), catalog.get(i).getHintsAmount()));
        }
      }
    }

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

    gridView.setAdapter(new StoreItemAdapter(items, true));
    gridView.setLayoutManager(layoutManager);
    if (LayoutConfig.earn_hints_item_divider_enabled) {
      gridView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }


    return root;
  }


  /**
   * Returns the host's HintManager when the activity implements HintManagerHolder, and null
   * otherwise, including when the fragment is detached.
   */
  private HintManager getHintManager() {
    if (getActivity() instanceof HintManager.HintManagerHolder) {
      return ((HintManager.HintManagerHolder) getActivity()).getHintManager();
    }
    return null;
  }
}
