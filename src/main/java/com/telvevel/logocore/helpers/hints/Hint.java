/*
 * Base for the reward entries. Each hint stores its claimed and completed state as booleans keyed
 * by its id in the manager's preferences, for example "40_clm" and "40_comp". complete() marks the
 * task done and has the manager recount, and claim() marks it claimed and has the manager grant
 * amount hints. Subclasses supply performAction(), which the action listener runs, while the click
 * listener runs handleClick() to claim.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.EventRes;
import app.resources.ResourceIds;

/**
 * An abstract class that represents a "hint" in app.
 */
public abstract class Hint 
{
	protected String title;
	protected String messageTemplate;
	protected int priority;
	protected int amount;
	protected HintManager manager;
	protected int hintId;
    protected android.view.View.OnClickListener actionListener;
    protected android.view.View.OnClickListener clickListener;

    /**
     * Uses the default message resource as the template.
     */
    public Hint(HintManager manager, int hintId, int priority, int color, String title, int hintsAmount)
    {
		this(manager, hintId, priority, color, title, hintsAmount, ResourceUtils.getString(ResourceIds.defaultHintMessage));
	}

	public Hint(HintManager manager, int hintId, int priority, int color, String title, int hintsAmount, String messageTemplate)
	{
		this.manager = manager;
		this.hintId = hintId;
		this.priority = priority;
		this.title = title;
		this.amount = hintsAmount;
		this.messageTemplate = messageTemplate;
	}

	public int getAmount() 
	{
		return amount;
	}
	
	public String getMessage()
	{
        // Example: amount 5 picks the multiple-hints string with "[amount]" replaced by "5", and
        // that text replaces "[hints_amount]" in the template; amount 1 uses the single-hint
        // string instead.
        String hintAmount;
		// -99 stands for an unlimited amount
		if (amount == -99) hintAmount = ResourceUtils.getString(ResourceIds.unlimitedHintsAmount);
		else hintAmount = ResourceUtils.getString(amount == 1 ? ResourceIds.singleHintAmount : ResourceIds.multipleHintsAmount).replace("[amount]", "" + amount);
		return messageTemplate.replace("[hints_amount]", hintAmount);
	}
	
	public android.view.View.OnClickListener getClickListener()
	{
		// Created once and cached, so every call returns the same listener.
		if (clickListener == null)
		{
			clickListener = v -> {
                Analytics.getInstance().logEvent(EventRes.hintClick);
                handleClick();
            };
		}
		return clickListener;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public int getId()
	{
		return hintId;
	}
	
	public String getTitle()
	{
		return title;
	}

	public android.view.View.OnClickListener getActionListener() 
	{
		if (actionListener == null) 
		{
			actionListener = v -> {
                Analytics.getInstance().logEvent(EventRes.hintClick);
                performAction();
                // Shown listeners are told only after the action has run.
                manager.notifyHintShown(Hint.this);
            };
		}
		return actionListener;
	}
	
	public boolean isClaimed()
	{
		return manager.prefs.getBoolean(hintId + "_clm", false);
	}
	
	public boolean isCompleted()
	{
		return manager.prefs.getBoolean(hintId + "_comp", false);
	}
	
	public boolean isVisible()
	{
		// A hint drops out only once it is both claimed and completed.
		return !isClaimed() || !isCompleted();
	}
	
	public abstract void performAction();
	
	public void handleClick()
	{
		// Claiming here does not check completion, so a click can pay out before the task is done.
		if(!isClaimed())
		{
			claim();
		}
	}
	
	public void claim()
	{
		// The claimed flag is written before the reward, so the manager's recount already leaves
		// this hint out.
		manager.prefsEditor.putBoolean(hintId + "_clm", true);
		manager.prefsEditor.apply();
		manager.grantHintReward(this, manager.getAdContext());
	}

	public void completeIfIncomplete()
	{
		if(!isCompleted())
		{
			complete();
		}
	}

	public void complete()
	{
		// Written before onHintCompleted, so the recount that follows sees this hint as completed.
		manager.prefsEditor.putBoolean(hintId + "_comp", true);
		manager.prefsEditor.apply();
		manager.onHintCompleted(this);
	}
}
