// Stand-in for the Kingdee Cosmic platform: the platform's exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
    }
}
