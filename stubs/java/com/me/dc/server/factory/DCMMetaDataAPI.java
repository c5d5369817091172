// Stand-in of the host server framework: device-control device instances (host table DCMDeviceInstance) as a derived table "dcmTable".
package com.me.dc.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.util.HostTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCMMetaDataAPI {

    private static final Logger LOGGER = Logger.getLogger(DCMMetaDataAPI.class.getName());
    private static final String DEVICE_TABLE = "DCMDeviceInstance";
    private static DCMMetaDataAPI dcmMetaDataAPI = null;

    private DCMMetaDataAPI() {
    }

    public static DCMMetaDataAPI getInstance() {
        if (dcmMetaDataAPI == null) {
            dcmMetaDataAPI = new DCMMetaDataAPI();
        }
        return dcmMetaDataAPI;
    }

    /** Table and column names of the device instances, by the keys the callers read. */
    public HashMap getDCMTableColumn() {
        HashMap<String, Object> columns = new HashMap<>();
        columns.put("deviceInstanceTable", DEVICE_TABLE);
        columns.put("deviceInstanceID", "INSTANCE_ID");
        columns.put("deviceInstancePath", "INSTANCE_PATH");
        columns.put("parentDeviceInstanceID", "PARENT_INSTANCE_ID");
        columns.put("deviceTypeID", "TYPE_ID");
        columns.put("deviceInstanceDetailsTypeID", "DETAILS_TYPE_ID");
        columns.put("deviceInstanceCustomerID", "CUSTOMER_ID");
        return columns;
    }

    /** All device instances as the derived table "dcmTable". */
    public DerivedTable getDCMTable() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(DEVICE_TABLE));
        for (String column : new String[]{"INSTANCE_ID", "INSTANCE_PATH", "PARENT_INSTANCE_ID", "TYPE_ID", "DETAILS_TYPE_ID", "CUSTOMER_ID"}) {
            query.addSelectColumn(Column.getColumn(DEVICE_TABLE, column));
        }
        return new DerivedTable("dcmTable", query);
    }

    /** Ids of the customer's device instances whose path is one of the values (case-insensitive). */
    public List<Long> getDeviceInstanceIDs(List<String> devicePaths, Long customerID) {
        List<Long> ids = new ArrayList<>();
        for (String path : devicePaths) {
            try {
                Object id = HostTableUtil.value("SELECT \"INSTANCE_ID\" FROM \"DCMDEVICEINSTANCE\" WHERE UPPER(\"INSTANCE_PATH\") = UPPER(?) AND \"CUSTOMER_ID\" = ?", path, customerID);
                if (id != null) {
                    ids.add(HostTableUtil.toLong(id));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Device instance could not be read", e);
            }
        }
        return ids;
    }

    public SelectQuery verifyAndAddNetworkDevicesOrderByClause(SelectQuery selectQuery) {
        return addDefaultSort(selectQuery);
    }

    public SelectQuery verifyAndAddNetworkUsbPrintersOrderByClause(SelectQuery selectQuery) {
        return addDefaultSort(selectQuery);
    }

    /** Sorts by device path when the view has no sort of its own. */
    private SelectQuery addDefaultSort(SelectQuery selectQuery) {
        try {
            List sortColumns = selectQuery.getSortColumns();
            if (sortColumns == null || sortColumns.isEmpty()) {
                selectQuery.addSortColumn(new SortColumn("dcmTable", "INSTANCE_PATH", true));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Sort column could not be added", e);
        }
        return selectQuery;
    }
}
