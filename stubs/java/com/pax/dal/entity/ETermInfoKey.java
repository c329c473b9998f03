// Stand-in for the device library's keys of the terminal information map; only those used.
package com.pax.dal.entity;

public enum ETermInfoKey {
    SN
}
