package com.pax.poslink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a manage answer: command, version, result code, result text, then the fields of the
 * command it answers. An authorize-card answer may end with the signature the cardholder gave
 * instead of a PIN; it is written to a file under the signature save path.
 */
class ManageUnpacker {

    /**
     * @param appDataFolder folder a relative sigSavePath is taken from
     * @param sigSavePath folder for signature files; no file is written when it and appDataFolder are empty
     * @return 0, or negative when the answer isn't a manage answer or its signature can't be saved
     */
    public int unpack(int code, String[] response, ManageResponse manageResponse, String appDataFolder, String sigSavePath) {
        if (!POSLinkCommon.isAnswerOf(response[0], code, POSLinkCommon.MANAGE_COMMANDS)) {
            return -2;
        }
        if (response.length < 3) {
            return -3;
        }
        manageResponse.ResultCode = response[2];
        manageResponse.ResultTxt = POSLinkCommon.field(response, 3);
        String command = response[0];
        if ("A51".equals(command)) {
            manageResponse.AuthorizationResult = POSLinkCommon.field(response, 4);
            manageResponse.SignatureFlag = POSLinkCommon.field(response, 5);
            manageResponse.PinBypassStatus = POSLinkCommon.field(response, 6);
            manageResponse.PinBlock = POSLinkCommon.field(response, 7);
            manageResponse.KSN = POSLinkCommon.field(response, 8);
            manageResponse.EMVData = POSLinkCommon.field(response, 9);
            String signature = POSLinkCommon.field(response, 10);
            if (!signature.isEmpty() && saveSignature(signature, appDataFolder, sigSavePath) < 0) {
                return -4;
            }
        } else if ("A53".equals(command)) {
            manageResponse.AuthorizationResult = POSLinkCommon.field(response, 4);
            manageResponse.EMVData = POSLinkCommon.field(response, 5);
        } else if ("A55".equals(command)) {
            manageResponse.TagList = POSLinkCommon.field(response, 4);
        } else if ("A57".equals(command)) {
            manageResponse.EMVData = POSLinkCommon.field(response, 4);
        }
        return 0;
    }

    private static int saveSignature(String signature, String appDataFolder, String sigSavePath) {
        String folder = sigSavePath == null ? "" : sigSavePath;
        File dir = new File(folder);
        if (!dir.isAbsolute()) {
            if (appDataFolder == null || appDataFolder.isEmpty()) {
                if (folder.isEmpty()) {
                    return 0;
                }
            } else {
                dir = new File(appDataFolder, folder);
            }
        }
        String name = "SIG_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".txt";
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(signature.getBytes("iso-8859-1"));
        } catch (IOException e) {
            Log.exceptionLog(e);
            return -1;
        }
        return 0;
    }
}
