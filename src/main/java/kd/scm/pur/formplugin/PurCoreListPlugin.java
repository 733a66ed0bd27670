package kd.scm.pur.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 采购模块列表插件基类，各模块列表插件由此继承
 */
public class PurCoreListPlugin extends AbstractListPlugin {
}
