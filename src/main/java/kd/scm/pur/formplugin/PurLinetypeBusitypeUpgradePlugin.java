/*
 * Runs one-off data upgrades for purchasing documents from buttons on this form, making one
 * utility call per button key, all against the "pur" database key. The six document upgrades
 * (order, receipt, inbound, return, reconciliation, invoice) first require
 * ApiConfigUtil.hasCQScmConfig(); the other five run regardless. Each utility returns a success
 * flag and writes its text into a shared StringBuilder, which is shown as a tip on failure, while
 * success shows a fixed completion message.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;
import kd.scm.pur.common.upgrade.LineTypeBussiTypeUpgradePluginUtils;

/**
 * 
 * 行类型、交易类型旧策略数据升级
 *
 */
public class PurLinetypeBusitypeUpgradePlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the case labels in click exactly, spelling included.
        this.addClickListeners(new String[] { "purorderupgarde", "purreceiptupgarde", "purinstockupgarde", "purreturnupgarde", "purcheckupgarde", "purinvioceupgarde", "discounttypeupgarde","actcheckupgarde","purstockorgupgarde","purinvchecknoupgarde","purinvinvoiceupgarde" });
    }
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String clickKey = control.getKey();

		if ("purorderupgarde".equals(clickKey) || "purreceiptupgarde".equals(clickKey) || "purinstockupgarde".equals(clickKey)
				|| "purreturnupgarde".equals(clickKey) || "purcheckupgarde".equals(clickKey) || "purinvioceupgarde".equals(clickKey)) {
			// 未配置星瀚供应链时不允许进行以下单据的升级操作
			if (!ApiConfigUtil.hasCQScmConfig()) {
				// Returning here skips the switch, so nothing is upgraded and no result message
				// follows.
				this.getView().showTipNotification(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-formplugin"));
				return;
			}
		}
		// The chosen utility fills this builder, and its text is the only feedback shown when the
		// upgrade reports failure.
		StringBuilder pProcessInfo = new StringBuilder();// 升级操作信息
		// The flag starts false, so a key that reaches default is reported as a failure showing
		// the empty info text.
		boolean upgradeResult = false;
		String dbKey = "pur";
		
		switch (clickKey) {
		case "purorderupgarde": // 采购订单
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeOrderData(pProcessInfo, dbKey);
			break;
		case "purreceiptupgarde": // 采购收货
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeReceiptData(pProcessInfo, dbKey);
			break;
		case "purinstockupgarde": // 采购入库
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInstockData(pProcessInfo, dbKey);
			break;
		case "purreturnupgarde": // 采购退货
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData(pProcessInfo, dbKey);
			break;
		case "purcheckupgarde": // 实收对账
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeCheckData(pProcessInfo, dbKey);
			break;
		case "purinvioceupgarde": // 结算发票
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData(pProcessInfo, dbKey);
			break;
		case "discounttypeupgarde":
			// These utilities take a third argument, which is passed here as null.
			upgradeResult = DataUpgradePluginUtils.upgradeDiscounttype(dbKey, pProcessInfo, null);
		    break;
		case "actcheckupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradeActcheckpriceOrAmount(dbKey, pProcessInfo, null);
		    break;
		case "purstockorgupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradePurStockOrg(dbKey, pProcessInfo);
		    break;
		case "purinvchecknoupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceCheckNo(dbKey, pProcessInfo, null);
		    break;
		case "purinvinvoiceupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceInvoiceType(dbKey, pProcessInfo);
		    break;
		default:
			break;
		}
		if (!upgradeResult) {
			this.getView().showTipNotification(pProcessInfo.toString());
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("旧数据升级完毕。", "PurLinetypeBusitypeUpgradePlugin_1", "scm-pur-formplugin"));
		}
	}

}
