package kd.bos.entity.operate.result;

/**
 * Stand-in of the host platform's result of an operation.
 */
public class OperationResult {

    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
