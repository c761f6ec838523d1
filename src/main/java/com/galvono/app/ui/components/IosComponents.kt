/*
 * Supplies Compose building blocks for an iOS-looking UI: press feedback, card and grouped-list
 * surfaces, section headers, icon tiles, pills, buttons, status dots, inline notices, a
 * delete-confirm dialog and a delete badge. Both iosPressable overloads pair a remembered
 * interaction source with a spring-animated scale applied in a graphics layer, and the buttons and
 * delete badge get their tap handling from them. IosCard draws its fill, rim and shadow through
 * the private iosCardElevation, and IosGroup places its rows inside an IosCard with a Hairline
 * between consecutive rows. All colours, gradients, text styles and shapes come from the Yimu
 * theme objects. Several composables accept alias parameters that default to their counterparts
 * and override them when given.
 */
package com.galvono.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuGradients
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText

// ============================================================================
//  iOS-style shared components
//
//  Reusable building blocks: press feedback, grouped card surfaces with
//  hairline separators, pill badges, gradient icon tiles, buttons, notices
//  and small utility controls. Components read from
//  YimuColors / YimuText / YimuShapes.
// ============================================================================

// ---- Press feedback --------------------------------------------------------

/**
 * Cupertino-style pressable: scales down while pressed and optionally
 * fires a haptic tick. Indication is disabled (the scale IS the feedback)
 * so it composes cleanly over any background.
 */
@Composable
fun Modifier.iosPressable(
    enabled: Boolean = true,
    haptic: Boolean = false,
    onClickLabel: String? = null,
    role: Role = Role.Button,
    pressedScale: Float = 0.97f,
    contentDescription: String? = null,
    label: String? = null,
    accessibilityLabel: String? = null,
    semantics: String? = null,
    actionLabel: String? = null,
    selected: Boolean? = null,
    mergeDescendants: Boolean = false,
    onClick: () -> Unit
): Modifier {
    // Callers name the spoken label in several ways; whichever is given becomes the element's
    // content description, and actionLabel also names the click action.
    val spoken = contentDescription ?: accessibilityLabel ?: label ?: semantics ?: actionLabel
    // Remembered so the same source survives recomposition; it is handed to clickable, which emits
    // the press interactions, and observed by collectIsPressedAsState, so both must share this one
    // instance or the pressed state never changes.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Targets pressedScale (0.97 by default) only while pressed and enabled, otherwise 1; a
    // damping ratio below 1 lets the release overshoot slightly before settling, and a disabled
    // element never shrinks.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 900f),
        label = "iosPressScale"
    )
    // Read here during composition because the click lambda below is not composable and cannot
    // read a CompositionLocal itself.
    val haptics = LocalHapticFeedback.current
    return this
        .graphicsLayer {
            // The delegated scale is read inside the layer block, so each animation frame updates
            // the layer's transform at draw time; the scale pivots on the layer's default centre
            // origin.
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel ?: actionLabel,
            role = role
        ) {
            // The tick comes before onClick and only when haptic is true; LongPress is the
            // feedback type used for this tick.
            if (haptic) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            onClick()
        }
        .then(
            if (spoken != null || selected != null || mergeDescendants) {
                // A semantics node is added only when there is a label, a selected state or a
                // merge request; otherwise the no-op Modifier keeps the chain unchanged. Passing
                // only mergeDescendants = true still adds a node, which groups child semantics
                // under this element.
                Modifier.semantics(mergeDescendants = mergeDescendants) {
                    // When several label aliases are passed, the first non-null in the order
                    // contentDescription, accessibilityLabel, label, semantics, actionLabel is
                    // used; for example label = "A" and actionLabel = "B" yields "A", while
                    // onClickLabel still falls back to "B" if it is null.
                    if (spoken != null) this.contentDescription = spoken
                    if (selected != null) this.selected = selected
                }
            } else {
                Modifier
            }
        )
}

/**
 * Combined tap + long-press variant of [iosPressable]. Same scale
 * feedback; a long press always fires a haptic tick before [onLongClick].
 */
@Composable
fun Modifier.iosPressable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onLongClickLabel: String? = null,
    role: Role = Role.Button,
    pressedScale: Float = 0.97f,
    onLongClick: () -> Unit,
    onClick: () -> Unit
): Modifier {
    // Same remembered source and scale animation as the tap-only overload, shared here with
    // combinedClickable so long presses also shrink the element.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 900f),
        label = "iosPressScale"
    )
    // Captured during composition for use in the long-click lambda; unlike the other overload, the
    // tick is unconditional for long presses and never fires on a plain tap.
    val haptics = LocalHapticFeedback.current
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onLongClickLabel = onLongClickLabel,
            onLongClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongClick()
            },
            onClick = onClick
        )
}

