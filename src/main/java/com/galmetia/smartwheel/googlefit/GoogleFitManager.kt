package com.galmetia.smartwheel.googlefit

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.utils.DateTime
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.DataDeleteRequest
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task
import java.util.concurrent.TimeUnit

const val TAG = "GoogleFitManager"
const val SAMPLE_SESSION_NAME = "Let's Eeyo"

class GoogleFitManager private constructor(val activity: Activity) {

    companion object {
        private var sManager: GoogleFitManager? = null
        /**
         * Later calls with the same activity return the same instance; a new activity (RootActivity
         * made again) gets a new instance, so Fit clients, dialogs and results use the live one.
         */
        fun getInstance(activity: Activity): GoogleFitManager? {
            if (sManager?.activity != activity) {
                sManager = GoogleFitManager(activity)
            }
            return sManager!!
        }
    }

    /**
     * The same options object has to be used for getAccountForExtension, hasPermissions and
     * requestPermissions. If a data type is added here, hasPermissions returns false for existing
     * users until they grant the new scope.
     */
    private val fitnessOptions: FitnessOptions by lazy {
        FitnessOptions.builder()
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
            .build()
    }
    /**
     * This is evaluated once, when the manager is constructed.
     */
    private val runningQOrLater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

    /**
     * Create and return a [DataSet] of activity data for the session.
     */
    private fun createActivityDataSet(startTime: Long, endTime: Long): DataSet {

        val activityDataSource = DataSource.Builder()
            .setAppPackageName(activity)
            .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
            .setStreamName("Let's Eeyo-activity segments")
            .setType(DataSource.TYPE_RAW)
            .build()

        // This has to match the activity set on the Session, which is also "biking", so the
        // segment and the session describe the same activity.
        val activityType = "biking"

        // The segment covers the whole session interval, from startTime to endTime in
        // milliseconds. startTime should not be after endTime.
        val activityDataPoint = DataPoint.builder(activityDataSource)
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .setActivityField(Field.FIELD_ACTIVITY, activityType)
            .build()

        return DataSet.builder(activityDataSource)
            .add(activityDataPoint)
            .build()
    }

    /**
     * Create and return a [DataSet] of Calories data for the session.
     */
    private fun createCaloriesDataSet(startTime: Long, endTime: Long, calories: Float): DataSet {

        val caloriesDataSource = DataSource.Builder()
            .setAppPackageName(activity)
            .setDataType(DataType.TYPE_CALORIES_EXPENDED)
            .setStreamName("GoogleFitManager - calories count")
            .setType(DataSource.TYPE_RAW)
            .build()

        val caloriesDataPoint = DataPoint.builder(caloriesDataSource)
            .setField(Field.FIELD_CALORIES, calories)
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        return DataSet.builder(caloriesDataSource)
            .add(caloriesDataPoint)
            .build()
    }

    /**
     * Create and return a [DataSet] of Distance data for the session.
     */
    private fun createDistanceDataSet(startTime: Long, endTime: Long, distance: Float): DataSet {

        val distanceDataSource = DataSource.Builder()
            .setAppPackageName(activity)
            .setDataType(DataType.TYPE_DISTANCE_DELTA)
            .setStreamName("GoogleFitManager - distance count")
            .setType(DataSource.TYPE_RAW)
            .build()

        val distanceDataPoint = DataPoint.builder(distanceDataSource)
            .setField(Field.FIELD_DISTANCE, distance)
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        return DataSet.builder(distanceDataSource)
            .add(distanceDataPoint)
            .build()
    }

    /**
     * Create and return a [DataSet] of move minutes data for the session.
     */
    private fun createDurationDataSet(
        startTime: Long,
        endTime: Long,
        minutes: Int
    ): DataSet {

        val durationDataSource = DataSource.Builder()
            .setAppPackageName(activity)
            .setDataType(DataType.TYPE_MOVE_MINUTES)
            .setStreamName("GoogleFitManager - move minutes")
            .setType(DataSource.TYPE_RAW)
            .build()

        val durationDataPoint = DataPoint.builder(durationDataSource)
            .setField(Field.FIELD_DURATION, minutes)
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        return DataSet.builder(durationDataSource)
            .add(durationDataPoint)
            .build()
    }

