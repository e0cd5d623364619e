package app.studio.ui;

import java.util.List;

/** Navegadores que abren Trusted Web Activities, por orden de preferencia. */
public final class BrowserPackages {
	public static final List<String> PACKAGES = List.of("com.android.chrome", "com.chrome.beta", "com.chrome.dev",
			"com.chrome.canary", "com.microsoft.emmx", "com.sec.android.app.sbrowser", "com.brave.browser",
			"org.mozilla.firefox");
}
