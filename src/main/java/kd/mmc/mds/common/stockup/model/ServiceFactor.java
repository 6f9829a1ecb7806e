/*
 * Holds one service factor row: a frequency kept as text, plus a BigDecimal service coefficient
 * and service level. No checks or defaults are applied.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

/**
 * 服务要素：频次及服务系数、服务水平
 */
public class ServiceFactor {
    /**
     * Text, not a number, so comparing it elsewhere compares strings.
     */
    private String freqCount;
    private BigDecimal serviceFactor;
    private BigDecimal serviceLevel;

    public String getFreqCount() {
        return freqCount;
    }

    public void setFreqCount(String freqCount) {
        this.freqCount = freqCount;
    }

    public BigDecimal getServiceFactor() {
        return serviceFactor;
    }

    public void setServiceFactor(BigDecimal serviceFactor) {
        this.serviceFactor = serviceFactor;
    }

    public BigDecimal getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(BigDecimal serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
