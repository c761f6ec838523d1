/*
 * Shows a month calendar of almanac data from the repository, lets the user page between months
 * within a fixed window and pick a day, then shows that day's details and, when itemId is numeric,
 * a FeedbackComposer. AlmanacScreen keeps year, month, the loaded days, the selected date and an
 * error message as Compose state. A LaunchedEffect keyed on year and month reloads the days and
 * adjusts the selection. MonthGrid lays the days out Sunday-first and hands each to DayCell, while
 * DayDetail reads the selected day's detail map through detailText and detailList. Dates are
 * matched as ISO strings from LocalDate.toString throughout.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText
import com.galvono.core.model.AlmanacDayDto
import com.galvono.core.repository.YimuRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Fixes "today" to the calendar date in Asia/Shanghai rather than the device's zone.
 */
private val Shanghai = ZoneId.of("Asia/Shanghai")
private val RestRed = Color(0xFFC42323)
private val WorkBrown = Color(0xFF9A5B00)
private val WeekendBlue = Color(0xFF2F6DB5)
private val WeekendBlueDark = Color(0xFF8DB6E8)

/**
 * These are functions rather than vals, so YimuColors.isDark is read on every call and the colours
 * follow a theme switch on recomposition.
 */
private fun restColor(): Color = if (YimuColors.isDark) YimuColors.down else RestRed
private fun workColor(): Color = if (YimuColors.isDark) YimuColors.weather else WorkBrown
private fun weekendColor(): Color = if (YimuColors.isDark) WeekendBlueDark else WeekendBlue

/**
 * Only Saturday and Sunday count as weekend here; holiday rest and make-up work flags are checked
 * separately by callers.
 */
private fun isWeekend(date: LocalDate) =
    date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY

