package kd.bos.form;

/**
 * Stand-in of the host platform's form configuration.
 */
public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
