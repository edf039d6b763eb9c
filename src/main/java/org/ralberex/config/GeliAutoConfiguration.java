/*
 * Builds the data-access stack once the cache and memcached configurations have run. It binds
 * three property classes, then creates the ORM, a table-based id generator on the DataSource, and
 * a dialect-specific paging builder. These are combined with JdbcTemplate and both cache levels
 * into GeliDao, which GeliUtils is given. It also builds GeliAuthFacade from the auth properties
 * and a Select bean from the pcgroup tables.
 */
package org.ralberex.config;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.dao.CacheFirstLevel;
import org.ralberex.dao.CacheListener;
import org.ralberex.dao.CacheSecondLevel;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliOrm;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.IdGeneratorByTable;
import org.ralberex.dao.Select;
import org.ralberex.dao.SqlPageBuilder;
import org.ralberex.dao.SqlPageBuilder4MySQL;
import org.ralberex.dao.SqlPageBuilder4Oracle;
import org.ralberex.dao.SqlPageBuilder4PG;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@AutoConfigureAfter(value={CacheProviderAutoConfiguration.class, MemcachedAutoConfiguration.class})
@EnableConfigurationProperties({GeliProperties.class, AuthProperties.class, PcGroupProperties.class})
public class GeliAutoConfiguration {
	final static Log LOG = LogFactory.getLog(GeliAutoConfiguration.class);

	@Autowired
	private DataSource dataSource;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	private GeliProperties geliProperties;
	
	@Autowired
	private PcGroupProperties pcGroupProperties;

	@Autowired
	private AuthProperties authProperties;
	
	@Autowired
	@Qualifier("memCachedProvider")
	private CacheSecondLevel cacheSecondLevel;
	
	@Autowired
	@Qualifier("cacheProvider")
	private CacheFirstLevel cacheFirstLevel;
	
	@Autowired
	@Qualifier("cacheProvider")
	private CacheListener cacheListener;
	
	
	// The ORM scans the entity packages listed in geli.entityPackageList.
	@Bean(name="geliOrm")
	public GeliOrm initGeliOrm(){
		GeliOrm geliOrm = new GeliOrm();
		geliOrm.setEntityPackageList(geliProperties.getEntityPackageList());
		LOG.debug("bean GeliOrm[geliOrm] config success!");
		return geliOrm;
	}
	
	@Bean(name="idGenerator")
	public IdGeneratorByTable  initIdGenerator(){
		IdGeneratorByTable  idGenerator =new IdGeneratorByTable();
		idGenerator.setIdDataSource(dataSource);
        LOG.debug("bean IdGeneratorByTable[idGenerator] config success!");
		return idGenerator;
	}
	
	@Bean(name="sqlPageBuilder")
	public SqlPageBuilder initSqlPageBuilder(){
		// sqlType defaults to "mysql" and is matched case-insensitively against mysql, oracle and
		// postgresql. Any other value logs an error and returns null.
		String sqlType = geliProperties.getSqlType();
        LOG.debug("bean SqlPageBuilder[SqlPageBuilder] sqlType is" + sqlType);
		if ("mysql".equalsIgnoreCase(sqlType)) {
			return new SqlPageBuilder4MySQL();
		} else if ("oracle".equalsIgnoreCase(sqlType)) {
			return new SqlPageBuilder4Oracle();
		} else if ("postgresql".equalsIgnoreCase(sqlType)) {
			return new SqlPageBuilder4PG();
		} else {
			LOG.error("geli.sqlType error!");
		} 
		return null;
	}

	@Bean(name="geliDao")
	public GeliDao initGeliDao(){
		GeliDao geliDao =new GeliDao();
		geliDao.setJdbcTemplate(jdbcTemplate);
		// In a @Configuration class, these inter-bean calls return the container's single bean
		// instead of building new objects, so the DAO shares the idGenerator, sqlPageBuilder and
		// geliOrm beans.
		geliDao.setIdGenerator(initIdGenerator());
		geliDao.setSqlPageBuilder(initSqlPageBuilder());
		geliDao.setCacheFirstLevel(cacheFirstLevel);
		geliDao.setCacheListener(cacheListener);
		geliDao.setCacheSecondLevel(cacheSecondLevel);
		geliDao.setOrm(initGeliOrm());
        LOG.debug("bean GeliDao[geliDao] config success!");
		return geliDao;
	}
	
	// Registered only when GeliDao and GeliOrm beans are present.
	@ConditionalOnBean({GeliDao.class,GeliOrm.class})
	@Bean
	public GeliUtils initGeliUtils(){
		GeliUtils geliUtils =new GeliUtils();
		geliUtils.setDao(initGeliDao());
		geliUtils.setOrm(initGeliOrm());
        LOG.debug("bean GeliUtils[geliUtils] config success!");
        return geliUtils;
	}
	
	@Bean
	public GeliAuthFacade configGeliAuthFacade(){
		GeliAuthFacade geliAuthFacade =new GeliAuthFacade();
		// appName is copied as is. An unset appName replaces the facade's "geli" default with
		// null, which trimAndEncode then sends as an empty app parameter.
		geliAuthFacade.setApplication(geliProperties.getAppName());
		geliAuthFacade.setAuthUri(authProperties.getAuthUri());
		geliAuthFacade.setAuthServer(authProperties.getAuthServer());
        LOG.debug("bean GeliAuthFacade[geliAuthFacade] config success!");
        return geliAuthFacade;
	}
	
	
	@Bean
	public Select configSelect(){
		Select select = new Select();
		// Hands Select the pcgroup lookup tables, keyed site and category by default.
		select.setData(pcGroupProperties.getData());
        LOG.debug("bean Select[select] config success!");
        return select;
	}
	
}
