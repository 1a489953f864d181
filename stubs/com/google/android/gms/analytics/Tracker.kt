// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (play-services-analytics
// is not served): only the type of a field; nothing calls it.
package com.google.android.gms.analytics

class Tracker
