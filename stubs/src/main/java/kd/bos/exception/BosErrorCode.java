/* Stand-in for the host platform's general error codes: the two the service raises. */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("BOS", "%s");
    public static final ErrorCode sQLTranslate = new ErrorCode("SQL_TRANSLATE", "SQL error: %s");

    private BosErrorCode() {
    }
}
