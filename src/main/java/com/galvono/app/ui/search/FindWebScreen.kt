/*
 * Shows a full-screen in-app browser for finding a web page and adding it to the home screen as a
 * link card. FindWebScreen waits for the stored search engine, then FindWebBrowser builds the
 * search URL and keeps all screen state in remembered MutableState holders. Those holders are
 * shared with the content composable, the address-row action and loadPage. The WebView reports
 * page start, finish, progress and main-frame errors through a FindWebBridge, whose callbacks
 * write that state; a new load is requested by changing the target URL or bumping a counter, which
 * FindWebView compares with a tag on the view. The save sheet checks the title and address,
 * normalizes the address and calls the repository before returning home.
 */
package com.galvono.app.ui.search

import android.graphics.Bitmap
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.web.FindWebEngine
import com.galvono.app.web.FindWebEngineStore
import com.galvono.app.web.addressBarProblem
import com.galvono.app.web.canConfirmFoundPage
import com.galvono.app.web.findWebSearchUrl
import com.galvono.app.web.normalizeWebLink
import com.galvono.app.web.webLinkProblem
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.launch

/** 全屏找网页：地址栏 + 系统 WebView。 */
@Composable
fun FindWebScreen(
    repository: YimuRepository,
    query: String,
    onBack: () -> Unit,
    onReturnHome: (notice: String?, focusId: String?) -> Unit,
) {
    val context = LocalContext.current
    val safeContext = context.applicationContext
    // The store is built on the application context, and remember keeps one instance across
    // recompositions.
    val engineStore = remember { FindWebEngineStore(safeContext) }
    var storedEngine by remember { mutableStateOf<FindWebEngine?>(null) }
    // Keyed on Unit, the engine lookup runs once while the screen stays in composition; until it
    // sets storedEngine, the screen shows only a spinner.
    LaunchedEffect(Unit) {
        storedEngine = engineStore.current()
    }
    val engine = storedEngine ?: run {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(YimuColors.background),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = YimuColors.accent, strokeWidth = 3.dp)
        }
        // Returning early skips the browser entirely, so FindWebBrowser is only composed with a
        // non-null engine.
        return
    }
    FindWebBrowser(
        repository = repository,
        query = query,
        initialEngine = engine,
        saveEngine = { engineStore.save(it) },
        onBack = onBack,
        onReturnHome = onReturnHome,
    )
}

