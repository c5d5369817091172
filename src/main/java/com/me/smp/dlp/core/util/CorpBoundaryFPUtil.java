/*
 * Reads and updates false-positive records for corporate-boundary file events, and adds values to
 * a corporate boundary. The read queries start from ResFPCorporateBoundary and reach ResFileAudit
 * through EventFiles, then filter by customer and, optionally, by custom group; callers add their
 * own select columns, grouping and criteria to the shared base query. The update methods write
 * OVERRIDE_TYPE, LAST_UPDATED_TIME and HANDLED_BY on the matched ResFPCorporateBoundary rows.
 * Email boundary values are stored as one string of domains joined by ", ", so both the per-domain
 * counts and updateEmailDomainFP split that string. updateEmailDomainFP either marks a whole event
 * or rewrites its domain list.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.CorpBoundaryService;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless apart from the logger and class name, so one shared instance serves every caller.
 */
public class CorpBoundaryFPUtil {
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    private static CorpBoundaryFPUtil corpBoundaryFPUtil;
    /**
     * Used only to name the class in log messages.
     */
    private String sourceClass = getClass().getName();

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static CorpBoundaryFPUtil getInstance(){
        if(corpBoundaryFPUtil == null){
            corpBoundaryFPUtil = new CorpBoundaryFPUtil();
        }
        return corpBoundaryFPUtil;
    }

