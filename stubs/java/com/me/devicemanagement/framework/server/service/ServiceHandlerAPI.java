// Stand-in of the host server framework: a module's start-up service, run by the host's service list (here the launcher).
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {

    void initialize();

    void synchronousInitiate();

    void asynchronousInitiate();

    void destroy();
}
