/*
 * Binds filter registration settings from properties under the geli.filter.env prefix.
 */
package org.ralberex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "geli.filter.env")
public class EnvFilterProperties extends FilterProperties {
}
