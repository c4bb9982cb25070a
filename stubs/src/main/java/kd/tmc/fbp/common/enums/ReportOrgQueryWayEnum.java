package kd.tmc.fbp.common.enums;

/**
 * Stand-in of the shared treasury library's report org query ways: by orgs or by an org view.
 */
public enum ReportOrgQueryWayEnum {

    ORG("org"),

    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
