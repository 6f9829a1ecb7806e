/*
 * Drives the edit form that runs a supply-organization allocation plan and shows its progress.
 * Before the calculating operation it requires a saved record and locks the chosen allocation
 * scheme through MutexHelper. It then either saves the current record (status blank or A) or saves
 * a fresh copy with a new, cache-deduplicated number. After the operation the tree entries are
 * emptied and the progress bar is restarted. Each progress poll rereads the record from the
 * database, appends entry rows not yet shown, copies the head totals and releases the scheme lock
 * once the status is C, D or E.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * 供应组织分配方案助手-编辑
 */
public class DPSPlanExecEditPlugin extends AbstractFormPlugin implements ProgresssListener {

	/** 已分配编码缓存，用于编码去重 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("planexecnumber");

	/**
	 * 新增的时候，缓存当前组织
	 */
	public void createNewData(BizDataEventArgs e) {
		// The org comes from the request context, not from the form's createorg field, and is
		// stored as a string.
		getPageCache().put("newOrgValue", String.valueOf(RequestContext.get().getOrgId()));
	}

	/**
	 * 是否需要退出保存数据提示。
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// With the change check off, closing never prompts to save, even though data binding and
		// progress polling write values into the model.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	/**
	 * 注册进度条与工具栏监听
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getControl("progressbarap");
		// Progress polling through onProgress is registered only when the progress bar control
		// exists on the form.
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}
		Toolbar tb = (Toolbar) this.getView().getControl("tbmain");
		// Registered so toolbar clicks reach itemClick, where the suspend item is handled.
		tb.addItemClickListener(this);

	}

	/**
	 * 按钮操作前，进行校验
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only operations raised by a DefaultEntityOperate are checked; any other source passes
		// through untouched.
		if (args.getSource() instanceof DefaultEntityOperate) {
			DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
			String operatekey = operate.getOperateKey();
			DynamicObject destobj = this.getModel().getDataEntity();
			if ("calculating".equals(operatekey)) {
				// An id of 0 means the record has never been saved, so the calculation is
				// cancelled with a tip.
				long id = (long) (this.getModel().getValue("id"));
				DynamicObject scheme = null;
				if (id == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先保存后再进行运算。", "DPSPlanExecEditPlugin_0",
							"mmc-mds-formplugin"));
					args.setCancel(true);
					return;
				}
				// 运行时隐藏保存菜单
				this.getView().setVisible(false, "bar_save");
				// 获取供应组织分配方案
				scheme = destobj.getDynamicObject("dpssitescheme");
				// With no scheme chosen, no lock is taken; for a blank or A status the null check
				// below then cancels the run.
				if (scheme != null) {
					// 锁定运算方案，防止对这个方案重复运算。
					boolean createLock = MutexHelper.require("mds_siteschemedef", scheme.getPkValue(),
							"modify", true, new StringBuilder(
									ResManager.loadKDString("数据被锁定。", "DPSPlanExecEditPlugin_1", "mmc-mds-formplugin")));
					// A false result means another holder already has the modify lock on this
					// scheme, so the run is cancelled before anything is saved.
					if (!createLock) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("供应组织分配方案正在被其他运算方案使用，稍后请重试。",
								"DPSPlanExecEditPlugin_2", "mmc-mds-formplugin"));
						return;
					}
				}
				// Status picks the save path. Blank or A saves the current record in place; any
				// other status saves a new record and leaves the old one as it is.
				String enable = this.getModel().getDataEntity().getString("enable");
				// 保存运算方案的数据
				if ("".equals(enable) || "A".equals(enable)) {
					if (this.getModel().getDataEntity().get("dpssitescheme") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("供应组织分配方案不能为空。",
								"DPSPlanExecEditPlugin_3", "mmc-mds-formplugin"));
						args.setCancel(true);
						return;
					} else if (this.getModel().getDataEntity().get("createorg") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空。",
								"DPSPlanExecEditPlugin_4", "mmc-mds-formplugin"));
						args.setCancel(true);
						// 不运算时解锁运算方案
						MutexHelper.release("mds_siteschemedef", String.valueOf(scheme.getPkValue()), "modify");
						return;
					} else {
						DynamicObject obj = this.getModel().getDataEntity(true);
						SaveServiceHelper.save(new DynamicObject[] { obj });
					}
				} else {
					// The new mds_dpsplanexec takes only the scheme and creating org from the
					// current record. It gets a fresh number, the current user as creator and
					// modifier, and progress 0. It replaces the form's data before being saved.
					ORM orm = ORM.create();
					DynamicObject targetobj = orm.newDynamicObject("mds_dpsplanexec");
					targetobj.set("dpssitescheme", destobj.get("dpssitescheme"));
					targetobj.set("createorg", destobj.get("createorg"));
					// 方案编码获取
					targetobj.set("number", getUnRepeatNumber(targetobj));
					targetobj.set("creator", RequestContext.get().getCurrUserId());
					targetobj.set("createtime", new Date());
					targetobj.set("modifier", RequestContext.get().getCurrUserId());
					targetobj.set("modifytime", new Date());
					targetobj.set("calculatepro", 0);
					this.getModel().createNewData(targetobj);
					SaveServiceHelper.save(new DynamicObject[] { targetobj });
				}
			}
		}
	}

	/**
	 *
	 * 运算方案编码唯一性处理
	 *
	 * @param targetobj
	 * @return
	 */
	public synchronized String getUnRepeatNumber(DynamicObject targetobj) {
		Long orgId = RequestContext.get().getOrgId();
		// The first number is requested without an org argument; every retry passes the current
		// org id as a string.
		String newNum = CodeRuleServiceHelper.getNumber("mds_dpsplanexec", targetobj, null);
		// Retries until the code rule returns a number not yet in the shared cache; a number that
		// was issued before is simply skipped and another one is requested.
		while (getCacheString(newNum) != null) {
			newNum = CodeRuleServiceHelper.getNumber("mds_dpsplanexec", targetobj, String.valueOf(orgId));
		}
		// Caching the accepted number is what lets later calls, on any session, skip it.
		cache.put(newNum, newNum);
		return newNum;
	}

