package com.im.ijcs.api.ddl.dto;

/**
 * Description of a server invocation.
 */
public class InvocationDescription {
}
