// Stand-in for the device library's cash drawer port; only the members the project calls.
package com.pax.dal;

public interface ICashDrawer {
    /** Returns 0 when the drawer was opened, a negative error otherwise. */
    int open();
}
