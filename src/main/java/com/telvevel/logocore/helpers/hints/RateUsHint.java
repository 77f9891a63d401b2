/*
 * Rating reward with id 40 and 5 hints, whose action opens the app rating flow. Its visibility
 * follows only Config.awarded_rate_us_enabled, so it stays listed even once it is completed and
 * claimed.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.DrawableRes;
import app.resources.ResourceIds;

/**
 * An implementation of {@link Hint}. Reward for rating the app.
 */
public class RateUsHint extends Hint 
{
	public RateUsHint(HintManager manager)
	{
		super(manager, 40, 3, DrawableRes.rateUsHint, ResourceUtils.getString(ResourceIds.rateUsHintTitle), 5);
	}
	
	@Override
	public boolean isVisible()
	{
		return Config.awarded_rate_us_enabled;
	}
	
	@Override
	public void performAction()
	{
		AppUtils.rateApp(manager.getActivity());
	}
}
