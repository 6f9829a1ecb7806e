// Stand-in for the Kingdee Cosmic platform: listens to hyperlink cells of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
