/*
 * Checks PrintDataConverter. parse splits backslash markup into items, each with its command list
 * and a generated view, and convertPrintDataToBitmap lays those views onto a bitmap of the given
 * width. The tests read items through their commands and TextView text, check alignment by which
 * columns hold dark pixels, and check height by counting lines.
 */
package com.pax.poslink.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDataConverterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseHoldsDescriptionsForTextAndSplitsLinesAndContent() {
        // Traced: Title under \\C and \\3, a newline item, Item under \\L, 1.00 under \\R, another
        // newline, the \\$Date item, then an item with no commands and a closing newline, although
        // the markup itself does not end with one.
        List<PrintDataItem> items = PrintDataConverter.parse("\\C\\3Title\n\\LItem\\R1.00\n\\$Date").getPrintDataItems();

        List<List<String>> cmds = new ArrayList<>();
        for (PrintDataItem item : items) {
            cmds.add(item.getCmds());
        }
        assertEquals(Arrays.asList(Arrays.asList("\\C", "\\3"), Collections.singletonList("\n"),
                Collections.singletonList("\\L"), Collections.singletonList("\\R"), Collections.singletonList("\n"),
                Collections.singletonList("\\$Date"), Collections.<String>emptyList(), Collections.singletonList("\n")), cmds);
        assertEquals("Title", text(items.get(0)));
        assertEquals("1.00", text(items.get(3)));
        // A newline item's view marks a line break and has no view of its own.
        assertTrue(items.get(4).genView(context).isLineSeparate());
        assertNull(items.get(4).genView(context).getView());
        // \\$Date expands to today's date as two digits, two digits and four digits separated by
        // slashes.
        assertTrue(text(items.get(5)).matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void unknownCommandStaysLiteralText() {
        // \\Z is not a command, so \\Zb stays as text in the first item, and parsing picks up
        // again at \\L.
        List<PrintDataItem> items = PrintDataConverter.parse("\\Zb\\Lc").getPrintDataItems();

        assertEquals("\\Zb", text(items.get(0)));
        assertEquals(Collections.singletonList("\\L"), items.get(1).getCmds());
        assertEquals("c", text(items.get(1)));
    }

    @Test
    public void bitmapHasTheWidthAndPlacesTextByAlignment() {
        // The same text is drawn with three alignments. 192 is half of 384, so left-aligned ink
        // must end before the middle, centered ink must span it and right-aligned ink must start
        // after it.
        int[] left = inkColumns(bitmap("\\3WWW"));
        int[] center = inkColumns(bitmap("\\C\\3WWW"));
        int[] right = inkColumns(bitmap("\\R\\3WWW"));

        assertTrue(left[1] < 192);
        assertTrue(center[0] < 192 && center[1] > 192);
        assertTrue(right[0] > 192);
    }

    @Test
    public void emptyLinesKeepOneNormalLineHeight() {
        int line = bitmap("Alpha").getHeight();
        // Every empty line still adds one normal line height: one break gives 2 lines, and three
        // breaks give Alpha, two empty lines and Beta, which is 4.
        assertEquals(2 * line, bitmap("Alpha\nBeta").getHeight());
        assertEquals(4 * line, bitmap("Alpha\n\n\nBeta").getHeight());
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyContainerCannotBeDrawn() {
        // A container with no items must throw IllegalArgumentException rather than return a
        // bitmap.
        PrintDataConverter.convertPrintDataToBitmap(context, new PrintDataItemContainer(new ArrayList<PrintDataItem>()), 384);
    }

    private String text(PrintDataItem item) {
        // Assumes the item's view is a TextView; a newline item's null view would fail here.
        return ((TextView) item.genView(context).getView()).getText().toString();
    }

    private Bitmap bitmap(String markup) {
        // Every bitmap used must have the requested 384 width and a positive height.
        Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context, PrintDataConverter.parse(markup), 384);
        assertEquals(384, bitmap.getWidth());
        assertTrue(bitmap.getHeight() > 0);
        return bitmap;
    }

    /** The first and last column holding a dark pixel. */
    private static int[] inkColumns(Bitmap bitmap) {
        // -1 means no dark column has been found yet.
        int first = -1;
        int last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A red channel below 128 counts as dark. One such pixel marks the column, and the
                // inner loop stops there.
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                    break;
                }
            }
        }
        // A bitmap with no dark pixel at all fails here instead of returning -1 bounds.
        assertTrue("nothing drawn", first >= 0);
        return new int[]{first, last};
    }
}
