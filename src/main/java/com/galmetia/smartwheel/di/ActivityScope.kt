/*
 * Dagger scope annotation: bindings marked with it are cached once per component that declares it.
 */
package com.galmetia.smartwheel.di

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
