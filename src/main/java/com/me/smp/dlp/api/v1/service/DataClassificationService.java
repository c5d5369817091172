package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.dlp.api.v1.model.CustomRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.DataCategoryBean;
import com.me.smp.dlp.api.v1.model.DataGroupBean;
import com.me.smp.dlp.api.v1.model.DataRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DlpCountryBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FalsePositiveRuleInfoBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.PreDefinedRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpDeploymentSummaryUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state, and every method works from its arguments and the util singletons, so
 * the one instance from getInstance serves all callers.
 */
public class DataClassificationService {

    private static DataClassificationService dataClassificationService;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Class name written into each log record next to the method name, in the shared "class,
     * method, exception" format used by every catch block.
     */
    private static final String SOURCE_CLASS = DataClassificationService.class.getName();

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static DataClassificationService getInstance() {
        if (dataClassificationService == null) {
            dataClassificationService = new DataClassificationService();
        }
        return dataClassificationService;
    }

    /**
     * Saves a data group with its rule membership and returns the group id: the bean's own id when
     * isUpdate is true, or the id generated by createDLPDataGroup otherwise. On update, actualDO
     * must hold the group's rules as they were stored before this save, because custom rules found
     * there but no longer submitted are deleted at the end. A DataAccessException is rethrown as
     * is and any other exception is wrapped in a RuntimeException, so a caught error never returns
     * normally.
     */
    public Long createOrUpdateDLPDataGroup(DataGroupBean dataGroupBean, Boolean isUpdate, DataObject actualDO)
            throws DataAccessException {
        final String sourceMethod = "createOrUpdateDLPDataGroup";
        Long dataGroupId = null;
        try {
            // Maps each rule id of the group to its per-group occurrence override; a null value
            // means the rule's own NO_OF_OCCURRENCES applies. Custom rules always go in with null.
            HashMap<Long, Long> rulesMap = new HashMap<>();
            if (isUpdate) {
                dataGroupId = dataGroupBean.getDataGroupId();
                // Every relation row of the group is dropped first and rebuilt from the submitted
                // rules below, so a rule left out of the request loses its membership in this
                // group.
                DlpCommonUtil.getInstance().deleteRecord("DataGroupToRuleRel", "DATAGROUP_ID", dataGroupId);
                DataClassificationUtil.getInstance().updateDLPDataGroup(dataGroupId, dataGroupBean.getDataGroupName(),
                        dataGroupBean.getDataGroupDescription(), DlpConstants.SENSITIVE_LABEL_ID.intValue(),
                        dataGroupBean.getLastModifiedTime(), dataGroupBean.getLastModifiedUserId(), dataGroupBean.getCustomerId());
            } else {
                // A new group takes its creation time and creator from the bean, while the update
                // branch above uses the last-modified fields.
                dataGroupId = DataClassificationUtil.getInstance().createDLPDataGroup(dataGroupBean.getDataGroupName(),
                        dataGroupBean.getDataGroupDescription(),
                        DlpConstants.SENSITIVE_LABEL_ID.intValue(), dataGroupBean.getCreationTime(), dataGroupBean.getCreatedUserId(),
                        dataGroupBean.getCustomerId());
            }

            //Preparing DataGroupToRuleRel
            ArrayList<CustomRuleSummaryBean> customRuleSummaryBeanList = dataGroupBean.getDataRuleSummaryBeanList();
            // Ids of submitted custom rules that already existed, whether updated or unchanged;
            // these are the ones spared when stale custom rules are pruned on update.
            List<Long> customRuleIdList = new ArrayList<>();
            Long customRuleId;
            if (customRuleSummaryBeanList != null && !customRuleSummaryBeanList.isEmpty()) {
                for (CustomRuleSummaryBean customRuleSummaryBean : customRuleSummaryBeanList) {
                    // Returns a value only for a newly created rule; an existing rule yields null,
                    // so the null branch records the bean's own id as one to keep.
                    customRuleId = createOrUpdateDLPDataRule(customRuleSummaryBean,
                            dataGroupBean.getLastModifiedUserId(), dataGroupBean.getLastModifiedTime(), dataGroupBean.getCustomerId());
                    if (customRuleId != null) {
                        // Writing the new id back into the bean has to happen before the rulesMap
                        // entry below, or the relation would be keyed by the bean's missing id.
                        customRuleSummaryBean.setDataRuleId(customRuleId);
                    } else {
                        customRuleIdList.add(customRuleSummaryBean.getDataRuleId());
                    }
                    rulesMap.put(customRuleSummaryBean.getDataRuleId(), null);
                }
            }

            HashMap predefinedRulesMap = dataGroupBean.fetchPredefinedRulesMap(); //Map<RuleID, NoOfOccurences>
            // With no predefined rules requested, the group's relations come only from the custom
            // rules above.
            if (!predefinedRulesMap.isEmpty()) {
                List<Long> predefinedRuleIDs = new ArrayList<>(predefinedRulesMap.keySet());
                // Loads the stored rows of the requested predefined rules; an id with no DataRules
                // row never reaches rulesMap and so gets no relation.
                DataObject predefinedRulesDO = DlpCommonUtil.getInstance().getRecordINCriteria("DataRules", "DATARULE_ID",
                        predefinedRuleIDs.toArray());
                if (predefinedRulesDO != null && !predefinedRulesDO.isEmpty()) {
                    Iterator itr = predefinedRulesDO.getRows("DataRules");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long dataRuleID = (Long) row.get("DATARULE_ID");
                        Long occurrenceCount = (Long) row.get("NO_OF_OCCURRENCES");

                        if (predefinedRulesMap.get(dataRuleID) != null && !predefinedRulesMap.get(dataRuleID).equals(occurrenceCount)) {   //keeping the given occurrence count only if it differs from the rule's default, else null.
                            // Example: a rule with a stored default of 3 requested with 5 stores
                            // 5, while a request of 3 or null stores null.
                            rulesMap.put(dataRuleID, (Long) predefinedRulesMap.get(dataRuleID));
                        } else {
                            rulesMap.put(dataRuleID, null);
                        }
                    }
                }
            }

            //Creating DataGroupToRuleRel
            DataClassificationUtil.getInstance().createDataGroupToRuleRel(dataGroupId, rulesMap);

            // Pruning runs only on update, deleting the stored custom rules that the request no
            // longer carries.
            if (isUpdate) {
                // Stored rule ids picked from actualDO by the criteria on DATARULE_ID and
                // USER_DEFINED_LIMIT; removeAll then leaves only those absent from the request.
                List<Long> actualCustomRuleList = DBUtil.getColumnValuesAsList(actualDO.getRows("DataRules", new Criteria(
                        new Column("DataRules", "DATARULE_ID"),
                        DlpConstants.USER_DEFINED_LIMIT, 4)), "DATARULE_ID");
                actualCustomRuleList.removeAll(customRuleIdList);
                // Groups leftover rule ids by sub-rule type, because deleteDLPCustomDataRule takes
                // one type per call. Example: leftovers 1001 (type 1), 1002 (type 2) and 1003
                // (type 1) give {1=[1001, 1003], 2=[1002]} and two delete calls.
                HashMap<Integer, List<Long>> subRuleMap = new HashMap<>();
                Integer subRuleID;

                for (Long customRuleId1 : actualCustomRuleList) {

                    // The type comes from the stored row in actualDO, since these rules are no
                    // longer in the request.
                    subRuleID = (Integer) actualDO.getRow("DataRules", new Criteria(new Column("DataRules", "DATARULE_ID"), customRuleId1, 0)).get("DATASUB_RULE_TYPEID");

                    if (subRuleMap.containsKey(subRuleID)) {
                        List<Long> dgIDs = subRuleMap.get(subRuleID);
                        dgIDs.add(customRuleId1);
                        subRuleMap.put(subRuleID, dgIDs);
                    } else {
                        List<Long> dgIDs = new ArrayList<>();
                        dgIDs.add(customRuleId1);
                        subRuleMap.put(subRuleID, dgIDs);
                    }
                }

                // One delete call per sub-rule type collected above.
                for (Map.Entry<Integer, List<Long>> entry : subRuleMap.entrySet()) {
                    DataClassificationUtil.getInstance().deleteDLPCustomDataRule(entry.getValue(), entry.getKey());
                }
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // DataAccessException keeps its own type for callers that catch it; other failures are
            // wrapped so the declared throws clause still holds.
            if (exception instanceof DataAccessException) {
                throw (DataAccessException) exception;
            }
            throw new RuntimeException(exception);
        }
        return dataGroupId;
    }

