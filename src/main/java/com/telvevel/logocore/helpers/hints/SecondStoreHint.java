/*
 * Login reward with id 51 that grants Config.hints_for_login hints and starts a login through the
 * host activity's auth state with source "store". A click marks hint 50 as completed and claimed
 * before claiming this one, mirroring FirstStoreHint, so a later click on hint 50 grants nothing.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.DrawableRes;
import app.resources.ResourceIds;

/**
 * An implementation of {@link Hint} rewarding a login; claiming it also closes {@link FirstStoreHint}.
 */
public class SecondStoreHint extends Hint 
{
	public SecondStoreHint(HintManager manager) 
	{
		super(manager, 51, 1, DrawableRes.secondStoreHint, ResourceUtils.getString(ResourceIds.secondStoreHintTitle), Config.hints_for_login);
	}

	@Override
	public void performAction() 
	{
		((AuthStateUtils.AuthStateHost) manager.getActivity()).getAuthState().loginWithGoogle("store");
	}
	
	@Override
	public void handleClick() 
	{
		manager.prefsEditor.putBoolean("50_comp", true);
		manager.prefsEditor.putBoolean("50_clm", true);
		manager.prefsEditor.apply();
		super.handleClick();
	}
}
