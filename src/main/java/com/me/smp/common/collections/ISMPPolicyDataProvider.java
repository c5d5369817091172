/*
 * Lookups by collection id: the custom groups it targets, the customer that owns it, and its
 * stored meta data.
 */
package com.me.smp.common.collections;

import java.util.HashMap;
import java.util.List;

/**
 * Collection facts a module's configuration handler needs.
 */
public interface ISMPPolicyDataProvider {

    List<Long> getResourceIDsAssociatedToCollection(Long collectionId);

    Long getCustomerIDFromCollection(Long collectionId);

    HashMap<String, Object> getCollectionMetaData(Long collectionId);
}
