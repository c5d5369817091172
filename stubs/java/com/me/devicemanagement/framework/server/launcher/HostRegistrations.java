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
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.dlp.core.dataprovider.dlp.DlpCGDeploymentsDataProvider;
import com.me.smp.dlp.core.messages.DLPMessageHandler;
import com.me.smp.dlp.core.service.EndpointDlpSpecificQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HostRegistrations {

    private static final Logger LOGGER = Logger.getLogger(HostRegistrations.class.getName());

    private HostRegistrations() {
    }

    public static void register() {
        restoreDlpAddonState();
        SecurityAddonListenerHandler.registerAddonHandler("EndpointDLP", DlpAddonHandler.getInstance());
        SecurityAddonListenerHandler.registerAddonQueryProvider("EndpointDLP", new EndpointDlpSpecificQueryProvider());
        SingleConfigUtilCore.getInstance().registerConfiguration(2030, "DLP", DlpConfig.class, DlpConfigHandler.getInstance());
        DLPApiFactoryProvider.setDLPApiFactory(new DlpInternalController());
        MessageProvider.getInstance().registerMsgHandler("DLP_ADDON_COMPONENT_INSTALLATION_FAILED", new DLPMessageHandler());
        CustomGroupUtil.getInstance().addCGDeploymentsProvider(DlpCGDeploymentsDataProvider.getInstance());
    }

    // The licence service starts after the module's services, so StartUp finds the module's schedules.
    public static void registerLicenceHandler() {
        LicenseProvider.getInstance().registerServiceHandler(new DLPLicenseHandler());
    }

    // The add-on state the module stored (DLP_ADDON_ENABLED) is the host's enabled property again after a restart.
    private static void restoreDlpAddonState() {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            CustomerInfoUtil.setIsDLPAddonEnabledProperty(CustomerParamsHandler.getInstance().getParameterValue("DLP_ADDON_ENABLED", customerId));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "DLP add-on state not read", e);
        }
    }
}
