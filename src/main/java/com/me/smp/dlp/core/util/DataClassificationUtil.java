/*
 * Stores and reads the records behind data classification: data groups, the rules each group links
 * to with a per-group occurrence count, categories made for custom rules, and the five sub-rule
 * tables that hold each rule's matching details. Each database step builds a select, update or
 * delete query over these tables and runs it through SyMUtil.getPersistence() or DataAccess. A
 * custom rule is built in steps that share one key: createDLPCustomDataRule returns the new rule
 * ID, which createDLPCategoryToRuleRel reuses as the category ID and createDLPSubRules or
 * updateSubRules use as the sub-rule key. Deletion runs the other way, with sub-rules first, then
 * category rows, details and group links, and the rule row last. processFile runs an external
 * script on an uploaded document to produce a keyword or fingerprint file, then removes the
 * uploaded document.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single shared instance serves all callers. It keeps no per-call state in fields, so every
 * method works only on its arguments and on the database.
 */
public class DataClassificationUtil {

    /**
     * Holds the instance that getInstance creates on its first call. It stays null until that
     * call.
     */
    private static DataClassificationUtil dataClassificationUtil = null;
    /**
     * Every method in the class logs to this one named logger, including the SEVERE entries
     * written on failure.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Holds the name of DataClassificationService, not of this class. It is passed as the first
     * parameter of the SEVERE messages written by modifyDLPDataGroup, processFile and
     * deleteReferenceFile.
     */
    private static final String SOURCE_CLASS = DataClassificationService.class.getName();
    /**
     * Maps each sub-rule type number to the table that holds that type's rows. For example, 1 maps
     * to RegexRules and 5 to DictionaryWords. Only deleteEachSubRule reads this map. The keys
     * match the case numbers in createDLPSubRules and deleteSubRules, so a new sub-rule type needs
     * an entry here and a case in both switches.
     */
    private static final HashMap<Integer, String> SUBRULETABLESMAP = new HashMap<Integer, String>() {
        {
            put(1, "RegexRules");
            put(2, "KeywordRules");
            put(3, "FingerPrintDocumentRules");
            put(5, "DictionaryWords");
            put(4, "FileExtensionRules");
        }
    };

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DataClassificationUtil getInstance() {
        if (dataClassificationUtil == null) {
            dataClassificationUtil = new DataClassificationUtil();
        }
        return dataClassificationUtil;
    }

    /**
     * To create a new data group
     *
     * @param dataGroupName
     * @param dataGroupDescription
     * @param labelId
     * @param creationTime
     * @param createdBy
     * @param customerId
     * @return dataGroupId of the new data group
     *
     * @throws DataAccessException
     */
    public long createDLPDataGroup(String dataGroupName, String dataGroupDescription, long labelId, long creationTime, long createdBy, long customerId) throws DataAccessException {
        // DATAGROUP_ID is not set on this row. The creation time and creator fill both the
        // creation fields and the last-modified fields, so a new group starts out showing that it
        // was last modified when it was created.
        Row dataGroupRow = new Row("DataGroup");
        dataGroupRow.set("DATAGROUP_NAME", dataGroupName);
        dataGroupRow.set("DESCRIPTION", dataGroupDescription);
        dataGroupRow.set("LABEL_ID", labelId);
        dataGroupRow.set("LAST_MODIFIED", creationTime);
        dataGroupRow.set("LAST_MODIFIED_BY", createdBy);
        dataGroupRow.set("CREATION_TIME", creationTime);
        dataGroupRow.set("CREATED_BY", createdBy);
        dataGroupRow.set("CUSTOMER_ID", customerId);
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        dataObject.addRow(dataGroupRow);
        SyMUtil.getPersistence().add(dataObject);
        // The generated DATAGROUP_ID is read back from the same Row object after add, because the
        // caller needs the new key. The cast to long unboxes the value, so a missing ID would
        // raise a NullPointerException here.
        long dataGroupId = (long) dataGroupRow.get("DATAGROUP_ID");
        return dataGroupId;
    }

    /**
     * To create entry in DataGroupToRuleRel table
     *
     * @param dataGroupId
     * @param rulesMap - rules with corresponding number of occurrences
     *
     * @throws DataAccessException
     */
    public void createDataGroupToRuleRel(long dataGroupId, HashMap<Long, Long> rulesMap) throws DataAccessException {
        // Collects one DataGroupToRuleRel row per map entry and stores them all in one add call.
        // The key is the rule ID and the value is that rule's occurrence count in this group.
        // Because map keys are unique, a rule can get only one row per call. An empty map still
        // reaches add, with no rows in it.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Map.Entry<Long, Long> entry : rulesMap.entrySet()) {
            Row dataGroupToRuleRel = new Row("DataGroupToRuleRel");
            dataGroupToRuleRel.set("DATAGROUP_ID", dataGroupId);
            dataGroupToRuleRel.set("DATARULE_ID", entry.getKey());
            dataGroupToRuleRel.set("NO_OF_OCCURRENCES", entry.getValue());
            dataObject.addRow(dataGroupToRuleRel);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * To get DataObject for DLP data group
     *
     * @param dataGroupId
     * @param customerId
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDLPDataGroup(Long dataGroupId, Long customerId) throws DataAccessException {
        // Runs the query from getDLPDataGroupQuery, so the result holds the group row plus its
        // rule-relation rows and rule rows.
        return SyMUtil.getPersistence().get(getDLPDataGroupQuery(dataGroupId, customerId));
    }

    /**
     * Select query to get data group details
     *
     * @param dataGroupId
     * @param customerId
     * @return select query
     * @throws DataAccessException
     */
    public SelectQuery getDLPDataGroupQuery(Long dataGroupId, Long customerId) throws DataAccessException {

        // Filters on both the group ID and the customer ID, so asking for another customer's group
        // gives an empty DataObject.
        Table dataGroupTable = new Table("DataGroup");
        SelectQuery selectQuery = new SelectQueryImpl(dataGroupTable);

        Criteria groupIdCriteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), (Object) dataGroupId, 0);
        groupIdCriteria = groupIdCriteria.and(new Criteria(new Column("DataGroup", "CUSTOMER_ID"), (Object) customerId, 0));
        selectQuery.setCriteria(groupIdCriteria);

