/*
 * Draws the tap menu's shortcut buttons from config.functions and edits that config from a
 * long-tap menu. Slot i of config.functions and config.twiccaPluginPackageNames goes with button
 * i. Every edit (save, remove, move) writes both arrays together and then calls saveAndUpdate,
 * which saves the config and redraws. assignedCount, the number of packed slots, decides which
 * edit items appear. The long-tap slot is highlighted gray until a redraw, either after an edit or
 * when the menu is cancelled.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TapMenuButtonConfigRepository

/**
 * The up-to-7 shortcut buttons under a tap menu, kept in config: their setup and the long-tap
 * config menu (add, remove, move, change a slot). The slots in use are packed from the first one;
 * a NONE slot is hidden. The caller decides which actions work (isEnableFunction), how a button
 * looks and acts (setupBottomShortcutButton) and the icon of each action (resolveIconDescription).
 */
class ClickMenuBottomShortcutButtonPresenterDelegate(
    private val f: TimelineFragment,
    private val layout: View,
    private val config: TapMenuButtonConfigRepository,
    private val isEnableFunction: (TapMenuShortcutButtonAction?) -> Boolean,
    private val setupBottomShortcutButton: (Int, Context?, TapMenuShortcutButtonAction, ImageButton) -> Unit,
    private val resolveIconDescription: (TapMenuShortcutButtonAction) -> ButtonIconDescription,
) {
    private val logger = f.logger

    /**
     * Button i shows config slot i, so config.functions must hold at least as many slots as there
     * are ids here.
     */
    private val buttonIds = intArrayOf(
        R.id.button1, R.id.button2, R.id.button3,
        R.id.button4, R.id.button5, R.id.button6, R.id.button7
    )

    /**
     * The index of the first null or NONE slot, or the full size when every slot is filled; [A, B,
     * NONE, …] gives 2.
     */
    private val assignedCount: Int
        get() = config.functions.indexOfFirst { it == null || it == TapMenuShortcutButtonAction.NONE }
            .let { if (it < 0) config.functions.size else it }

    /**
     * Redraws every slot from the config; a disabled action keeps its slot as BLANK.
     */
    fun setupBottomShortcutButtons() {
        // The activity may be null here, and it is passed on as the context.
        val context = f.activity
        for (i in buttonIds.indices) {
            val action = config.functions[i]
            val button = layout.findViewById<ImageButton>(buttonIds[i])
            if (action == null || action == TapMenuShortcutButtonAction.NONE) {
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE
                // A disabled action is shown as BLANK without changing the saved config.
                setupBottomShortcutButton(i, context, if (isEnableFunction(action)) action else TapMenuShortcutButtonAction.BLANK, button)
            }
            // Also clears the highlight of setFunctionButtonActionTarget.
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
    }

    /**
     * Highlights the slot that a menu is about to act on; -1 does nothing.
     */
    fun setFunctionButtonActionTarget(index: Int) {
        // An index outside the seven buttons also returns, through getOrNull.
        if (index == -1) return
        val button = layout.findViewById<View>(buttonIds.getOrNull(index) ?: return)
        // Only visible slots are highlighted.
        if (button.visibility != View.GONE) {
            button.setBackgroundColor(TPColor.COLOR_GRAY.value)
        }
    }

    fun showTapMenuConfigMenu(index: Int) {
        val activity = f.activity ?: return
        setFunctionButtonActionTarget(index)
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.config_tap_menu_title)
        // The add item re-reads assignedCount when tapped, so the new action goes into the first
        // free slot.
        val count = assignedCount
        // Adding is offered only while there is a free slot.
        if (count < TapMenuButtonConfigRepository.TAP_MENU_BUTTON_COUNT) {
            builder.addMenu(R.string.config_tap_menu_add, TPIcons.addButton) { showChangeFunctionMenu(assignedCount, false) }
        }
        // Removing and moving need at least two assigned slots.
        if (count >= 2) {
            builder.addMenu(R.string.config_tap_menu_remove, TPIcons.delete) { removeFunction(index) }
            builder.addMenu(R.string.config_tap_menu_move_to_left, TPIcons.moveButtonToLeft) { moveFunction(index, true) }
            builder.addMenu(R.string.config_tap_menu_move_to_right, TPIcons.moveButtonToRight) { moveFunction(index, false) }
        }
        builder.addMenu(R.string.config_tap_menu_change_function, TPIcons.changeListName) { showChangeFunctionMenu(index, true) }
        // Cancelling redraws the buttons, which also clears the gray highlight.
        builder.setOnCancelListener { setupBottomShortcutButtons() }
        builder.create().show()
    }

    private fun showChangeFunctionMenu(index: Int, isChangeOrAdd: Boolean) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(if (isChangeOrAdd) R.string.config_tap_menu_change_function else R.string.config_tap_menu_add)
        // Every action is listed except BLANK, INVALID and the ones the caller disables.
        TapMenuShortcutButtonAction.values().filter {
            it != TapMenuShortcutButtonAction.BLANK && it != TapMenuShortcutButtonAction.INVALID && isEnableFunction(it)
        }.forEach { action ->
            addMenu(builder, resolveIconDescription(action)) { saveFunction(index, action) }
        }
        builder.setOnCancelListener { setupBottomShortcutButtons() }
        builder.create().show()
    }

    private fun addMenu(builder: IconAlertDialogBuilder, iconDescription: ButtonIconDescription, onClick: () -> Unit) {
        val drawable = iconDescription.icon.drawable
        if (drawable != null) {
            builder.addMenu(iconDescription.description, drawable, onClick)
        } else {
            // Without a drawable the resource id is used, or 0 when that is null as well.
            builder.addMenu(iconDescription.description, iconDescription.icon.drawableResourceId ?: 0, onClick)
        }
    }

    private fun saveFunction(index: Int, action: TapMenuShortcutButtonAction) {
        logger.dd("set $index -> ${action.name}")
        // Choosing an action clears the slot's plugin package name, so an old name does not stay
        // with the new action.
        config.functions[index] = action
        config.twiccaPluginPackageNames[index] = null
        saveAndUpdate()
    }

    /**
     * Later slots shift left so the slots in use stay packed; the last one is never removed.
     */
    private fun removeFunction(index: Int) {
        // For [A, B, C, NONE], removing index 0 gives last = 2; B and C shift left and slot 2
        // becomes NONE, leaving [B, C, NONE, NONE].
        val last = assignedCount - 1
        // With one or no assigned slot there is nothing to remove.
        if (last < 1) return
        for (i in index until last) {
            config.functions[i] = config.functions[i + 1]
            config.twiccaPluginPackageNames[i] = config.twiccaPluginPackageNames[i + 1]
        }
        config.functions[last] = TapMenuShortcutButtonAction.NONE
        config.twiccaPluginPackageNames[last] = null
        saveAndUpdate()
    }

    /**
     * Past either end, the slot swaps with the slot at the other end.
     */
    private fun moveFunction(index: Int, toLeft: Boolean) {
        val count = assignedCount
        if (count <= 1) return
        // With three slots, moving index 0 left swaps it with index 2, and moving index 2 right
        // swaps it with index 0.
        val other = if (toLeft) {
            if (index != 0) index - 1 else count - 1
        } else {
            if (index != count - 1) index + 1 else 0
        }
        // Both arrays are swapped, so each plugin name stays with its action.
        val tmp = config.functions[index]
        val tmpName = config.twiccaPluginPackageNames[index]
        config.functions[index] = config.functions[other]
        config.twiccaPluginPackageNames[index] = config.twiccaPluginPackageNames[other]
        config.functions[other] = tmp
        config.twiccaPluginPackageNames[other] = tmpName
        saveAndUpdate()
    }

    private fun saveAndUpdate() {
        // Saves the whole config before the redraw; the redraw also clears the highlight.
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }
}
