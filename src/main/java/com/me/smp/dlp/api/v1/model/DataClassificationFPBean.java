/*
 * Holds one classification rule's id, name, false-positive count and custom-rule flag; fetchMap
 * copies them into a new map.
 */
package com.me.smp.dlp.api.v1.model;

import java.util.HashMap;

public class DataClassificationFPBean {
    private Long ruleID;
    private String ruleName;
    private Integer falsePositiveCount;
    private boolean isCustomRule;

    public boolean isCustomRule() {
        return isCustomRule;
    }

    public void setCustomRule(boolean customRule) {
        isCustomRule = customRule;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public void setRuleID(Long ruleID) {
        this.ruleID = ruleID;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Integer getFalsePositiveCount() {
        return falsePositiveCount;
    }

    public void setFalsePositiveCount(Integer falsePositiveCount) {
        this.falsePositiveCount = falsePositiveCount;
    }

    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("RuleID", this.ruleID);
        propertyMap.put("RuleName", this.ruleName);
        propertyMap.put("FalsePositiveCount", this.falsePositiveCount);
        // The primitive flag is autoboxed to Boolean, so unlike the other three entries it is
        // never null. Its key is customRule, without the is prefix.
        propertyMap.put("customRule", this.isCustomRule);
        return propertyMap;
    }

}
