package de.minedex.community;

import java.net.URI;

/** Accepts only HTTPS URLs on the community's own host and default port, without user info. */
public final class UrlPolicy {
    private UrlPolicy() {}

    public static boolean trusted(String rawUrl) {
        if (rawUrl == null) return false;
        try {
            final URI uri = new URI(rawUrl);
            final String host = uri.getHost();
            // Port -1 means no explicit port. A missing host, e.g. in an opaque URI, fails both
            // comparisons.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ("www.community.example".equalsIgnoreCase(host) || "community.example".equalsIgnoreCase(host))
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            // Unparsable input is rejected.
            return false;
        }
    }
}
