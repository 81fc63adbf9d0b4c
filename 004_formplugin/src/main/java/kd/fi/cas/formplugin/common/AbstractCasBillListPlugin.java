package kd.fi.cas.formplugin.common;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 资金单据列表插件基类（付款单、代发单等单据列表共用）。
 */
public abstract class AbstractCasBillListPlugin extends AbstractListPlugin {
}
