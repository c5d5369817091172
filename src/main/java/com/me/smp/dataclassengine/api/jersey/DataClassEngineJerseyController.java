/*
 * Builds the set of resource classes to register with Jersey; each call returns a new set that
 * holds only the data classification sync controller.
 */
package com.me.smp.dataclassengine.api.jersey;

import com.me.smp.dataclassengine.api.v1.controller.DataClassificationEngineSyncController;

import java.util.HashSet;
import java.util.Set;

public class DataClassEngineJerseyController {

    private DataClassEngineJerseyController() {
    }

    public static Set<Class<?>> getDataClassEngineJerseyControllers() {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(DataClassificationEngineSyncController.class);
        return classes;
    }
}
