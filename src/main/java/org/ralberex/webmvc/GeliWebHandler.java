/*
 * Renders list, lookup and form HTML fragments, and JSON replies, for any entity GeliOrm knows. It
 * routes by the entity and action segments of the URI plus the HTTP method. Reads and writes go
 * through GeliDao, parameters and validation come from the thread's Env, and option lists come
 * from the Select bean. Create and update validate first, call GeliLogFacade.log and turn a
 * duplicate key into an error reply. An update also passes the columns before and after as JSON.
 * Every body is written as UTF-8.
 */
package org.ralberex.webmvc;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliOrm;
import org.ralberex.dao.Select;
import org.ralberex.log.GeliLogFacade;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;
import org.ralberex.web.GeliFunctions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.util.HtmlUtils;

/**
 * The admin pages of every registered entity: list, select dialog, create and update forms, create,
 * update and delete. As the MVC default handler it serves "<ctx>/admin/<entity>/<action>.do" for the
 * requests that no mapping matches. A null type (unknown entity) gives 404.
 */
@Component("geliWebHandler")
public class GeliWebHandler implements HttpRequestHandler {
	@Autowired
	private GeliDao geliDao;
	@Autowired
	private GeliOrm geliOrm;
	@Autowired
	private Select select;

	public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String uri = req.getRequestURI();
		String prefix = req.getContextPath() + "/admin/";
		// Splits everything between the prefix and ".do" on slashes; with context /app,
		// "/app/admin/geliacl/list.do" gives ["geliacl", "list"], and any other shape gives a 404
		// below.
		String[] path = uri.startsWith(prefix) && uri.endsWith(".do")
				? uri.substring(prefix.length(), uri.length() - 3).split("/") : new String[0];
		if (path.length != 2) {
			resp.sendError(404);
			return;
		}
		// The entity segment is upper-cased to match GeliOrm's names, so any case works; an
		// unknown name gives null, which every action answers with 404.
		Class<?> type = geliOrm.getEntityType(path[0].toUpperCase());
		String action = path[1];
		String method = req.getMethod();
		// list accepts any method. select, create and update accept only GET or POST, where GET
		// shows the form and POST saves. delete needs POST or DELETE.
		boolean get = "GET".equals(method), post = "POST".equals(method);
		// 与 GeliEntityController 的映射相同
		if ("list".equals(action)) {
			list(req, resp, type);
		} else if ("select".equals(action) && (get || post)) {
			select(req, resp, type);
		} else if ("create".equals(action) && (get || post)) {
			if (get)
				showCreate(req, resp, type);
			else
				create(req, resp, type);
		} else if ("update".equals(action) && (get || post)) {
			if (get)
				showUpdate(req, resp, type);
			else
				update(req, resp, type);
		} else if ("delete".equals(action) && (post || "DELETE".equals(method))) {
			delete(req, resp, type);
		} else {
			resp.sendError(404);
		}
	}

	public void list(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		page(req, resp, type, false);
	}

	/** The lookup dialog: the list with a link per row that brings back the key and a display. */
	public void select(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		page(req, resp, type, true);
	}

	public void showCreate(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		if (notFound(resp, type))
			return;
		form(req, resp, type, BeanUtils.instantiateClass(type), false);
	}

	public void showUpdate(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		if (notFound(resp, type))
			return;
		// Reads past both caches; a key with no row makes findDb throw
		// EmptyResultDataAccessException, and this handler does not catch it.
		form(req, resp, type, geliDao.findDb(type, keyParam(type)), true);
	}

	public void create(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		if (notFound(resp, type))
			return;
		// bind creates the instance and copies the request parameters straight onto its fields, so
		// a posted nonzero key is kept and only a 0 key gets a generated one.
		save(resp, type, EnvUtils.getEnv().bind(type), null);
	}

	public void update(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		if (notFound(resp, type))
			return;
		// The stored row is loaded and snapshotted before binding, because bind writes onto this
		// same object; fields with no parameter keep their stored values.
		Object entity = geliDao.findDb(type, keyParam(type));
		String before = columnsJson(type, entity);
		save(resp, type, EnvUtils.getEnv().bind(type, entity), before);
	}

	public void delete(HttpServletRequest req, HttpServletResponse resp, Class<?> type) throws IOException {
		if (notFound(resp, type))
			return;
		Object id = keyParam(type);
		// GeliLogFacade.log is called before the delete, and the reply names the list tab to
		// refresh, such as list-geliacl.
		GeliLogFacade.log();
		// The new instance only supplies the class; id picks the row.
		geliDao.delete(BeanUtils.instantiateClass(type), id);
		reply(resp, new JSONBuilder()
			.put("statusCode", 200)
			.put("message", "操作成功")
			.put("navTabId", "list-" + type.getSimpleName().toLowerCase()));
	}

	/** Creates (before is null) or updates the bound entity, as createAcl and updateAcl do. */
	private void save(HttpServletResponse resp, Class<?> type, Object entity, String before) throws IOException {
		// A failure replies with statusCode 300 and the messages escaped and joined by <br/>, and
		// nothing is saved.
		String error = EnvUtils.getEnv().validateAll(entity);
		if (error != null) {
			reply(resp, new JSONBuilder()
				.put("statusCode", 300)
				.put("message", GeliFunctions.fmtValidateErrorMessage(error)));
			return;
		}
		try {
			GeliLogFacade.log();
			// before is also the mode flag: null creates and anything else updates.
			if (before == null)
				geliDao.create(entity);
			else
				geliDao.update(entity);
		} catch (DuplicateKeyException ex) {
			// Spring reports a unique constraint violation as DuplicateKeyException, which is
			// answered with statusCode 300 instead of an error page.
			reply(resp, new JSONBuilder()
				.put("statusCode", 300)
				.put("message", "记录重复!"));
			return;
		}
		JSONBuilder json = new JSONBuilder()
			.put("statusCode", 200)
			.put("message", "操作成功")
			.put("navTabId", "list-" + type.getSimpleName().toLowerCase());
		// Only updates pass the before and after column JSON to GeliLogFacade.logDetail and add
		// callbackType closeCurrent to the reply.
		if (before != null) {
			GeliLogFacade.logDetail(type.getSimpleName(), before, columnsJson(type, entity));
			json.put("callbackType", "closeCurrent");
		}
		reply(resp, json);
	}

	/** One page of the entities, newest key first, with the toolBar (list) or select links. */
	private void page(HttpServletRequest req, HttpServletResponse resp, Class<?> type, boolean select)
			throws IOException {
		if (notFound(resp, type))
			return;
		Env env = EnvUtils.getEnv();
		// Paging defaults to page 1 with 20 rows; a non-numeric value throws
		// NumberFormatException.
		int pageNum = Integer.parseInt(env.param("pageNum", "1"));
		int numPerPage = Integer.parseInt(env.param("numPerPage", "20"));
		// Links use the lower-cased simple name, which routes back here because the lookup
		// upper-cases it.
		String base = req.getContextPath() + "/admin/" + type.getSimpleName().toLowerCase();
		String key = geliOrm.getKeyField(type);
		int total = geliDao.count("select count(*) from " + geliOrm.getTableName(type));

		StringBuilder buf = new StringBuilder();
		// The hidden pagerForm carries the current page and size and posts to select.do or
		// list.do, matching the view being shown.
		buf.append("<form id=\"pagerForm\" method=\"post\" action=\"").append(base).append(select ? "/select.do" : "/list.do").append("\">\n")
			.append("\t<input type=\"hidden\" name=\"pageNum\" value=\"").append(pageNum).append("\" />\n")
			.append("\t<input type=\"hidden\" name=\"numPerPage\" value=\"").append(numPerPage).append("\" />\n")
			.append("</form>\n")
			.append("<div class=\"pageContent\">\n");
		if (!select) {
			// Edit and delete links end in key={sid}, such as update.do?aclId={sid}; each row is
			// marked target="sid" with its key in rel.
			buf.append("\t<div class=\"panelBar\">\n")
				.append("\t\t<ul class=\"toolBar\">\n")
				.append("\t\t\t<li><a class=\"add\" href=\"").append(base).append("/create.do\" target=\"navTab\"><span>添加</span></a></li>\n")
				.append("\t\t\t<li><a class=\"edit\" href=\"").append(base).append("/update.do?").append(key).append("={sid}\" target=\"navTab\"><span>修改</span></a></li>\n")
				.append("\t\t\t<li><a class=\"delete\" href=\"").append(base).append("/delete.do?").append(key).append("={sid}\" target=\"ajaxTodo\" title=\"确定要删除吗?\"><span>删除</span></a></li>\n")
				.append("\t\t</ul>\n")
				.append("\t</div>\n");
		}
		List<Field> columns = geliOrm.getColumns(type);
		buf.append("\t<table class=\"table\" style=\"width: 100%\" layoutH=\"75\">\n")
			.append("\t\t<thead>\n")
			.append("\t\t<tr>\n");
		for (Field f : columns) {
			buf.append("\t\t\t<th>").append(f.getName()).append("</th>\n");
		}
		buf.append(select ? "\t\t\t<th>查找带回</th>\n" : "")
			.append("\t\t</tr>\n")
			.append("\t\t</thead>\n")
			.append("\t\t<tbody>\n");
		// The display value is the first non-null value among the non-key columns, such as userId
		// for GeliAcl; every cell goes through text.
		for (Object item : geliDao.page(type, pageNum, numPerPage)) {
			Object id = null, display = null;
			StringBuilder cells = new StringBuilder();
			for (Field f : columns) {
				Object value = ReflectionUtils.getField(f, item);
				if (f.getName().equals(key))
					id = value;
				else if (display == null)
					display = value;
				cells.append("\t\t\t<td>").append(text(value)).append("</td>\n");
			}
			buf.append("\t\t<tr target=\"sid\" rel=\"").append(text(id)).append("\">\n").append(cells);
			if (select) {
				// The bring-back link passes the key under its field name, plus the display value,
				// both through GeliAuthController.jsAttr.
				buf.append("\t\t\t<td><a class=\"btnSelect\" href=\"javascript:$.bringBack({").append(key).append(":'")
					.append(GeliAuthController.jsAttr(id)).append("', display:'").append(GeliAuthController.jsAttr(display))
					.append("'})\" title=\"查找带回\">选择</a></td>\n");
			}
			buf.append("\t\t</tr>\n");
		}
		buf.append("\t\t</tbody>\n")
			.append("\t</table>\n")
			.append("\t<div class=\"panelBar\">\n")
			.append("\t\t<div class=\"pages\"><span>共 ").append(total).append(" 条</span></div>\n")
			.append("\t\t<div class=\"pagination\" targetType=\"").append(select ? "dialog" : "navTab").append("\" totalCount=\"").append(total)
			.append("\" numPerPage=\"").append(numPerPage).append("\" currentPage=\"").append(pageNum).append("\"></div>\n")
			.append("\t</div>\n")
			.append("</div>");
		html(resp, buf);
	}

	/**
	 * A form that posts back to the same URI, an input per column. A column named after a key of
	 * the Select data is a select of its options; userId and resourceId get their lookup dialogs.
	 */
	private void form(HttpServletRequest req, HttpServletResponse resp, Class<?> type, Object entity, boolean update)
			throws IOException {
		String ctx = req.getContextPath();
		String key = geliOrm.getKeyField(type);
		StringBuilder buf = new StringBuilder();
		buf.append("<div class=\"pageContent\">\n")
			.append("\t<form method=\"post\" action=\"").append(HtmlUtils.htmlEscape(req.getRequestURI()))
			.append("\" class=\"pageForm required-validate\" onsubmit=\"return validateCallback(this, navTabAjaxDone);\">\n")
			.append("\t<div class=\"pageFormContent\" layoutH=\"56\">\n");
		for (Field f : geliOrm.getColumns(type)) {
			String name = f.getName();
			String value = text(ReflectionUtils.getField(f, entity));
			// On update the key travels as a hidden input, because the posted URI has no query
			// string and keyParam reads the key from the parameters.
			if (update && name.equals(key)) {
				buf.append("\t\t<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(value).append("\" />\n");
				continue;
			}
			buf.append("\t\t<p>\n")
				.append("\t\t\t<label>").append(name).append(":</label>\n");
			// When the Select data map is null, no column gets a select.
			Map<String, String> options = select.getData() == null ? null : select.getData().get(name);
			if (options != null) {
				buf.append("\t\t\t<select name=\"").append(name).append("\">\n");
				for (Map.Entry<String, String> option : options.entrySet()) {
					String optionValue = HtmlUtils.htmlEscape(option.getKey());
					// An option is preselected when its escaped key equals the escaped current
					// value; a value of 1 selects the option keyed "1".
					buf.append("\t\t\t\t<option value=\"").append(optionValue).append(optionValue.equals(value) ? "\" selected=\"selected\">" : "\">")
						.append(HtmlUtils.htmlEscape(option.getValue())).append("</option>\n");
				}
				buf.append("\t\t\t</select>\n");
			} else {
				buf.append("\t\t\t<input type=\"text\" name=\"").append(name).append("\" value=\"").append(value).append("\" />\n");
			}
			// A non-key userId or resourceId also gets a read-only display box and a lookup link.
			// The group is the name minus "Id", so userId gives "user" and the box is named
			// user.display.
			if (!name.equals(key) && ("userId".equals(name) || "resourceId".equals(name))) {
				// lookupGroup "user" 或 "resource"，查找带回 display
				String group = name.substring(0, name.length() - 2);
				String lookup = "userId".equals(name) ? "/admin/geliuser/selectex.do" : "/admin/geliresource/select.do";
				buf.append("\t\t\t<input type=\"text\" name=\"").append(group).append(".display\" readonly=\"readonly\" />\n")
					.append("\t\t\t<a class=\"btnLook\" href=\"").append(ctx).append(lookup).append("\" lookupGroup=\"").append(group).append("\">查找</a>\n");
			}
			buf.append("\t\t</p>\n");
		}
		buf.append("\t</div>\n")
			.append("\t<div class=\"formBar\"><ul><li><div class=\"buttonActive\"><div class=\"buttonContent\"><button type=\"submit\">保存</button></div></div></li></ul></div>\n")
			.append("\t</form>\n")
			.append("</div>");
		html(resp, buf);
	}

	/** The key request parameter, converted to the key field's type. */
	private Object keyParam(Class<?> type) {
		String key = geliOrm.getKeyField(type);
		// The key field's type decides the result; for a long key, "42" becomes 42.
		return DefaultConversionService.getSharedInstance().convert(EnvUtils.getEnv().param(key),
				ReflectionUtils.findField(type, key).getType());
	}

	/**
	 * Snapshots every column by field name, in column order, for the update log.
	 */
	private String columnsJson(Class<?> type, Object entity) {
		JSONBuilder json = new JSONBuilder();
		for (Field f : geliOrm.getColumns(type)) {
			json.put(f.getName(), ReflectionUtils.getField(f, entity));
		}
		return json.toString();
	}

	/**
	 * Dates use the same yyyy-MM-dd HH:mm:ss pattern that Env.bind parses, so they survive a form
	 * round trip; other values are HTML-escaped, and null becomes empty.
	 */
	private static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		return HtmlUtils.htmlEscape(String.valueOf(value));
	}

	/**
	 * Sends 404 and returns true for a null type, so the caller only has to return.
	 */
	private static boolean notFound(HttpServletResponse resp, Class<?> type) throws IOException {
		if (type == null)
			resp.sendError(404);
		return type == null;
	}

	/**
	 * JSON replies set only the character encoding, not a content type.
	 */
	private static void reply(HttpServletResponse resp, JSONBuilder json) throws IOException {
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().println(json.toString());
	}

	private static void html(HttpServletResponse resp, StringBuilder buf) throws IOException {
		resp.setCharacterEncoding("UTF-8");
		// The encoding must be set before getWriter to take effect; under GZIPFilter the wrapper's
		// writer also uses this encoding.
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		resp.getWriter().println(buf.toString());
	}
}
