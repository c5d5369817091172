// Stand-in of the host server framework: the host's registrations of the module's hooks (what its service and module lists do).
package com.me.devicemanagement.framework.server.launcher;

import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.dlp.api.v1.controller.DlpInternalController;
import com.me.smp.dlp.api.v1.service.config.DlpConfig;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.dlp.core.license.DLPLicenseHandler;
import com.me.smp.dlp.core.service.handler.DlpConfigHandler;

public class HostRegistrations {

    private HostRegistrations() {
    }

    public static void register() {
        SecurityAddonListenerHandler.registerAddonHandler("EndpointDLP", DlpAddonHandler.getInstance());
        SingleConfigUtilCore.getInstance().registerConfiguration(2030, "DLP", DlpConfig.class, DlpConfigHandler.getInstance());
        DLPApiFactoryProvider.setDLPApiFactory(new DlpInternalController());
        LicenseProvider.getInstance().registerServiceHandler(new DLPLicenseHandler());
    }
}
