package kd.bos.form.events;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in of the host platform's event before an operation; a cancel stops the operation.
 */
public class BeforeDoOperationEventArgs {

    private final FormOperate source;

    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
