// Stand-in for the Kingdee Cosmic platform: the save operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Save extends DefaultEntityOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
