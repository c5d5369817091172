/*
 * Pairs a dictionary word with its numeric id in a plain getter and setter holder.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

public class DictionaryWordSubRuleBean
{
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long dictionaryWordId;
    private String dictionaryWord;

    public long getDictionaryWordId()
    {
        return dictionaryWordId;
    }

    public void setDictionaryWordId(long dictionaryWordId)
    {
        this.dictionaryWordId = dictionaryWordId;
    }

    public String getDictionaryWord()
    {
        return dictionaryWord;
    }

    public void setDictionaryWord(String dictionaryWord)
    {
        this.dictionaryWord = dictionaryWord;
    }
}
