// Stand-in for the Kingdee Cosmic platform: the outcome of an operation: the keys handled and the errors met.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The keys of the objects handled; the list itself, so callers may add to it. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Records a failure: the result is no longer a success and the message is kept. */
    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
        if (message == null) {
            message = info.getMessage();
        }
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
