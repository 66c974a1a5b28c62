/*
 * Carries a response code, a detail code and a message, built either from raw codes or from the
 * two enums. IAPResponse gives a response and its default message with detail 0. DetailResponse
 * gives a parent response, a finer detail code and its own message. Success means only that the
 * response equals 0, so a pending result (1) is not a success.
 */
package net.zalvovan.m.billing.raven.refer;

/** The result of a billing call: a response (0 is success), a detail code and a message. */
public class IAPResult {
    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        RESPONSE_PENDING(1, "The purchase is pending."),
        PARAMETER_INVALIDATE(-1001, "Invalid parameter, Check your parameter."),
        ITEM_INVALIDATE(-1002, "The item is invalid."),
        MARKET_ERROR(-1003, "The store answered with an error."),
        BILL_VERIFY_ERROR(-1004, "The billing server did not verify the purchase."),
        GOOGLE_PLAY_NOT_EXIST(-1005, "Google Play is not installed."),
        INITIALIZE_FAIL(-1006, "The store is not initialized."),
        NO_SUPPORTED_API(-1007, "The store does not support this call."),
        EXCEPTION_OCCURE(-1999, "An exception occurred.");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum DetailResponse {
        /**
         * Detail codes extend their parent's code by three digits. For example,
         * PARAMETER_INVALIDATE -1001 becomes -1001001 to -1001005, and BILL_VERIFY_ERROR -1004
         * becomes -1004001 to -1004003.
         */
        PURCHASE_WRONG_KIND_TYPE(IAPResponse.PARAMETER_INVALIDATE, -1001001, "The item is not a consumable (kind D)."),
        PURCHASE_INITIALIZE_RESPONSE_WRONG_PROFILE_ID(IAPResponse.PARAMETER_INVALIDATE, -1001002, "The profile id is empty or longer than 64."),
        SUBSCRIBE_WRONG_KIND_TYPE(IAPResponse.PARAMETER_INVALIDATE, -1001003, "The item is not a subscription (kind S)."),
        SUBSCRIBE_INVALID_PLAYER_ID(IAPResponse.PARAMETER_INVALIDATE, -1001004, "The platform id is invalid."),
        SUBSCRIBE_INVALID_ITEM_ID(IAPResponse.PARAMETER_INVALIDATE, -1001005, "The item id is invalid."),
        PRE_VERIFY_RESPONSE_RECEIPTS_EMPTY(IAPResponse.BILL_VERIFY_ERROR, -1004001, "The PreVerify answer has no results."),
        PRE_VERIFY_RESPONSE_INVALID_STATUS(IAPResponse.BILL_VERIFY_ERROR, -1004002, "The PreVerify answer refuses the purchase."),
        PRE_VERIFY_RESPONSE_JSON_PARSING_FAIL(IAPResponse.BILL_VERIFY_ERROR, -1004003, "The PreVerify answer could not be read.");

        private final IAPResponse response;
        private final int detailCode;
        private final String message;

        DetailResponse(IAPResponse response, int detailCode, String message) {
            this.response = response;
            this.detailCode = detailCode;
            this.message = message;
        }
    }

    /**
     * All three fields are set once through the constructor chain; message may be null when the
     * result is built from raw codes.
     */
    private final int response;
    private final int detailCode;
    private final String message;

    public IAPResult(int response) {
        // Detail code 0 marks a result with no finer code, and the message stays null.
        this(response, 0, null);
    }

    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public IAPResult(IAPResponse response) {
        // Takes the enum's default message; for example, RESPONSE_PENDING gives response 1, detail
        // 0 and "The purchase is pending."
        this(response.getResponse(), 0, response.getMessage());
    }

    public IAPResult(DetailResponse detail) {
        // Keeps the parent's response but the detail's own message. For example,
        // PRE_VERIFY_RESPONSE_INVALID_STATUS gives -1004 and -1004002 with its own text, not the
        // BILL_VERIFY_ERROR message.
        this(detail.response.getResponse(), detail.detailCode, detail.message);
    }

    public boolean isSuccess() {
        // Checks only the response, so a result with response 0 and a non-zero detail code still
        // counts as success.
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, new IAPResult(-1003) prints as "IAPResult{response=-1003, detailCode=0,
        // message=null}".
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