    /**
     * Creates and returns a [SessionInsertRequest] with calories expenditure, distance and
     * activity data of the current riding session.
     */
    private fun createSessionInsertRequest(): SessionInsertRequest {
        val eeyoSession = EeyoBehavior.ridingSession
        L.i(TAG, "Creating a new session for eeyo session > ride : $eeyoSession")
        val startTime = eeyoSession.startTime
        val endTime = eeyoSession.endTime
        // FIELD_CALORIES takes a float in kilocalories, so the ride's calories are converted
        // before they are stored.
        val caloriesDataSet = createCaloriesDataSet(startTime, endTime, eeyoSession.calories.toFloat())
        // FIELD_DISTANCE is in meters, so adjustedDistance must already be in meters when it is
        // passed in.
        val distanceDataSet = createDistanceDataSet(startTime, endTime, eeyoSession.adjustedDistance.toFloat())
        val activityDataSet = createActivityDataSet(startTime, endTime)

        val session = Session.Builder()
            .setName("Let's Eeyo")
            .setDescription("Let's Exampleco Eeyo")
            .setIdentifier("UniqueIdentifierHere-$startTime")
            .setActivity("biking")
            .setStartTime(startTime, TimeUnit.MILLISECONDS)
            .setEndTime(endTime, TimeUnit.MILLISECONDS)
            .build()

        // The real ride inserts calories, distance and activity data only. No move-minutes data
        // set is added, unlike the fake request.
        return SessionInsertRequest.Builder()
            .setSession(session)
            .addDataSet(caloriesDataSet)
            .addDataSet(distanceDataSet)
            .addDataSet(activityDataSet)
            .build()
    }

    private fun deleteSession() {
        L.i(TAG, "Deleting today's session data for speed")

        val today = DateTime()
        val endTime = today.millisecond()
        // The delete window runs from the time DateTime.shiftDay(-1) gives up to now, so it is not
        // a calendar day. deleteAllSessions also removes sessions in this window, not just the
        // listed data types.
        val startTime = today.shiftDay(-1).millisecond()

        val request = DataDeleteRequest.Builder()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .addDataType(DataType.TYPE_MOVE_MINUTES)
            .addDataType(DataType.TYPE_CALORIES_EXPENDED)
            .addDataType(DataType.TYPE_DISTANCE_DELTA)
            .deleteAllSessions()
            .build()

        Fitness.getHistoryClient(activity, getGoogleAccount())
            .deleteData(request)
            .addOnSuccessListener {
                L.i(TAG, "Successfully deleted today's sessions")
            }
            .addOnFailureListener { L.i(TAG, "Failed to delete today's sessions") }
    }

    /**
     * Given a [DataSet], log a string representation of the data it contains.
     */
    private fun dumpDataSet(dataSet: DataSet) {
        val dataType = dataSet.dataType.name
        L.i(TAG, "Data returned for Data type: $dataType")
        for (dataPoint in dataSet.dataPoints) {
            L.i(TAG, "Data point:")
            L.i(TAG, "\tType: ${dataPoint.dataType.name}")
            L.i(TAG, "\tStart: ${dataPoint.startTimeString}")
            L.i(TAG, "\tEnd: ${dataPoint.endTimeString}")
            dataPoint.dataType.fields.forEach { field ->
                L.i(TAG, "\tField: ${field.name} Value: ${dataPoint.getValue(field)}")
            }
        }
    }

    /**
     * Log a record of the query result.
     */
    private fun dumpSession(session: Session) {
        L.i(TAG, "Data returned for Session: ${session.name}" +
                "\n\tDescription: ${session.description}" +
                "\n\tStart: ${session.startTimeString}" +
                "\n\tEnd: ${session.endTimeString}")
    }

    /**
     * Creates and returns a *fake* [SessionInsertRequest] for manual testing.
     */
    private fun fakeSessionInsertRequest(): SessionInsertRequest {
        L.i(TAG, "Creating a fake session")

        val now = DateTime()

        val endTime = now.millisecond()
        // This gives an 11-minute window ending now. The fake data is 5 move minutes, 256 kcal and
        // 7200 m, so for example it reads as 7.2 km in 11 minutes.
        val startTime = now.shiftMinutes(-11).millisecond()

        // Create data sets of move minutes, calories, distance and activity for use in the session.
        val durationDataSet = createDurationDataSet(startTime, endTime, 5)
        val caloriesDataSet = createCaloriesDataSet(startTime, endTime, 256f)
        val distanceDataSet = createDistanceDataSet(startTime, endTime, 7200f)
        val activityDataSet = createActivityDataSet(startTime, endTime)

        val session = Session.Builder()
            .setName("Let's Eeyo")
            .setDescription("This is a fake eeyo session")
            .setIdentifier("UniqueIdentifierHere-$startTime")
            .setActivity("biking")
            .setStartTime(startTime, TimeUnit.MILLISECONDS)
            .setEndTime(endTime, TimeUnit.MILLISECONDS)
            .build()

        return SessionInsertRequest.Builder()
            .setSession(session)
            .addDataSet(durationDataSet)
            .addDataSet(caloriesDataSet)
            .addDataSet(distanceDataSet)
            .addDataSet(activityDataSet)
            .build()
    }

