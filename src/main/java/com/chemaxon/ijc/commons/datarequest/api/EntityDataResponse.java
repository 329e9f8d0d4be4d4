package com.chemaxon.ijc.commons.datarequest.api;

/**
 * Data returned for one entity of a view data request.
 */
public class EntityDataResponse {
}
