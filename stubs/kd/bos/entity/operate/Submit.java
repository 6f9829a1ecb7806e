// Stand-in for the Kingdee Cosmic platform: the submit operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Submit extends DefaultEntityOperate {
    public Submit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
