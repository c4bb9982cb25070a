package kd.bos.form;

/**
 * Stand-in of the host platform's show types.
 */
public enum ShowType {

    MainNewTabPage
}
