/*
 * Login reward with id 50 that grants Config.hints_for_login hints and starts a login through the
 * host activity's auth state with source "store". A click marks hint 51 as completed and claimed
 * in the shared preferences before claiming this one, so a later click on hint 51 grants nothing.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.DrawableRes;
import app.resources.ResourceIds;

/**
 * An implementation of {@link Hint} rewarding a login; claiming it also closes {@link SecondStoreHint}.
 */
public class FirstStoreHint extends Hint 
{
	public FirstStoreHint(HintManager manager)
	{
		super(manager, 50, 1, DrawableRes.firstStoreHint, ResourceUtils.getString(ResourceIds.firstStoreHintTitle), Config.hints_for_login);
	}

	/**
	 * The host activity must implement AuthStateUtils.AuthStateHost, or the cast throws.
	 */
	@Override
	public void performAction() 
	{
        ((AuthStateUtils.AuthStateHost) manager.getActivity()).getAuthState().loginWithFacebook("store");
    }
	
	@Override
	public void handleClick() 
	{
		manager.prefsEditor.putBoolean("51_comp", true);
		manager.prefsEditor.putBoolean("51_clm", true);
		manager.prefsEditor.apply();
		super.handleClick();
	}
}
