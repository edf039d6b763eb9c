/*
 * Admin controller for ACL records and two pick-from-list dialogs. Every action writes JSON or an
 * HTML fragment straight to the response and returns null, so no view is rendered. Create and
 * update bind request parameters onto a GeliAcl, validate it, write an audit log row and save it.
 * They then add a gl_user row if the ACL's user is not yet stored, taking account and name from
 * the user.display parameter. The JSON replies use statusCode 300 for validation or duplicate-key
 * failures and 200 for success, and navTabId names the list tab involved. The user picker turns
 * HTML returned by the auth facade's search into rows and renders a selectable table.
 */
package org.ralberex.webmvc;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.auth.entity.GeliAcl;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliOrm;
import org.ralberex.log.GeliLogFacade;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;
import org.ralberex.web.GeliFunctions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

@Controller
@RequestMapping("/admin")
public class GeliAuthController{

	@Autowired
	private GeliDao geliDao;
	@Autowired
	private GeliOrm geliOrm;
	@Autowired
	private GeliAuthFacade authFacade;
	@Autowired
	private GeliWebHandler geliWebHandler;

	@RequestMapping(value = "/geliacl/create.do", method = RequestMethod.GET)
	public String showCreateAcl(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Form display is delegated to the shared web handler, which writes the response itself,
		// hence the null return.
		geliWebHandler.showCreate(req, resp, GeliAcl.class);
        return null;
	}
	
	@RequestMapping(value = "/geliacl/create.do", method = RequestMethod.POST)
	public String createAcl(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Env env = EnvUtils.getEnv();
		// bind builds a fresh GeliAcl from request parameters. validateAll returns null when every
		// check passes, otherwise an error string that fmtValidateErrorMessage formats for the
		// client.
		GeliAcl acl = env.bind(GeliAcl.class);
		String error = env.validateAll(acl);
		if (error != null){
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().println(new JSONBuilder()
				.put("statusCode", 300)
				.put("message", GeliFunctions.fmtValidateErrorMessage(error))
				.toString());
			return null;
		}
		
		try{
			// Logging runs before the insert, so the log id is cached in the Env while the create
			// runs. A duplicate key is reported as a 300 reply instead of propagating.
			GeliLogFacade.log();
			geliDao.create(acl);
		}catch(DuplicateKeyException ex){
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().println(new JSONBuilder()
				.put("statusCode", 300)
				.put("message", "记录重复!")
				.toString());
			return null;
		}
		
		//如果用户不在用户列表中，则增加，便于后续查询
		if (geliDao.count("select count(*) from gl_user where userId = ?", acl.getUserId()) < 1){
			GeliUser user = new GeliUser();
			user.setUserId(acl.getUserId());
			// user.display must have the form "account - name", as built by selectUser. For
			// example, "u01 - Tester" splits into account "u01" and name "Tester".
			String[] accountAndName = env.param("user.display").split(" - ");
			user.setAccount(accountAndName[0]);
			user.setName(accountAndName[1]);
			geliDao.create(user);
		}
		
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().println(new JSONBuilder()
			.put("statusCode", 200)
			.put("message", "操作成功")
			.put("navTabId", "list-geliacl")
			.toString());
		return null;
	}
	
	@RequestMapping(value = "/geliacl/update.do", method = RequestMethod.GET)
	public String showUpdateAcl(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		geliWebHandler.showUpdate(req, resp, GeliAcl.class);
        return null;
	}
	
