package com.chemaxon.ijc.commons.datarequest.api;

/**
 * A request for the data a view shows.
 */
public class RelationalDataRequest {
}
