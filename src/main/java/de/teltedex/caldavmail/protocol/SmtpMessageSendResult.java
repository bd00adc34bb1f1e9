package de.teltedex.caldavmail.protocol;

/**
 * Outcome of a submitted message: the detail text tells whether the Sent copy was stored.
 */
public final class SmtpMessageSendResult {
    private final String detail;

    /**
     * Package-private, so only this package creates results.
     */
    SmtpMessageSendResult(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
