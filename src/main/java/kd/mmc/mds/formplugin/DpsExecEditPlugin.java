package kd.mmc.mds.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 供应组织分配方案助手-编辑
 */
public class DpsExecEditPlugin extends AbstractFormPlugin {

}
