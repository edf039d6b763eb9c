/*
 * Binds properties under "geli". sqlType picks the paging dialect and entityPackageList feeds
 * GeliOrm. appName becomes the auth application name and is also the memcached pool name when none
 * is configured.
 */
package org.ralberex.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("geli")
public class GeliProperties {
	/**
	 * The default keeps MySQL paging when geli.sqlType is not set.
	 */
	private String sqlType="mysql";

	private List<String> entityPackageList=new ArrayList<String>();

	private String appName;

	public List<String> getEntityPackageList() {
		return entityPackageList;
	}

	public void setEntityPackageList(List<String> entityPackageList) {
		this.entityPackageList = entityPackageList;
	}


	public String getSqlType() {
		return sqlType;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	
}
