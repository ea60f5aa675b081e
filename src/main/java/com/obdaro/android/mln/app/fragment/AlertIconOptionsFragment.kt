package com.obdaro.android.mln.app.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.mlndata.content.uri.MlnJumpUri

/**
 * Headless fragment that adds an alerts item to its activity's options menu; the item opens the
 * fragment's jump link.
 */
class AlertIconOptionsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, R.id.menu_alerts_id, 0, "Alerts").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_alerts_id) {
            return super.onOptionsItemSelected(item)
        }
        val uri = Uri.parse(requireArguments().getString(ARG_JUMP_URI))
        startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(requireContext().packageName))
        return true
    }

    companion object {
        private const val ARG_JUMP_URI = "jump_uri"

        @JvmStatic
        fun newInstance(jumpUri: MlnJumpUri) = AlertIconOptionsFragment().apply {
            arguments = Bundle().apply { putString(ARG_JUMP_URI, jumpUri.toUri().toString()) }
        }
    }
}
