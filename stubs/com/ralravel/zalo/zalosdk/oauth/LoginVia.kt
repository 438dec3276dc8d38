// Stand-in for the Zalo SDK's LoginVia, which the package registry does not serve: how sign-in is asked for.
package com.ralravel.zalo.zalosdk.oauth

enum class LoginVia { APP, WEB, APP_OR_WEB }
