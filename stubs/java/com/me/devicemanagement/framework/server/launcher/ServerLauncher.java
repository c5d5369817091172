// Stand-in of the host server framework: the launcher that does the host's part of the start (database, bindings, services, HTTP).
package com.me.devicemanagement.framework.server.launcher;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SchemaLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dataclassengine.api.jersey.DataClassEngineJerseyController;
import com.me.smp.dlp.api.v1.controller.DataGroupController;
import com.me.smp.dlp.api.v1.controller.DataRuleController;
import com.me.smp.dlp.api.v1.controller.DlpOnboardController;
import com.me.smp.dlp.api.v1.controller.DlpPolicyDeployController;
import com.me.smp.dlp.api.v1.controller.DlpSettingsController;
import com.me.smp.dlp.api.v1.controller.FalsePositiveController;
import com.me.smp.dlp.core.agent.DlpServlet;
import com.me.smp.dlp.core.service.serverstartup.DlpServiceHandler;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the server: opens the H2 database under the server home, creates the tables and seed rows, starts the
 * module's services as the host's service list would, registers its hooks and serves HTTP.
 * Agents post to /dlp/agent (DlpServlet); the REST API is under /api; the web client's views under /views,
 * /filters, /charts, /tabs.
 */
public class ServerLauncher {

    private static final Logger LOGGER = Logger.getLogger(ServerLauncher.class.getName());
    public static final String AGENT_PATH = "/dlp/agent";

    private Server server;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("server.port", "8080"));
        new ServerLauncher().start(port);
    }

    public void start(int port) throws Exception {
        startHost();
        server = new Server(port);
        server.setHandler(createContext());
        server.start();
        LOGGER.log(Level.INFO, "Server started on port {0}, server home {1}", new Object[]{port, SyMUtil.getInstallationDir()});
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    public int getPort() {
        return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The host's part of the start before HTTP: database, schema, bindings, services. */
    public static void startHost() throws Exception {
        File dbDir = new File(SyMUtil.getInstallationDir(), "db");
        dbDir.mkdirs();
        if (System.getProperty("db.url") == null) {
            RelationalAPI.setDatabaseURL("jdbc:h2:file:" + new File(dbDir, "dlp").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");
        } else {
            RelationalAPI.setDatabaseURL(System.getProperty("db.url"));
        }
        SchemaLoader.load();
        installProductFiles();
        HostRegistrations.register();
        DlpServiceHandler serviceHandler = new DlpServiceHandler();
        serviceHandler.initialize();
        serviceHandler.synchronousInitiate();
        serviceHandler.asynchronousInitiate();
        HostRegistrations.registerLicenceHandler();
    }

    /**
     * Does the installer's part: the module's shipped conf files (until start-up moves them) and the stand-in of
     * the helper program bin/scripts/FingerprintHashfileGen.
     */
    static void installProductFiles() throws Exception {
        File home = new File(SyMUtil.getInstallationDir());
        File movedKeywords = new File(home, "webapps/DesktopCentral/client-data/dlp-global-resources/KeywordFiles");
        URL shipped = ServerLauncher.class.getClassLoader().getResource("conf/DLP/KeywordFiles");
        if (!movedKeywords.exists() && shipped != null && "file".equals(shipped.getProtocol())) {
            FileUtils.copyDirectory(new File(shipped.toURI()), new File(home, "conf/DLP/KeywordFiles"));
        }
        File helper = new File(home, "bin/scripts/FingerprintHashfileGen");
        File helperStandIn = new File("stubs/bin/scripts/FingerprintHashfileGen");
        if (helperStandIn.exists()) {
            FileUtils.copyFile(helperStandIn, helper);
            helper.setExecutable(true);
        }
    }

    static ServletContextHandler createContext() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(SyMUtil.getInstallationDir());
        context.addFilter(new FilterHolder(new SignInFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new SignInFilter()), "/views/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new SignInFilter()), "/filters/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new SignInFilter()), "/charts/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new SignInFilter()), "/tabs", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder jersey = new ServletHolder(new ServletContainer(createJerseyConfig()));
        jersey.getRegistration().setMultipartConfig(new MultipartConfigElement(new File(SyMUtil.getInstallationDir(), "temp").getAbsolutePath()));
        context.addServlet(jersey, "/api/*");
        context.addServlet(new ServletHolder(new DlpServlet()), AGENT_PATH);
        WebClientServlet.addTo(context);
        return context;
    }

    static ResourceConfig createJerseyConfig() {
        ResourceConfig config = new ResourceConfig();
        config.registerClasses(DataGroupController.class, DataRuleController.class, DlpOnboardController.class,
                DlpPolicyDeployController.class, DlpSettingsController.class, FalsePositiveController.class);
        config.registerClasses(DataClassEngineJerseyController.getDataClassEngineJerseyControllers());
        config.register(JacksonFeature.class);
        config.register(MultiPartFeature.class);
        config.register(RolesAllowedDynamicFeature.class);
        config.register(DCAPIExceptionMapper.class);
        return config;
    }
}
