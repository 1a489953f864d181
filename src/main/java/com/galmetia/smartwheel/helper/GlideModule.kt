/*
 * An empty annotated AppGlideModule, so Glide generates its app API with default settings.
 */
package com.galmetia.smartwheel.helper

import com.bumptech.glide.module.AppGlideModule

@com.bumptech.glide.annotation.GlideModule
internal class GlideModule : AppGlideModule()
