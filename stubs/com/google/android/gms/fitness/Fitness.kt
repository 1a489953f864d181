// Stand-in for Google Fit's com.google.android.gms.fitness.Fitness, SessionsClient and
// HistoryClient (play-services-fitness is not served): sessions are kept on the device, in a
// process-wide store, and reads are answered from it. Calls return play-services-tasks Tasks.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.DataDeleteRequest
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object Fitness {
    /**
     * Unlike Google Fit, which serves the data of the given account, both clients here ignore the
     * context and the account, so every account shares FitnessStore's sessions.
     */
    @JvmStatic fun getSessionsClient(context: Context, account: GoogleSignInAccount) = SessionsClient()
    @JvmStatic fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()
}

// The sessions inserted in this process, each with its data sets
internal object FitnessStore {
    val sessions = LinkedHashMap<Session, List<DataSet>>()
}

private fun Session.overlaps(startMillis: Long, endMillis: Long) =
    getStartTime(TimeUnit.MILLISECONDS) <= endMillis && getEndTime(TimeUnit.MILLISECONDS) >= startMillis

class SessionsClient internal constructor() {

    fun insertSession(request: SessionInsertRequest): Task<Void> {
        synchronized(FitnessStore) { FitnessStore.sessions[request.session] = request.dataSets }
        return Tasks.forResult(null)
    }

    fun readSession(request: SessionReadRequest): Task<SessionReadResponse> {
        val found = LinkedHashMap<Session, List<DataSet>>()
        synchronized(FitnessStore) {
            FitnessStore.sessions.forEach { (session, dataSets) ->
                if (session.overlaps(request.startTimeMillis, request.endTimeMillis) &&
                    (request.sessionName == null || request.sessionName == session.name)) {
                    found[session] = dataSets.filter { it.dataType in request.dataTypes }
                }
            }
        }
        return Tasks.forResult(SessionReadResponse(found))
    }
}

class HistoryClient internal constructor() {

    fun deleteData(request: DataDeleteRequest): Task<Void> {
        val start = request.startTimeMillis
        val end = request.endTimeMillis
        synchronized(FitnessStore) {
            if (request.deleteAllSessions) FitnessStore.sessions.keys.removeAll { it.overlaps(start, end) }
            FitnessStore.sessions.entries.forEach { entry ->
                entry.setValue(entry.value.map { dataSet ->
                    if (dataSet.dataType !in request.dataTypes) dataSet
                    else dataSet.filter { it.getEndTime(TimeUnit.MILLISECONDS) < start || it.getStartTime(TimeUnit.MILLISECONDS) > end }
                })
            }
        }
        return Tasks.forResult(null)
    }
}
