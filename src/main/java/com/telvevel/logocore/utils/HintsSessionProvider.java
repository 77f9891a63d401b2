/*
 * Lets code that holds only the activity reach its CompositeDisposable of hint work; callers must
 * treat a null return as no session.
 */
package com.telvevel.logocore.utils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Implemented by the activity that hosts the logo pages. The hints session is the activity's group
 * of running hint work; it is null while the activity has none (for example after it was
 * destroyed), and then no hint or clue is taken.
 */
public interface HintsSessionProvider {
    CompositeDisposable getHintsSession();
}
