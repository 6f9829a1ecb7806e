/*
 * Holds one AC stock factor row: a probability band kept as text, plus BigDecimal coefficients for
 * items with and without shelf life. No validation or defaults are applied.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

/**
 * AC库存要素：概率区间及有/无保质期物料系数
 */
public class AcStockFactor {
    /**
     * Kept as text; nothing here parses it into a number or range.
     */
    private String probability;
    private BigDecimal shelfLifeItem;
    private BigDecimal noShelfLifeItem;

    public String getProbability() {
        return probability;
    }

    public void setProbability(String probability) {
        this.probability = probability;
    }

    public BigDecimal getShelfLifeItem() {
        return shelfLifeItem;
    }

    public void setShelfLifeItem(BigDecimal shelfLifeItem) {
        this.shelfLifeItem = shelfLifeItem;
    }

    public BigDecimal getNoShelfLifeItem() {
        return noShelfLifeItem;
    }

    public void setNoShelfLifeItem(BigDecimal noShelfLifeItem) {
        this.noShelfLifeItem = noShelfLifeItem;
    }
}
