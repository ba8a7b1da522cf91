/*
 * Renders a Velocity template string against a map of parameters, using one engine that is created
 * and initialised once per instance in the constructor.
 */
package com.welvoza.server.core.utils.stringtemplates;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Component;

/**
 * Fills Velocity templates: $name is replaced by the parameter, $!name renders empty when it is
 * missing.
 */
@Component
public class StringHandling {

	private final VelocityEngine engine = new VelocityEngine();

	public StringHandling() {
		engine.init();
	}

	/**
	 * A null text returns null without touching the engine. The tag passed to evaluate only names
	 * the template in Velocity's messages.
	 */
	public String getFormated(String text, Map<String, Object> params) {
		if (text == null) {
			return null;
		}
		StringWriter out = new StringWriter();
		engine.evaluate(new VelocityContext(params), out, "StringHandling", text);
		return out.toString();
	}

}
