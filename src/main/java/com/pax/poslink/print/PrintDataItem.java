package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pax.poslink.peripheries.DeviceModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One piece of print data: a text and the commands that apply to it. Description commands
 * (alignment, font size, invert) style the text, content commands stand for a text of their own
 * (date, time, serial number...), and a single-only command ends the line.
 */
public class PrintDataItem {
    public static final String LINE_SEPARATOR = "\n";

    public static final String LEFT_ALIGN = "\\L";
    public static final String CENTER_ALIGN = "\\C";
    public static final String RIGHT_ALIGN = "\\R";
    public static final String SMALL_FONT = "\\1";
    public static final String NORMAL_FONT = "\\2";
    public static final String BIG_FONT = "\\3";
    public static final String INVERT = "\\I";

    public static final String DATE = "\\$Date";
    public static final String TIME = "\\$Time";
    public static final String HEADER = "\\$Header";
    public static final String TRAILER = "\\$Trailer";
    public static final String SN = "\\$SN#";
    public static final String DISCLAIMER = "\\$Disclaimer";

    public static final List<String> SINGLE_ONLY_CONTROLLER_LIST = Arrays.asList(LINE_SEPARATOR);
    public static final List<String> DESCRIPTION_CONTROLLER_LIST = Arrays.asList(LEFT_ALIGN, CENTER_ALIGN, RIGHT_ALIGN,
            SMALL_FONT, NORMAL_FONT, BIG_FONT, INVERT);
    public static final List<String> CONTENT_CONTROLLER_LIST = Arrays.asList(DATE, TIME, HEADER, TRAILER, SN, DISCLAIMER);

    // Text sizes in pixels of the printed bitmap
    private static final int SMALL_FONT_SIZE = 18;
    private static final int NORMAL_FONT_SIZE = 24;
    private static final int BIG_FONT_SIZE = 32;

    private final String value;
    private final List<String> cmds;

    /**
     * cmds is copied, since the parser clears and reuses its list.
     */
    public PrintDataItem(String value, List<String> cmds) {
        this.value = value;
        this.cmds = new ArrayList<>(cmds);
    }

    public List<String> getCmds() {
        return cmds;
    }

    /**
     * A line separator gives no view and ends the line. Otherwise the text (or the content a
     * content command stands for) becomes a TextView styled by the description commands, the
     * last of each kind winning. Header, trailer and disclaimer are texts kept on the terminal;
     * the device printer has none, so they give no view, as does empty text.
     */
    public ViewItem genView(Context context) {
        if (cmds.contains(LINE_SEPARATOR)) {
            return new ViewItem(null, false, true);
        }

        String text = value;
        int gravity = Gravity.LEFT;
        int textSize = NORMAL_FONT_SIZE;
        boolean invert = false;
        for (String cmd : cmds) {
            if (LEFT_ALIGN.equals(cmd)) {
                gravity = Gravity.LEFT;
            } else if (CENTER_ALIGN.equals(cmd)) {
                gravity = Gravity.CENTER;
            } else if (RIGHT_ALIGN.equals(cmd)) {
                gravity = Gravity.RIGHT;
            } else if (SMALL_FONT.equals(cmd)) {
                textSize = SMALL_FONT_SIZE;
            } else if (NORMAL_FONT.equals(cmd)) {
                textSize = NORMAL_FONT_SIZE;
            } else if (BIG_FONT.equals(cmd)) {
                textSize = BIG_FONT_SIZE;
            } else if (INVERT.equals(cmd)) {
                invert = true;
            } else if (DATE.equals(cmd)) {
                text = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
            } else if (TIME.equals(cmd)) {
                text = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            } else if (SN.equals(cmd)) {
                text = DeviceModel.getSN(context);
            }
        }

        if (text == null || text.isEmpty()) {
            return new ViewItem(null, false, false);
        }

        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(gravity);
        if (invert) {
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.BLACK);
        } else {
            textView.setTextColor(Color.BLACK);
        }

        return new ViewItem(textView, gravity == Gravity.CENTER, false);
    }

    public static class ViewItem {
        private final View view;
        private final boolean centerView;
        private final boolean lineSeparate;

        public ViewItem(View view, boolean centerView, boolean lineSeparate) {
            this.view = view;
            this.centerView = centerView;
            this.lineSeparate = lineSeparate;
        }

        public View getView() {
            return view;
        }

        public boolean isCenterView() {
            return centerView;
        }

        public boolean isLineSeparate() {
            return lineSeparate;
        }
    }
}
