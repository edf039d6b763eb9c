/*
 * A plain stand-in for the security server (a sign-in service), for the tests and the example only.
 * It answers what GeliAuthFacade calls, computed from a users file (id,account,name,admin,token):
 *   /security-server/authResult.do?st=   the user whose token it is, or nothing
 *   /security-server/getAdmins.do?app=   the admins
 *   /security-server/getUsers.do?ids=    the users of those ids (comma separated)
 *   /security-server/sel-user.jsp?account2=  an HTML page, one selectAdmin('id','account','name') per
 *                                        user whose account contains the text
 * Users are written in GBK as "user" / "    id=" / "    account=" / "    name=" lines.
 * Run: java stubs/SecurityServer.java <port> [users file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecurityServer {
	static List<String[]> users = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/users.txt"))) {
			if (!line.isBlank() && !line.startsWith("#"))
				users.add(line.split(","));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/security-server/", SecurityServer::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		for (String[] u : users) {
			if (path.endsWith("/authResult.do") && u[4].equals(value)
					|| path.endsWith("/getAdmins.do") && Boolean.parseBoolean(u[3])
					|| path.endsWith("/getUsers.do") && Arrays.asList(value.split(",")).contains(u[0]))
				out.append("user\n    id=").append(u[0]).append("\n    account=").append(u[1]).append("\n    name=").append(u[2]).append('\n');
			else if (path.endsWith("/sel-user.jsp") && u[1].contains(value))
				out.append("<a href=\"#\" onclick=\"selectAdmin('").append(u[0]).append("','").append(u[1]).append("','").append(u[2]).append("')\">").append(u[1]).append("</a>\n");
		}
		byte[] body = out.toString().getBytes(Charset.forName("GBK"));
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
