/*
 * Declares a public class with no fields, methods or constructors yet.
 */
package com.galvaria.android.pos.http;

public class okHttpUtil {
}
