package com.fennoria.main.presenter;

import java.util.Comparator;

import pa.p_2;

/**
 * Raw Comparator: elements arrive as Object, and compareLanguageListItems alone decides their
 * ordering.
 */
public final class DebugMenuItemComparator implements Comparator {
    public final p_2 comparison;

    public DebugMenuItemComparator(p_2 comparison) {
        this.comparison = comparison;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        return ShowDebugMenuPresenter.compareLanguageListItems(this.comparison, left, right);
    }
}
