/*
 * Empty final subclass; all list behaviour comes from PurCoreListPlugin.
 */
package kd.scm.pur.formplugin.list;

import kd.scm.pur.formplugin.PurCoreListPlugin;

public final class PurModuleReceiptListPlugin extends PurCoreListPlugin {
}
