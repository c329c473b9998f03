/*
 * Runs the authorize-card step of a card transaction through PosLink and, on the AIDL channel,
 * relays PIN-entry events to the app. AuthorizeRequest packs its settings into an AUTHORIZECARD
 * ManageRequest. authorize then runs the exchange on POSLinkThreadPool's single thread and builds
 * an AuthorizeResponse from the result. On the callback path a map of named steps is handed to the
 * base class. The PIN steps forward to whatever EnterPinCallBack handleInputPinStart last stored
 * on the shared singleton, and unregisterAll clears it.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.EnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.POSLinkThreadPool;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class AuthorizeCard extends FullIntegrationBase {
    /**
     * Holds the AUTHORIZECARD inputs. Every string field defaults to empty except the encryption
     * type, which defaults to "1". pack copies them into a fresh ManageRequest.
     */
    public static class AuthorizeRequest extends BaseRequest<ManageRequest> {
        private String amount = "";
        private String cashBackAmount = "";
        private String merchantDecision = "";
        private String pinEncryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        /**
         * Created here and exposed only through the getter, so callers fill it in place rather
         * than replace it.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        /**
         * Left unset it stays 0, and pack sends it as the string "0".
         */
        private int timeOut;

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmount = cashBackAmt;
        }

        public void setMerchantDecision(String merchantDecision) {
            this.merchantDecision = merchantDecision;
        }

        public void setPinEncryptionType(String pinEncryptionType) {
            this.pinEncryptionType = pinEncryptionType;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setTimeOut(int timeOut){ this.timeOut = timeOut; }

        /**
         * pack the request
         *
         * @return request
         */
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("AUTHORIZECARD");
            manageRequest.Amount = amount;
            manageRequest.CashBackAmt = cashBackAmount;
            manageRequest.MerchantDecision = merchantDecision;
            // Some names differ on the wire: the encryption type goes to EncryptionFlag and the
            // bypass flag goes to NullPinFlag.
            manageRequest.EncryptionFlag = pinEncryptionType;
            manageRequest.KeySlot = keySlot;
            manageRequest.PinMinLength = pinMinLength;
            manageRequest.PinMaxLength = pinMaxLength;
            manageRequest.NullPinFlag = pinBypassFlag;
            manageRequest.PinAlgorithm = pinAlgorithm;

            // The six terminal settings are copied only when a configuration is present; otherwise
            // those ManageRequest fields keep their defaults.
            if (terminalConfiguration != null) {
                manageRequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                manageRequest.TransactionDate = terminalConfiguration.getTransactionDate();
                manageRequest.TransactionTime = terminalConfiguration.getTransactionTime();
                manageRequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                manageRequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                manageRequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
            }

            manageRequest.TagList = tagList;
            manageRequest.TimeOut = String.valueOf(timeOut);

            return manageRequest;
        }
    }

    /**
     * Carries the authorize results. Each field stays an empty string until unpack copies it from
     * a non-null ManageResponse.
     */
    public static class AuthorizeResponse extends BaseResponse<ManageResponse> {

        private String authorizationResult = "";
        private String signatureFlag = "";
        private String pinBypassStatus = "";
        private String pinBlock = "";
        private String ksn = "";
        private String emvData = "";

        public AuthorizeResponse() {

        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getPinBypassStatus() {
            return pinBypassStatus;
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return ksn;
        }

        public String getEmvData() {
            return emvData;
        }

        /**
         * unpack the response
         *
         * @param manageResponse the response
         */
        @Override
        protected void unpack(ManageResponse manageResponse) {
            // A null response leaves every field, including result code and text, as it was.
            // Callers can still read the ProcessTransResult that is set before unpack.
            if (manageResponse != null) {
                this.resultCode = manageResponse.ResultCode;
                this.resultTxt = manageResponse.ResultTxt;
                this.authorizationResult = manageResponse.AuthorizationResult;
                this.signatureFlag = manageResponse.SignatureFlag;
                this.pinBypassStatus = manageResponse.PinBypassStatus;
                this.pinBlock = manageResponse.PinBlock;
                this.ksn = manageResponse.KSN;
                this.emvData = manageResponse.EMVData;
            }
        }
    }

    /**
     * Used only when the channel type is AIDL. A null callback sends even AIDL requests down the
     * path without step handling.
     */
    public interface AuthorizeCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    public interface EnterPinCallBack extends FullIntegrationBase.BaseEnterPinCallback {
    }

    /**
     * Set by handleInputPinStart and cleared by unregisterAll. The step callbacks in createStepMap
     * read it at call time, so it may be null.
     */
    private EnterPinCallBack enterPinCallBack;

    /**
     * Created lazily under the class lock. authorize reaches the base-class methods and the step
     * map only through this instance.
     */
    private static AuthorizeCard instance;

    public static synchronized AuthorizeCard getInstance() {
        if (null == instance) {
            instance = new AuthorizeCard();
        }
        return instance;
    }


    /**
     * Returns at once: the work is queued on POSLinkThreadPool's single thread. request.pack()
     * runs there, so changes made to request before the task starts are included. The outcome
     * reaches posLinkCallback through the base class. For example, an AIDL setting with a non-null
     * authorizeCallback takes the step-handling path. Any other type, or AIDL with a null
     * authorizeCallback, takes the plain path.
     */
    public static void authorize(final Context context, final AuthorizeRequest request, final CommSetting commSetting, final BasePOSLinkCallback<AuthorizeResponse> posLinkCallback, final AuthorizeCallback authorizeCallback) {

        // One container is shared by both paths and initialised before the task is queued.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();

        // Runs ProcessTrans on the PosLink it is given, then builds the response from that result
        // plus posLink.ManageResponse, which is read only after ProcessTrans returns.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult processTransResult = posLink.ProcessTrans();
                AuthorizeResponse response = new AuthorizeResponse();
                response.setProcessTransResult(processTransResult);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // The type check is written constant-first, so a null type just selects the plain path.
        if (authorizeCallback != null && "AIDL".equals(commSetting.getType())) {
            POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
                @Override
                public void run() {
                    AuthorizeCard.getInstance().communicateWithCallback(
                            context,
                            request.pack(),
                            commSetting,
                            posLinkCallback,
                            authorizeCallback,
                            container,
                            AuthorizeCard.getInstance().createStepMap(),
                            finishCallback);
                }
            });
        } else {
            POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
                @Override
                public void run() {
                    AuthorizeCard.getInstance().communicateWithoutCallback(context,
                            request.pack(),
                            commSetting,
                            posLinkCallback,
                            container,
                            finishCallback);
                }
            });
        }
    }

    /**
     * Stores the PIN callback before registering currentStepCallback under "ENTER_PIN", the same
     * key the EnterPinStep has in the step map. This way the PIN character and clear events have a
     * target.
     */
    public void handleInputPinStart(EnterPinCallBack enterPinCallBack, CurrentStepCallback currentStepCallback) {
        this.enterPinCallBack = enterPinCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", currentStepCallback);
    }

    @Override
    protected void unregisterAll() {
        // The base cleanup runs first. Then the PIN callback is dropped, so later character and
        // clear events are ignored by the null checks.
        super.unregisterAll();
        this.enterPinCallBack = null;
    }

    /**
     * Builds a fresh map on each call, keyed by step name: ENTER_PIN, ADD_PIN_CHAR and CLEAR_PIN.
     * It uses an anonymous HashMap subclass whose initializer fills the entries, so each map keeps
     * a reference to this AuthorizeCard.
     */
    private Map<String, IOneStep> createStepMap() {
        return new HashMap<String, IOneStep>() {
            {
                put("ENTER_PIN", new EnterPinStep());
                // The two step callbacks are identical forwarders. Each checks the field on every
                // event because it can be cleared between events.
                put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (AuthorizeCard.this.enterPinCallBack != null) {
                            AuthorizeCard.this.enterPinCallBack.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (AuthorizeCard.this.enterPinCallBack != null) {
                            AuthorizeCard.this.enterPinCallBack.onClearPin();
                        }
                    }
                }));
                put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (AuthorizeCard.this.enterPinCallBack != null) {
                            AuthorizeCard.this.enterPinCallBack.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (AuthorizeCard.this.enterPinCallBack != null) {
                            AuthorizeCard.this.enterPinCallBack.onClearPin();
                        }
                    }
                }));
            }
        };
    }
}
