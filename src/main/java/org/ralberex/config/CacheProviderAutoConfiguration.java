/*
 * Registers the cache beans that GeliAutoConfiguration injects into GeliDao. memCachedProvider
 * wraps the mcc client as the second-level cache. cacheProvider is a single EnvCacheProvider used
 * both as the first-level cache and as the cache listener. A default resource provider is
 * registered as well.
 */
package org.ralberex.config;

import com.whalin.MemCached.MemCachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralberex.auth.GeliDefaultResourceProvider;
import org.ralberex.dao.CacheSecondLevel;
import org.ralberex.web.EnvCacheProvider;
import org.ralberex.web.MemCachedProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(value={MemcachedAutoConfiguration.class})
public class CacheProviderAutoConfiguration {
	final static Log LOG = LogFactory.getLog(CacheProviderAutoConfiguration.class);

	// Picks the client bean that MemcachedAutoConfiguration registers under the name mcc.
	@Qualifier("mcc")
	@Autowired
	private MemCachedClient mcc;
	
	@Bean(name="memCachedProvider")
	public CacheSecondLevel initMemCachedProvider(){
		MemCachedProvider memCachedProvider =new MemCachedProvider();
		memCachedProvider.setMemCachedClient(mcc);
		LOG.debug("bean CacheSecondLevel[memCachedProvider] config success!");
		return memCachedProvider;
	}
	
	// Injected by name twice in GeliAutoConfiguration, once as CacheFirstLevel and once as
	// CacheListener, so both roles share one instance.
	@Bean(name="cacheProvider")
	public EnvCacheProvider initCacheProvider(){
		return new EnvCacheProvider();
	}
	
	
	@Bean
	public GeliDefaultResourceProvider initGeliDefaultResourceProvider(){
		 return new GeliDefaultResourceProvider();
	}
	
}
