package kd.bos.exception;

/**
 * Stand-in of the host platform's business exception, shown to the user as an error.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