@Composable
private fun FindWebBrowser(
    repository: YimuRepository,
    query: String,
    initialEngine: FindWebEngine,
    saveEngine: suspend (FindWebEngine) -> Unit,
    onBack: () -> Unit,
    onReturnHome: (notice: String?, focusId: String?) -> Unit,
) {
    // Only this value is keyed. The state below keeps the first URL it saw, and later loads go
    // through loadPage().
    val initialUrl = remember(initialEngine, query) { findWebSearchUrl(initialEngine, query) }

    // Each value is kept as a MutableState object and not only read through a delegate, so the
    // same holders can be handed to FindWebBrowserContent and loadPage and written from there.
    val addressTextState = remember { mutableStateOf(initialUrl) }
    var addressText by addressTextState
    val addressFocusedState = remember { mutableStateOf(false) }
    var addressFocused by addressFocusedState
    val addressErrorState = remember { mutableStateOf<String?>(null) }
    var addressError by addressErrorState

    // currentUrl is the last page that finished loading without a main-frame error; addressText
    // can differ from it while the user is typing.
    val currentUrlState = remember { mutableStateOf(initialUrl) }
    var currentUrl by currentUrlState
    val pendingTitleState = remember { mutableStateOf("") }
    var pendingTitle by pendingTitleState
    val pageLoadedState = remember { mutableStateOf(false) }
    var pageLoaded by pageLoadedState
    val loadFailedState = remember { mutableStateOf(false) }
    var loadFailed by loadFailedState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val progressState = remember { mutableIntStateOf(0) }
    var progress by progressState

    // These two together drive FindWebView: a change to either one makes it load again, even if
    // the URL itself is unchanged.
    val webLoadUrlState = remember { mutableStateOf(initialUrl) }
    val reloadCountState = remember { mutableIntStateOf(0) }
    val showSheetState = remember { mutableStateOf(false) }
    var showSheet by showSheetState
    val saveTitleState = remember { mutableStateOf("") }
    var saveTitle by saveTitleState
    val saveUrlState = remember { mutableStateOf("") }
    var saveUrl by saveUrlState
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    var saving by remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // The bridge is remembered once, but its callbacks are reassigned on every recomposition
    // below, so the WebView clients created once in FindWebView always call lambdas that see this
    // composition's state.
    val bridge = remember { FindWebBridge() }
    val scope = rememberCoroutineScope()

    // Clearing bridge.failed at each start means an error only blocks the finish of the load it
    // happened in.
    bridge.started = {
        bridge.failed = false
        isLoading = true
        pageLoaded = false
        loadFailed = false
        progress = 0
    }
    bridge.finished = { url, title ->
        isLoading = false
        progress = 100
        if (!bridge.failed && url.isNotBlank()) {
            // The page counts as loaded only when no main-frame error was seen since the last
            // start and the URL is non-blank; onPageFinished can still follow an error, and
            // without the flag a failed page would be marked ready.
            pageLoaded = true
            loadFailed = false
            currentUrl = url
            // A null or whitespace-only title becomes an empty string.
            pendingTitle = title?.trim().orEmpty()
            // While the address field has focus, a finished load leaves the typed text alone.
            if (!addressFocused) addressText = url
        }
    }
    // Sets the flag read by finished, so a finish after this error leaves pageLoaded false and
    // currentUrl unchanged.
    bridge.failedLoad = {
        bridge.failed = true
        isLoading = false
        pageLoaded = false
        loadFailed = true
    }
    bridge.progress = { progress = it }
    // Back closes the sheet first when no save is running; otherwise it steps back in WebView
    // history, and it leaves the screen only when there is no history. While a save is running,
    // back skips the sheet and goes on to history or leaving.
    BackHandler {
        if (showSheet && !saving) {
            showSheet = false
        } else if (webViewRef.value?.canGoBack() == true) {
            webViewRef.value?.goBack()
        } else {
            onBack()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The runCatching in onEnginePicked means a failing save of the engine choice is dropped
        // rather than thrown.
        Scaffold(containerColor = YimuColors.background) { inner ->
            FindWebBrowserContent(
                inner = inner,
                onBack = onBack,
                query = query,
                webView = webViewRef,
                addressText = addressTextState,
                addressError = addressErrorState,
                addressFocused = addressFocusedState,
                committedUrl = currentUrlState,
                pageReady = pageLoadedState,
                pageFailed = loadFailedState,
                loading = isLoadingState,
                targetUrl = webLoadUrlState,
                navToken = reloadCountState,
                progress = progressState,
                onEnginePicked = { selected -> runCatching { saveEngine(selected) } },
                bridge = bridge,
                pageTitle = pendingTitleState,
                scope = scope,
                sheetTitle = saveTitleState,
                sheetUrl = saveUrlState,
                sheetError = saveErrorState,
                sheet = showSheetState,
            )
        }
        if (showSheet) {
            // A title edit longer than 40 characters is refused and the old text kept; editing the
            // URL clears any earlier save error; continue closes the sheet unless a save is
            // running.
            SaveSheet(title = saveTitle, url = saveUrl, saving = saving, error = saveError, onTitleChange = { if (it.length <= 40) saveTitle = it }, onUrlChange = { saveUrl = it; saveError = null }, onContinue = { if (!saving) showSheet = false }, onSave = {
                if (!saving && canConfirmFoundPage(saveTitle, saveUrl)) {
                    // An IllegalArgumentException from normalizeWebLink marks a bad address: its
                    // message, or a fixed prompt when it has none, becomes the sheet error, and
                    // normalized stays null.
                    val normalized = try { normalizeWebLink(saveUrl) } catch (e: IllegalArgumentException) {
                        saveError = e.message ?: "请输入一个网址"
                        null
                    }
                    if (normalized != null) {
                        // saving is set before the coroutine starts, so a second tap finds it true
                        // and does nothing until the request ends.
                        saving = true
                        saveError = null
                        scope.launch {
                            // The trimmed title and the normalized URL are what get stored.
                            val title = saveTitle.trim()
                            // Any exception from the repository is caught: on failure saving is
                            // cleared and the exception's message is shown, so the sheet stays
                            // open. Example: success with a blank message, title "News" and a link
                            // whose itemId is blank and id is 7 returns home with the built-in
                            // notice ending in "News" and focus id "link:7".
                            runCatching { repository.createWebLink(title, normalized) }
                                // Home gets the server's message (or a plain notice) and focus on
                                // the new card, keyed as the dashboard keys web links.
                                .onSuccess { r -> saving = false; onReturnHome(r.message?.takeIf { it.isNotBlank() } ?: "已加到首页：$title", r.link?.let { l -> l.itemId.ifBlank { "link:${l.id}" } }) }
                                .onFailure { saving = false; saveError = it.message }
                        }
                    }
                }
            })
        }
    }
}

// Points the address bar and the WebView at a new page and forces a reload.
internal fun loadPage(
    addressText: MutableState<String>,
    committedUrl: MutableState<String>,
    addressError: MutableState<String?>,
    pageReady: MutableState<Boolean>,
    pageFailed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    targetUrl: MutableState<String>,
    navToken: MutableIntState,
    url: String,
) {
    // The address text and the committed URL both jump to the new target, and any earlier address
    // error is cleared.
    addressText.value = url
    committedUrl.value = url
    addressError.value = null
    // The ready and failed flags are reset here instead of waiting for onPageStarted, so nothing
    // still treats the old page as ready while the WebView picks up the new load.
    pageReady.value = false
    pageFailed.value = false
    loading.value = true
    targetUrl.value = url
    // Bumping the token changes FindWebView's load key even when the URL repeats: for example,
    // token 3 and URL u give the new key "4|u" against the tag "3|u", so the page reloads.
    navToken.intValue += 1
}

/** Go in the address row: a valid address loads, anything else shows the address problem. */
internal class FindWebBrowserAddressRowAction(
    private val addressText: MutableState<String>,
    private val addressError: MutableState<String?>,
    private val committedUrl: MutableState<String>,
    private val pageReady: MutableState<Boolean>,
    private val pageFailed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val targetUrl: MutableState<String>,
    private val navToken: MutableIntState,
) : () -> Unit {
    /**
     * The raw text is checked first, and only when addressBarProblem returns null is it normalized
     * and loaded; an invalid entry leaves the current page and target untouched and only sets the
     * error.
     */
    override fun invoke() {
        val problem = addressBarProblem(addressText.value)
        if (problem != null) {
            addressError.value = problem
            return
        }
        loadPage(addressText, committedUrl, addressError, pageReady, pageFailed, loading, targetUrl, navToken, normalizeWebLink(addressText.value))
    }
}

/**
 * The back button calls onBack directly, so it leaves the screen without the sheet-then-history
 * steps that the system back gesture takes.
 */
@Composable internal fun FindWebTopBar(onBack: () -> Unit) { Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Box(Modifier.size(48.dp).clip(CircleShape).iosPressable(onClick = onBack, contentDescription = "返回"), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = YimuColors.textPrimary) }
    Text("找网页", modifier = Modifier.padding(start = 4.dp), style = YimuText.title3)
} }
/**
 * The keyboard's Go action and the Go button both call onGo. Focus changes are reported through
 * onFocusChange, so the owner can stop finished loads from overwriting typed text. The error line
 * appears only for non-blank text.
 */
