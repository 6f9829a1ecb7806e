// Stand-in for the Kingdee Cosmic platform: the save-and-new operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class SaveAndNew extends DefaultEntityOperate {
    public SaveAndNew(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
