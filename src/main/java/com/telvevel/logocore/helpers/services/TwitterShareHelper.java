/*
 * Declares only Provider, through which the hosting activity hands out its TwitterShareHelper.
 */
package com.telvevel.logocore.helpers.services;

/**
 * The Twitter share of the logo pages (the tweet itself is composed with Twitter's
 * TweetComposer). The hosting activity hands it out through Provider.
 */
public class TwitterShareHelper {

    public interface Provider {
        TwitterShareHelper getTwitterShareHelper();
    }
}
