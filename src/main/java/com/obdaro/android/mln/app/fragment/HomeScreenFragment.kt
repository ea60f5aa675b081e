package com.obdaro.android.mln.app.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * The front page: the weather banner and the categories, as the host's presenter lays them out.
 */
class HomeScreenFragment : Fragment(), HomeScreenPresenter.HomeScreenView {
    interface HomeScreenHost {
        fun getPresenter(): HomeScreenPresenter
        fun findAdContainerView(): CoordinatorLayout
        fun getAudioFrameId(): Int
    }

    private lateinit var content: LinearLayout
    private var presenter: HomeScreenPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        content = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(inflater.context).apply { addView(content) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val host = activity as? HomeScreenHost ?: return
        presenter = host.getPresenter().also { it.attachView(this) }
    }

    override fun onDestroyView() {
        presenter?.detachView()
        presenter = null
        super.onDestroyView()
    }

    override fun showWeatherBanner(title: String?) {
        if (title != null) {
            content.addView(text(title, 22f).apply {
                setBackgroundColor(MobileLocalNews.getAppThemeTinter().color)
                setTextColor(Color.WHITE)
            }, 0)
        }
    }

    override fun showItems(items: List<String>, columns: Int, stretchItems: Boolean) {
        items.chunked(columns).forEach { row ->
            val line = LinearLayout(requireContext())
            row.forEach { item ->
                line.addView(text(item, 18f), if (stretchItems) {
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                } else {
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                })
            }
            content.addView(line)
        }
    }

    override fun showNotification(notification: Any) {
        Toast.makeText(requireContext(), notification.toString(), Toast.LENGTH_LONG).show()
    }

    private fun text(value: String, size: Float) = TextView(requireContext()).apply {
        text = value
        textSize = size
        gravity = Gravity.CENTER_VERTICAL
        setPadding(32, 24, 32, 24)
        setTextColor(Color.BLACK)
    }
}
