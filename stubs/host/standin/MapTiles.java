/*
 * Stand-in for the grid's map tile server (https://map.secondlife.com/map-1-X-Y-objects.jpg), which
 * is not rebuilt. It answers a GET of a well-formed tile path with the placeholder JPEG from
 * stubs/data/tile.jpg and anything else with 404. Listens on 127.0.0.4:443.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

public class MapTiles {

	public static final String ADDRESS = "127.0.0.4";
	public static final int PORT = 443;
	/** map-<zoom>-<x>-<y>-objects.jpg */
	private static final String TILE_PATH = "/map-[1-8]-\\d{1,7}-\\d{1,7}-objects\\.jpg";


	public void start() throws IOException {
		StandIns.serveHttps(ADDRESS, PORT, "MapTiles", this::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			if (!exchange.getRequestURI().getPath().matches(TILE_PATH)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] tile = Files.readAllBytes(StandIns.dataFile("tile.jpg").toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, tile.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tile);
			}
		}
	}
}