@Composable internal fun AddressRow(text: String, error: String?, onTextChange: (String) -> Unit, onFocusChange: (Boolean) -> Unit, onGo: () -> Unit) { Column(Modifier.padding(horizontal = 16.dp)) { Row(verticalAlignment = Alignment.CenterVertically) {
    OutlinedTextField(value = text, onValueChange = onTextChange, modifier = Modifier.weight(1f).onFocusChanged { onFocusChange(it.isFocused) }, singleLine = true, textStyle = YimuText.footnote, placeholder = { Text("输入网址或关键词") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go), keyboardActions = KeyboardActions(onGo = { onGo() }))
    Spacer(Modifier.width(8.dp))
    Box(Modifier.defaultMinSize(minHeight = 48.dp, minWidth = 64.dp).clip(YimuShapes.pill).background(YimuColors.accentStrong).iosPressable(onClick = onGo, selected = true, contentDescription = "前往"), contentAlignment = Alignment.Center) { Text("前往", color = Color.White, style = YimuText.callout, modifier = Modifier.padding(horizontal = 14.dp)) }
}
if (!error.isNullOrBlank()) { Spacer(Modifier.height(4.dp)); Text(error, color = YimuColors.down, style = YimuText.caption) }
} }
/**
 * Draws one equal-width pill per FindWebEngine entry, in declaration order; a pill is highlighted
 * when it equals current, so a null current highlights none.
 */
