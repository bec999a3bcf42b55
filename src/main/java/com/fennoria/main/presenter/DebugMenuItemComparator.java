/*
 * Wraps a Kotlin two-argument function as a raw Comparator, so that debug-menu language list items
 * can be sorted with it.
 */
package com.fennoria.main.presenter;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;

public final class DebugMenuItemComparator implements Comparator {
    public final Function2 comparison;

    public DebugMenuItemComparator(Function2 comparison) {
        this.comparison = comparison;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        // The stored function and both items go to the presenter's static helper, which computes
        // the ordering.
        return ShowDebugMenuPresenter.compareLanguageListItems(this.comparison, left, right);
    }
}