        //Constructing the Join
        Join groupToRuleRel = new Join("DataGroup", "DataGroupToRuleRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 1);
        // Both joins use join type 1, which is also the type getRuleSubRuleRelation uses for its
        // sub-rule tables. getDataGroupDetailWithRuleInfo later adds its category joins with type
        // 2.
        selectQuery.addJoin(groupToRuleRel);
        Join ruleJoin = new Join("DataGroupToRuleRel", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1);
        selectQuery.addJoin(ruleJoin);

        // Selects every column of all three tables, so callers get full rows from the DataObject
        // for the group, its relations and its rules.
        selectQuery.addSelectColumn(new Column("DataGroup", "*"));
        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "*"));
        selectQuery.addSelectColumn(new Column("DataRules", "*"));
        return selectQuery;
    }

    /**
     * To fetch data group detail with classification information with relation to rule
     *
     * @param dataGroupId
     * @param customerId
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDataGroupDetailWithRuleInfo(Long dataGroupId, Long customerId) throws DataAccessException {
        // Starts from the group query, which already joins DataGroupToRuleRel and DataRules. That
        // order matters: the category joins added next start from DataGroupToRuleRel, and the
        // sub-rule joins start from DataRules.
        SelectQuery selectQuery = getDLPDataGroupQuery(dataGroupId, customerId);
        selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 2));
        selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 2));
        selectQuery.addSelectColumn(new Column("DataCategory", "*"));
        selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel", "*"));
        // getRuleSubRuleRelation changes this same query by adding five joins from DataRules. The
        // returned reference is the same object.
        selectQuery = getRuleSubRuleRelation(selectQuery);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * To update data group
     *
     * @param dataGroupId
     * @param dataGroupName
     * @param dataGroupDescription
     * @param labelId
     * @param lastModifiedTime
     * @param lastModifiedBy
     * @param customerId
     *
     * @throws DataAccessException
     */
    public void updateDLPDataGroup(long dataGroupId, String dataGroupName, String dataGroupDescription, long labelId, long lastModifiedTime, long lastModifiedBy, long customerId) throws DataAccessException {
        // Only DATAGROUP_ID is used to pick the row. customerId is written into the CUSTOMER_ID
        // column, not used as a filter. The creation fields are left as they are.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataGroup");
        Criteria criteria = new Criteria(Column.getColumn("DataGroup", "DATAGROUP_ID"), dataGroupId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("DATAGROUP_NAME", dataGroupName);
        updateQuery.setUpdateColumn("DESCRIPTION", dataGroupDescription);
        updateQuery.setUpdateColumn("LABEL_ID", labelId);
        updateQuery.setUpdateColumn("LAST_MODIFIED", lastModifiedTime);
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", lastModifiedBy);
        updateQuery.setUpdateColumn("CUSTOMER_ID", customerId);

        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * To update category name and description
     *
     * @param dataRuleId
     * @param dataRuleName
     * @param dataRuleDescription
     *
     * @throws DataAccessException
     */

    public void updateDLPCategory(long dataRuleId, String dataRuleName, String dataRuleDescription) throws DataAccessException {
        // The parameter named dataRuleId is matched against DATACATEGORY_ID. This finds a custom
        // rule's category because createDLPCategoryToRuleRel gives that category the same ID as
        // the rule.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataCategory");
        Criteria criteria = new Criteria(Column.getColumn("DataCategory", "DATACATEGORY_ID"), dataRuleId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("DATACATEGORY_NAME", dataRuleName);
        updateQuery.setUpdateColumn("DESCRIPTION", dataRuleDescription);

        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * To delete rule relations from data groups
     *
     * @param dataGroupIds
     * @param dataRuleId
     * @throws DataAccessException
     */
    public void deleteDataGroupToRuleRel(List<Long> dataGroupIds, Long dataRuleId) throws DataAccessException {
        // Any exception is logged at SEVERE and not rethrown, so callers never get a failure from
        // this method even though it declares DataAccessException. This includes a null group
        // list, which fails at toArray.
        try {
            // Builds a criterion with comparison code 8 against the array of group IDs. With a
            // null dataRuleId, every relation row of those groups is deleted. With a rule ID, only
            // that rule's link to each group is deleted.
            Criteria dataGroupToRuleRelCriteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIds.toArray(), 8);
            if (dataRuleId != null) {
                dataGroupToRuleRelCriteria = dataGroupToRuleRelCriteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, 0));
            }

            SyMUtil.getPersistence().delete(dataGroupToRuleRelCriteria);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in deleteDataGroupToRuleRel : ", ex);
        }
    }

    /**
     * To get DataObject for predefined DLP data category
     *
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDLPDataCategory() throws DataAccessException {

        // Returns DataCategory rows together with their class-relation rows. The IDs are compared
        // to DlpConstants.USER_DEFINED_LIMIT with code 7, the same test getDLPDataRule applies to
        // rule IDs.
        Table dlpDataCategoryTable = new Table("DataCategory");
        SelectQuery selectQuery = new SelectQueryImpl(dlpDataCategoryTable);
        Column dataCategoryColumn = new Column("DataCategory", "*");
        selectQuery.addSelectColumn(dataCategoryColumn);

        // Here the join condition is given as a Criteria that compares two columns. The other
        // joins in this file use arrays of column names instead.
        Criteria categoryToClassRelCriteria = new Criteria(new Column("DataCategory", "DATACATEGORY_ID"), new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), 0);
        Join categoryToClassRelJoin = new Join("DataCategory", "DataCategoryToClassRel", categoryToClassRelCriteria, 2);
        selectQuery.addJoin(categoryToClassRelJoin);
        Criteria predefinedCategoryCriteria = new Criteria(new Column("DataCategory", "DATACATEGORY_ID"), DlpConstants.USER_DEFINED_LIMIT, 7);
        selectQuery.setCriteria(predefinedCategoryCriteria);
        selectQuery.addSelectColumn(new Column("DataCategoryToClassRel", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * To get DataObject for predefined DLP data rules
     *
     * @return DataObject
     * @throws DataAccessException
     */

    public DataObject getDLPDataRule() throws DataAccessException {

        // Chains DataRules to DataCategoryToRuleRel and then to DataCategoryToClassRel, so each
        // rule comes back with the class relation of its category.
        Table dlpDataRuleTable = new Table("DataRules");
        SelectQuery selectQuery = new SelectQueryImpl(dlpDataRuleTable);
        selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 2));
        selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategoryToClassRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 2));
        selectQuery.addSelectColumn(new Column("DataRules", "*"));
        selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel", "*"));
        selectQuery.addSelectColumn(new Column("DataCategoryToClassRel", "*"));
        // Uses the same USER_DEFINED_LIMIT comparison (code 7) as getDLPDataCategory, here applied
        // to DATARULE_ID.
        selectQuery.setCriteria(new Criteria(new Column("DataRules", "DATARULE_ID"), (Object) DlpConstants.USER_DEFINED_LIMIT, 7));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * To get DataObject for DLP data rule
     *
     * @param dataRuleId
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDLPDataRuleSummary(Long dataRuleId) throws DataAccessException {

        Table dlpDataRuleTable = new Table("DataRules");
        SelectQuery selectQuery = new SelectQueryImpl(dlpDataRuleTable);
        Column dataRuleColumn = new Column("DataRules", "*");
        selectQuery.addSelectColumn(dataRuleColumn);
        Criteria dataRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), (Object) dataRuleId, 0);
        // This is a plain numeric test. A rule ID below USER_DEFINED_LIMIT also brings in the
        // groups that use the rule, through DataGroupToRuleRel and DataGroup. An ID equal to or
        // above the limit returns only the rule and its sub-rules. For example, limit minus one
        // includes groups, while the limit itself does not.
        if (dataRuleId < DlpConstants.USER_DEFINED_LIMIT) {
            selectQuery.addJoin(new Join("DataRules", "DataGroupToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
            selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 1));
            selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "*"));
            selectQuery.addSelectColumn(new Column("DataGroup", "*"));
        }
        // The criteria is set after the joins, and the five sub-rule joins are added last. So
        // every form of this query returns the rule's regex, keyword, fingerprint, extension and
        // dictionary rows.
        selectQuery.setCriteria(dataRuleCriteria);
        selectQuery = getRuleSubRuleRelation(selectQuery);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Changes the given query and returns it. It adds a type 1 join from DataRules to each of the
     * five sub-rule tables and selects all of their columns. The query must already contain
     * DataRules, either as its root or as a join, because every added join starts from it. Type 1
     * rules also have DictionaryWords rows, so they show up in two of these tables.
     */
    public SelectQuery getRuleSubRuleRelation(SelectQuery selectQuery) {

        //Regex Rule
        Criteria regexSubRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("RegexRules", "DATARULE_ID"), 0);
        Join regexSubRuleJoin = new Join("DataRules", "RegexRules", regexSubRuleCriteria, 1);
        selectQuery.addJoin(regexSubRuleJoin);
        Column regexColumn = new Column("RegexRules", "*");
        selectQuery.addSelectColumn(regexColumn);

        //Keyword Detection Rule
        Criteria keywordSubRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("KeywordRules", "DATARULE_ID"), 0);
        Join keywordSubRuleJoin = new Join("DataRules", "KeywordRules", keywordSubRuleCriteria, 1);
        selectQuery.addJoin(keywordSubRuleJoin);
        Column keywordColumn = new Column("KeywordRules", "*");
        selectQuery.addSelectColumn(keywordColumn);

        //Finger Print Rule
        Criteria fingerprintSubRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("FingerPrintDocumentRules", "DATARULE_ID"), 0);
        Join fingerprintJoin = new Join("DataRules", "FingerPrintDocumentRules", fingerprintSubRuleCriteria, 1);
        selectQuery.addJoin(fingerprintJoin);
        Column fingerprintColumn = new Column("FingerPrintDocumentRules", "*");
        selectQuery.addSelectColumn(fingerprintColumn);

        //FileExtension Rule
        Criteria fileExtensionSubRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("FileExtensionRules", "DATARULE_ID"), 0);
        Join fileExtensionJoin = new Join("DataRules", "FileExtensionRules", fileExtensionSubRuleCriteria, 1);
        selectQuery.addJoin(fileExtensionJoin);
        Column fileExtensionColumn = new Column("FileExtensionRules", "*");
        selectQuery.addSelectColumn(fileExtensionColumn);

        //Dictionary Words
        Criteria dictionarySubRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("DictionaryWords", "DATARULE_ID"), 0);
        Join dictionaryJoin = new Join("DataRules", "DictionaryWords", dictionarySubRuleCriteria, 1);
        selectQuery.addJoin(dictionaryJoin);
        Column dictionaryColumn = new Column("DictionaryWords", "*");
        selectQuery.addSelectColumn(dictionaryColumn);
        return selectQuery;
    }

    /**
     * To add new custom rule as data rule and create detail record in CustomRuleDetails
     *
     * @param ruleDetailSummary
     * @param createdBy
     * @param creationTime
     * @param customerId
     * @return dataRuleId of the newly created data rule
     */
    public Long createDLPCustomDataRule(HashMap<String, Object> ruleDetailSummary, long createdBy, long creationTime, long customerId) throws DataAccessException {

        // Each value comes from the map by a fixed key: dataRuleName, dataRuleDescription,
        // subRuleTypeId and noOfOccurrence. A missing key sets that column to null. RULE_TYPE and
        // COUNTRY_ID are always set from constants, not from the map.
        Row dataRuleRow = new Row("DataRules");
        dataRuleRow.set("DATARULE_NAME", ruleDetailSummary.get("dataRuleName"));
        dataRuleRow.set("DATARULE_DESCRIPTION", ruleDetailSummary.get("dataRuleDescription"));
        dataRuleRow.set("DATASUB_RULE_TYPEID", ruleDetailSummary.get("subRuleTypeId"));
        dataRuleRow.set("NO_OF_OCCURRENCES", ruleDetailSummary.get("noOfOccurrence"));
        dataRuleRow.set("RULE_TYPE", DlpConstants.CUSTOM_RULE_TYPE);
        dataRuleRow.set("LAST_MODIFIED", creationTime);
        dataRuleRow.set("COUNTRY_ID", DlpDefaults.DEFAULT_COUNTRY_ID);

        Row customRuleDetailRow = new Row("CustomRuleDetails");
        // The detail row takes the DATARULE_ID of the rule row before anything is stored. Both
        // rows then go into one DataObject and are added in one call, so the link between them is
        // set when they are written.
        customRuleDetailRow.set("DATARULE_ID", dataRuleRow.get("DATARULE_ID"));
        customRuleDetailRow.set("CREATION_TIME", creationTime);
        customRuleDetailRow.set("CREATED_BY", createdBy);
        customRuleDetailRow.set("LAST_MODIFIED_BY", createdBy);
        customRuleDetailRow.set("CUSTOMER_ID", customerId);

        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        dataObject.addRow(dataRuleRow);
        dataObject.addRow(customRuleDetailRow);
        SyMUtil.getPersistence().add(dataObject);
        // The ID returned to the caller is read from the same rule row after add. Callers pass it
        // on to createDLPCategoryToRuleRel and to the sub-rule creators.
        Long ruleId = (Long) dataRuleRow.get("DATARULE_ID");
        return ruleId;
    }

    /**
     * To create entries in category type table and category to rule and class relation table
     *
     * @param ruleId
     * @param ruleName
     * @param description
     * @throws DataAccessException
     */
    public void createDLPCategoryToRuleRel(Long ruleId, String ruleName, String description) throws DataAccessException {
        // Uses the rule ID as the category ID, so each custom rule gets its own category with the
        // same number. updateDLPCategory and deleteDLPCategoryToRuleRel rely on this to find the
        // category from the rule.
        Row dataCategoryRow = new Row("DataCategory");
        dataCategoryRow.set("DATACATEGORY_ID", ruleId);
        dataCategoryRow.set("DATACATEGORY_NAME", ruleName);
        dataCategoryRow.set("DESCRIPTION", description);

        Row dataCategoryToClassRel = new Row("DataCategoryToClassRel");
        // Links the new category to DlpConstants.USER_DEFINED_CLASS. All three rows are stored
        // together by the single add below.
        dataCategoryToClassRel.set("DATACLASS_ID", DlpConstants.USER_DEFINED_CLASS);
        dataCategoryToClassRel.set("DATACATEGORY_ID", ruleId);

        Row dataCategoryToRuleRel = new Row("DataCategoryToRuleRel");
        dataCategoryToRuleRel.set("DATARULE_ID", ruleId);
        dataCategoryToRuleRel.set("DATACATEGORY_ID", ruleId);

        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        dataObject.addRow(dataCategoryRow);
        dataObject.addRow(dataCategoryToClassRel);
        dataObject.addRow(dataCategoryToRuleRel);
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * To modify custom data rule
     *
     * @param dataRuleId
     * @param ruleDetailMap
     * @param modifiedBy
     * @param creationTime
     * @param customerId
     * @throws DataAccessException
     */
    public void updateDLPCustomDataRule(Long dataRuleId, HashMap<String, Object> ruleDetailMap, long modifiedBy, long creationTime, long customerId) throws DataAccessException {
        // Overwrites all four rule columns from the map with the same keys that creation uses, so
        // a key missing from the map clears that column. After that, the owner and modifier are
        // updated in CustomRuleDetails.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataRules");
        Criteria criteria = new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), dataRuleId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("DATARULE_NAME", ruleDetailMap.get("dataRuleName"));
        updateQuery.setUpdateColumn("DATARULE_DESCRIPTION", ruleDetailMap.get("dataRuleDescription"));
        updateQuery.setUpdateColumn("DATASUB_RULE_TYPEID", ruleDetailMap.get("subRuleTypeId"));
        updateQuery.setUpdateColumn("NO_OF_OCCURRENCES", ruleDetailMap.get("noOfOccurrence"));
        updateQuery.setUpdateColumn("LAST_MODIFIED", creationTime);

        SyMUtil.getPersistence().update(updateQuery);

        //update in CustomRuleDetails table
        updateCustomRuleDetailsTable(dataRuleId, modifiedBy, customerId);
    }

    /**
     * To update no of occurrence
     *
     * @param dataRuleId
     * @param noOfOccurrence
     * @param modifiedBy
     * @param updatedTime
     * @param customerId
     * @throws DataAccessException
     */
    public void updateDLPCustomDataRule(Long dataRuleId, Long noOfOccurrence, long modifiedBy, long updatedTime, long customerId) throws DataAccessException {
        // If noOfOccurrence is null, the stored count stays as it is and only LAST_MODIFIED
        // changes. The CustomRuleDetails row is updated in both cases.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataRules");
        Criteria criteria = new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), dataRuleId, 0);
        updateQuery.setCriteria(criteria);
        if (noOfOccurrence != null) {
            updateQuery.setUpdateColumn("NO_OF_OCCURRENCES", noOfOccurrence);
        }
        updateQuery.setUpdateColumn("LAST_MODIFIED", updatedTime);

        SyMUtil.getPersistence().update(updateQuery);

        //update in CustomRuleDetails table
        updateCustomRuleDetailsTable(dataRuleId, modifiedBy, customerId);
    }

    /**
     * To delete custom rule
     *
     * @param dataRuleIDs
     * @param dataSubRuleTypeId
     * @throws DataAccessException
     */
    public void deleteDLPCustomDataRule(List<Long> dataRuleIDs, int dataSubRuleTypeId) throws DataAccessException {
        // The type number picks which sub-rule tables are cleared. The rule rows are removed after
        // that. For a type that deleteSubRules does not handle, no sub-rule rows are deleted, but
        // the rule itself still is.
        deleteSubRules(dataRuleIDs, dataSubRuleTypeId);
        deleteDLPCustomDataRule(dataRuleIDs);
    }

    /**
     * To delete custom rule with its category and detail records
     *
     * @param dataRuleIDs
     * @throws DataAccessException
     */
    public void deleteDLPCustomDataRule(List<Long> dataRuleIDs) throws DataAccessException {
        // Must run first. Its deletes find categories through DataCategoryToRuleRel, so those rows
        // must still exist. The detail rows and group links go next, and DataRules goes last, so
        // no table still points at the rule rows when they are removed.
        deleteDLPCategoryToRuleRel(dataRuleIDs);
        DlpCommonUtil.getInstance().deleteRecordINCriteria("CustomRuleDetails", "DATARULE_ID", dataRuleIDs.toArray());
        DlpCommonUtil.getInstance().deleteRecordINCriteria("DataGroupToRuleRel", "DATARULE_ID", dataRuleIDs.toArray());
        DlpCommonUtil.getInstance().deleteRecordINCriteria("DataRules", "DATARULE_ID", dataRuleIDs.toArray());
    }

    /**
     * To add sub rules
     *
     * @param dataSubRuleType
     * @param ruleId
     * @param subRuleMap
     * @throws DataAccessException
     */
    public void createDLPSubRules(int dataSubRuleType, Long ruleId, HashMap subRuleMap) throws DataAccessException {

        // Every row built in the switch is collected in this one DataObject and stored by the
        // single add at the end. A type number without a case leads to an add with no rows.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

        switch (dataSubRuleType) {
            case 1:
                // Makes one row per regex string, each with the fixed priority
                // DlpDefaults.CUSTOM_REGEX_PRIORITY. A null list throws NullPointerException here.
                List<String> regexList = (List<String>) subRuleMap.get("regexList");
                for (String regexValue : regexList) {
                    Row regexRow = new Row("RegexRules");
                    regexRow.set("DATARULE_ID", ruleId);
                    regexRow.set("REGEX_VALUE", regexValue);
                    regexRow.set("PRIORITY", DlpDefaults.CUSTOM_REGEX_PRIORITY);
                    dataObject.addRow(regexRow);
                }
                break;

            case 2:
                Row keywordRow = new Row("KeywordRules");
                Long caseSensitive;
                // The flag is stored as 1L when true and 0L when false. The cast unboxes, so if
                // the caseSensitive key is missing, a NullPointerException is thrown.
                if ((boolean) subRuleMap.get("caseSensitive")) {
                    caseSensitive = 1L;
                } else {
                    caseSensitive = 0L;
                }
                keywordRow.set("DATARULE_ID", ruleId);
                keywordRow.set("CASE_SENSITIVE", caseSensitive);
                // A keyword rule gets exactly one row, pointing at the stored keyword file, not
                // one row per keyword.
                keywordRow.set("KEYWORD_FILE_LOCATION", subRuleMap.get("fileLocation"));
                dataObject.addRow(keywordRow);
                break;

            case 3:
                Row fingerprintRow = new Row("FingerPrintDocumentRules");
                fingerprintRow.set("DATARULE_ID", ruleId);
                fingerprintRow.set("FINGERPRINT_FILE_LOCATION", subRuleMap.get("fileLocation"));
                dataObject.addRow(fingerprintRow);
                break;

            case 4:
                // Each extension string in the list becomes its own FileExtensionRules row.
                List<String> fileExtensionList = (List<String>) subRuleMap.get("extensionList");
                for (String fileExtension : fileExtensionList) {
                    Row fileExtensionRow = new Row("FileExtensionRules");
                    fileExtensionRow.set("DATARULE_ID", ruleId);
                    fileExtensionRow.set("FILE_EXTENSION_VALUE", fileExtension);
                    dataObject.addRow(fileExtensionRow);
                }
                break;

            case 5:
                // The map key is DICTIONARY_WORD, not camel case like the other keys.
                // updateSubRules fills the map under this same key.
                List<String> dictionaryList = (List<String>) subRuleMap.get("DICTIONARY_WORD");
                for (String dictionaryWord : dictionaryList) {
                    Row dictionaryRow = new Row("DictionaryWords");
                    dictionaryRow.set("DATARULE_ID", ruleId);
                    dictionaryRow.set("DICTIONARY_WORD", dictionaryWord);
                    dataObject.addRow(dictionaryRow);
                }
                break;
        }

        // A single add stores every row for this call.
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Only inserts rows and never deletes. Existing sub-rule rows for the rule stay unless they
     * are removed by deleteSubRules, which covers the same type numbers. Only the bean that
     * matches subRuleTypeId is read, so the others may be null.
     */
    public void updateSubRules(Long dataRuleId, Long customerId, int subRuleTypeId, RegexSubRuleBean regexSubRuleBean, KeywordSubRuleBean keywordSubRuleBean, FingerprintSubRuleBean fingerprintSubRuleBean, List<String> extensionList) throws DataAccessException {

        // A regex rule is stored as two kinds of rows, regex values (type 1) and dictionary words
        // (type 5). deleteSubRules clears both tables for type 1 for this reason. If the bean is
        // null, nothing is written.
        if (subRuleTypeId == 1) {
            if (regexSubRuleBean != null) {
                HashMap<String, Object> regexMap = new HashMap<>();
                List<String> regexValueList = regexSubRuleBean.getRegexValueList();
                regexMap.put("regexList", regexValueList);
                createDLPSubRules(1, dataRuleId, regexMap);

                HashMap<String, Object> dictionaryWordMap = new HashMap<>();
                List<String> dictionaryWordList = regexSubRuleBean.getDictionaryWordList();
                dictionaryWordMap.put("DICTIONARY_WORD", dictionaryWordList);
                createDLPSubRules(5, dataRuleId, dictionaryWordMap);
            }
        } else if (subRuleTypeId == 2) {
            // The stored location is the customer's keyword folder plus only the last element of
            // the uploaded file's path. For example, a file location of a/b/words.txt becomes the
            // keyword folder, then a separator, then words.txt.
            HashMap<String, Object> keywordMap = keywordSubRuleBean.fetchMap();
            keywordMap.put("fileLocation", DLPMetaDataUtil.getInstance().getKeyWordFileLocation(customerId) + File.separator + Paths.get(keywordSubRuleBean.getFileDetailBean().getFileLocation()).getFileName().toString());
            createDLPSubRules(2, dataRuleId, keywordMap);
        } else if (subRuleTypeId == 3) {
            HashMap<String, Object> fingerPrintMap = fingerprintSubRuleBean.fetchMap();
            // Builds the fingerprint location the same way: the customer's fingerprint folder plus
            // the final file name taken from the bean's file location.
            fingerPrintMap.put("fileLocation", DLPMetaDataUtil.getInstance().getFingerprintFileLocation(customerId) + File.separator + Paths.get(fingerprintSubRuleBean.getFileDetailBean().getFileLocation()).getFileName().toString());
            createDLPSubRules(3, dataRuleId, fingerPrintMap);
        } else if (subRuleTypeId == 4) {
            HashMap<String, Object> extensionMap = new HashMap<>();
            extensionMap.put("extensionList", extensionList);
            createDLPSubRules(4, dataRuleId, extensionMap);
        }
    }

    /**
     * Type 1 clears both RegexRules and DictionaryWords, which match the two row kinds that
     * updateSubRules writes for it. Types 2 to 4 clear one table each, and any other number clears
     * nothing.
     */
    public void deleteSubRules(List<Long> dataRuleIDs, int dataSubRuleTypeId) throws DataAccessException {
        switch (dataSubRuleTypeId) {
            case 1:
                this.deleteEachSubRule(dataRuleIDs.toArray(), 1);
                this.deleteEachSubRule(dataRuleIDs.toArray(), 5);
                break;
            case 2:
                this.deleteEachSubRule(dataRuleIDs.toArray(), 2);
                break;
            case 3:
                this.deleteEachSubRule(dataRuleIDs.toArray(), 3);
                break;
            case 4:
                this.deleteEachSubRule(dataRuleIDs.toArray(), 4);
                break;
        }
    }

    /**
     * Returns true when at least one DataCategoryToRuleRel row links this category ID to this rule
     * ID.
     */
    public boolean isValidRelation(Long categoryId, Long ruleId) throws DataAccessException {

        Table categoryToRuleRelTable = new Table("DataCategoryToRuleRel");
        SelectQuery selectQuery = new SelectQueryImpl(categoryToRuleRelTable);
        Column categoryToRuleRelColumn = new Column("DataCategoryToRuleRel", "*");
        selectQuery.addSelectColumn(categoryToRuleRelColumn);
        Criteria categoryIdCriteria = new Criteria(new Column("DataCategoryToRuleRel", "DATACATEGORY_ID"), (Object) categoryId, 0);
        Criteria ruleIdCriteria = new Criteria(new Column("DataCategoryToRuleRel", "DATARULE_ID"), (Object) ruleId, 0);
        Criteria queryCriteria = categoryIdCriteria.and(ruleIdCriteria);
        selectQuery.setCriteria(queryCriteria);

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return !(dataObject.isEmpty());
    }

    /**
     * The name is free to use, and the method returns true, only when this customer has no
     * DataGroup row with this name. Groups of other customers do not block it.
     */
    public Boolean isDataGroupNameValid(String dataGroupName, long customerId) throws DataAccessException {

        Boolean groupNameValid = false;

        Criteria dataGroupCriteria = new Criteria(new Column("DataGroup", "DATAGROUP_NAME"), (Object) dataGroupName, 0);
        dataGroupCriteria = dataGroupCriteria.and(new Criteria(new Column("DataGroup", "CUSTOMER_ID"), (Object) customerId, 0));
        DataObject dataObject = DataAccess.get("DataGroup", dataGroupCriteria);
        if (dataObject.isEmpty()) {
            groupNameValid = true;
        }
        return groupNameValid;
    }

    /**
     * The query is not filtered by customer; the customer check happens in memory. If no rule has
     * this name, the name is valid. If the DataRules row that getRow returns is predefined, the
     * name is invalid. Otherwise it is valid only when no CustomRuleDetails row in the result
     * belongs to this customer. For example, a custom rule X owned by customer 5 makes X invalid
     * for customer 5 but valid for customer 7.
     */
    public Boolean isDataRuleNameValid(String dataRuleName, long customerId) throws DataAccessException {

        Boolean ruleNameValid = false;
        Table tempTable = new Table("DataRules");
        SelectQuery selectQuery = new SelectQueryImpl(tempTable);
        Column dataRuleColumn = new Column("DataRules", "*");
        selectQuery.addSelectColumn(dataRuleColumn);

        Criteria customRuleDetailCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("CustomRuleDetails", "DATARULE_ID"), 0);
        Join customRuleDetailJoin = new Join("DataRules", "CustomRuleDetails", customRuleDetailCriteria, 1);
        selectQuery.addJoin(customRuleDetailJoin);
        Column customRuleDetailColumn = new Column("CustomRuleDetails", "*");
        selectQuery.addSelectColumn(customRuleDetailColumn);

        Criteria dataRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_NAME"), (Object) dataRuleName, 0);
        selectQuery.setCriteria(dataRuleCriteria);

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject.isEmpty()) {
            ruleNameValid = true;
        } else {
            if (!dataObject.getRow("DataRules").get("RULE_TYPE").equals(DlpConstants.PRE_DEFINED_RULE_TYPE)) {
                Row customRuleRow = dataObject.getRow("CustomRuleDetails", new Criteria(new Column("CustomRuleDetails", "CUSTOMER_ID"), (Object) customerId, 0));
                if (customRuleRow == null) {
                    ruleNameValid = true;
                }
            }
        }
        return ruleNameValid;
    }

    /**
     * Returns only the IDs and names of the rules linked to one group. It does not check the
     * customer.
     */
    public DataObject getDLPDataGroupSummary(Long dataGroupId) throws DataAccessException {

        Table dataGroupToRuleRelTable = new Table("DataGroupToRuleRel");
        SelectQuery selectQuery = new SelectQueryImpl(dataGroupToRuleRelTable);
        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "DATAGROUP_ID"));
        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "DATARULE_ID"));

        Criteria dataGroupToRuleRelCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), new Column("DataRules", "DATARULE_ID"), 0);
        Join dataGroupToRuleRelJoin = new Join("DataGroupToRuleRel", "DataRules", dataGroupToRuleRelCriteria, 2);
        selectQuery.addJoin(dataGroupToRuleRelJoin);

        selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_ID"));
        selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_NAME"));

        Criteria dataGroupCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupId, 0);

        selectQuery.setCriteria(dataGroupCriteria);
        Persistence per = SyMUtil.getPersistence();
        return per.get(selectQuery);
    }

    /**
     * Returns four columns for each group of one customer, which is enough for lists, not the full
     * rows.
     */
    public DataObject getAllDataGroups(Long customerId) throws DataAccessException {

        Table dataGroupTable = new Table("DataGroup");
        SelectQuery selectQuery = new SelectQueryImpl(dataGroupTable);
        selectQuery.addSelectColumn(new Column("DataGroup", "DATAGROUP_ID"));
        selectQuery.addSelectColumn(new Column("DataGroup", "DATAGROUP_NAME"));
        selectQuery.addSelectColumn(new Column("DataGroup", "LABEL_ID"));
        selectQuery.addSelectColumn(new Column("DataGroup", "CUSTOMER_ID"));

        Criteria customerIdCriteria = new Criteria(new Column("DataGroup", "CUSTOMER_ID"), customerId, 0);
        selectQuery.setCriteria(customerIdCriteria);

        return SyMUtil.getPersistence().get(selectQuery);

    }

    /**
     * The filter has three modes. A non-empty group list filters by those groups and ignores
     * customerIDs. Otherwise a non-empty customer list filters through CustomRuleDetails. If both
     * are null or empty, there is no extra filter.
     */
    public DataObject getDLPDependencyFileLocation(List<Long> dataGroupIDs, List<Long> customerIDs) throws DataAccessException {

        Table dataRulesTable = new Table("DataRules");
        SelectQuery selectQuery = new SelectQueryImpl(dataRulesTable);
        Criteria queryCriteria = null;
        selectQuery.addSelectColumn(new Column("DataRules", "*"));
        if (dataGroupIDs != null && !dataGroupIDs.isEmpty()) {
            Criteria dataGroupToRuleRelCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("DataGroupToRuleRel", "DATARULE_ID"), 0);
            Join dataGroupToRuleRelJoin = new Join("DataRules", "DataGroupToRuleRel", dataGroupToRuleRelCriteria, 2);
            selectQuery.addJoin(dataGroupToRuleRelJoin);

            selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "DATARULE_ID"));
            selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "DATAGROUP_ID"));
            queryCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIDs.toArray(), 8);
        } else if (customerIDs != null && !customerIDs.isEmpty()) {
            Criteria customRuleCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("CustomRuleDetails", "DATARULE_ID"), 0);
            Join customRuleJoin = new Join("DataRules", "CustomRuleDetails", customRuleCriteria, 2);

            selectQuery.addJoin(customRuleJoin);
            selectQuery.addSelectColumn(new Column("CustomRuleDetails", "*"));
            queryCriteria = new Criteria(new Column("CustomRuleDetails", "CUSTOMER_ID"), customerIDs.toArray(), 8);
        }

        // Every mode keeps only rules whose sub-rule type is 2 or 3, the keyword and fingerprint
        // types that have file locations.
        Criteria subRuleTypeCriteria = new Criteria(new Column("DataRules", "DATASUB_RULE_TYPEID"), new int[]{2, 3}, 8);

        if (queryCriteria != null) {
            subRuleTypeCriteria = subRuleTypeCriteria.and(queryCriteria);
        }
        selectQuery.setCriteria(subRuleTypeCriteria);

        // These two type 1 joins add the KeywordRules and FingerPrintDocumentRules rows, which
        // hold the stored file locations for each selected rule.
        Criteria keywordCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("KeywordRules", "DATARULE_ID"), 0);
        Join keywordJoin = new Join("DataRules", "KeywordRules", keywordCriteria, 1);
        selectQuery.addJoin(keywordJoin);
        selectQuery.addSelectColumn(new Column("KeywordRules", "*"));

        Criteria fingerprintCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("FingerPrintDocumentRules", "DATARULE_ID"), 0);
        Join fingerprintJoin = new Join("DataRules", "FingerPrintDocumentRules", fingerprintCriteria, 1);
        selectQuery.addJoin(fingerprintJoin);
        selectQuery.addSelectColumn(new Column("FingerPrintDocumentRules", "*"));

        return SyMUtil.getPersistence().get(selectQuery);
    }

    public DataObject getAllAssociatedDatGroups(List<Long> dataRuleIds) throws DataAccessException {

        Table dataGroupToRuleRelTable = new Table("DataGroupToRuleRel");
        SelectQuery selectQuery = new SelectQueryImpl(dataGroupToRuleRelTable);

        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "*"));

        selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));
        selectQuery.addSelectColumn(new Column("DataGroup", "*"));

        Criteria queryCriteria = null;
        // A null list sets no criteria, so every group relation is returned together with its
        // group.
        if (dataRuleIds != null) {
            queryCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), dataRuleIds.toArray(), 8);
            selectQuery.setCriteria(queryCriteria);
        }

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Loads the groups, records each ID with its name, and stamps LAST_MODIFIED. LAST_MODIFIED_BY
     * is stamped only when a user is given. All changes are written in one update. The user name
     * is looked up before the try, so a failure there skips the failure events below.
     */
    public HashMap<Long, String> modifyDLPDataGroup(List<Long> dataGroupIDs, Long modifiedBy, Long modifiedTime) throws Exception {
        String sourceMethod = "modifyDLPDataGroup";
        HashMap<Long, String> dataGroupMap = new HashMap<>();
        String loginName = null;

        if (modifiedBy != null) {
            loginName = DMUserHandler.getUserNameFromUserID(modifiedBy);
        }
        try {

            DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DataGroup", "DATAGROUP_ID", dataGroupIDs.toArray());
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("DataGroup");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();

                    // The map is filled while the rows are read. If a failure happens partway
                    // through, only the groups already in the map get failure events.
                    dataGroupMap.put((Long) row.get("DATAGROUP_ID"), (String) row.get("DATAGROUP_NAME"));
                    row.set("LAST_MODIFIED", modifiedTime);
                    if (modifiedBy != null) {
                        row.set("LAST_MODIFIED_BY", modifiedBy);
                    }
                    dataObject.updateRow(row);
                }
            }
            // A single update writes every changed group row at once.
            SyMUtil.getPersistence().update(dataObject);

        } catch (Exception ex) {
            // Writes event 40009 and a one-line failure log for each group recorded so far, then
            // rethrows the original exception. If the load itself failed, the map is empty and no
            // events are written.
            for (Map.Entry<Long, String> entry : dataGroupMap.entrySet()) {
                DCEventLogUtil.getInstance().addEvent(40009, loginName, null, "smp.dlp.eventlog.dg_update_fail", entry.getValue(), true);
                DlpOneLineLogUtil.getInstance().dataGroupLog(entry.getKey(), "DATA_GROUP_MODIFICATION_FAILED");
            }
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});
            throw ex;
        }
        return dataGroupMap;
    }

    /**
     * Extends the query from getDataGroupToCGFilterQuery, which must already contain
     * FilterToCustomGroupRel and DataGroup, because the new join and the criteria refer to them.
     * Each custom group comes with its Resource row and GROUP_CATEGORY.
     */
    public DataObject getOtherCgsForDataGroups(List<Long> dataGroupIds) throws DataAccessException {
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), dataGroupIds.toArray(), 8);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public void deleteDataGroup(Long dataGroupId) throws DataAccessException {
        // Deletes only the DataGroup row. Its rule relations are not removed here;
        // deleteDataGroupToRuleRel handles those.
        DlpCommonUtil.getInstance().deleteRecord("DataGroup", "DATAGROUP_ID", dataGroupId);
    }

    /**
     * For each policy with exactly one DATAGROUP_ID relation row, the method appends the NAME of
     * the Resource returned by getCGDetailsAssociatedToPolicy. For example, if policies 11, 12 and
     * 13 are given and only 11 and 13 have a single group, the result is "NameA,NameC". If no
     * policy has a single group, it returns null, not an empty string.
     */
    public String getPoliciesWithSingleDataGroup(List<Long> policyIDs) throws Exception {

        String policiesWithSingleDG = null;
        StringBuilder policiesString = new StringBuilder();
        String prefix = "";

        for (Long policyId : policyIDs) {
            Criteria policyIdCriteria = new Criteria(new Column("DLPPolicyToClassificationRel", "DLP_POLICY_ID"), (Object) policyId, 0);
            if (DBUtil.getRecordCount("DLPPolicyToClassificationRel", "DATAGROUP_ID", policyIdCriteria) == 1) {
                policiesString.append(prefix);
                // The prefix is empty before the first name and a comma after it, so names are
                // separated by commas with no comma at the start or end.
                prefix = ",";
                policiesString.append((Object) DlpPolicyUtil.getInstance().getCGDetailsAssociatedToPolicy(policyId).getRow("Resource").get("NAME"));
            }
        }
        if (policiesString.length() > 0) {
            policiesWithSingleDG = policiesString.toString();
        }
        return policiesWithSingleDG;
    }

    /**
     * Runs the script with arguments that depend on subRuleType. After the script exits, the
     * uploaded document is deleted. The method returns the output file name, not its path. For
     * type 3 the returned name is the completed name, and for type 2 it is the name that was
     * passed in.
     */
    public String processFile(
            String documentName,
            Long customerId,
            String newFileName,
            Integer subRuleType) throws Exception{

        String sourceMethod = "processFile";
        String filePathToReturn = null;
        BufferedReader reader = null;

        try {
            // Both names are checked before any path is built from them. A null name skips its
            // check.
            if (documentName != null && FileUploadUtil.hasVulnerabilityInFileName(documentName)) {
                LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid document name");
                throw new Exception("Invalid File Name");
            }

            if (newFileName != null && FileUploadUtil.hasVulnerabilityInFileName(newFileName)) {
                LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid new File name");
                throw new Exception("Invalid File Name");
            }

            List<String> commands = new ArrayList<>();
            String fileLocation = null;
            // The working directory is the customer's dlp-resources folder, the same folder the
            // uploaded document is read from.
            String path = SyMUtil.getInstallationDir() + File.separator
                    + "webapps" + File.separator
                    + "DesktopCentral" + File.separator
                    + "client-data" + File.separator
                    + customerId + File.separator
                    + "dlp-resources" + File.separator;

            File file = new File(path);

            // The program path is always the first element. Arguments are added after it according
            // to the sub-rule type.
            commands.add(SyMUtil.getInstallationDir() + File.separator
                    + "bin" + File.separator
                    + "scripts" + File.separator
                    + "FingerprintHashfileGen");
            // subRuleType is unboxed here, so a null value throws; the catch below wraps that. For
            // any type other than 2 or 3, the script runs with no arguments.
            if (subRuleType == 2) {
                fileLocation = DLPMetaDataUtil.getInstance().getKeyWordFileLocation(customerId);
                filePathToReturn = fileLocation + File.separator + newFileName;
                commands.add("-c");
                commands.add("-k");
                // For keyword files, the output path comes before the input document. The
                // fingerprint branch uses the opposite order, input first and then output.
                commands.add(SyMUtil.getInstallationDir() + File.separator
                        + "webapps" + File.separator
                        + "DesktopCentral" + File.separator
                        + filePathToReturn);
                commands.add(SyMUtil.getInstallationDir() + File.separator
                        + "webapps" + File.separator
                        + "DesktopCentral" + File.separator
                        + "client-data" + File.separator
                        + customerId + File.separator
                        + "dlp-resources" + File.separator
                        + documentName);
            } else if (subRuleType == 3) {
                fileLocation = DLPMetaDataUtil.getInstance().getFingerprintFileLocation(customerId);
                // The fingerprint output name is completed with the txt extension before the path
                // is built, and this completed name is what the method returns.
                newFileName = DLPMetaDataUtil.getInstance().getCompleteFilename(newFileName, "txt");
                filePathToReturn = fileLocation + File.separator + newFileName;
                commands.add("-h");
                commands.add(SyMUtil.getInstallationDir() + File.separator
                        + "webapps" + File.separator
                        + "DesktopCentral" + File.separator
                        + "client-data" + File.separator
                        + customerId + File.separator
                        + "dlp-resources" + File.separator
                        + documentName);
                commands.add(SyMUtil.getInstallationDir() + File.separator
                        + "webapps" + File.separator
                        + "DesktopCentral" + File.separator
                        + filePathToReturn);
            }
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            processBuilder.directory(file);
            // Standard error is merged into standard output, so one reader drains both. The loop
            // reads everything before waitFor, which keeps the script from blocking on a full
            // output pipe.
            processBuilder.redirectErrorStream(true);
            LOGGER.log(Level.INFO, "after setting directory : {0}", processBuilder.directory());
            Process process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String output;
            while ((output = reader.readLine()) != null) {
                LOGGER.log(Level.FINE, output);
            }
            int exitCode = process.waitFor();
            LOGGER.log(Level.INFO, "exit value {0}", exitCode);
            // The uploaded document is deleted before the exit code is checked, so it is removed
            // even when the script failed. If the deletion fails, it throws, and the exit-code
            // check is skipped.
            deleteReferenceFile(documentName, customerId);
            if (exitCode != 0) {
                throw new Exception("File Processing not successful");
            }
            // Reached only when the exit code is 0.
            process.destroy();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});
            // Every failure, including the invalid-name ones, becomes a plain Exception whose
            // message joins this prefix with the original message.
            throw new Exception("File Processing is not successful :: " + ex.getMessage());
        } finally {
            // Closes the reader on every path. A failure while closing is only logged, so it
            // cannot replace the result or the exception being thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DataClassificationUtil : processFile : Caught exception while closing reader : ", e);
            }
        }
        return newFileName;
    }

    private void deleteReferenceFile(String documentName, Long customerId) throws Exception {
        String sourceMethod = "deleteReferenceFile";
        try {
            // Checks the name again because this method builds its own path from documentName.
            if (FileUploadUtil.hasVulnerabilityInFileName(documentName)) {
                LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid file name");
                throw new Exception("Invalid File Name");
            }
            String fileName = SyMUtil.getInstallationDir() + File.separator
                    + "webapps" + File.separator
                    + "DesktopCentral" + File.separator
                    + "client-data" + File.separator
                    + customerId + File.separator
                    + "dlp-resources" + File.separator
                    + documentName;

            // The full path is passed with false as the second argument. A false result is turned
            // into an exception, so the caller never continues as if the file had been removed.
            Boolean referenceFileDelete = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(fileName, false);
            if (!referenceFileDelete) {
                throw new Exception("reference file deletion not successful");
            }
            LOGGER.log(Level.INFO, "reference file deleted Successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});
            // The rethrown message contains the original exception's text, and processFile then
            // wraps it again.
            throw new Exception("File deletion is not successful :: " + ex);
        }
    }

    public void deleteCustomDataRule(Long dataRuleId) throws DataAccessException {
        // Both conditions, RULE_TYPE 1 and the rule ID, must match for a DataRules row to be
        // deleted. Sub-rules, categories and group links are not touched here, unlike in
        // deleteDLPCustomDataRule.
        Criteria dataGroupToRuleRelCriteria = new Criteria(Column.getColumn("DataRules", "RULE_TYPE"), Long.valueOf(1L), 0);
        dataGroupToRuleRelCriteria = dataGroupToRuleRelCriteria.and(new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), dataRuleId, 0));
        SyMUtil.getPersistence().delete(dataGroupToRuleRelCriteria);
    }

    public void modifyCustomRuleOccCount(Long ruleID, Long count) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("DataRules");
        // Uses the same RULE_TYPE 1 filter as deleteCustomDataRule and changes only the rule's own
        // occurrence count. Unlike updateDLPCustomDataRule, it does not touch LAST_MODIFIED or
        // CustomRuleDetails.
        Criteria criteria = new Criteria(Column.getColumn("DataRules", "RULE_TYPE"), Long.valueOf(1L), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), ruleID, 0));
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("NO_OF_OCCURRENCES", count);
        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * Adds or updates one relation row per group. It loads the existing rows for this rule and
     * these groups, then updates the count on each row it finds and adds a row for each group that
     * has none.
     */
    public void modifyPreDefOccCount(Long dataRuleId, Long occurances, List<Long> dataGroupIdList) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIdList.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, 0));
        DataObject dataObject = DataAccess.get("DataGroupToRuleRel", criteria);
        for (Long dataGroupID : dataGroupIdList) {
            // Checking the group ID alone is enough here, because every loaded row already belongs
            // to dataRuleId.
            criteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupID, 0);
            Row cusOccSettingRow = dataObject.getRow("DataGroupToRuleRel", criteria);
            if (cusOccSettingRow == null) {
                cusOccSettingRow = new Row("DataGroupToRuleRel");
                cusOccSettingRow.set("DATARULE_ID", dataRuleId);
                cusOccSettingRow.set("DATAGROUP_ID", dataGroupID);
                cusOccSettingRow.set("NO_OF_OCCURRENCES", occurances);
                dataObject.addRow(cusOccSettingRow);
            } else {
                cusOccSettingRow.set("NO_OF_OCCURRENCES", occurances);
                dataObject.updateRow(cusOccSettingRow);
            }
        }
        // One update call writes the DataObject with both the new and the changed rows.
        SyMUtil.getPersistence().update(dataObject);
    }

    /**
     * Returns each linked rule's effective occurrence count. For example, a rule with count 3
     * whose relation row holds 5 maps to 5. A rule whose own count is null stays null, even if its
     * relation row has a value.
     */
    public Map<Long, Long> getDataRules(List<Long> dataGroupIDs) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataRules"));
        selectQuery.addJoin(new Join("DataRules", "DataGroupToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIDs.toArray(), 8));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("DataRules");
        Map<Long, Long> rules = new HashMap<>();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long occCount = (Long) row.get("NO_OF_OCCURRENCES");
            Long ruleID = (Long) row.get("DATARULE_ID");
            // an occurrence count set on the group relation overrides the rule's own count
            if (occCount != null) {
                Criteria cusOccCriteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), ruleID, 0);
                // The relation row is looked up by rule ID only. When several of the given groups
                // link the same rule, one relation row's count is used for that rule.
                Row cusRow = dataObject.getRow("DataGroupToRuleRel", cusOccCriteria);
                if (cusRow != null && cusRow.get("NO_OF_OCCURRENCES") != null) {
                    occCount = (Long) cusRow.get("NO_OF_OCCURRENCES");
                }
            }
            rules.put(ruleID, occCount);
        }
        return rules;
    }

    /**
     * Collects the ID and name of each group that the joins tie to policy details. A group used by
     * several policies appears once, because put keeps one entry per key.
     */
    public Map<Long, String> getAllPolicyAssociatedDGs() throws Exception {
        Map<Long, String> dataGroups = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataGroup"));
        selectQuery.addJoin(new Join("DataGroup", "DLPPolicyToClassificationRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));
        selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DLPPolicyDetails", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "DATAGROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "DATAGROUP_NAME"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("DataGroup");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            dataGroups.put((Long) row.get("DATAGROUP_ID"), (String) row.get("DATAGROUP_NAME"));
        }
        return dataGroups;
    }

    public void updateDataGroupVersions(List<Long> dataGroupIDs, Long userID, Long modifiedTime) throws Exception {
        // Sets the last-modified user and time on all listed groups in one update, without reading
        // the rows first.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataGroup");
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", userID);
        updateQuery.setUpdateColumn("LAST_MODIFIED", modifiedTime);
        updateQuery.setCriteria(new Criteria(new Column("DataGroup", "DATAGROUP_ID"), dataGroupIDs.toArray(), 8));
        SyMUtil.getPersistence().update(updateQuery);
    }
    
    /**
     * To delete entries from category type table and category to rule and class relation table
     *
     * @param dataRuleIDs
     * @throws DataAccessException
     */

    private void deleteDLPCategoryToRuleRel(List<Long> dataRuleIDs) throws DataAccessException {
        // Both joins are built once. The class-relation delete uses both; the category delete
        // reuses only the second.
        Join dataClassToCategoryRelJoin = new Join("DataCategoryToClassRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 2);
        Join dataCategoryToRuleRelJoin = new Join("DataCategory", "DataCategoryToRuleRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 2);
        Criteria categoryToRuleCriteria = new Criteria(new Column("DataCategoryToRuleRel", "DATARULE_ID"), dataRuleIDs.toArray(), 8);

        //delete the data rule from category to class relation table
        DeleteQuery categoryToClassRelDeleteQuery = new DeleteQueryImpl("DataCategoryToClassRel");
        // Class relations are deleted first. They are reached through DataCategory and
        // DataCategoryToRuleRel, so both of those must still hold rows at this point.
        categoryToClassRelDeleteQuery.addJoin(dataClassToCategoryRelJoin);
        categoryToClassRelDeleteQuery.addJoin(dataCategoryToRuleRelJoin);
        categoryToClassRelDeleteQuery.setCriteria(categoryToRuleCriteria);
        SyMUtil.getPersistence().delete(categoryToClassRelDeleteQuery);

        //delete the data category
        DeleteQuery categoryDeleteQuery = new DeleteQueryImpl("DataCategory");
        // Categories are deleted next, still found through DataCategoryToRuleRel.
        categoryDeleteQuery.addJoin(dataCategoryToRuleRelJoin);
        categoryDeleteQuery.setCriteria(categoryToRuleCriteria);
        SyMUtil.getPersistence().delete(categoryDeleteQuery);

        //delete the entry from category to rule rel
        DeleteQuery categoryToRuleRelDeleteQuery = new DeleteQueryImpl("DataCategoryToRuleRel");
        // The rule relation rows go last, because both earlier deletes find their rows through
        // this table.
        categoryToRuleRelDeleteQuery.setCriteria(categoryToRuleCriteria);
        SyMUtil.getPersistence().delete(categoryToRuleRelDeleteQuery);

    }

    private void deleteEachSubRule(Object[] dataRuleIDs, Integer subRuleType) throws DataAccessException {
        // Looks up the table name for the type in SUBRULETABLESMAP. deleteSubRules passes only the
        // numbers 1 to 5, which are all in the map.
        String baseTable = SUBRULETABLESMAP.get(subRuleType);
        DlpCommonUtil.getInstance().deleteRecordINCriteria(baseTable, "DATARULE_ID", dataRuleIDs);
    }

    /**
     * To update customer id and last modified user in CustomRuleDetails
     *
     * @param dataRuleId
     * @param modifiedBy
     * @param customerId
     * @throws DataAccessException
     */
    private void updateCustomRuleDetailsTable(Long dataRuleId, long modifiedBy, long customerId) throws DataAccessException {
        // Matches on the rule ID. It writes customerId as the owner and stamps modifiedBy. Both
        // updateDLPCustomDataRule overloads call this after they update DataRules.
        UpdateQuery detailsUpdateQuery = new UpdateQueryImpl("CustomRuleDetails");
        Criteria detailsCriteria = new Criteria(Column.getColumn("CustomRuleDetails", "DATARULE_ID"), dataRuleId, 0);
        detailsUpdateQuery.setCriteria(detailsCriteria);
        detailsUpdateQuery.setUpdateColumn("CUSTOMER_ID", customerId);
        detailsUpdateQuery.setUpdateColumn("LAST_MODIFIED_BY", modifiedBy);
        SyMUtil.getPersistence().update(detailsUpdateQuery);
    }

}