    /**
     * Starts the OAuth sign-in flow.
     *
     * Checks to see if the required authentication scopes have been previously granted for the
     * Google account, and requests them otherwise.
     */
    private fun fitSignIn(requestCode: FitActionRequestCode) {
        // When the scopes are already granted, the action runs right away. Otherwise the sign-in
        // result returns through onActivityResult with requestCode.ordinal, and the action runs
        // there.
        if (oAuthPermissionsApproved()) {
            performActionForRequestCode(requestCode)
        } else {
            GoogleSignIn.requestPermissions(
                activity,
                requestCode.ordinal,
                getGoogleAccount(), fitnessOptions)
        }
    }

    private fun getGoogleAccount(): GoogleSignInAccount =
        GoogleSignIn.getAccountForExtension(activity, fitnessOptions)

    /**
     * Inserts and verifies a session.
     */
    private fun insertAndVerifySession(isFake: Boolean): Task<Task<SessionReadResponse>> {
        // continueWith runs verifySession whether the insert succeeded or failed, so a read-back
        // happens even after a failed insert. The caller gets a nested Task, and the inner Task
        // holds the read result.
        return insertSession(isFake)
            // Insert a session, then verify the session insert by reading it back.
            .continueWith { verifySession() }
    }

    /**
     * Inserts a real or fake session into the Sessions API.
     */
    private fun insertSession(isFake: Boolean): Task<Void> {
        val insertRequest = if (isFake) fakeSessionInsertRequest() else createSessionInsertRequest()
        L.i(TAG, "Inserting the session in the Sessions API")
        return Fitness.getSessionsClient(activity, getGoogleAccount())
            .insertSession(insertRequest)
            .addOnSuccessListener {
                L.i(TAG, "Session insert was successful!")
            }
            .addOnFailureListener {
                it.printStackTrace()
                L.i(TAG, "There was a problem inserting the session: $it")
            }
    }

    /**
     * Logs that there was a problem with OAuth sign in.
     */
    private fun oAuthErrorMsg(requestCode: Int, resultCode: Int) {
        L.e(TAG, """
            There was an error signing into Fit. Check the troubleshooting section of the README
            for potential issues.
            Request code was: $requestCode
            Result code was: $resultCode
        """.trimIndent())
    }

    /**
     * Checks if user's account has granted all the permissions required by the FitnessOptions to
     * access the user's data.
     */
    private fun oAuthPermissionsApproved(): Boolean {
        return GoogleSignIn.hasPermissions(getGoogleAccount(), fitnessOptions)
    }

    /**
     * Starts executing logic to perform action requested by the user.
     */
    private fun performActionForRequestCode(requestCode: FitActionRequestCode) {
        L.d(TAG, "performActionForRequestCode > requestCode:$requestCode")
        when (requestCode) {
            // This try only catches exceptions thrown synchronously while the request is built and
            // submitted, for example from createSessionInsertRequest. Failures inside the returned
            // Tasks go to the failure listeners instead.
            FitActionRequestCode.INSERT_AND_VERIFY_SESSION -> try {
                insertAndVerifySession(false)
            } catch (exception: Exception) {
                L.e(TAG, "INSERT_AND_VERIFY_SESSION :$exception, ${Utils.getStackTrace(exception)}")
            }
            FitActionRequestCode.INSERT_FAKE_SESSION -> insertAndVerifySession(true)
            FitActionRequestCode.DELETE_SESSION -> deleteSession()
        }
    }

