/*
 * Subclass of NameValueStringEntity built from a name and a value string.
 */
package com.galvaria.android.pos.view;

public class NameValueStringUnEditableEntity extends NameValueStringEntity{

    public NameValueStringUnEditableEntity(String name, String value){

    }
}
