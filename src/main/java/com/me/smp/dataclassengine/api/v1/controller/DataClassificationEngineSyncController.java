/*
 * Exposes two REST endpoints under dlp/dataclassificationengine. The PUT asks the service to
 * schedule a repository sync and returns its start status. The GET returns the time and status of
 * the last sync.
 */
package com.me.smp.dataclassengine.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.dataclassengine.api.v1.service.DataClassificationEngineService;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/dataclassificationengine")
public class DataClassificationEngineSyncController {

    @PUT
    @Path("sync")
    @Produces({"application/syncStatus.v1+json"})
    public HashMap syncRepository(@Context ContainerRequestContext requestContext) throws DCAPIException {
         // A DCAPIException is thrown when scheduling fails; the request context is not read by
         // either endpoint.
         return DataClassificationEngineService.updateDataClassificationRepo();
    }
    
     @GET
    @Path("dlpSyncDetail")
    @Produces({"application/syncDetail.v1+json"})
	public HashMap getStatus(@Context ContainerRequestContext requestContext) {
		return new DataClassificationEngineService().getUpdatedTime();
	}
}
