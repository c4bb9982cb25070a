package kd.bos.form;

/**
 * Stand-in of the host platform's callback when a shown form closes.
 */
public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
