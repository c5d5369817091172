/*
 * Restricts the OverrideAuditTemplate view's query to business-override events and applies the
 * request's optional filters. setCriteria chains inner joins from ResBusinessOverride through
 * EventFiles, ResFileAudit, Resource and ManagedComputer, plus CustomGroupMemberRel when a group
 * is chosen. It puts each filter into the ON condition of the join for its table rather than into
 * a separate WHERE clause. It then adds the display columns, passes the query through
 * SecurityComputerQueryProvider, and only then runs the parent's criteria. Other views go straight
 * to the parent, and setSortColumn falls back to newest event first.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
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

public class OverrideTemplateRetriverAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Used only as the class-name prefix in the log message when setCriteria fails.
     */
    private String sourceClass = OverrideTemplateRetriverAction.class.getName();

	@Override
	public void setCriteria(SelectQuery sq, ViewContext vc) {
        // Read before the try so the catch block can name the view in its log entry.
        String viewName = vc.getUniqueId();
        try
        {
        HttpServletRequest request = vc.getRequest();
        Criteria justficationCriteria = null, boundaryTypeCriteria = null, resourceCriteria = null, criteria =null;
        ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Only this view id gets the joins and columns below; any other view skips to
        // super.setCriteria unchanged.
        if (viewName.equals("OverrideAuditTemplate")) {
			String justification = request.getParameter("justificationFilter");
            // A filter counts as unset when it is null, empty or "all"; any other value must parse
            // as a long, or the NumberFormatException reaches the catch and is rethrown.
            if (
                (justification != null) && (!justification.isEmpty()) && (!justification.equals("all"))) {
                Long justificationID = Long.parseLong(justification);
                justficationCriteria = new Criteria(new Column("ResBusinessOverride", "JUSTICATION_ID"), justificationID, QueryConstants.EQUAL);
            }
            // Because this is an inner join, a justification condition in its ON clause drops
            // non-matching override rows just as a WHERE clause would.
            criteria = new Criteria(Column.getColumn("ResBusinessOverride", "FILE_ID"),Column.getColumn("EventFiles", "FILE_ID"), QueryConstants.EQUAL);
            if (justficationCriteria != null) {
                criteria = criteria.and(justficationCriteria);
			}
            sq.addJoin(new Join("ResBusinessOverride", "EventFiles", criteria, Join.INNER_JOIN));
            String eventType = request.getParameter("eventTypeFilter");
            if (
                (eventType != null) && (!eventType.isEmpty()) && (!eventType.equals("all"))) {
                Long eventTypeID = Long.parseLong(eventType);
                List<Long> boundatyTypes = new ArrayList();
                // Maps the event type chosen in the dropdown to boundary types: 0 is web domain, 1
                // is device, 2 is both printer kinds, and any other number falls to the email
                // boundary type.
                if (eventTypeID == 0) {
                    boundatyTypes.add(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
                } else if (eventTypeID == 1) {
                    boundatyTypes.add(DlpFalsePositiveConstants.CB_DEVICE_ID);
                } else if (eventTypeID == 2) {
                    boundatyTypes.add(DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
                    boundatyTypes.add(DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
                } else {
                    boundatyTypes.add(DlpFalsePositiveConstants.CB_EMAIL_ID);
                }
                // The IN list has one or two ids, so eventTypeFilter=2 matches rows whose
                // BOUNDARY_TYPE is either the network or the USB printer id.
                boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundatyTypes.toArray(), QueryConstants.IN);
            }
			String resourceFilter = request.getParameter("resourceFilter");
            if (
                (resourceFilter != null) && (!resourceFilter.isEmpty()) && (!resourceFilter.equals("all"))) {
                Long resourceID = Long.parseLong(resourceFilter);
                resourceCriteria = new Criteria(new Column("ResFileAudit", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            }
            // The criteria variable is reused for each join, so the previous join must already be
            // added before it is overwritten here.
            criteria = new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
            if (boundaryTypeCriteria != null) {
                criteria = criteria.and(boundaryTypeCriteria);
            }
            if (resourceCriteria != null) {
                criteria = criteria.and(resourceCriteria);
			}
            sq.addJoin(new Join("EventFiles", "ResFileAudit", criteria, Join.INNER_JOIN));
            sq.addJoin(new Join("ResFileAudit","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Only computers whose MANAGED_STATUS is exactly 61 survive this join.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61,QueryConstants.EQUAL));
            sq.addJoin(new Join("Resource","ManagedComputer",criteria,Join.INNER_JOIN));
            String cgFilterValue = request.getParameter("customGroupFilter");
            // Unlike the other filters, "all" is matched case-insensitively here, so "ALL" also
            // means no group filter.
            if (
                (cgFilterValue != null) && (!cgFilterValue.isEmpty()) && (!cgFilterValue.equalsIgnoreCase("all"))) {
                Long customGroupId = Long.parseLong(cgFilterValue);
                criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
                // The inner join keeps only resources that are members of the chosen custom group.
                sq.addJoin(new Join("Resource","CustomGroupMemberRel",criteria,  Join.INNER_JOIN));
            }
            sq.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
            sq.addSelectColumn(Column.getColumn("ResFileAudit", "USER", "ResFileAudit.USER"));
            sq.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE", "ResFileAudit.BOUNDARY_TYPE"));
            sq.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME", "ResFileAudit.EVENT_TIME"));
            sq.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE", "ResFileAudit.BOUNDARY_VALUE"));
            // The file name is returned under the alias FILE_PATH, which is the name the view
            // reads.
            sq.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME", "FILE_PATH"));
            // The query returned by the provider replaces sq, and it is this query that
            // super.setCriteria receives below.
            sq = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(sq, DlpConstants.DLP_SUPPORTED_PLATFORM);
        }
    }
    catch(Exception ex)
    {
      // Failures are logged and rethrown, so the parent criteria do not run without the filters
      // and the security scoping.
      SMPLogUtil.getInstance().addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] { sourceClass, viewName },ex);
      // Rethrowing stops the parent criteria from running on a query that lacks the filters and
      // the security scoping.
      throw new RuntimeException(ex);
    }
	// Runs for every view, after the override-specific joins have been added.
	super.setCriteria(sq, vc);
	}

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The parent gets the first chance to set sorting; the branches below only add to what it
        // produced.
        super.setSortColumn(query, viewCtx);
        List<SortColumn> sortCols = query.getSortColumns();
        HttpServletRequest request = viewCtx.getRequest();
        String sortOrder = request.getParameter("_SO");
        String sortColName = request.getParameter("_SB");
        // A custom sort is built only when the parent added nothing and the request carries both a
        // sort order (_SO) and a sort column (_SB).
        if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
            Boolean isAsc = false;
            // Any order value other than "A" sorts descending.
            if (sortOrder.equals("A")) {
                isAsc = true;
            }
            Column sortCol = null;
            // EVENT_TIME is the only sortable column recognised; any other _SB value leaves the
            // query with no sort at all.
            if (sortColName.equals("ResFileAudit.EVENT_TIME")) {
                sortCol = Column.getColumn("ResFileAudit", "EVENT_TIME");
            }
            if (sortCol != null) {
                query.addSortColumn(new SortColumn(sortCol, isAsc));
            }
        } else {
            // Appended after any sort the parent set, so it breaks ties there; when the parent set
            // none and a parameter is missing, newest event first is the only order.
            query.addSortColumn(new SortColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"), false));
        }
    }
}