	private String getCacheString(String newNum) {
		return cache.get(newNum);
	}

	/**
	 * 新增的时候，predtime 默认填充-1
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().getDataEntity().set("predtime", -1);
	}

	/**
	 * 运行后进行进行进度条处理
	 * 
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		ProgressBar progressBar = this.getControl("progressbarap");
		// Any operation other than calculating returns before the entries or the bar are touched.
		if (!"calculating".equals(args.getOperateKey())) {
			return;
		}
		getView().invokeOperation("refresh");
		// After the refresh, the tree entries are emptied in the model. The next polls then see no
		// known entry ids and rebuild every row from the database.
		DynamicObjectCollection colls = this.getModel().getDataEntity()
				.getDynamicObjectCollection("treeentryentity");
		// 清空树分录。
		colls.clear();
		// 页面刷新。
		this.getView().updateView("treeentryentity");
		// Stop, reset to 0 and start restart the polling, so onProgress is called again for the
		// new run.
		progressBar.stop();
		progressBar.setPercent(0);
		progressBar.start();
	}

	/**
	 * 这里监听界面上终止按钮
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the suspend item is handled; every other toolbar item falls to default and does
		// nothing here.
		switch (evt.getItemKey()) {
		case "suspend":
			termination();
			break;
		default:
			break;
		}
	}

	/**
	 * 终止按钮处理，目前只做数据校验
	 */
	private void termination() {
		DynamicObject obj = this.getModel().getDataEntity();
		// Requires both a non-null primary key and a nonzero id, so an unsaved record is skipped.
		if (obj.getPkValue() != null && obj.getLong("id") != 0) {
			DynamicObject[] objs = new DynamicObject[] { obj };
			// 判断obj是不是为空。
			if (CalcuColumns.isEmpty(objs)) {
				return;
			}
		}
	}

