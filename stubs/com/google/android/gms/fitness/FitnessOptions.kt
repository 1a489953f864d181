// Stand-in for Google Fit's com.google.android.gms.fitness.FitnessOptions (play-services-fitness
// is not served): the data types and access the app asks for, as a sign-in extension (auth's
// GoogleSignInOptionsExtension) whose scopes are the Fit OAuth scopes of those types.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(private val access: Map<DataType, Set<Int>>) : GoogleSignInOptionsExtension {

    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun toBundle() = Bundle()

    override fun getImpliedScopes(): List<Scope> = access.flatMap { (type, modes) ->
        modes.map { Scope("https://www.googleapis.com/auth/fitness.${type.scopeArea}." + if (it == ACCESS_WRITE) "write" else "read") }
    }.distinct()

    class Builder internal constructor() {
        private val access = LinkedHashMap<DataType, MutableSet<Int>>()

        fun addDataType(dataType: DataType, accessMode: Int) = apply {
            require(accessMode == ACCESS_READ || accessMode == ACCESS_WRITE) { "Valid access types are FitnessOptions.ACCESS_READ or FitnessOptions.ACCESS_WRITE" }
            access.getOrPut(dataType) { LinkedHashSet() }.add(accessMode)
        }
        fun build() = FitnessOptions(LinkedHashMap(access))
    }

    companion object {
        const val ACCESS_READ = 0
        const val ACCESS_WRITE = 1

        @JvmStatic fun builder() = Builder()
    }
}
