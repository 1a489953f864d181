// Stand-in for Google Fit's com.google.android.gms.fitness.result.SessionReadResponse
// (play-services-fitness is not served): the sessions found and the data sets of each.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Session

class SessionReadResponse internal constructor(private val dataSetsBySession: Map<Session, List<DataSet>>) {
    val sessions: List<Session> get() = dataSetsBySession.keys.toList()

    fun getDataSet(session: Session): List<DataSet> =
        requireNotNull(dataSetsBySession[session]) { "Attempting to read data for session which was not returned" }
}
