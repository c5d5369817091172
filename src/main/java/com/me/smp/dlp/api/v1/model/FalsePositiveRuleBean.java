/*
 * Describes one rule: its ID, name, false positive count, a sub-rule type and whether it is a
 * custom rule. fetchMap copies the ID, name, count and custom flag into a HashMap and leaves
 * subRuleType out.
 */
package com.me.smp.dlp.api.v1.model;

import java.util.HashMap;

public class FalsePositiveRuleBean {
    private Long ruleID;
    private String name;
    private Integer falsePositiveCount;
    private Integer subRuleType;
    /**
     * This flag is a primitive boolean, so it defaults to false and is never null in fetchMap; the
     * boxed fields go into the map as null when unset.
     */
    private boolean isCustomRule;

    /**
     * Under JavaBean naming, isCustomRule and setCustomRule form the property "customRule", the
     * same key that fetchMap uses.
     */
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

    public Integer getFalsePositiveCount() {
        return falsePositiveCount;
    }

    public void setFalsePositiveCount(Integer falsePositiveCount) {
        this.falsePositiveCount = falsePositiveCount;
    }

    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("ruleID", ruleID);
        properties.put("name", name);
        properties.put("falsePositiveCount", falsePositiveCount);
        properties.put("customRule", isCustomRule);
        return properties;
    }

    public Integer getSubRuleType() {
        return subRuleType;
    }

    public void setSubRuleType(Integer subRuleType) {
        this.subRuleType = subRuleType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
