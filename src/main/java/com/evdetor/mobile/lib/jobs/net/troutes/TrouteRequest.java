/*
 * Sends a DELETE for one trip or route; its id and type are read from the passed object once, in
 * the constructor.
 */
package com.evdetor.mobile.lib.jobs.net.troutes;

import com.evdetor.mobile.lib.jobs.net.RequestMethod;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId;

import app.jobs.net.ParsedRequest;

public class TrouteRequest extends ParsedRequest {
    private final TrouteRemoteId trouteId;
    private final Troute.Type trouteType;

    public TrouteRequest(Troute troute) {
        this.trouteId = troute.getId();
        this.trouteType = troute.getType();
    }

    @Override
    protected String getPath() {
        // The type picks the collection: a trip gives /trips/<id>.json, anything else
        // /routes/<id>.json, where the id is formatted by %s from trouteId.
        return String.format(trouteType.isTrip() ? "/trips/%1$s.json" : "/routes/%1$s.json", trouteId);
    }

    @Override
    protected RequestMethod getEndpoint() {
        return RequestMethod.DeleteMethod.INSTANCE;
    }
}