@Composable internal fun EngineRow(current: FindWebEngine?, onPick: (FindWebEngine) -> Unit) { Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    for (entry in FindWebEngine.entries) { val selected = entry == current; Box(Modifier.weight(1f).defaultMinSize(minHeight = 48.dp).clip(YimuShapes.pill).background(if (selected) YimuColors.accentStrong else YimuColors.fill).iosPressable(onClick = { onPick(entry) }, selected = selected, contentDescription = entry.label), contentAlignment = Alignment.Center) { Text(entry.label, color = if (selected) Color.White else YimuColors.textPrimary, style = YimuText.callout.copy(fontWeight = FontWeight.Medium)) } }
} }
/**
 * The factory runs once per view: it builds the WebView, connects its clients to the bridge and
 * does the first load. The update block runs on recomposition and loads again only when the
 * token-and-URL key changes.
 */
@Composable internal fun FindWebView(url: String, navToken: Int, bridge: FindWebBridge, onWebViewReady: (WebView) -> Unit) { AndroidView(factory = { ctx ->
    WebView(ctx).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content-provider URLs are blocked, and mixed content is never allowed, so
            // an https page cannot load http subresources.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Multiple-window support is enabled so that window.open and links that target a new
            // window reach onCreateWindow below.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                bridge.started()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                bridge.finished(url.orEmpty(), view?.title)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame errors count; a failed image or script inside the page does not
                // mark the load as failed.
                if (request?.isForMainFrame == true) bridge.failedLoad()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                bridge.progress(newProgress)
            }

            // A link or script that opens a new window opens its page here instead: a throwaway
            // view receives the window's first load and hands its address on.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val window = WebView(view.context)
                window.webViewClient = object : WebViewClient() {
                    // The first navigation in the new window is loaded in the visible view
                    // instead, and the helper view is destroyed, since it is never shown.
                    override fun shouldOverrideUrlLoading(w: WebView, request: WebResourceRequest): Boolean {
                        view.loadUrl(request.url.toString())
                        w.destroy()
                        return true
                    }
                }
                (resultMsg.obj as WebView.WebViewTransport).webView = window
                resultMsg.sendToTarget()
                return true
            }
        }
        // A listener that ignores every download request is set.
        setDownloadListener { _, _, _, _, _ -> }
        onWebViewReady(this)
        // The tag is set before the first load, so the update pass that follows the factory sees a
        // matching key and does not load the same URL a second time.
        tag = "$navToken|$url"
        loadUrl(url)
    }
}, modifier = Modifier.fillMaxSize(), update = { view ->
    onWebViewReady(view)
    val loadKey = "$navToken|$url"
    if (view.tag != loadKey) {
        view.tag = loadKey
        view.loadUrl(url)
    }
}, onRelease = { it.stopLoading(); it.destroy() }) }
/**
 * With show false, the bar shows a hint and a disabled button; with show true, it shows the title
 * and URL, each cut to one line with an ellipsis.
 */
