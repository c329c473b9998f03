/*
 * Bridge object whose @JavascriptInterface methods page script in the WebView can call. Most calls
 * forward to MainActivity by casting context, so the object must be built with a MainActivity or
 * those calls throw ClassCastException. Other calls store strings in the "RapidMyPreferences"
 * SharedPreferences file, the same file LoginDatabaseAdapter uses. getRequestData sends stored
 * data back to the page by loading a javascript: URL. Bridge methods run on a WebView background
 * thread, so each WebView call is posted with runOnUiThread.
 */
package com.galvaria.android.pos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebAppInterface {
    /**
     * Cast to MainActivity by most bridge methods.
     */
    Context context;
    WebView webview;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c,WebView w) {
        context = c;
        webview = w;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void loadNewUrl(final String url) {
        ((MainActivity)context).runOnUiThread(new Runnable() {
            public void run() {
                // WebView methods must run on the UI thread, hence the posted Runnable rather than
                // a direct call.
                webview.loadUrl(url);
            }
        });
    }

    /**
     * The no-argument printlocal only logs; the two-argument overload below forwards to
     * selectPrinter.
     */
    @JavascriptInterface
    public void printlocal() {
        System.out.println("Print Loal Worked!!::::");
    }

    @JavascriptInterface
    public void initTerminal(String ip) {
        System.out.println("Init Terminal Javascript Call");
        ((MainActivity)context).initCardReader(ip);
    }

    /**
     * Does the same as initTerminal: both pass ip to initCardReader.
     */
    @JavascriptInterface
    public void saveTerminal(String ip) {
        System.out.println("Termnal Save Javascript Call");
        ((MainActivity)context).initCardReader(ip);
    }

    @JavascriptInterface
    public void processPayment(String transType, String EDCType, String Amount) {
        System.out.println("ProcessPayment Javascript Call");
        ((MainActivity)context).processCardPayment(transType, EDCType, Amount);
    }

    @JavascriptInterface
    public void processInputAccount() {
        ((MainActivity)context).processInputAccount();
    }

    @JavascriptInterface
    public void saveprinter_config(String data) {
        System.out.println("SavePrinter_Config Print Save Worked!!::::"+data);
        // String.split drops trailing empty fields, so "A^B^C" gives three elements but "A^B^"
        // gives only ["A","B"].
        String[] stringArray = data.split("\\^"); // need to escape the ^ character
        ((MainActivity)context).savePrinter(stringArray);
    }

    @JavascriptInterface
    public void saveterminal_config(String data) {
        // Forwarded whole, without the ^ splitting used for printer data.
        System.out.println("Save Terminal_Config Print Save Worked!!::::"+data);
        ((MainActivity)context).savePrinterConfig(data);
    }


    @JavascriptInterface
    public String get_bluetoothdevices() {
        System.out.println("Get Bluetooth devices");
        return ((MainActivity)context).getBluetoothDevices();
    }

    /**
     * inject_second_screen, injectsecondscreen and generateSecondScreen all forward to
     * changeSecondScreen; CustomerTipProcess only logs.
     */
    @JavascriptInterface
    public void inject_second_screen(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity) context).changeSecondScreen(data);
    }

    @JavascriptInterface
    public void CustomerTipProcess(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);

    }

    @JavascriptInterface
    public void injectsecondscreen(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).changeSecondScreen(data);
    }

    @JavascriptInterface
    public void generateSecondScreen(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).changeSecondScreen(data);
    }

    @JavascriptInterface
    public void printlocal(String data, String print_data) {
        System.out.println("Print Local Worked!!::::"+data+" "+print_data);
        ((MainActivity)context).selectPrinter(data,print_data);

    }

    @JavascriptInterface
    public void OpenDrawer() { // Open Drawer
        System.out.println("Open Drawer!!::::");
        ((MainActivity)context).openDrawer();
    }

    @JavascriptInterface
    public void CCTerm_init() {
        System.out.println("CC Terminal INIT!!::::");
    }

    @JavascriptInterface
    public void hex(String data) {
        System.out.println("Print HEX Called::::"+data);
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hex", data);
        // commit() writes synchronously, unlike apply() in
        // LoginDatabaseAdapter.insertPrinterConfig.
        editor.commit();
    }

    @JavascriptInterface
    public void closeSystem() {
        ((MainActivity)context).closeApp();
    }

    @JavascriptInterface
    public void saveLoginInfo(String email, String password) {
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("useremail", email);
        // The password argument is never stored, and any earlier "userpassword" entry goes in the
        // same commit.
        editor.remove("userpassword"); // the password is not kept in plain text
        editor.commit();
    }

    @JavascriptInterface
    public void savePromoCode(String code) {
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("promocode", code);
        editor.commit();
    }

    @JavascriptInterface
    public void savePromoText(String txt) {
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("promotext", txt);
        editor.commit();
    }

    @JavascriptInterface
    public void saveRequestJSON(String json) {
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("requestdata", json);
        editor.commit();
    }

    @JavascriptInterface
    public void deleteRequestJSON() {
        SharedPreferences preferences = context.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clears by storing "" instead of removing the key; getRequestData's default is also "",
        // so both look the same to the page.
        editor.putString("requestdata", "");
        editor.commit();
    }

    /**
     * Returns nothing to the caller; the data arrives later through the page's own
     * getRequestData(text, false) function.
     */
    @JavascriptInterface
    public void getRequestData() {
        SharedPreferences settings = context.getSharedPreferences("RapidMyPreferences", context.MODE_PRIVATE);
        // Backslashes are escaped first so the backslashes added for quotes are not doubled: a'b\c
        // becomes a'b\\c, then a\'b\\c. Reversing the order would turn a'b\c into a\\'b\\c and end
        // the string early.
        String requestData = settings.getString("requestdata", "");
        // Escape the stored text so it stays inside the single-quoted JavaScript string
        final String escaped = requestData.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        ((MainActivity)context).runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl("javascript:getRequestData('" + escaped + "', false)");
            }
        });
    }

    @JavascriptInterface
    public void saveRiderJSON(String json) {
    }

    @JavascriptInterface
    public void saveClassJSON(String json) {
    }

    /**
     * Chooses by scheme: tel: opens the dialer, http: and https: open a viewer, and mailto: goes
     * to send_email. Other schemes do nothing, and any exception, such as a null url or no app to
     * handle the intent, is printed and swallowed.
     */
    @JavascriptInterface
    public void sendInviteEmail(String url) {
        try {
            System.out.println("url called:::" + url);
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                context.startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                context.startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                // getTo gives the recipient part of the mailto URI, which is passed as a single
                // EXTRA_EMAIL entry.
                MailTo mt = MailTo.parse(url);
                send_email(mt.getTo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send_email(String email_add) {
        System.out.println("Email address::::"+email_add);
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_add});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(emailIntent);
    }

    @JavascriptInterface
    public void sendInviteText(String txt) {
    }

}
