/*
 * Renders the in-app browser for a search query: a top bar, an address row, an engine picker, a
 * progress strip, the web view with a failure overlay, and a save bar. All state is owned by the
 * caller and passed in as MutableState holders, which this function reads and rewrites through
 * callbacks. Address submissions, engine switches and retries all go through loadPage or
 * FindWebBrowserAddressRowAction, which receive the same set of holders. FindWebView only sees the
 * current targetUrl and navToken values.
 */
package com.galvono.app.ui.search

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.web.FindWebEngine
import com.galvono.app.web.canSaveFoundPage
import com.galvono.app.web.findWebEngineForHost
import com.galvono.app.web.findWebSearchUrl
import com.galvono.app.web.prefillWebTitle
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The webView holder is filled by FindWebView's ready callback and read by the back handler, so it
 * stays null until the web view reports itself.
 */
@Composable
internal fun FindWebBrowserContent(
    inner: PaddingValues,
    onBack: () -> Unit,
    query: String,
    webView: MutableState<WebView?>,
    addressText: MutableState<String>,
    addressError: MutableState<String?>,
    addressFocused: MutableState<Boolean>,
    committedUrl: MutableState<String>,
    pageReady: MutableState<Boolean>,
    pageFailed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    targetUrl: MutableState<String>,
    navToken: MutableIntState,
    progress: MutableIntState,
    onEnginePicked: suspend (FindWebEngine) -> Unit,
    bridge: FindWebBridge,
    pageTitle: MutableState<String>,
    scope: CoroutineScope,
    sheetTitle: MutableState<String>,
    sheetUrl: MutableState<String>,
    sheetError: MutableState<String?>,
    sheet: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(inner),
    ) {
        // Back navigates inside the web view first, then leaves the screen.
        FindWebTopBar(onBack = {
            val web = webView.value
            if (web?.canGoBack() == true) {
                web.goBack()
            } else {
                onBack()
            }
        })
        AddressRow(
            text = addressText.value,
            error = addressError.value,
            onTextChange = { next ->
                addressText.value = next
                addressError.value = null
            },
            onFocusChange = { focused -> addressFocused.value = focused },
            onGo = remember {
                // remember keeps a single action across recompositions. It captures the holder
                // objects themselves, so it reads their latest values each time it runs.
                FindWebBrowserAddressRowAction(addressText, addressError, committedUrl, pageReady, pageFailed, loading, targetUrl, navToken)
            },
        )
        // A malformed URL makes URI throw, and runCatching turns that into a null host. A URL
        // without an authority, such as "about:blank", also yields null, and the null is then
        // passed to findWebEngineForHost.
        val host = runCatching { URI(committedUrl.value).host }.getOrNull()
        val current = findWebEngineForHost(host)
        // Remembers the picked engine in the background and loads its search page right away.
        val switchEngine: (FindWebEngine) -> Unit = { engine ->
            scope.launch {
                // The launch does not suspend this lambda, so loadPage below starts the new search
                // without waiting for onEnginePicked to finish.
                onEnginePicked(engine)
            }
            loadPage(
                addressText,
                committedUrl,
                addressError,
                pageReady,
                pageFailed,
                loading,
                targetUrl,
                navToken,
                findWebSearchUrl(engine, query),
            )
        }
        EngineRow(current = current, onPick = switchEngine)
        // The bar shows only while loading is true. Its progress is clamped before scaling, so 57
        // gives 0.57, 150 gives 1.0 and -5 gives 0.
        if (loading.value) {
            LinearProgressIndicator(
                progress = { (progress.intValue.coerceIn(0, 100)) / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = YimuColors.accent,
                trackColor = YimuColors.fill,
            )
        } else {
            // When nothing is loading, a 2dp spacer takes the strip's place between the engine row
            // and the web view.
            Spacer(Modifier.height(2.dp))
        }
        // weight(1f) gives the web view and its overlay all the height left between the rows above
        // and the bottom bar.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            FindWebView(
                url = targetUrl.value,
                navToken = navToken.intValue,
                bridge = bridge,
                onWebViewReady = { web -> webView.value = web },
            )
            // The overlay is declared after FindWebView inside the Box, so it draws on top, and
            // its opaque background hides the failed page. The web view stays in composition
            // underneath, so its instance is kept.
            if (pageFailed.value) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(YimuColors.background)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("无法打开这个网页", style = YimuText.headline)
                    Spacer(Modifier.height(12.dp))
                    // Tapping this text reloads committedUrl, not whatever is currently typed in
                    // the address row. The 48dp minimum height keeps the touch target usable, and
                    // clipping before iosPressable bounds the press feedback to the pill shape.
                    Text(
                        "重试",
                        modifier = Modifier
                            .defaultMinSize(minHeight = 48.dp)
                            .clip(YimuShapes.pill)
                            .iosPressable(
                                label = "重试",
                                onClick = {
                                    loadPage(
                                        addressText,
                                        committedUrl,
                                        addressError,
                                        pageReady,
                                        pageFailed,
                                        loading,
                                        targetUrl,
                                        navToken,
                                        committedUrl.value,
                                    )
                                },
                            )
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        color = YimuColors.accentStrong,
                        style = YimuText.callout,
                    )
                }
            }
        }
        // The bar's title falls back to the URL when the page title is blank, so an empty title
        // shows committedUrl instead. Opening the sheet first prefills its title and URL and
        // clears any earlier error, then sets sheet to true last, so the sheet opens with these
        // values already in place.
        FindWebBottomBar(
            show = canSaveFoundPage(pageReady.value, committedUrl.value),
            title = pageTitle.value.ifBlank { committedUrl.value },
            url = committedUrl.value,
            onOpenSheet = {
                sheetTitle.value = prefillWebTitle(pageTitle.value, committedUrl.value, query)
                sheetUrl.value = committedUrl.value
                sheetError.value = null
                sheet.value = true
            },
        )
    }
}