// ---- Surfaces --------------------------------------------------------------

/**
 * Floating card. With the default surface colour it draws the crystal
 * gradient, a top sheen and a gradient rim; any other colour gets a flat
 * fill with the tint rim. A shadow is drawn when [elevation] is positive.
 */
@Composable
fun IosCard(
    modifier: Modifier = Modifier,
    shape: Shape = YimuShapes.card,
    color: Color = YimuColors.surface,
    elevation: Dp = 12.dp,
    radius: Shape = shape,
    containerColor: Color = color,
    shadowElevation: Dp = elevation,
    contentPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // radius / containerColor / shadowElevation are the other names callers use for shape /
    // color / elevation; when given they win.
    val shape = radius
    val color = containerColor
    val elevation = shadowElevation
    // Chosen by exact equality with the theme surface colour, so any other value, even
    // surface.copy(alpha = 0.9f), takes the flat fill with the tint rim and no sheen.
    val crystal = color == YimuColors.surface
    // Order matters: the shadow goes first so it is drawn outside the fill, the border comes next,
    // and clip comes last so the sheen and content are cut to the shape without clipping the
    // shadow, whose own clip is false.
    Box(
        modifier = modifier
            .iosCardElevation(elevation = elevation, shape = shape)
            .then(
                if (crystal) {
                    Modifier.background(brush = YimuGradients.cardCrystal, shape = shape)
                } else {
                    Modifier.background(color, shape)
                }
            )
            .border(
                1.dp,
                if (crystal) YimuGradients.cardCrystalRim else YimuGradients.cardTintRim,
                shape
            )
            .clip(shape)
    ) {
        if (crystal) {
            // matchParentSize sizes the sheen to the Box without affecting measurement, and it is
            // emitted before the Column so the content draws over it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(brush = YimuGradients.cardCrystalSheen)
            )
        }
        // contentPadding sits inside the clip and the fill, so it insets the content without
        // shrinking the card; the default 0.dp leaves the content edge to edge.
        Column(modifier = Modifier.fillMaxWidth().padding(contentPadding)) { content() }
    }
}

/**
 * Card shadow. Light mode stacks an ambient-only shadow at full elevation
 * with a spot-only shadow at a reduced elevation; dark mode uses a single,
 * lower shadow.
 */
private fun Modifier.iosCardElevation(elevation: Dp, shape: Shape): Modifier {
    // Zero or negative elevation returns the chain unchanged, so IosCard(elevation = 0.dp) draws
    // no shadow.
    if (elevation <= 0.dp) return this
    if (YimuColors.isDark) {
        // One shadow at 45 % of the elevation with a 2dp floor: the default 12dp gives 5.4dp,
        // while 4dp gives 1.8dp, which is raised to 2dp.
        return shadow(
            elevation = (elevation * 0.45f).coerceAtLeast(2.dp),
            shape = shape,
            clip = false,
            ambientColor = YimuColors.cardShadowAmbient,
            spotColor = YimuColors.cardShadowSpot
        )
    }
    // Spot-shadow elevation at 40 % with a 2dp floor: 12dp gives 4.8dp, and IosGroup's 6dp gives
    // 2.4dp.
    val tight = (elevation * 0.4f).coerceAtLeast(2.dp)
    // Each shadow call makes one colour transparent, so the first contributes only the wide
    // ambient shadow and the second only the tighter spot shadow; stacked, they give a soft spread
    // with a darker contact edge.
    return this
        // Ambient-only shadow at full elevation
        .shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = YimuColors.cardShadowAmbient,
            spotColor = Color.Transparent
        )
        // Spot-only shadow at the reduced elevation
        .shadow(
            elevation = tight,
            shape = shape,
            clip = false,
            ambientColor = Color.Transparent,
            spotColor = YimuColors.cardShadowSpot
        )
}

/**
 * The signature iOS "grouped inset list" (Settings-style): rounded card whose
 * rows are separated by inset hairlines. Rows should not draw their own
 * dividers — this component draws them.
 */
@Composable
fun IosGroup(
    modifier: Modifier = Modifier,
    separatorStartInset: Dp = 16.dp,
    rows: List<@Composable () -> Unit>
) {
    // Passes no colour, so the group always takes IosCard's crystal path, with the group shape and
    // a lighter 6dp shadow.
    IosCard(modifier = modifier, shape = YimuShapes.group, elevation = 6.dp) {
        // A hairline is emitted before every row except the first, so n rows get n − 1 separators;
        // one row gets none, and an empty list gives an empty card.
        rows.forEachIndexed { index, row ->
            if (index > 0) Hairline(startInset = separatorStartInset)
            row()
        }
    }
}

