/*
 * Hosts the program guide list fragment in a screen that stays awake, and passes it a starting
 * list position from the launch intent. The permission base class drives the permission callbacks:
 * only storage permissions and scoped access get explanation dialogs. Denial needs no action here,
 * and an already granted permission is forwarded to the fragment. startForPosition is the entry
 * point that builds the intent carrying that position.
 */
package com.motorola.dtv.activity.epg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager

import com.motorola.dtv.R
import com.motorola.dtv.activity.main.PermissionBaseActivity

class ProgramGuideActivity : PermissionBaseActivity() {

    /**
     * Runs for each view the activity inflates. Once the layout's fragment exists, it copies the
     * launch position into it, defaulting to 0 when the intent or extra is missing. The fragment
     * ignores a position of 0.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        val fragment: ProgramGuideFragment? = supportFragmentManager.findFragmentById(R.id.program_guide_fragment) as? ProgramGuideFragment
        if (fragment != null) {
            fragment.initialPosition = intent?.getIntExtra(EXTRA_INITIAL_POSITION, 0) ?: 0
        }

        return super.onCreateView(name, context, attrs)
    }

    override fun onPermissionsDenied(permissions: Array<String>) {
    }

    override fun permissionsAlreadyGranted() {
        val fragment: ProgramGuideFragment? = supportFragmentManager.findFragmentById(R.id.program_guide_fragment) as? ProgramGuideFragment
        // The fragment may not be attached yet, so the lookup can yield null and the call is then
        // skipped.
        fragment?.permissionGranted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_program_guide)
    }

    override fun shouldShowExplanationDialogsForPermission(permission: String): Boolean {
        return isStoragePermission(permission)
    }

    override fun shouldShowExplanationDialogsForScoped(): Boolean {
        return true
    }

    override fun onScopedPermissionsDenied() {
    }

    companion object {
        private const val EXTRA_INITIAL_POSITION = "initial_position"

        /**
         * The position travels as an int extra, which onCreateView later reads back into the
         * fragment.
         */
        @JvmStatic
        fun startForPosition(context: Context, initialPosition: Int) {
            val intent = Intent(context, ProgramGuideActivity::class.java)
            intent.putExtra(EXTRA_INITIAL_POSITION, initialPosition)
            context.startActivity(intent)
        }
    }
}