    /**
     * Builds the full view of one group of the given customer, or returns null when nothing is
     * found or any step fails, the failure being logged. The lookup at the start sits outside the
     * try, so its DataAccessException reaches the caller.
     */
    public DataGroupBean getDataGroup(long dataGroupId, long customerId)
            throws DataAccessException {
        final String sourceMethod = "getDataGroup";
        DataGroupBean dataGroupBean = null;

        DataObject dataObject = DataClassificationUtil.getInstance().getDLPDataGroup(dataGroupId, customerId);
        try {
            // An empty result is turned into an exception only to reach the shared catch, which
            // logs it and leaves dataGroupBean null.
            if (dataObject.isEmpty()) {
                throw new Exception("No Data Group found for given dataGroupId");
            }
            final Iterator dataGroupIterator = dataObject.getRows("DataGroup");
            // Only the first DataGroup row is used; rules and relations are read from the same
            // DataObject.
            if (dataGroupIterator.hasNext()) {
                final Row dataGroup = (Row) dataGroupIterator.next();
                dataGroupBean = new DataGroupBean();
                dataGroupBean.setDataGroupId((Long) dataGroup.get("DATAGROUP_ID"));
                dataGroupBean.setDataGroupName((String) dataGroup.get("DATAGROUP_NAME"));
                dataGroupBean.setDataGroupDescription((String) dataGroup.get("DESCRIPTION"));
                // Stored user ids are turned into user names for display.
                dataGroupBean.setCreatedUser(DMUserHandler.getUserNameFromUserID((Long) dataGroup.get("CREATED_BY")));
                dataGroupBean.setLabelId((Long) dataGroup.get("LABEL_ID"));
                dataGroupBean.setCreationTime((Long) dataGroup.get("CREATION_TIME"));
                dataGroupBean.setLastModifiedUser(DMUserHandler.getUserNameFromUserID((Long) dataGroup.get("LAST_MODIFIED_BY")));
                dataGroupBean.setLastModifiedTime((Long) dataGroup.get("LAST_MODIFIED"));
                ArrayList<PreDefinedRuleBean> preDefinedRuleBeanList = new ArrayList();

                // Rules come from the same DataObject as the group row, so the group query has to
                // bring DataRules and DataGroupToRuleRel rows along.
                final Iterator ruleIterator = dataObject.getRows("DataRules");
                ArrayList<CustomRuleSummaryBean> customRuleSummaryBeanList = new ArrayList();
                while (ruleIterator.hasNext()) {
                    final Row ruleRow = (Row) ruleIterator.next();
                    long dataRuleId = (long) ruleRow.get("DATARULE_ID");
                    // Ids below USER_DEFINED_LIMIT are predefined rules, reported with their
                    // effective count; the rest are custom rules, reported with their full
                    // definition.
                    if (dataRuleId < DlpConstants.USER_DEFINED_LIMIT) {
                        PreDefinedRuleBean preDefinedRuleBean = new PreDefinedRuleBean();
                        preDefinedRuleBean.setDataRuleId(dataRuleId);
                        //Checking if any particular instance of the rule exist with custom no. of occurence (count)
                        Criteria ruleIdCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, 0);
                        // The relation row is matched on DATARULE_ID alone, which relies on the
                        // DataObject carrying relation rows of this group only. Example: default 3
                        // in DataRules with 5 in DataGroupToRuleRel gives 5; a null override gives
                        // 3.
                        Row occurrenceRow = dataObject.getRow("DataGroupToRuleRel", ruleIdCriteria);
                        if (occurrenceRow == null || occurrenceRow.get("NO_OF_OCCURRENCES") == null) {
                            preDefinedRuleBean.setNoOfOccurrence((Long) ruleRow.get("NO_OF_OCCURRENCES"));
                        } else {
                            preDefinedRuleBean.setNoOfOccurrence((Long) occurrenceRow.get("NO_OF_OCCURRENCES"));
                        }
                        preDefinedRuleBeanList.add(preDefinedRuleBean);
                    } else {
                        // Issues a separate summary query for each custom rule; a rule whose
                        // summary comes back null is left out of the list.
                        DataRuleSummaryBean dataRuleSummaryBean = getDataRuleSummary(dataRuleId);
                        if (dataRuleSummaryBean != null) {
                            customRuleSummaryBeanList.add(new CustomRuleSummaryBean(dataRuleSummaryBean));
                        }
                    }
                }
                // Both lists are set even when empty, so a found group never carries null rule
                // lists from here.
                dataGroupBean.setDataRuleSummaryBeanList(customRuleSummaryBeanList);
                dataGroupBean.setDataRuleDetails(preDefinedRuleBeanList);
            }

        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupBean;
    }

