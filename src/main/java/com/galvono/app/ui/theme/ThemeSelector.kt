/*
 * Renders the theme picker in two forms: a settings section with a grid of preset cards and a
 * follow-system toggle, and a compact palette button that opens the same choices in a dropdown.
 * Both public composables read ThemeStore.preference and pass it, with the current system dark
 * flag, to resolveEffectiveTheme to get the preset in effect. They then compare each ThemePreset
 * against that result to decide what to highlight. User actions never change state here; they call
 * ThemeStore.selectPreset or ThemeStore.setFollowSystem with the Android context. ThemePresetCard
 * draws one preset as a miniature mock screen built only from that preset's preview colors.
 */
package com.galvono.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.app.ui.components.IosSectionHeader
import com.galvono.app.ui.components.iosPressable

/**
 * Outer corner radius of the preview area in each preset card; the inner mini card uses the
 * smaller MiniCardShape so it sits nested inside it.
 */
private val PreviewBoxShape = RoundedCornerShape(10.dp)
private val MiniCardShape = RoundedCornerShape(5.dp)

/**
 * Settings section for the theme: a header whose trailing caption names the effective preset, a 2
 * x 2 grid of preset cards, and a full-width row that toggles following the system light/dark
 * setting. The modifier applies to the outer column only.
 */
