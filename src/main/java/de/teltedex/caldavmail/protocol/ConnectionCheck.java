/*
 * Immutable outcome of a connection check: a success flag, a detail text, and a status code that
 * is null unless a factory taking a code was used.
 */
package de.teltedex.caldavmail.protocol;

/** Result of a connection check, with an optional status code. */
public final class ConnectionCheck {
    private final boolean success;
    private final String detail;
    private final Integer statusCode;

    /**
     * Private, so instances come only from the four factory methods.
     */
    private ConnectionCheck(final boolean success, final String detail, final Integer statusCode) {
        this.success = success; this.detail = detail; this.statusCode = statusCode;
    }

    public static ConnectionCheck success(final String detail) {
        return new ConnectionCheck(true, detail, null);
    }

    public static ConnectionCheck success(final String detail, final int statusCode) {
        return new ConnectionCheck(true, detail, statusCode);
    }

    public static ConnectionCheck failure(final String detail) {
        return new ConnectionCheck(false, detail, null);
    }

    public static ConnectionCheck failure(final String detail, final int statusCode) {
        return new ConnectionCheck(false, detail, statusCode);
    }

    public boolean isSuccess() {return success;}
    public String getDetail() {return detail;}
    /**
     * Boxed Integer, so it returns null when no code was given; unboxing it without a check
     * throws.
     */
    public Integer getStatusCode() {return statusCode;}
}
