package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * if present with a DBField, it means that the field below uses Oracle Text
 * and underlying indexes have to be managed manually ...
 * 
 */
public class DBFieldHasOracleTextIndex implements DFCapability { }
