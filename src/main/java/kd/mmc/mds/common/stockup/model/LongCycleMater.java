/*
 * Serializable holder for one long-cycle material: material and category ids, average delivery and
 * long-cycle values, without validation.
 */
package kd.mmc.mds.common.stockup.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 长周期物料：物料、物料分类、平均交期及长周期
 */
public class LongCycleMater implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed ids read as null until set.
     */
    private Long material;
    private Long materialtype;
    private BigDecimal avgDelivery;
    private BigDecimal longCycle;

    public Long getMaterial() {
        return material;
    }

    /**
     * The setters take a primitive long, so null can never be stored through them once they are
     * called.
     */
    public void setMaterial(long material) {
        this.material = material;
    }

    public Long getMaterialtype() {
        return materialtype;
    }

    public void setMaterialtype(long materialtype) {
        this.materialtype = materialtype;
    }

    public BigDecimal getAvgDelivery() {
        return avgDelivery;
    }

    public void setAvgDelivery(BigDecimal avgDelivery) {
        this.avgDelivery = avgDelivery;
    }

    public BigDecimal getLongCycle() {
        return longCycle;
    }

    public void setLongCycle(BigDecimal longCycle) {
        this.longCycle = longCycle;
    }
}