@Composable
fun ThemeAppearanceSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val isSystemDark = isSystemInDarkTheme()
    val preference = ThemeStore.preference
    // Grid selection compares against this resolved value rather than a stored preset. With
    // follow-system on, the highlighted card is whichever preset resolveEffectiveTheme returns for
    // the current isSystemDark, even though the user did not tap it.
    val effectivePreset = resolveEffectiveTheme(preference, isSystemDark)

    Column(modifier = modifier.fillMaxWidth()) {
        // When preference.followSystem is true, the trailing caption wraps the effective title in
        // a follow-system prefix. The user sees both that the theme is automatic and which preset
        // it currently resolves to.
        IosSectionHeader(
            title = "外观与主题",
            trailing = {
                Text(
                    text = if (preference.followSystem) {
                        "当前：跟随系统（${effectivePreset.title}）"
                    } else {
                        "当前：${effectivePreset.title}"
                    },
                    style = YimuText.caption.copy(
                        color = YimuColors.accentStrong,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            },
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp),
        )

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Presets are laid out as a fixed 2 x 2 grid
            for (row in 0 until 2) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (column in 0 until 2) {
                        // row * 2 + column maps the grid onto entries in declaration order: row 0
                        // reads indices 0 and 1, and row 1 reads 2 and 3 (row 1, column 0 gives
                        // entries[2]). ThemePreset needs at least four entries or this throws
                        // IndexOutOfBoundsException, and entries past index 3 are not shown in
                        // this section.
                        val preset = ThemePreset.entries[row * 2 + column]
                        // Modifier.weight(1f) gives both cards in a row equal width after the 10
                        // dp spacing. A tap calls selectPreset whatever the follow-system setting
                        // is; what that does to followSystem is decided inside ThemeStore.
                        ThemePresetCard(
                            preset = preset,
                            selected = effectivePreset == preset,
                            onClick = { ThemeStore.selectPreset(context, preset) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Read once so the background, border, title color and Switch all use the same value
        // within this composition.
        val followSystem = preference.followSystem
        // The whole row is pressable with the Switch role and inverts the current preference,
        // while the Switch reports its new checked value. Both routes end in setFollowSystem with
        // the same isSystemDark, so tapping either one gives the same result. The styling mirrors
        // ThemePresetCard: a 1.5 dp accent border when on, a 0.8 dp separator border when off.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .clip(YimuShapes.option)
                .background(
                    if (followSystem) YimuColors.surfaceElevated else YimuColors.surface,
                    YimuShapes.option,
                )
                .border(
                    if (followSystem) 1.5.dp else 0.8.dp,
                    if (followSystem) YimuColors.accentStrong else YimuColors.separator,
                    YimuShapes.option,
                )
                .iosPressable(
                    enabled = true,
                    role = Role.Switch,
                    contentDescription = "跟随系统深浅色",
                    onClick = {
                        ThemeStore.setFollowSystem(context, !preference.followSystem, isSystemDark)
                    },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = "跟随系统深浅色",
                    style = YimuText.callout.copy(
                        color = if (followSystem) YimuColors.accentStrong else YimuColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "白天采用浅色看板，夜间自动切换曜石暗黑",
                    style = YimuText.caption2.copy(color = YimuColors.textSecondary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Colors are overridden so the thumb stays white in both states and the unchecked
            // track has no visible border.
            Switch(
                checked = followSystem,
                onCheckedChange = { ThemeStore.setFollowSystem(context, it, isSystemDark) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = YimuColors.accentStrong,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = YimuColors.fillStrong,
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
    }
}

/**
 * One selectable preset tile: a preview box, then a title row, then a one-line subtitle. The title
 * row ends in a check badge when selected and in the preset's badge text otherwise. The tile holds
 * no state; selection and the click handler come from the caller.
 */
@Composable
private fun ThemePresetCard(
    preset: ThemePreset,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These three selection-dependent values match the follow-system row in
    // ThemeAppearanceSection, so a selected card and an active toggle look alike.
    val borderColor = if (selected) YimuColors.accentStrong else YimuColors.separator
    val borderWidth = if (selected) 1.5.dp else 0.8.dp
    val background = if (selected) YimuColors.surfaceElevated else YimuColors.surface

    // defaultMinSize keeps cards at least 96 dp tall. clip comes before iosPressable, so drawing
    // by the later modifiers is confined to the option shape. Role.RadioButton marks the tiles for
    // accessibility services as a one-of-many choice.
    Column(
        modifier = modifier
            .defaultMinSize(minHeight = 96.dp)
            .clip(YimuShapes.option)
            .background(background, YimuShapes.option)
            .border(borderWidth, borderColor, YimuShapes.option)
            .iosPressable(
                enabled = true,
                role = Role.RadioButton,
                contentDescription = "切换主题为${preset.title}",
                onClick = onClick,
            )
            .padding(10.dp),
    ) {
        // The preview area is painted with the preset's own preview colors, not the active
        // YimuColors. Each card therefore shows its own theme while another theme is applied.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(preset.previewBg, PreviewBoxShape)
                .border(
                    width = 0.5.dp,
                    color = preset.previewText.copy(alpha = 0.12f),
                    shape = PreviewBoxShape,
                )
                .padding(horizontal = 8.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The mini card is fixed at 28 dp tall inside the 44 dp box. The box's 7 dp vertical
            // padding leaves 30 dp, so the centered card has 1 dp of slack above and below.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(preset.previewCard, MiniCardShape)
                    .border(
                        width = 0.5.dp,
                        color = preset.previewText.copy(alpha = 0.08f),
                        shape = MiniCardShape,
                    )
                    .padding(horizontal = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mock content is an accent square on the left, two text-like bars, and a
                // small accent pill on the right. The weighted column between them takes the
                // leftover width, which keeps the pill against the right edge.
                Box(
                    Modifier
                        .size(12.dp)
                        .background(preset.previewAccent, RoundedCornerShape(3.dp)),
                )
                Spacer(Modifier.width(6.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Box(
                        Modifier
                            .width(34.dp)
                            .height(4.dp)
                            .background(preset.previewText.copy(alpha = 0.72f), CircleShape),
                    )
                    Box(
                        Modifier
                            .width(22.dp)
                            .height(3.dp)
                            .background(preset.previewText.copy(alpha = 0.32f), CircleShape),
                    )
                }
                Box(
                    Modifier
                        .width(20.dp)
                        .height(7.dp)
                        .background(
                            preset.previewAccent.copy(alpha = 0.88f),
                            RoundedCornerShape(2.dp),
                        ),
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = preset.title,
                style = YimuText.callout.copy(
                    color = if (selected) YimuColors.accentStrong else YimuColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the card is selected, a white check in an accent circle replaces the badge
            // text, so the title row never shows both.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(YimuColors.accentStrong, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "已选中",
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            } else {
                Text(
                    text = preset.badge,
                    style = YimuText.caption2.copy(
                        color = YimuColors.textMuted,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }

        Spacer(Modifier.height(2.dp))
        Text(
            text = preset.subtitle,
            style = YimuText.caption2.copy(color = YimuColors.textSecondary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Compact entry point: a circular palette button at least 42 dp square that opens a dropdown of
 * every ThemePreset plus a follow-system item. Unlike the settings grid, it iterates all entries,
 * so the four-entry limit does not apply here.
 */
@Composable
fun ThemeQuickButton(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isSystemDark = isSystemInDarkTheme()
    val preference = ThemeStore.preference
    val effectivePreset = resolveEffectiveTheme(preference, isSystemDark)
    // Menu visibility is local UI state kept across recompositions by remember. The button sets it
    // true; dismissal or a click on any item sets it false.
    var expanded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 42.dp, minHeight = 42.dp)
            .clip(CircleShape)
            .iosPressable(true, true, "切换主题", onClick = { expanded = true }),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Palette,
            contentDescription = "切换主题",
            modifier = Modifier.size(18.dp),
            tint = YimuColors.textSecondary,
        )
        // Declared inside the button's Box, so the menu opens anchored to the button.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(YimuColors.surfaceElevated),
        ) {
            // Each item uses two different checks. The check mark needs the preset to be the
            // effective one and follow-system to be off, while the title color only needs it to be
            // effective. With follow-system on, the resolved preset's title is tinted but has no
            // check mark, and the check appears on the follow-system item instead.
            ThemePreset.entries.forEach { preset ->
                val selected = effectivePreset == preset && !preference.followSystem
                // A click closes the menu first and then calls selectPreset, so the menu is
                // dismissed whatever ThemeStore does with the selection.
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier
                                    .size(10.dp)
                                    .background(preset.previewAccent, CircleShape),
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                preset.title,
                                color = if (effectivePreset == preset) YimuColors.accentStrong else YimuColors.textPrimary,
                                fontSize = 14.sp,
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        ThemeStore.selectPreset(context, preset)
                    },
                    trailingIcon = {
                        if (selected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "当前选中",
                                modifier = Modifier.size(16.dp),
                                tint = YimuColors.accentStrong,
                            )
                        }
                    },
                )
            }

            HorizontalDivider(
                thickness = 0.5.dp,
                color = YimuColors.divider,
            )

            // Inverts the current preference like the row in ThemeAppearanceSection and passes the
            // same isSystemDark. Its check mark shows only while followSystem is on.
            DropdownMenuItem(
                text = {
                    Text(
                        "跟随系统深浅色",
                        color = if (preference.followSystem) YimuColors.accentStrong else YimuColors.textPrimary,
                        fontSize = 14.sp,
                    )
                },
                onClick = {
                    expanded = false
                    ThemeStore.setFollowSystem(context, !preference.followSystem, isSystemDark)
                },
                trailingIcon = {
                    if (preference.followSystem) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "已开启",
                            modifier = Modifier.size(16.dp),
                            tint = YimuColors.accentStrong,
                        )
                    }
                },
            )
        }
    }
}
