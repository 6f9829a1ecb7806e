// Stand-in for the Kingdee Cosmic platform: the view of a form bound to an entity.
package kd.bos.mvc.base;

import kd.bos.mvc.form.FormView;

public class BaseView extends FormView {
}
