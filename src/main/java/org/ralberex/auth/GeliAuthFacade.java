/*
 * Talks to a remote security server over HTTP GET and answers permission questions for the current
 * or a given user. Server replies are line-based text, which decodeList turns into one map per
 * user record. Admin ids live in a concurrent map: it is filled on first use and refreshed in a
 * background thread once more than five minutes have passed since updateAt. hasRight and
 * isApplicationUser treat any admin as allowed; for everyone else they count ACL rows through the
 * DAO returned by GeliUtils.getDao(). The current user comes from the cookie-based GeliSession.
 */
package org.ralberex.auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ralberex.auth.entity.GeliFunction;
import org.ralberex.auth.entity.GeliResource;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliUtils;

public class GeliAuthFacade {
	/**
	 * Sent as the app parameter of getAdmins.do, so it selects whose admin list is loaded.
	 */
	String application = "geli";
	public String getApplication() {
		return application;
	} 
	public void setApplication(String application) {
		this.application = application;
	} 
	String authServer;
	String authUri;

	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	} 
	public void setAuthUri(String authUri) {
		this.authUri = authUri;
	} 
	public String getAuthUri() {
		return authUri;
	} 

	/**
	 * Returns the first record of the authResult.do reply, or null when the server does not answer
	 * 200 or the reply holds no record.
	 */
	public Map<String, Object> getAuthResult(String securityToken) {
		return decode(httpGet(authServer
				+ "/security-server/authResult.do?st="
				+ trimAndEncode(securityToken)));
	}

	/**
	 * Only key presence matters: keys are admin user ids and every value is true.
	 */
	final Map<Long, Boolean> adminMap = new ConcurrentHashMap<Long, Boolean>();
	/**
	 * Millisecond time of the last background refresh. It starts at 0, so the very first isAdmin
	 * call also starts one.
	 */
	AtomicLong updateAt = new AtomicLong();

	public void clearCache() {
		adminMap.clear();
	}

	public boolean isAdmin() {
		return isAdmin(getGeliUserId());
	}

	public boolean isAdmin(Long userId) {
		// An empty map is loaded on the caller's thread. If the server returns no admins the map
		// stays empty, so every call fetches the list again.
		if (adminMap.isEmpty()) {
			refreshAdminMap();
		}
		// 5 分钟自动更新
		if (System.currentTimeMillis() - updateAt.get() > 300000) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					// The time is stamped before the fetch, so calls arriving while it runs do not
					// start another thread.
					updateAt.set(System.currentTimeMillis());
					refreshAdminMap();
				}
			};
			thread.start();
		}
		// Takes the same lock as refreshAdminMap's clear-and-refill, so a check never sees the map
		// half rebuilt.
		synchronized (adminMap) {
			return adminMap.containsKey(userId);
		}
	}

	private void refreshAdminMap() {
		String result = httpGet(authServer
				+ "/security-server/getAdmins.do?app="
				+ trimAndEncode(application));
		List<Map<String, Object>> list = decodeList(result);
		// A null list means a non-200 reply; the previous admin set is then kept.
		if (list == null)
			return;
		synchronized (adminMap) {
			adminMap.clear();
			for (Map<String, Object> map : list) {
				adminMap.put((Long) map.get("userId"), true);
			}
		}
	}

	/** 搜索用户 */
	public String searchUser(String account) {
		// Returns the raw reply text without parsing it, or null on a non-200 status.
		return httpGet(authServer + "/security-server/sel-user.jsp?account2="
				+ trimAndEncode(account));
	}

	/** 查询用户详细信息 */
	public Map<String, Object> getUser(long userId) {
		return decode(httpGet(authServer + "/security-server/getUsers.do?ids="
				+ userId));
	}

	private String httpGet(String uri) {
		// Each call gets its own client; the finally block releases the request and shuts the
		// connection manager down, so nothing outlives the call.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(uri);
		try {
			HttpResponse httpResponse = httpClient.execute(get);
			if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode())
				return null;
			// The reply body is decoded as GBK.
			return EntityUtils.toString(httpResponse.getEntity(), "gbk");
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (ParseException ex) {
			throw new RuntimeException(ex);
		} finally {
			get.releaseConnection();
			httpClient.getConnectionManager().shutdown();
		}
	}

	public static Map<String, Object> decode(String text) {
		if (text == null) {
			return null;
		}
		// decodeList can return null only for null text, which the check above already handles.
		List<Map<String, Object>> result = decodeList(text);
		return result.isEmpty() ? null : result.get(0);
	}

	public static List<Map<String, Object>> decodeList(String text) {
		if (text == null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Splits on newlines; StringTokenizer skips empty lines.
		StringTokenizer st = new StringTokenizer(text, "\n", false);
		Map<String, Object> user = new HashMap<String, Object>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// A line starting with "user" opens a new record and stores the previous one if it has
			// any fields. For "user\n    id=7\n    name=Ann", the first line opens an empty
			// record, the next two give {userId=7, name=Ann}, and the tail check stores it.
			if (token.startsWith("user")) {
				if (!user.isEmpty()) {
					result.add(user);
				}
				user = new HashMap<String, Object>();
				continue;
			}
			if (token.startsWith("    id=")) {
				// Each value is the text after the first '='. A non-numeric id throws
				// NumberFormatException to the caller.
				user.put("userId", Long.parseLong(token.substring(token
						.indexOf('=') + 1)));
				continue;
			}
			if (token.startsWith("    account=")) {
				user.put("account", token.substring(token.indexOf('=') + 1));
				continue;
			}
			if (token.startsWith("    name=")) {
				user.put("name", token.substring(token.indexOf('=') + 1));
				continue;
			}
			if (token.startsWith("    department=")) {
				user.put("department",
						token.substring(token.indexOf('=') + 1));
				continue;
			}
			if (token.startsWith("    parttime=")) {
				user.put("parttime", Boolean.valueOf(token.substring(token
						.indexOf('=') + 1)));
				continue;
			}
			if (token.startsWith("    isSafe=")) {
				user.put("safe", Boolean.valueOf(token.substring(token
						.indexOf('=') + 1)));
				continue;
			}
		}
		// The last record is stored only if the list is empty or its userId differs from the
		// record stored before it.
		if (!user.isEmpty()) {
			if (result.isEmpty())
				result.add(user);
			else if (!Objects.equals(user.get("userId"), result.get(result.size() - 1).get(
					"userId")))
				result.add(user);
		}
		return result;
	}

	public boolean hasRight(GeliResource resource, GeliFunction function) {
		return hasRight(resource, function, getGeliUserId());
	}

	public boolean hasRight(GeliResource resource, GeliFunction function,
			long userId) {
		if (this.isAdmin(userId)) {
			return true;
		}
		List<String> ancestors = resource.getAncestors();
		// For ancestors ["root","a"] the query ends "in (?,?)" and the params are [functionId,
		// userId, "root", "a"].
		String sql = "select count(*) from gl_acl a, gl_role_function r where a.roleId = r.roleId and r.functionId = ? and a.userId = ? and a.resourceId in (";
		StringBuilder buf = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		params.add(function.getFunctionId());
		params.add(userId);
		// 每个祖先资源对应一个占位符
		for(String res : ancestors) {
			buf.append("?,");
			params.add(res);
		}
		// Turns the trailing comma into ')'. This needs at least one ancestor, because on an empty
		// builder setCharAt throws StringIndexOutOfBoundsException.
		buf.setCharAt(buf.length() - 1, ')');
		buf.insert(0, sql);
		GeliDao dao = GeliUtils.getDao();
		int count = dao.count(buf.toString(), params.toArray());
		// Any matching ACL row grants the right.
		if (count > 0) {
			return true;
		}
		return false;
	}

	public boolean hasRight(GeliFunction function) {
		return hasRight(function, getGeliUserId());
	}

	public boolean hasRight(GeliFunction function, long userId) {
		if (this.isAdmin(userId)) {
			return true;
		}
		// A right granted without a resource is checked against the root resource.
		return hasRight(GeliResource.RootResource, function, userId);
	}

	public boolean isApplicationUser(long userId) {
		if (this.isAdmin(userId)) {
			return true;
		}
		GeliDao dao = GeliUtils.getDao();
		// Any ACL row at all, for any role or resource, makes the user an application user.
		if (dao.count("select count(*) from gl_acl where userId = ?", userId) > 0) {
			return true;
		}
		return false;
	}

	private long getGeliUserId() {
		GeliUser user = GeliSession.getCurrentUser();
		if (user == null)
			return 0;
		return user.getUserId();
	}

	/**
	 * Null becomes an empty string. Other values are trimmed and then URL-encoded as UTF-8, so " a
	 * b " becomes "a+b".
	 */
	private static String trimAndEncode(String uriVal) {
		if (uriVal == null) {
			return "";
		}
		try {
			return URLEncoder.encode(uriVal.trim(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

}
