/*
 * Builds a raw CommonItemView for an entity, given the parent ViewGroup.
 */
package com.galvaria.android.pos.util;

import android.view.ViewGroup;

public interface ViewCreator {
    CommonItemView createView(ViewGroup viewGroup);
}
