/* Stand-in for the app's API server, which can't be had here: serves a data folder over HTTP.
   /items?page=N  lessons of items.txt (id, title, thumb a line, tab-separated), ten a page
   /appinfo       appinfo.xml as it is
   /item?id=ID    that lesson's page
   /files/NAME    the folder's file NAME */
package api;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ApiServer {
	static final int PAGE_SIZE = 10;

	public static HttpServer start(File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			byte[] body;
			int status = 200;
			try {
				if (path.equals("/items")) {
					body = items(dir, Integer.parseInt(param(query, "page"))).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/appinfo")) {
					body = Files.readAllBytes(new File(dir, "appinfo.xml").toPath());
				} else if (path.equals("/item")) {
					body = page(dir, param(query, "id")).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/files/")) {
					body = Files.readAllBytes(new File(dir, new File(path).getName()).toPath());
				} else {
					throw new FileNotFoundException(path);
				}
			} catch (Exception e) {
				status = 404;
				body = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return null;
	}

	static String items(File dir, int page) throws IOException {
		List<String> lines = Files.readAllLines(new File(dir, "items.txt").toPath());
		StringBuilder xml = new StringBuilder("<items>");
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(lines.size(), page * PAGE_SIZE); i++) {
			String[] item = lines.get(i).split("\t");
			xml.append("<item><id>").append(escape(item[0])).append("</id><title>").append(escape(item[1]))
					.append("</title><thumb>").append(escape(item[2])).append("</thumb></item>");
		}
		return xml.append("</items>").toString();
	}

	static String page(File dir, String id) throws IOException {
		for (String line : Files.readAllLines(new File(dir, "items.txt").toPath())) {
			String[] item = line.split("\t");
			if (item[0].equals(id)) {
				return "<html><body><h1>" + escape(item[1]) + "</h1></body></html>";
			}
		}
		throw new FileNotFoundException(id);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
