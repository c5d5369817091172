/*
 * Reads, saves and deletes leak prevention policies, keeping each policy's JSON file in step with
 * its LeakPrevention row through DlpCollnFileHandling. Reads map the row's action columns to API
 * key names. Each write changes the database first and then regenerates or deletes the JSON for
 * that policy and customer. Failures are logged at SEVERE and rethrown, and one lazily created
 * instance is shared.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.LeakPreventUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LeakPreventService
{
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = LeakPreventService.class.getName();

	private static LeakPreventService leakPreventService;

	public static LeakPreventService getInstance()
	{
		if (leakPreventService == null)
		{
			leakPreventService = new LeakPreventService();
		}
		return leakPreventService;
	}

	/**
	 * Returns an empty map when no LeakPrevention record matches. Otherwise only the first row is
	 * used, with columns renamed to API keys, such as USB_ACTION to usbTransferAction.
	 */
	public HashMap<String, Object> getPreventionPolicy(final Long preventionID) throws Exception
	{
		final String sourceMethod = "getPreventionPolicy";
		final HashMap<String, Object> leakPreventionMap = new HashMap<>();
		try
		{
			final DataObject preventionDO = DlpCommonUtil.getInstance().getRecord("LeakPrevention", "PREVENTION_ID", preventionID);
			if (preventionDO != null && !preventionDO.isEmpty())
			{
				final Row row = preventionDO.getFirstRow("LeakPrevention");
				leakPreventionMap.put("leakPreventionID", row.get("PREVENTION_ID"));
				leakPreventionMap.put("screenCaptureAction", row.get("SCREEN_CAPTURE_ACTION"));
				leakPreventionMap.put("emailAction", row.get("EMAIL_ACTION"));
				leakPreventionMap.put("fileAccessAction", row.get("FILE_ACCESS_ACTION"));
				leakPreventionMap.put("fileUploadAction", row.get("FILE_UPLOAD_ACTION"));
				leakPreventionMap.put("usbTransferAction", row.get("USB_ACTION"));
				leakPreventionMap.put("printAction", row.get("PRINT_ACTION"));
			}
			return leakPreventionMap;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}

	/**
	 * The ID returned by addUpdatePreventionTemplate, for a new or an existing template, selects
	 * the JSON file to generate. So the file step always follows a successful database write.
	 */
	public Long addUpdatePreventionPolicy(final HashMap<String, Object> leakPreventionMap, final Long customerID) throws DataAccessException
	{
		final String sourceMethod = "addUpdatePreventionPolicy";
		try
		{
			final Long preventionID = LeakPreventUtil.getInstance().addUpdatePreventionTemplate(leakPreventionMap);
			DlpCollnFileHandling.getInstance().generateLeakPreventionJSON(preventionID, customerID);
			return preventionID;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}

	/**
	 * The record is deleted before its JSON file. If the database delete throws, the file deletion
	 * is not attempted.
	 */
	public void deletePreventionPolicy(final Long preventionID, final Long customerID) throws DataAccessException
	{
		final String sourceMethod = "deletePreventionPolicy";
		try
		{
			DlpCommonUtil.getInstance().deleteRecord("LeakPrevention", "PREVENTION_ID", preventionID);
			DlpCollnFileHandling.getInstance().deleteLeakPreventionJSON(preventionID, customerID);
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}
}
