/*
 * Drives the example application end to end: a test logs in through /login.do with a ticket, reads
 * the session id from Set-Cookie, and sends it back as a cookie on later GETs or form POSTs. Other
 * tests call the DAO, the auth facade, DaoListener and AbstractAuthFilter directly, wrapped in
 * inRequest so that an Env for a mock request is set and then cleared. Before each test a fixed
 * acl row makes user 2 an application user. Ids taken from nanoTime or the millisecond clock give
 * the rows a test inserts fresh keys on each run.
 */
package org.ralberex.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.ralberex.web.AbstractAuthFilter.DEFAULT_RIGHT;
import static org.ralberex.web.AbstractAuthFilter.HAS_NOT_RIGHT;
import static org.ralberex.web.AbstractAuthFilter.HAS_RIGHT;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.auth.entity.GeliAcl;
import org.ralberex.auth.entity.GeliFunction;
import org.ralberex.auth.entity.GeliResource;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.DaoListener.Event;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliDaoListener;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.IdGeneratorByTable;
import org.ralberex.web.AbstractAuthFilter;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;

/**
 * The jobs of the starter, through the example application over HTTP, against PostgreSQL,
 * memcached and the security-server stand-in that .ci/services starts. Admin is user 1, editor 2
 * (an application user), guest 3 (stubs/users.txt).
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "pcgroup.data.roleId.7=编辑")
class ExampleApplicationTest {
	/**
	 * Spring Boot fills this with the random port the server took; url builds every request
	 * address from it.
	 */
	@LocalServerPort
	int port;
	@Autowired
	WebApplicationContext context;
	@Autowired
	GeliDao dao;
	@Autowired
	GeliAuthFacade authFacade;
	@Autowired
	JdbcTemplate jdbc;
	/**
	 * One client is shared by all requests; it keeps no cookies, so a session only travels in the
	 * Cookie header that send adds.
	 */
	final HttpClient http = HttpClient.newHttpClient();

	@BeforeEach
	void editorIsApplicationUser() {
		// aclId -2 is fixed, so on conflict do nothing inserts the row once and skips it on later
		// tests and runs; the row grants user 2 role 1 on resource root.
		jdbc.update("insert into gl_acl (aclId, userId, roleId, resourceId) values (?, ?, ?, ?) on conflict do nothing",
				-2L, 2L, 1L, "root");
	}

	@Test
	void startRegistersTheAutoConfigurations() {
		// The DAO bean and the static one that GeliUtils hands out must be the same instance.
		assertSame(dao, GeliUtils.getDao());
		assertNotNull(context.getBean("memCachedProvider"));
		assertNotNull(context.getBean("mccSocketIOPool"));
		assertThat(context.getBeanNamesForType(org.springframework.boot.web.servlet.FilterRegistrationBean.class))
				.contains("configEnvFilterRegistration", "configGZIPFilterRegistration");
		// The entity handler is the default handler of the request mapping, which is how unmapped
		// /admin/<entity>/<action>.do paths reach it.
		assertSame(context.getBean("geliWebHandler"),
				((AbstractHandlerMapping) context.getBean("requestMappingHandlerMapping")).getDefaultHandler());
	}

	@Test
	void signInRecognizeAndSignOut() throws Exception {
		// The ticket of the admin gives a redirect to the user list together with the session
		// cookie.
		HttpResponse<String> login = send("/login.do?st=st-admin", null, null);
		assertEquals(302, login.statusCode());
		assertTrue(login.headers().firstValue("Location").get().endsWith("/app/admin/geliuser/list.do"));
		String sid = sid(login);
		// 与注销时清除的 cookie 同一路径
		assertTrue(login.headers().firstValue("Set-Cookie").get().contains("Path=/;"));
		// The session is stored: gl_session has a row with a createAt for this id.
		assertNotNull(jdbc.queryForObject("select createAt from gl_session where sessionId = ?", Date.class, sid));
		assertEquals(200, send("/admin/geliuser/list.do", sid, null).statusCode());
		// 请求参数里的会话号不算登录
		assertEquals(302, send("/admin/geliuser/list.do?geli-session=" + sid, null, null).statusCode());
		// An unknown ticket is also answered with a redirect.
		assertEquals(302, send("/login.do?st=nobody", null, null).statusCode());

		// Logout expires the cookie with Max-Age=0 and deletes the session row, so the old id no
		// longer opens the admin page.
		HttpResponse<String> logout = send("/logout.do", sid, null);
		assertTrue(logout.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));
		assertEquals(0, dao.count("select count(*) from gl_session where sessionId = ?", sid));
		assertEquals(302, send("/admin/geliuser/list.do", sid, null).statusCode());
	}

	@Test
	void adminGuardOfTheExample() throws Exception {
		HttpResponse<String> anonymous = send("/admin/geliuser/list.do", null, null);
		// Without a session the guard redirects to the login page of the security server.
		assertEquals("http://localhost:8091/security-server/login.jsp", anonymous.headers().firstValue("Location").get());
		String editor = login("st-editor");
		assertEquals(200, send("/admin/geliuser/list.do", editor, null).statusCode());
		// The editor may view the list, but a create POST is answered with a JSON reply holding
		// statusCode 301 instead of the page.
		assertThat(send("/admin/geliuser/create.do", editor, "userId=9").body()).contains("\"statusCode\":301");
		// The guest has a session but no right, so the guest is redirected as well.
		assertEquals(302, send("/admin/geliuser/list.do", login("st-guest"), null).statusCode());
		// A doubled slash gives 404 even for a user who may see the page.
		assertEquals(404, send("/admin//geliuser/list.do", editor, null).statusCode());
	}

	@Test
	void authFilterBranches() throws Exception {
		String admin = login("st-admin"), editor = login("st-editor"), uri = "/app/admin/x/list.do";
		// An empty path segment or an encoded slash gives 404, even when hasRight says HAS_RIGHT.
		assertEquals("404", filter(HAS_RIGHT, "GET", "/app/admin//x/list.do", admin));
		assertEquals("404", filter(HAS_RIGHT, "GET", "/app/admin/x%2F/list.do", admin));
		// The admin passes even when hasRight says HAS_NOT_RIGHT, and a request without a session
		// is passed on as well.
		assertEquals("chain", filter(HAS_NOT_RIGHT, "POST", uri, admin));
		assertEquals("chain", filter(HAS_RIGHT, "POST", uri, null));
		// For the editor, HAS_NOT_RIGHT fails, and sendAuthFail is told whether the request was a
		// POST.
		assertEquals("fail false", filter(HAS_NOT_RIGHT, "GET", uri, editor));
		assertEquals("fail true", filter(HAS_NOT_RIGHT, "POST", uri, editor));
		// DEFAULT_RIGHT lets an application user read with GET but not write with POST, and it
		// fails the guest, who is no application user.
		assertEquals("chain", filter(DEFAULT_RIGHT, "GET", uri, editor));
		assertEquals("fail false", filter(DEFAULT_RIGHT, "GET", uri, login("st-guest")));
		assertEquals("fail true", filter(DEFAULT_RIGHT, "POST", uri, editor));
		// A value that is none of the three constants fails like a refusal.
		assertEquals("fail false", filter(-1, "GET", uri, editor));
		// A path outside /admin passes without a session, even with HAS_NOT_RIGHT.
		assertEquals("chain", filter(HAS_NOT_RIGHT, "GET", "/app/other.do", null));
	}

	@Test
	void securityServerCalls() {
		// User 1 is an admin and user 2 is not; searchUser returns script text with a selectAdmin
		// call for the match editor and nothing for guest.
		assertTrue(authFacade.isAdmin(1L));
		assertFalse(authFacade.isAdmin(2L));
		assertEquals("editor", authFacade.getUser(2).get("account"));
		assertThat(authFacade.searchUser("ed")).contains("selectAdmin('2','editor','编辑')").doesNotContain("guest");
	}

	@Test
	void rightsByAclAndRoleFunctions() {
		// One nanoTime value serves as both a new user id and a role id, so this run's acl and
		// role-function rows match no others.
		long user = System.nanoTime(), role = user;
		assertFalse(authFacade.isApplicationUser(user));
		jdbc.update("insert into gl_role_function (roleId, functionId) values (?, ?)", role, "edit");
		GeliAcl acl = new GeliAcl();
		acl.setUserId(user);
		acl.setRoleId(role);
		acl.setResourceId("news");
		dao.create(acl);
		GeliResource news = new GeliResource("news", GeliResource.RootResource);
		// A right on news covers its child item for edit, the function the role holds.
		assertTrue(authFacade.hasRight(new GeliResource("item", news), new GeliFunction("edit"), user));
		// delete is not among the functions of the role.
		assertFalse(authFacade.hasRight(news, new GeliFunction("delete"), user));
		// The function alone, without the news resource, is not granted to this user.
		assertFalse(authFacade.hasRight(new GeliFunction("edit"), user));
		// User 1, the admin, holds even a function that nothing grants.
		assertTrue(authFacade.hasRight(new GeliFunction("any"), 1L));
		assertTrue(authFacade.isApplicationUser(user));
	}

	@Test
	void entityPagesAndAuditLog() throws Exception {
		String admin = login("st-admin"), id = String.valueOf(System.currentTimeMillis());
		// A GET of create.do renders the form; the POST with the fields creates the user and
		// answers JSON whose navTabId names the list tab.
		assertThat(send("/admin/geliuser/create.do", admin, null).body()).contains("name=\"account\"");
		assertThat(send("/admin/geliuser/create.do", admin, "userId=" + id + "&account=a1&name=n1").body())
				.isEqualTo("{\"statusCode\":200,\"message\":\"操作成功\",\"navTabId\":\"list-geliuser\"}\n");
		// The one-row page must show the new user, and totalCount counts every gl_user row, not
		// just the page.
		assertThat(send("/admin/geliuser/list.do?numPerPage=1", admin, null).body()).contains("rel=\"" + id + "\"")
				.contains("totalCount=\"" + dao.count("select count(*) from gl_user") + "\"");
		assertThat(send("/admin/geliuser/update.do?userId=" + id, admin, null).body())
				.contains("<input type=\"hidden\" name=\"userId\" value=\"" + id + "\" />").contains("value=\"a1\"");
		assertThat(send("/admin/geliuser/update.do", admin, "userId=" + id + "&account=a2&name=n2").body())
				.contains("\"callbackType\":\"closeCurrent\"");
		// The update is logged: the newest gl_log_detail for the update uri holds the entity's
		// after state as JSON.
		assertEquals("{\"userId\":" + id + ",\"account\":\"a2\",\"name\":\"n2\"}", jdbc.queryForObject(
				"select d.after from gl_log_detail d, gl_log l where d.logId = l.logId and l.uri = ? order by l.logId desc limit 1",
				String.class, "/app/admin/geliuser/update.do"));
		// select.do renders bringBack calls that return the id and account to a lookup.
		assertThat(send("/admin/geliuser/select.do", admin, null).body()).contains("$.bringBack({userId:'" + id + "', display:'a2'})");
		assertThat(send("/admin/geliuser/delete.do", admin, "userId=" + id).body()).contains("\"statusCode\":200");
		assertEquals(0, dao.count("select count(*) from gl_user where userId = ?", Long.parseLong(id)));

		// 默认处理器：未映射的 /admin/<entity>/<action>.do
		assertThat(send("/admin/GeliUser/list.do", admin, null).body()).contains("id=\"pagerForm\"");
		// Entity names that match no entity give 404, one starting with geli like the real ones
		// included, while GeliUser in mixed case still resolves.
		assertEquals(404, send("/admin/nosuch/list.do", admin, null).statusCode());
		assertEquals(404, send("/admin/gelinosuch/list.do", admin, null).statusCode());
	}

	@Test
	void aclPages() throws Exception {
		String admin = login("st-admin");
		long user = System.nanoTime();
		// The form value must be URL-encoded by hand, because send posts the form string as it is.
		String acl = "userId=" + user + "&roleId=7&resourceId=root&user.display=" + URLEncoder.encode("u1 - 名", StandardCharsets.UTF_8);
		// The create form offers a user lookup, and a role select filled from the
		// pcgroup.data.roleId.7 property set on this test.
		assertThat(send("/admin/geliacl/create.do", admin, null).body()).contains("lookupGroup=\"user\"")
				.contains("<select name=\"roleId\">").contains("<option value=\"7\">编辑</option>");
		assertThat(send("/admin/geliacl/create.do", admin, acl).body()).contains("\"statusCode\":200");
		// Creating the acl also stores a gl_user row whose name is the part of user.display after
		// " - ".
		assertEquals("名", jdbc.queryForObject("select name from gl_user where userId = ?", String.class, user));
		// Posting the same acl a second time is refused as a duplicate.
		assertThat(send("/admin/geliacl/create.do", admin, acl).body()).contains("记录重复!");
		// Leaving out resourceId gives statusCode 300 with a validation message.
		assertThat(send("/admin/geliacl/create.do", admin, "userId=" + user + "&roleId=7").body())
				.contains("\"statusCode\":300").contains("resourceId 不能为空");

		long aclId = jdbc.queryForObject("select aclId from gl_acl where userId = ?", Long.class, user);
		assertThat(send("/admin/geliacl/update.do?aclId=" + aclId, admin, null).body()).contains("value=\"" + user + "\"");
		assertThat(send("/admin/geliacl/update.do", admin, "aclId=" + aclId + "&userId=" + user + "&roleId=8&resourceId=root").body())
				.contains("\"callbackType\":\"closeCurrent\"");
		// The role changed through update.do is read back from the database with findDb.
		assertEquals(8L, dao.findDb(GeliAcl.class, aclId).getRoleId());
	}

	@Test
	void lookupDialogs() throws Exception {
		String admin = login("st-admin");
		// selectex.do filters users by account and puts "account - name" in the display text.
		assertThat(send("/admin/geliuser/selectex.do?account=ed", admin, null).body())
				.contains("$.bringBack({userId:'2', display:'editor - 编辑'})");
		assertThat(send("/admin/geliresource/select.do", admin, null).body()).contains("resourceId:'root'");
	}

	@Test
	void listenerFillsAuditFields() throws Exception {
		String admin = login("st-admin");
		// Besides filling audit fields, the listener forwards each event to the added callback,
		// whose record is checked at the end.
		GeliDaoListener listener = new GeliDaoListener(Audited.class);
		List<Event> events = new ArrayList<Event>();
		listener.addListener((event, entity) -> events.add(event));
		Audited a = new Audited();
		Date kept = new Date(0);
		a.createAt = kept;
		// In a request of user 1, PreCreate keeps a createAt that is already set and fills
		// createBy with 1.
		inRequest(admin, () -> listener.onEvent(Event.PreCreate, a));
		assertSame(kept, a.createAt);
		assertEquals(1L, a.createBy);
		// A createBy that is not zero is left as it is.
		a.createBy = 5;
		inRequest(admin, () -> listener.onEvent(Event.PreCreate, a));
		assertEquals(5L, a.createBy);
		AuditedByName n = new AuditedByName();
		// For a String createBy, an empty value counts as unset and becomes "1".
		n.createBy = "";
		inRequest(admin, () -> new GeliDaoListener(AuditedByName.class).onEvent(Event.PreCreate, n));
		assertEquals("1", n.createBy);

		a.updateAt = kept;
		a.updateBy = 5;
		// PreUpdate overwrites updateAt with the current time and updateBy with the user, even
		// when both were set.
		inRequest(admin, () -> listener.onEvent(Event.PreUpdate, a));
		assertTrue(a.updateAt.after(kept));
		assertEquals(1L, a.updateBy);
		Audited b = new Audited();
		// With no Env, PreUpdate leaves updateAt null, yet the callback still receives the event.
		listener.onEvent(Event.PreUpdate, b);
		assertNull(b.updateAt);
		// The AuditedByName listener is a separate instance, so only these four events are
		// recorded.
		assertEquals(List.of(Event.PreCreate, Event.PreCreate, Event.PreUpdate, Event.PreUpdate), events);
	}

	@Test
	void daoFindsThroughRequestCacheThenMemcached() throws Exception {
		long id = System.nanoTime();
		GeliUser user = new GeliUser();
		user.setUserId(id);
		user.setAccount("c1");
		dao.create(user);
		// Within one request, find returns the same object twice.
		inRequest(null, () -> assertSame(dao.find(GeliUser.class, id), dao.find(GeliUser.class, id)));
		// The row is changed behind the DAO's back, so in a new request find still gives the
		// cached c1 while findDb reads c2.
		jdbc.update("update gl_user set account = ? where userId = ?", "c2", id);
		inRequest(null, () -> {
			assertEquals("c1", dao.find(GeliUser.class, id).getAccount());
			assertEquals("c2", dao.findDb(GeliUser.class, id).getAccount());
			user.setAccount("c3");
			dao.update(user);
			// update refreshes what find returns.
			assertEquals("c3", dao.find(GeliUser.class, id).getAccount());
			dao.delete(user, id);
		});
		// After delete, find throws, so no cached copy is left to return.
		assertThrows(EmptyResultDataAccessException.class, () -> dao.find(GeliUser.class, id));
	}

	@Test
	void idGeneratorHandsOutRisingIds() {
		IdGeneratorByTable generator = context.getBean(IdGeneratorByTable.class);
		long first = generator.getNextId("gl_test");
		// Two calls for the same table give consecutive ids.
		assertEquals(first + 1, generator.getNextId("gl_test"));
	}

	@Test
	void gzipWhenAccepted() throws Exception {
		// A request that accepts gzip gets a gzip-encoded page, which unpacks to the user list
		// with the admin row.
		HttpResponse<byte[]> resp = http.send(HttpRequest.newBuilder(URI.create(url("/admin/geliuser/list.do")))
				.header("Cookie", "geli-session=" + login("st-admin")).header("Accept-Encoding", "gzip").build(),
				BodyHandlers.ofByteArray());
		assertEquals("gzip", resp.headers().firstValue("Content-Encoding").get());
		String page = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(resp.body())).readAllBytes(),
				StandardCharsets.UTF_8);
		assertThat(page).contains("id=\"pagerForm\"").contains("<td>admin</td>");
	}

	/**
	 * Plain classes with audit fields, so the listener's rules for an unset value can be tested on
	 * a long field and on a String field.
	 */
	static class Audited {
		Date createAt;
		long createBy;
		Date updateAt;
		long updateBy;
	}

	static class AuditedByName {
		String createBy;
	}

	/**
	 * Like Runnable, but it may throw checked exceptions, so lambdas can call the filter and DAO
	 * code.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Runs the job inside an Env of a request that carries the session cookie (or none). */
	private void inRequest(String sid, Job job) throws Exception {
		// The request is a GET of an admin list path that carries only the optional session
		// cookie.
		inRequest(request("GET", "/app/admin/x/list.do", sid), new MockHttpServletResponse(), job);
	}

	private void inRequest(MockHttpServletRequest req, MockHttpServletResponse resp, Job job) throws Exception {
		// The finally resets the Env to null even when the job throws, so a later call, such as
		// PreUpdate on b, sees no request.
		EnvUtils.setEnv(new Env(req, resp, context.getServletContext()));
		try {
			job.run();
		} finally {
			EnvUtils.setEnv(null);
		}
	}

	private static MockHttpServletRequest request(String method, String uri, String sid) {
		MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
		// With a null sid the request has no cookie at all and is anonymous.
		if (sid != null)
			req.setCookies(new Cookie(GeliSession.GELI_SESSION_COOKIE, sid));
		return req;
	}

	/** What an AbstractAuthFilter whose hasRight gives right does: 404, chain, or fail isPost. */
	private String filter(int right, String method, String uri, String sid) throws Exception {
		// An array, so the anonymous filter can record the fail result from inside.
		String[] result = {"none"};
		AbstractAuthFilter filter = new AbstractAuthFilter() {
			public int hasRight(HttpServletRequest req) {
				return right;
			}
			public void sendAuthFail(HttpServletResponse resp, boolean isPost) {
				result[0] = "fail " + isPost;
			}
		};
		MockHttpServletRequest req = request(method, uri, sid);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		inRequest(req, resp, () -> filter.doFilter(req, resp, chain));
		// 404 is checked first, then whether the chain received the request; otherwise the result
		// is the sendAuthFail outcome, or "none" if that was never called.
		return resp.getStatus() == 404 ? "404" : chain.getRequest() != null ? "chain" : result[0];
	}

	private String login(String st) throws Exception {
		return sid(send("/login.do?st=" + st, null, null));
	}

	private static String sid(HttpResponse<String> resp) {
		String cookie = resp.headers().firstValue("Set-Cookie").get();
		// The value lies between the first '=' and the first ';': "geli-session=abc; Path=/;"
		// gives abc.
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}

	private String url(String path) {
		// Every path is under the /app context path.
		return "http://localhost:" + port + "/app" + path;
	}

	/** A GET, or a form POST when form is set, with the session cookie when sid is set. */
	private HttpResponse<String> send(String path, String sid, String form) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path)));
		if (sid != null)
			builder.header("Cookie", GeliSession.GELI_SESSION_COOKIE + "=" + sid);
		// A set form makes the request a POST, and its string must already be URL-encoded.
		if (form != null)
			builder.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form));
		// Bodies are decoded as UTF-8, so non-ASCII text in replies compares as it is written in
		// the assertions.
		return http.send(builder.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
