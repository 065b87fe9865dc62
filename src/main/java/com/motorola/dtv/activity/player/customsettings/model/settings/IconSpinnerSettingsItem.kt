/*
 * Builds a settings row that shows a title and the text of the currently chosen option, and opens
 * a SettingsIconSpinnerDialog to pick a new option. getView inflates the row and wires the click.
 * When hasPassword is set, the click shows the password dialog first, and onPasswordConfirmed then
 * opens the option dialog using the context that getView stored. Subclasses report the current
 * choice through getCheckedItem and apply a confirmed choice through setAction, after which
 * updateView refreshes the label, the alpha and the ripple. setEnabled and updateView change
 * nothing until getView has created the views, and the dialog lists options only after setItems
 * has been called.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsIconSpinnerDialog
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsSpinnerInterface

abstract class IconSpinnerSettingsItem : BaseSettingsItem {
    private var context: Context? = null
    /**
     * Keyed by option id, the same ids that getCheckedItem returns and setAction receives.
     */
    private var items: Map<Int, IconSpinnerOptionsItem>? = null

    private var settingsItem: View? = null
    private var titleView: TextView? = null
    private var titleOptionView: TextView? = null

    /**
     * Stays true until the first click clears it, after which updateView no longer starts the
     * ripple.
     */
    private var showRipple: Boolean = false

    constructor(id: Int) : super(id)

    fun setItems(items: Map<Int, IconSpinnerOptionsItem>) {
        this.items = items
    }

    override fun setEnabled(enabled: Boolean) {
        settingsItem?.isEnabled = enabled
        titleOptionView?.isEnabled = enabled
    }

    @SuppressLint("InflateParams")
    override fun getView(context: Context, fragmentManager: FragmentManager, showNewItems: Boolean): View? {
        // The application context is kept because onPasswordConfirmed receives no context but
        // still has to open the option dialog.
        this.context = context.applicationContext

        this.showRipple = showNewItems && isRippleEffectAvailable

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        settingsItem = layoutInflater.inflate(R.layout.settings_item_spinner, null)
        titleView = settingsItem?.findViewById(R.id.settings_title)

        titleView?.setText(mTitleResId)
        titleOptionView = settingsItem?.findViewById(R.id.spinner_title)
        // The enabled state is applied to the views before updateView, which then sets the
        // matching alpha.
        setEnabled(isEnabled(context))
        updateView(context)
        settingsItem?.setOnClickListener {
            if (hasPassword) {
                showPasswordDialog(context, fragmentManager)
            } else {
                showOptionDialog(context, fragmentManager)
            }

            if (showRipple) {
                showRipple = false
                settingsItem?.let {
                    stopRippleEffect(context, it)
                }
            }
        }

        return settingsItem
    }

    override fun onPasswordConfirmed(fragmentManager: FragmentManager) {
        context?.let {
            showOptionDialog(it, fragmentManager)
        }
    }

    protected abstract fun getCheckedItem(context: Context): Int

    protected abstract fun setAction(context: Context, id: Int)

    private fun showOptionDialog(context: Context, manager: FragmentManager) {
        val optionDialog = SettingsIconSpinnerDialog()
        val title = context.getString(mTitleResId)
        optionDialog.setTitle(title)
        items?.let {
            optionDialog.setItems(it)
        }

        optionDialog.setCheckedItem(getCheckedItem(context))
        optionDialog.setListener(object : SettingsSpinnerInterface {
            override fun onConfirmed(id: Int) {
                setAction(context, id)
                updateView(context)
            }

            override fun onCancelled() {
                // nothing to do
            }
        })

        optionDialog.show(manager, optionDialog.javaClass.simpleName)
    }

    override fun updateView(context: Context) {
        titleOptionView?.let {
            // Falls back to the settings_icon_spinner_options_other string when items is unset or
            // has no entry for the checked id. For example, a checked id of 5 with entries only
            // for 1 and 2 shows that string.
            val text = items?.get(getCheckedItem(context))?.textResId
                ?: R.string.settings_icon_spinner_options_other
            it.setText(text)
        }

        if (isEnabled(context)) {
            titleView?.alpha = 1.0f
            titleOptionView?.alpha = 1.0f
        } else {
            val typedValue = TypedValue()
            val theme: Resources.Theme = context.theme
            // Disabled rows take the theme's disabledAlpha value for both text views instead of
            // full opacity.
            theme.resolveAttribute(android.R.attr.disabledAlpha, typedValue, true)
            titleView?.alpha = typedValue.float
            titleOptionView?.alpha = typedValue.float
        }

        if (showRipple) {
            settingsItem?.let {
                showRippleEffect(context, it)
            }
        }
    }
}
