/*
 * Pairs a category id with a custom occurrence count in a plain holder.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

public class OccurrenceSettingBean
{
    private long categoryId;
    /**
     * Primitive long with no range check, so it defaults to 0 and accepts negative values.
     */
    private long customNumOfOccurrence;

    public long getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(long categoryId)
    {
        this.categoryId = categoryId;
    }

    public long getCustomNumOfOccurrence()
    {
        return customNumOfOccurrence;
    }

    public void setCustomNumOfOccurrence(long customNumOfOccurrence)
    {
        this.customNumOfOccurrence = customNumOfOccurrence;
    }
}