	/**
	 * 加载完数据后，更新进度条
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The queried percentage goes into the calculatepro field and onto the bar. The model is
		// then marked unchanged so these writes do not count as edits.
		Long process = queryProgress();
		this.getModel().setValue("calculatepro", process);
		this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
		ProgressBar progressBar = this.getControl("progressbarap");
		progressBar.setPercent(process.intValue());
		this.getModel().setDataChanged(false);
	}

	/**
	 * 获取父级树分录的个数
	 * 
	 * @param dyn
	 * @return
	 */
	private int getParentTreeSize(DynamicObjectCollection dyn) {
		int count = 0;
		for (DynamicObject obj : dyn) {
			// The query returns one row per tree entry, so this counts top-level entries (pid 0).
			// queryProgress treats that count as the number of finished items.
			if (obj.getLong("treeentryentity.pid") == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 进度条通知
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// queryProgress runs first and writes the queried status into the model. The status read
		// next is therefore the current database value, not the one loaded with the form.
		progressEvent.setProgress(queryProgress().intValue());
		// 运算结束（完成、错误或终止）后解锁运算方案
		String enable = this.getModel().getDataEntity().getString("enable");
		DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("dpssitescheme");
		if (scheme != null && ("C".equals(enable) || "D".equals(enable) || "E".equals(enable))) {
			MutexHelper.release("mds_siteschemedef", String.valueOf(scheme.getPkValue()), "modify");
		}
		DynamicObjectCollection colls = this.getModel().getDataEntity()
				.getDynamicObjectCollection("treeentryentity");
		// Ids of entry rows already in the model. Rows with these ids are skipped, so each poll
		// appends only rows added since the previous poll.
		Set<Long> entrysetid = new HashSet<>();
		for (DynamicObject obj : colls) {
			entrysetid.add(obj.getLong("id"));
		}
		String selectHeadField = "calculatepro,startdate,enddate,summin,";
		String selectEntryField = "treeentryentity.id,treeentryentity.entrytreedetailmsg,treeentryentity.entrytreeresult,"
				+ "treeentryentity.entrytreeoperatmin,treeentryentity.entrytreename,"
				+ "treeentryentity.pid,treeentryentity.entrytreeseq";
		Object pkvalue = this.getModel().getDataEntity().getPkValue();
		QFilter qfilter = new QFilter("id", "=", pkvalue);
		// The query joins head and entries, giving one row per tree entry with the head fields
		// repeated in each.
		DynamicObjectCollection dyn = QueryServiceHelper.query("mds_dpsplanexec",
				selectHeadField + selectEntryField, new QFilter[] { qfilter });
		TableValueSetter vs = new TableValueSetter();
		// row counts only appended rows, separate from n, so new rows fill TableValueSetter
		// indexes without gaps. For example, with 5 query rows of which 3 are known, the 2 new
		// ones go to rows 0 and 1.
		int row = 0;
		for (int n = 0; n < dyn.size(); n++) {
			DynamicObject obj = dyn.get(n);
			Long entryid = obj.getLong("treeentryentity.id");
			if (entrysetid.contains(entryid)) {
				continue;
			} else {
				vs.set("id", entryid, row);
				vs.set("entrytreedetailmsg", obj.getString("treeentryentity.entrytreedetailmsg"), row);
				vs.set("entrytreeresult", obj.getString("treeentryentity.entrytreeresult"), row);
				vs.set("entrytreeoperatmin",
						obj.getBigDecimal("treeentryentity.entrytreeoperatmin"), row);
				vs.set("entrytreename", obj.getString("treeentryentity.entrytreename"), row);
				vs.set("pid", obj.getLong("treeentryentity.pid"), row);
				vs.set("entrytreeseq", obj.getLong("treeentryentity.entrytreeseq"), row);
				row++;
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
		// Head values are read from the first row because every row repeats them. calculatepro is
		// queried again here rather than reusing the value given to the progress event.
		if (dyn.size() > 0) {
			DynamicObject obj = dyn.get(0);
			this.getModel().getDataEntity().set("calculatepro", queryProgress());
			this.getModel().getDataEntity().set("startdate", obj.getDate("startdate"));
			this.getModel().getDataEntity().set("enddate", obj.getDate("enddate"));
			this.getModel().getDataEntity().set("summin", obj.getBigDecimal("summin"));
			this.getView().updateView("calculatepro");
			this.getView().updateView("startdate");
			this.getView().updateView("enddate");
			this.getView().updateView("summin");
		}

	}

	/**
	 * 获取进度
	 *
	 * @return
	 */
	private Long queryProgress() {
		QFilter qfilter = new QFilter("id", "=", this.getModel().getValue("id"));
		String orderSeq = "treeentryentity.pid asc";
		// 进度百分比，按父级分录数/处理总数计算
		Long percent = 0L;
		DynamicObjectCollection dyn = QueryServiceHelper.query("mds_dpsplanexec",
				"enable,processcount,treeentryentity.pid,treeentryentity.entrytreeseq", new QFilter[] { qfilter },
				orderSeq);
		if (dyn.size() > 0) {
			DynamicObject obj = dyn.get(0);
			// A processcount of 0 keeps the ratio at 0 instead of dividing by it.
			Integer processcount = ((obj.getInt("processcount") == 0) ? 0
					: obj.getInt("processcount"));
			String enable = obj.getString("enable");
			// The queried status is copied into the model so onProgress can read it from there.
			this.getModel().setValue("enable", enable);
			int count = getParentTreeSize(dyn);
			double doneRatio = (processcount == 0) ? 0
					: (double) count / (double) processcount;
			BigDecimal percentDecimal = BigDecimal.valueOf(doneRatio);
			percentDecimal = percentDecimal.multiply(new BigDecimal(100));
			percent = (percentDecimal.setScale(0, BigDecimal.ROUND_DOWN).longValue());
			// While the status is A or B, a nonzero percent is lowered by one. So 8 of 8 shows 99,
			// and 100 appears only after the status has moved on.
			if ((enable.equals("A") || enable.equals("B")) && (percent > 0)) {
				percent = percent - 1;
			}
			// setValue above marks the form as changed, so the flag is cleared again.
			this.getModel().setDataChanged(false);
		}
		return percent;
	}
}
