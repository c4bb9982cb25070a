package kd.bos.form.events;

/**
 * Stand-in of the host platform's event when a shown form has closed.
 */
public class ClosedCallBackEvent {

    private final String actionId;

    public ClosedCallBackEvent(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
