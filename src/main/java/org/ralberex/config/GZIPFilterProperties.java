/*
 * Binds filter registration settings from properties under the geli.filter.gzip prefix.
 */
package org.ralberex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "geli.filter.gzip")
public class GZIPFilterProperties extends FilterProperties {
}
