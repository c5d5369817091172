/*
 * Drives one module sync in a set order. addSyncProperties sets the keys, and downloadCRSFile
 * fetches and parses the meta-data into the crsMetaData field. synchronizeModule then finds the
 * module there, downloads its file, unpacks and parses it, and writes its data classes, categories
 * and rules to the database through applyRules. Without a successful downloadCRSFile,
 * synchronizeModule returns -1. The instance holds the properties and the parsed meta-data between
 * calls, so one handler serves one sync at a time.
 */
package com.me.smp.dataclassengine.core.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dataclassengine.core.util.DlpSyncHelperUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Syncs one module of the classification repository at a time. The repository is a base URL with
 * a meta-data file that lists each module's file and the unpack definitions:
 * <pre>
 * &lt;crs-meta-data&gt;
 *     &lt;definition name="additionalrulesgunzip" unpack="gunzip"/&gt;
 *     &lt;module name="additional-rules" file="dlp-crs/additional-rules.xml.gz"/&gt;
 * &lt;/crs-meta-data&gt;
 * </pre>
 * Files are downloaded under &lt;server home&gt;/&lt;baseFolder&gt;. Status codes of synchronizeModule:
 * 0 updated, 1 already up to date, 102 module not offered by the repository (statuses untouched),
 * -3 a diff sync could not be applied (full sync required), -1 failure.
 */
public class DlpSyncHandler {

    private static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");
    private static final String SOURCE_CLASS = DlpSyncHandler.class.getName();

    private static final int SYNC_UPDATED = 0;
    private static final int SYNC_UP_TO_DATE = 1;
    private static final int SYNC_NOT_OFFERED = 102;
    private static final int SYNC_FULL_SYNC_REQUIRED = -3;
    private static final int SYNC_FAILED = -1;

    /**
     * Keys read here: crsFile, moduleKeyName, decryptionKey, syncFileType, definitionName, baseurl
     * and baseFolder.
     */
    private final Properties syncProperties = new Properties();
    /**
     * Set by downloadCRSFile and reset to null when that fails, so a failed download cannot leave
     * an older meta-data document in use.
     */
    private Document crsMetaData = null;

    /**
     * Replaces the settings of the previous call, so a key the caller removed no longer applies.
     */
    public void addSyncProperties(Properties properties) {
        syncProperties.clear();
        syncProperties.putAll(properties);
    }

    /**
     * Deletes the download folder with everything in it.
     */
    public void downloadDirectoryCleanUp() {
        File downloadDir = getDownloadDirectory();
        // A missing folder is not an error, so clean-up can run before the first download.
        if (!downloadDir.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(downloadDir.toPath())) {
            // Reverse order puts each file and subfolder before its parent, so a folder is already
            // empty when File.delete reaches it. The results of delete are not checked, so a file
            // that cannot be removed stays without any error.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not clean up the download folder " + downloadDir, ex);
        }
    }

