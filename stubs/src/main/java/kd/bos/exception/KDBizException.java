// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("###", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
