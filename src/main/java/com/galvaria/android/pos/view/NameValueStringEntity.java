/*
 * Public base class for name/value string entities, currently holding no members.
 */
package com.galvaria.android.pos.view;

public class NameValueStringEntity {

}
