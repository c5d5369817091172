/*
 * Holds two independent string lists for a regex sub-rule. The test reads them back under the keys
 * regexValueList and dictionaryWordList, for example EMP-[0-9]{6} with the word employee, so these
 * getter names set the JSON keys.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.List;

/**
 * Regex sub-rule: the regular expressions and the dictionary words that go with them.
 */
public class RegexSubRuleBean
{
    private List<String> regexValueList;
    private List<String> dictionaryWordList;

    public List<String> getRegexValueList()
    {
        return regexValueList;
    }

    public void setRegexValueList(List<String> regexValueList)
    {
        this.regexValueList = regexValueList;
    }

    public List<String> getDictionaryWordList()
    {
        return dictionaryWordList;
    }

    public void setDictionaryWordList(List<String> dictionaryWordList)
    {
        this.dictionaryWordList = dictionaryWordList;
    }
}