/** Hairline divider (use inside [IosGroup] or anywhere a light rule is needed). */
@Composable
fun Hairline(
    startInset: Dp = 0.dp,
    color: Color = YimuColors.separator
) {
    // Padding comes before fillMaxWidth, so the line starts after the inset and spans the
    // remaining width at a fixed 0.5dp height.
    Box(
        modifier = Modifier
            .padding(start = startInset)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

// ---- Section header --------------------------------------------------------

/** iOS section header: small, letter-spaced, muted-colour, optional trailing slot. */
@Composable
fun IosSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    // SpaceBetween pins the title to the start and the trailing slot to the end; without a
    // trailing slot the title sits alone at the start.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The footnote style is copied with the muted colour, semibold weight and extra letter
        // spacing overriding the theme values.
        Text(
            text = title,
            style = YimuText.footnote.copy(
                color = YimuColors.textMuted,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp
            )
        )
        if (trailing != null) {
            // The caller's RowScope lambda becomes the inner row's content directly, so its items
            // are vertically centred with the title.
            Row(verticalAlignment = Alignment.CenterVertically, content = trailing)
        }
    }
}

// ---- Settings-style icon tile ---------------------------------------------

/** Rounded-square gradient tile holding a white icon (Settings.app symbol look). */
@Composable
fun GradientIconTile(
    icon: ImageVector,
    gradient: Brush,
    modifier: Modifier = Modifier,
    tileSize: Dp = 30.dp,
    iconSize: Dp = 17.dp,
    contentDescription: String? = null
) {
    // Size is fixed by tileSize and the icon is centred; the thin rim reuses the tint-rim gradient
    // on the same tile shape so the border follows the corners.
    Box(
        modifier = modifier
            .size(tileSize)
            .background(brush = gradient, shape = YimuShapes.iconTile)
            .border(0.5.dp, YimuGradients.cardTintRim, YimuShapes.iconTile),
        contentAlignment = Alignment.Center
    ) {
        // Always tinted white whatever the gradient; with the default null contentDescription the
        // icon is treated as decorative.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = Color.White
        )
    }
}

// ---- Buttons & pills -------------------------------------------------------

/** Pill badge (status / tag). Fully-rounded, coloured text + tinted bg. */
@Composable
fun IosPill(
    text: String,
    contentColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: TextStyle = YimuText.caption
) {
    // Background comes before padding, so the tinted pill covers the padding around the content.
    Row(
        modifier = modifier
            .background(backgroundColor, YimuShapes.pill)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // Decorative (null description) because the text carries the meaning, and tinted to
            // match the text; the 4dp spacer after it exists only when an icon is shown.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = contentColor
            )
            Spacer(Modifier.width(4.dp))
        }
        // The caller's style keeps its size, but its colour and weight are replaced; long text is
        // cut to one line with an ellipsis.
        Text(
            text = text,
            style = style.copy(color = contentColor, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Primary filled button (iOS `.borderedProminent`). 48dp tall, pill, haptic. */
@Composable
fun IosFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    color: Color = YimuColors.accentStrong,
    contentColor: Color = Color.White,
    height: Dp = 48.dp,
    onClickLabel: String? = null
) {
    // Loading disables the button even when enabled is true: enabled = true with loading = true
    // gives active = false, a fillStrong background, no clicks and the spinner.
    val active = enabled && !loading
    // defaultMinSize sets a 72dp × height floor the caller can exceed; padding comes after
    // iosPressable, so the padded area is part of the touch target, and the click label falls back
    // to the button text.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = height)
            .background(
                if (active) color else YimuColors.fillStrong,
                YimuShapes.pill
            )
            .clip(YimuShapes.pill)
            .iosPressable(
                enabled = active,
                haptic = true,
                onClickLabel = onClickLabel ?: text,
                onClick = onClick
            )
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            // Replaces the text while loading, and the minimum height keeps the button from
            // collapsing; the spinner keeps contentColor even though the fill has switched to
            // fillStrong.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = contentColor,
                strokeWidth = 2.dp
            )
        } else {
            // Text turns muted whenever the button is inactive, which pairs with the fillStrong
            // background.
            Text(
                text = text,
                style = YimuText.callout.copy(
                    color = if (active) contentColor else YimuColors.textMuted,
                    fontWeight = FontWeight.SemiBold
                ),
                maxLines = 1
            )
        }
    }
}

