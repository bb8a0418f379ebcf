// Stand-in for the host platform (kd.bos): listener of grid hyperlinks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
