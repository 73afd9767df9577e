/*
 * Base for beans that keep the Spring application context handed to them, so subclasses can reach
 * it through the getter.
 */
package com.soldadex.sso.client.support;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class AbstractApplicationContextAware implements ApplicationContextAware {

	private ApplicationContext applicationContext;

	/**
	 * Spring calls this while initializing the bean, and until then the getter returns null.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
