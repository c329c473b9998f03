/*
 * A view that displays one render entity and exposes its Android View.
 */
package com.galvaria.android.pos.util;

import android.view.View;

public interface CommonItemView<T extends RenderEntity> {
    void render(T data);
    View getView();
}
