/*
 * Returns true only when a trimmed semicolon-separated cookie pair exactly equals the school-bell
 * off cookie.
 */
@file:JvmName("SchoolBellPlanKt")

package kr.fennero.app

fun schoolBellDisabledOnDevice(cookieHeader:String)=cookieHeader.split(';').any{it.trim()=="__Host-fennero-school-bell=off"}
