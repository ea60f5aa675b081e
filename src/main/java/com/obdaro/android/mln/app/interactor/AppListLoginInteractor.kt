package com.obdaro.android.mln.app.interactor

import com.obdaro.mlndata.network.NetworkService
import org.json.JSONArray
import rx.Observable

/** Signs a tester in to the MLN API and lists the apps the tester may open. */
interface AppListLoginInteractor {
    data class AppEntry(val id: String, val name: String)

    fun login(testerId: String, password: String): Observable<List<AppEntry>>

    class Impl(private val networkService: NetworkService) : AppListLoginInteractor {
        override fun login(testerId: String, password: String): Observable<List<AppEntry>> =
            networkService.post("login", mapOf("tester" to testerId, "password" to password))
                .map { body ->
                    val apps = JSONArray(body)
                    (0 until apps.length()).map { apps.getJSONObject(it) }
                        .map { AppEntry(it.getString("id"), it.getString("name")) }
                }
    }
}
