/*
 * Lets code get an ad context from any implementing host.
 */
package com.telvevel.logocore.utils;

import adkit.session.core.AdContext;

/**
 * An activity that holds an ad session.
 */
public interface AdContextHost {
    AdContext getAdContext();
}
