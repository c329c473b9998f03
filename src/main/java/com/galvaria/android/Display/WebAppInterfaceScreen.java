/*
 * Page JavaScript calls this object under the name Android. Each annotated method either shows a
 * toast, forwards to MainActivity, stores a string in the RapidMyPreferences shared preferences,
 * or opens another app. Most methods cast the constructor's context to MainActivity, so it must be
 * one. Bridge calls arrive off the UI thread, so methods that touch the WebView post a Runnable
 * through runOnUiThread. Request data makes a round trip: saveRequestJSON stores it, and
 * getRequestData reads it back into the page's own getRequestData function.
 */
package com.galvaria.android.Display;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvaria.android.pos.MainActivity;

public class WebAppInterfaceScreen {
    Context context;
    WebView webview;

    /**
     * Package-private, so it is created from inside this package, as the presentation does. input
     * is the WebView that loadNewUrl and getRequestData drive.
     */
    WebAppInterfaceScreen(Context c, WebView input) {
        this.context = c;
        this.webview = input;
    }

    @JavascriptInterface
    public void showToast (String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    /**
     * WebView methods must run on the UI thread, so the load is posted there instead of running on
     * the bridge thread that invoked this method.
     */
    @JavascriptInterface
    public void loadNewUrl (final String myurl) {
        ((MainActivity)context).runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl(myurl);
            }
        });
    }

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
     * initTerminal and saveTerminal forward the same call, so both initialise the card reader with
     * the given address.
     */
    @JavascriptInterface
    public void saveTerminal(String ip) {
        System.out.println("Termnal Save Javascript Call");
        ((MainActivity)context).initCardReader(ip);
    }

    /**
     * The three strings are passed on unchanged; nothing here checks the amount or the types.
     */
    @JavascriptInterface
    public void processPayment(String transType,String edc_type,String amount) {
        System.out.println("ProcessPayment Javascript Call");
        ((MainActivity)context).processCardPayment(transType,edc_type,amount);
    }

    @JavascriptInterface
    public void saveprinter_config(String config) {
        System.out.println("SavePrinter_Config Print Save Worked!!::::"+config);
        String[] split = config.split("\\^");
    }

    @JavascriptInterface
    public void saveterminal_config(String config) {
        System.out.println("Save Terminal_Config Print Save Worked!!::::"+config);
        String[] split = config.split("\\^");
    }

    @JavascriptInterface
    public String get_bluetoothdevices() {
        System.out.println("Get Bluetooth devices");
       return "JSON STRING RETURN!";
    }

    @JavascriptInterface
    public void CustomerTipProcess(String sub_total) {
        System.out.println("Customer Tip Process::::"+sub_total);
        ((MainActivity)context).CustomerTipProcess(sub_total);
    }

    @JavascriptInterface
    public void MainScreenCall(String sub_total,String cash_promo) {
        System.out.println("Main Screen Call::::"+sub_total+" "+cash_promo);
        ((MainActivity)context).MainScreenCall(sub_total,cash_promo);
    }

    @JavascriptInterface
    public void generateSecondScreen(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
    }

    @JavascriptInterface
    public void mainscreeninject(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).changeSecondScreen(data);
    }


    @JavascriptInterface
    public void paysuccess(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).paysuccess(data);
    }

    @JavascriptInterface
    public void ratesuccess(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).ratesuccess(data);
    }

    @JavascriptInterface
    public void mainexecute(String data) {
        System.out.println("Show Second Screen Design!!::::"+data);
        ((MainActivity)context).mainexecute(data);
    }

    @JavascriptInterface
    public void printlocal(String data,String print_data) {
        System.out.println("Print Local Worked!!::::"+data+ " "+print_data);
        ((MainActivity)context).testPrint(data,print_data);
    }

    @JavascriptInterface
    public void hex(String data) {
        System.out.println("Print HEX Called::::"+data);
        // Every storing method here writes to this same private file, so keys such as hex,
        // useremail, promocode, promotext and requestdata share one namespace. commit writes
        // synchronously before returning.
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("hex", data);
        myEditor.commit();
    }

    @JavascriptInterface
    public void saveLoginInfo(String email,String pw) {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("useremail", email);
        myEditor.remove("userpassword"); // the password is not kept in plain text
        myEditor.commit();
    }

    @JavascriptInterface
    public void savePromoCode(String code) {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("promocode", code);
        myEditor.commit();
    }

    @JavascriptInterface
    public void savePromoText(String txt) {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("promotext", txt);
        myEditor.commit();
    }

    @JavascriptInterface
    public void saveRequestJSON(String json) {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("requestdata", json);
        myEditor.commit();
    }

    @JavascriptInterface
    public void deleteRequestJSON() {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        // This writes an empty string instead of removing the key. That reads back the same as a
        // missing key, because getRequestData also defaults to empty.
        myEditor.putString("requestdata", "");
        myEditor.commit();
    }

    @JavascriptInterface
    public void getRequestData() {
        SharedPreferences myPreferences = context.getSharedPreferences("RapidMyPreferences",Context.MODE_PRIVATE);
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added to each quote. For example, a\b's becomes a\\b\'s.
        String requestData = myPreferences.getString("requestdata","");
        // escape the stored value so it stays inside the single-quoted JS string literal
        final String escaped = requestData.replace("\\", "\\\\").replace("'", "\\'");
        ((MainActivity)context).runOnUiThread(new Runnable() {
            public void run() {
                // The page must define a global getRequestData function that takes the data and a
                // flag; this call always passes false as the flag.
                webview.loadUrl("javascript:getRequestData('"+escaped+"', false)");
            }
        });
    }

    @JavascriptInterface
    public void saveRiderJSON(String json) {
    }

    @JavascriptInterface
    public void saveClassJSON(String json) {

    }

    @JavascriptInterface
    public void sendInviteEmail(String myurl) {
        try {
            System.out.println("url called:::"+myurl);
            // Dispatches on the scheme: tel opens the dialer, http and https go to an ACTION_VIEW
            // handler, and mailto composes an email. Other schemes do nothing.
            if (myurl.startsWith("tel:")) {
                Intent dial_intent = new Intent(Intent.ACTION_DIAL,Uri.parse(myurl));
                context.startActivity(dial_intent);
            }
            else if (myurl.startsWith("http:") || myurl.startsWith("https:")) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(myurl));
                context.startActivity(browser);
            }
            else if (myurl.startsWith("mailto:")) {
                // Only the To field of the parsed link is used, so any subject or body in a mailto
                // link is dropped.
                MailTo mt = MailTo.parse(myurl);
                send_email(mt.getTo());
            }
        }
        catch (Exception e) {
            // Catches failures such as no app handling the intent or a null URL; they are printed
            // and otherwise ignored, so the page sees no error.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void sendInviteText(String txt) {

    }

    /**
     * Not annotated for the bridge; sendInviteEmail uses it to start an ACTION_SEND to one
     * recipient with an empty subject and body.
     */
    public void send_email(String email_add) {
        System.out.println("Email address::::"+email_add);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email_add});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(intent);
    }
}
