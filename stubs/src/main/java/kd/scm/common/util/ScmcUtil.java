// Stand-in for the maker's shared library: conversion rules and push payload helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.metadata.form.FormMetadata;

public class ScmcUtil {
    public static List<ConvertRuleElement> getRuleList(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        FormMetadata meta = FormMetadata.load(sourceEntity);
        if (meta != null) {
            for (Map<String, Object> rule : meta.getRules()) {
                if (targetEntity.equals(rule.get("target"))) {
                    rules.add(new ConvertRuleElement(rule));
                }
            }
        }
        return rules;
    }

    public static void putSplitStrategyMap(Map<String, Object> billInfoMap) {
        billInfoMap.put("splitStrategy", ParamUtil.getParam("eae607fb000143ac", "splitstrategy"));
    }
}
