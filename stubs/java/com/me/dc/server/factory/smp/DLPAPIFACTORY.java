// Stand-in of the host server framework: what other modules may ask of the DLP module (implemented by DlpInternalController).
package com.me.dc.server.factory.smp;

import java.util.List;

public interface DLPAPIFACTORY {

    Boolean deleteDLPPolicy(List<Long> policyIDs, Long customerID);

    void modifyAgentSettings(String migrate);

    void changeDlpSchedulerState(boolean status);
}