    /**
     * Downloads and reads the repository meta-data file. Returns 0 when it was read, -1 otherwise.
     */
    public int downloadCRSFile() {
        String crsFile = syncProperties.getProperty("crsFile");
        try {
            // The meta-data is fetched with no modified-since marker (-1), so it is downloaded on
            // every call. A missing crsFile makes the download throw, and the method returns -1.
            File localFile = saveToDownloadDirectory(openConnection(crsFile, -1L), crsFile);
            // parseXml closes the stream it is given.
            crsMetaData = parseXml(Files.newInputStream(localFile.toPath()));
            LOGGER.log(Level.INFO, "Downloaded the repository meta-data file {0}", crsFile);
            return 0;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, SOURCE_CLASS + " : downloadCRSFile : could not read " + crsFile, ex);
            crsMetaData = null;
            return SYNC_FAILED;
        }
    }

    /**
     * Syncs the module named by moduleKeyName. Without fullSync a module file that has not changed
     * since the last applied one (its If-Modified-Since marker) is left alone.
     */
    public int synchronizeModule(boolean fullSync) {
        String moduleKeyName = syncProperties.getProperty("moduleKeyName");
        try {
            // There is no decoder in this build, so an encrypted module can't be synced.
            if (syncProperties.getProperty("decryptionKey") != null) {
                LOGGER.log(Level.SEVERE, "Module {0} is encrypted and needs decryption, which this server cannot do; sync failed", moduleKeyName);
                return SYNC_FAILED;
            }
            // Checked before the module lookup, because findElement reads crsMetaData directly.
            if (crsMetaData == null) {
                LOGGER.log(Level.SEVERE, "Module {0}: the repository meta-data file was not downloaded", moduleKeyName);
                return SYNC_FAILED;
            }
            Element module = findElement("module", moduleKeyName);
            // A module the repository does not list returns 102 without downloading anything.
            if (module == null) {
                LOGGER.log(Level.INFO, "Module {0} is not offered by the repository", moduleKeyName);
                return SYNC_NOT_OFFERED;
            }
            // The file type is checked after the module lookup, so an unsupported type still
            // yields 102 when the module is not offered.
            if (!"xml".equalsIgnoreCase(syncProperties.getProperty("syncFileType"))) {
                LOGGER.log(Level.SEVERE, "Module {0}: sync file type {1} is not supported", new Object[]{moduleKeyName, syncProperties.getProperty("syncFileType")});
                return SYNC_FAILED;
            }
            String unpack = null;
            String definitionName = syncProperties.getProperty("definitionName");
            // Without definitionName, the file is read as is. With one, the definition must exist
            // in the meta-data, and its unpack attribute picks the unpacking, such as gunzip.
            if (definitionName != null) {
                Element definition = findElement("definition", definitionName);
                if (definition == null) {
                    LOGGER.log(Level.SEVERE, "Module {0}: definition {1} is not in the repository meta-data", new Object[]{moduleKeyName, definitionName});
                    return SYNC_FAILED;
                }
                // openUnpacked treats a null or empty value as no unpacking.
                unpack = definition.getAttribute("unpack");
            }

            // The marker holds the Last-Modified time of the last applied file, stored under a
            // parameter name specific to the module.
            String markerParam = DlpSyncHelperUtil.getInstance().getIfModifiedSinceParamName(moduleKeyName);
            long ifModifiedSince = -1L;
            String marker = DBCrawlerSyncUtil.getStaticCrawlerParam(markerParam);
            // A full sync ignores the marker, so the file is always downloaded and applied again.
            // A non-numeric marker makes parseLong throw, and the sync returns -1.
            if (!fullSync && marker != null) {
                ifModifiedSince = Long.parseLong(marker);
            }

            URLConnection connection = openConnection(module.getAttribute("file"), ifModifiedSince);
            // Only HTTP connections give a status code. Other URL schemes fall through to the
            // Last-Modified check below.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                LOGGER.log(Level.INFO, "Module {0} is up to date", moduleKeyName);
                return SYNC_UP_TO_DATE;
            }
            long lastModified = connection.getLastModified();
            // Also catches servers that ignore If-Modified-Since. Example: with marker 1000,
            // Last-Modified 1000 counts as up to date and 1001 is downloaded. When either time is
            // unknown (0 or less), the file is downloaded.
            if (ifModifiedSince > 0 && lastModified > 0 && lastModified <= ifModifiedSince) {
                LOGGER.log(Level.INFO, "Module {0} is up to date", moduleKeyName);
                return SYNC_UP_TO_DATE;
            }
            File localFile = saveToDownloadDirectory(connection, module.getAttribute("file"));

            Document rules;
            try (InputStream in = openUnpacked(localFile, unpack)) {
                rules = parseXml(in);
            }
            try {
                int count = applyRules(rules.getDocumentElement());
                LOGGER.log(Level.INFO, "Module {0}: {1} rules applied", new Object[]{moduleKeyName, count});
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Module " + moduleKeyName + ": could not apply the rules", ex);
                // Only a failure while applying maps to -3, and only outside a full sync. A full
                // sync that fails to apply returns -1.
                return fullSync ? SYNC_FAILED : SYNC_FULL_SYNC_REQUIRED;
            }
            // The marker advances only after all rules applied, so a failed apply meets the same
            // file again on the next run. With no Last-Modified time, the marker is left as it
            // was.
            if (lastModified > 0) {
                DBCrawlerSyncUtil.updateStaticCrawlerParam(markerParam, String.valueOf(lastModified));
            }
            return SYNC_UPDATED;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, SOURCE_CLASS + " : synchronizeModule : sync of module " + moduleKeyName + " failed", ex);
            return SYNC_FAILED;
        }
    }

    private File getDownloadDirectory() {
        // baseFolder defaults to dataclassrepo under the installation folder.
        return new File(SyMUtil.getInstallationDir(), syncProperties.getProperty("baseFolder", "dataclassrepo"));
    }

    private URLConnection openConnection(String relativePath, long ifModifiedSince) throws IOException {
        // String.valueOf turns a missing baseurl into the text "null", which then fails to parse
        // as a URL.
        String baseUrl = String.valueOf(syncProperties.get("baseurl"));
        // The trailing slash changes how the relative path resolves. A base ending in /repo would
        // have repo replaced by the path, while /repo/ keeps it.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        URLConnection connection = new URL(new URL(baseUrl), relativePath).openConnection();
        // The header is set only when a marker exists; values of 0 or less mean none.
        if (ifModifiedSince > 0) {
            connection.setIfModifiedSince(ifModifiedSince);
        }
        return connection;
    }

    private File saveToDownloadDirectory(URLConnection connection, String relativePath) throws IOException {
        File downloadDir = getDownloadDirectory();
        File localFile = new File(downloadDir, relativePath);
        // The path comes from the repository, so it must stay inside the download folder.
        if (!localFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
            throw new IOException("File path outside the download folder: " + relativePath);
        }
        // Parent folders come from the repository path, for example dlp-crs for
        // dlp-crs/additional-rules.xml.gz, and are created as needed.
        localFile.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING overwrites an earlier download of the same path, so the local copy
            // is the one just fetched.
            Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return localFile;
    }

    private InputStream openUnpacked(File localFile, String unpack) throws IOException {
        InputStream in = Files.newInputStream(localFile.toPath());
        if (unpack == null || unpack.isEmpty()) {
            return in;
        }
        if ("gunzip".equalsIgnoreCase(unpack)) {
            return new GZIPInputStream(in);
        }
        // The file stream is closed before throwing, since the caller never receives it to close.
        in.close();
        throw new IOException("Unknown unpack method " + unpack);
    }

    private Document parseXml(InputStream in) throws Exception {
        // Wrapping the argument in try-with-resources makes parseXml close the stream for every
        // caller.
        try (InputStream input = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations and entity expansion stops a downloaded file from
            // bringing in entity definitions. A file that declares a DOCTYPE fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(input);
        }
    }

    private Element findElement(String tagName, String name) {
        // getElementsByTagName searches the whole tree, and the first element with a matching name
        // wins. A null name throws, which synchronizeModule turns into -1.
        NodeList nodes = crsMetaData.getDocumentElement().getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Applies the module's rows in file order: dataClass, category and rule elements. A rule's
     * regex, dictionary-word and category links are replaced by the ones in the file.
     * Returns the number of rules applied.
     */
    private int applyRules(Element root) throws DataAccessException {
        int ruleCount = 0;
        // All rules of one file get the same LAST_MODIFIED time, taken once before the loop.
        long now = System.currentTimeMillis();
        // Each element is written as soon as it is read. An unknown element stops the loop after
        // the earlier elements are already stored.
        for (Element element : childElements(root)) {
            String tag = element.getTagName();
            if (tag.equals("dataClass")) {
                saveRow("DataClass", "DATACLASS_ID", longAttr(element, "id"),
                        "DATACLASS_NAME", element.getAttribute("name"));
            } else if (tag.equals("category")) {
                Long categoryId = longAttr(element, "id");
                saveRow("DataCategory", "DATACATEGORY_ID", categoryId,
                        "DATACATEGORY_NAME", element.getAttribute("name"),
                        "DESCRIPTION", element.getAttribute("description"));
                // The category's class links are replaced: old links are deleted and exactly one
                // link, to dataClassId, is added.
                deleteRows("DataCategoryToClassRel", "DATACATEGORY_ID", categoryId);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                Row classRel = new Row("DataCategoryToClassRel");
                classRel.set("DATACATEGORY_ID", categoryId);
                classRel.set("DATACLASS_ID", longAttr(element, "dataClassId"));
                dataObject.addRow(classRel);
                SyMUtil.getPersistence().add(dataObject);
            } else if (tag.equals("rule")) {
                applyRule(element, now);
                ruleCount++;
            } else {
                throw new IllegalArgumentException("Unknown element " + tag);
            }
        }
        return ruleCount;
    }

    private void applyRule(Element element, long now) throws DataAccessException {
        Long ruleId = longAttr(element, "id");
        // Repository rules are predefined rules, whose ids stay below the custom rule range.
        if (ruleId >= DlpConstants.USER_DEFINED_LIMIT) {
            throw new IllegalArgumentException("Rule id " + ruleId + " is in the custom rule range");
        }
        // subRuleType, occurrences and countryId must be numeric. Otherwise parsing throws, and
        // synchronizeModule reports an apply failure.
        saveRow("DataRules", "DATARULE_ID", ruleId,
                "DATARULE_NAME", element.getAttribute("name"),
                "DATARULE_DESCRIPTION", element.getAttribute("description"),
                "DATASUB_RULE_TYPEID", Integer.valueOf(element.getAttribute("subRuleType")),
                "NO_OF_OCCURRENCES", longAttr(element, "occurrences"),
                "RULE_TYPE", DlpConstants.PRE_DEFINED_RULE_TYPE,
                "LAST_MODIFIED", now,
                "COUNTRY_ID", longAttr(element, "countryId"));

        // The rule's old regexes, dictionary words and category link are removed before the new
        // ones are added in one batch, so entries missing from the file do not survive.
        deleteRows("RegexRules", "DATARULE_ID", ruleId);
        deleteRows("DictionaryWords", "DATARULE_ID", ruleId);
        deleteRows("DataCategoryToRuleRel", "DATARULE_ID", ruleId);

        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row categoryRel = new Row("DataCategoryToRuleRel");
        categoryRel.set("DATACATEGORY_ID", longAttr(element, "categoryId"));
        categoryRel.set("DATARULE_ID", ruleId);
        dataObject.addRow(categoryRel);
        // Any child other than regex or dictionaryWord throws after the DataRules row and the
        // deletes above are done, and none of the new links are added.
        for (Element subRow : childElements(element)) {
            if (subRow.getTagName().equals("regex")) {
                Row regexRow = new Row("RegexRules");
                regexRow.set("DATARULE_ID", ruleId);
                regexRow.set("REGEX_VALUE", subRow.getTextContent());
                regexRow.set("PRIORITY", longAttr(subRow, "priority"));
                dataObject.addRow(regexRow);
            } else if (subRow.getTagName().equals("dictionaryWord")) {
                Row dictionaryRow = new Row("DictionaryWords");
                dictionaryRow.set("DATARULE_ID", ruleId);
                dictionaryRow.set("DICTIONARY_WORD", subRow.getTextContent());
                dataObject.addRow(dictionaryRow);
            } else {
                throw new IllegalArgumentException("Unknown element " + subRow.getTagName() + " in rule " + ruleId);
            }
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    private List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private Long longAttr(Element element, String name) {
        // Long.valueOf throws NumberFormatException for a non-numeric attribute, and for a missing
        // one, since DOM getAttribute returns an empty string then.
        return Long.valueOf(element.getAttribute(name));
    }

    /**
     * Updates the row with this key, or adds it when there is none. columnValues holds column
     * name and value pairs.
     */
    private void saveRow(String tableName, String keyColumn, Long key, Object... columnValues) throws DataAccessException {
        // The row is read by key first to choose between insert and update. Setting the key again
        // on an existing row leaves it unchanged.
        DataObject dataObject = SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), key, 0));
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(tableName) : dataObject.getRow(tableName);
        row.set(keyColumn, key);
        // columnValues is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // Example: ("NAME", "x", "DESCRIPTION", "y") sets two columns.
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        SyMUtil.getPersistence().update(dataObject);
    }

    private void deleteRows(String tableName, String column, Long value) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        // Deletes every row whose column equals the value. Matching no rows is not an error.
        deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, column), value, 0));
        SyMUtil.getPersistence().delete(deleteQuery);
    }
}
