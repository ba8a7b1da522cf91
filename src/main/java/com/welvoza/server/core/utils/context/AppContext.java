/*
 * Keeps the Spring application context in a static field once Spring hands it over, so static code
 * with no injection can look up beans by type afterwards.
 */
package com.welvoza.server.core.utils.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code outside Spring's reach the beans of the running context.
 */
@Component
public class AppContext implements ApplicationContextAware {

	/**
	 * Stays null until Spring calls setApplicationContext, so a getBean call before that throws
	 * NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

}
