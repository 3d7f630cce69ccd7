package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the back end: the settings, both MongoDB connections, the services and the scheduled jobs
 * of applicationContext.xml.
 */
public class Application {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		context.registerShutdownHook();
	}
}
