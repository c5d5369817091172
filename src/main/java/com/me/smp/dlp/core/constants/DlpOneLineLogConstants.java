/*
 * Defines the string event keys for one-line logging, plus a MODULE label. Each key's value is the
 * same text as its constant name, so a key reads the same in code and in the log.
 */
package com.me.smp.dlp.core.constants;

public class DlpOneLineLogConstants {

    /**
     * This is the only constant whose value differs from its own name; all the others are event
     * keys.
     */
    public static final String MODULE                               = "DataLossPrevention";

    /**
     * Policy, data group and BJ keys come in SUCCESS and FAILED pairs, one pair for each create,
     * modify or delete action they name.
     */
    public static final String POLICY_CREATION_SUCCESS              = "POLICY_CREATION_SUCCESS";
    public static final String POLICY_CREATION_FAILED               = "POLICY_CREATION_FAILED";
    public static final String POLICY_MODIFICATION_SUCCESS          = "POLICY_MODIFICATION_SUCCESS";
    public static final String POLICY_MODIFICATION_FAILED           = "POLICY_MODIFICATION_FAILED";
    public static final String POLICY_DELETE_SUCCESS                = "POLICY_DELETE_SUCCESS";
    public static final String POLICY_DELETE_FAILED                 = "POLICY_DELETE_FAILED";
    public static final String DATA_GROUP_CREATION_SUCCESS          = "DATA_GROUP_CREATION_SUCCESS";
    public static final String DATA_GROUP_CREATION_FAILED           = "DATA_GROUP_CREATION_FAILED";
    public static final String DATA_GROUP_MODIFICATION_SUCCESS      = "DATA_GROUP_MODIFICATION_SUCCESS";
    public static final String DATA_GROUP_MODIFICATION_FAILED       = "DATA_GROUP_MODIFICATION_FAILED";
    public static final String DATA_GROUP_DELETION_SUCCESS          = "DATA_GROUP_DELETION_SUCCESS";
    public static final String DATA_GROUP_DELETION_FAILED           = "DATA_GROUP_DELETION_FAILED";
    public static final String BJ_MODIFICATION_SUCCESS              = "BJ_MODIFICATION_SUCCESS";
    public static final String BJ_MODIFICATION_FAILED               = "BJ_MODIFICATION_FAILED";
    /**
     * PT_CB and PT_RULE keys add an IGNORED outcome beside INITIATED and FAILED, so they form
     * triples and have no SUCCESS key.
     */
    public static final String PT_CB_INITIATED                      = "PT_CB_INITIATED";
    public static final String PT_CB_FAILED                         = "PT_CB_FAILED";
    public static final String PT_CB_IGNORED                        = "PT_CB_IGNORED";
    public static final String PT_RULE_INITIATED                    = "PT_RULE_INITIATED";
    public static final String PT_RULE_FAILED                       = "PT_RULE_FAILED";
    public static final String PT_RULE_IGNORED                      = "PT_RULE_IGNORED";
    public static final String DLP_SYSTEM_EVENT_FAILED              = "DLP_SYSTEM_EVENT_FAILED";
}