    /**
     * Runtime permission check. Only checked on Android Q and above.
     */
    private fun permissionApproved(): Boolean {
        // Below Android Q this returns true without checking ACCESS_FINE_LOCATION, so the runtime
        // request is never made on those versions.
        return (!runningQOrLater || ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Returns a [SessionReadRequest] for the Let's Eeyo session data of the past week.
     */
    private fun readFitnessSession(): SessionReadRequest {
        L.i(TAG, "Reading History API results for session: Let's Eeyo")
        val now = DateTime()

        val endTime = now.millisecond()
        // The read covers the week before now, so sessions older than that are not verified.
        val startTime = now.shiftWeek(-1).millisecond()

        return SessionReadRequest.Builder()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .read(DataType.TYPE_MOVE_MINUTES)
            .read(DataType.TYPE_CALORIES_EXPENDED)
            .read(DataType.TYPE_DISTANCE_DELTA)
            .setSessionName("Let's Eeyo")
            .build()
    }

    /**
     * Requests the ACCESS_FINE_LOCATION permission.
     */
    private fun requestRuntimePermissions(requestCode: FitActionRequestCode) {

        // permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            L.i(TAG, "Displaying permission rationale to provide additional context.")

            // One listener handles both buttons. Cancel finishes the hosting activity, and OK asks
            // for the permission again with the same request code.
            showRequestPermissionDialog(
                activity.getString(R.string.location_permission_msg),
                DialogInterface.OnClickListener { _, buttonType ->
                    when (buttonType) {
                        // If user dials negative, just exit the activity
                        DialogInterface.BUTTON_NEGATIVE -> activity.finish()
                        // Otherwise request permission again
                        DialogInterface.BUTTON_POSITIVE -> ActivityCompat.requestPermissions(
                            activity,
                            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                            requestCode.ordinal
                        )
                    }
                }
            )
        } else {
            L.i(TAG, "Requesting permission")
            // The permission result comes back with requestCode.ordinal, the same code scheme used
            // for sign-in results.
            ActivityCompat.requestPermissions(activity,
                arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                requestCode.ordinal)
        }
    }

    /**
     * Shows an [AlertDialog] to the user with a message containing information about why the
     * permission is needed.
     */
    private fun showRequestPermissionDialog(message: String, okListener: DialogInterface.OnClickListener) =
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .create()
            .show()

    /**
     * Reads back the Let's Eeyo sessions of the past week and logs them.
     */
    private fun verifySession(): Task<SessionReadResponse> {
        val readRequest = readFitnessSession()

        return Fitness.getSessionsClient(activity, getGoogleAccount())
            .readSession(readRequest)
            .addOnSuccessListener { response ->
                val sessions = response.sessions
                L.i(
                    TAG, "Session read was successful. Number of returned sessions is: " +
                            "${sessions.size}"
                )
                // When no sessions match, the count logged is 0 and nothing else is logged.
                sessions.forEach { session ->
                    // Process the session
                    dumpSession(session)

                    // Process the data sets for this session
                    val dataSets = response.getDataSet(session)
                    // getDataSet returns only the data sets tied to this session. Only the types
                    // requested in readFitnessSession can appear.
                    dataSets.forEach { dataSet -> dumpDataSet(dataSet) }
                }
            }
            .addOnFailureListener { L.i(TAG, "Failed to read session") }
    }

    /**
     * Checks that the ACCESS_FINE_LOCATION permission has been granted, and if not, request it,
     * and then finally starts running the requested logic.
     */
    fun checkPermissionsAndRun(fitActionRequestCode: FitActionRequestCode) {
        if (permissionApproved()) {
            fitSignIn(fitActionRequestCode)
        } else {
            requestRuntimePermissions(fitActionRequestCode)
        }
    }

    /**
     * Handles the callback from the OAuth sign in flow, executing the post sign in function
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        L.d(TAG, "onActivityResult > requestCode:$requestCode, resultCode:$resultCode")
        // Any result other than RESULT_OK, including the user cancelling, is only logged. The
        // requested action is not run or retried.
        if (resultCode != Activity.RESULT_OK) {
            oAuthErrorMsg(requestCode, resultCode)
        } else {
            // The request code is used as an index into the enum values. It works because every
            // permission or sign-in request sends requestCode.ordinal, so reordering the
            // FitActionRequestCode constants changes which action a pending result runs. A code
            // outside 0 until values().size throws ArrayIndexOutOfBoundsException here.
            performActionForRequestCode(FitActionRequestCode.values()[requestCode])
        }
    }
}