	@RequestMapping(value = "/geliacl/update.do", method = RequestMethod.POST)
	public String updateAcl(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Env env = EnvUtils.getEnv();
		Class type = GeliAcl.class;
		// Loads the stored ACL by key, using the ORM's key field name as the request parameter
		// name, then binds the request onto that loaded instance.
		GeliAcl acl = geliDao.findDb(GeliAcl.class, env.paramLong(geliOrm.getKeyField(type))); 
		env.bind(type, acl);
		String error = env.validateAll(acl);
		if (error != null){
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().println(new JSONBuilder()
				.put("statusCode", 300)
				.put("message", GeliFunctions.fmtValidateErrorMessage(error))
				.toString());
			return null;
		}
		
		try{
			GeliLogFacade.log();
			geliDao.update(acl);
		}catch(DuplicateKeyException ex){
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().println(new JSONBuilder()
				.put("statusCode", 300)
				.put("message", "记录重复!")
				.toString());
			return null;
		}
		
		//如果用户不在用户列表中，则增加，便于后续查询
		if (geliDao.count("select count(*) from gl_user where userId = ?", acl.getUserId()) < 1){
			GeliUser user = new GeliUser();
			user.setUserId(acl.getUserId());
			String[] accountAndName = env.param("user.display").split(" - ");
			user.setAccount(accountAndName[0]);
			user.setName(accountAndName[1]);
			geliDao.create(user);
		}
		
		resp.setCharacterEncoding("UTF-8");
		// The tab id comes from the class name, so GeliAcl gives "list-geliacl", the same value
		// the create reply uses. callbackType closeCurrent is sent only on update.
		resp.getWriter().println(new JSONBuilder()
			.put("statusCode", 200)
			.put("message", "操作成功")
			.put("navTabId", "list-" + type.getSimpleName().toLowerCase())
			.put("callbackType", "closeCurrent")
			.toString());
		return null;
	}
	
	@RequestMapping("/geliuser/selectex.do")
	public String selectUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Env env = EnvUtils.getEnv();
		// The account defaults to empty when absent. The facade's search returns HTML rather than
		// structured data, which is why parseUsers exists.
		String account = env.param("account", "");
		String html = authFacade.searchUser(account);
		List<Object[]> users = parseUsers(html);
		String ctx = env.getServletContext().getContextPath();
		
		
		StringBuilder buf = new StringBuilder();
		// A hidden pagerForm with page 1 and 1000 rows per page; the search form below refers to
		// it through rel="pagerForm" and submits back to this same action.
		buf.append("<form id=\"pagerForm\" action=\"").append(ctx).append("/admin/geliuser/selectex.do\">\n")
			.append("\t<input type=\"hidden\" name=\"pageNum\" value=\"1\" />\n")
			.append("\t<input type=\"hidden\" name=\"numPerPage\" value=\"1000\" />\n")
			.append("\t<input type=\"hidden\" name=\"orderField\" value=\"orderField\" />\n")
			.append("\t<input type=\"hidden\" name=\"orderDirection\" value=\"orderDirection\" />\n")
			.append("</form>");
		
		buf.append("<div class=\"pageHeader\">\n")
			.append("\t<form rel=\"pagerForm\" method=\"get\" action=\"").append(ctx).append("/admin/geliuser/selectex.do\" onsubmit=\"return dwzSearch(this, 'dialog');\">\n")
			.append("\t<div class=\"searchBar\">\n")
			.append("\t\t<ul class=\"searchContent\">\n")
			.append("\t\t\t<li>\n")
			.append("\t\t\t\t<label>账号:</label>\n")
			.append("\t\t\t\t<input class=\"textInput\" name=\"account\" value=\"").append(HtmlUtils.htmlEscape(account)).append("\" type=\"text\">\n")
			.append("\t\t\t</li>\n")
			.append("\t\t</ul>\n")
			.append("\t\t<div class=\"subBar\">\n")
			.append("\t\t\t<ul>\n")
			.append("\t\t\t\t<li><div class=\"buttonActive\"><div class=\"buttonContent\"><button type=\"submit\">查询</button></div></div></li>\n")
			.append("\t\t\t</ul>\n")
			.append("\t\t</div>\n")
			.append("\t</div>\n")
			.append("\t</form>\n")
			.append("</div>");
		buf.append("<div class=\"pageContent\">\n")
			.append("    <table class=\"table\" style=\"width: 100%\" layoutH=\"125\">\n")
			.append("        <thead>\n")
			.append("        <tr> \n")
			.append("            <th>用户编号</th>\n")
			.append("            <th>账号</th>\n")
			.append("            <th>名称</th>\n")
			.append("            <th>查找带回</th>\n")
			.append("        </tr>\n")
			.append("        </thead>\n")
			.append("        <tbody>\n");
							
