/*
 * Marks data that can render itself, since each entity creates its own view.
 */
package com.galvaria.android.pos.util;

public interface RenderEntity extends ViewCreator {
}
