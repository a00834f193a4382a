// Stand-in for the paste site that the status report is posted to: a form post to
// /api_public.php keeps its paste_code as a paste and answers with the URL at which a
// GET reads the paste back. Anything else is answered as the update server stand-in does.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PasteSite extends UpdateServer {

	private int pastes;

	public PasteSite(File folder) throws IOException {
		super(folder);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/api_public.php")) {
			super.handle(exchange);
			return;
		}
		// the app's form is ISO-8859-1, the HTTP client's default
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String paste = "";
		for (String field : form.split("&")) {
			if (field.startsWith("paste_code=")) {
				paste = URLDecoder.decode(field.substring("paste_code=".length()), StandardCharsets.ISO_8859_1);
			}
		}
		String name = "paste" + ++pastes;
		Files.write(new File(folder, name).toPath(), paste.getBytes(StandardCharsets.UTF_8));
		byte[] answer = url(name).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
