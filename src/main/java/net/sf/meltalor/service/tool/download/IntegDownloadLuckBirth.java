package net.sf.meltalor.service.tool.download;

import net.sf.meltalor.util.SpringInstance;

/**
 * 集成下载.生日的星座,性格,花语(luck birth).
 */
public final class IntegDownloadLuckBirth {

	private IntegDownloadLuckBirth() {
	}

	public static void main(String[] args) {
		SpringInstance.launch("spring_config.xml");
		new LuckDownload().downloadBirth();
	}
}
