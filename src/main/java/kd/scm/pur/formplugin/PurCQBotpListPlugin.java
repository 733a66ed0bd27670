/*
 * Backs a pop-up that lets the user choose a conversion rule between two bill types. The caller
 * passes sourceentity and targetentity as custom parameters. On creation the form shows both
 * entities' display names and fills the botpdata combo from ScmcUtil.getRuleList, keeping only
 * enabled rules and preselecting the default one or else the first entry. The value "500" marks a
 * placeholder item meaning no rule is available. On OK the chosen rule id and both entity keys are
 * returned to the parent view, which then closes.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ScmcUtil;

public class PurCQBotpListPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both entity keys are required; without them a message is shown and the combo stays
        // unfilled.
        if (customParams.isEmpty() || !customParams.containsKey("sourceentity") || !customParams.containsKey("targetentity")) {
            this.getView().showMessage("parmam error");
            return;
        }

        String sourceEntity = customParams.get("sourceentity").toString();
        String targetEntity = customParams.get("targetentity").toString();
        this.getModel().setValue("sourceentity", EntityMetadataCache.getDataEntityType(sourceEntity).getDisplayName().getLocaleValue());
        this.getModel().setValue("targetentity", EntityMetadataCache.getDataEntityType(targetEntity).getDisplayName().getLocaleValue());

        ComboEdit ruleCombo = this.getControl("botpdata");
        List<ComboItem> ruleItems = new ArrayList<>();

        ComboItem defaultRuleItem = new ComboItem();
        //选出可用转换规则列表
        List<ConvertRuleElement> ruleList = ScmcUtil.getRuleList(sourceEntity, targetEntity);
        if (!ruleList.isEmpty()) {
            for (ConvertRuleElement convertRuleElement : ruleList) {
                // An enabled default rule goes into the shared defaultRuleItem, whose non-null
                // value later decides the preselection.
                if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
                    defaultRuleItem.setValue(convertRuleElement.getId());
                    defaultRuleItem.setCaption(convertRuleElement.getName());
                    ruleItems.add(defaultRuleItem);
                } else {
                    if (convertRuleElement.isEnabled()) {
                        ComboItem ruleItem = new ComboItem();
                        ruleItem.setValue(convertRuleElement.getId());
                        ruleItem.setCaption(convertRuleElement.getName());
                        ruleItems.add(ruleItem);
                    }
                }
            }
        } else {
            //无可用转换规则时给出提示项
            ComboItem ruleItem = new ComboItem();
            ruleItem.setValue("500");
            ruleItem.setCaption(new LocaleString(ResManager.loadKDString("无可用转换规则。","PurCQBotpListPlugin_0","scm-pur-formplugin",new Object[0])));
            ruleItems.add(ruleItem);
        }
        // This covers a non-empty rule list in which no rule is enabled. For example, two disabled
        // rules leave ruleItems empty, so the "500" placeholder is still added.
        if (ruleItems.isEmpty()) {
            ComboItem ruleItem = new ComboItem();
            ruleItem.setValue("500");
            ruleItem.setCaption(new LocaleString(ResManager.loadKDString("无可用转换规则。","PurCQBotpListPlugin_0","scm-pur-formplugin",new Object[0])));
            ruleItems.add(ruleItem);
        }
        ruleCombo.setComboItems(ruleItems);
        //设置默认选中
        if (defaultRuleItem.getValue() != null) {
            this.getModel().setValue("botpdata", defaultRuleItem.getValue());
        }
        //设置下拉框的默认值
        if (defaultRuleItem.getValue() == null && !ruleItems.isEmpty()) {
            this.getModel().setValue("botpdata", ruleItems.get(0).getValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control) evt.getSource();

        switch (srcCtrl.getKey()) {
            case "btnok":
                Object botpdata = this.getModel().getValue("botpdata");
                // A null selection or the "500" placeholder cancels the click, so no data is
                // returned and the form stays open.
                if (botpdata == null || "500".equals(botpdata)) {
                    this.getView().showMessage(ResManager.loadKDString("无可用转换规则，不能点击确认。","PurCQBotpListPlugin_1","scm-pur-formplugin",new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                Map<String, Object> returnData = new HashMap<>();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String sourceEntity = customParams.get("sourceentity").toString();
                String targetEntity = customParams.get("targetentity").toString();
                // 源单标识
                returnData.put("sourceentity", sourceEntity);
                // 目标单标识
                returnData.put("targetentity", targetEntity);
                returnData.put("botpdata", botpdata);

                // The parent receives the same entity keys it passed in, plus the selected rule id
                // under botpdata.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
        }
    }

}
