/*
 * Holds a customer's audit and archive settings, bound to and from JSON through Jackson, and
 * flattens them into a property map with fetchAsMap. Fields stay null until set. Defaults are
 * applied only when the map is built, so the getters still return null for anything the JSON left
 * out.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.HashMap;

/**
 * WRAPPER_OBJECT with this type name makes the JSON form {"auditsetting": {...}}. Unknown
 * properties inside the wrapper are ignored when reading.
 */
@JsonTypeName("auditsetting")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditSettingBean
{
    /**
     * Boxed types let an absent JSON field stay null, apart from an explicit false or 0.
     * fetchAsMap relies on that null to pick its defaults.
     */
    private Long customerID;
    private Boolean isAuditReportEnabled;
    private Integer daysToRetailAuditData;
    private Boolean isArchiveEnabled;
    private Integer daysToRetainArchivedFiles;
    private String archivePath;
    private Integer eventDataTimePeriod;
    private Integer delayInterval;

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID)
    {
        this.customerID = customerID;
    }

    public Integer getDaysToRetailAuditData() {
        return daysToRetailAuditData;
    }

    public void setDaysToRetailAuditData(Integer daysToRetailAuditData) {
        this.daysToRetailAuditData = daysToRetailAuditData;
    }

    public Integer getDaysToRetainArchivedFiles() {
        return daysToRetainArchivedFiles;
    }

    public void setDaysToRetainArchivedFiles(Integer daysToRetainArchivedFiles) {
        this.daysToRetainArchivedFiles = daysToRetainArchivedFiles;
    }

    /**
     * Jackson takes the property name isAuditReportEnabled from this getIs prefix, matching the
     * fetchAsMap key.
     */
    public Boolean getIsAuditReportEnabled() {
        return isAuditReportEnabled;
    }

    public void setIsAuditReportEnabled(Boolean auditReportEnabled) {
        isAuditReportEnabled = auditReportEnabled;
    }

    public Boolean getIsArchiveEnabled() {
        return isArchiveEnabled;
    }

    public void setIsArchiveEnabled(Boolean archiveEnabled) {
        isArchiveEnabled = archiveEnabled;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public Integer getEventDataTimePeriod() {
        return eventDataTimePeriod;
    }

    public void setEventDataTimePeriod(Integer eventDataTimePeriod) {
        this.eventDataTimePeriod = eventDataTimePeriod;
    }

    public Integer getDelayInterval() {
        return delayInterval;
    }

    public void setDelayInterval(Integer delayInterval) {
        this.delayInterval = delayInterval;
    }

    /**
     * Builds a new map on each call, with a default for each null field: 0 for the customer, false
     * for both flags, and constants for the retention days and archive path. Two keys are spelled
     * isArchieveEnabled and archievePath, so readers of the map must use those spellings.
     */
    public HashMap<String, Object> fetchAsMap() {
        HashMap<String, Object> propertyMap = new HashMap<>();
        // Resolved first so the eventDataTimePeriod fallback looks up the interval with the same
        // id; a null customer is looked up as 0.
        Long customerId = this.customerID != null ? this.customerID : 0L;
        propertyMap.put("customerID", customerId);
        propertyMap.put("isAuditReportEnabled", this.isAuditReportEnabled != null ? this.isAuditReportEnabled : false);
        propertyMap.put("daysToRetailAuditData", this.daysToRetailAuditData != null ? this.daysToRetailAuditData : AuditSettingConstants.DEFAULT_DAYS_TO_RETAIN);
        propertyMap.put("isArchieveEnabled", this.isArchiveEnabled != null ? this.isArchiveEnabled : false);
        propertyMap.put("daysToRetainArchivedFiles", this.daysToRetainArchivedFiles != null ? this.daysToRetainArchivedFiles : AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);
        propertyMap.put("archievePath", this.archivePath != null ? this.archivePath : AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH);
        // falls back to the customer's adaptive collection interval divided by 3600
        propertyMap.put("eventDataTimePeriod", this.eventDataTimePeriod != null ? this.eventDataTimePeriod.intValue() : EventReportUtil.getInstance().getAdaptiveEventDataCollectionInterval(customerId).intValue() / 3600);
        // Example of the fallback: an interval of 7200 gives 2, and 5400 gives 1 because the
        // division is integer; anything under 3600 gives 0.
        return propertyMap;
    }
}