    /**
     * Lists every data category with the id of its data class. An empty table, or any failure such
     * as a category lacking a DataCategoryToClassRel row, is logged and the list built so far is
     * returned, possibly empty.
     */
    public List<DataCategoryBean> getDataCategory()
            throws DataAccessException {
        final String sourceMethod = "getDataCategory";
        List<DataCategoryBean> dataCategoryBeanList = new ArrayList<>();
        DataObject dataCategoryObject = DataClassificationUtil.getInstance().getDLPDataCategory();
        try {
            if (dataCategoryObject.isEmpty()) {
                throw new Exception("No Data Category found");
            }
            final Iterator dataCategoryIterator = dataCategoryObject.getRows("DataCategory");
            while (dataCategoryIterator.hasNext()) {
                final Row dataCategoryRow = (Row) dataCategoryIterator.next();
                DataCategoryBean dataCategoryBean = new DataCategoryBean();
                Long dataCategoryId = (Long) dataCategoryRow.get("DATACATEGORY_ID");
                dataCategoryBean.setDataCategoryId(dataCategoryId);
                dataCategoryBean.setDataCategoryName((String) dataCategoryRow.get("DATACATEGORY_NAME"));
                dataCategoryBean.setDescription((String) dataCategoryRow.get("DESCRIPTION"));
                // The class id comes from the relation row for this category within the same
                // DataObject; a missing row makes getRow return null and the chained get throws.
                dataCategoryBean.setDataClassId((Long) dataCategoryObject.getRow("DataCategoryToClassRel", new Criteria(
                        new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), dataCategoryId, 0)).get("DATACLASS_ID"));
                dataCategoryBeanList.add(dataCategoryBean);
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataCategoryBeanList;
    }

    /**
     * Lists all data rules with their category, class, country and default occurrence count,
     * sorted by rule name. A failure is logged and ends the loop, returning the rules gathered so
     * far.
     */
    public List<DataRuleDetailBean> getDataRules()
            throws DataAccessException {
        final String sourceMethod = "getDataRules";
        List<DataRuleDetailBean> dataRuleDetailBeanList = new ArrayList<>();

        DataObject dataObject = DataClassificationUtil.getInstance().getDLPDataRule();
        try {
            if (dataObject.isEmpty()) {
                throw new Exception("No Data rules found for given dataCategoryId or country");
            }
            final Iterator ruleIterator = dataObject.getRows("DataRules");
            while (ruleIterator.hasNext()) {
                DataRuleDetailBean dataRuleDetailBean = new DataRuleDetailBean();
                final Row ruleRow = (Row) ruleIterator.next();
                Long dataRuleId = (Long) ruleRow.get("DATARULE_ID");
                dataRuleDetailBean.setRuleId(dataRuleId);
                dataRuleDetailBean.setRuleName((String) ruleRow.get("DATARULE_NAME"));
                dataRuleDetailBean.setSubRuleTypeId((Integer) ruleRow.get("DATASUB_RULE_TYPEID"));
                dataRuleDetailBean.setCountryId((Long) ruleRow.get("COUNTRY_ID"));
                // Category and class are resolved in two hops through relation rows in the same
                // DataObject, rule to category and then category to class; a missing hop throws
                // and stops the listing.
                Long dataCategoryId = (Long) dataObject.getRow("DataCategoryToRuleRel", new Criteria(
                        new Column("DataCategoryToRuleRel", "DATARULE_ID"), dataRuleId, 0)).get("DATACATEGORY_ID");
                dataRuleDetailBean.setDataCategoryId(dataCategoryId);
                Long dataClassId = (Long) dataObject.getRow("DataCategoryToClassRel", new Criteria(
                        new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), dataCategoryId, 0)).get("DATACLASS_ID");
                dataRuleDetailBean.setDataClassId(dataClassId);
                dataRuleDetailBean.setNoOfOccurrence((Long) ruleRow.get("NO_OF_OCCURRENCES"));
                dataRuleDetailBeanList.add(dataRuleDetailBean);
            }

            // The comparator orders names descending and reversed() flips it, so the net order is
            // ascending: B, A, C becomes A, B, C.
            Comparator<DataRuleDetailBean> compareByRuleName = (o1, o2) -> o2.getRuleName().
                    compareTo(o1.getRuleName());
            Collections.sort(dataRuleDetailBeanList, compareByRuleName.reversed());

        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataRuleDetailBeanList;
    }

    /**
     * Returns the stored definition of one rule, or null when the lookup comes back empty; a
     * failure after the bean is created returns it partly filled. Sub-rule detail follows
     * DATASUB_RULE_TYPEID: 1 regex values and dictionary words, 2 keyword file and case flag, 3
     * fingerprint file, 4 file extensions. createOrUpdateDLPDataRule compares this result with
     * incoming data to decide whether a rule changed.
     */
    public DataRuleSummaryBean getDataRuleSummary(Long dataRuleId)
            throws DataAccessException {
        final String sourceMethod = "getDataRuleSummary";
        // The lookup runs before the try, so its DataAccessException reaches the caller instead of
        // being logged.
        DataObject dataRuleSummaryObject = DataClassificationUtil.getInstance().getDLPDataRuleSummary(dataRuleId);
        DataRuleSummaryBean dataRuleSummaryBean = null;
        List<String> dataGroupNameList = null;
        try {
            if (!dataRuleSummaryObject.isEmpty()) {
                dataRuleSummaryBean = new DataRuleSummaryBean();
                // Names of the groups holding the rule are gathered only for predefined ids; for
                // custom rules dataGroupNameList stays null and is never set on the bean.
                if (dataRuleId < DlpConstants.USER_DEFINED_LIMIT) {
                    final Iterator dataGroupIterator = dataRuleSummaryObject.getRows("DataGroup");
                    if (dataGroupIterator.hasNext()) {
                        dataGroupNameList = new ArrayList<>();
                        while (dataGroupIterator.hasNext()) {
                            final Row dataGroupRow = (Row) dataGroupIterator.next();
                            dataGroupNameList.add((String) dataGroupRow.get("DATAGROUP_NAME"));
                        }
                    }
                }
                final Iterator dataRuleSummaryIterator = dataRuleSummaryObject.getRows("DataRules");
                // A non-empty result without a DataRules row still yields a bean, with its fields
                // left unset.
                if (dataRuleSummaryIterator.hasNext()) {
                    final Row dataRuleRow = (Row) dataRuleSummaryIterator.next();
                    if (dataGroupNameList != null) {
                        dataRuleSummaryBean.setDataGroupNameList((List<String>) dataGroupNameList);
                    }
                    // The cast unboxes an Integer; a null type throws, and the catch returns the
                    // bean as filled up to here.
                    int subRuleTypeId = (int) dataRuleRow.get("DATASUB_RULE_TYPEID");
                    dataRuleSummaryBean.setSubRuleTypeId(subRuleTypeId);
                    dataRuleSummaryBean.setDataRuleId((Long) dataRuleRow.get("DATARULE_ID"));
                    dataRuleSummaryBean.setDataRuleName((String) dataRuleRow.get("DATARULE_NAME"));
                    dataRuleSummaryBean.setDataRuleType((Integer) dataRuleRow.get("RULE_TYPE"));
                    dataRuleSummaryBean.setDataRuleDescription((String) dataRuleRow.get("DATARULE_DESCRIPTION"));
                    dataRuleSummaryBean.setNoOfOccurrence((Long) dataRuleRow.get("NO_OF_OCCURRENCES"));
                    // Types outside 1 to 4 get no sub-rule detail.
                    if (subRuleTypeId == 1) {
                        Iterator regexIterator = dataRuleSummaryObject.getRows("RegexRules");
                        RegexSubRuleBean regexSubRuleBean = null;
                        // With no regex rows the regex bean stays null even if dictionary words
                        // exist, so dictionary words are read only alongside regex values.
                        if (regexIterator.hasNext()) {
                            regexSubRuleBean = new RegexSubRuleBean();
                            List<String> regexValueList = new ArrayList<>();
                            while (regexIterator.hasNext()) {
                                Row regexRow = (Row) regexIterator.next();
                                regexValueList.add((String) regexRow.get("REGEX_VALUE"));
                            }
                            regexSubRuleBean.setRegexValueList(regexValueList);
                            List<String> dictionaryWordList = new ArrayList<>();
                            Iterator dictionaryWordIterator = dataRuleSummaryObject.getRows("DictionaryWords");
                            while (dictionaryWordIterator.hasNext()) {
                                Row dictionaryWordRow = (Row) dictionaryWordIterator.next();
                                dictionaryWordList.add((String) dictionaryWordRow.get("DICTIONARY_WORD"));
                            }
                            regexSubRuleBean.setDictionaryWordList(dictionaryWordList);
                        }
                        dataRuleSummaryBean.setRegexSubRuleBean(regexSubRuleBean);
                    } else if (subRuleTypeId == 2) {
                        Row keywordRow = dataRuleSummaryObject.getRow("KeywordRules");
                        KeywordSubRuleBean keywordSubRuleBean = new KeywordSubRuleBean();
                        if (keywordRow != null) {
                            // CASE_SENSITIVE is stored as a Long; only 1 means case-sensitive, and
                            // any other value gives false.
                            Boolean caseSensitive = (((long) keywordRow.get("CASE_SENSITIVE") == 1) ? true : false);
                            keywordSubRuleBean.setCaseSensitive(caseSensitive);
                            // Only the last path element is kept: both name and location get the
                            // bare file name, unlike getRuleInfo, which reports the full path as
                            // location. Example: a stored /data/kw/list.txt yields list.txt for
                            // both.
                            Path filePath = Paths.get((String) keywordRow.get("KEYWORD_FILE_LOCATION"));
                            Path fileName = filePath.getFileName();
                            FileDetailBean fileDetailBean = new FileDetailBean();
                            fileDetailBean.setFileName(fileName.toString());
                            fileDetailBean.setFileLocation(fileName.toString());
                            keywordSubRuleBean.setFileDetailBean(fileDetailBean);
                        }
                        dataRuleSummaryBean.setKeywordSubRuleBean(keywordSubRuleBean);
                    } else if (subRuleTypeId == 3) {
                        // Fingerprint rules get the same bare-file-name treatment as keyword
                        // rules.
                        Row fingerprintRow = dataRuleSummaryObject.getRow("FingerPrintDocumentRules");
                        FingerprintSubRuleBean fingerprintSubRuleBean = new FingerprintSubRuleBean();
                        if (fingerprintRow != null) {
                            Path filePath = Paths.get((String) fingerprintRow.get("FINGERPRINT_FILE_LOCATION"));
                            Path fileName = filePath.getFileName();
                            FileDetailBean fileDetailBean = new FileDetailBean();
                            fileDetailBean.setFileName(fileName.toString());
                            fileDetailBean.setFileLocation(fileName.toString());
                            fingerprintSubRuleBean.setFileDetailBean(fileDetailBean);
                        }
                        dataRuleSummaryBean.setFingerprintSubRuleBean(fingerprintSubRuleBean);
                    } else if (subRuleTypeId == 4) {
                        // The extension list is set even when empty.
                        List<String> extensionList = new ArrayList<>();
                        Iterator extensionIterator = dataRuleSummaryObject.getRows("FileExtensionRules");
                        while (extensionIterator.hasNext()) {
                            Row fileExtensionRow = (Row) extensionIterator.next();
                            extensionList.add((String) fileExtensionRow.get("FILE_EXTENSION_VALUE"));
                        }
                        dataRuleSummaryBean.setExtensionList(extensionList);
                    }
                }
            }

        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataRuleSummaryBean;
    }

    /**
     * Writes one custom rule and returns its id only when a new rule was created; an existing
     * rule, changed or not, returns null. Failures are logged here, not thrown: one up to and
     * including the category relation returns null, while one only in the sub-rule write still
     * returns the new id.
     */
    private Long createOrUpdateDLPDataRule(CustomRuleSummaryBean customRuleSummaryBean, Long lastModifiedBy,
            Long lastModifiedTime, Long customerId)
            throws DataAccessException {
        final String sourceMethod = "createOrUpdateDLPDataRule";
        Long dataRuleId = null;
        boolean isNewRuleAdded = false;
        int subRuleTypeId = customRuleSummaryBean.getSubRuleTypeId();
        // A bean that carries an id is treated as an existing rule; one without an id is created.
        boolean isUpdate = customRuleSummaryBean.getDataRuleId() != null;
        try {
            if (isUpdate) {
                DataRuleSummaryBean dataRuleSummaryBean = getDataRuleSummary(customRuleSummaryBean.getDataRuleId());
                // An unchanged rule is left alone: dataRuleId stays null, so the sub-rule rewrite
                // below is skipped too.
                if (isCustomRuleModified(customRuleSummaryBean, dataRuleSummaryBean)) {
                    dataRuleId = customRuleSummaryBean.getDataRuleId();
                    // Old sub-rules are removed under the stored sub-rule type, not the requested
                    // one, so switching a rule from regex to keyword clears the regex rows before
                    // the keyword rows are written.
                    DataClassificationUtil.getInstance().deleteSubRules(Collections.singletonList(dataRuleId),
                            dataRuleSummaryBean.getSubRuleTypeId());
                    DataClassificationUtil.getInstance().updateDLPCustomDataRule(dataRuleId, customRuleSummaryBean.fetchMap(),
                            lastModifiedBy, lastModifiedTime, customerId);
                    DataClassificationUtil.getInstance().updateDLPCategory(dataRuleId, customRuleSummaryBean.getDataRuleName(),
                            customRuleSummaryBean.getDataRuleDescription());

                }
            } else {
                dataRuleId = DataClassificationUtil.getInstance().createDLPCustomDataRule(customRuleSummaryBean.fetchMap(), lastModifiedBy, lastModifiedTime, customerId);
                DataClassificationUtil.getInstance().createDLPCategoryToRuleRel(dataRuleId, customRuleSummaryBean.getDataRuleName(), customRuleSummaryBean.getDataRuleDescription());
                isNewRuleAdded = true;
            }

            // Runs for new rules and for changed rules; sub-rules are written under the requested
            // subRuleTypeId.
            if (dataRuleId != null) {
                DataClassificationUtil.getInstance().updateSubRules(dataRuleId, customerId, subRuleTypeId, customRuleSummaryBean.getRegexSubRuleBean(), customRuleSummaryBean.getKeywordSubRuleBean(), customRuleSummaryBean.getFingerprintSubRuleBean(), customRuleSummaryBean.getExtensionList());
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return (isNewRuleAdded ? dataRuleId : null);
    }

    /**
     * Returns true when the incoming rule differs from the stored summary. Only keys of the
     * incoming fetchMap are compared, two nulls counting as equal and one null as a difference.
     * Sub-rule lists are compared by size and then element by element in order, so [a, b] against
     * [b, a] counts as changed. Any exception, such as a null stored regex bean, yields true, so
     * doubt leads to a rewrite rather than a skipped save.
     */
    private boolean isCustomRuleModified(CustomRuleSummaryBean customRuleSummaryBean, DataRuleSummaryBean dataRuleSummary) {
        final String sourceMethod = "isCustomRuleModified";
        try {
            HashMap<String, Object> customRuleSummaryMap = customRuleSummaryBean.fetchMap();
            HashMap<String, Object> dataRuleSummaryMap = dataRuleSummary.fetchMap();
            for (Map.Entry mapElement : customRuleSummaryMap.entrySet()) {
                String key = (String) mapElement.getKey();
                if (customRuleSummaryMap.get(key) == null || dataRuleSummaryMap.get(key) == null) {
                    if (customRuleSummaryMap.get(key) != null || dataRuleSummaryMap.get(key) != null) {
                        return true;
                    }
                } else {
                    // Values are compared with equals, so a Long 5 matches a Long 5 but not an
                    // Integer 5.
                    if (!customRuleSummaryMap.get(key).equals(dataRuleSummaryMap.get(key))) {
                        return true;
                    }
                }
            }
            // Type-specific checks follow the incoming sub-rule type and compare against the
            // stored summary's bean of that same type.
            if (customRuleSummaryBean.getSubRuleTypeId() == 1) {
                if (customRuleSummaryBean.getRegexSubRuleBean().getRegexValueList().size() != dataRuleSummary.getRegexSubRuleBean().getRegexValueList().size()) {
                    return true;
                }
                if (customRuleSummaryBean.getRegexSubRuleBean().getDictionaryWordList().size() != dataRuleSummary.getRegexSubRuleBean().getDictionaryWordList().size()) {
                    return true;
                }
                List<String> regexValueList = customRuleSummaryBean.getRegexSubRuleBean().getRegexValueList();
                List<String> actualRegexValueList = dataRuleSummary.getRegexSubRuleBean().getRegexValueList();
                for (int i = 0; i < regexValueList.size(); i++) {
                    if (!regexValueList.get(i).equals(actualRegexValueList.get(i))) {
                        return true;
                    }
                }
                List<String> dictionaryValueList = customRuleSummaryBean.getRegexSubRuleBean().getDictionaryWordList();
                List<String> actualDictionaryValueList = dataRuleSummary.getRegexSubRuleBean().getDictionaryWordList();
                for (int i = 0; i < dictionaryValueList.size(); i++) {
                    if (!dictionaryValueList.get(i).equals(actualDictionaryValueList.get(i))) {
                        return true;
                    }
                }
            } else if (customRuleSummaryBean.getSubRuleTypeId() == 2) {
                // Keyword and fingerprint maps are compared only on the incoming keys, and a null
                // incoming value throws, which the catch turns into true.
                HashMap<String, Object> keywordMap = customRuleSummaryBean.getKeywordSubRuleBean().fetchMap();
                HashMap<String, Object> actualKeywordMap = dataRuleSummary.getKeywordSubRuleBean().fetchMap();
                for (Map.Entry mapElement : keywordMap.entrySet()) {
                    String key = (String) mapElement.getKey();
                    if (!keywordMap.get(key).equals(actualKeywordMap.get(key))) {
                        return true;
                    }
                }
            } else if (customRuleSummaryBean.getSubRuleTypeId() == 3) {
                HashMap<String, Object> fingerPrintMap = customRuleSummaryBean.getFingerprintSubRuleBean().fetchMap();
                HashMap<String, Object> actualFingerPrintMap = dataRuleSummary.getFingerprintSubRuleBean().fetchMap();
                for (Map.Entry mapElement : fingerPrintMap.entrySet()) {
                    String key = (String) mapElement.getKey();
                    if (!fingerPrintMap.get(key).equals(actualFingerPrintMap.get(key))) {
                        return true;
                    }
                }
            } else if (customRuleSummaryBean.getSubRuleTypeId() == 4) {
                // Extension lists must match in size and then in order, element by element.
                if (customRuleSummaryBean.getExtensionList().size() != dataRuleSummary.getExtensionList().size()) {
                    return true;
                }
                List<String> extensionList = customRuleSummaryBean.getExtensionList();
                List<String> actualExtensionList = dataRuleSummary.getExtensionList();
                for (int i = 0; i < extensionList.size(); i++) {
                    if (!extensionList.get(i).equals(actualExtensionList.get(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            return true;
        }
        return false;
    }

    /**
     * Lists id and name of each rule in the given group; an empty result or a failure is logged
     * and yields an empty or partial list.
     */
    public ArrayList<DataRuleDetailBean> getDataGroupSummary(Long dataGroupId)
            throws DataAccessException {
        final String sourceMethod = "getDataGroupSummary";
        ArrayList<DataRuleDetailBean> dataRuleDetailBeanList = new ArrayList();
        try {
            // The lookup sits inside the try here, so even its DataAccessException is only logged.
            DataObject dataObject = DataClassificationUtil.getInstance().getDLPDataGroupSummary(dataGroupId);
            if (dataObject.isEmpty()) {
                throw new Exception("No dataGroupSummary found for given dataGroupId");
            }
            final Iterator dataGroupSummaryIterator = dataObject.getRows("DataRules");
            while (dataGroupSummaryIterator.hasNext()) {
                DataRuleDetailBean dataRuleDetailBean = new DataRuleDetailBean();
                final Row dataRuleRow = (Row) dataGroupSummaryIterator.next();
                dataRuleDetailBean.setRuleId((long) dataRuleRow.get("DATARULE_ID"));
                dataRuleDetailBean.setRuleName((String) dataRuleRow.get("DATARULE_NAME"));
                dataRuleDetailBeanList.add(dataRuleDetailBean);
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataRuleDetailBeanList;
    }

    /**
     * Lists id and name of each data group of the customer, logging any failure and returning what
     * was built, possibly nothing.
     */
    public ArrayList<DataGroupDetailBean> getAllDataGroup(Long customerId)
            throws DataAccessException {
        final String sourceMethod = "getAllDataGroup";
        ArrayList<DataGroupDetailBean> dataGroupDetailBeanList = new ArrayList();
        try {
            DataObject dataObject = DataClassificationUtil.getInstance().getAllDataGroups(customerId);
            if (dataObject.isEmpty()) {
                throw new Exception("No dataGroup found");
            }
            final Iterator dataGroupIterator = dataObject.getRows("DataGroup");
            while (dataGroupIterator.hasNext()) {
                DataGroupDetailBean dataGroupDetailBean = new DataGroupDetailBean();
                final Row dataGroupRow = (Row) dataGroupIterator.next();
                dataGroupDetailBean.setDataGroupId((Long) dataGroupRow.get("DATAGROUP_ID"));
                dataGroupDetailBean.setDataGroupName((String) dataGroupRow.get("DATAGROUP_NAME"));
                dataGroupDetailBeanList.add(dataGroupDetailBean);
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupDetailBeanList;
    }

    /**
     * Returns the custom groups that getOtherCgsForDataGroups finds for the given data groups, one
     * bean per Resource row, so no rows give an empty list. There is no catch, so failures reach
     * the caller.
     */
    public List<CustomGroupBean> getCustomGroupsForDataGroups(List<Long> dataGroupIds) throws DataAccessException {
        List<CustomGroupBean> customGroups = new ArrayList();
        DataObject dataObject = DataClassificationUtil.getInstance().getOtherCgsForDataGroups(dataGroupIds);
        Iterator resourceIterator = dataObject.getRows("Resource");
        while (resourceIterator.hasNext()) {
            CustomGroupBean customGroupBean = new CustomGroupBean();
            Row resourceRow = (Row) resourceIterator.next();
            Long resourceID = (Long) resourceRow.get("RESOURCE_ID");
            String resourceName = (String) resourceRow.get("NAME");

            customGroupBean.setResourceID(resourceID);
            // The category is set only when a matching CustomGroup row exists; otherwise it stays
            // at the bean's default.
            Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resourceID, 0));
            if (cgRow != null) {
                customGroupBean.setCgCategory((Integer) cgRow.get("GROUP_CATEGORY"));
            }
            customGroupBean.setName(resourceName);
            customGroups.add(customGroupBean);
        }
        return customGroups;
    }

    /**
     * Builds the view used to edit a rule for false positives within one custom group; a null
     * dataRuleId returns an empty bean with no lookup. The occurrence count is the smallest
     * effective count across the data groups holding the rule. Sub-rule detail mirrors
     * getDataRuleSummary except that file locations keep the full path. Failures after the lookup
     * are logged and the bean is returned as filled.
     */
    public FalsePositiveRuleInfoBean getRuleInfo(Long dataRuleId, Long customGroupID) throws DataAccessException {
        final String sourceMethod = "getRuleInfo";
        FalsePositiveRuleInfoBean falsePositiveRuleBean = new FalsePositiveRuleInfoBean();
        if (dataRuleId != null) {

            // Rule info is fetched for the single customGroupID passed in.
            final DataObject dataRuleSummaryObject = DlpDeploymentSummaryUtil.getInstance().getRulesInfo(Collections.singletonList(customGroupID), dataRuleId);
            DataGroupDetailBean dataGroupDetailBean = null;
            List<DataGroupDetailBean> dataGroupDetailBeanList = null;
            // Starts at Long.MAX_VALUE so the first Math.min takes the first group's real count.
            Long settingCount = Long.MAX_VALUE;

            try {
                if (!dataRuleSummaryObject.isEmpty()) {
                    if (dataRuleSummaryObject.containsTable("DataGroup")) {
                        List<Long> daraGroupIds = new ArrayList<>();
                        dataGroupDetailBeanList = new ArrayList();
                        final Iterator dataGroupIterator = dataRuleSummaryObject.getRows("DataGroup");
                        while (dataGroupIterator.hasNext()) {
                            dataGroupDetailBean = new DataGroupDetailBean();
                            final Row dataGroupRow = (Row) dataGroupIterator.next();
                            Long groupId = (Long) dataGroupRow.get("DATAGROUP_ID");
                            daraGroupIds.add(groupId);
                            dataGroupDetailBean.setDataGroupName((String) dataGroupRow.get("DATAGROUP_NAME"));
                            dataGroupDetailBean.setDataGroupId(groupId);
                            dataGroupDetailBeanList.add(dataGroupDetailBean);

                            // Per group, an override in DataGroupToRuleRel wins, else the rule's
                            // default from the DataRules row. Example: group A with override 5 and
                            // group B with no override on a default of 3 give min(5, 3) = 3.
                            Row custRow = dataRuleSummaryObject.getRow("DataGroupToRuleRel", new Criteria(new Column("DataGroupToRuleRel", "DATAGROUP_ID"), groupId, 0));
                            if (custRow == null || custRow.get("NO_OF_OCCURRENCES") == null) {
                                settingCount = Math.min((long) dataRuleSummaryObject.getRow("DataRules").get("NO_OF_OCCURRENCES"), settingCount);
                            } else {
                                settingCount = Math.min((long) custRow.get("NO_OF_OCCURRENCES"), settingCount);
                            }
                        }
                        // Custom groups linked to the collected data groups; a failure there is
                        // caught by the surrounding catch like any other.
                        falsePositiveRuleBean.setCustomGroups(getCustomGroupsForDataGroups(daraGroupIds));
                    }

                    final Iterator dataRuleSummaryIterator = dataRuleSummaryObject.getRows("DataRules");

                    if (dataRuleSummaryIterator.hasNext()) {
                        final Row dataRuleRow = (Row) dataRuleSummaryIterator.next();
                        // Data groups are attached only when at least one DataGroup row was read.
                        if (dataGroupDetailBean != null) {
                            falsePositiveRuleBean.setDataGroups((List<DataGroupDetailBean>) dataGroupDetailBeanList);
                        }
                        int subRuleTypeId = (int) dataRuleRow.get("DATASUB_RULE_TYPEID");
                        falsePositiveRuleBean.setSubRuleTypeId(subRuleTypeId);
                        falsePositiveRuleBean.setDataRuleId((Long) dataRuleRow.get("DATARULE_ID"));
                        falsePositiveRuleBean.setDataRuleName((String) dataRuleRow.get("DATARULE_NAME"));
                        falsePositiveRuleBean.setNoOfOccurrence((Long) settingCount);
                        if (subRuleTypeId == 1) {
                            Iterator regexIterator = dataRuleSummaryObject.getRows("RegexRules");
                            RegexSubRuleBean regexSubRuleBean = null;
                            if (regexIterator.hasNext()) {
                                regexSubRuleBean = new RegexSubRuleBean();
                                List<String> regexValueList = new ArrayList<>();
                                while (regexIterator.hasNext()) {
                                    Row regexRow = (Row) regexIterator.next();
                                    regexValueList.add((String) regexRow.get("REGEX_VALUE"));
                                }
                                regexSubRuleBean.setRegexValueList(regexValueList);
                                List<String> dictionaryWordList = new ArrayList<>();
                                Iterator dictionaryWordIterator = dataRuleSummaryObject.getRows("DictionaryWords");
                                while (dictionaryWordIterator.hasNext()) {
                                    Row dictionaryWordRow = (Row) dictionaryWordIterator.next();
                                    dictionaryWordList.add((String) dictionaryWordRow.get("DICTIONARY_WORD"));
                                }
                                regexSubRuleBean.setDictionaryWordList(dictionaryWordList);
                            }
                            falsePositiveRuleBean.setRegexSubRuleBean(regexSubRuleBean);
                        } else if (subRuleTypeId == 2) {
                            Row keywordRow = dataRuleSummaryObject.getRow("KeywordRules");
                            KeywordSubRuleBean keywordSubRuleBean = new KeywordSubRuleBean();
                            if (keywordRow != null) {
                                Boolean caseSensitive = (((long) keywordRow.get("CASE_SENSITIVE") == 1) ? true : false);
                                keywordSubRuleBean.setCaseSensitive(caseSensitive);
                                Path filePath = Paths.get((String) keywordRow.get("KEYWORD_FILE_LOCATION"));
                                Path fileName = filePath.getFileName();
                                FileDetailBean fileDetailBean = new FileDetailBean();
                                fileDetailBean.setFileName(fileName.toString());
                                // Location keeps the whole stored path here, while
                                // getDataRuleSummary reports only the file name.
                                fileDetailBean.setFileLocation(filePath.toString());
                                keywordSubRuleBean.setFileDetailBean(fileDetailBean);
                            }
                            falsePositiveRuleBean.setKeywordSubRuleBean(keywordSubRuleBean);
                        } else if (subRuleTypeId == 3) {
                            Row fingerprintRow = dataRuleSummaryObject.getRow("FingerPrintDocumentRules");
                            FingerprintSubRuleBean fingerprintSubRuleBean = new FingerprintSubRuleBean();
                            if (fingerprintRow != null) {
                                Path filePath = Paths.get((String) fingerprintRow.get("FINGERPRINT_FILE_LOCATION"));
                                Path fileName = filePath.getFileName();
                                FileDetailBean fileDetailBean = new FileDetailBean();
                                fileDetailBean.setFileName(fileName.toString());
                                fileDetailBean.setFileLocation(filePath.toString());
                                fingerprintSubRuleBean.setFileDetailBean(fileDetailBean);
                            }
                            falsePositiveRuleBean.setFingerprintSubRuleBean(fingerprintSubRuleBean);
                        } else if (subRuleTypeId == 4) {
                            List<String> extensionList = new ArrayList<>();
                            Iterator extensionIterator = dataRuleSummaryObject.getRows("FileExtensionRules");
                            while (extensionIterator.hasNext()) {
                                Row fileExtensionRow = (Row) extensionIterator.next();
                                extensionList.add((String) fileExtensionRow.get("FILE_EXTENSION_VALUE"));
                            }
                            falsePositiveRuleBean.setExtensionList(extensionList);
                        }
                    }
                }

            } catch (final Exception exception) {
                LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                        new Object[]{SOURCE_CLASS, sourceMethod, exception});
            }
        }
        return falsePositiveRuleBean;
    }

    /**
     * Applies a false-positive edit to one rule, then marks the groups in dGList modified and
     * notifies listeners. A custom rule is deleted or gets a new occurrence count and rewritten
     * sub-rules; a predefined rule loses its relation to dGList or gets a per-group override.
     * Nothing is caught, so any failure reaches the caller before the event is fired.
     */
    public void updateFalsePositiveRule(FalsePositiveRuleInfoBean bean, boolean removeRule, Long occurrence,
            List<Long> dGList, Long userID, Long custID, Long modifiedTime) throws Exception {
        DataClassificationUtil dataClassificationUtil = DataClassificationUtil.getInstance();
        Long dataRuleId = bean.getDataRuleId();
        int subRuleTypeID = bean.getSubRuleTypeId();
        List<String> extensions = bean.getExtensionList();
        FingerprintSubRuleBean fingerprintSubRuleBean = bean.getFingerprintSubRuleBean();
        KeywordSubRuleBean keywordSubRuleBean = bean.getKeywordSubRuleBean();
        RegexSubRuleBean regexSubRuleBean = bean.getRegexSubRuleBean();

        // Ids at or above USER_DEFINED_LIMIT are custom rules changed directly; ids below it are
        // predefined rules changed only per data group.
        if (dataRuleId >= DlpConstants.USER_DEFINED_LIMIT) {
            if (removeRule) {
                // A custom rule is removed through deleteDLPCustomDataRule under the bean's
                // sub-rule type, rather than per group as in the predefined branch.
                dataClassificationUtil.deleteDLPCustomDataRule(Collections.singletonList(dataRuleId), subRuleTypeID);
            } else {
                dataClassificationUtil.updateDLPCustomDataRule(dataRuleId, occurrence, userID, modifiedTime, custID);
                // Sub-rules are cleared under the bean's sub-rule type and then rewritten from the
                // bean, so the bean must carry the complete sub-rule set, not only the changes.
                dataClassificationUtil.deleteSubRules(Collections.singletonList(dataRuleId), subRuleTypeID);
                // The owning customer id is read from CustomRuleDetails instead of custID, so the
                // rewritten sub-rules keep the rule's own customer; a missing row makes getRow
                // return null and the chained get throws.
                Long customerId = (Long) DlpCommonUtil.getInstance()
                        .getRecord("CustomRuleDetails", "DATARULE_ID", dataRuleId)
                        .getRow("CustomRuleDetails")
                        .get("CUSTOMER_ID");
                dataClassificationUtil.updateSubRules(dataRuleId, customerId, subRuleTypeID,
                        regexSubRuleBean, keywordSubRuleBean, fingerprintSubRuleBean, extensions);
            }
        } else {
            // Predefined rules are never deleted here; only their relation to the groups in dGList
            // is touched.
            if (removeRule) {
                dataClassificationUtil.deleteDataGroupToRuleRel(dGList, dataRuleId);
            } else {
                // The rule's stored default decides whether an override is needed.
                Long defaultOccurrence = (Long) DlpCommonUtil.getInstance()
                        .getRecord("DataRules", "DATARULE_ID", dataRuleId)
                        .getRow("DataRules")
                        .get("NO_OF_OCCURRENCES");
                // An override is written only when it differs from the default. An existing
                // override is cleared when the default is requested again.
                if (!defaultOccurrence.equals(occurrence)) {
                    dataClassificationUtil.modifyPreDefOccCount(dataRuleId, occurrence, dGList);
                } else {
                    dataClassificationUtil.modifyPreDefOccCount(dataRuleId, null, dGList);
                }
            }
        }

        // Audit details carried by the event: time, acting user id, login name and an invokedBy
        // value.
        Properties props = new Properties();
        props.put("performedTime", modifiedTime);
        props.put("userID", userID);
        props.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        props.put("invokedBy", 2);

        // Marks the groups in dGList modified by userID at modifiedTime and returns a map keyed by
        // group id that the event carries.
        HashMap<Long, String> dataGroupMap = dataClassificationUtil.modifyDLPDataGroup(dGList, userID, modifiedTime);

        // Listeners are invoked once, with all groups in dGList under custID.
        DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, custID, props);
        DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent, 1);
    }

    /**
     * Lists data classes led by a synthetic entry named All with id 0. That entry is added only
     * when the DataClass table has rows; an empty table or a failure leaves the list empty or
     * partial.
     */
    public List<DataClassBean> getDataClass()
            throws DataAccessException {
        final String sourceMethod = "getDataClass";
        List<DataClassBean> dataClassList = new ArrayList<>();

        try {
            DataObject dataObject = DlpCommonUtil.getInstance().getRecord("DataClass", null, null);
            if (dataObject.isEmpty()) {
                throw new Exception("No dataClass found");
            }
            DataClassBean dummyDataClassBean = new DataClassBean();
            dummyDataClassBean.setDataClassName("All");
            dummyDataClassBean.setDataClassId((long) 0);
            dataClassList.add(dummyDataClassBean);
            final Iterator dataClassIterator = dataObject.getRows("DataClass");
            while (dataClassIterator.hasNext()) {
                DataClassBean dataClassBean = new DataClassBean();
                final Row dataClassRow = (Row) dataClassIterator.next();
                dataClassBean.setDataClassId((long) dataClassRow.get("DATACLASS_ID"));
                dataClassBean.setDataClassName((String) dataClassRow.get("DATACLASS_NAME"));
                dataClassList.add(dataClassBean);
            }

        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataClassList;
    }

    public List<DlpCountryBean> getDlpCountries()
            throws DataAccessException {
        final String sourceMethod = "getDlpCountries";
        List<DlpCountryBean> dlpCountryBeanList = new ArrayList<>();
        try {
            DataObject dataObject = DlpCommonUtil.getInstance().getRecord("Country", null, null);
            if (dataObject.isEmpty()) {
                throw new Exception("No country found");
            }

            // Only Country rows matching the criteria on DlpDefaults.DEFAULT_COUNTRY_ID are
            // listed.
            final Iterator dlpCountryIterator = dataObject.getRows("Country", new Criteria(new Column("Country", "COUNTRY_ID"), DlpDefaults.DEFAULT_COUNTRY_ID, 1));
            while (dlpCountryIterator.hasNext()) {
                DlpCountryBean dlpCountryBean = new DlpCountryBean();
                final Row dlpCountryRow = (Row) dlpCountryIterator.next();
                dlpCountryBean.setCountryId((Long) dlpCountryRow.get("COUNTRY_ID"));
                dlpCountryBean.setCountryName((String) dlpCountryRow.get("COUNTRY_NAME"));
                dlpCountryBeanList.add(dlpCountryBean);

                // Sorting runs after each add, and the last pass follows the last add, so the list
                // ends ascending by country name, the descending comparator being reversed as in
                // getDataRules.
                Comparator<DlpCountryBean> compareByCountryName = (o1, o2) -> o2.getCountryName().
                        compareTo(o1.getCountryName());
                Collections.sort(dlpCountryBeanList, compareByCountryName.reversed());

            }

        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dlpCountryBeanList;
    }

    /**
     * Maps each data group associated with the given rules to its customer id. Returns null, not
     * an empty map, when nothing is found or a failure is logged, so callers must check before
     * passing it to modifyAssociatedDataGroups, which reads its keys directly.
     */
    public HashMap<Long, Long> getAssociatedDataGroupIds(List<Long> dataRuleIds)
            throws DataAccessException {
        final String sourceMethod = "getAssociatedDataGroupIds";
        HashMap<Long, Long> dataGroupIdMap = null;
        try {
            DataObject dataObject = DataClassificationUtil.getInstance().getAllAssociatedDatGroups(dataRuleIds);
            if (!dataObject.isEmpty()) {
                dataGroupIdMap = new HashMap<>();
                final Iterator dataGroupIterator = dataObject.getRows("DataGroup");
                while (dataGroupIterator.hasNext()) {
                    final Row dataGroupRow = (Row) dataGroupIterator.next();
                    dataGroupIdMap.put((Long) dataGroupRow.get("DATAGROUP_ID"), (Long) dataGroupRow.get("CUSTOMER_ID"));
                }
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupIdMap;
    }

    /**
     * Marks the given groups modified in one call, then fires one DataGroupEvent per customer
     * holding only that customer's groups. Example: {10=1, 11=2, 12=1} gives an event for customer
     * 1 with groups 10 and 12 and one for customer 2 with group 11. A failure is logged and
     * rethrown.
     */
    public void modifyAssociatedDataGroups(HashMap<Long, Long> dataGroupIdMap, Long modifiedTime) throws Exception {
        final String sourceMethod = "modifyAssociatedDataGroups";

        try {
            Properties props = new Properties();
            // Only the time is recorded; no user is attached, in line with the null user passed to
            // modifyDLPDataGroup.
            props.put("performedTime", modifiedTime);

            List<Long> dataGroupIDs = new ArrayList(dataGroupIdMap.keySet());
            HashMap<Long, String> dgNameMap = DataClassificationUtil.getInstance().modifyDLPDataGroup(dataGroupIDs, null, modifiedTime);
            // The set drops duplicate customer ids so each customer gets exactly one event.
            Set<Long> customerIdSet = new HashSet(dataGroupIdMap.values());
            for (Long customerId : customerIdSet) {
                HashMap<Long, String> dataGroupMap = new HashMap();
                for (Long dataGroupId : dataGroupIdMap.keySet()) {
                    // Scans every group for each customer; equals on the stored Long compares
                    // values, not references.
                    if (dataGroupIdMap.get(dataGroupId).equals(customerId)) {
                        dataGroupMap.put(dataGroupId, dgNameMap.get(dataGroupId));
                    }
                }
                // The same Properties object is shared by all events fired in this call.
                DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerId, props);
                DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent, 1);
            }
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Deletes a data group after first deleting the custom rules found in dataObject, which must
     * hold the group's DataRules rows; predefined rules are not deleted. Custom rules are batched
     * per sub-rule type because deleteDLPCustomDataRule takes one type per call. A failure is
     * logged and rethrown.
     */
    public void deleteDLPDataGroup(Long dataGroupId, DataObject dataObject) throws DataAccessException {
        final String sourceMethod = "deleteDLPDataGroup";
        try {
            HashMap<Integer, List<Long>> subRuleMap = new HashMap<>();
            // Rule ids come from the caller's dataObject and are not re-queried, so it has to be
            // loaded before the group is changed.
            Iterator dataRuleIterator = dataObject.getRows("DataRules");
            while (dataRuleIterator.hasNext()) {
                Row dataRuleRow = (Row) dataRuleIterator.next();
                Long dataRuleId = (Long) dataRuleRow.get("DATARULE_ID");
                Integer subRuleId = (Integer) dataRuleRow.get("DATASUB_RULE_TYPEID");
                if (dataRuleId >= DlpConstants.USER_DEFINED_LIMIT) {
                    if (subRuleMap.containsKey(subRuleId)) {
                        List<Long> dataRuleIDs = subRuleMap.get(subRuleId);
                        dataRuleIDs.add(dataRuleId);
                        subRuleMap.put(subRuleId, dataRuleIDs);
                    } else {
                        List<Long> dataRuleIDs = new ArrayList<>();
                        dataRuleIDs.add(dataRuleId);
                        subRuleMap.put(subRuleId, dataRuleIDs);
                    }
                }
            }
            for (Map.Entry<Integer, List<Long>> entry : subRuleMap.entrySet()) {
                DataClassificationUtil.getInstance().deleteDLPCustomDataRule(entry.getValue(), entry.getKey());
            }

            // The group row goes last, after its custom rules are removed.
            DataClassificationUtil.getInstance().deleteDataGroup(dataGroupId);
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }
}
