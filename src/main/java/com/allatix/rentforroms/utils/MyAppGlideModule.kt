/*
 * Lets Glide's annotation processor find the app's AppGlideModule.
 */
package com.allatix.rentforroms.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
