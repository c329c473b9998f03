/*
 * Holds the item list built by parse; the constructor keeps the caller's list itself, replacing
 * the empty default, and the getter returns that same list.
 */
package com.pax.poslink.print;

import java.util.ArrayList;
import java.util.List;

public class PrintDataItemContainer {
    private List<PrintDataItem> printDataItems = new ArrayList<>();

    public PrintDataItemContainer(List<PrintDataItem> printDataItems) {
        this.printDataItems = printDataItems;
    }

    public List<PrintDataItem> getPrintDataItems() {
        return printDataItems;
    }
}