@Composable internal fun FindWebBottomBar(show: Boolean, title: String, url: String, onOpenSheet: () -> Unit) { Column(modifier = Modifier.fillMaxWidth().background(YimuColors.surface).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
    if (show) {
        Text(title, style = YimuText.callout, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(url, style = YimuText.caption, color = YimuColors.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
    } else {
        Text("页面打开后再添加", style = YimuText.subheadline, color = YimuColors.textMuted)
    }
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).clip(YimuShapes.pill).background(if (show) YimuColors.accentStrong else YimuColors.fillStrong).iosPressable(enabled = show, selected = true, onClick = onOpenSheet, contentDescription = "加到首页"), contentAlignment = Alignment.Center) {
        Text("加到首页", color = if (show) Color.White else YimuColors.textMuted, style = YimuText.callout.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(vertical = 12.dp))
    }
} }
/**
 * canSave needs canConfirmFoundPage to pass and no save in progress. The message shown is the
 * error passed in if non-blank, then a prompt for a blank title, then whatever webLinkProblem
 * reports for the URL.
 */
@Composable private fun SaveSheet(title: String, url: String, saving: Boolean, error: String?, onTitleChange: (String) -> Unit, onUrlChange: (String) -> Unit, onContinue: () -> Unit, onSave: () -> Unit) {
    val focus = remember { FocusRequester() }
    val canSave = canConfirmFoundPage(title, url) && !saving
    val problem = error?.takeIf { it.isNotBlank() } ?: if (title.trim().isEmpty()) "请填写卡片标题" else webLinkProblem(url)
    // Focus goes to the title field once when the sheet appears; runCatching swallows the
    // exception that requestFocus throws if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(modifier = Modifier.fillMaxSize()) {
        // The dimmed backdrop covers the screen behind the panel; tapping it acts like continue
        // and is disabled while saving.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).iosPressable(onClick = onContinue, enabled = !saving, contentDescription = "继续找"))
        // The panel takes its own touches, so a tap on its heading or padding doesn't reach the backdrop.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().imePadding().navigationBarsPadding().clip(YimuShapes.group).background(YimuColors.surface).pointerInput(Unit) {}.padding(16.dp)) {
            Text("加到首页", style = YimuText.title3)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(value = title, onValueChange = onTitleChange, label = { Text("卡片显示名称") }, singleLine = true, modifier = Modifier.fillMaxWidth().focusRequester(focus), enabled = !saving)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = url, onValueChange = onUrlChange, label = { Text("网址") }, singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = !saving)
            if (!problem.isNullOrBlank()) { Spacer(Modifier.height(8.dp)); Text(problem, color = YimuColors.down, style = YimuText.caption) }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).clip(YimuShapes.pill).background(if (canSave) YimuColors.accentStrong else YimuColors.fillStrong).iosPressable(enabled = canSave, selected = true, onClick = onSave, contentDescription = "加到首页"), contentAlignment = Alignment.Center) {
                // While saving, a small spinner replaces the label, and both text fields are
                // disabled.
                if (saving) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("加到首页", color = if (canSave) Color.White else YimuColors.textMuted, style = YimuText.callout.copy(fontWeight = FontWeight.SemiBold))
            }
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).iosPressable(enabled = !saving, onClick = onContinue, contentDescription = "继续找"), contentAlignment = Alignment.Center) { Text("继续找", color = if (saving) YimuColors.textMuted else YimuColors.accentStrong, style = YimuText.callout) }
        }
    }
}
