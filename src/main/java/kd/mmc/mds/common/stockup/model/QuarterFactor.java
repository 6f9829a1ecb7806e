/*
 * Holds one quarter code with its BigDecimal coefficient, with no validation.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

/**
 * 季度要素：季度及其系数
 */
public class QuarterFactor {
    /**
     * A free-form code; nothing here checks its format.
     */
    private String quarterCode;
    private BigDecimal quarterFactor;

    public String getQuarterCode() {
        return quarterCode;
    }

    public void setQuarterCode(String quarterCode) {
        this.quarterCode = quarterCode;
    }

    public BigDecimal getQuarterFactor() {
        return quarterFactor;
    }

    public void setQuarterFactor(BigDecimal quarterFactor) {
        this.quarterFactor = quarterFactor;
    }
}
