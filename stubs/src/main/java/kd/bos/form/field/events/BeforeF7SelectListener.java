package kd.bos.form.field.events;

/**
 * Stand-in of the host platform's listener before a selector opens.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
