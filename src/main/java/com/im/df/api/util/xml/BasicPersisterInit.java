/*
 * Configures a persister step by step: callers pass bean introspection data, property attributes,
 * a qualified XML name and the bean class, then call init to get the ready IJCPersister.
 */
package com.im.df.api.util.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.Map;

import javax.xml.namespace.QName;

public interface BasicPersisterInit {

	public void setClassBeanInfo(BeanInfo classBeanInfo);

	public void setPropertyAttributes(Map<String, String> propertyAttributes);

	public void setQName(QName qName);

	public void setBeanClass(Class<?> beanClass) throws IntrospectionException;

	public IJCPersister init();
}
