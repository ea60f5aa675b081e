package com.obdaro.android.mln.app.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Lets a tester sign in to the MLN API and pick one of the apps the tester may open.
 */
class AppSelectionFragment : Fragment() {
    interface Host {
        fun getLoginInteractor(): AppListLoginInteractor
        fun removeSearch()
        fun onAppSelected(appId: String)
    }

    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        val host = activity as Host
        val testerId = EditText(context).apply {
            hint = "Tester id"
            setText(args.getString(ARG_TESTER_ID))
        }
        val password = EditText(context).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(args.getString(ARG_PASSWORD))
        }
        val error = TextView(context).apply { setTextColor(Color.RED) }
        val apps = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val signIn = Button(context).apply { text = "Sign in" }
        signIn.setOnClickListener {
            val tester = testerId.text.toString()
            val pw = password.text.toString()
            error.text = null
            apps.removeAllViews()
            subscription?.unsubscribe()
            subscription = host.getLoginInteractor().login(tester, pw)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    TesterLoginActivity.cacheCredentials(MobileLocalNews.getSharedPreferences(context), tester, pw)
                    list.forEach { app ->
                        apps.addView(Button(context).apply {
                            text = "${app.name} (${app.id})"
                            setOnClickListener { host.onAppSelected(app.id) }
                        })
                    }
                }, { e ->
                    Timber.w(e, "Tester login failed")
                    error.text = "Sign in failed: ${e.message}"
                })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
            setPadding(32, 32, 32, 32)
            if (args.getBoolean(ARG_SHOW_CLOSE)) {
                addView(Button(context).apply {
                    text = "Close"
                    setOnClickListener { host.removeSearch() }
                })
            }
            listOf(testerId, password, signIn, error, apps).forEach { addView(it) }
        }
    }

    override fun onDestroyView() {
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SHOW_CLOSE = "show_close"
        private const val ARG_TESTER_ID = "tester_id"
        private const val ARG_PASSWORD = "password"

        @JvmStatic
        fun newFragment(showClose: Boolean, testerId: String?, password: String?) = AppSelectionFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_CLOSE, showClose)
                putString(ARG_TESTER_ID, testerId)
                putString(ARG_PASSWORD, password)
            }
        }
    }
}
