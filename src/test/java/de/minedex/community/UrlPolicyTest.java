/*
 * Pins UrlPolicy.trusted: only https addresses on the site host, with or without www and on the
 * default port, pass. Plain http, user info, other ports, look-alike suffix hosts, the opaque form
 * without slashes, null and an unparsable escape are all rejected.
 */
package de.minedex.community;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test public void trustsOnlyHttpsOnTheSiteHostAndDefaultPort() {
        assertTrue(UrlPolicy.trusted("https://www.community.example/forum.php?id=1"));
        assertTrue(UrlPolicy.trusted("https://community.example:443/"));
        assertFalse(UrlPolicy.trusted("http://www.community.example/"));
        assertFalse(UrlPolicy.trusted("https://user:pw@www.community.example/"));
        assertFalse(UrlPolicy.trusted("https://www.community.example:8443/"));
        assertFalse(UrlPolicy.trusted("https://www.community.example.evil.example/"));
        assertFalse(UrlPolicy.trusted("https:www.community.example"));
        assertFalse(UrlPolicy.trusted(null));
        assertFalse(UrlPolicy.trusted("https://www.community.example/%zz"));
    }
}
