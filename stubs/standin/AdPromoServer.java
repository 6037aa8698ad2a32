// Stand-in for the ad server (ads.example) and the promo server (promo.example), which can't be
// had here: one small HTTP server on 127.0.0.1 port 80; stubs/hosts maps both names to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdPromoServer
{
	private final HttpServer m_Server;

	private AdPromoServer(final int version, final byte[] pack) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		m_Server.createContext("/show", exchange -> {
			Map<String, String> query = query(exchange);
			String site = query.getOrDefault("id_site", "");
			if (site.isEmpty())
				reply(exchange, 404, "text/plain", "no site".getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 200, "text/html", ("<html><body>Ad for site " + site + ", " + query.get("width")
						+ "x" + query.get("height") + "</body></html>").getBytes(StandardCharsets.UTF_8));
		});
		m_Server.createContext("/promo/dev3/version.php", exchange ->
				reply(exchange, 200, "text/plain", String.valueOf(version).getBytes(StandardCharsets.UTF_8)));
		m_Server.createContext("/promo/dev3/gamelist.zip", exchange -> reply(exchange, 200, "application/zip", pack));
		m_Server.start();
	}

	// Serves the given promo pack as the given version.
	public static AdPromoServer start(int version, byte[] pack) throws IOException
	{
		return new AdPromoServer(version, pack);
	}

	// Serves version 1 of a pack made from stubs/promo/index_full.html.
	public static AdPromoServer start() throws IOException
	{
		return start(1, pack("index_full.html", new String(Files.readAllBytes(Paths.get("stubs/promo/index_full.html")), StandardCharsets.UTF_8)));
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	// A zip of the given entries: name, text, name, text...
	public static byte[] pack(String... namesAndTexts) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndTexts.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return result;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
