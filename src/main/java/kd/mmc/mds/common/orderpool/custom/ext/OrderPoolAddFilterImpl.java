/*
 * Returns null from getOrderListFilter, so callers of the extension point must treat null as no
 * extra condition.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * 订单池源单过滤扩展点的默认实现：不追加条件
 */
public class OrderPoolAddFilterImpl implements IOrderPoolAddFilter {

    @Override
    public QFilter getOrderListFilter() {
        return null;
    }
}
