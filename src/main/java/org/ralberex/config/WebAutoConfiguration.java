/*
 * Registers two optional servlet filters and installs a default MVC handler, each piece switched
 * on only by a property or an existing bean. Each filter bean copies URL patterns, init
 * parameters, name and order from its bound properties class into a FilterRegistrationBean, and
 * that order value fixes where the filter sits in the servlet chain. The handler bean takes the
 * bean already registered as geliWebHandler and makes it the default handler of
 * requestMappingHandlerMapping, so requests that match no mapped method reach it.
 */
package org.ralberex.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralberex.web.EnvFilter;
import org.ralberex.web.gzip.GZIPFilter;
import org.ralberex.webmvc.GeliWebHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

@Configuration
@EnableConfigurationProperties({EnvFilterProperties.class ,GZIPFilterProperties.class})
public class WebAutoConfiguration {
	final static Log LOG = LogFactory.getLog(WebAutoConfiguration.class);
	
	@Autowired
	private EnvFilterProperties envFilterProperties;
	@Autowired
	private GZIPFilterProperties gzipFilterProperties;
	@Autowired
	private ApplicationContext applicationContext;
	
	// Created only when geli.filter.env.name is set, so the env filter can be turned on or off by
	// configuration alone.
	@Bean
	@ConditionalOnProperty(name = "geli.filter.env.name")
	public FilterRegistrationBean configEnvFilterRegistration(){
		FilterRegistrationBean registration = new FilterRegistrationBean();
		registration.setFilter(new EnvFilter());
		registration.addUrlPatterns(envFilterProperties.getUrlPatterns());
		registration.setInitParameters(envFilterProperties.getInitParamMap());
		registration.setName(envFilterProperties.getName());
		registration.setOrder(envFilterProperties.getOrder());
		
		LOG.debug("Filter EnvFilter[envFilter] config success!");
		return registration;
	}
	
	// Keyed on geli.filter.gzip.name, so the gzip filter is enabled independently of the env
	// filter; both registrations share the same copy-from-properties steps.
	@Bean
	@ConditionalOnProperty(name = "geli.filter.gzip.name")
	public FilterRegistrationBean configGZIPFilterRegistration(){
		FilterRegistrationBean registration = new FilterRegistrationBean();
		registration.setFilter(new GZIPFilter());
		registration.addUrlPatterns(gzipFilterProperties.getUrlPatterns());
		registration.setInitParameters(gzipFilterProperties.getInitParamMap());
		registration.setName(gzipFilterProperties.getName());
		registration.setOrder(gzipFilterProperties.getOrder());
		LOG.debug("Filter GZIPFilter[gzipFilter] config success!");
		
		return registration;
	}
	
	// Returns the instance already registered under geliWebHandler instead of building a new one.
	// The real work is the side effect of setting the default handler, and the cast requires
	// requestMappingHandlerMapping to be an AbstractHandlerMethodMapping, otherwise a
	// ClassCastException is thrown at startup.
	@Bean
	@ConditionalOnBean(name = "geliWebHandler")
	public GeliWebHandler configGeliWebHandler(){
		GeliWebHandler geliWebHandler = (GeliWebHandler)applicationContext.getBean("geliWebHandler");
		AbstractHandlerMethodMapping<RequestMappingInfo> handlerMapping =
				(AbstractHandlerMethodMapping<RequestMappingInfo>) applicationContext.getBean("requestMappingHandlerMapping");
        handlerMapping.setDefaultHandler(geliWebHandler);
        LOG.debug("bean GeliWebHandler[geliWebHandler] config success!");
        
		return geliWebHandler;
	}

}
