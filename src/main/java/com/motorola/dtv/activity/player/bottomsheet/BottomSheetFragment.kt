/*
 * Shows a Material bottom-sheet dialog whose rows come from a generator chosen by the BSType
 * passed through newInstance arguments. onCreate picks the generator, and onViewCreated fills the
 * adapter from generator.getList. onStart registers the fragment as the generator's data listener
 * and onStop removes it, so onDataChanged can refresh the rows or close the sheet while the
 * fragment is started. A picked row comes back through onResponse, goes to the host activity with
 * the ripple flag, and closes the sheet.
 */
package com.motorola.dtv.activity.player.bottomsheet

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.generators.BSAudioOutputGenerator
import com.motorola.dtv.activity.player.bottomsheet.generators.BSGeneratorBase
import com.motorola.dtv.activity.player.bottomsheet.generators.BSLanguageGenerator
import com.motorola.dtv.activity.player.bottomsheet.generators.BSMainGenerator
import com.motorola.dtv.activity.player.bottomsheet.generators.BSScanGenerator

class BottomSheetFragment : BottomSheetDialogFragment(), BSDataListener, BottomSheetAdapter.BottomSheetActionResponse {
    /**
     * Set in onAttach from the host context; onResponse depends on it being set.
     */
    private lateinit var listener: BottomSheetFragmentResponse
    /**
     * Read from arguments in onCreate, then passed to the adapter and sent back to the host with
     * every response.
     */
    private var showRipple = false
    private lateinit var bsadapter: BottomSheetAdapter
    /**
     * Set in onCreate, so it exists before onViewCreated, onStart and onStop use it.
     */
    private lateinit var generator: BSGeneratorBase

    companion object {

        private const val KEY_BS_TYPE = "bs_type"
        private const val KEY_SHOW_RIPPLE = "show_ripple"

        @JvmStatic
        fun newInstance(showRipple: Boolean, type: BSType): BottomSheetFragment {
            val args = Bundle()
            args.putBoolean(KEY_SHOW_RIPPLE, showRipple)
            // Saved as the ordinal, which onCreate turns back into a type by index; e.g.
            // BS_TYPE_SCAN is saved as 2, so reordering BSType changes what saved arguments open.
            args.putInt(KEY_BS_TYPE, type.ordinal)
            val fragment = BottomSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showRipple = arguments?.getBoolean(KEY_SHOW_RIPPLE, false) ?: false
        // Missing arguments fall back to ordinal 0, which is BS_TYPE_MAIN.
        val bsType = BSType.values()[arguments?.getInt(KEY_BS_TYPE, 0) ?: 0]
        // The when covers every BSType, so a new type needs a branch here or the code will not
        // compile.
        generator = when (bsType) {
            BSType.BS_TYPE_MAIN -> BSMainGenerator()
            BSType.BS_TYPE_AUDIO_LANGUAGE -> BSLanguageGenerator()
            BSType.BS_TYPE_SCAN -> BSScanGenerator()
            BSType.BS_TYPE_AUDIO_OUTPUT -> BSAudioOutputGenerator()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_player, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)

        // Open the sheet fully expanded as soon as it is shown
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // Looks up the sheet container by the Material id; if it is not found, the sheet keeps
            // its default state.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from<View>(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as BottomSheetFragmentResponse
        } catch (e: ClassCastException) {
            // Rethrows the failed cast with a message that names the context, so the host must
            // implement BottomSheetFragmentResponse.
            throw ClassCastException("$context must implement BottomSheetFragmentResponse")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bsRV: RecyclerView = view.findViewById(R.id.bs_rv)
        // Gives the adapter its first rows; later changes arrive through onDataChanged.
        bsadapter = BottomSheetAdapter(
            activity as Context, generator.getList(
                activity as Context
            ), this, showRipple
        )
        bsRV.layoutManager = LinearLayoutManager(activity)
        bsRV.adapter = bsadapter
    }

    override fun onStart() {
        super.onStart()
        // Paired with resetDataListener in onStop, so generator updates reach this fragment only
        // while it is started.
        generator.setDataListener(activity as Context, this)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        // Runs on every dismissal, including the one started by onResponse.
        bsadapter.onListDismissed()
    }

    override fun onStop() {
        super.onStop()
        generator.resetDataListener(activity as Context)
    }

    override fun onResponse(resp: BottomSheetResponse) {
        // Sends the host the chosen action along with the ripple flag from creation.
        listener.onBottomSheetResponse(resp, showRipple)
        dismiss()
    }

    override fun onDataChanged() {
        // Drops updates once the fragment is no longer attached to its activity.
        if (!isAdded) {
            return
        }
        // Posting to the main looper makes the adapter update and dismiss run on the main thread,
        // whatever thread called onDataChanged.
        Handler(Looper.getMainLooper()).post {
            activity?.let { context ->
                generator.canShow(context).also {
                    // If the generator can still show, the rows are rebuilt from a new list;
                    // otherwise the sheet closes.
                    if (it) {
                        bsadapter.updateData(generator.getList(context))
                    } else if (!it) {
                        dismiss()
                    }
                }
            }
        }
    }

    interface BottomSheetFragmentResponse {
        fun onBottomSheetResponse(resp: BottomSheetResponse, showRipple: Boolean)
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Allowing state loss lets the sheet be added even after the host's state is saved, but
        // the add may be lost if that state is restored.
        ft.commitAllowingStateLoss()
    }

    enum class BSType(val typeName: String) {
        BS_TYPE_MAIN("bsMain"),
        BS_TYPE_AUDIO_LANGUAGE("bsAudioLanguage"),
        BS_TYPE_SCAN("bsScan"),
        BS_TYPE_AUDIO_OUTPUT("bsAudioOutput"),
    }
}
