/*
 * Reads and writes AuditSetting rows for audit modules, and for the sensitive event notification
 * module also a linked AuditSettingEmail row. getEventAuditSettings maps every customer to the
 * number of days of event data to keep, and uses a default for customers with no stored row.
 * getEventAuditSetting starts from default values for one customer and overwrites them with that
 * customer's stored row if there is one. The map-taking addUpdateAuditSetting unpacks the caller's
 * keys and passes them to the six-argument overload, which updates the existing row for the
 * customer and module or inserts a new one. The read methods log failures and return what they
 * have built so far; the write methods throw them.
 */
package com.me.smp.dlp.core.dataprovider.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCustomGroupingHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAuditDataProvider
{

    private static final String SOURCE_CLASS = "EventAuditDataProvider";
    private static final Logger SM_LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Single instance, created by the first getInstance call.
     */
    private static EventAuditDataProvider eventAuditDataProvider = null;

    private EventAuditDataProvider()
    {
    }

    public static EventAuditDataProvider getInstance()
    {
        if (eventAuditDataProvider == null)
        {
            eventAuditDataProvider = new EventAuditDataProvider();
        }
        return eventAuditDataProvider;
    }

    public Properties getEventAuditSettings()
    {
        final String sourceMethod = "getEventAuditSettings";
        Properties eventAuditProperties = new Properties();
        // The customer list is read outside the try, so a failure here reaches the caller instead
        // of being logged.
        List<Long> customerIdList = new ArrayList<>(Arrays.asList(CustomerInfoUtil.getInstance().getCustomers()));
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL);
            DataObject eventAuditSettingsDO = SyMUtil.getPersistence().get("AuditSetting", criteria);
            if (!eventAuditSettingsDO.isEmpty())
            {
                // Keys and values are put as Long objects rather than strings, so callers must
                // read them with get(Long) and not getProperty.
                Iterator iterator = eventAuditSettingsDO.getRows("AuditSetting");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    if (((boolean) row.get("IS_REPORT_ENABLED")))
                    {
                        // DAYS_TO_MAINTAIN is parsed through toString, so any numeric column type
                        // gives a Long here.
                        eventAuditProperties.put((Long) row.get("CUSTOMER_ID"), Long.parseLong(row.get("DAYS_TO_MAINTAIN").toString()));
                    }
                    else  //if report generation is disabled for customer we store daysToRetain of event audit report data as 1 day
                    {
                        // A customer whose report is disabled still gets an entry, fixed at one
                        // day, so that customer is not given the default later.
                        eventAuditProperties.put((Long) row.get("CUSTOMER_ID"), 1L);
                    }
                }
                // Leaves only customers with no stored row. Example: customers 1, 2 and 3 with
                // rows for 1 and 3 leave only 2, which gets DEFAULT_FILE_DAYS_TO_RETAIN below.
                customerIdList.removeAll(eventAuditProperties.keySet());
            }
            // If no rows match, every customer gets the default. If an exception occurs while rows
            // are read, this loop is skipped and the partial map is returned.
            for (Long customerid : customerIdList)
            {
                eventAuditProperties.put(customerid, AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);
            }
        }
        catch (Exception e)
        {
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]
            {
                SOURCE_CLASS, sourceMethod, e
            });

        }
        return eventAuditProperties;
    }

    public HashMap<String, Object> getEventAuditSetting(Long customerID)
    {
        final String sourceMethod = "getEventAuditSetting";
        // Defaults first, so the caller still gets a full map when no row exists or the query
        // fails.
        HashMap<String, Object> eventAuditBean = new HashMap<String, Object>();
        {
            eventAuditBean.put("customerID", customerID);
            eventAuditBean.put("isReportEnabled", AuditSettingConstants.DEFAULT_REPORT_STATE);
            // auditType is never overwritten from the stored row and stays 1.
            eventAuditBean.put("auditType", 1);
            eventAuditBean.put("unitOfTime", "seconds");
            // The adaptive interval is computed even when a stored row later replaces it.
            eventAuditBean.put("dataCollectionInterval", EventReportUtil.getInstance().getAdaptiveEventDataCollectionInterval(customerID));
            eventAuditBean.put("daysToRetain", AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);

        }
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataObject eventAuditSettingsDO = SyMUtil.getPersistence().get("AuditSetting", criteria);
            if (!eventAuditSettingsDO.isEmpty())
            {
                // Only the first matching row is used.
                Row row = eventAuditSettingsDO.getFirstRow("AuditSetting");
                eventAuditBean.put("customerID", row.get("CUSTOMER_ID"));
                eventAuditBean.put("isReportEnabled", row.get("IS_REPORT_ENABLED"));
                eventAuditBean.put("dataCollectionInterval", row.get("DATA_COLLECTION_INTERVAL"));
                eventAuditBean.put("daysToRetain", row.get("DAYS_TO_MAINTAIN"));
                // The unit is kept as a string, for example "seconds" or "hours" as written by the
                // overload below.
                eventAuditBean.put("unitOfTime", row.get("UNIT_OF_TIME").toString());
            }
        }
        catch (Exception e)
        {
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]
            {
                SOURCE_CLASS, sourceMethod, e
            });
        }
        return eventAuditBean;
    }

    public Long addUpdateAuditSetting(HashMap<String, Object> map) throws Exception
    {
        final String sourceMethod = "addUpdateAuditSetting";
        // Expected keys: customerID (Long), isAuditReportEnabled (Boolean), daysToRetailAuditData
        // (Integer) and eventDataTimePeriod (Integer, may be null).
        Long customerID = (Long) map.get("customerID");
        try
        {
            // A customer id of zero or less writes nothing, and that id is still returned.
            if (customerID > 0L)
            {
                // mailId is passed as null. The overload reads mailId only after the module id
                // matches the sensitive event notification module.
                addUpdateAuditSetting(customerID, (Boolean) map.get("isAuditReportEnabled"), (Integer) map.get("daysToRetailAuditData"), null, (Integer) map.get("eventDataTimePeriod"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID);
            }
        }
        catch (Exception ex)
        {
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]
            {
                SOURCE_CLASS, sourceMethod, ex
            });
            // Logged and then rethrown, so the caller sees the failure as well.
            throw ex;
        }
        return customerID;
    }

    public void addUpdateAuditSetting(Long customerId, Boolean reportStatus, Integer daysToRetain, final String mailId, final Integer dataCollectionInterval, final Integer moduleId) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditSetting"));
        Long allManagedCGID = null;
        // A left join, so the setting row is still found when it has no email row.
        selectQuery.addJoin(new Join("AuditSetting", "AuditSettingEmail", new String[]
        {
            "AUDIT_SETTING_ID"
        }, new String[]
        {
            "AUDIT_SETTING_ID"
        }, Join.LEFT_JOIN));
        // Used as the email row's RESOURCE_ID. If it is null, no email row is written.
        allManagedCGID = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
        Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // Selects all columns, so the DataObject holds both AuditSetting and AuditSettingEmail
        // rows for the update path.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject auditSettingsDO = SyMUtil.getPersistence().get(selectQuery);
        // A row already exists for this customer and module, so it is updated in place.
        if (!auditSettingsDO.isEmpty())
        {
            Row auditSettingRow = auditSettingsDO.getRow("AuditSetting");
            auditSettingRow.set("IS_REPORT_ENABLED", reportStatus);
            auditSettingRow.set("DAYS_TO_MAINTAIN", daysToRetain);
            // With no interval given, the adaptive interval is stored in seconds. A given interval
            // is stored as hours, so 6 means 6 hours.
            if (dataCollectionInterval == null)
            {
                auditSettingRow.set("DATA_COLLECTION_INTERVAL", EventReportUtil.getInstance().getAdaptiveEventDataCollectionInterval(customerId));
                auditSettingRow.set("UNIT_OF_TIME", "seconds");
            }
            else
            {
                auditSettingRow.set("DATA_COLLECTION_INTERVAL", dataCollectionInterval);
                auditSettingRow.set("UNIT_OF_TIME", "hours");
            }
            auditSettingsDO.updateRow(auditSettingRow);
            // An email row is written only for the sensitive event notification module, with a
            // non-empty mail id and a managed group id.
            if (moduleId == AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID && !mailId.isEmpty() && (allManagedCGID != null))
            {
                // The left join may bring back no email row for an existing setting; in that case
                // a new row linked to the existing setting is created here.
                Row auditSettingMailRow = auditSettingsDO.getRow("AuditSettingEmail");
                boolean isNewMailRow = auditSettingMailRow == null;
                if (isNewMailRow)
                {
                    auditSettingMailRow = new Row("AuditSettingEmail");
                    auditSettingMailRow.set("AUDIT_SETTING_ID", auditSettingRow.get("AUDIT_SETTING_ID"));
                }
                auditSettingMailRow.set("RESOURCE_ID", allManagedCGID);
                auditSettingMailRow.set("EMAIL_IDS", mailId);
                auditSettingMailRow.set("MAIL_TEMPLATE", I18N.getMsg("smp.dlp.notification.mailtemplate.DEFAULT_TEMPLATE"));
                if (isNewMailRow)
                {
                    auditSettingsDO.addRow(auditSettingMailRow);
                }
                else
                {
                    auditSettingsDO.updateRow(auditSettingMailRow);
                }
            }
            // Saves the changed setting row and any added or changed email row together.
            SyMUtil.getPersistence().update(auditSettingsDO);
        }
        else
        {
            // No row exists yet for this customer and module, so a new setting row is built, with
            // its email row if needed, and inserted.
            auditSettingsDO = SyMUtil.getPersistence().constructDataObject();
            Row auditSettingRow = new Row("AuditSetting");
            auditSettingRow.set("CUSTOMER_ID", customerId);
            auditSettingRow.set("MODULE_ID", moduleId);
            auditSettingRow.set("IS_REPORT_ENABLED", reportStatus);
            auditSettingRow.set("DAYS_TO_MAINTAIN", daysToRetain);
            if (dataCollectionInterval == null)
            {
                auditSettingRow.set("DATA_COLLECTION_INTERVAL", EventReportUtil.getInstance().getAdaptiveEventDataCollectionInterval(customerId));
                auditSettingRow.set("UNIT_OF_TIME", "seconds");
            }
            else
            {
                auditSettingRow.set("DATA_COLLECTION_INTERVAL", dataCollectionInterval);
                auditSettingRow.set("UNIT_OF_TIME", "hours");
            }
            auditSettingsDO.addRow(auditSettingRow);
            if (moduleId == AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID && !mailId.isEmpty() && (allManagedCGID != null))
            {
                Row auditSettingMailRow = new Row("AuditSettingEmail");
                // Copies the key from the new setting row so the email row links to it within the
                // same add.
                auditSettingMailRow.set("AUDIT_SETTING_ID", auditSettingRow.get("AUDIT_SETTING_ID"));
                auditSettingMailRow.set("RESOURCE_ID", allManagedCGID);
                auditSettingMailRow.set("EMAIL_IDS", mailId);
                auditSettingMailRow.set("MAIL_TEMPLATE", I18N.getMsg("smp.dlp.notification.mailtemplate.DEFAULT_TEMPLATE"));
                auditSettingsDO.addRow(auditSettingMailRow);
            }
            // Inserts the setting row and any email row in one add call.
            SyMUtil.getPersistence().add(auditSettingsDO);
        }
    }
}
