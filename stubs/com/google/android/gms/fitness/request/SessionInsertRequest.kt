// Stand-in for Google Fit's com.google.android.gms.fitness.request.SessionInsertRequest
// (play-services-fitness is not served): a session and the data sets recorded in it.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Session

class SessionInsertRequest private constructor(val session: Session, val dataSets: List<DataSet>) {

    class Builder {
        private var session: Session? = null
        private val dataSets = ArrayList<DataSet>()

        fun setSession(session: Session) = apply { this.session = session }
        fun addDataSet(dataSet: DataSet) = apply { dataSets.add(dataSet) }
        /**
         * Fit's build also refuses data points outside the session interval; this stub does not
         * check them.
         */
        fun build(): SessionInsertRequest {
            val session = checkNotNull(session) { "Must specify a valid session" }
            require(session.getEndTime(java.util.concurrent.TimeUnit.MILLISECONDS) > 0) { "Must specify a valid end time, cannot insert a continuing session" }
            return SessionInsertRequest(session, ArrayList(dataSets))
        }
    }
}