@Composable
fun AlmanacScreen(repository: YimuRepository, itemId: String, onBack: () -> Unit) {
    // Remembered without keys, so today does not roll over at midnight while the screen stays
    // composed.
    val today = remember { LocalDate.now(Shanghai) }
    var year by remember { mutableIntStateOf(today.year) }
    var month by remember { mutableIntStateOf(today.monthValue) }
    var days by remember { mutableStateOf<List<AlmanacDayDto>>(emptyList()) }
    // Holds an ISO date string and starts at today even before any data arrives.
    var selected by remember { mutableStateOf(today.toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    val currentMonth = YearMonth.of(year, month)
    // If today's year is Y, paging is limited to January of Y-1 through December of Y+1, which is
    // 36 months.
    val minMonth = YearMonth.of(today.year - 1, 1)
    val maxMonth = YearMonth.of(today.year + 1, 12)

    // A change to year or month cancels the running load and starts a new one. The selection is
    // kept if that date is in the new month. Otherwise it falls back to today if present, then to
    // the first loaded day, then to an empty string when the list is empty. For example, the 15th
    // of the previous month is not in the new list, so the 1st is chosen unless today falls in the
    // new month.
    LaunchedEffect(year, month) {
        error = null
        try {
            val loaded = repository.almanacMonth(year, month)
            days = loaded.days
            selected = if (days.any { it.date == selected }) selected else {
                days.firstOrNull { it.date == today.toString() }?.date ?: days.firstOrNull()?.date ?: ""
            }
        } catch (e: Exception) {
            // Clearing days removes all badges from the grid and hides the detail panel, leaving
            // only the message.
            days = emptyList()
            error = e.message ?: "这个月没有打开"
        }
    }

    Scaffold(containerColor = YimuColors.background) { inner ->
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(inner)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("黄历", style = YimuText.headline)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // YearMonth arithmetic carries across years, so January minus one month gives December
            // of the previous year. The enabled checks keep paging inside the window.
            TextButton(onClick = {
                val prev = currentMonth.minusMonths(1)
                year = prev.year
                month = prev.monthValue
            }, enabled = currentMonth > minMonth) { Text("< 上月") }
            Text("${year}年${month}月", color = YimuColors.textPrimary, style = YimuText.headline)
            TextButton(onClick = {
                val next = currentMonth.plusMonths(1)
                year = next.year
                month = next.monthValue
            }, enabled = currentMonth < maxMonth) { Text("下月 >") }
        }
        // Uses the fixed RestRed, not the theme-aware restColor.
        error?.let { Text(it, color = RestRed, style = YimuText.caption) }
        WeekHeader()
        // Any in-month cell can be selected even without a loaded entry; the detail panel then
        // disappears because the lookup below finds nothing.
        MonthGrid(currentMonth, days, today.toString(), selected) { selected = it }
        Legend()
        days.firstOrNull { it.date == selected }?.let { day ->
            Spacer(Modifier.height(12.dp))
            DayDetail(day)
            // The composer only appears when itemId parses as a Long. The remember keys recreate
            // the submit lambda only when repository or id changes.
            itemId.toLongOrNull()?.let { id ->
                val submit = remember<suspend (String) -> Unit>(repository, id) {
                    { content -> repository.sendFeedback(content, itemId = id) }
                }
                FeedbackComposer(submit)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    }
}

/**
 * Labels start on Sunday to match MonthGrid's column offset, and the Sunday and Saturday labels
 * use the weekend colour.
 */
@Composable
private fun WeekHeader() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        for (name in listOf("日", "一", "二", "三", "四", "五", "六")) {
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = if (name == "日" || name == "六") weekendColor() else YimuColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun MonthGrid(currentMonth: YearMonth, days: List<AlmanacDayDto>, today: String, selected: String, onSelect: (String) -> Unit) {
    // If two entries share a date, associateBy keeps the last one.
    val byDate = days.associateBy { it.date }
    // Columns start on Sunday, so Sunday maps to offset 0.
    val firstOffset = currentMonth.atDay(1).dayOfWeek.value % 7
    // Ceiling division into whole weeks. A month starting on Saturday (offset 6) with 31 days
    // gives (6+31+6)/7 = 6 rows, and a 28-day month starting on Sunday gives (0+28+6)/7 = 4.
    val weekCount = (firstOffset + currentMonth.lengthOfMonth() + 6) / 7
    Column {
        for (week in 0 until weekCount) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (weekday in 0..6) {
                    // With firstOffset 3, the first row's column 3 yields day 1. Cells outside
                    // 1..length become weighted spacers of the same height, so the columns stay
                    // aligned.
                    val day = week * 7 + weekday - firstOffset + 1
                    if (day !in 1..currentMonth.lengthOfMonth()) {
                        Spacer(Modifier.weight(1f).height(48.dp))
                    } else {
                        val date = currentMonth.atDay(day).toString()
                        DayCell(
                            day = day,
                            dto = byDate[date],
                            weekend = isWeekend(currentMonth.atDay(day)),
                            isToday = date == today,
                            isSelected = date == selected,
                            onClick = { onSelect(date) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    day: Int,
    dto: AlmanacDayDto?,
    weekend: Boolean,
    isToday: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // A null dto counts as neither rest nor work, and rest takes precedence when both flags are
    // set.
    val rest = dto?.rest == true
    val work = dto?.work == true
    val normalTextColor = when {
        rest -> restColor()
        work -> YimuColors.textPrimary
        weekend -> weekendColor()
        else -> YimuColors.textPrimary
    }
    // Today always gets white text on accentStrong. For the background, today wins over selection,
    // and selection wins over the rest tint.
    val textColor = when {
        isToday -> Color.White
        else -> normalTextColor
    }
    val bgColor = when {
        isToday -> YimuColors.accentStrong
        isSelected -> YimuColors.almanacSelectedBg
        rest -> restColor().copy(alpha = 0.10f)
        else -> YimuColors.surface
    }
    Column(
        modifier = modifier
            .padding(2.dp)
            .background(bgColor, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(day.toString(), color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A rest or work badge replaces the lunar subtitle.
        when {
            rest -> DayBadge("休", restColor())
            work -> DayBadge("班", workColor())
            else -> {
                // The lunar day shows only on today's or the selected cell. It is empty when dto
                // or its detail is null, and other cells render an empty Text.
                val sub = if (isToday || isSelected) dto?.detail.detailText("lunarDay") else ""
                Text(sub, color = if (isToday) Color.White else YimuColors.textSecondary,
                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 13.sp)
            }
        }
    }
}

/**
 * Shared by the cells and the Legend, so the legend badges match the grid.
 */
@Composable
private fun DayBadge(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .background(color, RoundedCornerShape(3.dp))
            .padding(horizontal = 3.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp
    )
}

/**
 * Static key whose colours follow the same theme functions as the cells.
 */
@Composable
private fun Legend() {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DayBadge("休", restColor())
            Text(" 节假日放假", color = YimuColors.textSecondary, style = YimuText.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            DayBadge("班", workColor())
            Text(" 调休上班", color = YimuColors.textSecondary, style = YimuText.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("六 日", color = weekendColor(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(" 普通周末", color = YimuColors.textSecondary, style = YimuText.caption)
        }
    }
}

/**
 * Checked in order: rest, then work, then weekend, then workday. An unparsable date does not
 * throw; it falls through to workday.
 */
private fun dayKind(day: AlmanacDayDto): String {
    val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
    return when {
        day.rest -> "节假日放假"
        day.work -> "调休上班"
        date != null && isWeekend(date) -> "普通周末"
        else -> "工作日"
    }
}

@Composable
private fun DayDetail(day: AlmanacDayDto) {
    // Missing keys produce empty strings, so the labelled rows still render with blank values.
    val detail = day.detail.orEmpty()
    val restColor = restColor()
    Column(
        Modifier
            .fillMaxWidth()
            .background(YimuColors.surface, RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        val kind = dayKind(day)
        // Relies on dayKind returning exactly this weekend string; changing the text in one place
        // breaks the colour unless both are changed.
        val kindColor = when {
            day.rest -> restColor()
            day.work -> workColor()
            else -> if (kind == "普通周末") weekendColor() else YimuColors.textSecondary
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(detail.detailText("solarFull"), color = YimuColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(kind, color = kindColor, fontWeight = FontWeight.SemiBold, style = YimuText.caption)
        }
        // Always rendered, even when every field is empty.
        Text("农历" + detail.detailText("lunar") + " · " + detail.detailText("dayGanzhi") + "日 · " + detail.detailText("jianchu") + "日",
            color = YimuColors.textSecondary, style = YimuText.caption)
        val festival = detail.detailText("festival")
        if (festival.isNotEmpty()) Text(festival, color = YimuColors.textPrimary, style = YimuText.caption)
        Text("宜　" + detail.detailList("yiList"), color = YimuColors.accentStrong, fontWeight = FontWeight.SemiBold)
        Text("忌　" + detail.detailList("jiList"), color = restColor, fontWeight = FontWeight.SemiBold)
        // Only this line can be hidden by DetailLine; the labelled lines below contain their
        // label, so they are never blank.
        DetailLine(detail.detailText("ganzhiLine"))
        DetailLine("冲煞　" + detail.detailText("chongsha"))
        DetailLine("胎神　" + detail.detailText("taishen"))
        DetailLine("吉神　" + detail.detailText("jishen"))
        DetailLine("凶神　" + detail.detailText("xiongshen"))
        DetailLine("时辰　" + detail.detailList("hours"))
        DetailLine("彭祖　" + detail.detailText("pengzu"))
    }
}

@Composable
private fun DetailLine(text: String) {
    // isNotBlank hides only text that is empty or all whitespace.
    if (text.isNotBlank()) Text(text, style = YimuText.caption, color = YimuColors.textPrimary, modifier = Modifier.padding(top = 2.dp))
}

/**
 * Returns an empty string when the map is null, the key is missing or the value is null. Otherwise
 * it returns the value's toString, trimmed.
 */
private fun Map<String, Any?>?.detailText(key: String) = this?.get(key)?.toString()?.trim().orEmpty()

/**
 * Lists are joined with single spaces, and a null element becomes an empty string that leaves
 * adjacent spaces. Other values use toString, and nothing is trimmed, unlike detailText.
 */
private fun Map<String, Any?>.detailList(key: String): String = when (val value = this[key]) {
    is List<*> -> value.joinToString(" ") { it?.toString().orEmpty() }
    else -> value?.toString().orEmpty()
}
