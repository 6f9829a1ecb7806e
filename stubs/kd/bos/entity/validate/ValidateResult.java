// Stand-in for the Kingdee Cosmic platform: the errors one validation found.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private String message;

    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    public String getMessage() {
        if (message == null && !errorInfos.isEmpty()) {
            return errorInfos.get(0).getMessage();
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
