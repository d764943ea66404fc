/*
 * Launches the Spring context and then downloads and stores the daily English pages.
 */
package net.sf.meltalor.service.read.download.english;

import net.sf.meltalor.util.SpringInstance;

/**
 * 集成下载.网上的每日英语.
 */
public final class IntegDownloadEnglish1 {

  /**
   * private.
   */
	private IntegDownloadEnglish1() {
  }

  /**
   * Main.
   *
   * @param args Args
   * @throws InterruptedException
   *             Interrupted
   */
  public static void main(final String[] args)
      throws InterruptedException {
    // The context must exist first, because DownloadEnglish1 fetches its DAO bean in a static
    // initializer.
    SpringInstance.launch("spring_config.xml");
    (new DownloadEnglish1()).storeEnglish();
  }
}
