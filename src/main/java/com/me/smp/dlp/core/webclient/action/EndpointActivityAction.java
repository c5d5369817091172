/*
 * Builds the file-audit query for three views from request filters, then hands it to the parent
 * retriever. The event-type and event-status filters become BOUNDARY_TYPE and EVENT_TYPE
 * conditions, and these go into the join condition between ResFileAudit and EventFiles. A custom
 * group adds its own join, while the resource, justification and managed-status tests go into the
 * query's criteria. A derived table of EventRules, together with the data rule, category and class
 * chain, supplies rule and class columns, and SecurityComputerQueryProvider reworks the query
 * last.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EndpointActivityAction extends DCViewRetrieverAction {

    private final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Used with viewName to tag the failure log written in the catch block.
     */
    private String SOURCE_CLASS = EndpointActivityAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            // These four start null and are set only by filters that match. Null ones are skipped
            // when the join condition and criteria are assembled below.
            Criteria criteria = null;
            Criteria joinCriteria = null;
            Criteria actionCriteria = null;
            Criteria boundaryTypeCriteria = null;
            
            String customGroup = request.getParameter("customGroupFilter");
            String resourceID =  viewCtx.getRequest().getParameter("resourceId");
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // For any other view name, nothing is added here and the query reaches the parent as
            // it came in.
            if(viewName.equals("EndpointActivityReport") || viewName.equals("SensitiveEventsView") || viewName.equals("SensitiveFileAudit")){
                String eventTypeFilter = request.getParameter("eventTypeFilter");
                // A missing, empty or "all" value adds no event-type condition, except for
                // SensitiveFileAudit. That view then gets a default BOUNDARY_TYPE test against
                // CB_EMAIL_ID under comparator code 1.
                if (eventTypeFilter != null && !eventTypeFilter.isEmpty() && !eventTypeFilter.equals("all")) {
                    Long eventTypeID = Long.parseLong(eventTypeFilter);
                    // Each event type id maps to one or more boundary constants. For example, id 2
                    // adds both CB_NET_PRINTER_ID and CB_USB_PRINTER_ID, and both go into one
                    // array condition. Any other id leaves the list empty, and that empty array is
                    // still used.
                    List<Long> boundaryTypes = new ArrayList<>();
                    if (eventTypeID == 0L) {//Web
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
                    } else if (eventTypeID == 1L) {//Device
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_DEVICE_ID);
                    } else if (eventTypeID == 2L) {//Printer
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
                    } else if (eventTypeID == 4L) {//App
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
                    } else if (eventTypeID == 3L) {//Email
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_EMAIL_ID);
                    }
                    boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypes.toArray(), 8);
                } else {
                    if(viewName.equals("SensitiveFileAudit")){
                        boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), DlpFalsePositiveConstants.CB_EMAIL_ID, 1);
                    }
                }

                String eventStatus = request.getParameter("eventStatusFilter");
                // Each status id selects one EVENT_TYPE value. FP_OVERRIDE_ACTION and
                // BUSINESS_OVERRIDE_ACTION both select OVERRIDE_SELF; they differ only in the
                // JUSTICATION_VALUE test against null, which uses code 0 for the first and code 1
                // for the second.
                if (eventStatus != null && !eventStatus.isEmpty() && !eventStatus.equals("all")) {
                    Long eventStatusID = Long.parseLong(eventStatus);
                    if (eventStatusID == DlpFalsePositiveConstants.ALLOWED_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, 0);
                    } else if (eventStatusID == DlpFalsePositiveConstants.BLOCKED_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.BLOCKED, 0);
                    } else if (eventStatusID == DlpFalsePositiveConstants.REPORT_FP_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.REPORT_FP, 0);
                    } else if (eventStatusID == DlpFalsePositiveConstants.FP_OVERRIDE_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.OVERRIDE_SELF, 0);
                        // This assigns criteria directly rather than through addAndCriteria. It
                        // must therefore run before the resource and managed-status conditions,
                        // which are later ANDed onto it.
                        criteria = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), null, 0);
                    } else if (eventStatusID == DlpFalsePositiveConstants.BUSINESS_OVERRIDE_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.OVERRIDE_SELF, 0);
                        criteria = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), null, 1);
                    }
                } else {
                    if(viewName.equals("SensitiveFileAudit")){
                        // With no status filter, SensitiveFileAudit is limited to the ALLOWED and
                        // OVERRIDE_SELF event types, passed together as an array under code 8.
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED,DlpFalsePositiveConstants.OVERRIDE_SELF}, 8);
                    }
                    
                }

                // A custom group filter takes precedence: when both it and resourceId are sent,
                // only the group is applied.
                if (customGroup != null && !customGroup.isEmpty() && !customGroup.equals("all")) {
                    Long cgID = Long.parseLong(customGroup);
                    // The group test is carried in the join itself. It pairs Resource.RESOURCE_ID
                    // with member rows and requires GROUP_RESOURCE_ID to equal the parsed group
                    // ID.
                    joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0);
                    joinCriteria = joinCriteria.and(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0));
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", joinCriteria, 2));
                } else {
                    // resourceId is parsed only to check that it is above zero, and the raw string
                    // is what goes into the criteria. So "0" or a negative value adds no resource
                    // filter, and a non-numeric value throws.
                    if(resourceID!=null && Long.parseLong(resourceID)>0){
                        criteria = addAndCriteria(criteria, new Criteria(new Column("Resource", "RESOURCE_ID"), resourceID, 0));
                    }
                }

                // joinCriteria is reassigned here; the group join already holds its own condition.
                // This new value starts the ResFileAudit-to-EventFiles condition, and the boundary
                // and action filters are ANDed onto it, so they act in this join rather than in
                // the query's criteria.
                joinCriteria = new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), Column.getColumn("EventFiles", "FILE_AUDIT_ID"), 0);
                if (boundaryTypeCriteria != null) {
                    joinCriteria = joinCriteria.and(boundaryTypeCriteria);
                }
                if (actionCriteria != null) {
                    joinCriteria = joinCriteria.and(actionCriteria);
                }
                selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", joinCriteria, 2));
                selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
                selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, 1));
                // The derived table holds only EventRules rows whose PRIORITY passes the test
                // against 1. Its FILE_ID links it to EventFiles, and its DATARULE_ID links it to
                // DataRules, so rule data comes only from that subset.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EventRules"));
                subQuery.setCriteria(new Criteria(Column.getColumn("EventRules", "PRIORITY"), 1, 0));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "FILE_ID"));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "DATARULE_ID"));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
                DerivedTable derivedTable = new DerivedTable("DerivedTable", subQuery);
                selectQuery.addJoin(new Join(Table.getTable("EventFiles"), derivedTable, new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
                selectQuery.addJoin(new Join(derivedTable, Table.getTable("DataRules"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
                // From DataRules the joins walk the category and class relation tables, so that
                // DATACLASS_NAME can be selected below.
                selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
                selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 1));
                selectQuery.addJoin(new Join("DataCategory", "DataCategoryToClassRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 1));
                selectQuery.addJoin(new Join("DataCategoryToClassRel", "DataClass", new String[]{"DATACLASS_ID"}, new String[]{"DATACLASS_ID"}, 1));

                selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
                selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
                selectQuery.addSelectColumn(Column.getColumn("DataClass", "DATACLASS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
                // Derived-table columns are built with the table's alias, because that alias is
                // the name the subquery has in the outer query.
                selectQuery.addSelectColumn(new Column(derivedTable.getTableAlias(), "SOURCE_TYPE"));
                // Source value is selected as CHAR data
                Column sourceValueColumn = new Column(derivedTable.getTableAlias(), "SOURCE_VALUE");
                sourceValueColumn.setDataType("CHAR");
                selectQuery.addSelectColumn(sourceValueColumn);
                
                selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME", "FILE_PATH"));

                // The managed-status test is ANDed on last. For example, resource 5 with the FP
                // override filter yields justification AND resource AND status.
                criteria = addAndCriteria(criteria, new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, 0));
                if (criteria !=null) {
                    selectQuery.setCriteria(criteria);
                }
                // The provider's returned query replaces the local reference, and that returned
                // query is the one passed to super.setCriteria.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
            }            
        } catch (Exception ex) {
            // Any failure, including a non-numeric filter value that Long.parseLong rejects, is
            // logged and rethrown, so the parent setCriteria does not run without the filters.
            SMPLogUtil.getInstance().addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[]{SOURCE_CLASS,viewName}, ex);
            throw new RuntimeException(ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * ANDs two criteria, treating a null base as nothing yet. For example, (null, B) returns B and
     * (A, B) returns A.and(B). Both callers pass a newly built, non-null addCriteria.
     */
    private Criteria addAndCriteria(Criteria baseCriteria, Criteria addCriteria) {
        if (baseCriteria != null) {
            baseCriteria = baseCriteria.and(addCriteria);
        } else {
            baseCriteria = addCriteria;
        }
        return baseCriteria;
    }
}
