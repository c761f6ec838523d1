/*
 * Checks the pure rules behind the in-app web finder by calling its top-level functions directly
 * with edge inputs. The rules covered are link normalisation and validation, search-URL encoding,
 * search-engine detection from a host, and the prefilled and confirmable title of a page to save.
 */
package com.galvono.app.web

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FindWebRulesTest {
    @Test fun addressesAreNormalisedAndKeywordsAreNotAddresses() {
        // The input is trimmed, the host lowercased, https added when no scheme is given, and the
        // double slash collapsed. The query and fragment are kept.
        assertEquals("https://example.com/a/b?x=1#top", normalizeWebLink("  Example.COM/a/b//?x=1#top "))
        // The scheme is lowercased, the default port 80 dropped and a bare trailing slash removed.
        // A non-default port is kept, while a path's trailing slash still goes.
        assertEquals("http://example.com", normalizeWebLink("HTTP://example.com:80/"))
        assertEquals("https://example.com:8443/p", normalizeWebLink("https://example.com:8443/p/"))
        assertEquals("请输入 http 或 https 网址", webLinkProblem("ftp://example.com"))
        assertEquals("请输入一个网址", webLinkProblem("https://user@example.com"))
        assertEquals("网址太长", webLinkProblem("example.com/" + "a".repeat(500)))
        // The address bar takes addresses only: a keyword with a space gets the one fixed message.
        assertEquals("请输入一个网址", addressBarProblem("北京 天气"))
        assertNull(addressBarProblem("m.baidu.com/s?word=x"))
        // A space becomes %20 and a plus becomes %2B, so the plus is not read back as a space.
        assertEquals("https://m.baidu.com/s?word=a%20b%2Bc", findWebSearchUrl(FindWebEngine.BAIDU, "a b+c"))
        assertFalse(canSaveFoundPage(false, "https://example.com"))
        assertFalse(canSaveFoundPage(true, "mailto:x@example.com"))
        assertTrue(canSaveFoundPage(true, "https://example.com"))
    }

    @Test fun engineIsKnownByItsHost() {
        // Matching ignores case and a trailing dot and accepts subdomains. notbaidu.com is
        // rejected, so the match is by domain, not by string suffix.
        assertEquals(FindWebEngine.BAIDU, findWebEngineForHost("M.Baidu.com."))
        assertEquals(FindWebEngine.BING, findWebEngineForHost("bing.com"))
        assertEquals(FindWebEngine.SOGOU, findWebEngineForHost("m.sogou.com"))
        assertNull(findWebEngineForHost("notbaidu.com"))
        assertNull(findWebEngineForHost(" "))
        assertNull(findWebEngineForHost(null))
        // An unknown id falls back to BAIDU.
        assertEquals(FindWebEngine.BAIDU, FindWebEngine.fromId("gone"))
    }

    @Test fun prefilledTitleFallsBackToTheQueryAndIsCappedAt40() {
        val long = "标".repeat(45)
        // The title is trimmed, then cut to 40 characters.
        assertEquals("标".repeat(40), prefillWebTitle("  $long ", "https://a.com", "q"))
        assertEquals("北京 天气", prefillWebTitle(" ", "https://a.com", " 北京 天气 "))
        // A blank title, or one equal to the trimmed URL, falls back to the trimmed query.
        assertEquals("北京", prefillWebTitle("https://a.com", " https://a.com ", "北京"))
        // Runs of whitespace, newlines included, collapse to one space.
        assertEquals("a b", prefillWebTitle("a \n  b", "https://a.com", "q"))
        assertFalse(canConfirmFoundPage("  ", "https://a.com"))
        // Confirming accepts a link given without a scheme.
        assertTrue(canConfirmFoundPage("标题", "a.com"))
    }
}
