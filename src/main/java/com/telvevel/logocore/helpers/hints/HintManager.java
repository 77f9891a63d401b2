/*
 * Builds a fixed set of hints in a LinkedHashMap keyed by id, backed by the private "ehopts"
 * preferences that the hints read and write through prefs and prefsEditor. Hints call back into
 * it: complete() leads to onHintCompleted and claim() to grantHintReward, and both recount the
 * available rewards, post EARN_HINTS_UPDATED and notify listener lists. updatePurchases refreshes
 * store item prices from billing details. The promo callbacks turn a promoted app that was clicked
 * and later installed into a claimed, completed reward.
 */
package com.telvevel.logocore.helpers.hints;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AdContextHost;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.EventBus;

import adkit.session.core.AdContext;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;
import crosspromo.client.api.PromoManager;
import crosspromo.client.api.model.PromoApp;
import crosspromo.client.api.model.PromoAppList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class responsible for managing all hints related to special reward system.
 */
public class HintManager implements PromoManager.Listener
{
	/**
	 * Static, so every manager instance shares these seen flags; isFirstHintAvailable and
	 * isSecondHintAvailable reset them to false while the periodic hint is cooling down.
	 */
	public static boolean firstHintSeen = false, secondHintSeen = false;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected LinkedHashMap<Integer, Hint> hints;
	private ArrayList<HintShownListener> shownListeners;
	private ArrayList<HintCompletedListener> completedListeners;
	private ArrayList<HintRewardListener> rewardListeners;
	private ArrayList<DataChangeListener> dataListeners;
	/**
	 * Kept by recalculateAvailable: the number of visible, completed, unclaimed hints and the sum
	 * of their amounts.
	 */
	private int availableHintTotal = 0;
	private int availableCount = 0;

	private FragmentActivity activity;

	public interface HintManagerHolder
	{
		HintManager getHintManager();
	}

	public interface DataChangeListener
	{
		void onDataChanged();
	}

	public interface HintShownListener
	{
		void onHintShown(Hint hint);
	}

	public interface HintCompletedListener
	{
		void onHintCompleted(Hint hint);
	}
	
	public interface HintRewardListener
	{
		void onHintRewarded(Hint claimedHint);
	}
	
