/*
 * Normalizes and checks studio addresses. parseSlug accepts loose user input, toHost and toUrl
 * rebuild a studio's host and https URL from a slug, and slugFromUrl accepts only strict https
 * URLs on the studio domain. The patterns check subdomains, open targets, tokens and hashes.
 */
package app.studio.ui;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StudioHosts {
    /**
     * 1 to 40 characters of lowercase letters, digits and hyphens, not starting or ending with a
     * hyphen.
     */
    public static final Pattern SUBDOMAIN_PATTERN = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$");
    /**
     * Accepts page:<2–12 lowercase letters>, new-<one of five kinds>, shoot, piece or invoice
     * followed by :<1–40 id characters>, or exactly link.
     */
    public static final Pattern OPEN_LINK_PATTERN = Pattern.compile("^(page:[a-z]{2,12}|new-(budget|invoice|expense|client|piece)|(shoot|piece|invoice):[A-Za-z0-9_-]{1,40}|link)$");
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    public static final Pattern HASH_PATTERN = Pattern.compile("^[0-9a-f]{16}$");

    public final String parseSlug(String input) {
        if (input == null) {
            return null;
        }
        String host = input.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        // Cut at the first path, query or fragment mark
        int end = -1;
        for (char mark : "/?#".toCharArray()) {
            int found = host.indexOf(mark);
            if (found >= 0 && (end < 0 || found < end)) {
                end = found;
            }
        }
        if (end >= 0) {
            host = host.substring(0, end);
        }
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.endsWith(".estudios.example")) {
            host = host.substring(0, host.length() - ".estudios.example".length());
        }
        if (SUBDOMAIN_PATTERN.matcher(host).matches()) {
            return host;
        }
        return null;
    }

    public final String toHost(String slug) {
        return slug + ".estudios.example";
    }

    public final String toUrl(String slug) {
        return "https://" + toHost(slug);
    }

    public final String slugFromUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url);
            // Rejects any scheme but https, any user info, a missing host and any explicit port.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getHost() == null || (uri.getPort() != -1 && uri.getPort() != -1)) {
                return null;
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (host.endsWith(".estudios.example")) {
                String slug = host.substring(0, host.length() - ".estudios.example".length());
                if (SUBDOMAIN_PATTERN.matcher(slug).matches()) {
                    return slug;
                }
                return null;
            }
            return null;
        } catch (Exception ignored) {
            // Strings that the URI constructor cannot parse end here as null.
            return null;
        }
    }

    public static boolean isValidOpenTarget(String target) {
        return target != null && OPEN_LINK_PATTERN.matcher(target).matches();
    }
}
