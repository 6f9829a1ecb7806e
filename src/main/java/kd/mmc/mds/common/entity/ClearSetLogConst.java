package kd.mmc.mds.common.entity;

import kd.bos.db.DBRoute;

/**
 * 清空设置日志的常量
 */
public class ClearSetLogConst {
    /**
     * 计划数据表所在的库
     */
    public static final DBRoute pur = new DBRoute("pur");
}
