// Stand-in of the host server framework: the hooks an add-on module gives the host's add-on service.
package com.me.devicemanagement.framework.addons;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int addOnState, JSONObject customPropertiesValue);

    boolean addOnPreHandling(int addOnState, JSONObject customPropertiesValue);

    boolean addOnPostHandling(int addOnState, JSONObject customPropertiesValue);

    void addOnPreHandlingRevert(int addOnState, JSONObject customPropertiesValue);

    void addOnPostHandlingRevert(int addOnState, JSONObject customPropertiesValue);

    void addOrModifyAddonsForBulkResources(JSONObject propertiesToUpdate);

    boolean isResourceApplicableForAddon(Long resourceID);

    boolean isGroupApplicableForAddon(Long groupID);

    void addAddonForResource(Long resourceID);

    void removeAddonForResource(Long resourceID);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    List<String> getDependentModules();

    Set<Long> getViewIdListToBeHandled();

    boolean updateDSMetaDataFiles();

    boolean updatedDSMetaDataFiles(JSONObject propertiesToUpdate);
}
