// Stand-in of the host server framework: a configuration type's hook that turns its details into config-data rows.
package com.me.dc.configuration.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

public interface Configuration {

    /** Takes one entry of the collection's configDetails.details list. */
    void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException;

    /** Adds the type's rows to configDO, which holds the stored ConfigData row. */
    DataObject getDataObject(Configuration[] configArray, DataObject configDO) throws SyMException, DataAccessException;

    /** Reads the details back from a DataObject holding the collection's CfgDataToCollection row. */
    ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException;
}
