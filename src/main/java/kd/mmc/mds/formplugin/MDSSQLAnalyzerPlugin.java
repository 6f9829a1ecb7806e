/*
 * Form plugin implementing the click listener interface, with no members of its own.
 */
package kd.mmc.mds.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MDSSQLAnalyzerPlugin extends AbstractFormPlugin implements ClickListener {
}
