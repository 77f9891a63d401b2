/*
 * Hint with id 80, a fixed reward of 5 hints and its own message. Its action opens the host
 * activity's purchase helper, so the host must be a MainActivity for the cast to succeed.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.MainActivity;

import app.resources.DrawableRes;
import app.resources.ResourceIds;

/**
 * An implementation of {@link Hint}.
 */
public class MainMenuHint extends Hint
{
	public MainMenuHint(HintManager manager)
	{
		super(manager, 80, 1, DrawableRes.mainMenuHint, ResourceUtils.getString(ResourceIds.mainMenuHintTitle), 5, ResourceUtils.getString(ResourceIds.mainMenuHintMessage));
	}

	@Override
	public void performAction()
	{
		((MainActivity) manager.getActivity()).getPurchaseHelper().show();
	}
}
