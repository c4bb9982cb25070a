package kd.bos.form.events;

/**
 * Stand-in of the host platform's listener of link clicks.
 */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