			// Each parsed row holds userId, account and name at indices 0 to 2. Table cells are
			// HTML-escaped, while link values go through jsAttr because they sit in a JavaScript
			// string inside an href attribute.
			for (Object[] user : users) {
			buf.append("            <tr>\n")
				.append("                <td>").append(HtmlUtils.htmlEscape(String.valueOf(user[0]))).append("</td>\n")
				.append("                <td>").append(HtmlUtils.htmlEscape(String.valueOf(user[1]))).append("</td>\n")
				.append("                <td>").append(HtmlUtils.htmlEscape(String.valueOf(user[2]))).append("</td>\n")
				.append("                <td>\n")
				.append("                    <a class=\"btnSelect\" \n")
				.append("                       href=\"javascript:$.bringBack({userId:'");
				buf.append(jsAttr(user[0]));
				buf.append("', display:'");
				// Joins account and name with " - ", the exact separator createAcl and updateAcl
				// split user.display on.
				buf.append(jsAttr(user[1])).append(" - ").append(jsAttr(user[2]));
				buf.append("'})\" \n")
				.append("                       title=\"查找带回\">选择</a>\n")
				.append("                </td>\n")
				.append("            </tr>\n");
			}
			buf.append("        </tbody>\n")
			.append("    </table>\n")
			.append("</div>");
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		resp.getWriter().println(buf.toString());
        return null;
	}
	
	@RequestMapping(value = "/geliresource/select.do", method = RequestMethod.GET)
	public String selectResource(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		StringBuilder buf = new StringBuilder();
		// A fixed single-row table that offers only the root resource; the ${item.userId} text is
		// sent literally, because nothing processes this string as a template.
		buf.append("<div class=\"pageContent\">\n")
				.append("    <div class=\"panelBar\">\n")
				.append("\t\t<ul class=\"toolBar\">\n")
				.append("\t\t</ul>\n")
				.append("\t</div>\n")
				.append("    <table class=\"table\" style=\"width: 100%\">\n")
				.append("        <thead>\n")
				.append("        <tr> \n")
				.append("            <th>资源编号</th>\n")
				.append("            <th>资源描述</th>\n")
				.append("            <th>查找带回</th>\n")
				.append("        </tr>\n")
				.append("        </thead>\n")
				.append("        <tbody>\n")
				.append("            <tr target=\"userId\" rel=\"${item.userId}\">\n")
				.append("                <td>root</td>\n")
				.append("                <td>整个系统</td>\n")
				.append("                <td>\n")
				.append("                    <a class=\"btnSelect\" \n")
				.append("                       href=\"javascript:$.bringBack({resourceId:'root', display:'整个系统'})\" \n")
				.append("                       title=\"查找带回\">选择</a>\n")
				.append("                </td>\n")
				.append("            </tr>\n")
				.append("        </tbody>\n")
				.append("    </table>\n")
				.append("</div>");
			
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		resp.getWriter().println(buf.toString());

        return null;
	}
	
	/**
	 * Escapes in layers for a javascript: URL inside an HTML attribute. JavaScript escaping comes
	 * first, then % becomes %25 so URL decoding of the href leaves the value intact, then HTML
	 * escaping for the attribute. For example, O'Hara 50% becomes O\'Hara 50%, then O\'Hara 50%25,
	 * then O\&#39;Hara 50%25.
	 */
	static String jsAttr(Object value){
		String js = JavaScriptUtils.javaScriptEscape(String.valueOf(value)).replace("%", "%25");
		return HtmlUtils.htmlEscape(js);
	}
	
	/**
	 * Finds each selectAdmin('...')" call in the HTML and splits its arguments on "','". For
	 * example, selectAdmin('7','amy','Amy')" yields {"7","amy","Amy"}, and the 13 skipped
	 * characters are the length of "selectAdmin('". Each search starts from the previous end
	 * marker, so every call is read once, and scanning stops at the first start marker that has no
	 * end marker.
	 */
	static List<Object[]> parseUsers(String html){
		List<Object[]> result = new ArrayList<Object[]>();
		int pos = 0;
		int pos2 = 0;
		while(true){
			pos = html.indexOf("selectAdmin('", pos2);
			if (pos == -1){
				break;
			}
			pos2 = html.indexOf("')\"", pos);
			if (pos2 == -1){
				break;
			}
			String content = html.substring(pos + 13, pos2);
			result.add(content.split("','"));
		}
		return result;
	}
}
