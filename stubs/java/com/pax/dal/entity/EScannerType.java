// Stand-in for the device library's scanner choice (front or rear camera/scanner).
package com.pax.dal.entity;

public enum EScannerType {
    FRONT,
    REAR
}
