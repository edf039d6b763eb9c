package org.ralberex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * The host of the starter in the tests and the example: it scans its own package and the admin
 * controllers, and guards the admin pages with ExampleAuthFilter after the env filter.
 */
@SpringBootApplication(scanBasePackages = {"org.ralberex.example", "org.ralberex.webmvc"})
public class ExampleApplication {

	@Bean
	public FilterRegistrationBean<ExampleAuthFilter> authFilterRegistration() {
		FilterRegistrationBean<ExampleAuthFilter> registration = new FilterRegistrationBean<ExampleAuthFilter>(new ExampleAuthFilter());
		registration.addUrlPatterns("/admin/*");
		registration.setOrder(10);
		return registration;
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
