// Stand-in for the SMS gateway (its "sms.aspx?action=send" HTTP API, Utils.SMS_URL) that sends
// the app's verification codes: "delivers" a message by printing it and keeping the last one per
// mobile, and answers with the gateway's small XML status.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SmsGateway {

	private final Map<String, String> last = new ConcurrentHashMap<>();
	private final AtomicInteger tasks = new AtomicInteger();
	private HttpServer server;

	private SmsGateway() {
	}

	public static SmsGateway start(int port) throws IOException {
		SmsGateway gateway = new SmsGateway();
		gateway.server = Http.serve(port, gateway::handle);
		return gateway;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms.aspx?action=send";
	}

	/** Content of the last message sent to that mobile, or null. */
	public String lastMessage(String mobile) {
		return last.get(mobile);
	}

	public void stop() {
		Http.stop(server);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (!"/sms.aspx".equals(ex.getRequestURI().getPath())) {
			Http.send(ex, 404, "text/plain; charset=utf-8", "404 Not Found".getBytes(UTF_8));
			return;
		}
		Map<String, String> p = Http.params(ex, ex.getRequestBody().readAllBytes());
		String mobiles = p.getOrDefault("mobile", "").trim();
		String content = p.getOrDefault("content", "");
		String status = "Faild";
		String message;
		int sent = 0;
		if (!"send".equals(p.get("action"))) {
			message = "action不正确";
		} else if (mobiles.isEmpty()) {
			message = "手机号码不能为空";
		} else if (content.trim().isEmpty()) {
			message = "短信内容不能为空";
		} else {
			for (String mobile : mobiles.split(",")) {
				if (!mobile.trim().isEmpty()) {
					last.put(mobile.trim(), content);
					System.out.println("SMS to " + mobile.trim() + ": " + content);
					sent++;
				}
			}
			status = "Success";
			message = "ok";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>" + status
				+ "</returnstatus><message>" + message + "</message><taskID>" + (sent > 0 ? tasks.incrementAndGet() : 0)
				+ "</taskID><successCounts>" + sent + "</successCounts></returnsms>";
		Http.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
	}
}
