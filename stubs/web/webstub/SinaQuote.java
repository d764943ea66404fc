/*
 * Stand-in for the Sina quote service (hq.sinajs.cn), a branch of WebStandIn: http://hq.sinajs.cn/list=sz000711,sh600000
 * answers one line per code asked, in order: the page of that code alone (<pages>/hq.sinajs.cn/list=sz000711), or
 * var hq_str_<code>=""; as the service answers a code it has no quote for.
 */
package webstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class SinaQuote {

	private SinaQuote() {
	}

	static byte[] answer(File pages, String path) throws IOException {
		if (!path.startsWith("/list=")) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String code : path.substring("/list=".length()).split(",")) {
			File file = new File(pages, "hq.sinajs.cn/list=" + code);
			if (code.matches("[a-z0-9]+") && file.isFile()) {
				out.write(Files.readAllBytes(file.toPath()));
			} else {
				out.write(("var hq_str_" + code + "=\"\";\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return out.toByteArray();
	}
}
