/*
 * Hosts the point-of-sale web page in a WebView with a JavaScript bridge, and does terminal,
 * printer, cash drawer, Bluetooth and customer-display work for it. initCardReader first sets up
 * the shared PosLink link. processCardPayment or processInputAccount then loads one request into
 * that link and starts a background task. The task's run() stores the result, and onTaskCompleted
 * turns it into a toast. Results go back to the page through callPage, and messages go to the user
 * through show. Both post their work to the UI thread, so either can be called from any thread.
 */
package com.galvaria.android.pos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvaria.android.Display.SamplePresentation;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.PrintListener;
import com.pax.poslink.peripheries.ProcessResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView webView;
    LoginDatabaseAdapter loginDataBaseAdapter;
    SamplePresentation presentation;
    PosLink posLink;
    ProcessTransResult transResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts see this bridge as the global object named Android.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.start_url));

        // Opened once and kept for the activity's life; savePrinter and savePrinterConfig write
        // through it.
        loginDataBaseAdapter = new LoginDatabaseAdapter(this).open();

        // The customer screen goes on the first presentation display, when there is one
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // With no presentation display, presentation stays null, so changeSecondScreen returns at
        // once and closeApp skips the dismiss.
        if (displays.length > 0) {
            presentation = new SamplePresentation(this, displays[0]);
            presentation.show();
        }
    }

    /** TCP link to the terminal at ip; the port may be overridden in RapidMyPreferences. */
    public void initCardReader(String ip) {
        SharedPreferences settings = getSharedPreferences(LoginDatabaseAdapter.PREFS_NAME, MODE_PRIVATE);
        CommSetting commSetting = new CommSetting();
        commSetting.setType(CommSetting.TCP);
        commSetting.setDestIP(ip);
        // A terminal_port saved in these preferences takes the place of the port resource, but the
        // timeout always comes from the resource.
        commSetting.setDestPort(settings.getString("terminal_port", getString(R.string.terminal_port)));
        commSetting.setTimeOut(getString(R.string.terminal_timeout));
        // A new PosLink replaces any earlier one on each call, so terminal state does not carry
        // over from a previous IP.
        posLink = new PosLink(this);
        posLink.SetCommSetting(commSetting);
    }

    public void processCardPayment(String transType, String edcType, String amount) {
        // initCardReader must have run first; until then, every terminal action here only shows a
        // toast.
        if (posLink == null) {
            show("No terminal set");
            return;
        }
        PaymentRequest paymentRequest = new PaymentRequest();
        // Names are matched exactly after trimming, so "SALE" gives 1 and "CREDIT" gives tender 1.
        // An unknown name gives -1, which is stored as is.
        paymentRequest.TransType = paymentRequest.ParseTransType(transType);
        paymentRequest.TenderType = paymentRequest.ParseTenderType(edcType);
        paymentRequest.Amount = amount;
        // Clearing the other three request slots leaves this payment as the only request on the
        // shared link.
        posLink.PaymentRequest = paymentRequest;
        posLink.ManageRequest = null;
        posLink.BatchRequest = null;
        posLink.ReportRequest = null;
        startTask();
    }

    public void processInputAccount() {
        if (posLink == null) {
            show("No terminal set");
            return;
        }
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("INPUTACCOUNT");
        posLink.ManageRequest = manageRequest;
        posLink.PaymentRequest = null;
        posLink.BatchRequest = null;
        posLink.ReportRequest = null;
        startTask();
    }

    private void startTask() {
        final MainActivity activity = this;
        // The task is always created and started on the UI thread, even when the caller is on a
        // bridge or background thread.
        runOnUiThread(new Runnable() {
            public void run() {
                new AsyncPosLinkTask(activity).execute();
            }
        });
    }

    /** Runs on the task's background thread. */
    public void run() {
        // The result goes into a field instead of being returned, so run must finish before
        // onTaskCompleted reads transResult.
        transResult = posLink.ProcessTrans();
    }

    public Dialog createDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Processing...");
        // Not cancelable, so back presses and outside taps can't dismiss it while the terminal is
        // working.
        dialog.setCancelable(false);
        return dialog;
    }

    public void onTaskCompleted() {
        String message;
        // A failed link wins over any response. Otherwise the payment response is checked before
        // the manage response. For example, an OK result with payment fields 000000, OK and 1000
        // shows "000000 OK 1000".
        if (transResult.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            message = transResult.Code + ": " + transResult.Msg;
        } else if (posLink.PaymentResponse != null) {
            message = posLink.PaymentResponse.ResultCode + " " + posLink.PaymentResponse.ResultTxt
                    + " " + posLink.PaymentResponse.ApprovedAmount;
        } else if (posLink.ManageResponse != null) {
            message = posLink.ManageResponse.ResultCode + " " + posLink.ManageResponse.ResultTxt;
        } else {
            message = transResult.Msg;
        }
        show(message);
    }

    public void savePrinter(String[] printer) {
        // With fewer than four parts, the expected format is shown and nothing is saved; any parts
        // after the fourth are ignored.
        if (printer.length < 4) {
            show("Printer needs name^addr^location^type");
            return;
        }
        loginDataBaseAdapter.insertPrinter(printer[0], printer[1], printer[2], printer[3]);
    }

    public void savePrinterConfig(String data) {
        // Every configuration is stored under the same fixed key, PARAM.
        loginDataBaseAdapter.insertPrinterConfig("PARAM", data);
    }

    /** The bonded Bluetooth devices as a JSON array of {name, address}. */
    public String getBluetoothDevices() {
        JSONArray devices = new JSONArray();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager or adapter leaves the array empty, so the caller gets "[]".
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter != null) {
            // An exception while listing stops the loop, but the devices already added are still
            // returned.
            try {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    JSONObject jo = new JSONObject();
                    jo.put("name", device.getName());
                    jo.put("address", device.getAddress());
                    devices.put(jo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return devices.toString();
    }

    public void changeSecondScreen(final String html) {
        // Without a second screen, the HTML is dropped silently.
        if (presentation == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                presentation.loadHTML(html);
            }
        });
    }

    public void selectPrinter(final String printer, String data) {
        if (posLink == null) {
            show("No terminal set");
            return;
        }
        // printer only names the target in the toast. The data is printed through the terminal's
        // comm setting, so a link from initCardReader is required.
        POSLinkPrinter.getInstance(this).print(data, posLink.GetCommSetting(), new PrintListener() {
            @Override
            public void onSuccess() {
                show("Printed on " + printer);
            }

            @Override
            public void onError(ProcessResult result) {
                show("Print error: " + result.getCode() + " " + result.getMessage());
            }
        });
    }

    public void testPrint(String printer, String data) {
        // Takes the same path as a normal print, with the same terminal requirement.
        selectPrinter(printer, data);
    }

    public void openDrawer() {
        ProcessResult result = POSLinkCashDrawer.getInstance(this).open();
        // The message is shown whether or not the drawer opened.
        show(result.getMessage());
    }

    public void closeApp() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The customer screen is dismissed before the activity finishes, so it does not
                // stay up after the activity is gone.
                if (presentation != null) {
                    presentation.dismiss();
                }
                finish();
            }
        });
    }

    /**
     * Each of these wrappers passes its arguments as strings to the page function of the same
     * name.
     */
    public void CustomerTipProcess(String subTotal) {
        callPage("CustomerTipProcess", subTotal);
    }

    public void MainScreenCall(String subTotal, String cashPromo) {
        callPage("MainScreenCall", subTotal, cashPromo);
    }

    public void paysuccess(String data) {
        callPage("paysuccess", data);
    }

    public void ratesuccess(String data) {
        callPage("ratesuccess", data);
    }

    public void mainexecute(String data) {
        callPage("mainexecute", data);
    }

    /** Calls function on the main page with the values as single-quoted string literals. */
    private void callPage(String function, String... values) {
        // For example, callPage("paysuccess", "a'b") builds javascript:paysuccess('a\'b').
        StringBuilder js = new StringBuilder("javascript:" + function + "(");
        for (int i = 0; i < values.length; i++) {
            // Backslashes are escaped first, so the backslashes added for quotes and line breaks
            // are not doubled. Every value must be non-null, because replace is called on it.
            String escaped = values[i].replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            js.append(i > 0 ? ", '" : "'").append(escaped).append("'");
        }
        final String url = js.append(")").toString();
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void show(final String message) {
        // The activity is captured here so the Runnable can build the toast on the UI thread.
        final Context context = this;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
