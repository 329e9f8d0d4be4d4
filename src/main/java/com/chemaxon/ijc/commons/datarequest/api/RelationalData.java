package com.chemaxon.ijc.commons.datarequest.api;

/**
 * Query results shaped as the vertex structure of a data tree.
 */
public class RelationalData {
}
