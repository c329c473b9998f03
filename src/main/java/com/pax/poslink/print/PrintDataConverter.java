/*
 * Turns a receipt string with backslash command codes into print items, then lays those items out
 * as Android views and renders them into a white bitmap of a given width. parse walks the string
 * one character at a time, splitting it into text runs and command items. convertPrintDataToBitmap
 * groups the items into horizontal lines, closing a line whenever an item asks for a break, and
 * draws the stack at its measured height. The two steps share only the PrintDataItemContainer that
 * parse returns.
 */
package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintDataConverter {

    public static PrintDataItemContainer parse(String printData) {
        List<PrintDataItem> printDataItemList = new ArrayList<>(32);

        // lastCmdPatternSB holds a command still being read after a backslash, valueStrSB holds
        // text not yet emitted, and lastCmdList collects description commands waiting for the next
        // emitted item.
        StringBuilder lastCmdPatternSB = new StringBuilder();
        StringBuilder valueStrSB = new StringBuilder();
        List<String> lastCmdList = new ArrayList<>();

        for (int i = 0; i < printData.length(); i++) {
            char c = printData.charAt(i);

            // A new backslash means any pattern still pending matched no command, so that pattern
            // is kept as literal text before the pending text is flushed.
            if (c == '\\') {
                if (lastCmdPatternSB.length() > 0) {
                    valueStrSB.append(lastCmdPatternSB.toString());
                    lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
                }
                addPendingItem(printDataItemList, valueStrSB, lastCmdList);

                lastCmdPatternSB.append(c);
            } else if (c == '\n') {
                if (lastCmdPatternSB.length() > 0) {
                    valueStrSB.append(lastCmdPatternSB.toString());
                    lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
                }
                addPendingItem(printDataItemList, valueStrSB, lastCmdList);
                // addPendingItem has just emptied valueStrSB, so the line-break item always
                // carries empty text; input AB followed by a newline gives item "AB" and then an
                // empty item with the "\n" command.
                printDataItemList.add(new PrintDataItem(valueStrSB.toString(), Collections.singletonList("\n")));
            } else if (lastCmdPatternSB.length() > 0) {
                lastCmdPatternSB.append(c);
            } else {
                valueStrSB.append(c);
            }

            // The pattern is checked after every character, so the first prefix that equals an
            // entry of a controller list is taken as the command, and any characters after it
            // count as text.
            if (PrintDataItem.SINGLE_ONLY_CONTROLLER_LIST.contains(lastCmdPatternSB.toString())) {
                addPendingItem(printDataItemList, valueStrSB, lastCmdList);
                printDataItemList.add(new PrintDataItem(valueStrSB.toString(), Collections.singletonList(lastCmdPatternSB.toString())));
                lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
            } else if (PrintDataItem.DESCRIPTION_CONTROLLER_LIST.contains(lastCmdPatternSB.toString())) {
                lastCmdList.add(lastCmdPatternSB.toString());
                lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
            } else if (PrintDataItem.CONTENT_CONTROLLER_LIST.contains(lastCmdPatternSB.toString())) {
                addPendingItem(printDataItemList, valueStrSB, lastCmdList);

                lastCmdList.add(lastCmdPatternSB.toString());
                printDataItemList.add(new PrintDataItem(valueStrSB.toString(), lastCmdList));
                lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
                lastCmdList.clear();
            }
        }
        // A backslash sequence still unmatched at the end of input is printed as literal text.
        if (lastCmdPatternSB.length() > 0) {
            valueStrSB.append(lastCmdPatternSB.toString());
            lastCmdPatternSB.delete(0, lastCmdPatternSB.length());
        }
        printDataItemList.add(new PrintDataItem(valueStrSB.toString(), lastCmdList));

        if (!printDataItemList.isEmpty()) {
            PrintDataItem tailedDataItem = printDataItemList.get(printDataItemList.size() - 1);
            // Unless the tail item holds a single-only command, one more item with the "\n"
            // command is appended.
            if (Collections.disjoint(tailedDataItem.getCmds(), PrintDataItem.SINGLE_ONLY_CONTROLLER_LIST)) {
                printDataItemList.add(new PrintDataItem(valueStrSB.toString(), Collections.singletonList("\n")));
            }
        }

        return new PrintDataItemContainer(printDataItemList);
    }

    /**
     * Emits pending text with the collected commands and resets both buffers; with no pending text
     * nothing is emitted and the collected commands stay queued for later text.
     */
    private static void addPendingItem(List<PrintDataItem> printDataItemList, StringBuilder valueStrSB, List<String> lastCmdList) {
        if (valueStrSB.length() > 0) {
            printDataItemList.add(new PrintDataItem(valueStrSB.toString(), lastCmdList));
            lastCmdList.clear();
            valueStrSB.delete(0, valueStrSB.length());
        }
    }

    public static Bitmap convertPrintDataToBitmap(Context context, PrintDataItemContainer printDataItems, int imgWidth) {
        List<PrintDataItem> itemList = printDataItems.getPrintDataItems();

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(imgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout lineLayout = createLineLayout(context);
        for (PrintDataItem item : itemList) {
            PrintDataItem.ViewItem viewItem = item.genView(context);
            if (viewItem.getView() != null) {
                View itemView = viewItem.getView();

                lineLayout.addView(itemView);

                // Centered views are tagged with their ViewItem so alignLineViews can tell them
                // apart from untagged ordinary views.
                if (viewItem.isCenterView()) {
                    itemView.setTag(viewItem);
                }
            }

            if (viewItem.isLineSeparate()) {
                // An empty line prints as one line of the normal font's height.
                if (lineLayout.getChildCount() == 0) {
                    lineLayout.addView(new PrintDataItem(" ", Collections.<String>emptyList()).genView(context).getView());
                }
                alignLineViews(lineLayout);

                rootLayout.addView(lineLayout);
                lineLayout = createLineLayout(context);
            }

        }
        // The last line is added even with no children, since no item closed it.
        rootLayout.addView(lineLayout);

        // Wrapping in a ScrollView lets the content be measured at its full height: width is fixed
        // to imgWidth and height is unspecified, so the bitmap is exactly as tall as the content.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rootLayout);

        scrollView.measure(View.MeasureSpec.makeMeasureSpec(imgWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        scrollView.layout(0, 0, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
        int imgH = scrollView.getMeasuredHeight();

        if (imgH <= 0) {
            throw new IllegalArgumentException("Bitmap height is 0. PrintDataItemContainer should not be empty");
        }
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgH, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas c = new Canvas(bitmap);
        scrollView.draw(c);

        return bitmap;
    }

    // On a line with exactly two views, the centered text follows the side of the other text
    private static void alignLineViews(LinearLayout lineLayout) {
        TextView normalView = null;
        TextView centerView = null;

        int childCount = lineLayout.getChildCount();
        if (childCount == 2) {
            for (int i = 0; i < childCount; i++) {
                View view = lineLayout.getChildAt(i);
                if (view.getTag() != null) {
                    PrintDataItem.ViewItem viewItem = (PrintDataItem.ViewItem) view.getTag();
                    if (viewItem.isCenterView() && view instanceof TextView) {
                        centerView = (TextView) view;
                    }
                } else {
                    if (view instanceof TextView)
                        normalView = (TextView) view;
                }
            }
            // The centered text goes left only when the other text's gravity is exactly
            // Gravity.LEFT and right for any other gravity; if either view is missing, nothing
            // changes.
            if (centerView != null && normalView != null) {
                centerView.setGravity(normalView.getGravity() == Gravity.LEFT ? Gravity.LEFT : Gravity.RIGHT);
            }
        }
    }

    private static LinearLayout createLineLayout(Context context) {
        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is 30 pixels on the left and right of every line, so text spans imgWidth minus
        // 60.
        lineLayout.setPadding(30, 0, 30, 0);

        return lineLayout;
    }

}
