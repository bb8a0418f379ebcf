// Stand-in for the host platform (kd.bos): the platform's runtime exception carrying an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    /** The code's message with the args put in ({0}-style or %s-style). */
    static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            if (msg.contains("{0")) {
                return MessageFormat.format(msg, args);
            }
            if (msg.contains("%")) {
                return String.format(msg, args);
            }
        } catch (RuntimeException e) {
            return msg;
        }
        return msg;
    }
}
