// Stand-in for the Kingdee Cosmic platform: an operation on the entity of a form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
