/*
 * Writes an audit log row for the current request and lets later detail rows attach to it. log()
 * inserts a GeliLog holding the request's IP, URI, query string and time, then caches the new id
 * in the Env under LOG_ID. logDetail reads that cached id and does nothing when log was not called
 * earlier in the same Env.
 */
package org.ralberex.log;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.ralberex.auth.entity.GeliSession;
import org.ralberex.dao.GeliUtils;
import org.ralberex.log.entity.GeliLog;
import org.ralberex.log.entity.GeliLogDetail;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;

public class GeliLogFacade {

	public final static String LOG_ID = "__LOG_ID__";
	
	public static void log(){
		// Takes the user id from the session's current user.
		long userId = GeliSession.getCurrentUser().getUserId();
		log(userId);
	}
	
	public static void log(long userId){
		GeliLog log = new GeliLog();
		Env env = EnvUtils.getEnv();
		HttpServletRequest req = env.getRequest();
		
		log.setIp(req.getRemoteAddr());
		log.setLogAt(new Date());
		log.setQuery(req.getQueryString());
		log.setUri(req.getRequestURI());
		log.setUserId(userId);
		
		long logId = GeliUtils.getDao().create(log);
		env.setCache(LOG_ID, logId);
	}
	
	public static void logDetail(String type, String before, String after){
		Env env = EnvUtils.getEnv();
		Long logId = (Long)env.getCache(LOG_ID);
		// A missing LOG_ID means no parent log row exists, so the detail is dropped rather than
		// stored without a parent.
		if (logId == null){
			return;
		}
		
		GeliLogDetail logDetail = new GeliLogDetail();
		logDetail.setLogId(logId);
		logDetail.setType(type);
		logDetail.setBefore(before);
		logDetail.setAfter(after);
		GeliUtils.getDao().create(logDetail);
	}
}