    /**
     * Builds the base false-positive query without select columns: the FalsePositiveUtil criteria
     * ANDed with the customer filter on Resource. Callers read this criteria back with getCriteria
     * and wrap it, so the customer filter must stay inside what setCriteria receives here.
     */
    public SelectQuery getCorpBoundFPSelectQuery(Long customGroupID, Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
        Criteria joinCriteria = new Criteria(new Column("ResFPCorporateBoundary","FILE_ID"),
                new Column("EventFiles","FILE_ID"),0);
        query.addJoin(new Join("ResFPCorporateBoundary","EventFiles",joinCriteria,2));
        joinCriteria=new Criteria(new Column("EventFiles","FILE_AUDIT_ID"),
                new Column("ResFileAudit","FILE_AUDIT_ID"),0);
        query.addJoin(new Join("EventFiles", "ResFileAudit",joinCriteria,2));
        joinCriteria=new Criteria(new Column("ResFileAudit","RESOURCE_ID"),
                new Column("Resource","RESOURCE_ID"),0);
        query.addJoin(new Join("ResFileAudit", "Resource",joinCriteria,2));
        Criteria criteria= FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPCorporateBoundary");
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        // With a null group there is no group join or filter, so the query covers every resource
        // of the customer.
        if (customGroupID != null) {
            joinCriteria = new Criteria(new Column("ResFileAudit", "RESOURCE_ID"),
                    new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0);
            query.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", joinCriteria, 2));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        }

        query.setCriteria(criteria);
        return query;
    }

    /**
     * Returns boundary value to number of file audits for one boundary type and override status.
     * Query or SQL failures are logged and swallowed, so the caller gets an empty map, or the
     * entries added before the failure, rather than an exception.
     */
    public Map<String, Integer> getCorpBoundaryValuesforType(Long customGroupID, Long boundaryType, Long approvalStatus, Long customerID) {
        Map<String, Integer> boundaryMap = new HashMap<>();
        SelectQuery query = getCorpBoundFPSelectQuery(customGroupID, customerID);
        Criteria c1 = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), boundaryType, 0);
        Criteria c2 = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), approvalStatus, 0);
        Criteria criteria = query.getCriteria();
        // The type and status filters are ANDed in front of the base customer, group and
        // false-positive criteria, not in place of them.
        query.setCriteria(c1.and(c2.and(criteria)));

        Column boundaryValue = Column.getColumn("ResFileAudit", "BOUNDARY_VALUE");
        List<Column> groupBy = new ArrayList<>();
        query.addSelectColumn(boundaryValue);
        groupBy.add(boundaryValue);

        // Column 1 of each result row is the boundary value and column 2 is this count, which is
        // what the getValue(1) and getValue(2) reads below rely on.
        query.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count());
        GroupByClause groupByClause = new GroupByClause(groupBy);
        query.setGroupByClause(groupByClause);

        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(query, conn)){
            String[] emailDomains;
            // Objects.equals lets a null boundaryType fall through to the plain branch instead of
            // throwing.
            if (Objects.equals(boundaryType, DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                // email boundary values hold several domains; count each domain separately
                while (dataSet.next()) {
                    // Example: grouped rows "a.com, b.com" with count 3 and "a.com" with count 2
                    // give a.com 5 and b.com 3. The split needs exactly a comma followed by one
                    // space.
                    emailDomains = ((String) dataSet.getValue(1)).split(", ");
                    for (String emailDomain : emailDomains) {
                        if (boundaryMap.containsKey(emailDomain)) {
                            boundaryMap.put(emailDomain, (Integer) dataSet.getValue(2) + boundaryMap.get(emailDomain));
                        } else {
                            boundaryMap.put(emailDomain, (Integer) dataSet.getValue(2));
                        }
                    }
                }
            } else {
                while (dataSet.next()) {
                    // Rows are grouped by value, so each key arrives once and put never overwrites
                    // an earlier count.
                    boundaryMap.put((String) dataSet.getValue(1), (Integer) dataSet.getValue(2));
                }
            }
        } catch (QueryConstructionException | SQLException e) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundaryValuesforType ::", e);
        }
        return boundaryMap;
    }

    /**
     * Returns boundary type to false-positive count for the customer and optional group. The
     * TreeMap keeps types in ascending order. Unlike getCorpBoundaryValuesforType, this method
     * logs a failure and then rethrows it.
     */
    public Map<Long,Integer> getCorpBoundaryFalsePositive(Long customGroupID ,Long customerID) throws QueryConstructionException, SQLException {
        Map<Long,Integer> fPCountByGroup=new TreeMap<>();
        SelectQuery falsePositiveSelect=getCorpBoundFPSelectQuery(customGroupID,customerID);

        Column distinctValue= Column.getColumn("ResFileAudit","BOUNDARY_TYPE");
        List<Column> groupBy=new ArrayList<>();
        falsePositiveSelect.addSelectColumn(distinctValue);
        groupBy.add(distinctValue);

        Column column=Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
        falsePositiveSelect.addSelectColumn(column);
        column.setColumnAlias("COUNT");
        GroupByClause groupByClause=new GroupByClause(groupBy);
        falsePositiveSelect.setGroupByClause(groupByClause);
        RelationalAPI relapi= RelationalAPI.getInstance();
        try(Connection conn=relapi.getConnection();DataSet dataSet=relapi.executeQuery(falsePositiveSelect,conn)) {
            while (dataSet.next()) {
                // Column 1 is the grouped BOUNDARY_TYPE and column 2 is the audit count.
                fPCountByGroup.put((Long) dataSet.getValue(1), (Integer) dataSet.getValue(2));
            }
        } catch (QueryConstructionException | SQLException exception) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundaryFalsePositive ::", exception);
            throw exception;
        }
        return  fPCountByGroup;
    }

    /**
     * Counts false-positive corporate-boundary rows for the members of one group. The query starts
     * from CustomGroupMemberRel and carries both the group filter and the override-type filter in
     * join criteria rather than in a WHERE criteria.
     */
    public Integer getCorpBoundFPCount(Long customGroupID) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Integer fPCBcount = 0;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        Criteria joinCriteria = (new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"), customGroupID, 0)).
                and(new Criteria(Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), Column.getColumn("ResFileAudit", "RESOURCE_ID"), 0));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "ResFileAudit", joinCriteria, 2));
        selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
        // Only ResFPCorporateBoundary rows whose OVERRIDE_TYPE matches FALSE_POSITIVE_CRITERIA
        // take part in this join.
        joinCriteria=(new Criteria(Column.getColumn("ResFPCorporateBoundary","OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8))
                .and(new Criteria(Column.getColumn("EventFiles", "FILE_ID"), Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), 0));
        selectQuery.addJoin(new Join("EventFiles", "ResFPCorporateBoundary", joinCriteria, 2));
        Column countColumn=Column.getColumn("ResFileAudit", "RESOURCE_ID").count();
        selectQuery.addSelectColumn(countColumn);
        // The query has no grouping, so it yields a single count row. The loop keeps the last
        // value read and leaves 0 if no row comes back.
        try(Connection conn=relapi.getConnection();DataSet dataSet=relapi.executeQuery(selectQuery,conn)){
            while (dataSet.next()) {
                fPCBcount = (Integer) dataSet.getValue(1);
            }
        } catch (QueryConstructionException | SQLException exception) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundFPCount : FPCB Count : ", exception);
            throw exception;
        }
        // Any count not above zero is reported as 0.
        return fPCBcount > 0 ? fPCBcount : 0;
    }
    /**
     * Adds values to an existing boundary according to its type. Each branch turns the values into
     * IDs, drops IDs the boundary already holds through removeRedundantBoundary, and then adds
     * relations for the rest. boundaryType must be non-null because equals is called on it; a type
     * that matches no constant changes nothing.
     */
    public void updateCorpBoundary(Long boundaryID, Long boundaryType, List<String> boundaryValues, Long customerID) throws Exception {

        if (boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
            // addDLPWebDomain is given the raw domain strings and the customer and returns the IDs
            // that the relations are built from.
            List<Long> dlpWebDomainsIDs = CorpBoundaryUtil.getInstance().addDLPWebDomain(boundaryValues, customerID);
            dlpWebDomainsIDs = CorpBoundaryService.getInstance().removeRedundantBoundary(boundaryType, dlpWebDomainsIDs, boundaryID);
            CorpBoundaryUtil.getInstance().addWebDomainRel(boundaryID, dlpWebDomainsIDs);
        }

        if (boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID) || boundaryType.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
            // Device and USB printer values are resolved to device instance IDs through the DCM
            // metadata API rather than added as new records.
            List<Long> deviceIDList = DCMApiFactoryProvider.getDCMMetaDataApi().getDeviceInstanceIDs(boundaryValues,customerID);
            // Any value that has no device instance ID makes the sizes differ and the whole update
            // fails before any device relation is added. Values already in the boundary are
            // dropped after this check.
            if (deviceIDList.size() != boundaryValues.size()) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "The requested Instance detail is not updated in server, please try again after some time");
            }
            deviceIDList = CorpBoundaryService.getInstance().removeRedundantBoundary(boundaryType,deviceIDList,boundaryID);
            CorpBoundaryUtil.getInstance().addDeviceRel(boundaryID, deviceIDList);
        }

        if (boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
            // Network printers follow the same pattern as web domains: resolve to IDs, filter out
            // existing ones, then add relations.
            List<Long> networkPrinters = CorpBoundaryUtil.getInstance().addDLPNetworkPrinter(boundaryValues, customerID);
            networkPrinters=CorpBoundaryService.getInstance().removeRedundantBoundary(boundaryType,networkPrinters,boundaryID);
            CorpBoundaryUtil.getInstance().addNetworkPrinterRel(boundaryID, networkPrinters);
        }

        if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
            // Email domains are resolved to IDs and related to the boundary in the same way.
            List<Long> emailDomainsIDs = CorpBoundaryUtil.getInstance().addDLPEmailDomain(boundaryValues, customerID);
            emailDomainsIDs=CorpBoundaryService.getInstance().removeRedundantBoundary(boundaryType,emailDomainsIDs,boundaryID);
            CorpBoundaryUtil.getInstance().addEmailDomainRel(boundaryID, emailDomainsIDs);
        }

    }

    /**
     * Bulk-updates false-positive rows through joins to EventFiles, ResFileAudit and
     * CustomGroupMemberRel. The group, resource and boundary-value filters are each optional and
     * ANDed onto the FalsePositiveUtil criteria only when supplied.
     */
    public void updateCorpBoundaryFP(Long customGroupID, Long[] resourceIDs, Long userId, List<String> boundaryValues, Long actionType) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("ResFPCorporateBoundary");
        query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        query.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
        query.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
        Criteria criteria = FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPCorporateBoundary");

        if (customGroupID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        }
        // A null or empty resource array adds no resource filter, so every member resource stays
        // in scope.
        if (resourceIDs != null && resourceIDs.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceIDs, 8));
        }
        if (boundaryValues != null) {
            // Matches whole BOUNDARY_VALUE strings, so it does not pick out single domains inside
            // a joined email list; updateEmailDomainFP handles that case.
            criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), boundaryValues.toArray(), 8));
        }
        query.setCriteria(criteria);
        query.setUpdateColumn("OVERRIDE_TYPE", actionType);
        // The timestamp is epoch milliseconds taken when the query is built.
        query.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        query.setUpdateColumn("HANDLED_BY", userId);
        SyMUtil.getPersistence().update(query);
    }
    // updates the false positive status for the given email domains
    public void updateEmailDomainFP(Long customGroupID, Long userId, List<String> emailDomainsList, Long actionType) throws Exception {
        // Stays null until the first domain is seen; each later domain is ORed onto it.
        Criteria likeCriteria = null;
        List<Long> tunableIDs = new ArrayList<>();
        Map<Long,String> map = new HashMap<>();
        //selecting all false positive files resources for the given criteria
        SelectQuery query =new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));

        Criteria joinCriteria  = new Criteria(Column.getColumn("ResFPCorporateBoundary","OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA,8)
                .and(Column.getColumn("ResFPCorporateBoundary","FILE_ID"),Column.getColumn("EventFiles","FILE_ID"),0);
        query.addJoin(new Join("ResFPCorporateBoundary","EventFiles",joinCriteria,2));
        query.addJoin(new Join("EventFiles", "ResFileAudit",new String[] {"FILE_AUDIT_ID"},new String[] {"FILE_AUDIT_ID"},2));

        // customGroupID goes into the join criteria here with no null check, so this method
        // expects a group.
        joinCriteria= new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupID,0).
                and(Column.getColumn("ResFileAudit", "RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0);
        query.addJoin(new Join("ResFileAudit","CustomGroupMemberRel",joinCriteria,2));

        // adding the search criteria for the selected email domains
        for (String emailDomain : emailDomainsList) {
            if (likeCriteria == null) {
                // The asterisks let a domain match anywhere inside a joined list. A longer domain
                // that contains it, such as xa.com for a.com, also matches, but the exact
                // removeAll below leaves that row's list unchanged, so it is rewritten with its
                // own value.
                likeCriteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), "*" + emailDomain + "*", 2);
            } else {
                likeCriteria = likeCriteria.or(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), "*" + emailDomain + "*", 2));
            }
        }
        query.setCriteria(likeCriteria);
        // All ResFileAudit columns are selected so the returned rows carry both FILE_AUDIT_ID and
        // BOUNDARY_VALUE.
        query.addSelectColumn(Column.getColumn("ResFileAudit", "*"));

        DataObject dataObject = SyMUtil.getPersistence().get(query);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> itr = dataObject.getRows("ResFileAudit");
            while (itr.hasNext()) {
                Row row = itr.next();
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size
                // and removeAll on it would throw once it had to remove an element.
                List<String> rowEmailDomains = new ArrayList<>(Arrays.asList(((String) row.get("BOUNDARY_VALUE")).split(", ")));

                // removing all email domains
                rowEmailDomains.removeAll(emailDomainsList);
                // if no more email domains, then mark that as tunable. Or modify the event.
                if (rowEmailDomains.isEmpty()) {
                    // Example: with domains [a.com, b.com], the row "a.com, b.com" empties and its
                    // audit ID is collected here; with [a.com] it keeps "b.com" and is rewritten
                    // instead.
                    tunableIDs.add((Long) row.get("FILE_AUDIT_ID"));
                } else {
                    map.put((Long) row.get("FILE_AUDIT_ID"), String.join(", ", rowEmailDomains));
                }
            }
        }

        // tunable events
        if (!tunableIDs.isEmpty()) {
            // Calls the list overload, which updates the override status for these audit IDs
            // without the group or false-positive filters.
            updateCorpBoundaryFP(tunableIDs, userId, actionType);
        }

        // modified events with remaining email domains
        if (!map.isEmpty()) {
            // The audit rows are reloaded by ID, each gets its remaining domains joined back with
            // ", ", and the whole DataObject is saved with one update call.
            dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("ResFileAudit", "FILE_AUDIT_ID", new ArrayList<>(map.keySet()).toArray());
            Iterator<Row> itr = dataObject.getRows("ResFileAudit");
            while (itr.hasNext()) {
                Row row = itr.next();
                // The map keys are the Long FILE_AUDIT_ID values taken from the same column, so
                // the lookup finds the joined string that was built for the row.
                row.set("BOUNDARY_VALUE", map.get(row.get("FILE_AUDIT_ID")));
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    // updating only override type for the list of resfileaudit ID
    // can directly update false positive files without selecting
    public void updateCorpBoundaryFP(List<Long> resfileAuditIDs, Long userId, Long actionType) throws Exception {
        // Every ResFPCorporateBoundary row whose event links to one of the given audit IDs gets
        // the new status, user and time. The ID filter sits in the join criteria to ResFileAudit.
        UpdateQuery query = new UpdateQueryImpl("ResFPCorporateBoundary");
        query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        Criteria joinCriteria = new Criteria(Column.getColumn("ResFileAudit","FILE_AUDIT_ID"),resfileAuditIDs.toArray(),8).
                and(Column.getColumn("EventFiles","FILE_AUDIT_ID"),Column.getColumn("ResFileAudit","FILE_AUDIT_ID"),0);
        query.addJoin(new Join("EventFiles","ResFileAudit",joinCriteria,2));
        query.setUpdateColumn("OVERRIDE_TYPE", actionType);
        query.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        query.setUpdateColumn("HANDLED_BY", userId);
        SyMUtil.getPersistence().update(query);
    }
}