/** Tinted text button (plain iOS `.plain` style with accent colour). */
@Composable
fun IosTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = YimuColors.accentStrong,
    onClickLabel: String? = null
) {
    // Has no fill or haptic; the 48dp minimum height keeps a comfortable touch target, and padding
    // inside the press region widens it further.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .clip(YimuShapes.pill)
            .iosPressable(enabled = enabled, onClickLabel = onClickLabel, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // A disabled button shows muted text instead of the given colour.
        Text(
            text = text,
            style = YimuText.body.copy(
                color = if (enabled) color else YimuColors.textMuted,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
    }
}

// ---- Status / notices ------------------------------------------------------

/**
 * Pulsing "live" dot — a soft outward glow around a crisp core. When
 * [pulsing] is false it renders as a flat dot and no transition is created.
 */
@Composable
fun LiveDot(color: Color, pulsing: Boolean, modifier: Modifier = Modifier) {
    // The outer box is fixed at 14dp, so the scaled halo never changes layout, and the children
    // are centred.
    Box(modifier = modifier.size(14.dp), contentAlignment = Alignment.Center) {
        // The infinite transition exists only inside this branch; switching pulsing to false
        // removes it from composition and stops the animation.
        if (pulsing) {
            val transition = rememberInfiniteTransition(label = "liveDot")
            // phase runs from 0 to 1 over 1600 ms, then jumps back to 0 and repeats.
            val phase by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1600),
                    repeatMode = RepeatMode.Restart
                ),
                label = "liveDotPulse"
            )
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer {
                        // Scale grows from 0.6 to 1.0 while alpha fades from 0.55 to 0. At phase
                        // 0.5 the halo is 0.8 × 14 = 11.2dp across at alpha 0.275, so it swells
                        // out of the core and vanishes before each restart.
                        val s = 0.6f + phase * 0.4f
                        scaleX = s
                        scaleY = s
                        alpha = (1f - phase) * 0.55f
                    }
                    .background(color, CircleShape)
            )
        }
        // Emitted last so the solid 7dp core draws above the halo; it is the only thing shown when
        // pulsing is false.
        Box(modifier = Modifier.size(7.dp).background(color, CircleShape))
    }
}

/** Compact inline notice strip (iOS inline error / status banner). */
@Composable
fun IosNotice(
    message: String,
    modifier: Modifier = Modifier,
    color: Color = YimuColors.down,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    maxLines: Int = 2,
    tint: Color = color,
    action: String? = actionLabel,
    onClick: (() -> Unit)? = onAction
) {
    // tint / action / onClick are the other names callers use for color / actionLabel / onAction.
    val color = tint
    val actionLabel = action
    val onAction = onClick
    // The background is the same colour at 8 % alpha; the end padding is only 6dp because the
    // optional text button brings its own horizontal padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.08f), YimuShapes.result)
            .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A solid dot in the full colour marks the notice before the message.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the message all leftover width, so the action button keeps its natural
        // size; text beyond maxLines ends in an ellipsis.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            style = YimuText.footnote.copy(color = color),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis
        )
        // The action appears only when both the label and the callback are non-null; either one
        // alone shows nothing, and the button uses the notice colour.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.width(6.dp))
            IosTextButton(text = actionLabel, onClick = onAction, color = color)
        }
    }
}

// ---- Confirm-delete dialog --------------------------------------------------

/**
 * Destructive-confirm AlertDialog: asks before [itemName] (or [label]) is removed,
 * calling [onConfirm] or [onDismiss].
 */
@Composable
fun IosConfirmDeleteDialog(
    itemName: String = "",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    label: String = itemName
) {
    // The dialog does not hide itself: confirm calls onConfirm, while cancel and any dismiss
    // request call onDismiss, so the caller must drop the dialog from composition in those
    // callbacks. The title interpolates label, which defaults to itemName.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm action uses the down colour to mark it as destructive, and the
                // cancel action below uses the muted text colour.
                Text("删除", color = YimuColors.down, style = YimuText.body)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = YimuColors.textMuted, style = YimuText.body)
            }
        },
        title = { Text("删除“$label”", style = YimuText.headline) },
        text = { Text("移除后将无法恢复", style = YimuText.callout) },
        containerColor = YimuColors.surface,
        titleContentColor = YimuColors.textPrimary,
        textContentColor = YimuColors.textSecondary
    )
}

// ---- Edit-mode delete badge -------------------------------------------------

/**
 * Delete badge: a small red filled circle with a white minus bar.
 * Callers own the positional `modifier`.
 */
@Composable
fun IosDeleteBadge(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = "删除"
) {
    // A fixed 24dp red circle; the press handler has haptics on and uses the content description
    // as its click label.
    Box(
        modifier = modifier
            .size(24.dp)
            .background(YimuColors.down, CircleShape)
            .iosPressable(haptic = true, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // An 11 × 2dp white bar with 1dp rounded ends, centred by the parent to form the minus
        // sign.
        Box(
            modifier = Modifier
                .width(11.dp)
                .height(2.dp)
                .background(Color.White, RoundedCornerShape(1.dp))
        )
    }
}
