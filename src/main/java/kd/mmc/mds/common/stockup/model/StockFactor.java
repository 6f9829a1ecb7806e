/*
 * Holds one stock factor row: a frequency kept as text, plus integer coefficients for items with
 * and without shelf life.
 */
package kd.mmc.mds.common.stockup.model;


/**
 * 库存要素：频次及有/无保质期物料系数
 */
public class StockFactor {
    private String freqCount;
    /**
     * Primitive ints default to 0 when unset, unlike the nullable BigDecimal coefficients in
     * AcStockFactor.
     */
    private int shelfLifeItem;
    private int noShelfLifeItem;

    public String getFreqCount() {
        return freqCount;
    }

    public void setFreqCount(String freqCount) {
        this.freqCount = freqCount;
    }

    public int getShelfLifeItem() {
        return shelfLifeItem;
    }

    public void setShelfLifeItem(int shelfLifeItem) {
        this.shelfLifeItem = shelfLifeItem;
    }

    public int getNoShelfLifeItem() {
        return noShelfLifeItem;
    }

    public void setNoShelfLifeItem(int noShelfLifeItem) {
        this.noShelfLifeItem = noShelfLifeItem;
    }
}
