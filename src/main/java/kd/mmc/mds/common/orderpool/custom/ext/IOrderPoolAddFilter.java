package kd.mmc.mds.common.orderpool.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * 订单池手工获取订单的扩展点：给源单列表追加过滤条件
 */
public interface IOrderPoolAddFilter {

    /**
     * 追加的源单过滤条件，无则返回null
     */
    QFilter getOrderListFilter();
}
