/* Stand-in for the host platform's business exception: a KDException raised for a business rule. */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode(BosErrorCode.bOS.getCode(), message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
