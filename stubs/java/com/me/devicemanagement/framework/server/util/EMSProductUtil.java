// Stand-in of the host server framework: the product codes of this server.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.List;

public class EMSProductUtil {

    private EMSProductUtil() {
    }

    public static List<String> getEMSProductCode() throws SyMException {
        List<String> codes = new ArrayList<String>();
        codes.add(CustomerInfoUtil.isDLPProduct() ? "DLP" : "DC");
        return codes;
    }
}
