/*
 * Lists settlement log types; each constant carries the string code that getValue returns, here
 * only CLOSEPERIOD with "closeperiod".
 */
package kd.tmc.pec.common.enums;

/**
 * @Description 结账日志类型
 */
public enum SettleAcctTypeEnum {

    /**
     * 结账
     */
    CLOSEPERIOD("closeperiod");

    private final String value;

    SettleAcctTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
