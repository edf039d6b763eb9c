package org.ralberex.dao;

/**
 * Hands the DAO to code that Spring does not wire, such as the entities.
 */
public class GeliUtils {
	static GeliDao dao;
	static GeliOrm orm;

	public void setDao(GeliDao dao) {
		GeliUtils.dao = dao;
	}

	public void setOrm(GeliOrm orm) {
		GeliUtils.orm = orm;
	}

	public static GeliDao getDao() {
		return dao;
	}
}
