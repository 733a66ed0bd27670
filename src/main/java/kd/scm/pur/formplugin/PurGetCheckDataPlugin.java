/*
 * Drives a dialog that collects a reconciliation request. On creation it defaults the start date
 * to a few days before today, picks a default source from the opened platforms and shows only
 * their icons. Before the OK button's click runs, beforeClick checks both dates and, for source 9,
 * a six-month span. click then packs source, dates and paging fields into a string map, returns it
 * to the parent view and closes.
 */
package kd.scm.pur.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.util.DateUtil;

/**
 * 获取对账数据-单据插件类
 *
 */
public class PurGetCheckDataPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button bt = this.getControl("btnok");
        bt.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The offset comes from getLastSomeDay, so with its value 7 the start date is today minus
		// seven days; the end date is not defaulted here.
		this.getModel().setValue("startdate", DateUtil.addDays(TimeServiceHelper.today(), -getLastSomeDay()));
		List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();// 获取已开通的数据
		// A null list means nothing is opened, so the message is shown and the dialog closed. An
		// empty, non-null list takes the else branch, which leaves every icon hidden and source
		// unset.
		if (openedMalNos == null) {
			this.getView().showMessage(ResManager.loadKDString("没有已开通的电商，请到电商授权里配置对应的电商。", "PurGetCheckDataPlugin_0", "scm-pur-formplugin", new Object[0]));
			this.getView().close();
		} else {
			//初始化所有电商图标隐藏
			this.getView().setVisible(false, "jd","jdpro", "sn","dl","xy","cg","zkh","unkonw");
			
			List<String> viKeyList = new ArrayList<>();

			Boolean hasSetDefault = false;
			// The default source is the first opened platform in the order JD, DL, CG, XY, Suning,
			// ZKH. Once one matches, hasSetDefault makes the later checks skip.
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_JD.getVal())) {
				this.getModel().setValue("source","2");
				hasSetDefault = true;
			}
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_DL.getVal()) && !hasSetDefault) {
				this.getModel().setValue("source","4");
				hasSetDefault = true;
			}
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_CG.getVal()) && !hasSetDefault) {
				this.getModel().setValue("source","6");
				hasSetDefault = true;
			}
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_XY.getVal()) && !hasSetDefault) {
				this.getModel().setValue("source","5");
				hasSetDefault = true;
			}
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_SUNING.getVal()) && !hasSetDefault) {
				this.getModel().setValue("source","3");
				hasSetDefault = true;
			}
			if (openedMalNos.contains(EcPlatformEnum.ECPLATFORM_ZKH.getVal()) && !hasSetDefault) {
				this.getModel().setValue("source","9");
			}
			
			// This runs after the default-source checks, so an opened ECPLATFORM_JDPRO sets source
			// to 7 inside getViKeyList and overrides whichever default was chosen above.
			openedMalNos.forEach(mallNo->getViKeyList(mallNo, viKeyList));
			this.getView().setVisible(true, viKeyList.toArray(new String[0]));
		}
		
	}
	
	/**
	 * Maps one opened platform number to its icon key and appends it to viKeyList; a number
	 * matching no constant adds nothing. It also writes source 7 for ECPLATFORM_JDPRO, so calling
	 * it changes the model.
	 */
	protected void getViKeyList(String mallNo, List<String> viKeyList) {
		if(EcPlatformEnum.ECPLATFORM_JD.getVal().equals(mallNo)) {
			viKeyList.add("jd");
		}
		if(EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(mallNo)) {
			viKeyList.add("jdpro");
			this.getModel().setValue("source","7");
		}
		if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(mallNo)) {
			viKeyList.add("sn");
		}
		if(EcPlatformEnum.ECPLATFORM_DL.getVal().equals(mallNo)) {
			viKeyList.add("dl");
		}
		if(EcPlatformEnum.ECPLATFORM_XY.getVal().equals(mallNo)) {
			viKeyList.add("xy");
		}
		if(EcPlatformEnum.ECPLATFORM_CG.getVal().equals(mallNo)) {
			viKeyList.add("cg");
		}
		if(EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(mallNo)) {
			viKeyList.add("zkh");
		}
	}

	/**
	 * Gives the number of days subtracted from today for the default start date; being public and
	 * non-final, a subclass can change it.
	 */
	public int getLastSomeDay() {
		return 7;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
        Control c = (Control) evt.getSource();
		if ("btnok".equals(c.getKey())) {
			// 获取页面参数
			Date startDate = (Date) this.getModel().getValue("startdate");
			Date endDate = (Date) this.getModel().getValue("enddate");

			// A missing date cancels without any message; this also keeps packageReturnData from
			// formatting a null date.
			if(startDate == null || endDate == null) {
				evt.setCancel(true);
				return;
			}

			// 时间判断
			if (endDate.getTime() < startDate.getTime()) {
				this.getView().showTipNotification(ResManager.loadKDString("结束日期必须大于开始日期。", "PurGetCheckDataPlugin_1", "scm-pur-formplugin", new Object[0]));
				evt.setCancel(true);
			}
			// For source 9 the span is measured on calendar fields rather than milliseconds, with
			// years, months and days each differenced separately.
			if(this.getModel().getValue("source").equals("9")) {
				Calendar startCld = Calendar.getInstance();
				startCld.setTime(startDate);
				Calendar endCld = Calendar.getInstance();
				endCld.setTime(endDate);
				int yearDiff = endCld.get(Calendar.YEAR) - startCld.get(Calendar.YEAR);
				int monthDiff = endCld.get(Calendar.MONTH) - startCld.get(Calendar.MONTH);
				int dayDiff = endCld.get(Calendar.DAY_OF_MONTH) - startCld.get(Calendar.DAY_OF_MONTH);
				
				// Dates more than one calendar year apart are rejected whatever their months are.
				if(yearDiff > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("震坤行对账时间跨度不能超过六个月。", "PurGetCheckDataPlugin_2", "scm-pur-formplugin", new Object[0]));
					evt.setCancel(true);
					return ;
				}else {
					// Across one year boundary the month difference is shifted by 12. For example,
					// a start in November (MONTH 10) and an end in May (MONTH 4) gives 4 - 10 + 12
					// = 6.
					if(yearDiff == 1) {
						monthDiff += 12;
					}
					if(monthDiff > 6) {
						this.getView().showTipNotification(ResManager.loadKDString("震坤行对账时间跨度不能超过六个月。", "PurGetCheckDataPlugin_2", "scm-pur-formplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}else if(monthDiff == 6 && dayDiff >= 0) {
						this.getView().showTipNotification(ResManager.loadKDString("震坤行对账时间跨度不能超过六个月。", "PurGetCheckDataPlugin_2", "scm-pur-formplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// This runs only when beforeClick did not cancel the event, so both dates are present when
		// packageReturnData formats them.
		if ("btnok".equals(c.getKey())) {
			this.getView().updateView();
			Map<String, String> returnData = packageReturnData();
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}

	/**
	 * 组装参数
	 *
	 * @return 打包好的返回值
	 */
	public Map<String, String> packageReturnData() {
		Map<String, String> returnData = new HashMap<>();
		// Dates are sent as yyyy-MM-dd text, which drops the time of day. A fresh formatter is
		// created per call, and SimpleDateFormat instances are not thread-safe to share.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		returnData.put("source", (String) this.getModel().getValue("source"));
		returnData.put("startDate", formatter.format(this.getModel().getValue("startdate")));
		returnData.put("endDate", formatter.format(this.getModel().getValue("enddate")));
		// pageno and pagesize are cast straight to String as the model returns them.
		returnData.put("pageNo", (String) this.getModel().getValue("pageno"));
		returnData.put("pageSize", (String) this.getModel().getValue("pagesize"));

		return returnData;
	}

}
