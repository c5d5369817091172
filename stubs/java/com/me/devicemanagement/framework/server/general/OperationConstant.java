// Stand-in of the host server framework: base of the operation code constants (modules add their own).
package com.me.devicemanagement.framework.server.general;

public class OperationConstant {

    protected OperationConstant() {
    }
}
