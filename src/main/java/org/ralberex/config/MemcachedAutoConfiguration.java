/*
 * Builds the memcached connection pool and client. initSockIOPool gets the named SockIOPool
 * instance, copies servers, connection counts, maintenance sleep, the Nagle flag and socket
 * timeouts from SockIOPoolProperties, then initializes it. createMemCachedClient binds a client to
 * the pool by name. Both methods resolve that name through getMcPoolName, so they always refer to
 * the same pool.
 */
package org.ralberex.config;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({SockIOPoolProperties.class,MemcachedClient4GeliProperties.class})
public class MemcachedAutoConfiguration {
    final static Log LOG = LogFactory.getLog(MemcachedAutoConfiguration.class);
	
	
	@Autowired
	private SockIOPoolProperties sockIOPoolProperties;
	
	@Autowired
	private MemcachedClient4GeliProperties memcachedClientProperties;
	
	// GeliProperties is not enabled here; it comes from GeliAutoConfiguration's
	// EnableConfigurationProperties.
	@Autowired
	private GeliProperties geliProperties;
	
	@Bean(name="mccSocketIOPool")
	public SockIOPool initSockIOPool(){
		SockIOPool pool = SockIOPool.getInstance(getMcPoolName());
		String[] servers = sockIOPoolProperties.getServers();
		//设置服务器信息
		pool.setServers(servers);
		//设置初始连接数
		pool.setInitConn(sockIOPoolProperties.getInitConn());
		//设置最小连接数
		pool.setMinConn(sockIOPoolProperties.getMinConn());
		//设置最大连接数
		pool.setMaxConn(sockIOPoolProperties.getMaxConn()); 
		//设置连接池守护线程的睡眠时间
		pool.setMaintSleep(sockIOPoolProperties.getMaintSleep()); 
		//设置是否使用Nagle算法
		pool.setNagle(sockIOPoolProperties.isNagle());
		//设置socket的读取等待超时值
		pool.setSocketTO(sockIOPoolProperties.getSocketTo());	
		//设置socket的连接等待超时值
		pool.setSocketConnectTO(sockIOPoolProperties.getSocketConnectTo());	
		// initialize() runs after every setter, so the pool starts with the configured values.
		pool.initialize();
        LOG.debug("bean SockIOPool[mccSocketIOPool] config success!");
		return pool;       		
	}
	
	@Bean(name="mcc")
	public MemCachedClient createMemCachedClient(){
		// The client finds its connections through the pool name, which must match the name used
		// in initSockIOPool.
		MemCachedClient memCachedClient =new MemCachedClient(getMcPoolName());
		memCachedClient.setSanitizeKeys(memcachedClientProperties.isSanitizeKeys());	
        LOG.debug("bean MemCachedClient[mcc] config success! ");
		return memCachedClient;
	}
	
	private String getMcPoolName() {
		String poolName=memcachedClientProperties.getPoolName();
		// A null or whitespace-only poolName, such as "  ", falls back to geli.appName.
		if(poolName==null||poolName.trim().equals("")){
			poolName=geliProperties.getAppName();
		}
		return poolName;
	}
	
	
}
