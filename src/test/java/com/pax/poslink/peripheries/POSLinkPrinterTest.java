/*
 * Drives POSLinkPrinter.print, setGray and cutPaper, and checks what reaches the installed device
 * printer or, for other models, a TCP terminal. Printing is asynchronous: the print helper queues
 * the job, waits for the single-thread pool to drain, idles the main looper so the listener
 * callbacks have run, and returns what the listener was told as text. The model comes from
 * ShadowBuild and decides the bitmap width and whether a cut follows. A model left unset prints
 * through the terminal when a CommSetting is given, and reports not supported when none is.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.pax.neptune.diamond.api.DeviceDal;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessTransResult;
import com.pax.stub.terminal.TerminalStandIn;
import com.pax.poslink.internal.POSLinkThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class POSLinkPrinterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void printsMarkupOnTheDevicePrinterAtTheModelsWidth() throws Exception {
        DeviceDal.Printer printer = (DeviceDal.Printer) DeviceService.install().getPrinter();
        // Sizes are taken first so the assertions count only what this test adds.
        int printed = printer.getPrinted().size();
        int cuts = printer.getCuts().size();

        // The model is switched between prints: the A920 print must give a 384-pixel-wide bitmap
        // and the E500 print a 576-pixel-wide one.
        ShadowBuild.setModel(DeviceModel.A920);
        assertEquals("success", print("\\C\\3Receipt\n\\LTotal\\R$1.00"));
        ShadowBuild.setModel(DeviceModel.E500);
        assertEquals("success", print("\\CThank you"));

        List<Bitmap> bitmaps = printer.getPrinted();
        assertEquals(printed + 2, bitmaps.size());
        assertEquals(384, bitmaps.get(printed).getWidth());
        assertEquals(576, bitmaps.get(printed + 1).getWidth());
        // Only the E500 cuts by default, with a full cut.
        assertEquals(Collections.singletonList(POSLinkPrinter.CutMode.FULL_PAPER_CUT), printer.getCuts().subList(cuts, cuts + 1));
        // Checking the total size as well proves the A920 print added no cut and the E500 print
        // added exactly one.
        assertEquals(cuts + 1, printer.getCuts().size());
    }

    @Test
    public void otherModelPrintsThroughTheTerminal() throws Exception {
        // Port 0 is passed here, and the port actually used is read back through getPort for the
        // CommSetting.
        TerminalStandIn terminal = TerminalStandIn.start("TCP", 0);
        try {
            assertEquals("success", print("\\CReceipt\n\\LTotal", tcp(terminal.getPort())));
        } finally {
            terminal.close();
        }
        // A free port is taken from a ServerSocket and closed again, so nothing listens there and
        // the print's connect fails with an ERROR result whose name starts the listener's text.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String told = print("Total", tcp(closedPort));
        // The listener's text is the assertion message, so a mismatch shows what was reported.
        assertTrue(told, told.startsWith(ProcessTransResult.ProcessTransResultCode.ERROR.name() + " "));
    }

    @Test
    public void setGrayAndCutPaperReachThePrinter() {
        DeviceDal.Printer printer = (DeviceDal.Printer) DeviceService.install().getPrinter();

        // No waiting follows these calls, because the assertions below show that setGray and
        // cutPaper reach the device printer before they return.
        POSLinkPrinter.getInstance(context).setGray(POSLinkPrinter.GreyLevel.TWO_LAYER_THERMAL);
        POSLinkPrinter.getInstance(context).cutPaper(POSLinkPrinter.CutMode.PARTIAL_PAPER_CUT);

        assertEquals(POSLinkPrinter.GreyLevel.TWO_LAYER_THERMAL, printer.getGray());
        List<Integer> cuts = printer.getCuts();
        // The last recorded cut must be the partial cut just requested, whatever cuts came before
        // it.
        assertEquals(POSLinkPrinter.CutMode.PARTIAL_PAPER_CUT, (int) cuts.get(cuts.size() - 1));
    }

    @Test
    public void printerErrorsReachTheListener() throws Exception {
        ShadowBuild.setModel(DeviceModel.A920);
        // Both prints run before install: empty markup fails with 209912 for an empty print
        // string, and any other markup fails printer init.
        assertEquals("209912 Illegal Argument: Print string is empty", print(""));
        assertEquals("Printer Init Printer Init Fail", print("no service"));

        DeviceDal.Printer printer = (DeviceDal.Printer) DeviceService.install().getPrinter();
        // With no paper reported, the print fails with the out-of-paper code and message; paper is
        // put back in the finally block.
        printer.setPaper(false);
        try {
            assertEquals(ProcessResult.CODE_OUT_OF_PAPER + " " + ProcessResult.MESSAGE_OUT_OF_PAPER, print("Total"));
        } finally {
            printer.setPaper(true);
        }
    }

    @Test
    public void otherModelWithoutCommSettingPrintsNothingAndSaysSo() throws Exception {
        DeviceDal.Printer printer = (DeviceDal.Printer) DeviceService.install().getPrinter();
        int printed = printer.getPrinted().size();

        // No model is set and no CommSetting is given, so the print reports not supported and the
        // printed count stays the same.
        assertEquals(ProcessResult.CODE_NOT_SUPPORT + " " + ProcessResult.MESSAGE_NOT_SUPPORT, print("Total"));
        assertEquals(printed, printer.getPrinted().size());
    }

    /**
     * Builds a TCP CommSetting to the loopback address at the given port, with port and timeout
     * passed as strings.
     */
    private static CommSetting tcp(int port) {
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.TCP);
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(port));
        setting.setTimeOut("5000");
        return setting;
    }

    /**
     * Prints and returns what the listener was told once the print thread is done and the
     * results it posted to the main thread have run: "success", "code message" or "none".
     */
    private static String print(String markup) throws InterruptedException {
        return print(markup, null);
    }

    private static String print(String markup, CommSetting commSetting) throws InterruptedException {
        // A synchronized list is used in case a callback adds to it from another thread.
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        POSLinkPrinter.getInstance(RuntimeEnvironment.getApplication()).print(markup, commSetting, new PrintListener() {
            @Override
            public void onSuccess() {
                told.add("success");
            }

            @Override
            public void onError(ProcessResult result) {
                told.add(result.getCode() + " " + result.getMessage());
            }
        });
        final CountDownLatch done = new CountDownLatch(1);
        // The pool runs tasks on a single thread, so this marker counts down only after the print
        // job queued above has finished.
        POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails with "print thread busy" if the marker has not run within 20 seconds.
        assertTrue("print thread busy", done.await(20, TimeUnit.SECONDS));
        // Robolectric runs tasks posted to the main looper only when it is idled, so this must
        // come after the wait or the callbacks would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        // Several reports are joined with commas, so a doubled callback shows up as two entries.
        return told.isEmpty() ? "none" : String.join(",", told);
    }
}