	public static void clearPreferences(Context context) 
	{
		// Clears the same file the constructor opens, wiping every claimed, completed, click and
		// timestamp value; an existing manager keeps its cached counts until its next recount.
		context.getSharedPreferences("ehopts", Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Instantiates a new hint manager.
	 *
	 * @param activity the activity
	 */
	public HintManager(FragmentActivity activity)
	{
		this.activity = activity;
		// One editor is shared by all hints, and the shown writers call apply() after their
		// writes.
		prefs = activity.getSharedPreferences("ehopts", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		hints = new LinkedHashMap<>();
		shownListeners = new ArrayList<>();
		completedListeners = new ArrayList<>();
		rewardListeners = new ArrayList<>();
		dataListeners = new ArrayList<>();

		// The catalog is initialised before the store hints read its products.
		ProductCatalog.init(activity);

		// store items
		if(LayoutConfig.iap_view == 2 && Config.iap_enabled)
		{
			ArrayList<Product> products = ProductCatalog.getAll();
			for(int i = 0; i < products.size(); i++)
			{
				// Store items get ids 100, 101 and so on in catalog order, so they come first in
				// the map.
				hints.put(100 + i, new StoreItemHint(this, products.get(i), products.get(i).getHintsAmount()));
			}
		}

		// This insertion order is the order getVisibleHints starts from.
		hints.put(PeriodicHint.HINT_ID, new PeriodicHint(this));
		if(Config.rewarded_video_ad_enabled) {
			hints.put(20, new WatchVideoHintReward(this));
		}
		hints.put(31, new DailyPuzzleReward(this));
		hints.put(50, new FirstStoreHint(this));
		hints.put(51, new SecondStoreHint(this));
		hints.put(40, new RateUsHint(this));

		if(Config.offerwall_enabled)
		{
			hints.put(10, new RateAppReward(this));
		}

		hints.put(80, new MainMenuHint(this));
		hints.put(45, new FirstLaunchReward(this));

		//promos
		hints.put(71, new LogoQuizMPromoReward(this));
		hints.put(72, new FoodQuizMPromoReward(this));
		hints.put(73, new IconQuizMPromoReward(this));
		hints.put(67, new EmojisQuizPromoReward(this));
		hints.put(61, new LogoGamePromoReward(this));
		hints.put(65, new FoodQuizPromoReward(this));
		hints.put(68, new FourPicsPromoReward(this));
		hints.put(69, new TwoPicsPromoReward(this));
		hints.put(70, new TwoPicsOneSongPromoReward(this));

		// Counts come from the persisted flags, so they are correct before any hint changes.
		recalculateAvailable();
	}

    private void notifyEarnHintsUpdated()
    {
        EventBus.post(AppEvent.EARN_HINTS_UPDATED);
    }

	public ArrayList<Hint> getVisibleHints()
	{
		ArrayList<Hint> visibleHints = new ArrayList<>();
		ArrayList<Hint> allHints = new ArrayList<>(hints.values());
		for(int i = 0; i < allHints.size(); i++)
		{
            Hint hint = allHints.get(i);
			if(hint.isVisible())
				visibleHints.add(hint);
		}
		// hints that are both completed and claimed go last
		Collections.sort(visibleHints, new Comparator<Hint>()
		{
			@Override
			public int compare(Hint first, Hint second)
			{
                // Collections.sort is stable, so the map's insertion order is kept within the
                // unfinished group and within the finished group.
                int firstDone = first.isCompleted() && first.isClaimed() ? 1 : 0;
                int secondDone = second.isCompleted() && second.isClaimed()? 1 : 0;
				if(firstDone == secondDone)
				{
					return 0;
				}
				return firstDone < secondDone? -1 : 1;
			}
		});
		return visibleHints;
	}

	public LinkedHashMap<Integer, Hint> getHints()
	{
		return hints;
	}

	public FragmentActivity getActivity()
	{
		return activity;
	}

	public AdContext getAdContext()
	{
		// Returns null when the activity does not host an ad context.
		if(activity instanceof AdContextHost)
		{
			return ((AdContextHost)activity).getAdContext();
		}
		return null;
	}

	public int getAvailableCount()
	{
		return availableCount;
	}
	
	public int getAvailableTotal()
	{
		return availableHintTotal;
	}

	public boolean isFirstHintAvailable()
	{
		// The periodic hint counts as completed once its cooldown has run out. Example: 10 minutes
		// after a claim it is not completed, so this returns false and clears firstHintSeen, and
		// the hint counts as unseen again when the cooldown ends.
		if (hints.get(PeriodicHint.HINT_ID).isCompleted())
		{
			return !firstHintSeen;
		}
		firstHintSeen = false;
		return false;
	}

	public boolean isSecondHintAvailable()
	{
		// Same rule as isFirstHintAvailable, using the separate secondHintSeen flag.
		if (hints.get(PeriodicHint.HINT_ID).isCompleted())
		{
			return !secondHintSeen;
		}
		secondHintSeen = false;
		return false;
	}

	public void updatePurchases(List<SkuDetails> purchases)
	{
		if(hints != null)
		{
			boolean pricesChanged = false;
			// Prices are written while holding a lock on the map. Data listeners are called after
			// the lock is released, and only when at least one store item matched a SKU.
			synchronized(hints)
			{
				for(Hint hint : hints.values())
				{
					if(hint instanceof StoreItemHint)
					{
						StoreItemHint storeItemHint = (StoreItemHint)hint;
						// A product whose SKU is not in the list keeps its previous price.
						SkuDetails purchase = findPurchase(storeItemHint.getProduct().getSku(), purchases);
						if(purchase != null)
						{
                            Product product = storeItemHint.getProduct();
                            product.setPrice(purchase.getPrice());
                            product.setPriceCurrency(purchase.getPriceCurrencyCode());
                            product.setPriceDetails(purchase.getIntroductoryPrice());
                            product.setPriceDetails(purchase.getOriginalPrice());
							pricesChanged = true;
						}
					}
				}
			}
			if(pricesChanged && dataListeners != null)
			{
				for(HintManager.DataChangeListener dataListener : dataListeners)
				{
					dataListener.onDataChanged();
				}
			}
		}
	}

	protected void notifyHintShown(Hint hint)
	{
		if(shownListeners != null)
		{
			for(HintManager.HintShownListener hintShownListener : shownListeners)
			{
				hintShownListener.onHintShown(hint);
			}
		}
	}

	public void completeHint(int hintId)
	{
		// Unknown ids are ignored, and a hint that is already completed is not completed again, so
		// completed listeners fire once.
		if(hints.containsKey(hintId))
		{
            hints.get(hintId).completeIfIncomplete();
		}
	}
	
	/**
	 * The user did what the hint asks outside the app (rated, followed): the task is completed and
	 * its reward granted at once. Unknown ids and claimed hints are ignored.
	 */
	public void rewardAction(int hintId)
	{
		Hint hint = hints.get(hintId);
		if(hint != null)
		{
			// Completion comes first, so completed listeners run before the reward is granted and
			// counted.
			hint.completeIfIncomplete();
			if(!hint.isClaimed())
			{
				hint.claim();
			}
		}
	}

	public void onHintAwarded(Hint hint)
	{
		// The recount runs before the event and the listener calls, so they see the updated
		// totals.
		recalculateAvailable();
        notifyEarnHintsUpdated();

		if(rewardListeners != null)	
		{
			for(HintRewardListener rewardListener : rewardListeners)
			{
				rewardListener.onHintRewarded(hint);
			}
		}
	}
	
	public void removeShownListener(HintShownListener listener)
	{
		shownListeners.remove(listener);
	}
	
	public void removeCompletedListener(HintCompletedListener listener)
	{
		completedListeners.remove(listener);
	}
	public void removeRewardListener(HintRewardListener listener)
	{
		rewardListeners.remove(listener);
	}

	/**
	 * Returns the first entry whose getSku() equals sku, or null when purchases is null or nothing
	 * matches. sku must not be null.
	 */
	private SkuDetails findPurchase(String sku, List<SkuDetails> purchases)
	{
		if(purchases != null)
		{
			for(SkuDetails purchase : purchases)
			{
				if(sku.equals(purchase.getSku()))
				{
					return purchase;
				}
			}
		}
		return null;
	}

	public void removeDataListener(DataChangeListener listener)
	{
		dataListeners.remove(listener);
	}

	public Hint getHint(int hintId)
	{
		return hints.get(hintId);
	}

	/**
	 * Method responsible for calculating number of hints available for user.
	 */
	protected void recalculateAvailable()
	{
        int hintsAvailableCount = 0, hintsAvailableTotal = 0;
		for(Hint hint : hints.values())
		{
			// The visibility check matters because some hints override isVisible. Example: two
			// completed, unclaimed hints with amounts 5 and 50 give availableCount 2 and
			// availableHintTotal 55.
			if(hint.isVisible() && hint.isCompleted() && !hint.isClaimed())
			{
				hintsAvailableCount++;
				hintsAvailableTotal += hint.getAmount();
			}
		}
		availableCount = hintsAvailableCount;
		availableHintTotal = hintsAvailableTotal;
	}

	protected void onHintCompleted(Hint hint)
	{
		recalculateAvailable();
        notifyEarnHintsUpdated();
		if(completedListeners != null)
		{
			for(HintCompletedListener completedListener : completedListeners)
			{
				completedListener.onHintCompleted(hint);
			}
		}
	}

	protected void grantHintReward(Hint hint, AdContext adContext) 
	{
		// Awards amount hints to the user, then follows the same recount and notification path as
		// any other award.
		User.getInstance().awardHints(hint.getAmount());
		onHintAwarded(hint);
	}
	
	public void addShownListener(HintShownListener listener)
	{
		shownListeners.add(listener);
	}
	
	public void addCompletedListener(HintCompletedListener listener)
	{
		completedListeners.add(listener);
	}
	public void addRewardListener(HintRewardListener listener)
	{
		rewardListeners.add(listener);
	}

	public void addDataListener(DataChangeListener listener)
	{
		dataListeners.add(listener);
	}

	@Override
	public void onPromoAppClicked(String packageName)
	{
		// Records a click on a promoted app by setting "<id>_adclick" for each AppDownloadReward
		// whose package matches; the reward waits for onPromoAppsUpdated.
		for(int hintId : hints.keySet())
		{
			if(hints.get(hintId) instanceof AppDownloadReward)
			{
				if(((AppDownloadReward) hints.get(hintId)).getPackageName().equals(packageName))
				{
					prefsEditor.putBoolean(hintId + "_adclick", true).apply();
				}
			}
		}
	}

	@Override
	public void onPromoAppsUpdated(PromoAppList promoApps)
	{
		// A hint is rewarded only when its app is installed, was clicked before and is marked
		// rewardable.
		for(PromoApp installedApp : promoApps.getApps())
		{
			if(installedApp.isInstalled())
			{
				for(int hintId : hints.keySet())
				{
					if(hints.get(hintId) instanceof AppDownloadReward)
					{
						if(((AppDownloadReward) hints.get(hintId)).getPackageName().equals(installedApp.getDetails().getPackageName()))
						{
							if(prefs.getBoolean(hintId + "_adclick", false))
							{
								boolean doReward = installedApp.getDetails().isRewardable();
								if(doReward)
								{
									// The click flag is cleared first, so a later update for the
									// same installed app does not reward again; claim() grants the
									// reward before complete() notifies completion.
									prefsEditor.putBoolean(hintId + "_adclick", false).apply();
									hints.get(hintId).claim();
									hints.get(hintId).complete();
								}
							}
						}
					}
				}
			}
		}
	}
}
